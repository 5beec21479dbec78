/*
 * Settings screen for the 2.4 GHz channel choice: it loads its preference layout and then enables
 * the one channel preference only when band selection is allowed, the 2.4 GHz band is on and
 * automatic band selection is off.
 */
package app.channel;

import android.os.Bundle;

import com.cisco.callquality.R;

import preference.BasePreferenceFragment;

public class Band24GhzFragment extends BasePreferenceFragment {
	private void setupBand24Pref() {
		// Both stored flags default to true, so with nothing saved, auto counts as on and the
		// preference stays disabled.
		boolean isBand24Enabled = WifiSettings.getBooleanSetting(getContext(), "key_wifi_band_2_4GHz", true);
		boolean isAutoEnabled = WifiSettings.getBooleanSetting(getContext(), "key_wifi_band_auto", true);
		boolean enabled = WifiSettings.isBandSelectionEnabled(getContext())
			&& isBand24Enabled
			&& !isAutoEnabled;

		findPreference(getResources().getString(R.string.key_2_4GHz)).setEnabled(enabled);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.ch_sel_2_4ghz_pref);

		setupBand24Pref();
	}

	@Override
	public void onPreferenceChanged(String prefName, Object newVal) {}
}
