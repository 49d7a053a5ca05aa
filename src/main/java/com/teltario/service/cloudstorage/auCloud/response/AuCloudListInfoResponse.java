/*
 * Immutable result of a listing call. The constructor fixes a status, the page's FileObj array and
 * the next-page flag, and the getters return them unchanged. The array is handed back as the same
 * reference, so a caller's edits to it show through.
 */
package com.teltario.service.cloudstorage.auCloud.response;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

/**
 * One page of a listing, and whether another page follows.
 */
public class AuCloudListInfoResponse {
    private final AuCloudSimplefieldResponse status;
    private final FileObj[] list;
    private final boolean hasNextpage;

    public AuCloudListInfoResponse(AuCloudSimplefieldResponse status, FileObj[] list, boolean hasNextpage) {
        this.status = status;
        this.list = list;
        this.hasNextpage = hasNextpage;
    }

    public AuCloudSimplefieldResponse getStatus() {
        return status;
    }

    public FileObj[] getList() {
        return list;
    }

    public boolean getHasNextpage() {
        return hasNextpage;
    }
}
