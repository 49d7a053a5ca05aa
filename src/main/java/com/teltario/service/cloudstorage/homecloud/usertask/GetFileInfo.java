/*
 * Fetches the metadata of one file or folder from the server, writes it into the FileObj given to
 * the constructor, and answers through a messenger. doInBackground posts an entry-info request and
 * parses the XML reply for the name, the parent, the two times and, for files, the MIME type and
 * size. It then adds a download URL from the connection, a thumbnail URL from getThumbnailUrl, and
 * the parent folder's name from a second request in getFileName. The filled object is attached
 * with msgObj.setFileObjPath, and one callback or error message is sent. A missing element or a
 * non-200 reply becomes error 999, while a non-zero server status is converted by
 * HcAwsErrorCoverter.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetFileInfo extends UserConnectionTask {
	private static final String tag = "GetFileInfo.java";
	private static final boolean DBG = true;
	private MsgObj.FileObj fileObj;
	/**
	 * Sent as the callback value on success; nothing here changes it.
	 */
	short  resultCode = 1;
	
    public GetFileInfo(UserContext usercontext, MsgObj.FileObj copyDir, Messenger sendto, HcConnection connection) {
        // The message object has to exist before the super call, so a static helper builds it from
        // the user context.
        super(usercontext, getMsgObj(usercontext), sendto, connection);
        fileObj =  copyDir;
    }

    private static MsgObj getMsgObj(UserContext usercontext) {
        // Wraps the user's id and token in a storage object of type 6.
        MsgObj.StorageObj storageObj = new MsgObj.StorageObj(6, usercontext.getUserId(), usercontext.getToken());
        return new MsgObj(storageObj);
    }

	@Override
	int getResponseType() {
		return 106;
	}

    // Refuses DOCTYPE declarations so that server replies cannot pull in external entities
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory mDocBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            mDocBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // A parser that rejects this feature throws here; entity-reference expansion is then
            // turned off instead.
            mDocBuilderFactory.setExpandEntityReferences(false);
        }
        return mDocBuilderFactory.newDocumentBuilder();
    }
	
	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG) Log.d(tag, "run " + tag);
		int errCode = 0;
		
		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);
			if (apiCfg == null) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(6005);
				}
				// Returns 6005 even when 6004 was sent because the task was cancelled.
				return 6005;
			}
			
			String entryId = fileObj.getFileId();
        	// The request marks folders with "1" and files with "0"; the isfolder value in the
        	// reply later replaces this.
        	String isFolder = "0";
        	if(fileObj.getIsDirectory())
        		isFolder = "1";
        	 
	    	if (DBG) Log.d(tag, "in first try");
            HttpResponse response = new getAwsFileInfo(getUserContext(), apiCfg.infoRelay, apiCfg.token, isFolder, entryId).execute();
        	
        	if (DBG) Log.d(tag, "in second try");
        	// A reply other than 200 skips all parsing and ends with 999.
        	if(response.getStatusLine().getStatusCode() == 200) {
				DocumentBuilder mDocBuilder = newDocumentBuilder();
				Document doc = mDocBuilder.parse(response.getEntity().getContent());
				
				Element root = doc.getDocumentElement();
				if(DBG) Log.d(tag, "doc: " + root.getTextContent());
	            //<status>
				NodeList nl_status = root.getElementsByTagName("status");
				// Exactly one status element is required; zero or several give 999. A status of
				// "0" means success, and any other value is converted to an error code.
				if(nl_status.getLength() == 1){
					Node n_status = nl_status.item(0);
					String str_status = n_status.getTextContent();
				    if(str_status.equals("0")){
				    	String name,sourceUrl,thumbnailUrl,attribute;
				    	String createTime,lastModify;
				    	String parentid;
				    	//<isfolder>
				    	NodeList nl_isfolder = root.getElementsByTagName("isfolder");
						Node n_isfolder = nl_isfolder.item(0); 
						isFolder = n_isfolder.getTextContent();
						//<display>
						NodeList nl_name = root.getElementsByTagName("display");
						Node n_nameNode = nl_name.item(0);
						String encodename = n_nameNode.getTextContent();
				        // Display names arrive Base64 encoded and are decoded as UTF-8 text.
				        byte[] byte_name = Base64.decodeFast(encodename);
				        name = new String(byte_name, "UTF8");
				        //<parent>
				        NodeList nl_parentid = root.getElementsByTagName("parent");
						Node n_parentid = nl_parentid.item(0);
						parentid = n_parentid.getTextContent();
						//<lastwritetime> & creationtime, falling back to the tags embedded in <attribute>
						
						if(root.getElementsByTagName("lastwritetime").item(0)!=null)
							lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
						else{
							NodeList nl_attribute = root.getElementsByTagName("attribute");
							Node n_attribute = nl_attribute.item(0);
							attribute = n_attribute.getTextContent();
							if(DBG) Log.d(tag, "ATTRIBUTE: " + attribute);
							
							String string = "<lastwritetime>"; 
							int index;
							int lastIndex;
							// The tag may appear literally or percent-encoded. The value is the
							// text between the end of the opening tag and the start of the closing
							// tag. Example: for "x<lastwritetime>1700.5</lastwritetime>", index is
							// 1 and the tag length is 15, so the substring starts at 16 and yields
							// "1700.5".
							if(attribute.contains("<lastwritetime>")){
								index = attribute.indexOf("<lastwritetime>");
								string = "<lastwritetime>"; 
							}else if(attribute.contains("%3Clastwritetime%3E")){
								index = attribute.indexOf("%3Clastwritetime%3E");
								string = "%3Clastwritetime%3E"; 
							}else{
								index = -1;
							}
							
							// The closing tag is searched separately from the opening one, so a
							// literal opening tag can pair with an encoded closing tag.
							if(attribute.contains("</lastwritetime>")){
								lastIndex = attribute.indexOf("</lastwritetime>");
							}else if(attribute.contains("%3C%2Flastwritetime%3E")){
								lastIndex = attribute.indexOf("%3C%2Flastwritetime%3E");
							}else{
								lastIndex = -1;
							}
							
							// A null here makes the time parsing below throw, which ends in 999.
							if(index == -1 || lastIndex == -1)
								lastModify = null;
							else
								lastModify = attribute.substring(index+string.length(), lastIndex);
						}
						if(DBG) Log.d(tag, "lastModify: "+lastModify);
						
						if(root.getElementsByTagName("creationtime").item(0)!=null)
							createTime = root.getElementsByTagName("creationtime").item(0).getTextContent();
						else{
						    NodeList nl_attribute = root.getElementsByTagName("attribute");
							Node n_attribute = nl_attribute.item(0);
							attribute = n_attribute.getTextContent();
							if(DBG) Log.d(tag, "ATTRIBUTE: " + attribute);
							
							String string = "<creationtime>"; 
							int index;
							int lastIndex;
							// Same extraction as for lastwritetime, here for creationtime; a null
							// result likewise makes the parsing below throw.
							if(attribute.contains("<creationtime>")){
								index = attribute.indexOf("<creationtime>");
								string = "<creationtime>"; 
							}else if(attribute.contains("%3Ccreationtime%3E")){
								index = attribute.indexOf("%3Ccreationtime%3E");
								string = "%3Ccreationtime%3E"; 
							}else{
								index = -1;
							}
							
							if(attribute.contains("</creationtime>")){
								lastIndex = attribute.indexOf("</creationtime>");
							}else if(attribute.contains("%3C%2Fcreationtime%3E")){
								lastIndex = attribute.indexOf("%3C%2Fcreationtime%3E");
							}else{
								lastIndex = -1;
							}
							
							if(index == -1 || lastIndex == -1)
								createTime = null;
							else
								createTime = attribute.substring(index+string.length(), lastIndex);
						}
						if(DBG) Log.d(tag, "createTime: "+createTime);
				        
				        String mimeType = null;
				        long size = 0;
				        // The MIME type and size are read only when the reply marks a file.
				        // Folders keep size 0 and a null mimeType, so they get no thumbnail.
				        if(isFolder.equals("0")){
				        	NodeList nl_mimeType = root.getElementsByTagName("mimetype");
				        	Node n_mimeType = nl_mimeType.item(0);
				        	mimeType = n_mimeType.getTextContent();
				        	
				        	NodeList nl_size = root.getElementsByTagName("filesize");
				        	Node n_size = nl_size.item(0);
				        	size = Long.valueOf(n_size.getTextContent()).longValue();
				        }
				        
			        	// Every entry gets a download URL from the connection, folders included.
			        	sourceUrl = getHcConnection().getDownloadUrl(entryId);
			        	if (DBG) Log.d(tag, "getUrl = "+sourceUrl);
			        	
			        	thumbnailUrl = null;
			        	if(mimeType != null)
			        		thumbnailUrl = getThumbnailUrl(apiCfg,mimeType,entryId);
				        
				        if(DBG) Log.d(tag, "GET FILE INFO: name = "+name+ " isfolder = "+isFolder+ " size= "+size
				        		+" mimeType = "+mimeType+ " parent= "+parentid+" lastModify= "+lastModify+
				        		" sourceUrl: "+sourceUrl+" thumbnailUrl: "+thumbnailUrl);
				        
				        // This is the same object passed to the constructor, so the caller's
				        // FileObj is filled in place.
				        MsgObj.FileObj file = fileObj;
				        file.setFileName(name);
				        file.setParentId(parentid);
				        file.setFileSize(size);
				        // Server times are in seconds, possibly fractional; 12345 becomes 12345000 ms.
				        file.setLastModified((long)(Double.valueOf(lastModify.trim())*1000));
				        file.setCreateTime((long)(Double.valueOf(createTime.trim())*1000));
				        file.setSourceUri(sourceUrl);
				        file.setThumbnailUri(thumbnailUrl);
				        
				        // A second request; when it fails, null is stored as the parent name and
				        // no error is raised.
				        String newParentName = getFileName(apiCfg, parentid);
				        file.setParentName(newParentName);
				        
				        msgObj.setFileObjPath(file);
				        
				    }else{
				    	// A non-numeric status throws here and ends in 999 through the generic
				    	// catch.
				    	int code = Integer.valueOf(str_status);
						errCode = HcAwsErrorCoverter.converter(code);
				    }
				}else{
					errCode = 999;
				}
        	}else{
        		errCode = 999;
        	}
		}catch (HcOperationException e) {
			// Code 206 is reported as 6005, as in the missing-configuration case.
			if (e.getErrCode() == 206) {
				errCode = 6005;
            } else {
                errCode = e.getErrCode();
            }
			e.printStackTrace();
    	}catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
    	}catch (Exception e) {
            errCode = 999;
            e.printStackTrace();
            if (DBG) Log.d(tag, "HttpOperation error.");
        }
		
		if (DBG) Log.d(tag, "errCode="+errCode + ",resultCode="+resultCode);
		if (errCode == 0) {
	        if (isCancelled()) {
	        	sendErrorMessage(6004);
	        } else{
	        	sendCallbackMessage(resultCode);
	        }
	    } else {
	    	if (isCancelled()) {
	    		sendErrorMessage(6004);
	    	} else {
	    		sendErrorMessage(errCode);
	    	}
	    }
		return errCode;
    }
    
    /**
     * Builds a URL only for MIME types that start with "image" or "video", and returns null
     * otherwise or without a config. The options string is Base64 encoded into the path. Example:
     * an image with entry "42" gives "pfd=42,st=2,pv=true" on the resized-photo endpoint, and a
     * video gives "fi=42,pv=false" on the snapshot endpoint. The URL also carries the token,
     * ApiCookies.sid and ecd=1.
     */
    public String getThumbnailUrl(ApiConfig apiCfg,String mimeType ,String entryId) {
    	String url = null;
        if (apiCfg == null)
            return url;
        boolean isVideo = false;
        boolean isImage = false;
        boolean preview = false;

        int appendix = 1;
        String url_thumbnail = null;

        int imageType = 2;
        String api = "/webrelay/getresizedphoto/";

        String info = "";

        // indexOf == 0 is a prefix test: "image/png" passes, while "application/x-image" returns
        // null.
        if (mimeType.indexOf("image") == 0)
            isImage = true;
        else if (mimeType.indexOf("video") == 0)
            isVideo = true;
        else
            return null;

        if (isImage) {
            preview = true;
            info = "pfd=" + entryId + ",st=" + imageType + ",pv=" + preview;
            api = "/webrelay/getresizedphoto/";
        } else if (isVideo) {
            info = "fi=" + entryId + ",pv=" + preview;
            api = "/webrelay/getvideosnapshot/";
        }

        String infoBase64 = Base64.encodeToBase64String(info);

        url_thumbnail = "https://" + apiCfg.webRelay + api + apiCfg.token
                + "/" + infoBase64 + ".jpg?dis=" + ApiCookies.sid
                + "&ecd=" + appendix;
        url = url_thumbnail;

        return url;
    }
    
    /**
     * Looks up a folder's display name by id and always asks with isfolder set to 1. Every
     * failure, from the network to parsing, is swallowed and gives null, and the HTTP operation is
     * shut down in every case.
     */
    private String getFileName(ApiConfig apiCfg, String id) {
        String result = null;
        String isFolder = "1";
        String entryId = id;
        HttpOperation httpOperation = new HttpOperation();
        
        String reqParams = "<getentryinfo>"
                + "<token>" + apiCfg.token + "</token>"
                + "<isfolder>" + isFolder + "</isfolder>"
                + "<entryid>" + entryId + "</entryid>"
                + "</getentryinfo>";

        try {
        	String url = "https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/";
            HttpResponse response = httpOperation.doPost(url, reqParams);
            if (response.getStatusLine().getStatusCode() == 200) {
                DocumentBuilder mDocBuilder = newDocumentBuilder();
                Document doc =
                        mDocBuilder.parse(response.getEntity().getContent());
                Element root = doc.getDocumentElement();
                if (DBG) Log.d(tag, "doc: " + root.getTextContent());                
                
                NodeList nl_status = root.getElementsByTagName("status");
                // Needs exactly one status element equal to "0"; otherwise the name stays null.
                if (nl_status.getLength() == 1 && nl_status.item(0).getTextContent().equals("0")) {
                    NodeList nl_name = root.getElementsByTagName("display");
                    Node n_nameNode = nl_name.item(0);
                    String encodename = n_nameNode.getTextContent();
                    byte[] byte_name = Base64.decodeFast(encodename);
                    result = new String(byte_name, "UTF8");                    
                }
            }
        } catch (Exception e) {
        } finally {
            httpOperation.shutDown();
        }

        return result;
    }
}
