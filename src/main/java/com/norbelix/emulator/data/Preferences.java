/*
 * Wraps the default SharedPreferences in a chained write API. open fetches the preferences and one
 * editor. The put and remove calls queue changes on that editor and return the same object. commit
 * applies the changes asynchronously and then clears both references, so a committed object must
 * be reopened before any further read or write.
 */
package com.norbelix.emulator.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
  public static Preferences open(Context context) {
    Preferences preferences = new Preferences();
    preferences.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    preferences.editor = preferences.preferences.edit();

    return preferences;
  }

  private SharedPreferences preferences;
  private SharedPreferences.Editor editor;

  public Preferences putInt(String key, int value) {
    editor.putInt(key, value);
    return this;
  }

  public Preferences putString(String key, String value) {
    editor.putString(key, value);
    return this;
  }

  public Preferences putBoolean(String key, boolean value) {
    editor.putBoolean(key, value);
    return this;
  }

  public Preferences remove(String... keys) {
    for (String key : keys) {
      editor.remove(key);
    }

    return this;
  }

  /**
   * apply writes to memory at once and to disk in the background, so commit returns before the
   * disk write ends.
   */
  public void commit() {
    editor.apply();
    preferences = null;
    editor = null;
  }

  public int getInt(String key, int def) {
    return preferences.getInt(key, def);
  }

  public String getString(String key, String def) {
    return preferences.getString(key, def);
  }
}
