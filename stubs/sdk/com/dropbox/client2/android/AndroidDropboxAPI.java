/*
 * Stands in for the DropboxAPI.cancelDirectUpload() that the served dropbox-client 1.5.3 jar lacks:
 * the jar's DropboxAPI whose putFile keeps its upload request, so that cancelDirectUpload() can
 * abort the upload while it runs.
 */
package com.dropbox.client2.android;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;

import java.io.InputStream;

public class AndroidDropboxAPI extends DropboxAPI<AndroidAuthSession> {
    private volatile UploadRequest directUpload;

    public AndroidDropboxAPI(AndroidAuthSession session) {
        super(session);
    }

    @Override
    public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
            throws DropboxException {
        directUpload = putFileRequest(path, is, length, parentRev, listener);
        return directUpload.upload();
    }

    public void cancelDirectUpload() {
        UploadRequest request = directUpload;
        if (request != null) {
            request.abort();
        }
    }
}
