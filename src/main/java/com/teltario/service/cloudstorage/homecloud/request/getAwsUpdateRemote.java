/*
 * Moves or copies a file or folder in remote storage. createUrl picks the endpoint from the move
 * and folder flags. createRequestbody picks one of three XML bodies from the move flag, the owner
 * id and a copy type. Both run statically inside the super(...) call to HcAwsRequest, and the
 * reply comes back as an unread HttpResponse.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class getAwsUpdateRemote extends HcAwsRequest<HttpResponse>  {
	private static final String tag = "getAwsUpdateRemote.java";
	private static final boolean DBG = true;
	 
	/**
	 * Copy always targets /file/copy/, even for a folder; only a move distinguishes /folder/move/
	 * from /file/move/. The Boolean flags are unboxed here, so a null flag throws
	 * NullPointerException.
	 */
	private static String createUrl(String host, boolean isfolder, boolean ismove)  {
		String url =null;
		if (ismove){
			if (isfolder){
				if (DBG) Log.d(tag, "https://"+host+"/folder/move/");
				url = "https://"+host+"/folder/move/";
			}else{
				if (DBG) Log.d(tag, "https://"+host+"/file/move/");
				url ="https://"+host+"/file/move/";
			}
		}else {
			if (DBG) Log.d(tag, "https://"+host+"/file/copy/");
			url ="https://"+host+"/file/copy/";
		}
		
		return url;
	}
	
    public getAwsUpdateRemote(UserContext context, String host, String token, Boolean isfolder,
            Boolean ismove, String userid, String entryid, String parentid, final String aOwnerUserId ,final String aDestinationRootFolderType) throws HcOperationException {

        super(context, createUrl(host, isfolder, ismove), createRequestbody(token, userid,
                entryid, parentid, ismove, aOwnerUserId, aDestinationRootFolderType));

        Log.d(tag, "run getAwsUpdateRemote.java");
    }
  
	 
	 @Override
	    public HttpResponse onReceiveResponse(HttpResponse response) {
	        return response;
	    }

	private static String xmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	    
		/**
		 * Every body sets isgroupaware to 1. The move body escapes entryid inside <id>. Both copy
		 * bodies insert entryid unescaped into a bare %s slot, so it must already be XML markup.
		 */
		private static HttpEntity createRequestbody(String token, String userid, String entryid, String parentid, boolean ismove,
		        final String aOwnerUserId, final String aDestinationRootFolderType)
                throws HcOperationException {
			    Log.d(tag, "adminUserid=" + aOwnerUserId + ",copyBetweenRootFolder=" + aDestinationRootFolderType);
						StringEntity requestBody;
						final String TEMPLATE0 =  "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
										"<move>\n" +
										  "  <token>%s</token>\n" +
										  "  <userid>%s</userid>\n" +
										  "  <id>%s</id>\n" +
										  "  <parent>%s</parent>\n" +
										  "  <isgroupaware>%s</isgroupaware></move>\n";		
												
						// copy inside the same root folder
						final String TEMPLATE1 = 
								"<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
								"<copy>\n" +
								"  <token>%s</token>\n" +
								"  <userid>%s</userid>\n" +
								"  <parent>%s</parent>\n" +
								"  %s" +
								"  <isgroupaware>%s</isgroupaware></copy>\n";		
		
						// copy between the family folder and the sync folder
						final String TEMPLATE2 = 
								"<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
								"<copy>\n" +
								"  <token>%s</token>\n" +
								"  <userid>%s</userid>\n" +
								"  <provideruserid>%s</provideruserid>\n" +
								"  <parent>%s</parent>\n" +
								"  %s" +
								"  <receiveruserid>%s</receiveruserid>\n" +
								"  <isgroupaware>%s</isgroupaware></copy>\n";
		
						try {
							// With no matching branch the body stays empty: a copy whose type is
							// none of "default", "familytosync" or "synctofamily" and whose owner
							// differs from the requester.
							String requestBodyString = "";
							
							if (ismove){
								requestBodyString = String.format(
										TEMPLATE0,
										xmlText(token),
										xmlText(userid),        
										xmlText(entryid),            
										xmlText(parentid),
										"1"
										);
							} else if (TextUtils.equals(userid, aOwnerUserId) || aDestinationRootFolderType.equals("default")) {
								requestBodyString = String.format(
										TEMPLATE1,
										xmlText(token),
										xmlText(userid),         
										xmlText(parentid),
										entryid,
										"1"
										);
							} else if (aDestinationRootFolderType.equals("familytosync")) {
								requestBodyString = String.format(
										TEMPLATE2,
										xmlText(token),
										xmlText(userid),    
										xmlText(aOwnerUserId),        
										xmlText(parentid),
                                        entryid,
										xmlText(userid),
										"1"
										);
							} else if (aDestinationRootFolderType.equals("synctofamily")) {
								requestBodyString = String.format(
										TEMPLATE2,
										xmlText(token),
										xmlText(userid),    
										xmlText(userid),        
										xmlText(parentid),
                                        entryid,
										xmlText(aOwnerUserId),
										"1"
										);
							}

							requestBody = new StringEntity(requestBodyString,
								"UTF-8");
		            } catch (UnsupportedCharsetException e) {
						// A charset the runtime does not recognise becomes HcOperationException
						// code 6002.
						throw new HcOperationException(
								6002,
								"function is unsupported on the device.");
		            }
					return requestBody;
    	}


}
