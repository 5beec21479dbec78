/*
 * Static string helpers for scan data: removing surrounding quotes, picking a band title from a
 * frequency, and lenient integer parsing.
 */
package app.channel;

import android.content.Context;

import com.cisco.callquality.R;

public class ChannelUtils {

	public static String unquote(String in) {
		if (in.startsWith("\"") && in.endsWith("\"")) return in.substring(in.indexOf("\"") + 1, in.lastIndexOf("\""));
		else return in;
	}

	public static String getBandTitle(Context ctx, String frequency) {
		if (frequency.isEmpty()) {
			return "n/a";
		} else {
			int freq = Integer.parseInt(frequency);
			// For example, 5955 gives the 6 GHz title, 5180 the 5 GHz title and 2412 the 2.4 GHz
			// title.
			if (freq > 5950) {
				return ctx.getString(R.string.ch_sel_6GHz_settings_title);
			} else if (freq > 5000) {
				return ctx.getString(R.string.ch_sel_5GHz_settings_title);
			} else {
				return ctx.getString(R.string.ch_sel_2_4GHz_title);
			}
		}
	}

	/**
	 * Any unparsable input, null included, yields 0 instead of throwing.
	 */
	public static int parseIntOrZero(String in) {
		try {
			return Integer.parseInt(in);
		} catch	 (NumberFormatException e) {
			return 0;
		}
	}
}
