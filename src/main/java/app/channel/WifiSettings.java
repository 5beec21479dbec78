package app.channel;

import android.content.Context;
import android.net.Uri;

import com.cisco.callquality.R;
import com.welviro.preferenceui.PreferenceStore;
import com.welviro.slnkvqo.VQOapp;

import provider.SettingsProvider;

public class WifiSettings {

	public static int getLowRssiThreshold(Context context) {
		int lowRssiThreshold = Integer.parseInt(getSetting(context, "vqo_low_rssi_threshold", 1, "67"));
		// The sign is dropped, so -70 and 70 both give 70; anything outside 55 to 100 falls back
		// to 67.
		lowRssiThreshold = Math.abs(lowRssiThreshold);
		if (lowRssiThreshold < 55 || lowRssiThreshold > 100) {
			lowRssiThreshold = 67;
		}
		return lowRssiThreshold;
	}

	/**
	 * Retrieves the value of a preference as a string.
	 *
	 * @param context  the context to get the preferences from
	 * @param key the key of the preference that wants to be retrieved
	 * @param type 0 for string, 1 for integer, 2 for boolean
	 * @param defaultVal the value used when the preference is not set
	 * @return the value of the preference
	 */

	public static String getSetting(Context context, String key, int type, String defaultVal) {
		// Returns null only when the store instance is missing; an unknown type returns "".
		PreferenceStore pref = PreferenceStore.getInstance(context);
		if (null != pref) {
			switch (type) {
				case 0: // string
					return pref.getString(key, defaultVal);
				case 2: // boolean
					// The boolean default is true only for "true" in any letter case.
					return !pref.getBoolean(key, defaultVal.equalsIgnoreCase("true")) ? "false" : "true";
				case 1: // integer
					int defaultValInt;
					// An integer default that does not parse falls back to 0.
					try {
						defaultValInt = Integer.parseInt(defaultVal);
					} catch (Exception ex) {
						defaultValInt = 0;
					}
					return String.valueOf(pref.getInt(key, defaultValInt));
				default:
					return "";
			}
		} else {
			VQOapp.log("SlnkVQOSettings", "getSetting failed for key " + key);
		}
		return null;
	}

	/**
	 * Writes the value of a preference.
	 *
	 * @param context  the context to write the preferences to
	 * @param key the key of the preference that wants to be written
	 * @param val the value to write
	 * @param type 0 for string, 1 for integer, 2 for boolean
	 */
	public static void setSetting(Context context, String key, String val, int type) {
		PreferenceStore pref = PreferenceStore.getInstance(context);
		if (null != pref) {
			// An unknown type writes nothing and logs nothing.
			switch (type) {
				case 0: // string
					pref.putString(key, val);
					break;
				case 2: // boolean
					// Unlike getSetting, only exact lower-case "true" stores true.
					pref.putBoolean(key, val.equals("true"));
					break;
				case 1: // integer
					// A value that does not parse throws NumberFormatException.
					pref.putInt(key, Integer.valueOf(val));
					break;
			}
		} else {
			VQOapp.log("SlnkVQOSettings", "setSetting failed for key " + key);
		}
	}

	public static boolean hasSetting(Context ctx, String key) {
		PreferenceStore pref = PreferenceStore.getInstance(ctx);
		// Unlike getSetting, this assumes the store instance is not null.
		return pref.contains(key);
	}

	public static boolean getBooleanSetting(Context context, String key, boolean defaultValue) {
		return PreferenceStore.getInstance(context).getBoolean(key, defaultValue);
	}

	public static Uri getLowRssiUri(Context ctx) {
		// Same key and integer type that getLowRssiThreshold reads.
		return buildUri(ctx, "integer", "vqo_low_rssi_threshold");
	}

	public static Uri buildUri(Context ctx, String type, String key) {
		return SettingsProvider.buildUri(ctx, type, key);
	}

	public static Uri getBooleanUri(Context ctx, String key) {
		return buildUri(ctx, "boolean", key);
	}

	public static Uri getBand24Uri(Context ctx) {
		return buildUri(ctx, "boolean", ctx.getResources().getString(R.string.key_wifi_band_2_4GHz));
	}

	public static Uri getBand5Uri(Context ctx) {
		return buildUri(ctx, "boolean", ctx.getResources().getString(R.string.key_wifi_band_5GHz));
	}

	public static Uri getBand6Uri(Context ctx) {
		return buildUri(ctx, "boolean", ctx.getResources().getString(R.string.key_wifi_band_6GHz));
	}

	public static Uri getBandAutoUri(Context ctx) {
		return buildUri(ctx, "boolean", ctx.getResources().getString(R.string.key_wifi_band_auto));
	}

	public static boolean isBandSelectionEnabled(Context ctx) {
		return PreferenceStore.getInstance(ctx).isBandSelectionEnabled();
	}
	public static void setBooleanSetting(Context context, String key, boolean value) {
		PreferenceStore.getInstance(context).putBoolean(key, value);
	}
}
