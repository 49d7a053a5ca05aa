/*
 * Runs a fixed sequence of self-checks against the cloud-storage content provider and the
 * DataProviderHelper functions that maintain it, then shows the results in a system alert dialog.
 * test() calls each private check in turn, and most of them wipe the provider with clearAllData,
 * seed folder and file rows built from random models, call one helper, read the rows back through
 * the resolver and append a Successed or Failed line to one shared StringBuilder. The random-model
 * builders and the two ContentValues builders supply the seed data for every database check. The
 * check data is wiped again after the dialog is shown.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Needs a live Context for the resolver, the cache directory, the toasts and the dialog; the
 * instance holds no other state, so one instance can run test() more than once.
 */
public class DBAutoTester {

	/**
	 * Log tag for the exceptions the checks catch and log before marking themselves Failed.
	 */
	private static final String TAG = "DBAutoTester";
	
	/**
	 * Both fields are set once in the constructor and are never null afterwards; every check and
	 * both UI helpers use them.
	 */
	private Context mContext;
	private ContentResolver mContentResolver;
	
	/**
	 * Rejects a null Context with a plain checked Exception, so callers must handle it; the
	 * resolver is taken once here and shared by every check.
	 */
	public DBAutoTester(Context context) throws Exception{
		if(context!=null){
			mContext = context;
			mContentResolver = context.getContentResolver();
		}else{
			throw new Exception("Context cannot be null.");
		}	
	}
	
	/**
	 * Each check appends its own line, so the report order follows the call order below; checks
	 * that wrap their work in try/catch turn an exception into a Failed line, so later checks
	 * still run.
	 */
	public void test(){
		long tmBegin = Calendar.getInstance().getTimeInMillis();
		
		// Each showToast starts its own thread and returns at once, so a toast only announces
		// progress and may appear after the check it names has finished.
		showToast("DBAutoTester begins to work....");
		StringBuilder sbTestResult = new StringBuilder();
		
		showToast("test clearAllData");
		test_clearAllData(sbTestResult);
		
		showToast("test getMimeType");
		test_getMimeType(sbTestResult);
		
		showToast("test folderHasImg");
		test_folderHasImg(sbTestResult);
		
		showToast("test updateOnePageFolders");
		test_updateOnePageFolders(sbTestResult);
		
		showToast("test updateOnePageFiles");
		test_updateOnePageFiles(sbTestResult);
		
		showToast("test updateFolders");
		test_updateFolders(sbTestResult);
		
		showToast("test updateFiles");
		test_updateFiles(sbTestResult);
		
		showToast("test updateAccounts");
		test_updateAccounts(sbTestResult);
		
		showToast("test filterDownloadThumbnails");
		test_filterDownloadThumbnails(sbTestResult);
		
		showToast("test getFilesToDownloadSourceUri");
		test_getFilesToDownloadSourceUri(sbTestResult);
		
		showToast("test updateThumbnails");
		test_updateThumbnails(sbTestResult);
		
		showToast("test updateSourceUris");
		test_updateSourceUris(sbTestResult);
		
		showToast("test getFileCloudInfoList");
		test_getFileCloudInfoList(sbTestResult);
		
		showToast("test isFirstTimeFetch");
		test_isFirstTimeFetch(sbTestResult);
		
		showToast("test insertFoldersFromFirstFetch");
		test_insertFoldersFromFirstFetch(sbTestResult);
		
		showToast("test insertFilesFromFirstFetch");
		test_insertFilesFromFirstFetch(sbTestResult);
		
		long tmEnd = Calendar.getInstance().getTimeInMillis();
		// Whole seconds by integer division, e.g. 2500 ms is reported as 2s.
		sbTestResult.append("\n Elapsed-Time: " + (tmEnd-tmBegin)/1000 +"s");
		
		// The dialog is built on the calling thread, so test() must run on a thread that has a
		// Looper, such as the main thread.
		showDialog(sbTestResult.toString());
		
		// show() does not block, so this clear runs while the dialog is still on screen and
		// removes the rows the last check left behind.
		DataProviderHelper.clearAllData(mContentResolver);
	}
	
	/**
	 * Returns false as soon as a cloud_id repeats among the folder rows, then does the same among
	 * the file rows; ids are compared only within one table, so a folder and a file sharing an id
	 * still pass. Two null cloud_ids in one table also count as a repeat, since a HashSet holds
	 * one null. test() does not call it.
	 */
	public boolean testFunction_checkDuplicateData(){
		HashSet<String> listCloudId = new HashSet<String>();
		String cloudId;
		// Only cloud_id is projected, in the provider's default order.
		Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, new String[]{"cloud_id"}, null, null, null);
		if(crsr!=null){
			while(crsr.moveToNext()){
				cloudId = crsr.getString(0);
				if(listCloudId.contains(cloudId)){
					return false;
				}else{
					listCloudId.add(cloudId);
				}
			}
			crsr.close();
		}
		
		// Reset so the file pass does not flag a file whose cloud_id equals a folder's.
		listCloudId.clear();
		crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, new String[]{"cloud_id"}, null, null, null);
		if(crsr!=null){
			while(crsr.moveToNext()){
				cloudId = crsr.getString(0);
				if(listCloudId.contains(cloudId)){
					return false;
				}else{
					listCloudId.add(cloudId);
				}
			}
			crsr.close();
		}
		listCloudId.clear();
		
		return true;
	}
	
	/**
	 * Checks every folder row's hasfile flag against the OR of the mimetype values of the file
	 * rows whose folder_id equals its _id. For example, files of types 1 and 4 require a flag of
	 * 5, and a folder with no files requires 0. Every folder is checked with no early exit, and
	 * with no folder rows it returns true. test() does not call it.
	 */
	public boolean testFunction_hasFile(){
		boolean bResult = true;
		// Maps folder _id to its stored hasfile; the map is filled completely first, so this
		// cursor is closed before the per-folder queries run.
		HashMap<Integer,Integer> mapFolders = new HashMap<Integer, Integer>();
		
		Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
		int id, hasFile;
		if(crsr!=null){
			while(crsr.moveToNext()){
				// Column indices are looked up by name on each row; a missing column gives -1, and
				// getInt then throws.
				id = crsr.getInt(crsr.getColumnIndex("_id"));
				hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
				mapFolders.put(id, hasFile);
			}
			crsr.close();
		}
		
		List<Integer> listHasFile;
		for(int key:mapFolders.keySet()){
			listHasFile = new ArrayList<Integer>();
			
			// One query per folder; the key is an int, so concatenating it makes a plain numeric
			// selection.
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, "folder_id = " + key, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					listHasFile.add(crsr.getInt(crsr.getColumnIndex("mimetype")));
				}
				crsr.close();
			}
			
			// a folder's flag is the OR of the mime types of its files
			hasFile = 0;
			for(int flag:listHasFile){
				hasFile |= flag; 
			}
			
			// Once bResult is false it stays false, because the left operand short-circuits the
			// comparison.
			if(bResult && hasFile == mapFolders.get(key)){
				bResult = true;
			}else{
				bResult = false;
			}
		}
		
		return bResult;
	}
		
	/**
	 * Passes when the file list is empty or the query returns no cursor; folder rows are not read
	 * here.
	 */
	private void test_clearAllData(StringBuilder sbTestResult){
		DataProviderHelper.clearAllData(mContentResolver);
		
		// Reading the file list right after the clear shows whether the helper emptied it.
		Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
		if(crsr!=null && crsr.getCount()>0){
			sbTestResult.append("Failed");
		}else{
			sbTestResult.append("Successed");
		}
		if(crsr!=null){
			crsr.close();
		}
		sbTestResult.append(": clearAllData\n");
	}
	
	/**
	 * Every suffix in each list, appended to a dummy stem, must map to its code: 1 for imgSuffixn,
	 * 2 for videoSuffixn and 4 for musicSuffixn. A suffix that appears in none of the lists must
	 * give 0. Each loop stops at its first mismatch. The codes are distinct bits, which is what
	 * lets folder flags combine them by OR.
	 */
	private void test_getMimeType(StringBuilder sbTestResult){
		boolean bImg = true;
		String fn;
		for(String suff:DataProviderConstants.CommonConstants.imgSuffixn){
			fn = "xxxx"+suff;
			// The stem is arbitrary; only the suffix decides the code.
			if(1!=DataProviderHelper.getMimeType(fn)){
				bImg = false;
				break;
			}
		}
		
		boolean bVideo = true;
		for(String suff:DataProviderConstants.CommonConstants.videoSuffixn){
			fn = "xxxx"+suff;
			if(2!=DataProviderHelper.getMimeType(fn)){
				bVideo = false;
				break;
			}
		}
		
		boolean bMusic = true;
		for(String suff:DataProviderConstants.CommonConstants.musicSuffixn){
			fn = "xxxx"+suff;
			if(4!=DataProviderHelper.getMimeType(fn)){
				bMusic = false;
				break;
			}
		}
		
		boolean bUnknown = true;
		// The check assumes .abc is in none of the three suffix lists.
		if(0!=DataProviderHelper.getMimeType("xxxx.abc")){
			bUnknown = false;
		}
		
		if(bImg && bVideo && bMusic && bUnknown){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		sbTestResult.append(": getMimeType\n");
	}
	
	/**
	 * Builds a scratch folder under the cache directory and adds one file at a time, expecting
	 * folderHasImg to return the OR of the type codes present. A png alone gives 1, adding an avi
	 * gives 1|2 = 3, adding an mp3 gives 3|4 = 7, and once all three files are deleted the empty
	 * folder gives 0. These codes assume png, avi and mp3 are in the image, video and music suffix
	 * lists.
	 */
	private void test_folderHasImg(StringBuilder sbTestResult){
		// The random folder name is 0 to 99999; the result of mkdir is ignored, so an existing
		// folder with that name is used as it is.
		String dirPath = mContext.getCacheDir().getPath()+"/"+(int)(Math.random()*100000);
		File dir = new File(dirPath);
		dir.mkdir();
		
		try {
			File fimg = new File(dir.getPath()+"/"+"xxxx.png");
			fimg.createNewFile();
			boolean bImg = (1 == DataProviderHelper.folderHasImg(dir.getPath()));
			
			File fvideo = new File(dir.getPath()+"/"+"xxxx.avi");
			fvideo.createNewFile();
			boolean bVideo = (3 == DataProviderHelper.folderHasImg(dir.getPath()));
			
			File fmusic = new File(dir.getPath()+"/"+"xxxx.mp3");
			fmusic.createNewFile();
			boolean bMusic = (7 == DataProviderHelper.folderHasImg(dir.getPath()));
			
			fimg.delete();
			fvideo.delete();
			fmusic.delete();
			boolean bUnknown = (0 == DataProviderHelper.folderHasImg(dir.getPath()));
			
			if(bImg && bVideo && bMusic && bUnknown){
				sbTestResult.append("Successed");
			}else{
				sbTestResult.append("Failed");
			}
			
			// File.delete removes a directory only when it is empty, which holds after the three
			// deletes above.
			dir.delete();
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e));
			sbTestResult.append("Failed");
		}
		sbTestResult.append(": folderHasImg\n");
	}
	
	/**
	 * Seeds eight folders, two for each flag value 1, 2, 4 and 5, with the flag-2 folders under
	 * account2 and the rest under account1. It then makes three one-page updateFolders calls with
	 * PageFlag.End and checks which folders remain. A type-1 page for account1 holding both flag-1
	 * folders, one of them renamed, must keep both and store the new name. A type-2 page for
	 * account2 holding fdm2_2 and a new fdm2_3 must keep those two and drop fdm2_1. An empty
	 * type-4 page for account1 must drop both flag-4 folders, while the flag-5 folders (5 = 1|4)
	 * must still exist.
	 */
	private void test_updateOnePageFolders(StringBuilder sbTestResult){
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			
			AccountModel account1 = getRandomAccountModel();
			AccountModel account2 = getRandomAccountModel();
			
			FolderModel fdm1_1 = getRandomFolderModel();
			// The flags are chosen so that each page touches one bit: 1, 2 and 4 alone, plus 5 =
			// 1|4 to mix two bits.
			fdm1_1.hasFile = 1;
			FolderModel fdm1_2 = getRandomFolderModel();
			fdm1_2.hasFile = 1;
			
			FolderModel fdm2_1 = getRandomFolderModel();
			fdm2_1.hasFile = 2;
			FolderModel fdm2_2 = getRandomFolderModel();
			fdm2_2.hasFile = 2;
			
			FolderModel fdm4_1 = getRandomFolderModel();
			fdm4_1.hasFile = 4;
			FolderModel fdm4_2 = getRandomFolderModel();
			fdm4_2.hasFile = 4;
			
			FolderModel fdm5_1= getRandomFolderModel();
			fdm5_1.hasFile = 5;
			FolderModel fdm5_2 = getRandomFolderModel();
			fdm5_2.hasFile = 5;
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// One batch insert; its results are not read, so the models keep the random ids from
			// getRandomFolderModel and are matched later by cloud_id.
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm1_1, account1)).build());		
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm1_2, account1)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm2_1, account2)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm2_2, account2)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm4_1, account1)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm4_2, account1)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm5_1, account1)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm5_2, account1)).build());
			// Every batch in this class names the provider by this literal authority string rather
			// than deriving it from the content URIs.
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			
			List<FolderModel> updateList = new ArrayList<FolderModel>();
			// A random string that is very unlikely to equal the original name, so a stored match
			// shows the update wrote it.
			String changedName = String.valueOf(Math.random());
			fdm1_1.name = changedName;
			updateList.add(fdm1_1);
			updateList.add(fdm1_2);
			// The account's MimeType picks the type this page stands for; it is set just before
			// each call because a random account may hold any value from 0 to 9.
			account1.MimeType = 1;
			DataProviderHelper.updateFolders(mContentResolver, updateList, account1, DataProviderHelper.PageFlag.End);
			
			updateList.clear();
			// A folder that is not yet stored; the type-2 page must insert it.
			FolderModel fdm2_3 = getRandomFolderModel();
			fdm2_3.hasFile = 2;
			updateList.add(fdm2_2);
			updateList.add(fdm2_3);
			account2.MimeType = 2;
			DataProviderHelper.updateFolders(mContentResolver, updateList, account2, DataProviderHelper.PageFlag.End);
			
			updateList.clear();
			// Per the checks below, an empty type-4 page must remove fdm4_1 and fdm4_2.
			account1.MimeType = 4;
			DataProviderHelper.updateFolders(mContentResolver, updateList, account1, DataProviderHelper.PageFlag.End);
			
			HashMap<String, FolderModel> tmpMap = new HashMap<String, FolderModel>();
			FolderModel folderModel;
			
			// Read back keyed by cloud_id; the random cloud_ids are taken to be distinct, so each
			// row gets its own entry.
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					folderModel = new FolderModel();
					folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
					folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
					tmpMap.put(folderModel.cloud_id, folderModel);
				}
				crsr.close();
			}
			
			// Each check below short-circuits on an earlier failure, so bResult stays false once
			// any expectation misses.
			if(bResult && tmpMap.containsKey(fdm1_1.cloud_id) && tmpMap.get(fdm1_1.cloud_id).name.equals(changedName)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			// fdm1_2 was sent unchanged and must remain.
			if(bResult && tmpMap.containsKey(fdm1_2.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			// fdm2_1 was left out of account2's type-2 page, so it must be gone.
			if(bResult && (!tmpMap.containsKey(fdm2_1.cloud_id))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm2_2.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm2_3.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			// Both flag-4 folders must be gone after the empty type-4 page.
			if(bResult && (!tmpMap.containsKey(fdm4_1.cloud_id))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && (!tmpMap.containsKey(fdm4_2.cloud_id))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			// The flag-5 folders must remain even though neither account1 page listed them.
			if(bResult && tmpMap.containsKey(fdm5_1.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm5_2.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
		} catch (Exception e) {
			// Any exception from the provider calls lands here and marks the check Failed.
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
		
		
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": updateOnePageFolders\n");
	}
	
	/**
	 * Seeds one type-1 folder, then drives updateFiles with PageFlag.End through three rounds over
	 * 1000 type-1 files. The rounds insert all the files, then rename and re-time the first 500,
	 * then replace the first 500 with 500 new files. After each round, every file in the current
	 * expected list must be stored under the folder's _id with its current name. Files dropped in
	 * the last round are not checked for absence.
	 */
	private void test_updateOnePageFiles(StringBuilder sbTestResult){
		boolean bResult = true;
		
		// This clear runs outside the try, so an exception here leaves test() instead of becoming
		// a Failed line.
		DataProviderHelper.clearAllData(mContentResolver);
		
		AccountModel account = getRandomAccountModel();
		account.MimeType = 1;
		
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			FolderModel fdm = getRandomFolderModel();
			fdm.hasFile = 1;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm, account)).build());
			// The inserted row's _id is the last segment of the URI in the first
			// ContentProviderResult; the files below need it as their folderId.
			fdm.id = Integer.parseInt(mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops)[0].uri.getLastPathSegment());
			
			// With a type-1 folder now stored for this account, isFirstTimeFetch must return false
			// before any files are sent.
			if(bResult && (!DataProviderHelper.isFirstTimeFetch(mContentResolver, account))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			List<FileModel> listFiles = new ArrayList<FileModel>();
			List<FileModel> listFilesContrast = new ArrayList<FileModel>();
			// Both lists hold the same 1000 objects, so later edits made through listFilesContrast
			// also change the entries that listFiles passes to the helper.
			for(int i=0;i<1000;i++){
				FileModel flm = getRandomFileModel();
				flm.mimetype = 1;
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				listFiles.add(flm);
				listFilesContrast.add(flm);
			}
			 
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account, DataProviderHelper.PageFlag.End);
			
			HashMap<String,FileModel> mapFiles = new HashMap<String, FileModel>();
			FileModel fm;
			// Reads the whole file list; because the tables were cleared at the start, only this
			// check's files are present.
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			
			for(FileModel flm:listFilesContrast){
				// Looks each file up by cloud_id; the folderId read back must equal the _id taken
				// from the insert, not the random id the model was built with.
				if(bResult && mapFiles.containsKey(flm.cloud_id) && mapFiles.get(flm.cloud_id).folderId == fdm.id && flm.name.equals(mapFiles.get(flm.cloud_id).name)){
					bResult = true;
				}else{
					bResult = false;
				}
			}
			
			// Changes the name and lastmodifytime of the first 500 files only; the second update
			// must store these new names, and the other 500 keep theirs.
			for(int i=0;i<500;i++){
				FileModel flm = listFilesContrast.get(i);
				flm.name = String.valueOf(Math.random());
				// A random time below 10^9, almost surely different from the inserted one.
				flm.lastmodifytime = (int)(1000000000*Math.random());
			}
			
			// listFiles is rebuilt from the same objects, so it now carries the edited values.
			listFiles.clear();
			for(FileModel flm:listFilesContrast){
				listFiles.add(flm);
			}
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account, DataProviderHelper.PageFlag.End);
			
			mapFiles.clear();
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			
			for(FileModel flm:listFilesContrast){
				if(bResult && mapFiles.containsKey(flm.cloud_id) && mapFiles.get(flm.cloud_id).folderId == fdm.id && flm.name.equals(mapFiles.get(flm.cloud_id).name)){
					bResult = true;
				}else{
					bResult = false;
				}
			}
			
			
			// Calling remove(0) 500 times drops the first 500 entries and shifts the rest down;
			// 500 fresh files then take their place, keeping the page at 1000.
			for(int i=0;i<500;i++){
				listFilesContrast.remove(0);
			}
			for(int i=0;i<500;i++){
				FileModel flm = getRandomFileModel();
				flm.mimetype = 1;
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				listFilesContrast.add(flm);
			}
			
			listFiles.clear();
			for(FileModel flm:listFilesContrast){
				listFiles.add(flm);
			}
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account, DataProviderHelper.PageFlag.End);
			
			mapFiles.clear();
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			
			for(FileModel flm:listFilesContrast){
				if(bResult && mapFiles.containsKey(flm.cloud_id) && mapFiles.get(flm.cloud_id).folderId == fdm.id && flm.name.equals(mapFiles.get(flm.cloud_id).name)){
					bResult = true;
				}else{
					bResult = false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
	
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": updateOnePageFiles\n");
	}
	
	/**
	 * Uses the same seed data, calls and expectations as test_updateOnePageFolders, but goes
	 * through the updateFolders overload that takes no PageFlag.
	 */
	private void test_updateFolders(StringBuilder sbTestResult){
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			
			AccountModel account1 = getRandomAccountModel();
			AccountModel account2 = getRandomAccountModel();
			
			FolderModel fdm1_1 = getRandomFolderModel();
			fdm1_1.hasFile = 1;
			FolderModel fdm1_2 = getRandomFolderModel();
			fdm1_2.hasFile = 1;
			
			FolderModel fdm2_1 = getRandomFolderModel();
			fdm2_1.hasFile = 2;
			FolderModel fdm2_2 = getRandomFolderModel();
			fdm2_2.hasFile = 2;
			
			FolderModel fdm4_1 = getRandomFolderModel();
			fdm4_1.hasFile = 4;
			FolderModel fdm4_2 = getRandomFolderModel();
			fdm4_2.hasFile = 4;
			
			FolderModel fdm5_1= getRandomFolderModel();
			fdm5_1.hasFile = 5;
			FolderModel fdm5_2 = getRandomFolderModel();
			fdm5_2.hasFile = 5;
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm1_1, account1)).build());		
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm1_2, account1)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm2_1, account2)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm2_2, account2)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm4_1, account1)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm4_2, account1)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm5_1, account1)).build());
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm5_2, account1)).build());
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			
			List<FolderModel> updateList = new ArrayList<FolderModel>();
			String changedName = String.valueOf(Math.random());
			fdm1_1.name = changedName;
			updateList.add(fdm1_1);
			updateList.add(fdm1_2);
			account1.MimeType = 1;
			DataProviderHelper.updateFolders(mContentResolver, updateList, account1);
			
			updateList.clear();
			FolderModel fdm2_3 = getRandomFolderModel();
			fdm2_3.hasFile = 2;
			updateList.add(fdm2_2);
			updateList.add(fdm2_3);
			account2.MimeType = 2;
			DataProviderHelper.updateFolders(mContentResolver, updateList, account2);
			
			updateList.clear();
			account1.MimeType = 4;
			DataProviderHelper.updateFolders(mContentResolver, updateList, account1);
			
			HashMap<String, FolderModel> tmpMap = new HashMap<String, FolderModel>();
			FolderModel folderModel;
			
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					folderModel = new FolderModel();
					folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
					folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
					tmpMap.put(folderModel.cloud_id, folderModel);

				}
				crsr.close();
			}
			
			if(bResult && tmpMap.containsKey(fdm1_1.cloud_id) && tmpMap.get(fdm1_1.cloud_id).name.equals(changedName)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm1_2.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && (!tmpMap.containsKey(fdm2_1.cloud_id))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm2_2.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm2_3.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && (!tmpMap.containsKey(fdm4_1.cloud_id))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && (!tmpMap.containsKey(fdm4_2.cloud_id))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm5_1.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm5_2.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
		
		
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": updateFolders\n");
	}
	
	/**
	 * Runs the same three rounds and checks as test_updateOnePageFiles, using the updateFiles
	 * overload without a PageFlag.
	 */
	private void test_updateFiles(StringBuilder sbTestResult){
		boolean bResult = true;
		
		// As in the one-page variant, this clear runs outside the try.
		DataProviderHelper.clearAllData(mContentResolver);
		
		AccountModel account = getRandomAccountModel();
		account.MimeType = 1;
		
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			FolderModel fdm = getRandomFolderModel();
			fdm.hasFile = 1;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fdm, account)).build());
			fdm.id = Integer.parseInt(mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops)[0].uri.getLastPathSegment());
			
			if(bResult && (!DataProviderHelper.isFirstTimeFetch(mContentResolver, account))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			List<FileModel> listFiles = new ArrayList<FileModel>();
			List<FileModel> listFilesContrast = new ArrayList<FileModel>();
			for(int i=0;i<1000;i++){
				FileModel flm = getRandomFileModel();
				flm.mimetype = 1;
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				listFiles.add(flm);
				listFilesContrast.add(flm);
			}
			 
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account);
			
			HashMap<String,FileModel> mapFiles = new HashMap<String, FileModel>();
			FileModel fm;
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			
			for(FileModel flm:listFilesContrast){
				if(bResult && mapFiles.containsKey(flm.cloud_id) && mapFiles.get(flm.cloud_id).folderId == fdm.id && flm.name.equals(mapFiles.get(flm.cloud_id).name)){
					bResult = true;
				}else{
					bResult = false;
				}
			}
			
			for(int i=0;i<500;i++){
				FileModel flm = listFilesContrast.get(i);
				flm.name = String.valueOf(Math.random());
				flm.lastmodifytime = (int)(1000000000*Math.random());
			}
			
			listFiles.clear();
			for(FileModel flm:listFilesContrast){
				listFiles.add(flm);
			}
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account);
			
			mapFiles.clear();
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			
			for(FileModel flm:listFilesContrast){
				if(bResult && mapFiles.containsKey(flm.cloud_id) && mapFiles.get(flm.cloud_id).folderId == fdm.id && flm.name.equals(mapFiles.get(flm.cloud_id).name)){
					bResult = true;
				}else{
					bResult = false;
				}
			}
			
			
			for(int i=0;i<500;i++){
				listFilesContrast.remove(0);
			}
			for(int i=0;i<500;i++){
				FileModel flm = getRandomFileModel();
				flm.mimetype = 1;
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				listFilesContrast.add(flm);
			}
			
			listFiles.clear();
			for(FileModel flm:listFilesContrast){
				listFiles.add(flm);
			}
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account);
			
			mapFiles.clear();
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			
			for(FileModel flm:listFilesContrast){
				if(bResult && mapFiles.containsKey(flm.cloud_id) && mapFiles.get(flm.cloud_id).folderId == fdm.id && flm.name.equals(mapFiles.get(flm.cloud_id).name)){
					bResult = true;
				}else{
					bResult = false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
	
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": updateFiles\n");	
	}
	
	/**
	 * Builds two accounts with two folders each and five files spread one, two, one and one across
	 * the folders. It then passes a list holding only account2 to updateAccounts. Exactly two file
	 * rows must remain afterwards: the files under account2's folders, with their names intact,
	 * and none of account1's three files.
	 */
	private void test_updateAccounts(StringBuilder sbTestResult){
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			
			AccountModel account1 = getRandomAccountModel();
			AccountModel account2 = getRandomAccountModel();
			
			FolderModel fdm11 = getRandomFolderModel();
			FolderModel fdm12 = getRandomFolderModel();
			
			FolderModel fdm21 = getRandomFolderModel();
			FolderModel fdm22 = getRandomFolderModel();
			
			FileModel flm111 = getRandomFileModel();
			FileModel flm121 = getRandomFileModel();
			FileModel flm122 = getRandomFileModel();
			FileModel flm211 = getRandomFileModel();
			FileModel flm221 = getRandomFileModel();
			
			// Single inserts are used so that each folder's provider _id can be read from the
			// returned URI and given to its files.
			Uri rslt11 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm11, account1));
			fdm11.id = Integer.parseInt(rslt11.getLastPathSegment());
			
			Uri rslt12 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm12, account1));
			fdm12.id = Integer.parseInt(rslt12.getLastPathSegment());
			
			Uri rslt21 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm21, account2));
			fdm21.id = Integer.parseInt(rslt21.getLastPathSegment());
			
			Uri rslt22 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm22, account2));
			fdm22.id = Integer.parseInt(rslt22.getLastPathSegment());
			
			flm111.folderId = fdm11.id;
			// File rows link to an account only through folderid; no user or cloud columns are
			// written for files.
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm111));
			
			flm121.folderId = fdm12.id;
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm121));
			
			flm122.folderId = fdm12.id;
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm122));
			
			flm211.folderId = fdm21.id;
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm211));
			
			flm221.folderId = fdm22.id;
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm221));
			
			List<AccountModel> listAccounts = new ArrayList<AccountModel>();
			listAccounts.add(account2);
			// Only account2 is passed, so account1 is the account missing from the list.
			DataProviderHelper.updateAccounts(mContentResolver, listAccounts);
			
			HashMap<String, FileModel> mapFiles = new HashMap<String, FileModel>();
			FileModel fm;
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr.getColumnIndex("name"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			
			// The map size counts distinct cloud_ids, so a size of two means only account2's files
			// remain.
			if(bResult && mapFiles.size() == 2){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && (!mapFiles.containsKey(flm111.cloud_id))){
				bResult = true;
			}else{
				bResult = false;
			}
		
			if(bResult && (!mapFiles.containsKey(flm121.cloud_id))){
				bResult = true;
			}else{
				bResult = false;
			}
		
			if(bResult && (!mapFiles.containsKey(flm122.cloud_id))){
				bResult = true;
			}else{
				bResult = false;
			}
		
			// The surviving files must keep the names they were inserted with.
			if(bResult && mapFiles.containsKey(flm211.cloud_id) &&  flm211.name.equals(mapFiles.get(flm211.cloud_id).name)){
				bResult = true;
			}else{
				bResult = false;
			}
		
			if(bResult && mapFiles.containsKey(flm221.cloud_id) &&  flm221.name.equals(mapFiles.get(flm221.cloud_id).name)){
				bResult = true;
			}else{
				bResult = false;
			}
		
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
	
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
			
		sbTestResult.append(": updateAccounts\n");
	}
	
	/**
	 * Seeds four folders across two accounts with files of known types, and two of those files
	 * already have a thumbnail file on disk. It then asks filterDownloadThumbnails for one folder
	 * and one type at a time. Type 1 in fdm_1 must give only flm11, because flm12 and flm12_1
	 * share a cloud_id whose thumbnail file exists. Type 1 in fdm_2 gives flm21. Type 2 gives
	 * flm13, then flm22 and flm23. Type 4 gives flm14, then the three music files of fdm_3 other
	 * than flm32. Type 1 in the flag-0 folder fdm_4 gives nothing.
	 */
	private void test_filterDownloadThumbnails(StringBuilder sbTestResult){
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			
			// The list overload must return an empty list, not null, for both a null and an empty
			// argument.
			List<FileModel> listNull = DataProviderHelper.filterDownloadThumbnails(mContentResolver, null);
			if(bResult && listNull.size() == 0){
				bResult = true;
			}else{
				bResult = false;
			}
			
			listNull = DataProviderHelper.filterDownloadThumbnails(mContentResolver, new ArrayList());
			if(bResult && listNull.size() == 0){
				bResult = true;
			}else{
				bResult = false;
			}
			
			AccountModel account_12 = getRandomAccountModel();
			AccountModel account_34 = getRandomAccountModel();
				
			// Thumbnail files are created under this directory; the paths stored in the rows are
			// relative to it and start with a slash.
			File dir = new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR+"/clouds");
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			FolderModel fdm_1 = getRandomFolderModel();
			fdm_1.hasFile = 7;
			// Flag 7 = 1|2|4, so fdm_1 holds all three types.
			Uri uri_1 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_1, account_12));
			fdm_1.id = Integer.parseInt(uri_1.getLastPathSegment());
			
			FolderModel fdm_2 = getRandomFolderModel();
			// Flag 3 = 1|2: images and videos only.
			fdm_2.hasFile = 3;
			Uri uri_2 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_2, account_12));
			fdm_2.id = Integer.parseInt(uri_2.getLastPathSegment());
			
			FolderModel fdm_3 = getRandomFolderModel();
			fdm_3.hasFile = 4;
			Uri uri_3 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_3, account_34));
			fdm_3.id = Integer.parseInt(uri_3.getLastPathSegment());
			
			FolderModel fdm_4 = getRandomFolderModel();
			// Flag 0: no known type; its files are type 0 too.
			fdm_4.hasFile = 0;
			Uri uri_4 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_4, account_34));
			fdm_4.id = Integer.parseInt(uri_4.getLastPathSegment());
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			FileModel flm11 = getRandomFileModel();
			flm11.folderId = fdm_1.id;
			flm11.mimetype = 1;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm11)).build());
			
			FileModel flm12 = getRandomFileModel();
			// The file name is built from the cloud_id with the account's UserId and CloudType, so
			// this thumbnail belongs to account_12; an empty file is created there, and the same
			// path is stored in the row.
			String thumbPath12 = "/"+DataProviderUtils.getMD5ThumbnailFullName(flm12.cloud_id, account_12.UserId, account_12.CloudType);
			File thumbFile12 = new File(dir+thumbPath12);
			thumbFile12.createNewFile();
			flm12.folderId = fdm_1.id;
			flm12.mimetype = 1;
			flm12.thumbnail = thumbPath12;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm12)).build());
			
			FileModel flm12_1 = getRandomFileModel();
			flm12_1.folderId = fdm_1.id;
			// A second row with flm12's cloud_id but its own random thumbnail, so rows sharing a
			// cloud_id are exercised.
			flm12_1.cloud_id = flm12.cloud_id;
			flm12_1.mimetype = 1;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm12_1)).build());
			
			FileModel flm13 = getRandomFileModel();
			flm13.folderId = fdm_1.id;
			flm13.mimetype = 2;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm13)).build());
			
			FileModel flm14 = getRandomFileModel();
			flm14.folderId = fdm_1.id;
			flm14.mimetype = 4;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm14)).build());
			
			FileModel flm21 = getRandomFileModel();
			flm21.folderId = fdm_2.id;
			flm21.mimetype = 1;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm21)).build());
			
			FileModel flm22 = getRandomFileModel();
			flm22.folderId = fdm_2.id;
			flm22.mimetype = 2;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm22)).build());
			
			FileModel flm23 = getRandomFileModel();
			flm23.folderId = fdm_2.id;
			flm23.mimetype = 2;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm23)).build());
	
			FileModel flm31 = getRandomFileModel();
			flm31.folderId = fdm_3.id;
			flm31.mimetype = 4;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm31)).build());
			
			FileModel flm32 = getRandomFileModel();
			String thumbPath32 = "/"+DataProviderUtils.getMD5ThumbnailFullName(flm32.cloud_id, account_34.UserId, account_34.CloudType);
			File thumbFile32 = new File(dir+thumbPath32);
			thumbFile32.createNewFile();
			flm32.folderId = fdm_3.id;
			flm32.mimetype = 4;
			flm32.thumbnail = thumbPath32;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm32)).build());
			
			FileModel flm33 = getRandomFileModel();
			flm33.folderId = fdm_3.id;
			flm33.mimetype = 4;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm33)).build());
			
			FileModel flm34 = getRandomFileModel();
			flm34.folderId = fdm_3.id;
			flm34.mimetype = 4;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm34)).build());
			
			FileModel flm41 = getRandomFileModel();
			flm41.folderId = fdm_4.id;
			flm41.mimetype = 0;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm41)).build());
			
			FileModel flm42 = getRandomFileModel();
			flm42.folderId = fdm_4.id;
			flm42.mimetype = 0;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm42)).build());
			
			// All file rows go in one batch; their ids are not needed because the checks compare
			// cloud_ids.
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			
			List<String> tmpList = new ArrayList<String>();
			
			// MimeType is changed on the same account object before each call to pick the file
			// type being requested.
			account_12.MimeType = 1;
			List<FileModel> listImage = DataProviderHelper.filterDownloadThumbnails(mContentResolver, fdm_1.id, account_12);
			if(bResult && listImage.size()==1 && flm11.cloud_id.equals(listImage.get(0).cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			listImage = DataProviderHelper.filterDownloadThumbnails(mContentResolver, fdm_2.id, account_12);
			if(bResult && listImage.size()==1 && flm21.cloud_id.equals(listImage.get(0).cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			List<String> listThumbs = new ArrayList<String>();
			// The value is quoted because cloud_id is compared as text.
			String selection = "cloud_id = "+"'"+flm12.cloud_id+"'";
			Cursor cs = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, new String[]{"thumbnail"}, selection, null, null);
			while(cs.moveToNext()){
				listThumbs.add(cs.getString(0));
			}
			// After the type-1 call, both rows sharing flm12's cloud_id must hold equal thumbnail
			// values by isStringEqual, although they were inserted with different ones.
			if(bResult && listThumbs.size() == 2 && DataProviderUtils.isStringEqual(listThumbs.get(0), listThumbs.get(1))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			account_12.MimeType = 2;
			List<FileModel> listVideo = DataProviderHelper.filterDownloadThumbnails(mContentResolver, fdm_1.id, account_12);
			if(bResult && listVideo.size()==1 && flm13.cloud_id.equals(listVideo.get(0).cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			listVideo = DataProviderHelper.filterDownloadThumbnails(mContentResolver, fdm_2.id, account_12);
			// Both video files in fdm_2 are expected; no order is assumed, so membership is
			// checked through tmpList.
			if(bResult && listVideo.size()==2 ){
				bResult = true;
			}else{
				bResult = false;
			}
			
			for(FileModel fm:listVideo){
				tmpList.add(fm.cloud_id);
			}
			
			if(bResult && tmpList.contains(flm22.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpList.contains(flm23.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			tmpList.clear();
			
			account_12.MimeType = 4;
			List<FileModel> listMusic = DataProviderHelper.filterDownloadThumbnails(mContentResolver, fdm_1.id, account_12);
			if(bResult && listMusic.size()==1 && flm14.cloud_id.equals(listMusic.get(0).cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			account_34.MimeType = 4;
			// account_34's folder fdm_3 has four music files; flm32's thumbnail file exists, which
			// leaves three.
			listMusic = DataProviderHelper.filterDownloadThumbnails(mContentResolver, fdm_3.id, account_34);
			if(bResult && listMusic.size()==3 ){
				bResult = true;
			}else{
				bResult = false;
			}
			
			for(FileModel fm:listMusic){
				tmpList.add(fm.cloud_id);
			}
			
			if(bResult && tmpList.contains(flm31.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpList.contains(flm33.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpList.contains(flm34.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			tmpList.clear();

			account_34.MimeType = 1;
			// fdm_4 has flag 0 and holds only type-0 files, so an image request must return
			// nothing.
			List<FileModel> listUnknown = DataProviderHelper.filterDownloadThumbnails(mContentResolver, fdm_4.id, account_34);
			if(bResult && listUnknown.size()==0){
				bResult = true;
			}else{
				bResult = false;
			}

			// The directory created above is left in place; only the two files are removed.
			thumbFile12.delete();
			thumbFile32.delete();

		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
	
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": filterDownloadThumbnails\n");
	}
	
	/**
	 * Repeats the null and empty-list checks, then uses one account with two folders. fdm_1 (flag
	 * 7) holds two images, one video, one music file and one type-0 file, and fdm_2 (flag 1) holds
	 * one music file. The folder-and-type overload must return both images for type 1, only flm3
	 * for type 2, only flm4 for type 4, and nothing for type 0 in fdm_2.
	 */
	private void test_getFilesToDownloadSourceUri(StringBuilder sbTestResult){
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			
			List<FileModel> listNull = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, null);
			if(bResult && listNull.size() == 0){
				bResult = true;
			}else{
				bResult = false;
			}
			
			listNull = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, new ArrayList());
			if(bResult && listNull.size() == 0){
				bResult = true;
			}else{
				bResult = false;
			}
			
			AccountModel account = getRandomAccountModel();
			
			FolderModel fdm_1 = getRandomFolderModel();
			fdm_1.hasFile = 7;
			Uri uri_1 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_1, account));
			fdm_1.id = Integer.parseInt(uri_1.getLastPathSegment());
			
			FolderModel fdm_2 = getRandomFolderModel();
			fdm_2.hasFile = 1;
			Uri uri_2 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_2, account));
			fdm_2.id = Integer.parseInt(uri_2.getLastPathSegment());
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			FileModel flm1 = getRandomFileModel();
			flm1.folderId = fdm_1.id;
			flm1.mimetype = 1;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm1)).build());
			
			FileModel flm2 = getRandomFileModel();
			flm2.folderId = fdm_1.id;
			flm2.mimetype = 1;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm2)).build());
			
			FileModel flm3 = getRandomFileModel();
			flm3.folderId = fdm_1.id;
			flm3.mimetype = 2;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm3)).build());

			FileModel flm4 = getRandomFileModel();
			flm4.folderId = fdm_1.id;
			flm4.mimetype = 4;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm4)).build());
			
			FileModel flm5 = getRandomFileModel();
			flm5.folderId = fdm_1.id;
			flm5.mimetype = 0;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm5)).build());
			
			FileModel flm6 = getRandomFileModel();
			flm6.folderId = fdm_2.id;
			flm6.mimetype = 4;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(flm6)).build());
		
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			
			List<String> tmpList = new ArrayList<String>();
			
			account.MimeType = 1;
			List<FileModel> listImage = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, fdm_1.id, account);
			if(bResult && listImage.size()==2){
				bResult = true;
			}else{
				bResult = false;
			}
			for(FileModel fm:listImage){
				tmpList.add(fm.cloud_id);
			}
			if(bResult && tmpList.contains(flm1.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			if(bResult && tmpList.contains(flm2.cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			account.MimeType = 2;
			List<FileModel> listVideo = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, fdm_1.id, account);
			if(bResult && listVideo.size()==1 && flm3.cloud_id.equals(listVideo.get(0).cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			account.MimeType = 4;
			List<FileModel> listMusic = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, fdm_1.id, account);
			if(bResult && listMusic.size()==1 && flm4.cloud_id.equals(listMusic.get(0).cloud_id)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			// Type 0 is requested against fdm_2, whose only file is type 4, so an empty result is
			// expected.
			account.MimeType = 0;
			List<FileModel> listUnknown = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, fdm_2.id, account);
			if(bResult && listUnknown.size()==0){
				bResult = true;
			}else{
				bResult = false;
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
	
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": getFilesToDownloadSourceUri\n");
	}
	
	/**
	 * Seeds six files across two folders, gives flm2 and flm4 new thumbnail values, and passes
	 * just those two to updateThumbnails. All six rows must still exist, flm2 and flm4 must carry
	 * the new values, and flm1 and flm3 must keep the thumbnails they were inserted with. flm5 and
	 * flm6 are not checked.
	 */
	private void test_updateThumbnails(StringBuilder sbTestResult){
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			AccountModel account = getRandomAccountModel();
			
			FolderModel fdm_1 = getRandomFolderModel();
			fdm_1.hasFile = 7;
			Uri uri_1 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_1, account));
			fdm_1.id = Integer.parseInt(uri_1.getLastPathSegment());
			
			FolderModel fdm_2 = getRandomFolderModel();
			fdm_2.hasFile = 1;
			Uri uri_2 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_2, account));
			fdm_2.id = Integer.parseInt(uri_2.getLastPathSegment());
			
			FileModel flm1 = getRandomFileModel();
			flm1.folderId = fdm_1.id;
			flm1.mimetype = 1;
			Uri uri1 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm1));
			// Each model's id is replaced by the provider _id from its insert URI, so the models
			// passed to the helper match real rows.
			flm1.id = Integer.parseInt(uri1.getLastPathSegment());
			
			FileModel flm2 = getRandomFileModel();
			flm2.folderId = fdm_1.id;
			flm2.mimetype = 1;
			Uri uri2 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm2));
			flm2.id = Integer.parseInt(uri2.getLastPathSegment());
			
			FileModel flm3 = getRandomFileModel();
			flm3.folderId = fdm_1.id;
			flm3.mimetype = 2;
			Uri uri3 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm3));
			flm3.id = Integer.parseInt(uri3.getLastPathSegment());
			
			FileModel flm4 = getRandomFileModel();
			flm4.folderId = fdm_1.id;
			flm4.mimetype = 4;
			Uri uri4 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm4));
			flm4.id = Integer.parseInt(uri4.getLastPathSegment());
			
			FileModel flm5 = getRandomFileModel();
			flm5.folderId = fdm_1.id;
			flm5.mimetype = 0;
			Uri uri5 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm5));
			flm5.id = Integer.parseInt(uri5.getLastPathSegment());
			
			FileModel flm6 = getRandomFileModel();
			flm6.folderId = fdm_2.id;
			flm6.mimetype = 4;
			Uri uri6 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm6));
			flm6.id = Integer.parseInt(uri6.getLastPathSegment());
				
			// Fresh values that start with a slash, in the same form as the stored thumbnail
			// paths.
			String thumb1 = "/"+String.valueOf(Math.random());
			String thumb2 = "/"+String.valueOf(Math.random());
			
			flm2.thumbnail = thumb1;
			flm4.thumbnail = thumb2;
			List<FileModel> dlFiles = new ArrayList<FileModel>();
			dlFiles.add(flm2);
			dlFiles.add(flm4);
			DataProviderHelper.updateThumbnails(mContentResolver, dlFiles);
			
			HashMap<String, FileModel> tmpMap = new HashMap<String, FileModel>();
			FileModel fileModel;
			
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fileModel = new FileModel();
					fileModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fileModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fileModel.rawfile_uri = crsr.getString(crsr.getColumnIndex("rawfile_uri"));
					fileModel.thumbnail = crsr.getString(crsr.getColumnIndex("thumbnail"));
					tmpMap.put(fileModel.cloud_id, fileModel);

				}
				crsr.close();
			}
		
			if(bResult && tmpMap.size() == 6){
				bResult = true;
			}else{
				bResult = false;
			}
			
			// flm1 was not passed to the helper, so its stored thumbnail must still equal the
			// random value it was built with.
			if(bResult && tmpMap.containsKey(flm1.cloud_id) && flm1.thumbnail.equals(tmpMap.get(flm1.cloud_id).thumbnail)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(flm2.cloud_id) && thumb1.equals(tmpMap.get(flm2.cloud_id).thumbnail)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(flm3.cloud_id) && flm3.thumbnail.equals(tmpMap.get(flm3.cloud_id).thumbnail)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(flm4.cloud_id) && thumb2.equals(tmpMap.get(flm4.cloud_id).thumbnail)){
				bResult = true;
			}else{
				bResult = false;
			}
		
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
	
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": updateThumbnails\n");
	}
	
	/**
	 * Mirrors the thumbnail check for rawfile_uri: flm2 and flm4 get new values through
	 * updateSourceUris, all six rows must remain, and flm1 and flm3 must keep their inserted
	 * values.
	 */
	private void test_updateSourceUris(StringBuilder sbTestResult){
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			
			AccountModel account = getRandomAccountModel();
			
			FolderModel fdm_1 = getRandomFolderModel();
			fdm_1.hasFile = 7;
			Uri uri_1 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_1, account));
			fdm_1.id = Integer.parseInt(uri_1.getLastPathSegment());
			
			FolderModel fdm_2 = getRandomFolderModel();
			fdm_2.hasFile = 1;
			Uri uri_2 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm_2, account));
			fdm_2.id = Integer.parseInt(uri_2.getLastPathSegment());
			
			FileModel flm1 = getRandomFileModel();
			flm1.folderId = fdm_1.id;
			flm1.mimetype = 1;
			Uri uri1 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm1));
			flm1.id = Integer.parseInt(uri1.getLastPathSegment());
			
			FileModel flm2 = getRandomFileModel();
			flm2.folderId = fdm_1.id;
			flm2.mimetype = 1;
			Uri uri2 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm2));
			flm2.id = Integer.parseInt(uri2.getLastPathSegment());
			
			FileModel flm3 = getRandomFileModel();
			flm3.folderId = fdm_1.id;
			flm3.mimetype = 2;
			Uri uri3 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm3));
			flm3.id = Integer.parseInt(uri3.getLastPathSegment());
			
			FileModel flm4 = getRandomFileModel();
			flm4.folderId = fdm_1.id;
			flm4.mimetype = 4;
			Uri uri4 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm4));
			flm4.id = Integer.parseInt(uri4.getLastPathSegment());
			
			FileModel flm5 = getRandomFileModel();
			flm5.folderId = fdm_1.id;
			flm5.mimetype = 0;
			Uri uri5 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm5));
			flm5.id = Integer.parseInt(uri5.getLastPathSegment());
			
			FileModel flm6 = getRandomFileModel();
			flm6.folderId = fdm_2.id;
			flm6.mimetype = 4;
			Uri uri6 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm6));
			flm6.id = Integer.parseInt(uri6.getLastPathSegment());
				
			String sourceLink1 = String.valueOf(Math.random());
			String sourceLink2 = String.valueOf(Math.random());
			
			flm2.rawfile_uri = sourceLink1;
			flm4.rawfile_uri = sourceLink2;
			List<FileModel> dlFiles = new ArrayList<FileModel>();
			dlFiles.add(flm2);
			dlFiles.add(flm4);
			DataProviderHelper.updateSourceUris(mContentResolver, dlFiles);
			
			HashMap<String, FileModel> tmpMap = new HashMap<String, FileModel>();
			FileModel fileModel;
			
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fileModel = new FileModel();
					fileModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fileModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fileModel.rawfile_uri = crsr.getString(crsr.getColumnIndex("rawfile_uri"));
					fileModel.thumbnail = crsr.getString(crsr.getColumnIndex("thumbnail"));
					tmpMap.put(fileModel.cloud_id, fileModel);

				}
				crsr.close();
			}
		
			if(bResult && tmpMap.size() == 6){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(flm1.cloud_id) && flm1.rawfile_uri.equals(tmpMap.get(flm1.cloud_id).rawfile_uri)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(flm2.cloud_id) && sourceLink1.equals(tmpMap.get(flm2.cloud_id).rawfile_uri)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(flm3.cloud_id) && flm3.rawfile_uri.equals(tmpMap.get(flm3.cloud_id).rawfile_uri)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			// This check requires flm5's row to exist and flm4's row to carry sourceLink2.
			if(bResult && tmpMap.containsKey(flm5.cloud_id) && sourceLink2.equals(tmpMap.get(flm4.cloud_id).rawfile_uri)){
				bResult = true;
			}else{
				bResult = false;
			}

		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
	
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": updateSourceUris\n");
	}
	
	/**
	 * Inserts one folder and two files, then asks getFileCloudInfoList for the two file _ids.
	 * Exactly two results are expected, each with its own cloud_id and with folder_cloud_id equal
	 * to the folder's cloud_id. The file rows never store folder_cloud_id, so that value has to
	 * come from the folder row. A result with any other id fails the check.
	 */
	private void test_getFileCloudInfoList(StringBuilder sbTestResult){
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			
			AccountModel account = getRandomAccountModel();
			
			FolderModel fdm = getRandomFolderModel();
			Uri uri = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm, account));
			fdm.id = Integer.parseInt(uri.getLastPathSegment());
			
			FileModel flm1 = getRandomFileModel();
			flm1.folderId = fdm.id;
			Uri uri1 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm1));
			flm1.id = Integer.parseInt(uri1.getLastPathSegment());
			
			FileModel flm2 = getRandomFileModel();
			flm2.folderId = fdm.id;
			Uri uri2 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(flm2));
			flm2.id = Integer.parseInt(uri2.getLastPathSegment());
			
			List<Integer> idList = new ArrayList<Integer>();
			idList.add(flm1.id);
			idList.add(flm2.id);
			
			List<FileModel> listCloudInfo = DataProviderHelper.getFileCloudInfoList(mContentResolver, idList);
			if(bResult && listCloudInfo.size() == 2){
				bResult = true;
			}else{
				bResult = false;
			}
			// Results are matched by id rather than by position.
			for(FileModel fm:listCloudInfo){
				if(fm.id == flm1.id){
					if(bResult && DataProviderUtils.isStringEqual(fm.cloud_id, flm1.cloud_id) && DataProviderUtils.isStringEqual(fm.folder_cloud_id, fdm.cloud_id)){
						bResult = true;
					}else{
						bResult = false;
					}
				}else if(fm.id == flm2.id){
					if(bResult && DataProviderUtils.isStringEqual(fm.cloud_id, flm2.cloud_id) && DataProviderUtils.isStringEqual(fm.folder_cloud_id, fdm.cloud_id)){
						bResult = true;
					}else{
						bResult = false;
					}
				}else{
					bResult = false;
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
	
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": getFileCloudInfoList\n");
	}

	/**
	 * Walks isFirstTimeFetch through combinations of flag and type for one account. After
	 * inserting folders with flags 1, 2 and 4 while the account's type matches, each call must
	 * return false. After a clear, a flag-0 folder with type 4 must give true. A flag-6 folder
	 * with type 2 then gives false, since 6 = 2|4 carries bit 2. After another clear, type 1 on an
	 * empty table gives true.
	 */
	private void test_isFirstTimeFetch(StringBuilder sbTestResult){
		boolean bResult = true;
		
		DataProviderHelper.clearAllData(mContentResolver);
		
		AccountModel account = getRandomAccountModel();
	
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			account.MimeType = 1;
			FolderModel fm1 = getRandomFolderModel();
			fm1.hasFile = 1;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fm1, account)).build());
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			if(bResult && (!DataProviderHelper.isFirstTimeFetch(mContentResolver, account))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			ops.clear();
			account.MimeType = 2;
			FolderModel fm2 = getRandomFolderModel();
			fm2.hasFile = 2;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fm2, account)).build());
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			if(bResult && (!DataProviderHelper.isFirstTimeFetch(mContentResolver, account))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			ops.clear();
			account.MimeType = 4;
			FolderModel fm4 = getRandomFolderModel();
			fm4.hasFile = 4;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fm4, account)).build());
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			if(bResult && (!DataProviderHelper.isFirstTimeFetch(mContentResolver, account))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			// The clear resets the table, so the earlier type-4 folder no longer counts.
			DataProviderHelper.clearAllData(mContentResolver);
			ops.clear();
			account.MimeType = 4;
			FolderModel fm5 = getRandomFolderModel();
			fm5.hasFile = 0;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fm5, account)).build());
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			if(bResult && DataProviderHelper.isFirstTimeFetch(mContentResolver, account)){
				bResult = true;
			}else{
				bResult = false;
			}
			
			ops.clear();
			account.MimeType = 2;
			FolderModel fm6 = getRandomFolderModel();
			fm6.hasFile = 6;
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(fm6, account)).build());
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", ops);
			if(bResult && (!DataProviderHelper.isFirstTimeFetch(mContentResolver, account))){
				bResult = true;
			}else{
				bResult = false;
			}

			DataProviderHelper.clearAllData(mContentResolver);
			account.MimeType = 1;
			if(bResult && DataProviderHelper.isFirstTimeFetch(mContentResolver, account)){
				bResult = true;
			}else{
				bResult = false;
			}
			
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
		
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": isFirstTimeFetch\n");
	}
	
	/**
	 * Inserts two flag-1 folders as type 1, then sends a type-2 page holding a new flag-2 folder
	 * and fdm1_2 again. Three distinct cloud_ids are expected. fdm1_1 keeps flag 1 and fdm2_2 has
	 * flag 2. fdm1_2 must have flag 3, its stored 1 merged with the page's type 2, even though the
	 * model still carries hasFile 1.
	 */
	private void test_insertFoldersFromFirstFetch(StringBuilder sbTestResult){
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			
			AccountModel account = getRandomAccountModel();
			List<FolderModel> insertList = new ArrayList<FolderModel>();
			
			FolderModel fdm1_1 = getRandomFolderModel();
			fdm1_1.hasFile = 1;
			FolderModel fdm1_2 = getRandomFolderModel();
			fdm1_2.hasFile = 1;
			
			insertList.add(fdm1_1);
			insertList.add(fdm1_2);
			account.MimeType = 1;
			
			DataProviderHelper.insertFoldersFromFirstFetch(mContentResolver, insertList, account);
			
			
			insertList.clear();
			// fdm2_1 copies fdm1_2's identity but is never added to insertList, so it plays no
			// part in the result.
			FolderModel fdm2_1 = getRandomFolderModel();
			fdm2_1.hasFile = 2;
			fdm2_1.cloud_id = fdm1_2.cloud_id;
			fdm2_1.id = fdm1_2.id;
			fdm2_1.name = fdm1_2.name;
			
			FolderModel fdm2_2 = getRandomFolderModel();
			fdm2_2.hasFile = 2;
			insertList.add(fdm2_2);
			insertList.add(fdm1_2);
			account.MimeType = 2;
			
			DataProviderHelper.insertFoldersFromFirstFetch(mContentResolver, insertList, account);
			
			HashMap<String, FolderModel> tmpMap = new HashMap<String, FolderModel>();
			FolderModel folderModel;
			
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					folderModel = new FolderModel();
					folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
					folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
					tmpMap.put(folderModel.cloud_id, folderModel);
				}
				crsr.close();
			}
			
			if(bResult && tmpMap.size()==3){
				bResult = true;
			}else{
				bResult = false;
			}
			
			// Flag values come from the hasfile column of each stored folder.
			if(bResult && tmpMap.containsKey(fdm1_1.cloud_id) && tmpMap.get(fdm1_1.cloud_id).hasFile==1){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm1_2.cloud_id) && tmpMap.get(fdm1_2.cloud_id).hasFile==3){
				bResult = true;
			}else{
				bResult = false;
			}
			
			if(bResult && tmpMap.containsKey(fdm2_2.cloud_id) && tmpMap.get(fdm2_2.cloud_id).hasFile==2){
				bResult = true;
			}else{
				bResult = false;
			}
			
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
		
		
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": insertFoldersFromFirstFetch\n");
	}
	
	/**
	 * Seeds one type-1 folder and confirms isFirstTimeFetch returns false. It then passes 2000
	 * files to insertFilesFromFirstFetch and requires each one to be stored under the folder's _id
	 * with its name.
	 */
	private void test_insertFilesFromFirstFetch(StringBuilder sbTestResult){
		boolean bResult = true;
		
		DataProviderHelper.clearAllData(mContentResolver);
		
		AccountModel account = getRandomAccountModel();
		account.MimeType = 1;
	
		try {
			FolderModel fdm = getRandomFolderModel();
			fdm.hasFile = 1;
			
			Uri uri = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(fdm, account));
			fdm.id = Integer.parseInt(uri.getLastPathSegment());
			
			if(bResult && (!DataProviderHelper.isFirstTimeFetch(mContentResolver, account))){
				bResult = true;
			}else{
				bResult = false;
			}
			
			List<FileModel> listFiles = new ArrayList<FileModel>();
			List<FileModel> insList = new ArrayList<FileModel>();
			
			FileModel flm;
			FileModel flm2;
			// File types stay random (0 to 9) here; only the folder and naming fields are fixed.
			for(int i=0;i<2000;i++){
				flm = getRandomFileModel();
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				insList.add(flm);
				// flm2 is a separate copy of id, cloud_id and name, so the expected values cannot
				// change if the helper alters the objects in insList.
				flm2 = new FileModel();
				flm2.id = flm.id;
				flm2.cloud_id = flm.cloud_id;
				flm2.name = flm.name;
				listFiles.add(flm2);
			}
			
			DataProviderHelper.insertFilesFromFirstFetch(mContentResolver, insList, account);
			
			HashMap<String,FileModel> mapFiles = new HashMap<String, FileModel>();
			FileModel fm;
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if(crsr!=null){
				while(crsr.moveToNext()){
					fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			
			for(FileModel flm3:listFiles){
				// The name comparison uses the copy, so it checks against the name as generated.
				if(bResult && mapFiles.containsKey(flm3.cloud_id) && mapFiles.get(flm3.cloud_id).folderId == fdm.id && flm3.name.equals(mapFiles.get(flm3.cloud_id).name)){
					bResult = true;
				}else{
					bResult = false;
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			bResult = false;
		}
	
		if(bResult){
			sbTestResult.append("Successed");
		}else{
			sbTestResult.append("Failed");
		}
		
		sbTestResult.append(": insertFilesFromFirstFetch\n");
	}
	
	
	
	/**
	 * Shows a short toast from a new thread, which needs its own Looper before a Toast can be
	 * created there. Looper.loop() then keeps that thread running, since nothing here quits it, so
	 * each call keeps one thread alive.
	 */
	private void showToast(final String msg){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				Looper.loop();
			}
		}).start();

	}
	
	/**
	 * Builds a one-button dialog from the stored Context. TYPE_SYSTEM_ALERT lets the dialog appear
	 * when that Context is not an Activity, which needs the system alert window permission, and
	 * the window type must be set before show().
	 */
	private void showDialog(final String msg){
		AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setTitle("Auto-Test Results")
		.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
	    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    dialog.show();
	}
	
	/**
	 * Fills a folder model with random values: id 0 to 9999, hasFile 0 to 9, times 0 to 99999, and
	 * name, cloud_id and path from Math.random() strings. Callers override hasFile where it
	 * matters and replace id with the provider _id after inserting; cover_cloud_id is left unset.
	 */
	private FolderModel getRandomFolderModel(){
		FolderModel fm = new FolderModel();
		fm.id = (int)(10000*Math.random());
		fm.name = String.valueOf(Math.random());
		// A folder left with this value may carry any mix of bits 1, 2 and 4, and 8 and 9 also set
		// bit 8.
		fm.hasFile = (int)(10*Math.random());
		fm.cloud_id = String.valueOf(Math.random());
		fm.cloud_type = (int)(10*Math.random());
		fm.createtime = (long)(100000*Math.random());
		fm.lastmodifytime = (long)(100000*Math.random());
		fm.path = String.valueOf(Math.random());
		fm.upperId = (int)(10000*Math.random());
		return fm;
	}
	
	/**
	 * Every field is random: mimetype is 0 to 9, so checks that depend on type set it themselves,
	 * and folderId is a random id until a caller points it at a real folder. cloud_id is a decimal
	 * string of Math.random(), taken as unique across the thousands of files some checks create.
	 * fileExt is left unset.
	 */
	private FileModel getRandomFileModel(){
		FileModel fm = new FileModel();
		fm.id = (int)(10000*Math.random());
		fm.cloud_id = String.valueOf(Math.random());
		fm.name = String.valueOf(Math.random());
		fm.folderId = (int)(10000*Math.random());
		fm.folder_cloud_id =  String.valueOf(Math.random());
		fm.mimetype = (int)(10*Math.random());
		fm.thumbnail = String.valueOf(Math.random());
		fm.thumbnail_uri = String.valueOf(Math.random());
		fm.rawFile = String.valueOf(Math.random());
		fm.rawFile_Width = (int)(1000*Math.random());
		fm.rawFile_Height = (int)(1000*Math.random());
		fm.rawfile_uri = String.valueOf(Math.random());
		fm.linkuri = String.valueOf(Math.random());
		fm.duration = (int)(10000*Math.random());
		fm.artist = String.valueOf(Math.random());
		fm.track_name = String.valueOf(Math.random());
		fm.album = String.valueOf(Math.random());
		fm.size = 1000000*Math.random();
		fm.camera_make = String.valueOf(Math.random());
		fm.camera_model = String.valueOf(Math.random());
		fm.location_altitude = 100000000*Math.random();
		fm.location_latitude = 100000000*Math.random();
		fm.location_longitude = 100000000*Math.random();
		fm.lastmodifytime = (long)(1000000000*Math.random());
		fm.createtime = (long)(1000000000*Math.random());
		fm.verify = String.valueOf(Math.random());
		return fm;
	}
	
	/**
	 * MimeType and CloudType are 0 to 9 and UserId is a random string; checks reset MimeType
	 * before each helper call because it selects the file type.
	 */
	private AccountModel getRandomAccountModel(){
		AccountModel account = new AccountModel();
		account.MimeType = (int)(10*Math.random());
		account.AccountName = String.valueOf(Math.random());
		account.CloudType = (int)(10*Math.random());
		account.UserId = String.valueOf(Math.random());
		return account;
	}
	
	/**
	 * Builds folder row values; cloud_type and user_id come from the account, not the model, and
	 * these two columns are what tie each folder to an account. The model's id, cloud_type, path
	 * and upperId are not written. A null folder or account gives empty values.
	 */
	private static ContentValues buildContentValuesFromFolderModel (FolderModel fm, AccountModel account) {
		ContentValues cv = new ContentValues();
		if(fm!=null && account!=null){
			cv.put("cloud_id", fm.cloud_id);
			cv.put("cloud_type", account.CloudType);
			cv.put("name", fm.name);
			cv.put("user_id", account.UserId);
			cv.put("lastmodifytime", fm.lastmodifytime);
			cv.put("createtime", fm.createtime);
			cv.put("cover_cloud_id", fm.cover_cloud_id);
			cv.put("hasfile", fm.hasFile);
		}
		return cv;
	}
	
	/**
	 * Builds file row values for every content column the model has. The model's id and
	 * folder_cloud_id are not written, and the folder link goes under the key folderid, while rows
	 * read through FILE_LIST expose it as folder_id. A null model gives empty values.
	 */
	private static ContentValues buildContentValuesFromFileModel (FileModel fm) {
		ContentValues cv = new ContentValues();
		if(fm!=null){
			cv.put("cloud_id", fm.cloud_id);
			cv.put("name", fm.name);
			cv.put("folderid", fm.folderId);
			cv.put("mimetype", fm.mimetype);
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
}
