/*
 * Stands in for the Yandex Disk client's com.yandex.disk.client.ListItem (not served): one entry of
 * a PROPFIND answer.
 */
package com.yandex.disk.client;

public class ListItem {
    private final String displayName, fullPath, contentType;
    private final boolean collection;
    private final long etime, lastUpdated, contentLength;

    ListItem(String displayName, String fullPath, boolean collection, String contentType, long etime,
             long lastUpdated, long contentLength) {
        this.displayName = displayName;
        this.fullPath = fullPath;
        this.collection = collection;
        this.contentType = contentType;
        this.etime = etime;
        this.lastUpdated = lastUpdated;
        this.contentLength = contentLength;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isCollection() {
        return collection;
    }

    public String getContentType() {
        return contentType;
    }

    /** Creation time, in seconds. */
    public long getEtime() {
        return etime;
    }

    /** Last modification time, in milliseconds. */
    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getContentLength() {
        return contentLength;
    }
}
