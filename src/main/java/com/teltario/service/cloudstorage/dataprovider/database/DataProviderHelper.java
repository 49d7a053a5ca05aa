/*
 * Keeps the provider's folder and file tables in step with listings fetched from a cloud account,
 * and manages the thumbnail files cached on disk for those rows. Each sync compares the incoming
 * list with the rows stored for the same user id and cloud type, matching on cloud_id. It deletes
 * rows the listing no longer contains, inserts new ones and updates matched ones, then ORs the
 * media types of each folder's files back into the folder's hasfile column. The paged overloads
 * first stage each page in the temp tables, and run the comparison only once
 * DataProviderHandler.endFlagCount has dropped to zero. The first-fetch path is separate:
 * isFirstTimeFetch fills a static folder cache, and insertFoldersFromFirstFetch and
 * insertFilesFromFirstFetch rely on that cache.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.CommonConstants;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.ContentUri;
import com.teltario.service.cloudstorage.dataprovider.DataProviderHandler;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileCompareModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderCompareModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * All methods are static and reach the provider only through the ContentResolver passed in.
 * Batches go to the "com.teltario.service.cloudstorage.dataprovider" authority. The only state
 * kept between calls is mFolderCache.
 */
public class DataProviderHelper {

	private static final String TAG = "DataProviderHelper";
	/**
	 * Largest number of files handed to one insertFilesFromFirstFetch2 call when a first-fetch
	 * list is split into chunks.
	 */
	private static final int INSERT_COUNT_LIMITED_MAX = 2000;
	/**
	 * Number of "x = id" terms joined with OR into one selection before a query is run. With 450
	 * ids, the queries get 200, 200 and then 50 terms.
	 */
	private static final int SQLITE_EXPR_DEPTH_LIMITED_MAX = 200;
	/**
	 * Maps cloud_id to the stored folder of one account. isFirstTimeFetch rebuilds it, and both
	 * first-fetch insert methods read and extend it, so isFirstTimeFetch must have run at least
	 * once before them or the null map is dereferenced.
	 */
	private static HashMap<String, FolderModel> mFolderCache; 

	/**
	 * Values accepted by the paged updateFolders and updateFiles overloads.
	 */
	public enum PageFlag{
		Updating,
		End;
	}
	
	/**
	 * Classifies a name by its suffix against the image, video and music suffix arrays in
	 * CommonConstants. It returns the bit 1, 2 or 4, and the first array that matches wins. A null
	 * or empty name, a name without a dot, or an unknown suffix gives 0.
	 */
	public static int getMimeType(String filename){
		int mimeType = 0;
		if(filename == null || filename.length() == 0)
			return mimeType;
		// The suffix keeps its leading dot and is compared ignoring case, so for "a.b.JPG" the
		// text compared is ".JPG".
		int pos = filename.lastIndexOf(".");
		if(pos != -1){
			String fileType = filename.substring(pos);
			for(int i = 0; i < CommonConstants.imgSuffixn.length; i++){
				if(fileType.equalsIgnoreCase(CommonConstants.imgSuffixn[i]))
					return 1;
			}
			for(int i = 0; i < CommonConstants.videoSuffixn.length; i++){
				if(fileType.equalsIgnoreCase(CommonConstants.videoSuffixn[i]))
					return 2;
			}
			for(int i = 0; i <CommonConstants.musicSuffixn.length; i++){
				if(fileType.equalsIgnoreCase(CommonConstants.musicSuffixn[i]))
					return 4;
			}
		}
		return mimeType;
	}
	
	/**
	 * ORs the media bits of every plain file directly inside path, with no recursion. A folder
	 * holding one image and one music file yields 1 | 4 = 5, and a path that is not a directory
	 * yields 0.
	 */
	public static int folderHasImg(String path){
		int mimeTypes = 0;
		File file=new File(path);
		if(file.isDirectory()){
			// listFiles is only reached after isDirectory() returned true.
			File[] files = file.listFiles();
			for(int i = 0; i < files.length; i++){
				if(files[i].isFile())
					mimeTypes |= getMimeType(files[i].getName());
				// 7 is 1 | 2 | 4, meaning all three media kinds have been seen, so scanning the
				// remaining files cannot change the result.
				if(mimeTypes == 7)
					break;
			}
		}
		return mimeTypes;
	}
    
    /**
     * multiple path: keep correct folders, update folder information
     * @param cr
     * @param folders folder list
     * @throws RemoteException
     * @throws OperationApplicationException
     */
	@SuppressLint("UseSparseArrays")
	public static int updateFolders(ContentResolver cr, List<FolderModel> folders, AccountModel account)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();

		int rslt = 0;
		ArrayList<ContentProviderOperation> folderOps = new ArrayList<ContentProviderOperation>();
		
		// With no folders from the cloud, only the folders whose hasfile equals this account's
		// MimeType are removed; folders recorded for another media type, or with hasfile 0, stay.
		// Their files are not touched here.
		if(folders == null || folders.size() == 0){
			folderOps.add(ContentProviderOperation
					.newDelete(ContentUri.FOLDER_LIST)
					.withSelection("user_id = ? " +
							"AND cloud_type = " + account.CloudType + " " +
							"AND hasfile = " + account.MimeType, 
							new String[] { account.UserId })
					.build());
			ContentProviderResult[] results = cr.applyBatch(
					"com.teltario.service.cloudstorage.dataprovider", folderOps);
			// The value returned is the number of batch results, one per operation, not the number
			// of rows deleted.
			rslt = results != null ? results.length : 0;
			return rslt;
		}
		
		for(int i = 0; i < folders.size(); i++){
			FolderModel model = folders.get(i);
		}
	
		// content update mapping
		SparseArray<FolderModel> relatedFoldersMap = new SparseArray<FolderModel>();
		// Loads every stored folder of this user and cloud type, keyed by local _id. Errors while
		// reading are swallowed, so the comparison below then works with whatever rows were read.
		Cursor crsr = cr.query(ContentUri.FOLDER_LIST, 
				DataBaseConstants.FolderColumns.ALL_COLUMNS,
				"user_id = ? " + 
				"AND cloud_type = " + account.CloudType, 
				new String[] { account.UserId }, null);
		try{
			if(crsr != null){
				while(crsr.moveToNext()){
					FolderModel folderModel = new FolderModel();
					folderModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
					folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					folderModel.cloud_type = crsr.getInt(crsr.getColumnIndex("cloud_type"));
					folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
					folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
					relatedFoldersMap.put(folderModel.id, folderModel);
				}
			}
		}catch(Exception e2){
			
		}finally{
			if(crsr != null)
				crsr.close();
		}
		
		folderOps.clear();
		List<FolderModel> localFolderList = new ArrayList<FolderModel>();
		List<FolderModel> updateFolderList = new ArrayList<FolderModel>();
		List<FolderModel> deleteFolderList = new ArrayList<FolderModel>();
		
		// Each stored folder whose cloud_id appears in the incoming list puts that incoming model
		// into updateFolderList. The lookup stops at the first match, so a duplicated cloud_id in
		// the input counts once.
		for(int i = 0; i < relatedFoldersMap.size(); i++){
			localFolderList.add(relatedFoldersMap.valueAt(i));
			for(FolderModel fm : folders){
				if(DataProviderUtils.isStringEqual(relatedFoldersMap.valueAt(i).cloud_id, fm.cloud_id)){
					// Copies the local row id onto the incoming model so the update operation
					// built later can target that row by _id.
					fm.id = relatedFoldersMap.valueAt(i).id;
					updateFolderList.add(fm);
					break;
				}
			}
		}
		
		for(FolderModel folderModel : localFolderList){
			// Folders whose hasfile is nonzero and belongs to another media type are never deleted
			// by this sync. Only folders with hasfile 0 or equal to account.MimeType are
			// candidates.
			if(folderModel.hasFile != 0 && folderModel.hasFile != account.MimeType)
				continue;
			boolean bDel = true;
			for(FolderModel fm : updateFolderList){
				if(DataProviderUtils.isStringEqual(folderModel.cloud_id, fm.cloud_id)){
					bDel = false;
					break;
				}
			}
			if(bDel){
				deleteFolderList.add(folderModel);
				folderOps.add(ContentProviderOperation
						.newDelete(ContentUri.FOLDER_LIST)
						.withSelection(
								"_id = " + folderModel.id, null)
						.build());
			}
		}
		
		for(int i = 0; i < deleteFolderList.size(); i++){
			FolderModel model = deleteFolderList.get(i);
		}
		
		List<FolderModel> newFoldersList = new ArrayList<FolderModel>();
		// Incoming folders with no stored match are new. They are inserted with hasfile set to the
		// account's MimeType by buildContentValuesFromFolderModel.
		for(FolderModel folderModel : folders){
			boolean bIns = true;
			for(FolderModel fm : updateFolderList){
				if(DataProviderUtils.isStringEqual(folderModel.cloud_id, fm.cloud_id)){
					bIns = false;
					break;
				}
			}
			if(bIns){
				newFoldersList.add(folderModel);
			}
		}
		
		if(newFoldersList.size() > 0){
			ContentValues[] cnttValues = new ContentValues[newFoldersList.size()];
			for(int i = 0; i < newFoldersList.size(); i++){
				cnttValues[i] = buildContentValuesFromFolderModel(newFoldersList.get(i), account);
			}
			// The bulk insert runs at once, before the queued deletes and updates are applied. The
			// count of inserted rows it returns is added to the result.
			rslt += cr.bulkInsert(ContentUri.FOLDER_LIST, cnttValues);
		}
		
		// Updates copy the cloud-side fields onto the matched row. hasfile is left as stored,
		// since updateFiles recomputes it later.
		for(FolderModel folderModel : updateFolderList){
			folderOps.add(ContentProviderOperation
					.newUpdate(ContentUri.FOLDER_LIST)
					.withSelection(
							"_id = " + folderModel.id, null)
					.withValue("cloud_id", folderModel.cloud_id)
					.withValue("cloud_type", folderModel.cloud_type)
					.withValue("name", folderModel.name)
					.withValue("lastmodifytime", folderModel.lastmodifytime)
					.withValue("createtime", folderModel.createtime)
					.withValue("cover_cloud_id", folderModel.cover_cloud_id)
					.build());
		}
		
		for(int i = 0; i < updateFolderList.size(); i++){
			FolderModel model = updateFolderList.get(i);
		}

		// remove the files of deleted folders in chunks, to stay below the SQLite expression depth limit
		int count = deleteFolderList.size();
		// With 450 deleted folders the index test fires at i = 199, 399 and 449, giving queries
		// with 200, 200 and 50 OR terms.
		int limit = SQLITE_EXPR_DEPTH_LIMITED_MAX - 1;
		String queryStr = "";
		for(int i = 0; i < count; i++){
			if(queryStr.length() == 0)
				queryStr += "folderid = " 
					+ deleteFolderList.get(i).id;
			else
				queryStr += " OR folderid = " 
					+ deleteFolderList.get(i).id;
			// The selection is cleared only inside the try, after a chunk's rows have been
			// handled.
			if(i % SQLITE_EXPR_DEPTH_LIMITED_MAX == limit || i == count - 1){
				crsr = cr.query(ContentUri.INTERNAL_FILES, 
						new String[] { 
						"_id", 
						"cloud_id", 
						"rawfile", 
						"thumbnail", }, 
						queryStr, 
						null, 
						null);
				try {
					if(crsr != null){
						while(crsr.moveToNext()){
							FileModel fileModel = new FileModel();
							fileModel.id = crsr.getInt(0);
							fileModel.cloud_id = crsr.getString(1);
							fileModel.rawFile = crsr.getString(2);
							fileModel.thumbnail = crsr.getString(3);
							// File rows are deleted one at a time, right away and outside the
							// batch, so their folders' rows are still present until the batch at
							// the end runs.
							cr.delete(ContentUri.FILE_LIST, 
									"_id = "
									+
									fileModel.id,
									null);
							// This runs after the row's delete, so the reference check sees only
							// other rows with the same cloud_id. The thumbnail is removed from
							// disk only when no such row remains.
							checkAndDeleteCache(cr, account, fileModel);
						}
					}
					queryStr = "";
				} catch (Exception e2) {
					
				}finally{
					if(crsr != null)
						crsr.close();
				}
			}
		}
			
		// The batch holds the folder deletes first and then the updates, and it runs only after
		// the deleted folders' files are gone.
		ContentProviderResult[] results = cr.applyBatch(
				"com.teltario.service.cloudstorage.dataprovider", folderOps);
		notifyChange(cr, ContentUri.FOLDER_LIST);
		// The result is the bulk-insert row count plus one per batch operation.
		rslt += results != null ? results.length : 0;
		Log.v(TAG, "updateFolders: successed count - " + rslt);
		
		Calendar.getInstance().getTimeInMillis();
		
		return rslt;
	}
	
	/**
     * multiple path: keep correct files, update file information
     * @param cr
     * @param files file list
     * @throws RemoteException
     * @throws OperationApplicationException
     */
	@SuppressLint("UseSparseArrays")
	public static int updateFiles(ContentResolver cr, List<FileModel> files, AccountModel account)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();
		
		int rslt = 0;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		List<FileModel> insFileList = new ArrayList<FileModel>();

		// With an empty listing, every stored file of this user, cloud type and MimeType is queued
		// for deletion. Their cached thumbnails are left on disk, and nothing is inserted.
		if(files == null || files.size() == 0){
			Cursor crsr = cr.query(ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS,
					"user_id = ? " +
					"AND cloud_type = " + account.CloudType + " " +
					"AND mimetype = " + account.MimeType,
					new String[] { account.UserId },
					null);
			try {
				if(crsr != null){
					while(crsr.moveToNext()){
						operations.add(ContentProviderOperation
								.newDelete(ContentUri.FILE_LIST)
								.withSelection(
										"_id = " 
										+
										crsr.getInt(crsr.getColumnIndex("_id")), 
										null)
								.build());
					}
				}
			} catch (Exception e2) {
				
			}finally{
				if(crsr != null)
					crsr.close();
			}
		}else{
			List<FileModel> localFileList = new ArrayList<FileModel>();
			List<FileModel> holdFileList = new ArrayList<FileModel>();
			
			for(int i = 0; i < files.size(); i++){
				FileModel model = files.get(i);
			}
			
			// Reads the stored files of this media type. For each one, an incoming file with the
			// same cloud_id and the same lastmodifytime counts as unchanged and goes into
			// holdFileList.
			Cursor crsr = cr.query(ContentUri.FILE_LIST, 
					DataBaseConstants.ViewColumns.ALL_COLUMNS, 
					"user_id = ? " +
					"AND cloud_type = " + account.CloudType + " " +
					"AND mimetype = " + account.MimeType,
					new String[] { account.UserId }, 
					null);
			try {
				if(crsr != null){
					while(crsr.moveToNext()){
						FileModel fileModel = null;
						fileModel = new FileModel();
						fileModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
						fileModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
						fileModel.folder_cloud_id = crsr.getString(crsr.getColumnIndex("folder_cloud_id"));
						fileModel.name = crsr.getString(crsr.getColumnIndex("name"));
						fileModel.rawFile = crsr.getString(crsr.getColumnIndex("rawfile"));
						fileModel.thumbnail = crsr.getString(crsr.getColumnIndex("thumbnail"));
						fileModel.lastmodifytime = crsr.getLong(crsr.getColumnIndex("lastmodifytime"));
						localFileList.add(fileModel);
				
						for(FileModel fm : files){
							if(DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id)){
								// A file whose lastmodifytime differs is not held, so it is
								// deleted below and inserted again with the new data.
								if(fileModel.lastmodifytime == fm.lastmodifytime)
									holdFileList.add(fm);
								break;
							}
						}
					}
				}
			} catch (Exception e2) {
				
			}finally{
				if(crsr != null)
					crsr.close();
			}
			
			// A stored file survives only if a held file has the same cloud_id and the same
			// folder_cloud_id, so a file moved to another folder is deleted and inserted again.
			for(FileModel fileModel : localFileList){
				boolean bDel = true;
				for(FileModel fm : holdFileList){
					if(DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id)
							&& DataProviderUtils.isStringEqual(fileModel.folder_cloud_id, fm.folder_cloud_id)){
						bDel = false;
						break;
					}
				}
				if(bDel){
					operations.add(ContentProviderOperation
							.newDelete(ContentUri.FILE_LIST)
							.withSelection("_id = " + fileModel.id, null)
							.build());
					// Unlike the folder path, the thumbnail is deleted here without checking
					// whether another row still uses the same cloud_id.
					deleteCache(fileModel);
				}
			}
			
			// Incoming files not held, whether new, modified or moved, are queued for insertion.
			for(FileModel fileModel : files){
				boolean bDwl = true;
				for(FileModel fm : holdFileList){
					if(DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id)
							&& DataProviderUtils.isStringEqual(fileModel.folder_cloud_id, fm.folder_cloud_id)){
						bDwl = false;
						break;
					}
				}
				if(bDwl)
					insFileList.add(fileModel);
			}
			
			for(int i = 0; i < insFileList.size(); i++){
				FileModel model = insFileList.get(i);
			}
		}

		// The deletes are applied before the inserts, so a modified file is removed and then
		// re-inserted instead of existing twice.
		cr.applyBatch(
				"com.teltario.service.cloudstorage.dataprovider", operations);

		// Built after the deletes, from all folders of the account. Every file being inserted must
		// have a folder_cloud_id present in this map, or the unboxing below throws a
		// NullPointerException. Folders therefore have to be synced before files.
		HashMap<String, Integer> mapFolderId = getFolderCloudIdHashMap(cr, account);
		ContentValues[] cnttValues = new ContentValues[insFileList.size()];
		for(int i = 0; i < insFileList.size(); i++){
			FileModel fm = insFileList.get(i);
			fm.folderId = mapFolderId.get(fm.folder_cloud_id).intValue();
			cnttValues[i] = buildContentValuesFromFileModel(fm);
		}
		// Only the inserted-row count goes into the result; the batch deletes above are not
		// counted.
		rslt += cr.bulkInsert(ContentUri.FILE_LIST, cnttValues);
		Log.v(TAG, "updateFiles: successed count - " + rslt);

		operations.clear();
		// hasfile is recomputed from the files of every media type of the account, not just this
		// one. A folder holding images (1) and music (4) gets 5, and folders with no files are not
		// in the map and keep their old value.
		SparseIntArray mapMimeType = getFileMimeTypeHashMap(cr, account);
		for(int i = 0; i < mapMimeType.size(); i++){
			operations.add(ContentProviderOperation
					.newUpdate(ContentUri.FOLDER_LIST)
					.withValue("hasfile", mapMimeType.valueAt(i))
					.withSelection("_id = " + mapMimeType.keyAt(i), null)
					.build());
		}
		cr.applyBatch(
				"com.teltario.service.cloudstorage.dataprovider", operations);
		notifyChange(cr, ContentUri.FILE_LIST);
		
		Calendar.getInstance().getTimeInMillis();
		
		return rslt;
	}
	
	/**
	 * Maps folder cloud_id to local _id for one user and cloud type. Rows with a null or empty
	 * cloud_id are skipped, and if a cloud_id appears twice the later row's id wins.
	 */
	private static HashMap<String, Integer> getFolderCloudIdHashMap(ContentResolver cr, AccountModel account){
		
		HashMap<String, Integer> mapFolderId = new HashMap<String, Integer>();
		Cursor crsr = cr.query(ContentUri.FOLDER_LIST, 
				new String[] { "_id", "cloud_id" }, 
				"user_id = ? " + 
				"AND cloud_type = " + account.CloudType, 
				new String[] { account.UserId }, 
				null);
		try {
			if(crsr != null){
				while(crsr.moveToNext()){
					int id = crsr.getInt(0);
					String cloudId = crsr.getString(1);
					if(cloudId != null && cloudId.length() > 0)
						mapFolderId.put(cloudId, id);
				}
			}
		} catch (Exception e2) {
			
		}finally{
			if(crsr != null)
				crsr.close();
		}
		return mapFolderId;
	}
	
	/**
	 * ORs together the mimetype of every file of the account, grouped by the view's folder_id
	 * column. If a folder has files with mimetypes 1, 1 and 2, its entry ends up 3.
	 */
	private static SparseIntArray getFileMimeTypeHashMap(ContentResolver cr, AccountModel account){
		
		SparseIntArray mapMimeType = new SparseIntArray();
		Cursor crsr = cr.query(ContentUri.FILE_LIST, 
				DataBaseConstants.ViewColumns.ALL_COLUMNS, 
				"user_id = ? " +
				"AND cloud_type = " + account.CloudType,
				new String[] { account.UserId }, 
				null);
		try {
			if(crsr != null){
				while(crsr.moveToNext()){
					int folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
					int mimeType = crsr.getInt(crsr.getColumnIndex("mimetype"));
					// indexOfKey tells a folder already seen apart from a new one, so the first
					// mimetype is stored as it is and later ones are ORed in.
					if(mapMimeType.indexOfKey(folderId) != -1){
						mapMimeType.put(folderId, mapMimeType.get(folderId) | mimeType);
					}else{
						mapMimeType.put(folderId, mimeType);
					}
				}
			}
		} catch (Exception e2) {
			
		}finally{
			if(crsr != null)
				crsr.close();
		}
		return mapMimeType;
	}
	
    /**
     * Paged entry point. Each call stages one page in TEMP_FOLDER, and the comparison against
     * FOLDER_LIST runs only when DataProviderHandler.endFlagCount is zero or below. The return
     * value counts only the rows staged by this call.
     */
    public static int updateFolders(ContentResolver cr, List<FolderModel> folders, AccountModel account, PageFlag flag)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();

		int rslt = 0;
		ContentValues[] cnttValues;
		
		// An empty or null page stages nothing but can still trigger the final comparison below.
		if(folders != null && folders.size() > 0){
			//put fetched data into Temp Folder database
			cnttValues = new ContentValues[folders.size()];
			for(int i = 0; i < folders.size(); i++){
				cnttValues[i] = buildContentValuesFromFolderModel(folders.get(i), account);
			}
			rslt = cr.bulkInsert(ContentUri.TEMP_FOLDER, cnttValues);
			for(FolderModel model : folders){
				model = null;
			}
			// The caller's list is emptied here, so callers must not use it after the call.
			folders.clear();
			Arrays.fill(cnttValues, null);
			cnttValues = null;
			folders = null;
			System.gc();
		}
		
		// The comparison sees every page staged for this user and cloud type. If the counter never
		// reaches zero, staged rows pile up until a later call runs this block or clearAllData
		// empties the table.
		if(DataProviderHandler.endFlagCount <= 0){
			// The compare models keep the TEMP_FOLDER _id, which updateFolders2 uses to read back
			// the full staged row.
			HashSet<FolderCompareModel> listMiniModel = new HashSet<FolderCompareModel>();
			Cursor crsr = cr.query(ContentUri.TEMP_FOLDER, 
					new String[] { "_id", "cloud_id" }, 
					"user_id = ? " + 
					"AND cloud_type = " + account.CloudType, 
					new String[] { account.UserId }, null);
			try{
				if(crsr != null){
					while(crsr.moveToNext()){
						FolderCompareModel miniModel = new FolderCompareModel();
						miniModel.id = crsr.getInt(0);
						miniModel.cloud_id = crsr.getString(1);
	
						listMiniModel.add(miniModel);
						miniModel = null;
					}
				}
			}catch(Exception e2){
				
			}finally{
				if(crsr != null)
					crsr.close();
			}
			// Runs before the staged rows are deleted, because updateFolders2 reads its insert and
			// update values from TEMP_FOLDER.
			updateFolders2(cr, new ArrayList<FolderCompareModel>(listMiniModel), account);
			
			for(FolderCompareModel model : listMiniModel){
				model = null;
			}
			listMiniModel.clear();
			listMiniModel = null;
			System.gc();
			
			//clear Temp Folder tables' data
			ArrayList<ContentProviderOperation> folderOps = new ArrayList<ContentProviderOperation>();
			// Removes only this account's staged folders, so pages staged for other accounts stay.
			folderOps.add(ContentProviderOperation
					.newDelete(ContentUri.TEMP_FOLDER)
					.withSelection("user_id = ? " +
							"AND cloud_type = " + account.CloudType, 
							new String[] { account.UserId })
					.build());
			cr.applyBatch(
					"com.teltario.service.cloudstorage.dataprovider", folderOps);
			folderOps = null;
		}

		Calendar.getInstance().getTimeInMillis();
		
		return rslt;
	}
    
    /**
     * Paged file counterpart of the method above. Each page is staged in TEMP_FILE, and once
     * endFlagCount is zero or below, updateFiles2 compares the staged set with FILE_LIST. The
     * result counts the staged rows of this call only.
     */
    public static int updateFiles(ContentResolver cr, List<FileModel> files, AccountModel account, PageFlag flag)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();
		int rslt = 0;
		ContentValues[] cnttValues;
		
		if(files != null && files.size() > 0){
			//put fetched data into Temp File database
			cnttValues = new ContentValues[files.size()];
			for(int i = 0; i < files.size(); i++){
				cnttValues[i] = buildContentValuesFromFileModel(files.get(i));
				// ext is overwritten with the folder's cloud id, replacing the file extension put
				// by the builder, while ext1 and ext2 carry the user id and cloud type. The query,
				// updateFiles2 and the cleanup all select or read on these three.
				cnttValues[i].put("ext", files.get(i).folder_cloud_id);
				cnttValues[i].put("ext1", account.UserId);
				cnttValues[i].put("ext2", account.CloudType);
			}
			rslt = cr.bulkInsert(ContentUri.TEMP_FILE, cnttValues);
			for(FileModel model : files){
				model = null;
			}
			// As with folders, the caller's list is emptied.
			files.clear();
			Arrays.fill(cnttValues, null);
			cnttValues = null;
			files = null;
			System.gc();
		}
		
		if(DataProviderHandler.endFlagCount <= 0){
			HashSet<FileCompareModel> listMiniModel = new HashSet<FileCompareModel>();
			// Reads back only the fields the comparison needs, with ext giving the folder cloud
			// id. The full rows are fetched again by _id in updateFiles2.
			Cursor crsr = cr.query(ContentUri.TEMP_FILE, 
					new String[] { "_id", "cloud_id", "lastmodifytime", "ext" }, 
					"ext1 = ? " + 
					"AND ext2 = " + account.CloudType, 
					new String[] { account.UserId }, null);
			try{
				if(crsr != null){
					while(crsr.moveToNext()){
						FileCompareModel miniModel = new FileCompareModel();
						miniModel.id = crsr.getInt(0);
						miniModel.cloud_id = crsr.getString(1);
						miniModel.lastmodifytime = crsr.getLong(2);
						miniModel.folder_cloud_id = crsr.getString(3);
	
						listMiniModel.add(miniModel);
					}
				}
			}catch(Exception e2){
				
			}finally{
				if(crsr != null)
					crsr.close();
			}
			// Must run before the staged rows are deleted, because updateFiles2 builds each
			// inserted row from TEMP_FILE.
			updateFiles2(cr, new ArrayList<FileCompareModel>(listMiniModel), account);
			
			for(FileCompareModel model : listMiniModel){
				model = null;
			}
			listMiniModel.clear();
			listMiniModel = null;
			System.gc();
			
			//clear Temp File tables' data
			ArrayList<ContentProviderOperation> fileOps = new ArrayList<ContentProviderOperation>();
			// Deletes only the rows staged for this user id and cloud type.
			fileOps.add(ContentProviderOperation
					.newDelete(ContentUri.TEMP_FILE)
					.withSelection("ext1 = ? " +
							"AND ext2 = " + account.CloudType, 
							new String[] { account.UserId })
					.build());
			cr.applyBatch(
					"com.teltario.service.cloudstorage.dataprovider", fileOps);
		}
		
		Calendar.getInstance().getTimeInMillis();
		
		return rslt;
	}
    
    /**
     * Same comparison as the list-based updateFolders, but it works from staged rows: each compare
     * model's id is a TEMP_FOLDER _id, and inserts and updates copy values from that staged row.
     * Deletes, inserts and updates are each sent directly instead of in a batch. The result adds
     * deleted rows plus one per insert or update.
     */
    @SuppressLint("UseSparseArrays")
	private static int updateFolders2(ContentResolver cr, List<FolderCompareModel> folders, AccountModel account)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();

		int rslt = 0;
		
		// An empty staged set removes only this media type's folders, with a plain delete that
		// returns the number of rows removed.
		if(folders == null || folders.size() == 0){
			rslt = cr.delete(ContentUri.FOLDER_LIST, 
					"user_id = ? " + 
					"AND cloud_type = " + account.CloudType + " " + 
					"AND hasfile = " + account.MimeType, 
					new String[] { account.UserId });
			return rslt;
		}
		
		for(int i = 0; i < folders.size(); i++){
			FolderCompareModel model = folders.get(i);
		}
	
		// content update mapping
		List<FolderCompareModel> relatedFolderList = new ArrayList<FolderCompareModel>();
		// Only _id, cloud_id and hasfile of the stored folders are needed to decide what to
		// delete.
		Cursor crsr = cr.query(ContentUri.FOLDER_LIST, 
				new String[] { "_id", "cloud_id", "hasfile" }, 
				"user_id = ? " +
						"AND cloud_type = " + account.CloudType, 
				new String[] { account.UserId }, null);
		try{
			if(crsr != null){
				while(crsr.moveToNext()){
					FolderCompareModel cm = new FolderCompareModel();
					cm.id = crsr.getInt(0);
					cm.cloud_id = crsr.getString(1);
					cm.hasFile = crsr.getInt(2);
					relatedFolderList.add(cm);
				}
			}
		}catch(Exception e2){
			
		}finally{
			if(crsr != null)
				crsr.close();
		}
		
		List<FolderCompareModel> localFolderList = new ArrayList<FolderCompareModel>();
		List<FolderCompareModel> updateFolderList = new ArrayList<FolderCompareModel>();
		
		for(FolderCompareModel folderModel : relatedFolderList){
			localFolderList.add(folderModel);
			for(FolderCompareModel fm : folders){
				if(DataProviderUtils.isStringEqual(folderModel.cloud_id, fm.cloud_id)){
					// The staged model is collected here, so its id is a TEMP_FOLDER id. That is
					// why the update loop below selects FOLDER_LIST rows by cloud_id rather than
					// by _id.
					updateFolderList.add(fm);
					break;
				}
			}
		}
		
		for(FolderCompareModel folderModel : localFolderList){
			// As in updateFolders, folders recorded for another media type are never deleted.
			if(folderModel.hasFile != 0 && folderModel.hasFile != account.MimeType)
				continue;
			boolean bDel = true;
			for(FolderCompareModel fm : updateFolderList){
				if(DataProviderUtils.isStringEqual(folderModel.cloud_id, fm.cloud_id)){
					bDel = false;
					break;
				}
			}
			if(bDel){
				// The folder row is deleted first, then its files, which are found through
				// INTERNAL_FILES by the local folder id.
				rslt += cr.delete(ContentUri.FOLDER_LIST, "_id = " + folderModel.id, null);
				Cursor csr = cr.query(ContentUri.INTERNAL_FILES, 
						new String[] { 
							"_id", 
							"cloud_id", 
							"thumbnail" }, 
							"folderid = " + folderModel.id, 
							null, null);
				if(csr != null){
					while(csr.moveToNext()){
						FileModel fileModel = new FileModel();
						fileModel.id = csr.getInt(0);
						fileModel.cloud_id = csr.getString(1);
						fileModel.thumbnail = csr.getString(2);
						cr.delete(ContentUri.FILE_LIST, 
								"_id = " + fileModel.id, 
								null);
						// Called after each file row is deleted, so the thumbnail is removed only
						// when no other row of the account has the same cloud_id.
						checkAndDeleteCache(cr, account, fileModel);
						fileModel = null;
					}
					csr.close();
				}
			}
		}
		
		for(FolderCompareModel folderModel : folders){
			boolean bIns = true;
			for(FolderCompareModel fm : updateFolderList){
				if(DataProviderUtils.isStringEqual(folderModel.cloud_id, fm.cloud_id)){
					bIns = false;
					break;
				}
			}
			if(bIns){
				// New folders are copied from the staged row. A staged row that cannot be read
				// back is skipped and not counted.
				Cursor csr = cr.query(ContentUri.TEMP_FOLDER, 
						DataBaseConstants.FolderColumns.ALL_COLUMNS, 
						"_id = " + folderModel.id, 
						null,
						null);
				if(csr != null){
					if(csr.moveToFirst()){
						ContentValues cv = buildContentValuesFromFolderCursor(csr, account);
						cr.insert(ContentUri.FOLDER_LIST, cv);
						cv.clear();
						cv = null;
						rslt += 1;
					}
					csr.close();
				}
			}
		}
		
		for(FolderCompareModel folderModel : updateFolderList){
			Cursor csr = cr.query(ContentUri.TEMP_FOLDER, 
					DataBaseConstants.FolderColumns.ALL_COLUMNS, 
					"_id = " + folderModel.id, 
					null,
					null);
			if(csr != null){
				if(csr.moveToFirst()){
					ContentValues cv = buildContentValuesFromFolderCursor(csr, account);
					// Matches on cloud_id within the user and cloud type, and counts 1 for each
					// staged row read back, whatever number of rows the update changes.
					cr.update(ContentUri.FOLDER_LIST,
							cv,
							"cloud_id = ? " + 
							"AND user_id = ? " + 
							"AND cloud_type = " + account.CloudType, 
							new String[] { String.valueOf(folderModel.cloud_id), account.UserId });
					cv.clear();
					cv = null;
					rslt += 1;
				}
				csr.close();
			}
		}
		notifyChange(cr, ContentUri.FOLDER_LIST);
		Log.v(TAG, "updateFolders: successed count - " + rslt);
		
		for(FolderCompareModel model : folders){
			model = null;
		}
		// Empties the list passed in, which the caller built only for this call.
		folders.clear();
		folders = null;
		
		Calendar.getInstance().getTimeInMillis();
		
		return rslt;
	}
    
    /**
     * Staged-row counterpart of the list-based updateFiles, using the same rule: keep a stored
     * file only when cloud_id, lastmodifytime and folder_cloud_id all match. Inserted rows are
     * copied from TEMP_FILE, with folderid looked up by folder cloud id. Afterwards hasfile is
     * recomputed for the account's folders. The result adds one per batch delete to the
     * inserted-row count.
     */
    @SuppressLint("UseSparseArrays")
	private static int updateFiles2(ContentResolver cr, List<FileCompareModel> files, AccountModel account)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();
		
		int rslt = 0;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		List<FileCompareModel> insFileList = new ArrayList<FileCompareModel>();

		// An empty staged set deletes all stored files of this media type, leaving their
		// thumbnails on disk.
		if(files == null || files.size() == 0){
			Cursor crsr = cr.query(ContentUri.FILE_LIST,
					new String[] { "_id" },
					"user_id = ? " +
					"AND cloud_type = " + account.CloudType + " " +
					"AND mimetype = " + account.MimeType,
					new String[] { account.UserId },
					null);
			try {
				if(crsr != null){
					while(crsr.moveToNext()){
						operations.add(ContentProviderOperation
								.newDelete(ContentUri.FILE_LIST)
								.withSelection(
										"_id = " 
										+
										crsr.getInt(0), 
										null)
								.build());
					}
				}
			} catch (Exception e2) {
				
			}finally{
				if(crsr != null)
					crsr.close();
			}
		}else{
			List<FileCompareModel> localFileList = new ArrayList<FileCompareModel>();
			List<FileCompareModel> holdFileList = new ArrayList<FileCompareModel>();
			
			for(int i = 0; i < files.size(); i++){
				FileCompareModel model = files.get(i);
			}
			
			Cursor crsr = null;
			// cloud type 8 is queried without the media type condition
			if(account.CloudType == 8)
				crsr = cr.query(
						ContentUri.FILE_LIST, 
						new String[] { "_id", "cloud_id", "lastmodifytime", "folder_cloud_id" }, 
						"user_id = ? " +
						"AND cloud_type = " + account.CloudType,
						new String[] { account.UserId }, 
						null);
			else
				crsr = cr.query(ContentUri.FILE_LIST, 
						new String[] { "_id", "cloud_id", "lastmodifytime", "folder_cloud_id" },
						"user_id = ? " +
						"AND cloud_type = " + account.CloudType + " " +
						"AND mimetype = " + account.MimeType,
						new String[] { account.UserId },
						null);
			try {
				if(crsr != null){
					while(crsr.moveToNext()){
						FileCompareModel fileModel = new FileCompareModel();
						fileModel.id = crsr.getInt(0);
						fileModel.cloud_id = crsr.getString(1);
						fileModel.lastmodifytime = crsr.getLong(2);
						fileModel.folder_cloud_id = crsr.getString(3);
						localFileList.add(fileModel);
				
						for(FileCompareModel fm : files){
							if(DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id)){
								// Only a file with an equal modification time is held; a changed
								// time makes it be deleted and inserted again.
								if(fileModel.lastmodifytime == fm.lastmodifytime)
									holdFileList.add(fm);
								break;
							}
						}
					}
				}
			} catch (Exception e2) {
				
			}finally{
				if(crsr != null)
					crsr.close();
			}
			
			for(FileCompareModel fileModel : localFileList){
				boolean bDel = true;
				for(FileCompareModel fm : holdFileList){
					if(DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id)
							&& DataProviderUtils.isStringEqual(fileModel.folder_cloud_id, fm.folder_cloud_id)){
						bDel = false;
						break;
					}
				}
				if(bDel){
					operations.add(ContentProviderOperation
							.newDelete(ContentUri.FILE_LIST)
							.withSelection(
									"_id = " 
									+
									fileModel.id, 
									null)
							.build());
					// The thumbnail path is read while the delete is only queued, before
					// applyBatch runs, so the row can still be found.
					Cursor csr = cr.query(ContentUri.INTERNAL_FILES, 
							new String[] { 
								"thumbnail" }, 
								"_id = " + fileModel.id, 
								null, null);
					if(csr != null){
						if(csr.moveToFirst()){
							FileModel fm = new FileModel();
							fm.thumbnail = csr.getString(0);
							deleteCache(fm);
						}
						csr.close();
					}
				}
			}
			
			// Staged files without a held match are inserted; their ids are TEMP_FILE ids used for
			// the lookup below.
			for(FileCompareModel fileModel : files){
				boolean bDwl = true;
				for(FileCompareModel fm : holdFileList){
					if(DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id)
							&& DataProviderUtils.isStringEqual(fileModel.folder_cloud_id, fm.folder_cloud_id)){
						bDwl = false;
						break;
					}
				}
				if(bDwl)
					insFileList.add(fileModel);
			}
			
			for(int i = 0; i < insFileList.size(); i++){
				FileCompareModel model = insFileList.get(i);
			}
		}
		
		// Deletes run before the inserts, so a re-inserted file does not sit beside its old row.
		ContentProviderResult[] results = cr.applyBatch(
				"com.teltario.service.cloudstorage.dataprovider", operations);
		rslt += results != null ? results.length : 0;
		
		// Built after the deletes, from the folders of this user and cloud type.
		HashMap<String, Integer> mapFolderId = getFolderCloudIdHashMap(cr, account);
		
		ContentValues[] cnttValues;
		cnttValues = new ContentValues[insFileList.size()];
		for(int i = 0; i < insFileList.size(); i++){
			int fileID = 0;
			if(insFileList.size() > 0)
				fileID = insFileList.get(i).id;
			// Reads the full staged row for each file to insert.
			Cursor csr = cr.query(DataProviderConstants.ContentUri.TEMP_FILE, 
					DataBaseConstants.TempFileColumns.ALL_COLUMNS, 
					"_id = " + fileID, 
					null, null);
			if(csr != null){
				if(csr.moveToFirst()){
					// ext holds the folder cloud id written by the paged updateFiles. A row with
					// no folder cloud id leaves its slot in cnttValues null.
					String cloudId = csr.getString(csr.getColumnIndex("ext"));
					if(cloudId != null && cloudId.length() > 0){
						cnttValues[i] = buildContentValuesFromFileCursor(csr);
						// mapFolderId.get returns null for a folder not stored for the account,
						// and that null is what gets put as folderid.
						cnttValues[i].put("folderid", mapFolderId.get(cloudId));
					}
				}
				csr.close();
			}
		}
		rslt += cr.bulkInsert(ContentUri.FILE_LIST, cnttValues);
		Log.v(TAG, "updateFiles: successed count - " + rslt);

		operations.clear();
		// As in updateFiles, each folder's hasfile becomes the OR of the mimetypes of all its
		// files, across every media type of the account.
		SparseIntArray mapMimeType = getFileMimeTypeHashMap(cr, account);
		for(int i = 0; i < mapMimeType.size(); i++){
			operations.add(ContentProviderOperation
					.newUpdate(ContentUri.FOLDER_LIST)
					.withValue("hasfile", mapMimeType.valueAt(i))
					.withSelection("_id = " + mapMimeType.keyAt(i), null)
					.build());
		}
		cr.applyBatch(
				"com.teltario.service.cloudstorage.dataprovider", operations);
		notifyChange(cr, ContentUri.FILE_LIST);

		//from this, files is useless, release the memory Compare Model takes up
		for(FileCompareModel model : files){
			model = null;
		}
		// Empties the list, which the paged updateFiles built only for this call.
		files.clear();

		Calendar.getInstance().getTimeInMillis();

		return rslt;
	}
	
	/**
     * multiple account: keep correct folders and files with corresponding account, update folder information and file information
     * all another account folder and file data will be removed
     * @param cr
     * @param accounts account array
     * @throws RemoteException
     * @throws OperationApplicationException
     */
	public static int updateAccounts(ContentResolver cr, List<AccountModel> accounts)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();
		
		int rslt = 0;

		// No accounts at all wipes the file, folder and both temp tables, and returns 0.
		if(accounts == null || accounts.size() == 0){
			clearAllData(cr);
			return 0;
		}
			
		for(AccountModel acc : accounts){
			AccountModel model = acc;
		}

		List<AccountModel> wasteAccounts = new ArrayList<AccountModel>();
		// Scans every stored folder of every account. An account that owns no folder rows is not
		// found here, so its files are not removed.
		Cursor crsr = cr.query(ContentUri.FOLDER_LIST, 
				DataBaseConstants.FolderColumns.ALL_COLUMNS, 
				null, null, null);
		try {
			if(crsr != null){
				while(crsr.moveToNext()){
					String userId = crsr.getString(crsr.getColumnIndex("user_id"));
					int accountType = crsr.getInt(crsr.getColumnIndex("cloud_type"));
					// A folder is kept when any given account has the same cloud type and user id.
					boolean bWaste = true;
					for(AccountModel account : accounts){
						if(account.CloudType != accountType)
							continue;
						if(DataProviderUtils.isStringEqual(account.UserId, userId)){
							bWaste = false;
							break;
						}
					}
					// One entry is added per folder row, so an unknown account with three folders
					// appears three times. The repeated deletes then match rows that are already
					// gone.
					if(bWaste){
						AccountModel accountModel = new AccountModel();
						accountModel.UserId = userId;
						accountModel.CloudType = accountType;
						accountModel.AccountName = userId;
						wasteAccounts.add(accountModel);
					}
				}
			}
		} catch (Exception e2) {
			
		}finally{
			if(crsr != null)
				crsr.close();
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// For each unknown account, the folder delete is queued before its file deletes.
		for(AccountModel account : wasteAccounts){
			ops.add(ContentProviderOperation
					.newDelete(ContentUri.FOLDER_LIST)
					.withSelection("user_id = ? " +
							"AND cloud_type = " + account.CloudType, 
							new String[] { account.UserId })
					.build());
			// File rows are queued one by one by _id, found through the view by user id and cloud
			// type.
			crsr = cr.query(ContentUri.FILE_LIST, 
					DataBaseConstants.ViewColumns.ALL_COLUMNS, 
					"user_id = ? " +
					"AND cloud_type = " + account.CloudType, 
					new String[] { account.UserId }, 
					null);
			try {
				if(crsr != null){
					while(crsr.moveToNext()){
						ops.add(ContentProviderOperation
								.newDelete(ContentUri.FILE_LIST)
								.withSelection(
										"_id = " 
										+
										crsr.getInt(crsr.getColumnIndex("_id")), 
										null)
								.build());
					}
				}
			} catch (Exception e2) {
				
			}finally{
				if(crsr != null)
					crsr.close();
			}
		}

		// Any failure of the batch is swallowed; results stays null and the method returns 0.
		ContentProviderResult[] results = null;
		try {
			results = cr.applyBatch(
					"com.teltario.service.cloudstorage.dataprovider", ops);
		} catch (Exception e) {
		}
		Calendar.getInstance().getTimeInMillis();
		// Counts batch operations, not rows removed.
		rslt += results != null ? results.length : 0;

		return rslt;
	}

	/**
	 * For the given FILE_LIST ids, works out which thumbnails still have to be downloaded. Each
	 * row's expected path is "/clouds/" plus the MD5-based name from DataProviderUtils. A missing
	 * file under DOWNLOAD_FILE_DIR makes the row a download task, and an existing file whose path
	 * differs from the stored thumbnail is written back to the row. Ids with no row are skipped,
	 * and a null list gives an empty result.
	 */
	public static List<FileModel> filterDownloadThumbnails(ContentResolver cr, 
			List<Integer> listId){
		Calendar.getInstance().getTimeInMillis();
		List<FileModel> listTasks = new ArrayList<FileModel>();
		List<FileModel> listUpdateThumbs = new ArrayList<FileModel>();

		if(listId != null){
			int count = listId.size();
			int limit = SQLITE_EXPR_DEPTH_LIMITED_MAX - 1;
			String selection = "";
			for(int i = 0; i < count; i++){
				if(selection.length() == 0)
					selection += "_id = " + String.valueOf(listId.get(i));
				else
					selection += " OR _id = " + String.valueOf(listId.get(i));

				// Queries in chunks of up to 200 OR terms; 450 ids give 200, 200 and 50.
				if(i % SQLITE_EXPR_DEPTH_LIMITED_MAX == limit || i == count - 1){
					Cursor crsr = null;
					try {
						crsr = cr.query(ContentUri.FILE_LIST, 
								DataBaseConstants.ViewColumns.ALL_COLUMNS, 
								selection, 
								null, 
								null);
						if(crsr != null)
						{
							while(crsr.moveToNext()){
								FileModel fileModel = new FileModel();
								fileModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
								fileModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
								fileModel.name = crsr.getString(crsr.getColumnIndex("name"));
								String userId = crsr.getString(crsr.getColumnIndex("user_id"));
								int cloudType = crsr.getInt(crsr.getColumnIndex("cloud_type"));
								// Each returned task carries this computed relative path in its
								// thumbnail field, which updateThumbnails can later store.
								fileModel.thumbnail = "/clouds/" + DataProviderUtils.getMD5ThumbnailFullName(fileModel.cloud_id, userId, cloudType);
								if(!new File(CommonConstants.DOWNLOAD_FILE_DIR + fileModel.thumbnail).exists())
									listTasks.add(fileModel);
								else{
									String thumbDB = crsr.getString(crsr.getColumnIndex("thumbnail"));
									// Only rows whose thumbnail file already exists reach this
									// comparison, so the database never records a path that is not
									// on disk.
									if(!fileModel.thumbnail.equals(thumbDB))
										listUpdateThumbs.add(fileModel);
								}
							}
						}
						selection = "";
					} catch (Exception e2) {

					}finally{
						if(crsr != null)
							crsr.close();
					}
				}
			}
		}

		// A failure while writing the thumbnail paths is swallowed, and the download list is still
		// returned.
		try {
			updateThumbnails(cr, listUpdateThumbs);
		} catch (Exception e2) {

		}

		for(int i = 0; i < listTasks.size(); i++){
			FileModel fm = listTasks.get(i);
		}

		Calendar.getInstance().getTimeInMillis();
		
		return listTasks;
	}
	
	/**
	 * Collects the ids of the folder's files of the account's media type and delegates to the
	 * list-based overload. The selection uses folder_id and mimetype only, not user id or cloud
	 * type.
	 */
	public static List<FileModel> filterDownloadThumbnails(ContentResolver cr, int folderId, AccountModel account){
		List<Integer> listId = new ArrayList<Integer>();
		Cursor crsr = cr.query(ContentUri.FILE_LIST, 
				DataBaseConstants.ViewColumns.ALL_COLUMNS, 
				"folder_id = " + folderId + " AND mimetype = " + account.MimeType, 
				null, 
				null);
		try {
			if(crsr != null){
				while(crsr.moveToNext())
					listId.add(crsr.getInt(crsr.getColumnIndex("_id")));
			}
		} catch (Exception e2) {
			
		}finally{
			if(crsr != null)
				crsr.close();
		}
		return filterDownloadThumbnails(cr, listId);
	}

	/**
	 * Returns id, cloud_id and name for each given id that has a FILE_LIST row, queried in chunks
	 * of up to 200 ids. A null list yields an empty list.
	 */
	public static List<FileModel> getFilesToDownloadSourceUri(ContentResolver cr, 
			List<Integer> listId){
		Calendar.getInstance().getTimeInMillis();
		List<FileModel> listTasks = new ArrayList<FileModel>();
		
		if(listId != null){
			Cursor crsr = null;
			int count = listId.size();
			int limit = SQLITE_EXPR_DEPTH_LIMITED_MAX - 1;
			String selection = "";
			for(int i = 0; i < count; i++){
				if(selection.length() == 0)
					selection += "_id = " + String.valueOf(listId.get(i));
				else
					selection += " OR _id = " + String.valueOf(listId.get(i));
				// Flushes the selection after every 200th id and after the last one.
				if(i % SQLITE_EXPR_DEPTH_LIMITED_MAX == limit || i == count - 1){

					crsr = cr.query(ContentUri.FILE_LIST, 
							new String[] { "_id", "cloud_id", "name" }, 
							selection, 
							null, 
							null);
					try {
						if(crsr != null){
							while(crsr.moveToNext()){
								FileModel fileModel = new FileModel();
								fileModel.id = crsr.getInt(0);
								fileModel.cloud_id = crsr.getString(1);
								fileModel.name = crsr.getString(2);
								listTasks.add(fileModel);
							}
						}
						selection = "";
					} catch (Exception e2) {

					}finally{
						if(crsr != null)
							crsr.close();
					}
				}
			}
		}

		for(int i = 0; i < listTasks.size(); i++){
			FileModel fm = listTasks.get(i);
		}

		Calendar.getInstance().getTimeInMillis();
		
		return listTasks;
	}
	
	/**
	 * Same id collection as the folder overload of filterDownloadThumbnails, feeding
	 * getFilesToDownloadSourceUri.
	 */
	public static List<FileModel> getFilesToDownloadSourceUri(ContentResolver cr, int folderId, AccountModel account){
		List<Integer> listId = new ArrayList<Integer>();
		Cursor crsr = cr.query(ContentUri.FILE_LIST, 
				DataBaseConstants.ViewColumns.ALL_COLUMNS, 
				"folder_id = " + folderId + " AND mimetype = " + account.MimeType, 
				null, 
				null);
		try {
			if(crsr != null){
				while(crsr.moveToNext())
					listId.add(crsr.getInt(crsr.getColumnIndex("_id")));
			}
		} catch (Exception e2) {
			
		}finally{
			if(crsr != null)
				crsr.close();
		}
		return getFilesToDownloadSourceUri(cr, listId);
	}
	
	
	/**
	 * Writes each model's thumbnail into the row with its _id, all in one batch, then notifies
	 * observers of FILE_LIST. Null or empty input returns before anything is sent or notified.
	 */
	public static void updateThumbnails(ContentResolver cr, List<FileModel> dlFiles) 
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();

		if(dlFiles == null || dlFiles.size() == 0)
			return;

		for(int i = 0; i < dlFiles.size(); i++){
			FileModel model = dlFiles.get(i);
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for(FileModel fileModel : dlFiles){
			operations
				.add(ContentProviderOperation
						.newUpdate(ContentUri.FILE_LIST)
						.withValue("thumbnail", fileModel.thumbnail)
						.withSelection("_id = " + fileModel.id, null)
						.build());
		}
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);

		Calendar.getInstance().getTimeInMillis();
		notifyChange(cr, ContentUri.FILE_LIST);
	}
	
	//update file size in DB by using the given files' size
	public static void updateFileSizes(ContentResolver cr, List<FileModel> dlFiles) 
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();

		if(dlFiles == null || dlFiles.size() == 0)
			return;

		for(int i = 0; i < dlFiles.size(); i++){
			FileModel model = dlFiles.get(i);
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// One update per model, keyed by its id, so duplicated ids are written twice and the last
		// value wins.
		for(FileModel fileModel : dlFiles){
			operations
				.add(ContentProviderOperation
						.newUpdate(ContentUri.FILE_LIST)
						.withValue("size", fileModel.size)
						.withSelection("_id = " + fileModel.id, null)
						.build());
		}
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
		
		Calendar.getInstance().getTimeInMillis();
		notifyChange(cr, ContentUri.FILE_LIST);
	}
	
	/**
	 * Stores each model's rawfile_uri on its row in one batch. An empty list skips both the batch
	 * and the change notification.
	 */
	public static void updateSourceUris(ContentResolver cr, List<FileModel> dlFiles) 
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();
		
		if(dlFiles == null || dlFiles.size() == 0)
			return;

		for(int i = 0; i < dlFiles.size(); i++){
			FileModel model = dlFiles.get(i);
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for(FileModel fileModel : dlFiles){
			operations
				.add(ContentProviderOperation
						.newUpdate(ContentUri.FILE_LIST)
						.withValue("rawfile_uri", fileModel.rawfile_uri)
						.withSelection("_id = " + fileModel.id, null)
						.build());
		}
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
		
		notifyChange(cr, ContentUri.FILE_LIST);
		Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Passing a null observer notifies every registered observer of the uri.
	 */
	private static void notifyChange(ContentResolver cr, Uri uri){
		cr.notifyChange(uri, null);
	}

	/**
	 * Looks up each id with its own query, so the result keeps the order of idList. Ids without a
	 * row are left out, and a query failure skips only that id.
	 */
	public static List<FileModel> getFileCloudInfoList(ContentResolver cr, List<Integer> idList){
		List<FileModel> listCloudIds = new ArrayList<FileModel>();
		if(idList != null && idList.size() > 0){
			Cursor crsr = null;
			for(int id : idList){
				crsr = cr.query(ContentUri.FILE_LIST, 
						DataBaseConstants.ViewColumns.ALL_COLUMNS, 
						"_id = " + id, 
						null, 
						null);
				try {
					if(crsr != null){
						if(crsr.moveToFirst()){
							FileModel fm = new FileModel();
							fm.id = id;
							fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
							fm.folder_cloud_id = crsr.getString(crsr.getColumnIndex("folder_cloud_id"));
							fm.name = crsr.getString(crsr.getColumnIndex("name"));
							listCloudIds.add(fm);
						}
					}
				} catch (Exception e2) {
					
				}finally{
					if(crsr != null)
						crsr.close();
				}
			}
		}
		return listCloudIds;
	}
	
	// deletes the cached thumbnail only when no file of the account still refers to the same cloud id
	private static void checkAndDeleteCache(ContentResolver cr, AccountModel account, FileModel fileModel){
		// The cloud_id is passed as a bound argument, together with user id and cloud type, so
		// only files of the same account count as references.
		Cursor crsrCheck = cr.query(ContentUri.FILE_LIST, 
				new String[]{ "_id" }, 
				"cloud_id = ? " + "AND " +
				"user_id = ? " +
				"AND cloud_type = " + account.CloudType, 
				new String[] { String.valueOf(fileModel.cloud_id), account.UserId }, 
				null);
		if(crsrCheck != null){
			// A null cursor skips the check, and the thumbnail file is then kept.
			if(crsrCheck.getCount() == 0){
				deleteCache(fileModel);
			}
			crsrCheck.close();
		}
	}
	
	/**
	 * Returns how many thumbnail files were actually deleted. Files that were absent or could not
	 * be deleted are not counted.
	 */
	private static int deleteCaches(List<FileModel> files){
		int rslt = 0;
		if(files != null && files.size() > 0){
			Calendar.getInstance().getTimeInMillis();
			for(FileModel fm : files){
				if(deleteCache(fm))
					rslt++;
			}
			Calendar.getInstance().getTimeInMillis();
		}
		return rslt;
	}
	
	/**
	 * Returns true only when the thumbnail file existed and was deleted. A null model returns
	 * false.
	 */
	private static boolean deleteCache(FileModel file){
		if(file != null){
			File fileCache;
			// The stored thumbnail is a path relative to DOWNLOAD_FILE_DIR, such as the
			// "/clouds/..." form built in filterDownloadThumbnails.
			fileCache = new File(CommonConstants.DOWNLOAD_FILE_DIR + file.thumbnail);
			if(fileCache.exists())
				if(fileCache.delete())
					return true;
		}
		return false;
	}

	/**
	 * Builds a FOLDER_LIST row from the model. The user id, cloud type and hasfile come from the
	 * account, so a new folder is marked with the account's MimeType. A null argument gives empty
	 * values.
	 */
	private static ContentValues buildContentValuesFromFolderModel(FolderModel fm, AccountModel account){
		ContentValues cv = new ContentValues();
		if(fm != null && account != null){
			cv.put("cloud_id", fm.cloud_id);
			cv.put("cloud_type", account.CloudType);
			cv.put("name", fm.name);
			cv.put("user_id", account.UserId);
			cv.put("lastmodifytime", fm.lastmodifytime);
			cv.put("createtime", fm.createtime);
			cv.put("cover_cloud_id", fm.cover_cloud_id);
			cv.put("hasfile", account.MimeType);
		}
		return cv;
	}

	/**
	 * Copies a staged TEMP_FOLDER row into FOLDER_LIST values. As with the model builder, user id,
	 * cloud type and hasfile come from the account, not the staged row.
	 */
	private static ContentValues buildContentValuesFromFolderCursor(Cursor csr, AccountModel account){
		ContentValues cv = new ContentValues();
		if(csr != null && account != null){
			cv.put("cloud_id", 
					csr.getString(csr.getColumnIndex("cloud_id")));
			cv.put("cloud_type", account.CloudType);
			cv.put("name", 
					csr.getString(csr.getColumnIndex("name")));
			cv.put("user_id", account.UserId);
			cv.put("lastmodifytime", 
					csr.getLong(csr.getColumnIndex("lastmodifytime")));
			cv.put("createtime", 
					csr.getLong(csr.getColumnIndex("createtime")));
			cv.put("cover_cloud_id", 
					csr.getLong(csr.getColumnIndex("cover_cloud_id")));
			cv.put("hasfile", account.MimeType);
		}
		return cv;
	}

	/**
	 * Maps every FileModel field onto its FILE_LIST column. folderId must already hold the local
	 * folder _id, and fileExt goes to ext.
	 */
	private static ContentValues buildContentValuesFromFileModel(FileModel fm){
		ContentValues cv = new ContentValues();
		if(fm != null){
			cv.put("cloud_id", fm.cloud_id);
			cv.put("name", fm.name);
			cv.put("folderid", fm.folderId);
			cv.put("mimetype", fm.mimetype);
			cv.put("mimetype_detail", fm.mimetype_detail);
			cv.put("url_expired_time", fm.url_expired_time);
			cv.put("thumbnail", fm.thumbnail);
			cv.put("thumbnail_uri", fm.thumbnail_uri);
			cv.put("rawfile", fm.rawFile);
			cv.put("rawfile_width", fm.rawFile_Width);
			cv.put("rawfile_height", fm.rawFile_Height);
			cv.put("rawfile_uri", fm.rawfile_uri);
			cv.put("linkuri", fm.linkuri);
			cv.put("duration", fm.duration);
			cv.put("artist", fm.artist);
			cv.put("track_name", fm.track_name);
			cv.put("album", fm.album);
			cv.put("size", fm.size);
			cv.put("camera_make", fm.camera_make);
			cv.put("camera_model", fm.camera_model);
			cv.put("location_altitude", fm.location_altitude);
			cv.put("location_latitude", fm.location_latitude);
			cv.put("location_longitude", fm.location_longitude);
			cv.put("lastmodifytime", fm.lastmodifytime);
			cv.put("createtime", fm.createtime);
			cv.put("verify", fm.verify);
			cv.put("ext", fm.fileExt);
		}
		return cv;
	}

	/**
	 * Column-for-column copy of a staged TEMP_FILE row. ext is copied too, and in the staged rows
	 * it holds the folder cloud id.
	 */
	private static ContentValues buildContentValuesFromFileCursor(Cursor csr){
		ContentValues cv = new ContentValues();
		if(csr != null){
			cv.put("cloud_id", 
					csr.getString(csr.getColumnIndex("cloud_id")));
			cv.put("name", 
					csr.getString(csr.getColumnIndex("name")));
			cv.put("folderid", 
					csr.getInt(csr.getColumnIndex("folderid")));
			cv.put("mimetype", 
					csr.getInt(csr.getColumnIndex("mimetype")));
			cv.put("mimetype_detail", 
					csr.getInt(csr.getColumnIndex("mimetype_detail")));
			cv.put("url_expired_time", 
					csr.getInt(csr.getColumnIndex("url_expired_time")));
			cv.put("thumbnail", 
					csr.getString(csr.getColumnIndex("thumbnail")));
			cv.put("thumbnail_uri", 
					csr.getString(csr.getColumnIndex("thumbnail_uri")));
			cv.put("rawfile", 
					csr.getString(csr.getColumnIndex("rawfile")));
			cv.put("rawfile_width", 
					csr.getInt(csr.getColumnIndex("rawfile_width")));
			cv.put("rawfile_height", 
					csr.getInt(csr.getColumnIndex("rawfile_height")));
			cv.put("rawfile_uri", 
					csr.getString(csr.getColumnIndex("rawfile_uri")));
			cv.put("linkuri", 
					csr.getString(csr.getColumnIndex("linkuri")));
			cv.put("duration", 
					csr.getLong(csr.getColumnIndex("duration")));
			cv.put("artist", 
					csr.getString(csr.getColumnIndex("artist")));
			cv.put("track_name", 
					csr.getString(csr.getColumnIndex("track_name")));
			cv.put("album", 
					csr.getString(csr.getColumnIndex("album")));
			cv.put("size", 
					csr.getDouble(csr.getColumnIndex("size")));
			cv.put("camera_make", 
					csr.getString(csr.getColumnIndex("camera_make")));
			cv.put("camera_model", 
					csr.getString(csr.getColumnIndex("camera_model")));
			cv.put("location_altitude", 
					csr.getDouble(csr.getColumnIndex("location_altitude")));
			cv.put("location_latitude", 
					csr.getDouble(csr.getColumnIndex("location_latitude")));
			cv.put("location_longitude", 
					csr.getDouble(csr.getColumnIndex("location_longitude")));
			cv.put("lastmodifytime", 
					csr.getLong(csr.getColumnIndex("lastmodifytime")));
			cv.put("createtime", 
					csr.getLong(csr.getColumnIndex("createtime")));
			cv.put("verify", 
					csr.getString(csr.getColumnIndex("verify")));
			cv.put("ext", 
					csr.getString(csr.getColumnIndex("ext")));
		}
		return cv;
	}

	/**
	 * Refills mFolderCache with this account's folders keyed by cloud_id, then reports whether no
	 * folder yet records this media type. For cloud type 8, any folder with hasfile nonzero
	 * counts. Otherwise the folder must share a bit with MimeType: hasfile 5 with MimeType 2 gives
	 * 0 and is ignored, while MimeType 4 gives 4 and makes the result false.
	 */
	public static boolean isFirstTimeFetch(ContentResolver cr, AccountModel account){
		Calendar.getInstance().getTimeInMillis();

		// Clearing instead of replacing keeps the same map instance, and the first call creates
		// it.
		if(mFolderCache != null)
			mFolderCache.clear();
		else
			mFolderCache = new HashMap<String, FolderModel>();
		Cursor crsr = cr.query(ContentUri.FOLDER_LIST, 
				DataBaseConstants.FolderColumns.ALL_COLUMNS, 
				"user_id = ? " + 
				"AND cloud_type = " + account.CloudType, 
				new String[] { account.UserId }, null);
		try{
			if(crsr != null){
				while(crsr.moveToNext()){
					FolderModel folderModel = new FolderModel();
					folderModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
					folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					folderModel.cloud_type = crsr.getInt(crsr.getColumnIndex("cloud_type"));
					folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
					folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
					// If two rows share a cloud_id, the later one replaces the earlier in the
					// cache.
					mFolderCache.put(folderModel.cloud_id, folderModel);
				}
			}
		}catch(Exception e2){
			
		}finally{
			if(crsr != null)
				crsr.close();
		}
		for(FolderModel fm : mFolderCache.values()){
			if(fm.cloud_type == 8)
			{
				if(fm.hasFile == 0)
					continue;
				return false;
			}else
			{
				if((fm.hasFile & account.MimeType) != 0)
					return false;
			}
		}
		Calendar.getInstance().getTimeInMillis();
		return true;
	}

	/**
	 * First-fetch folder insert that relies on mFolderCache from isFirstTimeFetch. Known folders
	 * have the MimeType bit ORed into hasfile, and unknown ones are inserted one at a time so
	 * their new ids can be cached. The result counts inserts plus queued updates.
	 */
	public static int insertFoldersFromFirstFetch(ContentResolver cr, List<FolderModel> folders, AccountModel account)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();

		int rslt = 0;
		ArrayList<ContentProviderOperation> folderOps = new ArrayList<ContentProviderOperation>();
		if(folders == null || folders.size() == 0){
			return 0;
		}
		
		// A folder already cached that has the bit gets no operation at all, and none of its
		// fields are updated.
		for(FolderModel fm : folders){
			if(mFolderCache.keySet().contains(fm.cloud_id)){
				FolderModel folderModel = mFolderCache.get(fm.cloud_id);
				// With hasfile 1 and MimeType 2, the folder becomes 3. The cached model is changed
				// as well, so a later duplicate in the list needs no second update.
				if((folderModel.hasFile & account.MimeType) == 0){
					folderModel.hasFile |= account.MimeType;
					folderOps.add(ContentProviderOperation
							.newUpdate(ContentUri.FOLDER_LIST)
							.withSelection("_id = " + folderModel.id, null)
							.withValue("name", fm.name)
							.withValue("lastmodifytime", fm.lastmodifytime)
							.withValue("createtime", fm.createtime)
							.withValue("cover_cloud_id", fm.cover_cloud_id)
							.withValue("hasfile", folderModel.hasFile)
							.build());
				}
				continue;
			}
			ContentValues cntValues = buildContentValuesFromFolderModel(fm, account);
			// Inserted singly rather than in bulk, because the row id is needed at once.
			Uri instUri = cr.insert(ContentUri.FOLDER_LIST, cntValues);
			// The returned uri's last segment is taken as the new _id. Caching the model lets
			// insertFilesFromFirstFetch2 resolve the folderId of files in this folder.
			fm.id = Integer.parseInt(instUri.getLastPathSegment());
			mFolderCache.put(fm.cloud_id, fm);
			rslt++;
		}

		ContentProviderResult[] results = cr.applyBatch(
				"com.teltario.service.cloudstorage.dataprovider", folderOps);
		notifyChange(cr, ContentUri.FOLDER_LIST);
		rslt += results != null ? results.length : 0;
		Log.v(TAG, "insertFoldersFromFirstFetch: successed count - " + rslt);

		Calendar.getInstance().getTimeInMillis();

		return rslt;
	}

	/**
	 * Splits large lists before inserting. Batches are flushed when the index is a multiple of
	 * INSERT_COUNT_LIMITED_MAX or at the last element, so no call gets more than 2000 files.
	 * Folders must be in mFolderCache first, through isFirstTimeFetch and
	 * insertFoldersFromFirstFetch.
	 */
	public static int insertFilesFromFirstFetch(ContentResolver cr, List<FileModel> files, AccountModel account)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();

		int rslt = 0;
		if(files == null || files.size() == 0){
			return rslt;
		}

		if(files.size() > INSERT_COUNT_LIMITED_MAX){
			List<FileModel> tmpFiles = new ArrayList<FileModel>();
			for(int i = 0; i < files.size(); i++){
				tmpFiles.add(files.get(i));
				// tmpFiles is reused, which works because insertFilesFromFirstFetch2 empties the
				// list it is given and the clear here repeats that.
				if(i % INSERT_COUNT_LIMITED_MAX == 0 || i == files.size() - 1){
					rslt += insertFilesFromFirstFetch2(cr, tmpFiles, account);
					tmpFiles.clear();
				}
			}
		}else{
			// On this path the caller's own list is handed over, and it comes back empty.
			rslt += insertFilesFromFirstFetch2(cr, files, account);
		}

		Calendar.getInstance().getTimeInMillis();

		return rslt;
	}

	/**
	 * Inserts one chunk of files, taking each file's folderId from the cached folder with its
	 * folder_cloud_id. A file whose folder is not cached leaves its slot in cnttValues null.
	 */
	private static int insertFilesFromFirstFetch2(ContentResolver cr, List<FileModel> files, AccountModel account)
			throws RemoteException, OperationApplicationException {
		Calendar.getInstance().getTimeInMillis();

		int rslt = 0;
		if(files == null || files.size() == 0){
			return rslt;
		}

		ContentValues[] cnttValues = new ContentValues[files.size()];
		for(int i = 0; i < files.size(); i++){
			FileModel fm = files.get(i);
			FolderModel fdm = null;
			fdm = mFolderCache.get(fm.folder_cloud_id);
			if(fdm != null){
				fm.folderId = fdm.id;
				cnttValues[i] = buildContentValuesFromFileModel(fm);
			}
		}
		// The returned count is whatever the provider's bulkInsert reports for the array.
		rslt = cr.bulkInsert(ContentUri.FILE_LIST, cnttValues);
		Log.v(TAG, "insertFilesFromFirstFetch2: successed count - " + rslt);

		for(FileModel model : files){
			model = null;
		}
		// Empties the list it was given, which on the small-list path is the caller's own list.
		files.clear();
		Arrays.fill(cnttValues, null);
		cnttValues = null;
		files = null;
		System.gc();
		notifyChange(cr, ContentUri.FILE_LIST);

		return rslt;
	}
	
	/**
	 * Deletes every row of the file, folder and both temp tables in one batch, matching any _id
	 * other than -1. Failures are swallowed and no change notification is sent.
	 */
	public static void clearAllData(ContentResolver cr) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Uri[] tables = new Uri[]{ContentUri.FILE_LIST, ContentUri.FOLDER_LIST, ContentUri.TEMP_FILE, ContentUri.TEMP_FOLDER};
		for (Uri uri : tables) {
			ops.add(ContentProviderOperation
					.newDelete(uri)
					.withSelection(" _id != -1", null)
					.build());
		}
		try {
			cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
		} catch (Exception e) {
		}
	}
}
