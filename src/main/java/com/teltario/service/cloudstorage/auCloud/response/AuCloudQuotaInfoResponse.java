/*
 * Immutable result of a quota call holding a status and two byte counts. The constructor sets them
 * once, and the getters return them exactly as passed, with no check between the used count and
 * the total.
 */
package com.teltario.service.cloudstorage.auCloud.response;

/**
 * Bytes used and the quota, as the server reports them.
 */
public class AuCloudQuotaInfoResponse {
    private final AuCloudSimplefieldResponse status;
    private final long quotaUsed;
    private final long quotaTotal;

    public AuCloudQuotaInfoResponse(AuCloudSimplefieldResponse status, long quotaUsed, long quotaTotal) {
        this.status = status;
        this.quotaUsed = quotaUsed;
        this.quotaTotal = quotaTotal;
    }

    public AuCloudSimplefieldResponse getStatus() {
        return status;
    }

    public long getQuotaUsed() {
        return quotaUsed;
    }

    public long getQuotaTotal() {
        return quotaTotal;
    }
}
