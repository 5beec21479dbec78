package com.welviro.preferenceui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceManager;

import com.welviro.slnkvqo.VQOapp;

import provider.SettingsProvider;

/**
 * The app's settings store. Every write notifies the observers of the setting's URI
 * (SettingsProvider.buildUri), which is how a change reaches the service.
 */
public class PreferenceStore extends PreferenceDataStore {
  private static PreferenceStore instance;
  private final Context context;
  private final SharedPreferences preferences;

  private PreferenceStore(Context context) {
    this.context = context;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static synchronized PreferenceStore getInstance(Context context) {
    if (instance == null) {
      instance = new PreferenceStore(context.getApplicationContext());
    }
    return instance;
  }

  public SharedPreferences getSharedPreferences() {
    return preferences;
  }

  /**
   * Whether the setting is set. A setting counts as set unless it is stored false, so a
   * flag that was never stored is on, as its readers' defaults have it.
   */
  public boolean contains(String key) {
    return !Boolean.FALSE.equals(preferences.getAll().get(key));
  }

  /**
   * Band and channel selection take effect only where the platform pushes channel lists.
   */
  public boolean isBandSelectionEnabled() {
    return VQOapp.usesCustomCommand || VQOapp.usesSetChannelList;
  }

  @Override
  public void putString(String key, @Nullable String value) {
    preferences.edit().putString(key, value).apply();
    notifyChange("string", key);
  }

  @Override
  public void putInt(String key, int value) {
    preferences.edit().putInt(key, value).apply();
    notifyChange("integer", key);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
    notifyChange("boolean", key);
  }

  @Nullable
  @Override
  public String getString(String key, @Nullable String defValue) {
    return preferences.getString(key, defValue);
  }

  @Override
  public int getInt(String key, int defValue) {
    return preferences.getInt(key, defValue);
  }

  @Override
  public boolean getBoolean(String key, boolean defValue) {
    return preferences.getBoolean(key, defValue);
  }

  private void notifyChange(String type, String key) {
    context.getContentResolver().notifyChange(SettingsProvider.buildUri(context, type, key), null);
  }
}
