/*
 * Immutable per-call status whose code and message are fixed at construction, so the list and
 * quota responses can wrap it unchanged.
 */
package com.teltario.service.cloudstorage.auCloud.response;

/**
 * Result of one call: 0 for success, otherwise the error code mapped by AuCloudClient.
 */
public class AuCloudSimplefieldResponse {
    private final int errorCode;
    private final String message;

    public AuCloudSimplefieldResponse(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
