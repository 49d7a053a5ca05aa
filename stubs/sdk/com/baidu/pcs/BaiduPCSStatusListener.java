/*
 * Stands in for the Baidu PCS SDK's com.baidu.pcs.BaiduPCSStatusListener (not served): the transfer
 * progress callback given to BaiduPCSClient's upload and download calls.
 */
package com.baidu.pcs;

public interface BaiduPCSStatusListener {

    void onProgress(long bytes, long total);

    long progressInterval();

    boolean toContinue();
}
