/*
 * Holds one access point's scan entry, filled by parse from newline-separated key=value text, with
 * every field starting empty. The ie value is hex-encoded type-length-value elements, from which
 * parse keeps elements 11 and 133; the getters derive channel, utilization and vendor name from
 * the stored strings.
 */
package app.channel;

public class WifiScanResult {
	private String bssid = "";
	private String frequency = "";
	private String noise = "";
	private String level = ""; //rssi
	private String age = "";
	private String flags = "";
	private String ssid = "";
	private String snr = "";
	private String bssLoadElement = "";
	private String vendorElement = "";

	private String findElement(String data, int id) {
		if (null == data || data.isEmpty() || data.length() <= 4)
			return "";

		//Walk through the elements one by one
		int pos = 0;
		while (data.length() - pos > 4) {
			int type = Integer.parseInt(data.substring(pos, pos+2), 16);
			int byteLen = Integer.parseInt(data.substring(pos+2, pos+4), 16);
			// Each element is two hex digits of type, two of byte length, then length*2 data
			// digits; for example, "0b05…" at pos 0 gives end 14.
			int end = pos + 4 + byteLen*2;

			if (end > data.length())
				return "";

			//return data once we find the id we're looking for
			if (id == type) {
				return data.substring(pos+4, end);
			}

			pos = end;
		}

		return "";
	}

	public String getVendorName() {
		StringBuilder vendorName = new StringBuilder();

		if (null == vendorElement || vendorElement.isEmpty() || vendorElement.length() <= 52)
			vendorName.append("n/a");
		else {
			// Hex digits 20 to 51 are read as 16 one-byte characters; shorter elements give n/a.
			String vendorStringHex = vendorElement.substring(20, 52);

			for (int i = 0; i < vendorStringHex.length();) {
				vendorName.append(
					(char) Integer.parseInt(vendorStringHex.substring(i, i+2), 16));
				i += 2;
			}
		}

		return vendorName.toString();
	}

	public String getChannel() {
		int frequencyInt = ChannelUtils.parseIntOrZero(this.frequency);

		// For example, 2412 gives (2412-2407)/5 = 1, 5180 gives 1036-1000 = 36, and 5955 gives
		// 1191-1190 = 1.
		if (frequencyInt == 2484)
			return "14";
		else if (frequencyInt < 2484)
			return String.valueOf((frequencyInt-2407)/5);
		else if (frequencyInt > 5000 && frequencyInt < 5900)
			return String.valueOf(frequencyInt/5 - 1000);
		else
			return String.valueOf(frequencyInt/5 - 1190);
	}

	public String getChannelUtilization() {
		String channelUtilization = "n/a";

		if (null == bssLoadElement || bssLoadElement.isEmpty() || bssLoadElement.length() <= 6)
			channelUtilization = "n/a";
		else {
			// Hex digits 4–5 are the element's third byte, scaled from 0–255 to a percent; for
			// example, ff gives 100.0%.
			String channelUtilizationHex = bssLoadElement.substring(4, 6);
			channelUtilization =
				String.format("%.1f", Integer.parseInt(channelUtilizationHex, 16) / 255.0F * 100.0F) + "%";
		}

		return channelUtilization;
	}

	// Parses the key=value lines of a scan result entry
	public void parse(String wpaResult) {
		String[] lines = wpaResult.split("\n");

		for (String line : lines) {
			// A line with nothing after = is skipped, because split drops the trailing empty
			// piece.
			String[] data = line.split("=");
			if (data.length < 2)
				continue;
			switch (data[0]) {
				case "bssid":
					bssid = data[1];
					break;
				case "freq":
					frequency = data[1];
					break;
				case "noise":
					noise = data[1];
					break;
				case "level":
					level = data[1];
					break;
				case "age":
					age = data[1];
					break;
				case "flags":
					flags = data[1];
					break;
				case "ie":
					// A missing element leaves its field empty, which the getters report as n/a.
					bssLoadElement = findElement(data[1], 11);
					vendorElement = findElement(data[1], 133);
					break;
				case "ssid":
					ssid = data[1];
					break;
				case "snr":
					snr = data[1];
					break;
				default:
					break;
			}
		}
	}

	public String getFrequency() {
		return frequency;
	}

	public String getNoise() {
		return noise;
	}
}
