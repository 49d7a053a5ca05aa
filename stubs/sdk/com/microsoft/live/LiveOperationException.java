// Stands in for the Live SDK's LiveOperationException (com.microsoft.live): a call on the Live REST
// API that failed; for a failed download its message is the server's JSON error body.
package com.microsoft.live;

public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }

    public LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
