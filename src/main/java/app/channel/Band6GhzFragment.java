/*
 * Settings screen for the 6 GHz sub-bands: after loading its layout it applies a single enabled
 * state to all four sub-band preferences, based on the band selection capability, the 6 GHz flag
 * and the auto flag.
 */
package app.channel;

import android.os.Bundle;

import com.cisco.callquality.R;

import preference.BasePreferenceFragment;

public class Band6GhzFragment extends BasePreferenceFragment {
	private void setup6GhzPrefs() {
		boolean isBand6Enabled = WifiSettings.getBooleanSetting(getContext(), "key_wifi_band_6GHz", true);
		boolean isAutoEnabled = WifiSettings.getBooleanSetting(getContext(), "key_wifi_band_auto", true);
		// For example, with band selection allowed, 6 GHz on and auto off, enabled is true; any
		// other combination disables all four.
		boolean enabled = WifiSettings.isBandSelectionEnabled(getContext())
			&& isBand6Enabled
			&& !isAutoEnabled;

		findPreference(getResources().getString(R.string.key_6GHz_subband1)).setEnabled(enabled);

		findPreference(getResources().getString(R.string.key_6GHz_subband2)).setEnabled(enabled);

		findPreference(getResources().getString(R.string.key_6GHz_subband3)).setEnabled(enabled);

		findPreference(getResources().getString(R.string.key_6GHz_subband4)).setEnabled(enabled);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.ch_sel_6ghz_pref);

		setup6GhzPrefs();
	}

	@Override
	public void onPreferenceChanged(String prefName, Object newVal) {}
}
