package com.welviro.slnkvqo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import app.channel.WifiSettings;

public class ChannelRulesTest extends AppTestBase {

  /**
   * Writes the saved list straight into the default preferences as a sorted string set; commit()
   * is synchronous, so the next read sees it.
   */
  private void saveChannels(String... channels) {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putStringSet("channel_list", new TreeSet<>(List.of(channels))).commit();
  }

  /**
   * Sets the auto flag and all three band flags together; the tests pass false for auto so the
   * band flags are in force.
   */
  private void bands(boolean auto, boolean b24, boolean b5, boolean b6) {
    store(app).putBoolean("key_wifi_band_auto", auto);
    store(app).putBoolean("key_wifi_band_2_4GHz", b24);
    store(app).putBoolean("key_wifi_band_5GHz", b5);
    store(app).putBoolean("key_wifi_band_6GHz", b6);
  }

  @Test
  public void orionPushesThroughTheCustomToolAndLeavesAnExcludedAp() throws Exception {
    // The associated AP is on 5975 MHz, 6 GHz channel 5, listed as "-5".
    System.setProperty("supplicant.associated", "00:1a:2b:3c:4d:70");
    VQOapp.setPlatform("orion");
    startService();
    bands(false, true, false, true);
    idle(600);

    List<String> custom = customCommands();
    assertEquals("-V", custom.get(0));
    // The last tool call carries the list, and it still holds the associated AP's "-5". The number
    // after "-R 4" is 73 here and drops to 72 once one channel is removed below.
    assertTrue(custom.get(custom.size() - 1).startsWith("-R 4 73 -1 "));
    assertTrue(custom.get(custom.size() - 1).contains(" -5 "));
    assertTrue(commandsStartingWith("DISCONNECT").isEmpty());
    assertTrue(commandsStartingWith("DRIVER SETCHANNELLIST").isEmpty());

    // Turning off the associated AP's own channel sends exactly one DISCONNECT, where the first
    // push sent none.
    store(app).putBoolean("vqo_channel_5_6GHz", false);
    idle(600);
    custom = customCommands();
    assertTrue(custom.get(custom.size() - 1).startsWith("-R 4 72 -1 "));
    assertEquals(List.of("DISCONNECT"), commandsStartingWith("DISCONNECT"));

    store(app).putInt("vqo_low_rssi_threshold", 72);
    idle(10);
    VQOapp.slnkService.handleVqoEvent("158 1");
    VQOapp.slnkService.handleVqoEvent("158 0");
    custom = customCommands();
    // During the call the tool gets "-R 1 60" and "-R 2 3"; after it, the stored 72 and 5. These
    // are the same pairs other platforms send as SETROAMTRIGGER and SETROAMDELTA.
    assertEquals(List.of("-R 1 60", "-R 2 3", "-R 1 72", "-R 2 5"), custom.subList(custom.size() - 4, custom.size()));
  }

  @Test
  public void channelsAreAddedAndRemovedButNeverTheLast() throws Exception {
    startService();
    bands(false, true, true, true);
    saveChannels("1", "6");
    idle(10);

    store(app).putBoolean("vqo_channel_11", true);
    idle(600);
    // The first 24 characters hold the prefix and the count 3. The rest is compared as a set, so
    // the order of 1, 11 and 6 is not checked.
    assertEquals("DRIVER SETCHANNELLIST 3 ", lastCommand("DRIVER SETCHANNELLIST").substring(0, 24));
    assertEquals(Set.of("1", "11", "6"), Set.of(lastCommand("DRIVER SETCHANNELLIST").substring(24).split(" ")));

    // Clearing all three keys removes 1 and 11, but 6 is refused as the last channel, so both the
    // saved list and the pushed command keep just "6".
    store(app).putBoolean("vqo_channel_1", false);
    store(app).putBoolean("vqo_channel_11", false);
    store(app).putBoolean("vqo_channel_6", false);
    idle(600);
    assertEquals(Set.of("6"), ChannelSelectionUtils.getSavedChannelList(app));
    assertEquals("DRIVER SETCHANNELLIST 1 6 ", lastCommand("DRIVER SETCHANNELLIST"));

    // Each change reaches the file, so it outlasts a restart.
    QueuedWork.waitToFinish();
    // With 11 added first, 6 is no longer the last channel and can go. waitToFinish() before and
    // after flushes pending preference writes, so the XML read below is current.
    ChannelSelectionUtils.setChannel(app, "vqo_channel_11");
    ChannelSelectionUtils.removeChannel(app, "vqo_channel_6");
    QueuedWork.waitToFinish();
    String file = new String(Files.readAllBytes(new File(app.getDataDir(),
        "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()));
    assertTrue(file.contains("<string>11</string>") && !file.contains("<string>6</string>"));
  }

  @Test
  public void firstStartWithSixGhzOffSeedsAndPushesEveryChannel() {
    store(app).putBoolean("key_wifi_band_6GHz", false);
    startService();
    // The seeded list holds a 6 GHz entry such as "-5" even with the 6 GHz flag false, and the
    // first push still lists 97 channels.
    assertTrue(ChannelSelectionUtils.getSavedChannelList(app).contains("-5"));
    assertTrue(lastCommand("DRIVER SETCHANNELLIST").startsWith("DRIVER SETCHANNELLIST 97 "));
  }

  @Test
  public void enabledChannelsFollowTheBandsAndKeepTheSixGhzMark() {
    saveChannels("1", "6", "36", "149", "-5", "-37");

    // The flags are 2.4, 5 and 6 GHz in that order, and saved entries with a leading minus belong
    // to 6 GHz and keep the sign. So (true, false, true) yields 1, 6, -5 and -37.
    assertEquals(Set.of("1", "6", "36", "149", "-5", "-37"), ChannelSelectionUtils.getEnabledChannels(app, true, true, true));
    assertEquals(Set.of("1", "6", "-5", "-37"), ChannelSelectionUtils.getEnabledChannels(app, true, false, true));
    assertEquals(Set.of("36", "149"), ChannelSelectionUtils.getEnabledChannels(app, false, true, false));
    assertEquals(Set.of("1", "6", "36", "149"), ChannelSelectionUtils.getEnabledChannels(app, true, true, false));
    // A band whose own flag is false gets null, not an empty set.
    assertNull(ChannelSelectionUtils.getChannelsForBand(app, BandSelectionDialogPreference.WifiBand.WIFI_BAND_2_4_GHz, false, true, true));
  }

  @Test
  public void channelEnablementFavoursFiveGhzAndNeedsSixGhzSupport() {
    // Only the third flag differs between these two calls, and that alone turns "vqo_channel_6"
    // off.
    assertFalse(ChannelSelectionUtils.isChannelEnabled("vqo_channel_6", false, true, true, true));
    assertTrue(ChannelSelectionUtils.isChannelEnabled("vqo_channel_6", false, true, false, true));
    // 37 is enabled but 38 is not under the same flags. Clearing is6GhzSupported then disables 37
    // too, and a key with no number after the prefix is not enabled.
    assertTrue(ChannelSelectionUtils.isChannelEnabled("vqo_channel_37", true, false, false, true));
    assertFalse(ChannelSelectionUtils.isChannelEnabled("vqo_channel_38", true, false, false, true));
    VQOapp.is6GhzSupported = false;
    assertFalse(ChannelSelectionUtils.isChannelEnabled("vqo_channel_37", true, false, false, true));
    assertFalse(ChannelSelectionUtils.isChannelEnabled("vqo_channel_x", false, true, true, true));
  }

  @Test
  public void flagsCountUnlessStoredFalseAndThresholdStaysInRange() {
    // An absent flag counts as set; only a stored false makes hasSetting return false.
    assertTrue(WifiSettings.hasSetting(app, "key_wifi_band_5GHz"));
    store(app).putBoolean("key_wifi_band_5GHz", false);
    assertFalse(WifiSettings.hasSetting(app, "key_wifi_band_5GHz"));
    store(app).putBoolean("key_wifi_band_5GHz", true);
    assertTrue(WifiSettings.hasSetting(app, "key_wifi_band_5GHz"));

    // 67 is the default. A negative stored value is read without its sign, so -70 gives 70, while
    // 101 and 54 lie outside the accepted range and fall back to 67.
    assertEquals(67, WifiSettings.getLowRssiThreshold(app));
    store(app).putInt("vqo_low_rssi_threshold", -70);
    assertEquals(70, WifiSettings.getLowRssiThreshold(app));
    store(app).putInt("vqo_low_rssi_threshold", 101);
    assertEquals(67, WifiSettings.getLowRssiThreshold(app));
    store(app).putInt("vqo_low_rssi_threshold", 54);
    assertEquals(67, WifiSettings.getLowRssiThreshold(app));
  }

  @Test
  public void bandSelectionTakesEffectOnlyWhereChannelListsArePushed() {
    // Band selection is on for the default platform and for orion, and off for "other".
    assertTrue(WifiSettings.isBandSelectionEnabled(app));
    VQOapp.setPlatform("orion");
    assertTrue(WifiSettings.isBandSelectionEnabled(app));
    VQOapp.setPlatform("other");
    assertFalse(WifiSettings.isBandSelectionEnabled(app));
  }
}
