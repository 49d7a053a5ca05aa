/*
 * Opens the auto-upload database, which holds a single table of home-cloud upload rows whose
 * column names come from ConstantValues. Any version change, upgrade or downgrade, drops the table
 * and creates it again, so stored rows do not survive a version change.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper
{
  private static final String TAG = "SQLiteOpenHelper";

  public DbHelper(Context context)
  {
    super(context, "autouploud_db", null, 1);
  }

  private void dropAllTable(SQLiteDatabase db)
  {
    String sql = " DROP TABLE IF EXISTS hc_upload_table";
    db.execSQL(sql);
  }

  public void onCreate(SQLiteDatabase db)
  {
    // AUTOINCREMENT on _id means SQLite never reuses the id of a deleted row; the other four
    // columns are plain text.
    String sql = "Create table if not exists " + ConstantValues.HC_UPLOAD_TABLE + "(" + ConstantValues.HC_UPLOAD_ID + " integer primary key" + " autoincrement," + ConstantValues.HC_USER_ID + " text," + ConstantValues.HC_DEVICE_ID + " text," + ConstantValues.HC_FILE_PATH + " text," + ConstantValues.HC_DEST_PATH + " text);";
    db.execSQL(sql);
  }

  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    String message = "onDowngrade oldVersion:" + oldVersion + " newVersion:" + newVersion;
    Log.d("SQLiteOpenHelper", message);
    dropAllTable(db);
    onCreate(db);
  }

  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    String message = "onUpgrade oldVersion:" + oldVersion + " newVersion:" + newVersion;
    Log.d("SQLiteOpenHelper", message);
    dropAllTable(db);
    onCreate(db);
  }
}
