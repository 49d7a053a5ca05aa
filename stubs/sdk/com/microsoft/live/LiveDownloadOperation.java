// Stands in for the Live SDK's LiveDownloadOperation (com.microsoft.live): the body of a download.
package com.microsoft.live;

import java.io.InputStream;

public class LiveDownloadOperation {
    private final InputStream stream;
    private final long contentLength;

    LiveDownloadOperation(InputStream stream, long contentLength) {
        this.stream = stream;
        this.contentLength = contentLength;
    }

    public InputStream getStream() {
        return stream;
    }

    public long getContentLength() {
        return contentLength;
    }
}
