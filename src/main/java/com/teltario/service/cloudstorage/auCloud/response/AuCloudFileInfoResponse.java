/*
 * An immutable pair of a call's status and its FileObj, both fixed at construction. The
 * constructor takes either one unchecked, so either may be null.
 */
package com.teltario.service.cloudstorage.auCloud.response;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

/**
 * One file or album, null when the call failed.
 */
public class AuCloudFileInfoResponse {
    private final AuCloudSimplefieldResponse status;
    private final FileObj file;

    public AuCloudFileInfoResponse(AuCloudSimplefieldResponse status, FileObj file) {
        this.status = status;
        this.file = file;
    }

    public AuCloudSimplefieldResponse getStatus() {
        return status;
    }

    public FileObj getFile() {
        return file;
    }
}
