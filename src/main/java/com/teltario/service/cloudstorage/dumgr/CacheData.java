/*
 * A bare holder of two public fields that callers set, with no checks of its own.
 */
package com.teltario.service.cloudstorage.dumgr;

/**
 * One look-up in the download cache: the cached file's path, null on a miss, and the hash
 * stored for it.
 */
public class CacheData {
    public String cachePath;
    public String md5;
}
