/*
 * Thin access layer over DBHelper that opens the database on demand and passes insert, query,
 * update and delete straight to SQLiteDatabase. The first call that obtains a database makes
 * SQLiteOpenHelper create or upgrade it through DBHelper. The write methods catch and log
 * exceptions and return a sentinel, -1 for insert and 0 for update and delete, while query lets
 * exceptions propagate.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBProvider {
    private static final String TAG = "DBProvider.java";
    private DBHelper mCacheDbHelper = null;
    
    public DBProvider(Context ctx) {
        mCacheDbHelper = new DBHelper(ctx);
    }
    
    public long insert(String tableName, ContentValues values){
        // Passes a null database, so this form always writes through the helper's writable
        // database.
        return insert(null, tableName, values);
    }
    
    public Cursor query(String table,
            String[] columns,
            String selection,
            String[] selectionArgs,
            String groupBy,
            String having,
            String orderBy){
        // The caller owns the returned Cursor and must close it; exceptions such as an unknown
        // table are not caught here.
        SQLiteDatabase db = mCacheDbHelper.getReadableDatabase();
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    
    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs){
        SQLiteDatabase db = mCacheDbHelper.getWritableDatabase();
        // A caught exception returns 0, the same value as an update that matched no rows, so
        // callers cannot tell the two apart.
        int result = 0;
        try {
            result = db.update(tableName, values, whereClause, whereArgs);
        }catch (Exception e) {
            Log.e(TAG, "update fail:" + e.toString());
        }
        return result;
    }

    public int delete (String tableName, String whereClause, String[] whereArgs){
        SQLiteDatabase db = mCacheDbHelper.getWritableDatabase();
        // As with update, a failure and a delete that matched no rows both return 0.
        int result = 0;
        try {
            result = db.delete(tableName, whereClause, whereArgs);
        }catch (Exception e) {
            Log.e(TAG, "delete fail:" + e.toString());
        }
        return result;
    }
    
    public SQLiteDatabase getWritableDatabase(){
        return mCacheDbHelper.getWritableDatabase();
    }
    
    /**
     * Lets a caller pass a database it already holds; a null database falls back to the writable
     * one. A failed SQLite insert and a caught exception both give -1.
     */
    public long insert(SQLiteDatabase db, String tableName, ContentValues values){
        SQLiteDatabase mDb = db;
        if (mDb == null){
            mDb = getWritableDatabase();
        }
        long result = -1;
        try {
            result = mDb.insert(tableName, null, values);
        }catch (Exception e) {
            Log.e(TAG, "insert error:" + e.toString());
        }
        return result;
    }
}
