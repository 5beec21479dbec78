/*
 * Drives the service as a client would: events go as Messenger messages to CheckStickyService's
 * binder. Each test then checks the supplicant commands that follow, the broadcasts sent and the
 * text of getDump(). An event string starts with a code: 158 sets the call state, 161 starts or
 * stops NSTAT, 162 is recorded as a handoff, 200 carries a Wi-Fi state name, and other codes are
 * recorded as unknown.
 */
package com.welviro.slnkvqo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceTest extends AppTestBase {

  /**
   * Wraps the event in a what=1 message under the "event" key, then idles so the service has
   * handled it before the test asserts.
   */
  private void sendEvent(Messenger messenger, String event) throws Exception {
    Message msg = Message.obtain(null, 1);
    Bundle data = new Bundle();
    data.putString("event", event);
    msg.setData(data);
    messenger.send(msg);
    idle(10);
  }

  /**
   * Builds a separate CheckStickyService only for its binder, wrapped in a Messenger; every test
   * calls startService() before binding.
   */
  private Messenger bind() {
    return new Messenger(Robolectric.buildService(CheckStickyService.class).create().get()
        .onBind(new Intent()));
  }

  @Test
  public void serviceStartConnectsAppliesManagedConfigAndSendsInitialConfig() {
    // Managed restrictions take priority over the defaults: 75 goes out as SETROAMTRIGGER 75 and
    // the FT restriction as SLNK_FT_PREF 0. CCKM, which has no restriction, stays 1.
    Bundle restrictions = new Bundle();
    restrictions.putInt("vqo_low_rssi_threshold", 75);
    restrictions.putBoolean("key_ft_preferred", false);
    shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);

    startService();

    List<String> commands = commands();
    assertEquals("slnkVQOconnect", commands.get(0));
    assertTrue(commands.contains("DRIVER SETUAPSD 0"));
    assertTrue(commands.contains("SLNK_FT_PREF 0"));
    assertTrue(commands.contains("SLNK_CCKM_PREF 1"));
    assertTrue(commands.contains("DRIVER SETROAMTRIGGER 75"));
    // Split on spaces, index 2 is the count and the rest are channels, so a count of 97 must match
    // 97 entries. Channel 14 is absent here even though a 2.4 GHz-only selection includes it.
    String[] channelList = lastCommand("DRIVER SETCHANNELLIST").split(" ");
    assertEquals("97", channelList[2]);
    assertEquals(97, channelList.length - 3);
    assertFalse(List.of(channelList).contains("14"));
    assertTrue(commands.contains("BSS_FLUSH 0"));
  }

  @Test
  public void unsupportedPreferencesAreNotSent() {
    // With an empty platform name none of the platform-specific commands go out, the channel list
    // included.
    VQOapp.setPlatform("");
    startService();
    assertTrue(commandsStartingWith("SLNK_").isEmpty());
    assertTrue(commandsStartingWith("DRIVER SETUAPSD").isEmpty());
    assertTrue(commandsStartingWith("DRIVER SETCHANNELLIST").isEmpty());
  }

  @Test
  public void callEventsThroughTheBinderDriveTspecAndRoaming() throws Exception {
    startService();
    Messenger messenger = bind();

    sendEvent(messenger, "158 1");
    List<String> commands = commands();
    // The order around NSTAT START is fixed: ADDTSPEC 7001 comes just before it, then the in-call
    // trigger 60 and delta 3 just after.
    int start = commands.indexOf("NSTAT START");
    assertTrue(commands.get(start - 1).startsWith("DRIVER ADDTSPEC 7001 "));
    assertEquals(List.of("DRIVER SETROAMTRIGGER 60", "DRIVER SETROAMDELTA 3"), commands.subList(start + 1, start + 3));

    // Outside the call the configured threshold returns; a new threshold waits until the call ends.
    sendEvent(messenger, "158 0");
    assertEquals("DRIVER SETROAMTRIGGER 67", lastCommand("DRIVER SETROAMTRIGGER"));
    assertEquals("DRIVER DELTSPEC 7001", lastCommand("DRIVER DELTSPEC"));
    assertEquals("DRIVER SETROAMDELTA 5", lastCommand("DRIVER SETROAMDELTA"));

    sendEvent(messenger, "158 1");
    // 80 is stored mid-call, yet the check just below still finds 60; 80 appears only with the
    // next 158 0.
    store(app).putInt("vqo_low_rssi_threshold", 80);
    idle(10);
    assertEquals("DRIVER SETROAMTRIGGER 60", lastCommand("DRIVER SETROAMTRIGGER"));
    sendEvent(messenger, "158 0");
    assertEquals("DRIVER SETROAMTRIGGER 80", lastCommand("DRIVER SETROAMTRIGGER"));

    sendEvent(messenger, "161 1");
    assertEquals("NSTAT START", lastCommand("NSTAT"));
    sendEvent(messenger, "161 0");
    assertEquals("NSTAT STOP", lastCommand("NSTAT"));

    // The dump keeps the event history, so INCALL_EVENT:true from the calls above is still there
    // after the call ended.
    String dump = VQOapp.slnkService.getDump();
    assertTrue(dump.contains("INCALL_EVENT:true"));
    assertTrue(dump.contains("INPTT_EVENT:false"));
  }

  @Test
  public void tspecOffSendsNoTspec() throws Exception {
    // With TSPEC off, neither the call nor the L2 connection adds a TSPEC, but the call still
    // starts NSTAT.
    store(app).putBoolean("key_tspec_preferred", false);
    startService();
    Messenger messenger = bind();
    sendEvent(messenger, "158 1");
    sendEvent(messenger, "200 L2ConnectedState");
    assertTrue(commandsStartingWith("DRIVER ADDTSPEC").isEmpty());
    assertEquals("NSTAT START", lastCommand("NSTAT"));
  }

  @Test
  public void wifiStateEventsReapplyConfigAndHandleVideoTspec() throws Exception {
    startService();
    Messenger messenger = bind();

    // L2ConnectedState adds TSPEC 7002 and DisconnectedState deletes that same id, which is
    // separate from the 7001 used for calls.
    sendEvent(messenger, "200 L2ConnectedState");
    assertTrue(lastCommand("DRIVER ADDTSPEC").startsWith("DRIVER ADDTSPEC 7002 "));
    sendEvent(messenger, "200 DisconnectedState");
    assertEquals("DRIVER DELTSPEC 7002", lastCommand("DRIVER DELTSPEC"));

    int before = commandsStartingWith("SLNK_FT_PREF").size();
    // ConnectModeState re-sends the configuration, seen as exactly one more SLNK_FT_PREF.
    sendEvent(messenger, "200 ConnectModeState");
    assertEquals(before + 1, commandsStartingWith("SLNK_FT_PREF").size());

    sendEvent(messenger, "300 whatever");
    sendEvent(messenger, "bogus");
    String dump = VQOapp.slnkService.getDump();
    assertTrue(dump.contains("WIFI_STATE_EVENT:L2ConnectedState"));
    assertTrue(dump.contains("UNKNOWN_EVENT:300 whatever"));
    // The dump counts four records for the five events sent in this test.
    assertTrue(dump.contains("total records=4"));
  }

  @Test
  public void handoffBroadcastsTheNewNetworkToPartnerPackages() throws Exception {
    startService();
    // The broadcasts are checked after deliverNetwork(), and the first carries the delivered
    // network's BSSID and RSSI.
    sendEvent(bind(), "162");
    deliverNetwork();

    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    assertEquals(2, broadcasts.size());
    Intent intent = broadcasts.get(0);
    assertEquals("com.cisco.callquality.action.NETWORK_CHANGE", intent.getAction());
    assertEquals("00:1a:2b:3c:4d:5e", intent.getStringExtra("BSSID"));
    assertEquals(-55, intent.getIntExtra("RSSI", 0));
    assertTrue(VQOapp.slnkService.getDump().contains("HANDOFF_EVENT:162"));
  }

  @Test
  public void serviceApiAnswersCommandsAndDumpsOnlyWithPermission() {
    SlnkVqoServiceImpl service = startService();

    assertTrue(service.executeSupplicantCommand("BSS 00:1a:2b:3c:4d:60").contains("freq=2437\n"));
    assertEquals("", service.executeSupplicantCommand("BSS 00:00:00:00:00:00"));
    String dump = service.getDump();
    assertTrue(dump.contains("InCall: false, InPtt: false"));
    assertTrue(dump.contains("StandbyRssiThreshold: 67"));
    assertTrue(dump.contains("FT preference: true") && dump.contains("CCKM preference: true"));
    assertTrue(dump.contains("6.0 GHz: true"));
    // The channel list in the dump includes the 6 GHz entry -233.
    assertTrue(dump.matches("(?s).*Channel list: \\[[^\\]]*-233.*"));

    StringWriter out = new StringWriter();
    // dump() checks the DUMP permission itself: without it the writer gets only a denial line,
    // with it the full service dump.
    service.dump(null, new PrintWriter(out), new String[0]);
    assertTrue(out.toString().startsWith("Permission Denial"));
    shadowOf(app).grantPermissions(Manifest.permission.DUMP);
    out = new StringWriter();
    service.dump(null, new PrintWriter(out), new String[0]);
    assertTrue(out.toString().contains("SlnkVQOSrvImpl"));
    assertFalse(out.toString().contains("Permission Denial"));
    // getDump() reads the preference each time it is called, so the FT change shows at once.
    store(app).putBoolean("key_ft_preferred", false);
    assertTrue(service.getDump().contains("FT preference: false"));
  }
}
