/*
 * Issues a ranged GET so a download resumes from a byte offset, and hands the raw HttpResponse
 * back unread. The caller reads the entity itself and can query the HTTP status afterwards through
 * getStatusCode.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class getAwsDownload extends HcRequest<HttpResponse> {
	private static final String tag = "getAwsDownload.java";
	
	private static final boolean DBG = true;
	private long offset;
	/**
	 * Stays 0 until onReceiveResponse has run.
	 */
	private int statusCode = 0;
	
	public getAwsDownload(UserContext context,HttpClient mClient, String host, long pro) throws HcOperationException {
		super(mClient, context, host);
		offset = pro;
	 
	}
	
	@Override
	public HttpResponse onReceiveResponse(HttpResponse response){
			statusCode = response.getStatusLine().getStatusCode();
			 return response;
	}
	
	 @Override
    protected HttpUriRequest createHttpRequest() throws HcOperationException {
        HttpGet httpRequest = new HttpGet(getURL());

        // resume the download from the stored offset
        if (DBG) Log.d(tag, "Range bytes="+offset+"-");
        // Open-ended range: an offset of 1048576 sends "bytes=1048576-", asking for everything
        // from that byte to the end, and 0 asks for the whole file.
        httpRequest.setHeader("Range", "bytes="+offset+"-");

        return httpRequest;
    }
	 
	 @Override
		public String getMethod() {
			return "GET";
		}

		public int getStatusCode () {
			return statusCode;
		}
}
