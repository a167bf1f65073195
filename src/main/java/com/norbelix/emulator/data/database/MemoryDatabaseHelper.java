/*
 * Creates and versions the SQLite database memory.db behind the storage table, which holds an
 * autoincrement _id column and a non-null text data column.
 */
package com.norbelix.emulator.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MemoryDatabaseHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "memory.db";
  private static final int VERSION = 1;

  public static final String COLUMN_NAME_DATA = "data";

  public MemoryDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // COLUMN_NAME_DATA is public so callers can build ContentValues and projections with the same
    // column name.
    db.execSQL("CREATE TABLE " + StorageContract.Storage.TABLE + " (" +
        StorageContract.Storage._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
        COLUMN_NAME_DATA + " TEXT NOT NULL )" + ";");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drops the storage table on a version change; this method does not call onCreate to rebuild
    // it.
    db.execSQL("DROP TABLE IF EXISTS " + StorageContract.Storage.TABLE);
  }
}
