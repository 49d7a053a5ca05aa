/*
 * Runs a background copy or cut of selected entries into a target folder on the remote store and
 * reports one outcome through the task's messaging. doInBackground picks the mode from the message
 * argument. A cut sends one update-remote request per entry. A copy sends all plain files in one
 * batched request, then flattens selected folders into copyFilesList with superExpandFolder and
 * expandfolder, creates matching folders in beforeSuperCopy and sends the remaining files grouped
 * by destination in startSuperCopy. Every step writes the shared resultCode and errCode fields and
 * reads apiCfg, accountName and copyBetweenRootFolder, so the last writer of errCode decides
 * whether an error or a callback goes out at the end.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsUpdateRemote;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CopyFilesUpdateRemote extends UserConnectionTask {
	private static final String tag = "CopyFilesUpdateRemote.java";
	private static final String IS_GROUP_AWARE="1";
	/**
	 * Starts at -1; it is passed to sendCallbackMessage only when errCode is still 0 at the end.
	 */
	short resultCode = -1;
	/**
	 * 0 means no failure; any nonzero value from any step, including createFolder and
	 * expandfolder, makes the task send this code as an error instead of resultCode.
	 */
	int errCode = 0;
	ApiConfig apiCfg ;
	String accountName;
	/**
	 * Set once in doInBackground to synctofamily, familytosync or default, and passed unchanged
	 * with every update-remote request, batched ones included.
	 */
	String copyBetweenRootFolder = null;
	/**
	 * Filled by superExpandFolder with the flattened folder trees; beforeSuperCopy later reduces
	 * it in place to plain files carrying their destination ids.
	 */
	ArrayList<CopyFiles> copyFilesList = new ArrayList<CopyFiles>();
	private static final boolean DBG = true;
	
	public CopyFilesUpdateRemote(UserContext userCtx, MsgObj msgObj, Messenger messenger, HcConnection conn) {
		super(userCtx, msgObj, messenger, conn);
	}

	@Override
	int getResponseType() {
		
		return 110;
	}

	@Override
	protected Integer doInBackground(Object... params) {

        Log.d(tag, "run CopyFilesUpdateRemote.java");  

		try {
			// A null configuration ends the task before any request: the caller gets 6004 if
			// cancelled and 6005 otherwise, while 6005 is returned either way.
			apiCfg = getHcConnection().getApiConfig(true);
			if (apiCfg == null) {
				if (this.isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(6005);
				}
				return 6005;
			}
			MsgObj.FileObj[] copyFileObj = this.getMsgObj().getFileObjFiles();
			MsgObj.FileObj targetFolderObj = this.getMsgObj().getFileObjPath();
			
			// With no entries or no target, the task replies 5 (or 6004 when cancelled) and stops.
			if (copyFileObj == null || targetFolderObj == null || copyFileObj.length == 0)
			{
				if (this.isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(5);
				}
				return 5;
			}
			
			// The direction is judged from the first selected entry only. For example, if the
			// first source is under MySyncFolder and the target is under FamilyFolder, the result
			// is synctofamily even when later entries come from elsewhere.
			if (targetFolderObj != null && copyFileObj.length != 0)
			{
				if (targetFolderObj.getFullPath().contains("FamilyFolder")
					&& copyFileObj[0].getFullPath().contains("MySyncFolder")
					){
					copyBetweenRootFolder = "synctofamily";
				}
				else if (targetFolderObj.getFullPath().contains("MySyncFolder")
					&& copyFileObj[0].getFullPath().contains("FamilyFolder")
					){
					copyBetweenRootFolder = "familytosync";
				}
				else
					copyBetweenRootFolder = "default";
				Log.d(tag, "copyBetweenRootFolder="+copyBetweenRootFolder);
			}
			
			String targetFolderId = targetFolderObj.getFileId();

			accountName = getUserContext().getUserId();
			Log.d(tag, "account name=" + accountName + ",admin="+apiCfg.teamAdmin);
			if (accountName.equals(apiCfg.teamAdmin)){
				if (DBG) Log.d(tag, "this is admin account.");
			}
			if (DBG) Log.d(tag, "target folder: " + targetFolderId);
			// argument "1" means a cut (move) instead of a copy
			if(this.getMsgObj().getArgument().equals(IS_GROUP_AWARE)){
				if (DBG) Log.d(tag, "is cut file now.");
				// Each entry is moved with its own request. resultCode becomes 1 once any entry
				// succeeds and is not reset in this branch; a bad status only overwrites errCode,
				// and an exception stops the remaining entries.
				for (int i = 0; i < copyFileObj.length; i++) {
					String copyFileName = copyFileObj[i].getFileName();
					String copyFileId = copyFileObj[i].getFileId();
					Boolean isDirectory = copyFileObj[i].getIsDirectory();
					Log.d(tag, "copy file: " + copyFileName + " -- " + copyFileId + " -- " + isDirectory);
					try {
						HttpResponse response = new getAwsUpdateRemote(getUserContext(), apiCfg.infoRelay, apiCfg.token, isDirectory,true, accountName, copyFileId,targetFolderId,apiCfg.teamAdmin,copyBetweenRootFolder).execute();
						if (response.getStatusLine().getStatusCode() == 200) 
						{
							DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
							Document doc=mDocBuilder.parse(response.getEntity().getContent());
							Element root = doc.getDocumentElement();
							NodeList statuses = root.getElementsByTagName("status");
							// Success means the reply holds exactly one status element whose text
							// is 0. A single nonzero status is translated with HcAwsErrorCoverter;
							// zero or several status elements count as 999.
							if (statuses.getLength()==1 && statuses.item(0).getTextContent().equals("0"))
								resultCode = 1;
							else if (statuses.getLength()==1){
								errCode = HcAwsErrorCoverter.converter(Integer.valueOf(statuses.item(0).getTextContent()));
							}
							else
								errCode = 999;
						}
						else
							errCode = 999;
					}
					catch (Exception e) {
						errCode = 999;
						e.printStackTrace();
						break;
					}
				}
				// If no entry succeeded, resultCode becomes 4.
				if (resultCode != 1)
					resultCode = 4;
			}
			else {
				if (DBG) Log.d(tag, "is copy file now.");
				// Builds one fileid element per non-folder entry; two files with ids a and b give
				// "<fileid>a</fileid>\n<fileid>b</fileid>\n". Folders only set resultCode to 3 and
				// hasFolders, which the folder phase below relies on.
				String idxml = new String();
				boolean hasFolders = false;
				int i;
				for (i = 0; i < copyFileObj.length; i++) {
					String copyFileId = copyFileObj[i].getFileId();
					if (!copyFileObj[i].getIsDirectory()) {
						idxml += "<fileid>"+copyFileId+"</fileid>\n";
					}
					else {
						resultCode = 3;
						hasFolders = true;
					}
				}
				try {
					// All plain files go in this single request, which is sent even when the
					// selection held only folders and idxml is empty.
					HttpResponse response = new getAwsUpdateRemote(getUserContext(), apiCfg.infoRelay, apiCfg.token, false,false, accountName, idxml,targetFolderId,apiCfg.teamAdmin,copyBetweenRootFolder).execute();
					if (response.getStatusLine().getStatusCode() == 200) 
					{
						if (DBG) Log.d(tag, "in copy,status = 200.");
						DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						Document doc=mDocBuilder.parse(response.getEntity().getContent());
						Element root = doc.getDocumentElement();
						NodeList statuses = root.getElementsByTagName("status");
						if (statuses.getLength()==1 && statuses.item(0).getTextContent().equals("0")){
							// Status 0 yields 3 when folders were selected and 1 otherwise; the
							// folder phase may later overwrite resultCode.
							if (hasFolders){
								resultCode = 3;
								if (DBG) Log.d(tag, "WARNING_COPY_FOLDER");
							}
							else{
								resultCode = 1;
								if (DBG) Log.d(tag, "SUCCESS");
							}
						}
						else if (statuses.getLength()==1){
							errCode = HcAwsErrorCoverter.converter(Integer.valueOf(statuses.item(0).getTextContent()));
							if (DBG) Log.d(tag, "** "+errCode);
						}
						else{
							errCode = 999;
							if (DBG) Log.d(tag, "GENERAL_ERR "+errCode);
						}
					}
					else
					{
						if (DBG) Log.d(tag, "in copy,status !=200.");
						// A non-200 reply also resets resultCode to -1, so no earlier value
						// survives.
						errCode = 999;
						resultCode = -1;
					}
				}
				catch (Exception e) {
					errCode = 999;
					e.printStackTrace();
				}
				//copy all folder in choice to aws
				if(hasFolders){
					CopyFiles tmpCopyFiles = new CopyFiles();
					for(i = 0; i < copyFileObj.length; i++){
						if(copyFileObj[i].getIsDirectory()){
							tmpCopyFiles.id = copyFileObj[i].getFileId();
							tmpCopyFiles.parentid = copyFileObj[i].getParentId();
							tmpCopyFiles.name = copyFileObj[i].getFileName();
							tmpCopyFiles.isdir = true;
							tmpCopyFiles.desid = targetFolderId;
							copyFilesList.add(tmpCopyFiles);
							superExpandFolder(copyFileObj[i].getFileId(),copyFileObj[i].getFileName(),copyFileObj[i].getIsDirectory(),copyFileObj[i].getParentId());
							Log.d(tag, "expand all folder:"+copyFilesList.size()+",copyFileList[0]="+copyFilesList.get(0).name);
							beforeSuperCopy(copyFilesList);
							startSuperCopy(copyFilesList);
						}
					}
				}
				
			}
		} 
		catch (HcOperationException e) 
		{
        	// Code 206 is reported as 6005; any other code passes through unchanged.
        	if (e.getErrCode()==206)
        	{
        		errCode = 6005;
        	}
        	else
        		errCode = e.getErrCode();
	        Log.d(tag, "errCode = "+errCode);
	        e.printStackTrace();
		}
		catch (NullPointerException e) 
		{
			errCode = 999;
            e.printStackTrace();
		}
		Log.d(tag, "errCode="+errCode+",resultCode="+resultCode);
		
		// A nonzero errCode always wins over resultCode, and cancellation replaces either outgoing
		// message with 6004. The method returns errCode, so an outcome sent only as a callback
		// returns 0.
		if (errCode != 0)
		{
			if (this.isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendErrorMessage(errCode);
			}
		}
		else
		{
			if (this.isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendCallbackMessage(resultCode);
			}
		}
		return errCode;

	}
	
	/**
	 * Walks depth first. It lists a folder's children with expandfolder and appends each one as a
	 * CopyFiles whose parentid is sourceid. It recurses into a subfolder right after appending it,
	 * so a subfolder's contents follow it in copyFilesList. Only sourceid and isdir steer the
	 * walk.
	 */
	private void superExpandFolder(String sourceid, String name,boolean isdir,String parentid){
		if (isdir)
		{
			CopyFiles tmpCopyFiles = new CopyFiles();
			if(DBG) Log.d(tag, "now copy folder,id="+tmpCopyFiles.id+",name="+tmpCopyFiles.name+",isdir="+tmpCopyFiles.isdir);
			List<FsInfo> fileList = this.expandfolder(sourceid);
			for (int k = 0; k < fileList.size(); k++) {
				tmpCopyFiles.id = fileList.get(k).entryId;
				tmpCopyFiles.parentid = sourceid;
				tmpCopyFiles.name = fileList.get(k).display;
				// entryType 1 marks a folder; only files get a filesize.
				tmpCopyFiles.isdir = (fileList.get(k).entryType == 1)? true : false;
				if (!tmpCopyFiles.isdir){
					tmpCopyFiles.filesize = fileList.get(k).size;
				}
				copyFilesList.add(tmpCopyFiles);
				if (tmpCopyFiles.isdir)
					superExpandFolder(tmpCopyFiles.id,tmpCopyFiles.name,true,tmpCopyFiles.parentid);
				if(DBG) Log.d(tag, "id="+tmpCopyFiles.id+",name="+tmpCopyFiles.name+",isdir="+tmpCopyFiles.isdir);
				// A fresh object is needed for the next child because the current one is already
				// stored in the list.
				tmpCopyFiles = new CopyFiles();
			}
		}
	}
	
	// create folder first then copy files
	private void beforeSuperCopy(ArrayList<CopyFiles> filelist){
		ArrayList<CopyFiles> tmpList = new ArrayList<CopyFiles>();
		int size = filelist.size();
		if(DBG) Log.d(tag, "in beforeSuperCopy,size="+size);
		// Walks the list in order. Each folder that already has a non-empty desid is created under
		// that desid. The returned id, as a string, then becomes the desid of every entry whose
		// parentid passes the == test against that folder's id. Entries with an empty desid are
		// skipped here.
		for(int i=0;i<size;i++){
			if (DBG) Log.d(tag, "in beforeSuperCopy,filelist["+i+"]="+filelist.get(i).name+",desid="+filelist.get(i).desid);
			if (filelist.get(i).isdir && !filelist.get(i).desid.equals("")){
				long targetid = this.createFolder(filelist.get(i).desid, filelist.get(i).name);
				// -6002 is the value createFolder starts from and keeps on any failure. One failed
				// creation abandons the remaining folders and returns before the file-only
				// filtering below.
				if(targetid == -6002){
					if(DBG) Log.d(tag, "beforeSuperCopy,create file faild.");
					return;
				}
				else{
					for(int k=0;k<size;k++){
						if(filelist.get(k).parentid == filelist.get(i).id){
							if(DBG) Log.d(tag, "has child["+k+"]="+filelist.get(k).name+",will copy to "+targetid);
							filelist.get(k).desid = String.valueOf(targetid);
						}
					}
				}
			}
		}
		// Keeps only files. In the only call, filelist and copyFilesList are the same list, so
		// startSuperCopy receives this filtered content.
		for (int k=0;k<size;k++){
			if(!copyFilesList.get(k).isdir){
				tmpList.add(copyFilesList.get(k));
			}
		}
		copyFilesList.clear();
		copyFilesList.addAll(tmpList);
	}
	
	/**
	 * Each round takes the first entry's desid, sends every entry with that desid to that folder
	 * in one request, and keeps the rest for the next round, so there is one request per distinct
	 * destination. For example, desids 7, 7, 9 give one request with two ids to 7, then one with a
	 * single id to 9. Each round overwrites resultCode and errCode.
	 */
	private void startSuperCopy(ArrayList<CopyFiles> filelist){
		ArrayList<CopyFiles> tmpfilelist = new  ArrayList <CopyFiles>();
		String idxml = new String();
		// An empty list, such as folders that contain no files, counts as success.
		if (filelist.isEmpty()) {
			resultCode = 1;
			return;
		}
		do{
			if(DBG) Log.d(tag, "in startSuperCopy do while,size="+filelist.size());
			tmpfilelist.clear();
			for (int k=0;k<filelist.size();k++){
				if (filelist.get(0).desid.equals(filelist.get(k).desid))
					idxml += "<fileid>"+filelist.get(k).id+"</fileid>\n";
			}
			if (DBG) Log.d(tag, "in startSuperCopy do while,idxml="+idxml);	
			try {
				HttpResponse response = new getAwsUpdateRemote(getUserContext(), apiCfg.infoRelay, apiCfg.token, false,false, accountName, idxml,filelist.get(0).desid,apiCfg.teamAdmin,copyBetweenRootFolder).execute();
				if (response.getStatusLine().getStatusCode() == 200) 
				{
					if (DBG) Log.d(tag, "in copy,status = 200.");
					DocumentBuilder mDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc=mDocBuilder.parse(response.getEntity().getContent());
					Element root = doc.getDocumentElement();
					NodeList statuses = root.getElementsByTagName("status");
					if (statuses.getLength()==1 && statuses.item(0).getTextContent().equals("0")){
						resultCode = 1;
						if (DBG) Log.d(tag, "SUCCESS");
					}
					else if (statuses.getLength()==1){
						if (DBG) Log.d(tag, "orginal error code:"+statuses.item(0).getTextContent());
						errCode = HcAwsErrorCoverter.converter(Integer.valueOf(statuses.item(0).getTextContent()));
						if (DBG) Log.d(tag, "** "+errCode);
					}
					else{
						errCode = 999;
						if (DBG) Log.d(tag, "GENERAL_ERR "+errCode);
					}
				}
				else
				{
					if (DBG) Log.d(tag, "in copy,status !=200.");
					errCode = 999;
					resultCode = -1;
				}
			}
			catch (Exception e) {
				errCode = 999;
				e.printStackTrace();
			}
			//get the files are not copy now
			for (int i=0;i<filelist.size();i++){
				if(!filelist.get(0).desid.equals(filelist.get(i).desid)){
					tmpfilelist.add(filelist.get(i));
				}
			}
			if (idxml.isEmpty() && idxml == "")
				resultCode = 1;
			filelist.clear();
			filelist.addAll(tmpfilelist);
			if (DBG) Log.d(tag, "finish a turn,filelist size="+filelist.size());
			idxml = new String();
		}while(filelist.size()!=0);
	}
	
	/**
	 * Creates folder name under targetid with creation, access and write times all set to the
	 * current time. It returns the new id, or -6002 when the config is missing, the call throws,
	 * or the converted status is nonzero. It writes errCode and replaces the shared apiCfg, so its
	 * result affects later requests and the final report.
	 */
	private long createFolder(String targetid, String name){
		long folderId = -6002;
		try {
			apiCfg = getHcConnection().getApiConfig(false);
			if (apiCfg == null) {
				if (this.isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(6005);
				}
			} else {
				// process date
				final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				// Milliseconds are divided by 1000 to get whole seconds, so 5123 ms becomes 5.
				final long now = cal.getTimeInMillis()/1000;
				final StringBuilder sb = new StringBuilder();
				sb.append("<creationtime>").append(now).append("</creationtime>");
				sb.append("<lastaccesstime>").append(now).append("</lastaccesstime>");
				sb.append("<lastwritetime>").append(now).append("</lastwritetime>");
				String attribute = sb.toString();

				FolderCreateHelper helper = new FolderCreateHelper(targetid, name, attribute, IS_GROUP_AWARE);
				try {
					FolderCreateResponse response = (FolderCreateResponse) helper.process(apiCfg);
					errCode = HcAwsErrorCoverter.converter(response.getStatus());
					
					// The switch only logs some known statuses; whether an id is returned depends
					// on the converted errCode below.
					switch (response.getStatus()) {
					case 200: {
						Log.d(tag, "delete file but we get the msg: Access Deny");
						break;
					}
					case 2: {
						Log.d(tag, "delete file but we get the msg: Authenticatioin Fail");
						break;
					}
					case 3: {
						Log.d(tag, "delete file but we get the msg: Payload is not valid");
						break;
					}
					case 211:
					{
						Log.d(tag, "delete file but we get the msg: Name can not be empty");
						break;
					}
					case 213: 
					{
						Log.d(tag, "delete file but we get the msg: Name is too long");
						break;
					}
					case 214: 
					{
						Log.d(tag, "delete file but we get the msg: Folder Not Found");
						break;
					}
					case 218: 
					{
						Log.d(tag, "delete file but we get the msg: Parent is not existed");
						break;
					}

					}
					if (errCode == 0) {
						folderId = response.getId();
					}
				} catch (APIException e) {
					errCode = 999;
				}		
			}
		} 
		catch (HcOperationException e) 
		{
			if (e.getErrCode()==206)
        	{
        		errCode = 6005;
        	}
        	else
        		errCode = e.getErrCode();
            e.printStackTrace();
		}
		catch (NullPointerException e) 
		{
			errCode = 999;
            e.printStackTrace();
		}
		
		return folderId;
	}
	
	/**
	 * Pages through a folder listing 200 entries at a time, adding each page's folders and then
	 * its files. It stops when totalcount is at most pagenum*200, when totalcount is 0, or on an
	 * error; on an error it returns the pages already gathered and leaves errCode set. For
	 * example, a totalcount of 450 needs pages 1, 2 and 3, because 450 <= 600.
	 */
	private List<FsInfo> expandfolder(String folderid){
		final int PAGE_SIZE = 200;
		int pagenum = 1;
		List<FsInfo> list = new LinkedList<FsInfo>();
		boolean isendpage = false;
		List<FsInfo> tmpList;
		do {
			if (DBG){
				Log.d(tag, "===================================="+"pagenum="+pagenum+"==============================="+"");
			}
			tmpList = new LinkedList<FsInfo>();
			final BrowseFolderHelper fbHelp = new BrowseFolderHelper(folderid, 1, 0, PAGE_SIZE, pagenum);
			fbHelp.setSort(1);
			fbHelp.setSortByDesc(0);
			
			try {
				final BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
				if (fbRsp.getStatus() == 0) {
					// Each successful page also stores the browsed folder's parent id and name in
					// the shared apiCfg.
					apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
					apiCfg.parentName = fbRsp.getRawfoldername();
					if(DBG) Log.d(tag, "parentFolderId=" + apiCfg.parentFolderId+ ",parentName=" + apiCfg.parentName);
					if(DBG) Log.d(tag, "fbRsp.getTotalcount()=" + fbRsp.getTotalcount());
					if (fbRsp.getTotalcount() > 0) {
						Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
						while (foIter.hasNext()) {
							B_FolderInfo fo = foIter.next();
							tmpList.add(new FsInfo(fo));
						}
					
						Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
						while (fiIter.hasNext()) {
							B_FileInfo fi = fiIter.next();
							tmpList.add(new FsInfo(fi));
						}
						if(fbRsp.getTotalcount() <= pagenum*PAGE_SIZE){
							if(DBG) Log.d(tag, "pagenum= "+pagenum+" is the last page.");
							isendpage = true;
						}
					}
					else{
						isendpage = true;
					}
				} 
				else {
					errCode = HcAwsErrorCoverter.converter(fbRsp.getStatus());
					if (DBG) Log.d(tag, "call getFolderList function and the response error code: " + errCode);
					// A nonzero status is converted into errCode and thrown here so the catch
					// below ends paging; that page adds no entries.
					throw new ArgumentErrorException("error");
				}
			} 
			catch (APIException e) {
				errCode = 999;
				isendpage = true;
				if (DBG) Log.d(tag, "call getFolderList function and the response error code: " + errCode);
			}
			catch (ArgumentErrorException e) {
				isendpage = true;
			}
			// collect the entries of every page
			list.addAll(tmpList);
			if(isendpage)
				return list;
			else 
				pagenum++;
		} while (!isendpage);
		return list;
	}
	
	/**
	 * One entry of a flattened tree. id and parentid are source ids, desid is the destination
	 * folder id (empty until assigned), and filesize is set only for files.
	 */
	private class CopyFiles{
		String id = "";
		String parentid = "";
		String desid = "";
		String name = "";
		boolean isdir = false;
		long filesize = 0;
	}
	
	/**
	 * Used only inside expandfolder, to leave its try block when a page returns a bad status.
	 */
	private class ArgumentErrorException extends Exception 
	{
		private static final long serialVersionUID = 60021215L;

		public ArgumentErrorException(String message) {
        	super(message);
    	}
	}	
}
