package com.teltario.service.cloudstorage.homecloud.request;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class getAwsSearchFile extends HcAwsRequest<HttpResponse> {
	private static final String tag = "getAwsSearchFile.java";
	private static final boolean DBG = true;
	private static String createUrl(String url, String token)  {
		

		// The token is appended to the path as given.
		return  "https://" + url +"/fulltext/sqlquery/"+token ;
	}
	
	public getAwsSearchFile(UserContext context, String host, String token,String userid,
			String queryString, String pageNum, String aRootFolderId) throws HcOperationException {
		super(context,createUrl(host,token),createRequestbody(userid,queryString,pageNum, aRootFolderId));
	 
	}

	 @Override
	    public HttpResponse onReceiveResponse(HttpResponse response) {
	        return response;
	    }

	private static String xmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
		private static HttpEntity createRequestbody(String userid, String queryString, String pageNum, String aRootFolderId)
				throws HcOperationException {
				StringEntity requestBody;
				
				// keyword is the last quoted value of the query; a "%" keyword means search by extension
				String extension = "";
				// The query must contain a ':' and end with a quote plus one more character;
				// shorter input throws StringIndexOutOfBoundsException. For
				// {"ext":"jpg","name":"%"}, the last ':' plus 2 skips :", and length-2 drops "},
				// giving %.
				String newQueryString = queryString.substring(queryString.lastIndexOf(':') + 2, queryString.length() - 2);
				if (newQueryString.equals("%"))
					extension = queryString.substring(queryString.indexOf(':') + 2, queryString.indexOf(',') - 1);
				if (DBG) Log.d(tag, "keyword="+newQueryString+",ext="+extension);
				final String TEMPLATE =  "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
								"<sqlquery>\n" +
								  "  <userid>%s</userid>\n" +
								  "  <keyword>%s</keyword>\n" +
								  "  <kind>2</kind>" +
								  "  <ancestorid>%s</ancestorid>" +
								  "  <pagesize>200</pagesize>" +
								  "  <offset>%s</offset>" +
								  "  <ext>%s</ext>"+
									"</sqlquery>\n";

						try {
							// pageNum fills <offset>, while page size and kind are fixed at 200
							// and 2.
							String requestBodyString = String.format(
									TEMPLATE,
									xmlText(userid),
									xmlText(newQueryString),
									xmlText(aRootFolderId),
									xmlText(pageNum),
									xmlText(extension)
									);
							
							requestBody = new StringEntity(requestBodyString,
									"UTF-8");
						} catch (UnsupportedCharsetException e) {
							throw new HcOperationException(
									6002,
									"function is unsupported on the device.");
						}
					return requestBody;
				}

}
