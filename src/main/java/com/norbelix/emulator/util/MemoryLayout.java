/*
 * Holds the address-space constants and the storage column list. RAM spans 0x8000 to 0x9FFF
 * inclusive, so RAM_SIZE is 0x2000, or 8192 cells.
 */
package com.norbelix.emulator.util;

import com.norbelix.emulator.data.database.MemoryDatabaseHelper;
import com.norbelix.emulator.data.database.StorageContract;

public class MemoryLayout {
  public static final int RAM_START = Integer.parseInt("8000", 16);
  public static final int RAM_END = Integer.parseInt("9FFF", 16);
  public static final int ADDRESS_MASK = Integer.parseInt("FFFF", 16);
  public static final int RAM_SIZE = RAM_END - RAM_START + 1;

  /**
   * Order matters: index 0 is _id and index 1 is data, which readData relies on.
   */
  public static final String[] STORAGE_COLUMNS = new String[]{
      StorageContract.Storage._ID,
      MemoryDatabaseHelper.COLUMN_NAME_DATA
  };
}
