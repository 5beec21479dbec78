/*
 * Unit tests of WifiScanResult.parse and ChannelUtils, run under Robolectric for the resources
 * behind the band titles. Each scan result is parsed from key=value text built by the parse
 * helper, which fills in the frequency and the information elements' hex.
 */
package app.channel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiScanResultTest {

	private static WifiScanResult parse(String freq, String ie) {
		WifiScanResult result = new WifiScanResult();
		// The last line has no "=", so each test also checks that parse gets past it.
		result.parse("bssid=00:11:22:33:44:55\nfreq=" + freq + "\nnoise=-90\nflags=[ESS]\nie=" + ie + "\nbroken line\n");
		return result;
	}

	@Test
	public void channelsOfEachBand() {
		assertEquals("1", parse("2412", "").getChannel());
		assertEquals("14", parse("2484", "").getChannel());
		assertEquals("165", parse("5825", "").getChannel());
		// The frequencies cover each band: both ends of 2.4 GHz, the top of 5 GHz, and 6 GHz,
		// where 5975 maps to channel 5.
		assertEquals("5", parse("5975", "").getChannel());
	}

	@Test
	public void elementsAreFoundByIdAndTruncatedOnesIgnored() {
		String load = "0b050300ff0000";
		String name = "8520" + "00000000000000000000" + "4150204e616d6520202020202020202020" .substring(0, 32) + "000000000000";
		WifiScanResult result = parse("5180", "000141" + load + name);
		assertEquals(String.format("%.1f", 100.0f) + "%", result.getChannelUtilization());
		assertEquals("AP Name         ", result.getVendorName());
		assertEquals("-90", result.getNoise());

		// A cut-off load element leaves both lookups at n/a.
		result = parse("5180", "000141" + "0b0503");
		assertEquals("n/a", result.getChannelUtilization());
		assertEquals("n/a", result.getVendorName());
	}

	@Test
	public void bandTitlesAndUnquote() {
		// The band edges are pinned: 5955 counts as 6 GHz and 5950 as 5 GHz.
		assertEquals("6 GHz", ChannelUtils.getBandTitle(RuntimeEnvironment.getApplication(), "5955"));
		assertEquals("5 GHz", ChannelUtils.getBandTitle(RuntimeEnvironment.getApplication(), "5950"));
		assertEquals("2.4 GHz", ChannelUtils.getBandTitle(RuntimeEnvironment.getApplication(), "5000"));
		assertEquals("n/a", ChannelUtils.getBandTitle(RuntimeEnvironment.getApplication(), ""));
		assertEquals("VoiceNet", ChannelUtils.unquote("\"VoiceNet\""));
		assertEquals("\"VoiceNet", ChannelUtils.unquote("\"VoiceNet"));
	}
}
