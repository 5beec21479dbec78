/*
 * Builds the root settings screen on BasePreferenceFragment and keeps the band selection's summary
 * in step with the saved bands. A click on a preference that names a fragment opens that fragment
 * in the activity's R.id.pref_settings container. The band preference calls onBandSaved back after
 * each save.
 */
package com.welviro.slnkvqo;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import com.cisco.callquality.R;

import java.util.ArrayList;
import java.util.List;

import app.channel.WifiSettings;
import preference.BasePreferenceFragment;

/**
 * The root settings screen: RSSI threshold, band selection, the channel screens of each band and
 * the FT, CCKM and TSPEC switches.
 */
public class VQOPreferenceFragment extends BasePreferenceFragment
    implements BandSelectionDialogPreference.BandChangeListener {

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // The parent sets PreferenceStore as the data store, which must happen before the XML is
    // inflated.
    super.onCreatePreferences(savedInstanceState, rootKey);
    addPreferencesFromResource(R.xml.vqo_preferences);
    // Devices without 6 GHz get no 6 GHz channel screen.
    findPreference("band_6GHz_channels").setVisible(VQOapp.is6GhzSupported);
    BandSelectionDialogPreference bandPreference = findPreference("band_selection");
    bandPreference.setBandChangeListener(this);
    // Fills the summary once now, since the listener reports only later saves.
    onBandSaved();
  }

  /**
   * Opens a band's channel screen in place of this one, on the back stack that
   * VQOPreferenceActivity.onBackPressed unwinds.
   */
  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    if (preference.getFragment() == null) {
      return super.onPreferenceTreeClick(preference);
    }
    FragmentManager fm = getParentFragmentManager();
    // Builds the named fragment class through the FragmentFactory. Replacing the container and
    // adding the transaction to the back stack lets back return to this screen.
    Fragment fragment = fm.getFragmentFactory()
        .instantiate(requireActivity().getClassLoader(), preference.getFragment());
    fm.beginTransaction()
        .replace(R.id.pref_settings, fragment)
        .addToBackStack(null)
        .commit();
    ((VQOPreferenceActivity) requireActivity()).setToolbarTitle(preference.getTitle().toString());
    return true;
  }

  /**
   * Shows the saved bands as the band selection's summary.
   */
  @Override
  public void onBandSaved() {
    // Labels go in a fixed order: auto, 2.4, 5, then 6 GHz. With only 2.4 and 5 GHz set, the
    // summary is those two labels joined by ", ", and with none set it is empty.
    List<String> bands = new ArrayList<>();
    if (WifiSettings.hasSetting(getContext(), "key_wifi_band_auto")) {
      bands.add(getString(R.string.wifi_band_auto));
    }
    if (WifiSettings.hasSetting(getContext(), "key_wifi_band_2_4GHz")) {
      bands.add(getString(R.string.wifi_band_2_4GHz));
    }
    if (WifiSettings.hasSetting(getContext(), "key_wifi_band_5GHz")) {
      bands.add(getString(R.string.wifi_band_5GHz));
    }
    if (VQOapp.is6GhzSupported && WifiSettings.hasSetting(getContext(), "key_wifi_band_6GHz")) {
      bands.add(getString(R.string.wifi_band_6GHz));
    }
    findPreference("band_selection").setSummary(String.join(", ", bands));
  }

  @Override
  public void onPreferenceChanged(String prefName, Object newVal) {
    VQOapp.logDebug("SlnkVQOPrefFragment", prefName + " changed to " + newVal);
  }
}
