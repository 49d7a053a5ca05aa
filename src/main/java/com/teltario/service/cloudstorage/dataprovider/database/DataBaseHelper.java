/*
 * Creates and maintains the provider's SQLite database: a file table, a folder table, four views
 * that join folders to their files, and two scratch tables, tmp_file and tmp_folder, all named
 * through DataBaseConstants. Callers share one process-wide instance from getInstance, which opens
 * data.db on disk; the package-private constructor gives an in-memory database without the
 * statistics step. Any version change, up or down, drops every view and table and reruns onCreate,
 * so stored rows are discarded and a sync is requested for the provider authority. onCreate and
 * the overridden getWritableDatabase cooperate through a flag so that a freshly created, analyzed
 * database is reopened once before use.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DataBaseHelper";

    /**
     * Raising this number makes the next open run onUpgrade, which discards all stored data;
     * lowering it runs onDowngrade, which has the same effect.
     */
    private static final int DATABASE_VERSION = 21;

    private static final String DATABASE_NAME = "data.db";

    /**
     * Lazily built shared instance, guarded by the static synchronized getInstance.
     */
    private static DataBaseHelper sSingleton = null;

    /**
     * True only for the instance built by getInstance; decides whether onCreate runs ANALYZE and
     * schedules the reopen.
     */
    private final boolean mDatabaseOptimizationEnabled;

    /**
     * Set by onCreate after ANALYZE and cleared by the first getWritableDatabase call that sees
     * it; no other method reads it.
     */
    private boolean mReopenDatabase = false;

    private final Context mContext;

    /**
     * Returns the single on-disk helper, creating it on the first call. The context passed on that
     * first call is the one kept for every later caller; contexts passed later are ignored.
     */
    public static synchronized DataBaseHelper getInstance(Context context) {

        if (sSingleton == null) {

            sSingleton = new DataBaseHelper(context, DATABASE_NAME, true);

        }

        return sSingleton;

    }

    /**
     * Passes a null name, which SQLiteOpenHelper treats as an in-memory database that disappears
     * when closed, and turns off the ANALYZE step.
     */
    DataBaseHelper(Context context) {
        this(context, null, false);
    }

    /**
     * Both construction paths end here. SQLiteOpenHelper defers opening until the first
     * get...Database call, so no schema work happens in the constructor.
     */
    private DataBaseHelper(Context context, String name,
                          boolean databaseOptimizationEnabled) {

        super(context, name, null, DATABASE_VERSION);

        mContext = context;
        mDatabaseOptimizationEnabled = databaseOptimizationEnabled;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column definitions for the file table in the order of FileColumns.ALL_COLUMNS. _id is
        // AUTOINCREMENT, so SQLite does not reuse an id after its row is deleted. The string is
        // reused below as the start of tmp_file's definition, so a column added here also appears
        // in tmp_file.
        String fileTableColumns = DataBaseConstants.FileColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                DataBaseConstants.FileColumns.CLOUD_ID + " TEXT," +
                DataBaseConstants.FileColumns.NAME + " TEXT," +
                DataBaseConstants.FileColumns.MIMETYPE + " INTEGER," +
                DataBaseConstants.FileColumns.MIMETYPE_DETAIL + " TEXT," +
                DataBaseConstants.FileColumns.URL_EXPIRED_TIME + " INTEGER," +
                DataBaseConstants.FileColumns.FOLDERID + " INTEGER REFERENCES [Folder]([" + DataBaseConstants.FolderColumns._ID + "])," +
                DataBaseConstants.FileColumns.THUMBNAIL + " TEXT," +
                DataBaseConstants.FileColumns.THUMBNAIL_URI + " TEXT," +
                DataBaseConstants.FileColumns.RAWFILE + " TEXT," +
                DataBaseConstants.FileColumns.RAWFILE_WIDTH + " INTEGER," +
                DataBaseConstants.FileColumns.RAWFILE_HEIGHT + " INTEGER," +
                DataBaseConstants.FileColumns.RAWFILE_URI + " TEXT," +
                DataBaseConstants.FileColumns.LINK_URI + " TEXT," +
                DataBaseConstants.FileColumns.DURATION + " INTEGER," +
                DataBaseConstants.FileColumns.ARTIST + " TEXT," +
                DataBaseConstants.FileColumns.TRACK_NAME + " TEXT," +
                DataBaseConstants.FileColumns.ALBUM + " TEXT," +
                DataBaseConstants.FileColumns.SIZE + " INTEGER," +
                DataBaseConstants.FileColumns.CAMERA_MAKE + " INTEGER," +
                DataBaseConstants.FileColumns.CAMERA_MODEL + " INTEGER," +
                DataBaseConstants.FileColumns.LOCATION_LATITUDE + " INTEGER," +
                DataBaseConstants.FileColumns.LOCATION_LONGITUDE + " INTEGER," +
                DataBaseConstants.FileColumns.LOCATION_ALTITUDE + " INTEGER," +
                DataBaseConstants.FileColumns.LAST_TIME + " INTEGER," +
                DataBaseConstants.FileColumns.CREATE_TIME + " INTEGER," +
                DataBaseConstants.FileColumns.VERIFY + " TEXT," +
                DataBaseConstants.FileColumns.SYNC_STATUS + " INTEGER," +
                DataBaseConstants.FileColumns.EXT + " TEXT";


        // Folder table definition, reused unchanged for tmp_folder; upperid is a plain INTEGER
        // with no declared reference.
        String folderTableColumns = DataBaseConstants.FolderColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                DataBaseConstants.FolderColumns.CLOUD_ID + " TEXT," +
                DataBaseConstants.FolderColumns.CLOUD_TYPE + " INTEGER," +
                DataBaseConstants.FolderColumns.NAME + " TEXT," +
                DataBaseConstants.FolderColumns.USER_ID + " TEXT," +
                DataBaseConstants.FolderColumns.PATH + " TEXT," +
                DataBaseConstants.FolderColumns.HASFILE + " INTEGER," +
                DataBaseConstants.FolderColumns.UPERID + " INTEGER," +
                DataBaseConstants.FolderColumns.LAST_TIME + " INTEGER," +
                DataBaseConstants.FolderColumns.CREATE_TIME + " INTEGER," +
                DataBaseConstants.FolderColumns.COVER_CLOUD_ID + " TEXT," +
                DataBaseConstants.FolderColumns.EXT + " TEXT";

        // Select for view_file. It starts from folder and left-joins file on file.folderid =
        // folder._id, so a folder with no files still yields one row with all file columns null,
        // and a folder with three files yields three rows. Folder columns that share a name with a
        // file column are renamed with the BaseViewColumns aliases, so the result has no duplicate
        // names.
        String viewSelect_general = "select file.[" + BaseColumns._ID +
                "], file.[" + DataBaseConstants.FileColumns.CLOUD_ID +
                "], file.[" + DataBaseConstants.FileColumns.NAME +
                "], file.[" + DataBaseConstants.FileColumns.MIMETYPE +
                "], file.[" + DataBaseConstants.FileColumns.MIMETYPE_DETAIL +
                "], file.[" + DataBaseConstants.FileColumns.THUMBNAIL +
                "], file.[" + DataBaseConstants.FileColumns.THUMBNAIL_URI +
                "], file.[" + DataBaseConstants.FileColumns.RAWFILE +
                "], file.[" + DataBaseConstants.FileColumns.RAWFILE_WIDTH +
                "], file.[" + DataBaseConstants.FileColumns.RAWFILE_HEIGHT +
                "], file.[" + DataBaseConstants.FileColumns.RAWFILE_URI +
                "], file.[" + DataBaseConstants.FileColumns.LINK_URI +
                "], file.[" + DataBaseConstants.FileColumns.DURATION +
                "], file.[" + DataBaseConstants.FileColumns.ARTIST +
                "], file.[" + DataBaseConstants.FileColumns.TRACK_NAME +
                "], file.[" + DataBaseConstants.FileColumns.ALBUM +
                "], file.[" + DataBaseConstants.FileColumns.SIZE +
                "], file.[" + DataBaseConstants.FileColumns.LAST_TIME +
                "], file.[" + DataBaseConstants.FileColumns.CREATE_TIME +
                "], file.[" + DataBaseConstants.FileColumns.VERIFY +
                "], file.[" + DataBaseConstants.FileColumns.SYNC_STATUS +
                "], file.[" + DataBaseConstants.FileColumns.EXT +
                "], folder.[" + BaseColumns._ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_ID +
                ", folder.[" + DataBaseConstants.FolderColumns.CLOUD_ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_CLOUD_ID +
                ", folder.[" + DataBaseConstants.FolderColumns.CLOUD_TYPE +
                "], folder.[" + DataBaseConstants.FolderColumns.NAME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_NAME +
                ", folder.[" + DataBaseConstants.FolderColumns.USER_ID +
                "], folder.[" + DataBaseConstants.FolderColumns.PATH +
                "], folder.[" + DataBaseConstants.FolderColumns.HASFILE +
                "], folder.[" + DataBaseConstants.FolderColumns.LAST_TIME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_LAST_TIME +
                ", folder.[" + DataBaseConstants.FolderColumns.CREATE_TIME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_CREATE_TIME +
                ", folder.[" + DataBaseConstants.FolderColumns.COVER_CLOUD_ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_COVER_ID +
                " from " + DataBaseConstants.Tables.FOLDER + " left join " + DataBaseConstants.Tables.FILE + " on folder.[" + DataBaseConstants.FolderColumns._ID + "]=file.[" + DataBaseConstants.FileColumns.FOLDERID + "]";


        // Same join restricted to one mimetype: String.format substitutes the int 1 for %s,
        // producing where file.[mimetype]=1. The filter tests a file column, so the null rows that
        // the left join produces for empty folders fail it and are dropped; this view returns only
        // folders that contain a matching file.
        String viewSelect_image = String.format("select file.[" + BaseColumns._ID +
                        "], file.[" + DataBaseConstants.FileColumns.CLOUD_ID +
                        "], file.[" + DataBaseConstants.FileColumns.NAME +
                        "], file.[" + DataBaseConstants.FileColumns.MIMETYPE +
                        "], file.[" + DataBaseConstants.FileColumns.MIMETYPE_DETAIL +
                        "], file.[" + DataBaseConstants.FileColumns.THUMBNAIL +
                        "], file.[" + DataBaseConstants.FileColumns.THUMBNAIL_URI +
                        "], file.[" + DataBaseConstants.FileColumns.RAWFILE +
                        "], file.[" + DataBaseConstants.FileColumns.RAWFILE_WIDTH +
                        "], file.[" + DataBaseConstants.FileColumns.RAWFILE_HEIGHT +
                        "], file.[" + DataBaseConstants.FileColumns.RAWFILE_URI +
                        "], file.[" + DataBaseConstants.FileColumns.LINK_URI +
                        "], file.[" + DataBaseConstants.FileColumns.SIZE +
                        "], file.[" + DataBaseConstants.FileColumns.CAMERA_MAKE +
                        "], file.[" + DataBaseConstants.FileColumns.CAMERA_MODEL +
                        "], file.[" + DataBaseConstants.FileColumns.LOCATION_LATITUDE +
                        "], file.[" + DataBaseConstants.FileColumns.LOCATION_LONGITUDE +
                        "], file.[" + DataBaseConstants.FileColumns.LOCATION_ALTITUDE +
                        "], file.[" + DataBaseConstants.FileColumns.LAST_TIME +
                        "], file.[" + DataBaseConstants.FileColumns.CREATE_TIME +
                        "], file.[" + DataBaseConstants.FileColumns.VERIFY +
                        "], file.[" + DataBaseConstants.FileColumns.SYNC_STATUS +
                        "], file.[" + DataBaseConstants.FileColumns.EXT +
                        "], folder.[" + BaseColumns._ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_ID +
                        ", folder.[" + DataBaseConstants.FolderColumns.CLOUD_ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_CLOUD_ID +
                        ", folder.[" + DataBaseConstants.FolderColumns.CLOUD_TYPE +
                        "], folder.[" + DataBaseConstants.FolderColumns.NAME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_NAME +
                        ", folder.[" + DataBaseConstants.FolderColumns.USER_ID +
                        "], folder.[" + DataBaseConstants.FolderColumns.PATH +
                        "], folder.[" + DataBaseConstants.FolderColumns.HASFILE +
                        "], folder.[" + DataBaseConstants.FolderColumns.LAST_TIME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_LAST_TIME +
                        ", folder.[" + DataBaseConstants.FolderColumns.CREATE_TIME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_CREATE_TIME +
                        ", folder.[" + DataBaseConstants.FolderColumns.COVER_CLOUD_ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_COVER_ID +
                        " from " + DataBaseConstants.Tables.FOLDER + " left join " + DataBaseConstants.Tables.FILE +
                        " on folder.[" + DataBaseConstants.FolderColumns._ID + "]=file.[" + DataBaseConstants.FileColumns.FOLDERID +
                        "] where file.[" + DataBaseConstants.FileColumns.MIMETYPE + "]=%s", 1
        );

        // Video variant: the camera, location, width and height columns are replaced by duration
        // and track metadata, with a filter value of 2.
        String viewSelect_video = String.format("select file.[" + BaseColumns._ID +
                        "], file.[" + DataBaseConstants.FileColumns.CLOUD_ID +
                        "], file.[" + DataBaseConstants.FileColumns.NAME +
                        "], file.[" + DataBaseConstants.FileColumns.MIMETYPE +
                        "], file.[" + DataBaseConstants.FileColumns.MIMETYPE_DETAIL +
                        "], file.[" + DataBaseConstants.FileColumns.THUMBNAIL +
                        "], file.[" + DataBaseConstants.FileColumns.THUMBNAIL_URI +
                        "], file.[" + DataBaseConstants.FileColumns.RAWFILE +
                        "], file.[" + DataBaseConstants.FileColumns.RAWFILE_URI +
                        "], file.[" + DataBaseConstants.FileColumns.LINK_URI +
                        "], file.[" + DataBaseConstants.FileColumns.DURATION +
                        "], file.[" + DataBaseConstants.FileColumns.ARTIST +
                        "], file.[" + DataBaseConstants.FileColumns.TRACK_NAME +
                        "], file.[" + DataBaseConstants.FileColumns.ALBUM +
                        "], file.[" + DataBaseConstants.FileColumns.SIZE +
                        "], file.[" + DataBaseConstants.FileColumns.LAST_TIME +
                        "], file.[" + DataBaseConstants.FileColumns.CREATE_TIME +
                        "], file.[" + DataBaseConstants.FileColumns.VERIFY +
                        "], file.[" + DataBaseConstants.FileColumns.SYNC_STATUS +
                        "], file.[" + DataBaseConstants.FileColumns.EXT +
                        "], folder.[" + BaseColumns._ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_ID +
                        ", folder.[" + DataBaseConstants.FolderColumns.CLOUD_ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_CLOUD_ID +
                        ", folder.[" + DataBaseConstants.FolderColumns.CLOUD_TYPE +
                        "], folder.[" + DataBaseConstants.FolderColumns.NAME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_NAME +
                        ", folder.[" + DataBaseConstants.FolderColumns.USER_ID +
                        "], folder.[" + DataBaseConstants.FolderColumns.PATH +
                        "], folder.[" + DataBaseConstants.FolderColumns.HASFILE +
                        "], folder.[" + DataBaseConstants.FolderColumns.LAST_TIME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_LAST_TIME +
                        ", folder.[" + DataBaseConstants.FolderColumns.CREATE_TIME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_CREATE_TIME +
                        ", folder.[" + DataBaseConstants.FolderColumns.COVER_CLOUD_ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_COVER_ID +
                        " from " + DataBaseConstants.Tables.FOLDER + " left join " + DataBaseConstants.Tables.FILE +
                        " on folder.[" + DataBaseConstants.FolderColumns._ID + "]=file.[" + DataBaseConstants.FileColumns.FOLDERID +
                        "] where file.[" + DataBaseConstants.FileColumns.MIMETYPE + "]=%s", 2
        );

        // Music variant with the same columns as the video select, differing only in the filter
        // value of 4.
        String viewSelect_music = String.format("select file.[" + BaseColumns._ID +
                        "], file.[" + DataBaseConstants.FileColumns.CLOUD_ID +
                        "], file.[" + DataBaseConstants.FileColumns.NAME +
                        "], file.[" + DataBaseConstants.FileColumns.MIMETYPE +
                        "], file.[" + DataBaseConstants.FileColumns.MIMETYPE_DETAIL +
                        "], file.[" + DataBaseConstants.FileColumns.THUMBNAIL +
                        "], file.[" + DataBaseConstants.FileColumns.THUMBNAIL_URI +
                        "], file.[" + DataBaseConstants.FileColumns.RAWFILE +
                        "], file.[" + DataBaseConstants.FileColumns.RAWFILE_URI +
                        "], file.[" + DataBaseConstants.FileColumns.LINK_URI +
                        "], file.[" + DataBaseConstants.FileColumns.DURATION +
                        "], file.[" + DataBaseConstants.FileColumns.ARTIST +
                        "], file.[" + DataBaseConstants.FileColumns.TRACK_NAME +
                        "], file.[" + DataBaseConstants.FileColumns.ALBUM +
                        "], file.[" + DataBaseConstants.FileColumns.SIZE +
                        "], file.[" + DataBaseConstants.FileColumns.LAST_TIME +
                        "], file.[" + DataBaseConstants.FileColumns.CREATE_TIME +
                        "], file.[" + DataBaseConstants.FileColumns.VERIFY +
                        "], file.[" + DataBaseConstants.FileColumns.SYNC_STATUS +
                        "], file.[" + DataBaseConstants.FileColumns.EXT +
                        "], folder.[" + BaseColumns._ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_ID +
                        ", folder.[" + DataBaseConstants.FolderColumns.CLOUD_ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_CLOUD_ID +
                        ", folder.[" + DataBaseConstants.FolderColumns.CLOUD_TYPE +
                        "], folder.[" + DataBaseConstants.FolderColumns.NAME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_NAME +
                        ", folder.[" + DataBaseConstants.FolderColumns.USER_ID +
                        "], folder.[" + DataBaseConstants.FolderColumns.PATH +
                        "], folder.[" + DataBaseConstants.FolderColumns.HASFILE +
                        "], folder.[" + DataBaseConstants.FolderColumns.LAST_TIME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_LAST_TIME +
                        ", folder.[" + DataBaseConstants.FolderColumns.CREATE_TIME + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_CREATE_TIME +
                        ", folder.[" + DataBaseConstants.FolderColumns.COVER_CLOUD_ID + "] as " + DataBaseConstants.BaseViewColumns.FOLDER_COVER_ID +
                        " from " + DataBaseConstants.Tables.FOLDER + " left join " + DataBaseConstants.Tables.FILE +
                        " on folder.[" + DataBaseConstants.FolderColumns._ID + "]=file.[" + DataBaseConstants.FileColumns.FOLDERID +
                        "] where file.[" + DataBaseConstants.FileColumns.MIMETYPE + "]=%s", 4
        );

        // Tables are created before the views that select from them. Every statement uses if not
        // exists, so rerunning onCreate on an existing schema leaves objects that are already
        // present untouched.
        db.execSQL("CREATE TABLE if not exists " + DataBaseConstants.Tables.FILE + " (" + fileTableColumns + ");");
        db.execSQL("CREATE TABLE if not exists " + DataBaseConstants.Tables.FOLDER + " (" + folderTableColumns + ");");
        db.execSQL("CREATE VIEW if not exists " + DataBaseConstants.Views.FILE_ALL + " AS " + viewSelect_general);
        db.execSQL("CREATE VIEW if not exists " + DataBaseConstants.Views.FILES_IMAGE + " AS " + viewSelect_image);
        db.execSQL("CREATE VIEW if not exists " + DataBaseConstants.Views.FILES_VIDEO + " AS " + viewSelect_video);
        db.execSQL("CREATE VIEW if not exists " + DataBaseConstants.Views.FILES_MUSIC + " AS " + viewSelect_music);

        // tmp_file gets every file column followed by ext1 and ext2 as TEXT, matching
        // TempFileColumns.ALL_COLUMNS.
        String tmpFileTableColumns = fileTableColumns +
                "," + DataBaseConstants.TempFileColumns.EXT1 + " TEXT," +
                DataBaseConstants.TempFileColumns.EXT2 + " TEXT";
        String tmpFolderTableColumns = folderTableColumns;

        db.execSQL("CREATE TABLE if not exists " + DataBaseConstants.Tables.TEMP_FILE + " (" + tmpFileTableColumns + ");");
        db.execSQL("CREATE TABLE if not exists " + DataBaseConstants.Tables.TEMP_FOLDER + " (" + tmpFolderTableColumns + ");");

        if (mDatabaseOptimizationEnabled) {
            // Collect query planner statistics; the database is reopened on next
            // access so the statistics take effect.
            db.execSQL("ANALYZE;");
            mReopenDatabase = true;
        }

        // Request a sync for the data provider authority.
        ContentResolver.requestSync(null, "com.teltario.service.cloudstorage.dataprovider", new Bundle());
    }

    /**
     * Replaces SQLiteOpenHelper's default downgrade behaviour, which throws and leaves the
     * database unopened. Here a stored version higher than 21 rebuilds an empty schema instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrade database from version " + oldVersion + " to " + newVersion + ".");

        // Views are dropped before the tables they read from. Each drop uses if exists, so a
        // partly created schema does not make the rebuild fail.
        db.execSQL("DROP VIEW if exists " + DataBaseConstants.Views.FILE_ALL);
        db.execSQL("DROP VIEW if exists " + DataBaseConstants.Views.FILES_IMAGE);
        db.execSQL("DROP VIEW if exists " + DataBaseConstants.Views.FILES_VIDEO);
        db.execSQL("DROP VIEW if exists " + DataBaseConstants.Views.FILES_MUSIC);

        db.execSQL("DROP TABLE if exists " + DataBaseConstants.Tables.FILE);
        db.execSQL("DROP TABLE if exists " + DataBaseConstants.Tables.FOLDER);
        db.execSQL("DROP TABLE if exists " + DataBaseConstants.Tables.TEMP_FILE);
        db.execSQL("DROP TABLE if exists " + DataBaseConstants.Tables.TEMP_FOLDER);

        // Rebuilds the schema at the current version; onCreate also sets the reopen flag for the
        // shared instance and requests a sync, just as on a first install.
        onCreate(db);

    }

    /**
     * No migration is done: from any older version, for example 20 to 21, every view and table is
     * dropped, losing all file, folder and temp rows, and the schema is rebuilt through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrade database from version " + oldVersion + " to " + newVersion + ".");

        // Must list every object onCreate makes. An object left undropped here would keep its old
        // definition, because onCreate skips objects that already exist.
        db.execSQL("DROP VIEW if exists " + DataBaseConstants.Views.FILE_ALL);
        db.execSQL("DROP VIEW if exists " + DataBaseConstants.Views.FILES_IMAGE);
        db.execSQL("DROP VIEW if exists " + DataBaseConstants.Views.FILES_VIDEO);
        db.execSQL("DROP VIEW if exists " + DataBaseConstants.Views.FILES_MUSIC);

        db.execSQL("DROP TABLE if exists " + DataBaseConstants.Tables.FILE);
        db.execSQL("DROP TABLE if exists " + DataBaseConstants.Tables.FOLDER);
        db.execSQL("DROP TABLE if exists " + DataBaseConstants.Tables.TEMP_FILE);
        db.execSQL("DROP TABLE if exists " + DataBaseConstants.Tables.TEMP_FOLDER);

        onCreate(db);
    }

    /**
     * Synchronized so the flag check and the close cannot interleave with another caller of this
     * method. The first call on a new database opens it, which runs onCreate and sets the flag.
     * This call then clears the flag, closes the connection and opens again. The second open finds
     * the database at the current version, so onCreate is not rerun and the flag stays false.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        if (mReopenDatabase) {
            mReopenDatabase = false;
            // Discards the connection onCreate ran on, so the caller receives the newly opened one
            // from the next line.
            close();
            db = super.getWritableDatabase();
        }
        return db;
    }

    /**
     * Deletes every file row, then adds one folder row with _id and cloud_id given as NULL; its
     * other columns stay null and AUTOINCREMENT assigns the next unused id. Existing folder rows
     * and both tmp tables are left as they are, so each folder afterwards appears in view_file
     * once with null file columns. The two statements run without an explicit transaction, so if
     * the insert fails the file rows are already gone.
     */
    public void wipeData() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + DataBaseConstants.Tables.FILE + ";");
        db.execSQL("INSERT INTO " + DataBaseConstants.Tables.FOLDER + " (" + DataBaseConstants.FolderColumns._ID + ", "
                + DataBaseConstants.FolderColumns.CLOUD_ID + ") VALUES(NULL, NULL)");
    }

    /**
     * Closes the open connection before deleting data.db, so the file is not removed under a live
     * handle. The singleton stays usable: the next getWritableDatabase finds no file, creates it
     * through onCreate at version 21 and goes through the one-time reopen again.
     */
    public void deleteDatabase() {
        close();
        mContext.deleteDatabase(DATABASE_NAME);
    }

}
