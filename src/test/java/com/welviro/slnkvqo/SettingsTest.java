/*
 * Runs the settings activity under Robolectric and checks its navigation, the band dialog, the
 * channel screens and the switches. Each UI action is tied to the stored preference and, where the
 * service runs, to the supplicant command it causes. The activity hosts one preference fragment in
 * R.id.pref_settings; clicking a band entry swaps in that band's channel screen, and back restores
 * the root. Tests open the activity with open(), and closeSettings() tears it down afterwards.
 */
package com.welviro.slnkvqo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.cisco.callquality.R;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.channel.Band24GhzFragment;
import app.channel.Band6GhzFragment;
import app.channel.WifiSettings;

public class SettingsTest extends AppTestBase {
  private ActivityController<VQOPreferenceActivity> controller;

  /**
   * setup() brings the activity to resumed; the idle lets queued fragment work finish before
   * screen() is read.
   */
  private VQOPreferenceActivity open() {
    controller = Robolectric.buildActivity(VQOPreferenceActivity.class).setup();
    idle(10);
    return controller.get();
  }

  @After
  public void closeSettings() {
    // Teardown is skipped when no activity was opened or it is already destroyed.
    if (controller != null && !controller.get().isDestroyed()) {
      controller.pause().stop().destroy();
    }
  }

  private PreferenceFragmentCompat screen() {
    // Returns whichever fragment currently fills the settings container, root or channel screen;
    // the cast fails if it is not a preference screen.
    Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.pref_settings);
    return (PreferenceFragmentCompat) fragment;
  }

  private String title() {
    return controller.get().getSupportActionBar().getTitle().toString();
  }

  /**
   * Clicks the entry on the current screen and returns the screen that replaced it, so the entry
   * must exist on the screen showing.
   */
  private PreferenceFragmentCompat openChannels(String entry) {
    screen().findPreference(entry).performClick();
    idle(10);
    return screen();
  }

  @Test
  public void bandEntriesOpenChannelScreensAndBackReturnsToTheRoot() {
    VQOPreferenceActivity activity = open();
    assertEquals("VQO settings", title());

    // Each channel screen sets its band as the action-bar title, and back restores "VQO settings"
    // on the root along with the up arrow.
    assertTrue(openChannels("band_2_4GHz_channels") instanceof Band24GhzFragment);
    assertEquals("2.4 GHz", title());
    activity.onBackPressed();
    idle(10);
    assertTrue(screen() instanceof VQOPreferenceFragment);
    assertEquals("VQO settings", title());
    assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

    assertTrue(openChannels("band_6GHz_channels") instanceof Band6GhzFragment);
    activity.onBackPressed();
    idle(10);
    // Back on the root screen finishes the activity rather than popping a fragment.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void sixGhzEntryOnlyWhereSupported() {
    VQOapp.is6GhzSupported = false;
    open();
    // The 6 GHz entry is still found but is hidden when the device lacks 6 GHz support.
    assertFalse(screen().findPreference("band_6GHz_channels").isVisible());
  }

  @Test
  public void rssiThresholdIsStoredAsIntegerAndReachesTheDriver() {
    startService();
    open();
    RssiThresholdEditTextPreference rssi = screen().findPreference("vqo_low_rssi_threshold");
    // The threshold is stored as a positive integer but shown with a minus sign, so the default 67
    // reads "-67".
    assertEquals("-67", rssi.getSummary().toString());

    rssi.setText("70");
    idle(10);
    assertEquals(70, store(app).getInt("vqo_low_rssi_threshold", 0));
    assertEquals("-70", rssi.getSummary().toString());
    assertEquals("DRIVER SETROAMTRIGGER 70", lastCommand("DRIVER SETROAMTRIGGER"));

    // Text that is not a number is rejected, and the stored 70 stays.
    rssi.setText("seventy");
    assertEquals(70, store(app).getInt("vqo_low_rssi_threshold", 0));
  }

  /**
   * Opens the band dialog from the root screen and takes it as the most recent dialog shown.
   */
  private AlertDialog openBandDialog() {
    screen().findPreference("band_selection").performClick();
    idle(10);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static LinearLayout options(AlertDialog dialog) {
    return dialog.findViewById(R.id.band_selection_root_layout);
  }

  /**
   * The child index follows the summary order: 0 auto, 1 2.4 GHz, 2 5 GHz, 3 6 GHz.
   */
  private static BandSelectionDialogPreference.BandOptionView option(AlertDialog dialog, int index) {
    return (BandSelectionDialogPreference.BandOptionView) options(dialog).getChildAt(index);
  }

  @Test
  public void bandDialogKeepsOneBandSavesOnOkAndNotOnCancel() {
    startService();
    String atStart = lastCommand("DRIVER SETCHANNELLIST");
    open();
    assertEquals("Auto, 2.4 GHz, 5 GHz, 6 GHz", screen().findPreference("band_selection").getSummary().toString());
    AlertDialog dialog = openBandDialog();
    assertEquals(4, options(dialog).getChildCount());
    // A new install opens in auto mode, the bands under it disabled; OK keeps it.
    assertTrue(option(dialog, 0).isChecked());
    assertTrue(option(dialog, 3).isChecked());
    assertFalse(option(dialog, 1).isEnabled());
    // Pressing OK without changes leaves the last pushed list identical to the one sent at start.
    // That list began with 97 channels and had no 14.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(600);
    assertTrue(WifiSettings.getBooleanSetting(app, "key_wifi_band_auto", false));
    assertTrue(atStart.startsWith("DRIVER SETCHANNELLIST 97 -1 ") && !atStart.contains(" 14 "));
    assertEquals(atStart, lastCommand("DRIVER SETCHANNELLIST"));

    dialog = openBandDialog();
    // Unchecking auto enables the band options. 5 and 6 GHz are then cleared, and two clicks on
    // 2.4 GHz, the only band left, still leave it checked.
    option(dialog, 0).performClick();
    assertTrue(option(dialog, 1).isEnabled());
    option(dialog, 2).performClick();
    option(dialog, 3).performClick();
    option(dialog, 1).performClick();
    option(dialog, 1).performClick();
    assertTrue(option(dialog, 1).isChecked());

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(600);
    assertFalse(WifiSettings.getBooleanSetting(app, "key_wifi_band_auto", true));
    assertTrue(WifiSettings.getBooleanSetting(app, "key_wifi_band_2_4GHz", false));
    assertFalse(WifiSettings.getBooleanSetting(app, "key_wifi_band_5GHz", true));
    assertFalse(WifiSettings.getBooleanSetting(app, "key_wifi_band_6GHz", true));
    // The 14 channels go out in string order, so 10 to 14 come right after 1 and before 2.
    assertEquals("DRIVER SETCHANNELLIST 14 1 10 11 12 13 14 2 3 4 5 6 7 8 9 ", lastCommand("DRIVER SETCHANNELLIST"));
    assertEquals("2.4 GHz", screen().findPreference("band_selection").getSummary().toString());

    dialog = openBandDialog();
    assertTrue(option(dialog, 1).isChecked());
    assertFalse(option(dialog, 2).isChecked());
    option(dialog, 2).performClick();
    // Cancel drops the 5 GHz tick, so the stored flag stays false.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(10);
    assertFalse(WifiSettings.getBooleanSetting(app, "key_wifi_band_5GHz", true));
  }

  @Test
  public void autoBandPushesEveryChannel() {
    startService();
    store(app).putBoolean("key_wifi_band_auto", false);
    store(app).putBoolean("key_wifi_band_5GHz", false);
    idle(10);
    // Turning auto back on pushes the full list again even though the 5 GHz flag is still false.
    store(app).putBoolean("key_wifi_band_auto", true);
    idle(10);
    assertTrue(lastCommand("DRIVER SETCHANNELLIST").startsWith("DRIVER SETCHANNELLIST 97 -1 "));
  }

  @Test
  public void channelSelectionIsStoredSummarisedAndPushed() {
    startService();
    store(app).putBoolean("key_wifi_band_auto", false);
    store(app).putBoolean("key_wifi_band_2_4GHz", true);
    store(app).putBoolean("key_wifi_band_5GHz", false);
    store(app).putBoolean("key_wifi_band_6GHz", false);
    idle(10);
    open();
    ChSelMultiSelectListPreference channels = openChannels("band_2_4GHz_channels").findPreference("key_2_4GHz");
    assertTrue(channels.isEnabled());
    // All 14 channels start selected, and the summary lists them in numeric order, unlike the
    // string order of the driver command.
    assertEquals(14, channels.getValues().size());
    assertEquals("1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14", channels.getSummary().toString());

    // The listener stores one vqo_channel_ flag per channel, true for 1 and 6 and false for the
    // rest, and the pushed list shrinks to those two.
    channels.callChangeListener(Set.of("1", "6"));
    idle(10);
    assertEquals("1, 6", channels.getSummary().toString());
    assertTrue(store(app).getBoolean("vqo_channel_6", false));
    assertFalse(store(app).getBoolean("vqo_channel_2", true));
    idle(600);
    assertEquals("DRIVER SETCHANNELLIST 2 1 6 ", lastCommand("DRIVER SETCHANNELLIST"));
    assertEquals(Set.of("1", "6"), channels.getValues());
  }

  @Test
  public void channelScreensAreDisabledUnderAutoOrWithTheirBandOff() {
    store(app).putBoolean("key_wifi_band_auto", false);
    store(app).putBoolean("key_wifi_band_5GHz", false);
    open();
    PreferenceFragmentCompat fiveGhz = openChannels("band_5GHz_channels");
    Preference subband = fiveGhz.findPreference("key_subband1");
    // With the 5 GHz band off, its subband entry is disabled and summarised as "Disabled".
    assertFalse(subband.isEnabled());
    assertEquals("Disabled", subband.getSummary().toString());
    controller.get().onBackPressed();
    idle(10);

    // Under auto the 2.4 GHz channel list is disabled too, though the 2.4 GHz flag was never
    // cleared.
    store(app).putBoolean("key_wifi_band_auto", true);
    assertFalse(openChannels("band_2_4GHz_channels").findPreference("key_2_4GHz").isEnabled());
  }

  @Test
  public void ftAndCckmSwitchesReachTheSupplicant() {
    startService();
    // FT, CCKM and TSPEC all start on, so one click on each turns it off; FT and CCKM each send
    // their preference command with 0.
    open();
    ((SwitchPreferenceCompat) screen().findPreference("key_ft_preferred")).performClick();
    idle(10);
    assertEquals("SLNK_FT_PREF 0", lastCommand("SLNK_FT_PREF"));
    ((SwitchPreferenceCompat) screen().findPreference("key_cckm_preferred")).performClick();
    idle(10);
    assertEquals("SLNK_CCKM_PREF 0", lastCommand("SLNK_CCKM_PREF"));
    ((SwitchPreferenceCompat) screen().findPreference("key_tspec_preferred")).performClick();
    // The TSPEC switch only changes the stored flag. No SLNK_TSPEC command goes out, so
    // lastCommand returns null.
    assertFalse(store(app).getBoolean("key_tspec_preferred", true));
    assertNull(lastCommand("SLNK_TSPEC"));
  }
}
