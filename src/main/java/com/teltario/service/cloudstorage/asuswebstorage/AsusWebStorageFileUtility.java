/*
 * Turns a set of selected web storage entries into a flat list of files and folders, each with a
 * path relative to the selection, plus the summed size of the files. The public expandFiles first
 * fetches metadata for every selected entry through getFileInfo, an XML POST to the info relay.
 * The private expandFiles then walks depth-first, recording each entry and descending into folders
 * through childList, which browses one folder level. A single ExpandAsusWebStorageFilesInfo
 * accumulates results in pre-order, so a folder precedes its contents.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AsusWebStorageFileUtility {

	private static final String TAG = "AsusWebStorageFileUtility";

	/**
	 * Shared accumulator for one expansion; totalSize sums file sizes only, because folders add
	 * nothing.
	 */
	public static class ExpandAsusWebStorageFilesInfo {
		public ArrayList<CopyFile> files = new ArrayList<CopyFile>();
		public double totalSize = 0;
	}

	/**
	 * mPath is filled in during expansion, for example folder "A" holding "b.txt" yields "/A" and
	 * "/A/b.txt".
	 */
	public static class CopyFile {
		public String mFileId;
		public String mFileName;
		public boolean mIsDirectory;
		public String mPath;
		public long mFileSize;
		
	    public CopyFile(String fileId, boolean isDirectory, String name) {
	        mFileId = fileId;
	        mIsDirectory = isDirectory;
	        mFileName = name;
	    }
	    
	    public void setFileSize(long filesize) {
	    	mFileSize = filesize;
	    }
	    
	    public void setFilePath(String path) {
	    	mPath = path;
	    }
	}

	/**
	 * Returns null on a non-200 reply, a status other than a single "0", or any exception. The
	 * directory flag comes from the caller, while the response's isfolder only decides whether
	 * filesize is read.
	 */
	public static CopyFile getFileInfo(ApiConfig apiCfg, String entryId,
			boolean isDirectory) {
				
		String isfolder = "0";
		if(isDirectory)
			isfolder = "1";

		String xmlvaue = "<getentryinfo><token>" + apiCfg.token + "</token>"
				+ "<isfolder>" + isfolder + "</isfolder>" + "<entryid>" + entryId
				+ "</entryid>" + "</getentryinfo>";
		
		CopyFile ret = null;
		
		HttpOperation xmlVolley = new HttpOperation();
				
		try {
			String getentrycmd = "fsentry";
			String getentryaction = "getentryinfo";
			HttpResponse response = xmlVolley.doPost("https://"
					+ apiCfg.infoRelay + "/" + getentrycmd + "/" + getentryaction + "/", xmlvaue);
			int status = response.getStatusLine().getStatusCode();
			
			if (status == 200) {
				DocumentBuilder mDocBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();				
				Document doc = mDocBuilder.parse(response.getEntity().getContent());
				Element node = doc.getDocumentElement();				
				Log.d(TAG, "doc: " + node.getTextContent());
				
				NodeList statusList = node.getElementsByTagName("status");
				// Success needs exactly one status element whose text is "0"; every other outcome
				// returns null.
				if (statusList.getLength() == 1 && statusList.item(0).getTextContent().equals("0") ) {
					
					String isFolderfs = node.getElementsByTagName("isfolder").item(0).getTextContent();
					
					// the display name comes Base64 encoded
					String filename = node.getElementsByTagName("display").item(0).getTextContent();					
					String displayName = new String(Base64.decodeFast(filename), "UTF8");
					
					long filesize = 0;
					// Folders keep size 0; a malformed file size is caught below and yields null.
					if(isFolderfs.equals("0"))
						filesize = Long.valueOf(node.getElementsByTagName("filesize").item(0).getTextContent());
																	
					ret = new CopyFile(entryId, isDirectory, displayName);
					ret.setFileSize(filesize);
	
				} else if (statusList.getLength() == 1) {
					return null;
				} else {
					return null;
				}

			}
		} catch (Exception e) {
			ret = null;
		} finally {
			// The finally block also runs on the early null returns, so the connection is shut
			// down on every path.
			xmlVolley.shutDown();
		}

		return ret;
	}
		
	/**
	 * If any single lookup fails, the result is an empty info rather than a partial one, because
	 * the null list makes the recursive step add nothing. IOException from browsing a folder
	 * propagates to the caller.
	 */
	public static ExpandAsusWebStorageFilesInfo expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] copyFileObj)
			throws IOException {
		
		ExpandAsusWebStorageFilesInfo info = new ExpandAsusWebStorageFilesInfo();
		// An empty root path makes every top-level path start with "/".
		String path = "";

		ArrayList<CopyFile> fsInfos = new ArrayList<CopyFile>();
		for (int x = 0; x < copyFileObj.length; x++) {
			CopyFile tmpFileInfo = getFileInfo(apiCfg, copyFileObj[x].getFileId(), copyFileObj[x].getIsDirectory());
			
			if(tmpFileInfo == null) return expandFiles(apiCfg, null, info, path);
			else fsInfos.add(tmpFileInfo);
		}
		
		return expandFiles(apiCfg, fsInfos, info, path);
	}

	/**
	 * A null or empty list leaves info unchanged. Recursion depth equals the folder nesting depth.
	 */
	private static ExpandAsusWebStorageFilesInfo expandFiles(ApiConfig apiCfg,
			ArrayList<CopyFile> fsInfos, ExpandAsusWebStorageFilesInfo info, String path)
			throws IOException {
		if (fsInfos != null && fsInfos.size() > 0) {
			for (CopyFile f : fsInfos) {

				String relativePath = path + "/" + f.mFileName;
				boolean isDirectory = f.mIsDirectory;
				
				Log.v("ExpandTrace", "expandFiles path: " + relativePath);
				Log.v("ExpandTrace", "expandFiles isDirectory: " + isDirectory);
				Log.v("ExpandTrace", "file.entryId: " + f.mFileId);
				Log.v("ExpandTrace", "file.size: " + f.mFileSize);
				f.setFilePath(relativePath);
				
				// Added before descending, so parents come before their children.
				info.files.add(f);

				if (!isDirectory) {
					long absoluteFileSize = f.mFileSize;
					info.totalSize = info.totalSize + (double) absoluteFileSize;
					continue;
				}
				// The return value is not needed, since the same info object is filled in place.
				expandFiles(apiCfg, AsusWebStorageFileUtility.childList(apiCfg,
						f.mFileId), info,
						relativePath);
			}
		}
		return info;
	}

	/**
	 * Lists one level of a folder, folders first and then files. Throws IOException on a
	 * non-zero status or an APIException. Overwrites apiCfg.parentFolderId and parentName on each
	 * successful call.
	 */
	private static ArrayList<CopyFile> childList(ApiConfig apiCfg, String fileID) throws IOException {
		
		ArrayList<CopyFile> result = new ArrayList<CopyFile>();
				
		BrowseFolderHelper fbHelp = new BrowseFolderHelper(fileID, 1, 0, 0, 0);
		boolean isDirectory = false;

		try {
			BrowseFolderResponse fbRsp = (BrowseFolderResponse) fbHelp
					.process(apiCfg);
			if (fbRsp.getStatus() != 0) {
				Log.d(TAG, " call expandFiles function and the response error code: "
						+ fbRsp.getStatus());
				throw new IOException("Browse folder failed, status: " + fbRsp.getStatus());
			}

			// Overwrites the caller's ApiConfig; after a full expansion it holds the last folder
			// browsed.
			apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
			apiCfg.parentName = fbRsp.getRawfoldername();

			// An empty folder returns an empty list.
			if (fbRsp.getTotalcount() > 0) {
				for (Iterator<B_FolderInfo> iterator = fbRsp.getFolderList().iterator(); iterator.hasNext();) {

					B_FolderInfo fo = iterator.next();

					FsInfo faFile = new FsInfo(fo);
					// entryType 1 is treated as a directory.
					if (faFile.entryType == 1) {
						isDirectory = true;
					} else {
						isDirectory = false;
					}
					CopyFile copyFile = new CopyFile(faFile.entryId, isDirectory, faFile.display);
					// Folder entries carry size 0; the file entries below take their size from the
					// listing.
					copyFile.setFileSize(0);
					result.add(copyFile);
				}

				for (Iterator<B_FileInfo> iterator = fbRsp.getFileList().iterator(); iterator.hasNext();) {

					B_FileInfo fi = iterator.next();
					FsInfo faFile = new FsInfo(fi);

					if (faFile.entryType == 1) {
						isDirectory = true;
					} else {
						isDirectory = false;
					}
					CopyFile copyFile = new CopyFile(faFile.entryId, isDirectory, faFile.display);
					copyFile.setFileSize(faFile.size);
					result.add(copyFile);
				}
			}

		} catch (APIException ae) {
			Log.d(TAG, " call getFolderList function and the response error code: "
					+ ae.status);
			throw new IOException("Browse folder failed, status: " + ae.status);
		}

		return result;

	}

}
