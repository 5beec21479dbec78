/*
 * Base for the settings screens. onCreatePreferences points the preference manager at
 * PreferenceStore, and subclasses must call it before they inflate. While the screen is resumed, a
 * listener on the store's SharedPreferences passes changes on to onPreferenceChanged.
 */
package preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.welviro.preferenceui.PreferenceStore;

/**
 * A preference screen that stores through PreferenceStore and calls onPreferenceChanged when one
 * of its preferences changes. Its preferences are inflated with the activity itself.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
  /**
   * Kept in a field because SharedPreferences holds its listeners only weakly. Changes to keys
   * that are not on this screen are ignored.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = (preferences, key) -> {
    if (key != null && findPreference(key) != null) {
      onPreferenceChanged(key, preferences.getAll().get(key));
    }
  };

  public abstract void onPreferenceChanged(String prefName, Object newVal);

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    getPreferenceManager().setPreferenceDataStore(PreferenceStore.getInstance(requireContext()));
  }

  @Override
  public void addPreferencesFromResource(int preferencesResId) {
    // Inflates with the activity so that its theme styles the preferences, merging into any screen
    // already set.
    setPreferenceScreen(getPreferenceManager().inflateFromResource(requireActivity(), preferencesResId,
        getPreferenceScreen()));
  }

  @Override
  public void onResume() {
    super.onResume();
    PreferenceStore.getInstance(requireContext()).getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(changeListener);
  }

  @Override
  public void onPause() {
    PreferenceStore.getInstance(requireContext()).getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(changeListener);
    super.onPause();
  }
}
