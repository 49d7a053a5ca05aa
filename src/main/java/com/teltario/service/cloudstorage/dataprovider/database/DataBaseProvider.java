/*
 * Serves file and folder rows from a SQLite database through provider URIs, mapping each matched
 * URI code to a table or view. onCreate gets the database helper, creates a read latch and a write
 * latch, and starts a background HandlerThread. It then posts two messages that open the read
 * latch and then the write latch. getType and query block on the read latch; delete, and the
 * matched cases of insert, bulkInsert and update, block on the write latch. Writes reach only the
 * file, folder, tmp_file and tmp_folder tables, while query can also read views.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DataBaseProvider extends ContentProvider{
	public static final String TAG = "DataBaseProvider";
	private DataBaseHelper mDbHelper;
	/**
	 * Each latch starts at a count of one and is counted down and then set to null on the
	 * background thread; volatile makes the null visible to binder threads so later calls skip
	 * waiting.
	 */
	private volatile CountDownLatch mReadAccessLatch;
	private volatile CountDownLatch mWriteAccessLatch;

	private HandlerThread mBackgroundThread;
	private Handler mBackgroundHandler;

	/**
	 * Message codes posted to mBackgroundHandler and handled in performBackgroundTask.
	 */
	private static final int BACKGROUND_TASK_INITIALIZE = 0;
	private static final int BACKGROUND_TASK_OPEN_WRITE_ACCESS = 1;
	/**
	 * Unlisted URIs match as NO_MATCH and fall into the default branches below.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int FILE = 1001;
	private static final int FILE_ID = 1002;
	private static final int FOLDER = 1003;
	private static final int FOLDER_ID = 1004;
	private static final int FILES_UNDER_FOLDER = 1005;
	private static final int INTERNAL_FILES = 1006;
	private static final int TEMP_FILE = 1007;
	private static final int TEMP_FOLDER = 1008;
	/**
	 * The image, video and music codes are handled only by query; getType throws for them and
	 * every write method throws UnsupportedOperationException.
	 */
	private static final int FILE_IMAGE = 1009;
	private static final int FILE_VIDEO = 1010;
	private static final int FILE_MUSIC = 1011;
	static {
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "file",
				FILE);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "file_image",
				FILE_IMAGE);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "file_video",
				FILE_VIDEO);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "file_music",
				FILE_MUSIC);
		// "#" matches only a numeric segment, so file/42 gives FILE_ID while file/abc gives no
		// match.
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
				"file/#", FILE_ID);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "folder",
				FOLDER);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
				"folder/#", FOLDER_ID);
		// For filesunderfolder/7, query binds 7 as folder_id.
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "filesunderfolder/#",
				FILES_UNDER_FOLDER);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "fileinternal",
				INTERNAL_FILES);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "tmpfile", TEMP_FILE);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "tmpfolder", TEMP_FOLDER);

	}

	/**
	 * A RuntimeException during setup is logged and reported as a failed start (false).
	 */
	@Override
	public boolean onCreate() {
		boolean res = false;
		try {
			res = initialize();
		} catch (RuntimeException e) {
			Log.e(TAG, "Cannot start provider", e);
		}
		return res;
	}

	@SuppressLint("HandlerLeak")
	private boolean initialize() {
		// This applies to the thread calling onCreate, and violations are only logged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());

		mDbHelper = getDatabaseHelper(getContext());
		// Both latches exist before any message is posted, so performBackgroundTask never sees a
		// null latch for its first countDown.
		mReadAccessLatch = new CountDownLatch(1);
		mWriteAccessLatch = new CountDownLatch(1);

		mBackgroundThread = new HandlerThread("DataProvider",
				Process.THREAD_PRIORITY_BACKGROUND);
		mBackgroundThread.start();
		// Messages run one at a time on the background looper, in the order they were sent.
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
			public void handleMessage(Message msg) {
				performBackgroundTask(msg.what, msg.obj);
			}
		};

		// Both messages go to one looper, so reads are released before writes.
		scheduleBackgroundTask(BACKGROUND_TASK_INITIALIZE);
		scheduleBackgroundTask(BACKGROUND_TASK_OPEN_WRITE_ACCESS);
		return true;
	}

	protected DataBaseHelper getDatabaseHelper(Context context) {
		return DataBaseHelper.getInstance(context);
	}

	protected void scheduleBackgroundTask(int task) {
		mBackgroundHandler.sendEmptyMessage(task);
	}

	protected void scheduleBackgroundTask(int task, Object param) {
		mBackgroundHandler.sendMessage(mBackgroundHandler.obtainMessage(task, param));
	}

	/**
	 * Codes other than the two task codes are ignored.
	 */
	protected void performBackgroundTask(int task, Object param) {
		switch (task) {
		case BACKGROUND_TASK_INITIALIZE: {
			mReadAccessLatch.countDown();
			// countDown releases threads already waiting; clearing the field afterwards lets later
			// callers return from waitForAccess without awaiting.
			mReadAccessLatch = null;
			break;
		}

		case BACKGROUND_TASK_OPEN_WRITE_ACCESS: {
			mWriteAccessLatch.countDown();
			mWriteAccessLatch = null;
			break;
		}
		}
	}

	/**
	 * The latch is passed in, not reread from the field, so if the field is cleared meanwhile the
	 * already opened latch makes await return at once.
	 */
	private void waitForAccess(CountDownLatch latch) {
		if (latch == null) {
			return;
		}
		// An interrupt does not end the wait: the loop calls await again until the latch opens,
		// and the interrupt flag is set again on the thread.
		while (true) {
			try {
				latch.await();
				return;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		waitForAccess(mReadAccessLatch);
		switch (sUriMatcher.match(uri)) {
			case FILE:
			case FILES_UNDER_FOLDER:
			case INTERNAL_FILES:
			case TEMP_FILE:
				return "vnd.android.cursor.dir/vnd.dataprovider.file";
			case FILE_ID:
				return "vnd.android.cursor.item/vnd.dataprovider.file";
			case FOLDER:
			case TEMP_FOLDER:
				return "vnd.android.cursor.dir/vnd.dataprovider.folder";
			case FOLDER_ID:
				return "vnd.android.cursor.item/vnd.dataprovider.folder";
			default:
				throw new IllegalArgumentException("UnSupported Uri " + uri);
		}

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String fileName = "";
		waitForAccess(mWriteAccessLatch);
		switch (sUriMatcher.match(uri)) {
			case FILE:
				fileName = "file";
				break;
			case FOLDER:
				fileName = "folder";
				break;
			case TEMP_FILE:
			    fileName = "tmp_file";
				break;
			case TEMP_FOLDER:
				fileName = "tmp_folder";
				break;
			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}

		// Any exception from the delete is swallowed, and the call then reports 0 rows.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int ret = 0;
		try {
			ret = db.delete(fileName, selection, selectionArgs);
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String fileName = "";
		switch (sUriMatcher.match(uri)) {
			case FILE:
				waitForAccess(mWriteAccessLatch);
				fileName = "file";
				break;
			case FOLDER:
				waitForAccess(mWriteAccessLatch);
				fileName = "folder";
				break;
            case TEMP_FILE:
                waitForAccess(mWriteAccessLatch);
                fileName = "tmp_file";
                break;
            case TEMP_FOLDER:
                waitForAccess(mWriteAccessLatch);
                fileName = "tmp_folder";
                break;
			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}

		ContentValues initvalues;
		if (values != null) {
			// The caller's values are copied before insertion, and null becomes an empty set.
			initvalues = new ContentValues(values);
		} else {
			initvalues = new ContentValues();
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			long rowId = db.insert(fileName, null, initvalues);
			// db.insert returns -1 on failure, so only a positive id builds a URI, for example
			// rowId 15 on .../file gives .../file/15; anything else, including a swallowed
			// exception, ends in the SQLException below.
			if (rowId > 0) {
				return ContentUris.withAppendedId(uri, rowId);
			}
		} catch (Exception e) {
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String fileName = "";
		switch (sUriMatcher.match(uri)) {
			case FILE:
				waitForAccess(mWriteAccessLatch);
				fileName = "file";
				break;
			case FOLDER:
				waitForAccess(mWriteAccessLatch);
				fileName = "folder";
				break;
            case TEMP_FILE:
                waitForAccess(mWriteAccessLatch);
                fileName = "tmp_file";
                break;
            case TEMP_FOLDER:
                waitForAccess(mWriteAccessLatch);
                fileName = "tmp_folder";
                break;
			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int length = values.length;
			for (int i = 0; i < length; i++) {
				if (values[i] != null) {
					db.insert(fileName, null, values[i]);
				}
			}
			// Not reached if an insert throws, so endTransaction then rolls every row back; a row
			// that db.insert rejects with -1 does not stop the commit.
			db.setTransactionSuccessful();
		}finally{
			try {
				db.endTransaction();
			} catch (Exception e) {}
		}

		// The count is the array length, not the number of stored rows; three entries with one
		// null still return 3.
		return values.length;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		waitForAccess(mReadAccessLatch);
		SQLiteQueryBuilder sqliteQueryBuilder = new SQLiteQueryBuilder();

		Cursor cursor = null;
		switch (sUriMatcher.match(uri)) {
			case FILE:
				sqliteQueryBuilder.setTables("view_file");
				break;
			case FOLDER:
				sqliteQueryBuilder.setTables("folder");
				break;
			case FILE_ID:
				sqliteQueryBuilder.setTables("view_file");
				// ANDed with the caller's selection. The id is placed before the caller's
				// selectionArgs, so it binds to the first "?".
				sqliteQueryBuilder.appendWhere("_id=?");
				selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{
						uri.getLastPathSegment()
				}, selectionArgs == null ? new String[0] : selectionArgs);
				break;
			case FOLDER_ID:
				sqliteQueryBuilder.setTables("folder");
				sqliteQueryBuilder.appendWhere("_id=?");
				selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{
						uri.getLastPathSegment()
				}, selectionArgs == null ? new String[0] : selectionArgs);
				break;
			case FILES_UNDER_FOLDER:
				sqliteQueryBuilder.setTables("view_file");
				// Example: filesunderfolder/7 with caller args ["x"] becomes ["7","x"], so 7 binds
				// to folder_id.
				sqliteQueryBuilder.appendWhere("folder_id=?");
				selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{
						uri.getLastPathSegment()
				}, selectionArgs == null ? new String[0] : selectionArgs);
				break;
			case INTERNAL_FILES:
				// Unlike FILE, this reads the base file table rather than view_file.
				sqliteQueryBuilder.setTables("file");
				break;
            case TEMP_FILE:
                sqliteQueryBuilder.setTables("tmp_file");
                break;
            case TEMP_FOLDER:
                sqliteQueryBuilder.setTables("tmp_folder");
                break;
			case FILE_IMAGE:
				sqliteQueryBuilder.setTables("view_files_image");
				break;
			case FILE_VIDEO:
				sqliteQueryBuilder.setTables("view_files_video");
				break;
			case FILE_MUSIC:
				sqliteQueryBuilder.setTables("view_files_music");
				break;
			default:
				return cursor;
		}

		// The read uses the readable database and passes no GROUP BY or HAVING clause.
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		cursor = sqliteQueryBuilder.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String fileName = "";
		switch (sUriMatcher.match(uri)) {
			case FILE:
				waitForAccess(mWriteAccessLatch);
				fileName = "file";
				break;
			case FOLDER:
				waitForAccess(mWriteAccessLatch);
				fileName = "folder";
				break;

            case TEMP_FILE:
                waitForAccess(mWriteAccessLatch);
                fileName = "tmp_file";
                break;
            case TEMP_FOLDER:
                waitForAccess(mWriteAccessLatch);
                fileName = "tmp_folder";
                break;
			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}

		ContentValues initvalues;
		if (values != null) {
			initvalues = new ContentValues(values);
		} else {
			initvalues = new ContentValues();
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int ret = 0;
		try {
			// Any exception here is swallowed and the call returns 0.
			ret = db.update(fileName, initvalues, selection, selectionArgs);
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * A null observer notifies every observer on the URI, including cursors that query registered
	 * with setNotificationUri; none of the write methods here call it.
	 */
	public void notifyChange(Uri uri){
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
