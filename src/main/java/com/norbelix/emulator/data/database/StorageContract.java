/*
 * Defines the authority URI, table name, directory MIME type and row URIs shared by the provider,
 * the database helper and callers, so all use the same names.
 */
package com.norbelix.emulator.data.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class StorageContract {
  public static final Uri CONTENT_URI = Uri.parse("content://com.norbelix.emulator");

  public static final class Storage implements BaseColumns {
    public static final String TABLE = "storage";
    /**
     * Directory MIME type, which getType returns for the table URI.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
        "/com.norbelix.emulator/storage";

    public static final Uri CONTENT_URI =
        StorageContract.CONTENT_URI.buildUpon().appendPath(TABLE).build();

    public static Uri buildUri(long id) {
      return ContentUris.withAppendedId(CONTENT_URI, id);
    }
  }
}
