/*
 * Deletes the app database named processorDatabase through the given Context.
 */
package com.norbelix.emulator.data;

import android.content.Context;

@Deprecated
public class LegacyDatabaseCleaner {
  public void deleteLegacyDatabase(Context context) {
    context.deleteDatabase("processorDatabase");
  }
}
