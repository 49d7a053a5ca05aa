/*
 * Fetches a thumbnail with a plain GET on a caller-supplied URL, used as given with no extra
 * headers or body. The HttpResponse is returned unread, so the caller consumes the image data.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class getAwsThumnail extends HcRequest<HttpResponse> {

 
	public getAwsThumnail(UserContext context, String url) throws HcOperationException {
		super(context,url);
	 
	 
	}

	 @Override
	    public HttpResponse onReceiveResponse(HttpResponse response) {
	        return response;
	    }
	 @Override
	    protected HttpUriRequest createHttpRequest() throws HcOperationException {
	        HttpGet httpRequest = new HttpGet(getURL());

	        return httpRequest;
	    }
	 @Override
		public String getMethod() {
			return "GET";
		}
		

}
