/*
 * Keeps a table of pending upload tasks ("hc_upload_table") on top of DbHelper, each row holding
 * user, device, file path and destination. Reads run right away on the calling thread and return a
 * filled list. Inserts, updates and deletes are queued on one background thread, so they run one
 * at a time in the order they were asked for. A read made just after addTask or removeTask can run
 * before that queued write, so it may not see the change yet.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbManager {
    /**
     * When true, readHcUploadTasks logs its entry; the other log calls do not check it.
     */
    private final static boolean	DBG	  = true ;
    private final static String	    TAG	  = "DbManager";

    private DbHelper
                   mDbHelper;
    /**
     * Single worker thread, so a later addTask, removeTask or cleanAll never overlaps or overtakes
     * an earlier one.
     */
    private ExecutorService
                   mDbWriteExecutor;

    public DbManager(Context context) {
        mDbHelper = new DbHelper(context);
        // All database write operations run on a single thread.
        mDbWriteExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns the new row id, or -1 when SQLite reports an insert error; addTask checks for that
     * negative value.
     */
    private long insert(String table, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.insert(table, null, values);
    }

    /**
     * Returns an open Cursor, and the caller must close it.
     */
    private Cursor query(String table, String[] columns, String selection,
                         String[] selectionArgs, String groupBy, String having,
                         String orderBy) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy);
        return cursor;
    }

    private int update(String table, ContentValues values, String whereClause,
                       String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Returns the number of rows changed, which addTask treats as a failure when it is 0.
        return db.update(table, values, whereClause, whereArgs);
    }

    private int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.delete(table, whereClause, whereArgs);
    }

    /*
     * Reads the HomeCloud upload tasks stored for the given folder
     * (user, device and destination).
     */
    public ArrayList<UploadTask> readHcUploadTasks(HcFolder hcFolder) {
        if (DBG) Log.d(TAG, "....readHcUploadTasks");

        ArrayList<UploadTask>
                tasksList = new ArrayList<UploadTask>();

        String selection = "(user_id=?) AND (device_id=?) AND (dest_path=?)";
        String[] selectionArgs = {hcFolder.getOwnerId(), hcFolder.getDeviceId(), hcFolder.getFolderId()};
        Cursor cur = query("hc_upload_table", ConstantValues.COLS_HC_UPLOAD, selection, selectionArgs, null, null, null );

        if(cur != null) {
            while (cur.moveToNext()) {
                // Reads column index 3 of ConstantValues.COLS_HC_UPLOAD as the file path; the two
                // arrays must keep that position in step.
                String filePath = cur.getString(3);
                Log.d(TAG, "readHcUploadTasks() add Task, path = " + filePath);
                // Every task is rebuilt with the caller's folder and the fixed source "homecloud",
                // not from the row's other columns.
                tasksList.add(new UploadTask(hcFolder, filePath, "homecloud"));
            }
            cur.close();
        }
        return tasksList;
    }

    /**
     * Inserts or updates a row keyed on file path alone: if any row already has this path, the row
     * is moved to the new folder, so one path maps to at most one destination.
     */
    public void addTask(final HcFolder folder, final String filePath) {
        mDbWriteExecutor.execute(new Runnable() {
            public void run() {
                String selection = "(file_path = ?)";
                String[] selectionArgs = {filePath};
                Cursor cur = query("hc_upload_table", ConstantValues.COLS_HC_UPLOAD,selection, selectionArgs, null, null, null );

                // The check and the write both run on the single writer thread, so two addTask
                // calls for one path cannot both insert.
                boolean bExist = false;
                if(cur!=null) {
                    if (cur.moveToNext()) {
                        bExist = true;
                    }
                    cur.close();
                }

                ContentValues values = new ContentValues();
                values.put("user_id", folder.getOwnerId());
                values.put("device_id", folder.getDeviceId());
                values.put("file_path", filePath);
                values.put("dest_path", folder.getFolderId());

                if (bExist) {
                    Log.d(TAG, "addTask(), by update, path = " + filePath);
                    // Uses the same path filter as the lookup, so every row with this path gets
                    // the new owner, device and folder.
                    int d = update("hc_upload_table", values, selection, selectionArgs);
                    if (d == 0) {
                        Log.e(TAG, "addTask(),update db fail");
                    }
                } else {
                    Log.d(TAG, "addTask(), by insert, path = " + filePath);
                    long d = insert("hc_upload_table", values);
                    if (d < 0) {
                        Log.e(TAG, "addTask(),insert db fail");
                    }
                }
            }
        });
    }

    /**
     * Deletes by file path only, so the task's folder plays no part and every row with that path
     * goes.
     */
    public void removeTask(final UploadTask task) {
        mDbWriteExecutor.execute(new Runnable() {
            public void run() {
                String selection = "(file_path=?)";
                String[] selectionArgs = {task.getFilePath()};
                int lines = delete("hc_upload_table", selection, selectionArgs);
                Log.d(TAG, "removeTask(), path=" + task.getFilePath() + "lines=" + lines);
            }
        });
    }

    public void cleanAll() {
        mDbWriteExecutor.execute(new Runnable() {
            public void run() {
                Log.d(TAG, "cleanAll");
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.execSQL("DELETE FROM hc_upload_table");
            }
        });
    }
}
