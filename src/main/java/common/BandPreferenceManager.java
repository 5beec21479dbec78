package common;

import android.content.Context;

import com.welviro.slnkvqo.ChannelSelectionUtils;
import com.welviro.slnkvqo.SlnkVqoServiceImpl;
import com.welviro.slnkvqo.VQOapp;

import app.channel.WifiSettings;

/**
 * Applies the band settings to the driver: every channel in auto band mode, otherwise the
 * selected channels of the enabled bands.
 */
public class BandPreferenceManager {
  public static final Companion Companion = new Companion();
  private static final BandPreferenceManager instance = new BandPreferenceManager();

  public static final class Companion {
    private Companion() {
    }

    public BandPreferenceManager getInstance() {
      return instance;
    }
  }

  public void applyBandPreference(SlnkVqoServiceImpl service) {
    Context context = VQOapp.getAppContext();
    if (WifiSettings.getBooleanSetting(context, "key_wifi_band_auto", true)) {
      ChannelSelectionUtils.updateDriverChannelList(context);
    } else {
      ChannelSelectionUtils.scheduleChannelUpdate(false);
    }
  }
}
