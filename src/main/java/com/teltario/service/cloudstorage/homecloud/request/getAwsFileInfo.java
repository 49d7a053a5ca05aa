package com.teltario.service.cloudstorage.homecloud.request;

import android.text.TextUtils;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class getAwsFileInfo extends HcAwsRequest<HttpResponse> {
	/**
	 * Expects a host without scheme; the resulting path ends in "/".
	 */
	private static String createUrl(String url)  {
		

		return  "https://" + url +"/fsentry/getentryinfo/" ;
	}
	
	public getAwsFileInfo(UserContext context, String host, String token,String isFolder, String entryId) throws HcOperationException {
		super(context,createUrl(host),createRequestbody(token,isFolder,entryId));
	 
	}

	 @Override
	    public HttpResponse onReceiveResponse(HttpResponse response) {
	        return response;
	    }

	private static String xmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
		/**
		 * Token, folder flag and entry id are each escaped and placed in template order. isFolder
		 * goes in as plain text, so its exact form is the caller's choice, and a null yields the
		 * literal "null".
		 */
		private static HttpEntity createRequestbody(String token,String isFolder, String entryId)
				throws HcOperationException {
			
				StringEntity requestBody;
				final String TEMPLATE =  "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
								"<getentryinfo>\n" +
								  "  <token>%s</token>\n" +
								  "  <isfolder>%s</isfolder>\n" +
								  "  <entryid>%s</entryid>" +
									"</getentryinfo>\n";

						try {
							String requestBodyString = String.format(
									TEMPLATE,
									xmlText(token),
									xmlText(isFolder),
									xmlText(entryId)
								
									);
							
							requestBody = new StringEntity(requestBodyString,
									"UTF-8");
						} catch (UnsupportedCharsetException e) {
							// A charset the runtime does not recognise surfaces as
							// HcOperationException code 6002.
							throw new HcOperationException(
									6002,
									"function is unsupported on the device.");
						}
					return requestBody;
				}

}
