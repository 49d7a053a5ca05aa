/*
 * Replacement for google-api-client 1.25.0's MediaHttpUploader (it comes before the jar's copy on the class path).
 * It keeps the members that AbstractGoogleClientRequest and dumgr.GoogleDrive call, and adds the ones 1.25.0 lacks:
 * setResumableUploadUrl, setTotalBytesServerReceived, getResumableUploadUrl and UploadState.UPLOAD_URL_GENERATED,
 * so that a resumable upload goes on from a saved session URL and offset. Uploads are always resumable; the
 * content stream starts at the offset already received. A failed initiation is handed back, not thrown.
 */
package com.google.api.client.googleapis.media;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.GZipEncoding;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;
import java.io.InputStream;

public final class MediaHttpUploader {

    public enum UploadState {
        NOT_STARTED, INITIATION_STARTED, UPLOAD_URL_GENERATED, INITIATION_COMPLETE, MEDIA_IN_PROGRESS, MEDIA_COMPLETE
    }

    private final AbstractInputStreamContent mediaContent;
    private final HttpRequestFactory requestFactory;
    private HttpContent metadata;
    private String initiationRequestMethod = "POST";
    private HttpHeaders initiationHeaders = new HttpHeaders();
    private boolean disableGZipContent;
    private MediaHttpUploaderProgressListener progressListener;
    private int chunkSize = 10 * 1024 * 1024;
    private UploadState uploadState = UploadState.NOT_STARTED;
    private String resumableUploadUrl;
    private long totalBytesServerReceived;

    public MediaHttpUploader(AbstractInputStreamContent mediaContent, HttpTransport transport,
            HttpRequestInitializer httpRequestInitializer) {
        this.mediaContent = mediaContent;
        requestFactory = transport.createRequestFactory(httpRequestInitializer);
    }

    /** Starts a resumable session unless one was set, then sends the rest of the content in chunks. */
    public HttpResponse upload(GenericUrl initiationUrl) throws IOException {
        long length = mediaContent.getLength();
        if (resumableUploadUrl == null) {
            setState(UploadState.INITIATION_STARTED);
            initiationUrl.put("uploadType", "resumable");
            HttpRequest request = requestFactory.buildRequest(initiationRequestMethod, initiationUrl,
                    metadata == null ? new EmptyContent() : metadata);
            initiationHeaders.set("X-Upload-Content-Type", mediaContent.getType());
            initiationHeaders.set("X-Upload-Content-Length", length);
            request.getHeaders().putAll(initiationHeaders);
            if (!disableGZipContent && metadata != null) {
                request.setEncoding(new GZipEncoding());
            }
            request.setThrowExceptionOnExecuteError(false);
            HttpResponse response = request.execute();
            if (!response.isSuccessStatusCode()) {
                // as the library does: the caller's request raises the error from this response
                return response;
            }
            try {
                resumableUploadUrl = response.getHeaders().getLocation();
            } finally {
                response.disconnect();
            }
            totalBytesServerReceived = 0;
            setState(UploadState.UPLOAD_URL_GENERATED);
            setState(UploadState.INITIATION_COMPLETE);
        }
        InputStream in = mediaContent.getInputStream();
        try {
            while (true) {
                byte[] chunk = new byte[(int) Math.min(chunkSize, length - totalBytesServerReceived)];
                int n = 0;
                for (int r; n < chunk.length && (r = in.read(chunk, n, chunk.length - n)) != -1; ) {
                    n += r;
                }
                HttpRequest request = requestFactory.buildPutRequest(new GenericUrl(resumableUploadUrl),
                        new ByteArrayContent(mediaContent.getType(), chunk, 0, n));
                request.getHeaders().setContentRange(n == 0 ? "bytes */" + length
                        : "bytes " + totalBytesServerReceived + "-" + (totalBytesServerReceived + n - 1) + "/" + length);
                request.setThrowExceptionOnExecuteError(false);
                HttpResponse response = request.execute();
                if (response.isSuccessStatusCode()) {
                    totalBytesServerReceived = length;
                    setState(UploadState.MEDIA_COMPLETE);
                    return response;
                }
                if (response.getStatusCode() != 308) {
                    return response;
                }
                String range = response.getHeaders().getRange();
                response.disconnect();
                totalBytesServerReceived = range == null ? 0 : Long.parseLong(range.substring(range.indexOf('-') + 1)) + 1;
                setState(UploadState.MEDIA_IN_PROGRESS);
            }
        } finally {
            in.close();
        }
    }

    private void setState(UploadState state) throws IOException {
        uploadState = state;
        if (progressListener != null) {
            progressListener.progressChanged(this);
        }
    }

    public MediaHttpUploader setMetadata(HttpContent metadata) {
        this.metadata = metadata;
        return this;
    }

    public MediaHttpUploader setInitiationRequestMethod(String initiationRequestMethod) {
        this.initiationRequestMethod = initiationRequestMethod;
        return this;
    }

    public MediaHttpUploader setInitiationHeaders(HttpHeaders initiationHeaders) {
        this.initiationHeaders = initiationHeaders;
        return this;
    }

    public MediaHttpUploader setDisableGZipContent(boolean disableGZipContent) {
        this.disableGZipContent = disableGZipContent;
        return this;
    }

    public MediaHttpUploader setProgressListener(MediaHttpUploaderProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * The size is taken without any check here, unlike google-api-client, whose setChunkSize
     * rejects a size that is not a positive multiple of MINIMUM_CHUNK_SIZE (256 KiB).
     */
    public MediaHttpUploader setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public UploadState getUploadState() {
        return uploadState;
    }

    public long getNumBytesUploaded() {
        return totalBytesServerReceived;
    }

    /** The session URL of the upload, known once the state has reached UPLOAD_URL_GENERATED. */
    public String getResumableUploadUrl() {
        return resumableUploadUrl;
    }

    /** Goes on with the session at this URL instead of starting one; null starts a new session. */
    public MediaHttpUploader setResumableUploadUrl(String resumableUploadUrl) {
        this.resumableUploadUrl = resumableUploadUrl;
        return this;
    }

    /** The bytes the server already holds: the content stream is taken to start there. */
    public MediaHttpUploader setTotalBytesServerReceived(long totalBytesServerReceived) {
        this.totalBytesServerReceived = totalBytesServerReceived;
        return this;
    }
}
