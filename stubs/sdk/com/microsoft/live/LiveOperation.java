// Stands in for the Live SDK's LiveOperation (com.microsoft.live): the outcome of one call on the
// Live REST API, which an upload in progress can also cancel.
package com.microsoft.live;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class LiveOperation {
    volatile JSONObject result;
    volatile boolean cancelled;
    volatile HttpRequestBase request;

    LiveOperation(JSONObject result) {
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }

    public void cancel() {
        cancelled = true;
        HttpRequestBase running = request;
        if (running != null) {
            running.abort();
        }
    }
}
