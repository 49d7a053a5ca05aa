/*
 * Stands in for the Yandex Disk client's com.yandex.disk.client.ProgressListener (not served):
 * told of transfer progress, and asked whether the transfer is to stop.
 */
package com.yandex.disk.client;

public interface ProgressListener {
    void updateProgress(long loaded, long total);

    boolean hasCancelled();
}
