/*
 * Creates and maintains the SQLite database behind the transfer services: one shared cache table,
 * plus a task or resume table and a task group table for each cloud handler. SQLiteOpenHelper runs
 * onCreate the first time the database is opened, and it runs onUpgrade or onDowngrade when the
 * stored version differs from 9. Both of those drop every table in getTableList and then call
 * onCreate, so any version change discards all saved rows instead of migrating them. After a
 * version change, deleteAllFileInCacheDB runs once in dropAllTable and again in onCreate, because
 * the cache table has just been dropped.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper  extends SQLiteOpenHelper {
    private static final String TAG = "SQLiteOpenHelper";
    private static final boolean DBG = MgrLog.DBG;

    /**
     * The file name and the version are both tied to 9. Changing only the version wipes and
     * rebuilds this file through onUpgrade or onDowngrade, while changing the name opens a
     * separate database file and leaves the old file on disk untouched.
     */
    public DBHelper(Context ctx) {
        super(ctx, "download_db_9",
                null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Check whether the cache table already exists.
        boolean isExist = isExistTable(db, "download_and_upload_cache_table");
        Log.d(TAG, "onCreate isExist:" + isExist);
        // deleteAllFileInCacheDB runs only when the cache table is missing, which is the case for
        // a brand-new database and right after dropAllTable. The check must run before the CREATE
        // below, because once the table exists it can no longer tell a fresh database apart.
        if(!isExist) {
            DownloadAndUploadCache.getCacheInstance().deleteAllFileInCacheDB();
        }
        
        // Every CREATE in this method uses if not exists, so running onCreate on a database that
        // already has some tables adds only the missing ones and leaves existing schemas
        // unchanged. SQLite assigns types by affinity: long integer contains INT and stores
        // integers, and success gets numeric affinity because SQLite has no boolean type.
        String sql = "Create table if not exists download_and_upload_cache_table" +
                "(" +
                "_id integer primary key autoincrement," +
                "url_src text," +
                "file_path text," +
                "file_size long integer," +
                "request_counter integer," +
                "last_modify_date text," +
                "storage_type integer," +
                "_index text," +
                "success boolean," +
                "file_name text," +
                "dest_path text," +
                "file_md5 text " +
                ");";
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement here throws,
        // none of the tables from this call are kept.
        db.execSQL(sql);
        // skydrive_task_table names its key column task_uuid, while the other task and resume
        // tables use task_id. Its columns carry a task_ prefix, unlike the resume tables, so
        // readers must use each table's own column names.
        sql = "Create table if not exists skydrive_task_table(" +
                "_id integer primary key autoincrement," +
                "task_uuid text," +
                "task_state integer," +
                "task_type integer," +
                "task_directory integer," +
                "task_file_scr_path text," +
                "task_file_tmp_path text," +  
                "task_file_parent_path text," +  
                "task_file_dst_path text," +  
                "task_file_size long integer," +
                "task_file_name text," + 
                "task_file_id text," + 
                "task_group_uuid text," + 
                "task_msg_id text," + 
                "task_progress long integer " + 
                ");";
        db.execSQL(sql);
        // Seven-column group layout, identical in every task group table created here. Task rows
        // carry a task_group_uuid column alongside this table's group_uuid, but no foreign key is
        // declared, so SQLite enforces no link between them.
        sql = "Create table if not exists skydrive_task_group_table(" +
                "_id integer primary key autoincrement," +
                "group_uuid text," +    
                "group_token text," + 
                "group_file_size long integer," +  
                "group_app_name text," + 
                "group_app_type integer," + 
                "group_account_name text " + 
                ");";
        db.execSQL(sql);
        
        // Uses the unprefixed file_ columns and the directory column shared by every resume table,
        // and adds task_uploadid and task_offset. task_offset has integer affinity, so it holds
        // values up to 64 bits.
        sql = "Create table if not exists dropbox_resume_table(" +
                "_id integer primary key autoincrement," +
                "task_id text," +
                "task_state integer," +
                "task_type integer," +
                "directory integer," +
                "file_scr_path text," +
                "file_tmp_path text," +  
                "file_parent_path text," +  
                "file_dst_path text," +  
                "file_size long integer," +
                "file_name text," + 
                "file_id text," + 
                "task_group_uuid text," + 
                "task_msg_id text," + 
                "task_progress long integer," + 
                "task_uploadid text," + 
                "task_offset long integer" + 
                ");";
        db.execSQL(sql);
        // Same seven-column group layout as skydrive_task_group_table.
        sql = "Create table if not exists dropbox_task_group_table(" +
                "_id integer primary key autoincrement," +
                "group_uuid text," +    
                "group_token text," + 
                "group_file_size long integer," +  
                "group_app_name text," + 
                "group_app_type integer," + 
                "group_account_name text " + 
                ");";
        db.execSQL(sql);
        
        // Follows the task_-prefixed layout of skydrive_task_table, but keys tasks by task_id and
        // adds task_attribute, file_check_sum and translation_id.
        sql = "Create table if not exists asuswebstorage_task_table(" +
                "_id integer primary key autoincrement," +
                "task_id text," +
                "task_state integer," +
                "task_type integer," +
                "task_directory integer," +
                "task_file_scr_path text," +
                "task_file_tmp_path text," +  
                "task_file_parent_path text," +  
                "task_file_dst_path text," +  
                "task_file_size long integer," +
                "task_file_name text," + 
                "task_file_id text," + 
                "task_group_uuid text," + 
                "task_msg_id text," + 
                "task_progress long integer," + 
                "task_attribute text," + 
                "file_check_sum text," +
                "translation_id text " +
                ");";
        db.execSQL(sql);
        sql = "Create table if not exists asuswebstorage_task_group_table(" +
                "_id integer primary key autoincrement," +
                "group_uuid text," +    
                "group_token text," + 
                "group_file_size long integer," +  
                "group_app_name text," + 
                "group_app_type integer," + 
                "group_account_name text " + 
                ");";
        db.execSQL(sql);
        
        // Matches asuswebstorage_task_table column for column, plus task_device_id placed before
        // file_check_sum.
        sql = "Create table if not exists homecloud_task_table(" +
                "_id integer primary key autoincrement," +
                "task_id text," +
                "task_state integer," +
                "task_type integer," +
                "task_directory integer," +
                "task_file_scr_path text," +
                "task_file_tmp_path text," +  
                "task_file_parent_path text," +  
                "task_file_dst_path text," +  
                "task_file_size long integer," +
                "task_file_name text," + 
                "task_file_id text," + 
                "task_group_uuid text," + 
                "task_msg_id text," + 
                "task_progress long integer," + 
                "task_attribute text," + 
                "task_device_id text," +
                "file_check_sum text," +
                "translation_id text " +
                ");";
        db.execSQL(sql);
        sql = "Create table if not exists homecloud_task_group_table(" +
                "_id integer primary key autoincrement," +
                "group_uuid text," +    
                "group_token text," + 
                "group_file_size long integer," +  
                "group_app_name text," + 
                "group_app_type integer," + 
                "group_account_name text " + 
                ");";
        db.execSQL(sql);
        
        // The shared resume layout plus task_upload_url; aucloud_resume_table and
        // yandex_resume_table repeat it exactly.
        sql = "Create table if not exists googledrive_resume_table(" +
                "_id integer primary key autoincrement," +
                "task_id text," +
                "task_state integer," +
                "task_type integer," +
                "directory integer," +
                "file_scr_path text," +
                "file_tmp_path text," +  
                "file_parent_path text," +  
                "file_dst_path text," +  
                "file_size long integer," +
                "file_name text," + 
                "file_id text," + 
                "task_group_uuid text," + 
                "task_msg_id text," + 
                "task_progress long integer," + 
                "task_upload_url text " +
                ");";
        db.execSQL(sql);
        // The prefix google_ differs from googledrive_ on the resume table above, so code must use
        // each exact name, as getTableList does.
        sql = "Create table if not exists google_task_group_table(" +
                "_id integer primary key autoincrement," +
                "group_uuid text," +    
                "group_token text," + 
                "group_file_size long integer," +  
                "group_app_name text," + 
                "group_app_type integer," + 
                "group_account_name text " + 
                ");";
        db.execSQL(sql);

        // The googledrive_resume_table layout with an extra file_md5 column.
        sql = "Create table if not exists baidupcs_resume_table(" +
                "_id integer primary key autoincrement," +
                "task_id text," +
                "task_state integer," +
                "task_type integer," +
                "directory integer," +
                "file_scr_path text," +
                "file_tmp_path text," +  
                "file_parent_path text," +  
                "file_dst_path text," +  
                "file_size long integer," +
                "file_name text," + 
                "file_id text," + 
                "task_group_uuid text," + 
                "task_msg_id text," + 
                "task_progress long integer," + 
                "task_upload_url text," + 
                "file_md5 text " +
                ");";
        db.execSQL(sql);
        sql = "Create table if not exists baidupcs_task_group_table(" +
                "_id integer primary key autoincrement," +
                "group_uuid text," +    
                "group_token text," + 
                "group_file_size long integer," +  
                "group_app_name text," + 
                "group_app_type integer," + 
                "group_account_name text " + 
                ");";
        db.execSQL(sql);
        
        // Same columns as googledrive_resume_table.
        sql = "Create table if not exists aucloud_resume_table(" +
                "_id integer primary key autoincrement," +
                "task_id text," +
                "task_state integer," +
                "task_type integer," +
                "directory integer," +
                "file_scr_path text," +
                "file_tmp_path text," +  
                "file_parent_path text," +  
                "file_dst_path text," +  
                "file_size long integer," +
                "file_name text," + 
                "file_id text," + 
                "task_group_uuid text," + 
                "task_msg_id text," + 
                "task_progress long integer," + 
                "task_upload_url text " +
                ");";
        db.execSQL(sql);
        sql = "Create table if not exists aucloud_task_group_table(" +
                "_id integer primary key autoincrement," +
                "group_uuid text," +    
                "group_token text," + 
                "group_file_size long integer," +  
                "group_app_name text," + 
                "group_app_type integer," + 
                "group_account_name text " + 
                ");";
        db.execSQL(sql);
        
        // Same columns as googledrive_resume_table. Together with the group table below, this
        // completes the seventeen tables that getTableList must list in full.
        sql = "Create table if not exists yandex_resume_table(" +
                "_id integer primary key autoincrement," +
                "task_id text," +
                "task_state integer," +
                "task_type integer," +
                "directory integer," +
                "file_scr_path text," +
                "file_tmp_path text," +  
                "file_parent_path text," +  
                "file_dst_path text," +  
                "file_size long integer," +
                "file_name text," + 
                "file_id text," + 
                "task_group_uuid text," + 
                "task_msg_id text," + 
                "task_progress long integer," + 
                "task_upload_url text " +
                ");";
        db.execSQL(sql);
        sql = "Create table if not exists yandex_task_group_table(" +
                "_id integer primary key autoincrement," +
                "group_uuid text," +    
                "group_token text," + 
                "group_file_size long integer," +  
                "group_app_name text," + 
                "group_app_type integer," + 
                "group_account_name text " + 
                ");";
        db.execSQL(sql);
    }
    
    /**
     * Looks the name up in sqlite_master after trimming surrounding spaces, so "
     * yandex_resume_table " still finds the table. Returns false for a null name, for a count of
     * zero, and when the query throws, since the exception is only logged; a false result can
     * therefore also mean the lookup failed.
     */
    public boolean isExistTable(SQLiteDatabase db, String tableName) {
        Log.d(TAG, "tabbleIsExist tableName:" + tableName);
        boolean result = false;
        if (tableName == null) {
            return false;
        } 
        try {
            String sql = "select count(*) as c from Sqlite_master  where type ='table'" +
                    " and name =? ";
            Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() });
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "tabbleIsExist Exception:" + e.toString());
        }
        return result;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs when the stored version is below 9. Nothing is migrated: every listed table is
        // dropped and rebuilt empty, so saved tasks and groups are lost.
        if(DBG) {
            Log.d(TAG, "onUpgrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        }
        dropAllTable(db);
        onCreate(db);
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(DBG) {
            Log.d(TAG, "onDowngrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        }
        dropAllTable(db);
        onCreate(db);
    }
    
    /**
     * Calls deleteAllFileInCacheDB before the drops, then drops each table named by getTableList;
     * IF EXISTS lets the loop pass over tables that were never created. A table created in
     * onCreate but absent from getTableList would survive, and because onCreate uses if not
     * exists, it would keep its old schema.
     */
    private void dropAllTable(SQLiteDatabase db) {
        DownloadAndUploadCache.getCacheInstance().deleteAllFileInCacheDB();
        ArrayList<String> mTableList = getTableList();
        if(DBG) {
            Log.d(TAG, "dropAllTable mTableList.size():" + mTableList.size());
        }
        for(int i = 0; i < mTableList.size() ; i++) {
            String tableName = mTableList.get(i);
            if(DBG) {
                if(DBG) {
                    Log.d(TAG, "dropAllTable tableName:" + tableName);
                }
            }
            String mysql = " DROP TABLE IF EXISTS " + tableName;
            db.execSQL(mysql);
        }
    }
    
    /**
     * Must name all seventeen tables that onCreate creates. The order does not matter, since no
     * foreign keys tie one table to another.
     */
    private ArrayList<String> getTableList() {
        ArrayList<String> mTableList = new ArrayList<String>();
        mTableList.add("download_and_upload_cache_table");
        mTableList.add("skydrive_task_group_table");
        mTableList.add("skydrive_task_table");
        mTableList.add("dropbox_resume_table");
        mTableList.add("dropbox_task_group_table");
        mTableList.add("asuswebstorage_task_table");
        mTableList.add("asuswebstorage_task_group_table");
        mTableList.add("homecloud_task_table");
        mTableList.add("homecloud_task_group_table");
        mTableList.add("googledrive_resume_table");
        mTableList.add("google_task_group_table");
        mTableList.add("baidupcs_resume_table");
        mTableList.add("baidupcs_task_group_table");
        mTableList.add("aucloud_resume_table");
        mTableList.add("aucloud_task_group_table");
        mTableList.add("yandex_resume_table");
        mTableList.add("yandex_task_group_table");
        return mTableList;
    }

}
