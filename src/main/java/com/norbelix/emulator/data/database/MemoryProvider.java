/*
 * Exposes the storage table of memory.db as a ContentProvider with one URI pattern, the table URI
 * from StorageContract, matched as code 100. Each data operation first sleeps 30 ms, matches the
 * URI and runs against the database from MemoryDatabaseHelper. Writes notify observers of the
 * table URI under the rules noted on each method. An unmatched URI is logged through
 * AnalyticsHelper and raised as UnsupportedOperationException. The helper is built in onCreate,
 * which the platform calls before these methods.
 */
package com.norbelix.emulator.data.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.norbelix.emulator.util.AnalyticsHelper;

public class MemoryProvider extends ContentProvider {
  private final String TAG = "MemoryHelper";

  private static final UriMatcher URI_MATCHER = buildUriMatcher();
  private MemoryDatabaseHelper databaseHelper;

  private static UriMatcher buildUriMatcher() {
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    String authority = StorageContract.CONTENT_URI.getAuthority();
    // Only the exact path storage under the authority matches; an id-suffixed path such as
    // storage/5 yields NO_MATCH and is rejected.
    matcher.addURI(authority, StorageContract.Storage.TABLE, 100);

    return matcher;
  }

  // Sleeps 30 ms before each database access.
  private void pause() {
    try {
      Thread.sleep(30);
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * Inserts all values in one transaction and returns how many got a row id. A failed insert
   * returns -1 and is skipped without aborting the batch, so three values with one failure return
   * 2.
   */
  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    pause();
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    switch (URI_MATCHER.match(uri)) {
      case 100:
        int count = 0;
        db.beginTransaction();
        try {
          for (ContentValues value : values) {
            long id = db.insert(StorageContract.Storage.TABLE, null, value);
            if (id != -1) {
              count++;
            }
          }
          // Marking success makes endTransaction commit the good inserts; if an exception escapes
          // the loop, endTransaction rolls the whole batch back.
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // Observers are notified even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
      default:
        AnalyticsHelper.logCrash(TAG, Log.INFO, "bulkInsert()", "Unknown uri: " + uri);
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  /**
   * Returns the number of deleted rows; a null selection deletes every row.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    pause();
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    switch (URI_MATCHER.match(uri)) {
      case 100:
        int deleted = db.delete(StorageContract.Storage.TABLE, selection, selectionArgs);
        // Notifies when any row was removed, and also for a null selection even if the table was
        // already empty.
        if (selection == null || deleted != 0) {
          getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleted;

      default:
        AnalyticsHelper.logCrash(TAG, Log.INFO, "delete()", "Unknown uri: " + uri);
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  /**
   * Touches no database, so it skips the pause.
   */
  @Override
  public String getType(Uri uri) {
    switch (URI_MATCHER.match(uri)) {
      case 100:
        return StorageContract.Storage.CONTENT_TYPE;
      default:
        AnalyticsHelper.logCrash(TAG, Log.INFO, "getType()", "Unknown uri: " + uri);
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    pause();
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    switch (URI_MATCHER.match(uri)) {
      case 100:
        long id = db.insert(StorageContract.Storage.TABLE, null, values);
        // AUTOINCREMENT ids start at 1, so a positive id is a stored row, while -1 marks a failed
        // insert and becomes an SQLException.
        if (id > 0) {
          Uri returnUri = StorageContract.Storage.buildUri(id);
          getContext().getContentResolver().notifyChange(uri, null);
          return returnUri;
        } else {
          AnalyticsHelper.logCrash(TAG, Log.INFO, "insert()", "Failed to insert row into " + uri);
          throw new SQLException("Failed to insert row into " + uri);
        }
      default:
        AnalyticsHelper.logCrash(TAG, Log.INFO, "insert()", "Unknown uri: " + uri);
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  /**
   * Only builds the helper; SQLiteOpenHelper opens or creates the file on the first
   * getReadableDatabase or getWritableDatabase call.
   */
  @Override
  public boolean onCreate() {
    databaseHelper = new MemoryDatabaseHelper(getContext());

    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    pause();
    // Unlike the write methods, query matches the URI before opening the database.
    switch (URI_MATCHER.match(uri)) {
      case 100:
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.query(StorageContract.Storage.TABLE, projection, selection, selectionArgs,
            null, null, sortOrder);

        // Ties the cursor to the table URI so notifyChange from the write methods reaches its
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
      default:
        AnalyticsHelper.logCrash(TAG, Log.INFO, "query()", "Unknown uri: " + uri);
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  /**
   * Returns the number of changed rows and notifies only when it is nonzero; a null selection
   * updates every row.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    pause();
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    switch (URI_MATCHER.match(uri)) {
      case 100:
        int updated = db.update(StorageContract.Storage.TABLE, values, selection, selectionArgs);
        if (updated != 0) {
          getContext().getContentResolver().notifyChange(uri, null);
        }
        return updated;
      default:
        AnalyticsHelper.logCrash(TAG, Log.INFO, "update()", "Unknown uri: " + uri);
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }
}
