/*
 * Collects static helpers: HTML to Spanned conversion, package version lookups, Gson conversion of
 * Instruction lists, and reads and writes of single memory cells through the storage
 * ContentProvider. A cell is one row whose _id comes from MemoryHelper.rowId and whose data column
 * holds its text. readData queries that row with the column list inherited from MemoryLayout, and
 * writeData overwrites it in place.
 */
package com.norbelix.emulator.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norbelix.emulator.data.database.MemoryDatabaseHelper;
import com.norbelix.emulator.data.database.StorageContract;
import com.norbelix.emulator.memory.MemoryHelper;
import com.norbelix.emulator.instruction.Instruction;

import java.util.ArrayList;

public class AppUtils extends MemoryLayout {
  public static Spanned toSpanned(String html) {
    Spanned spanned;
    // From API 24 the flags overload is used; FROM_HTML_MODE_LEGACY keeps the parsing of the older
    // single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    } else {
      spanned = Html.fromHtml(html);
    }

    return spanned;
  }

  /**
   * Returns an empty string if the package manager cannot find this app's own package.
   */
  public static String getVersionName(Context context) {
    String versionName = "";
    try {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
          .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return versionName;
  }

  /**
   * Returns "ER" for an address that isValidAddress rejects, and "00" when the resolver returns no
   * cursor. Otherwise it returns the data column of the row keyed by the address's row id.
   */
  public static String readData(Context context, String address) {
    String data;
    if (MemoryHelper.isValidAddress(address)) {
      // The row _id comes from MemoryHelper.rowId, not from the raw address text.
      int location = MemoryHelper.rowId(address);
      ContentResolver contentResolver = context.getContentResolver();
      Cursor cursor = contentResolver.query(StorageContract.Storage.CONTENT_URI, STORAGE_COLUMNS,
          "_id = ? ", new String[]{String.valueOf(location)}, null);
      if (cursor != null) {
        cursor.moveToFirst();
        // Index 1 is the data column, since STORAGE_COLUMNS lists _id first and data second.
        data = cursor.getString(1);
        cursor.close();
      } else {
        data = "00";
      }
    } else {
      data = "ER";
    }

    return data;
  }

  /**
   * Writes each Instruction's instruction, opcode and cycles fields; parseInstructions reads the
   * same form back.
   */
  public static String toJson(ArrayList<Instruction> instructions) {
    return new Gson().toJson(instructions);
  }

  /**
   * Overwrites the data column of the row whose _id is MemoryHelper.rowId(address); an UPDATE adds
   * no row, so nothing is stored when that id has no row.
   */
  public static void writeData(Context context, String address, String data) {
    int location = MemoryHelper.rowId(address);
    ContentValues contentValues = new ContentValues();
    contentValues.put(MemoryDatabaseHelper.COLUMN_NAME_DATA, data);
    ContentResolver contentResolver = context.getContentResolver();
    contentResolver.update(StorageContract.Storage.CONTENT_URI,
        contentValues, StorageContract.Storage._ID + " = ?",
        new String[]{String.valueOf(location)});
  }

  /**
   * Returns 0 if the package lookup fails.
   */
  public static int getVersionCode(Context context) {
    int versionCode = 0;
    try {
      PackageManager packageManager = context.getPackageManager();
      versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return versionCode;
  }

  /**
   * The anonymous TypeToken subclass keeps the generic type ArrayList<Instruction>, so Gson builds
   * Instruction objects instead of maps.
   */
  public static ArrayList<Instruction> parseInstructions(String json) {
    return new Gson().fromJson(json, new TypeToken<ArrayList<Instruction>>() {}.getType());
  }
}
