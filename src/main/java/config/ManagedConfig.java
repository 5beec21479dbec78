/*
 * Copies the app restrictions from RestrictionsManager into PreferenceStore key by key. Each value
 * goes through the store's put methods and therefore through its change notification. Nothing is
 * applied until initialize is called.
 */
package config;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.welviro.preferenceui.PreferenceStore;
import com.welviro.slnkvqo.VQOapp;

/**
 * Applies the administrator's managed configuration (the app restrictions of res/xml/app_restrictions.xml)
 * to the settings store, where the service's observers pick it up.
 */
public class ManagedConfig {
  private final Context context;

  public ManagedConfig(Context context) {
    this.context = context;
  }

  public void initialize() {
    RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
    Bundle restrictions = manager.getApplicationRestrictions();
    // No restrictions bundle means there is nothing to copy.
    if (restrictions == null) {
      return;
    }
    PreferenceStore store = PreferenceStore.getInstance(context);
    for (String key : restrictions.keySet()) {
      Object value = restrictions.get(key);
      VQOapp.logInfo("SlnkVQOManagedConfig", "managed setting " + key + " = " + value);
      // Only Boolean, Integer and String values are stored; values of other types are logged and
      // skipped.
      if (value instanceof Boolean) {
        store.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        store.putInt(key, (Integer) value);
      } else if (value instanceof String) {
        store.putString(key, (String) value);
      }
    }
  }
}
