/*
 * Runs the Status activity with the service started and checks the link details it shows, its SCAN
 * polling, its location-permission flow and its menu. Network details reach the screen through
 * deliverNetwork(). Polling is checked in real time with Thread.sleep rather than looper idling,
 * and it follows resume and pause.
 */
package com.welviro.slnkvqo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cisco.callquality.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import permission.PermissionHelper;

public class StatusTest extends AppTestBase {
  private static final String[] LOCATION = {
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  private ActivityController<Status> controller;

  /**
   * create() already asks for CheckStickyService, as the first test checks; the service is started
   * before the activity is started and resumed.
   */
  private Status launch() {
    controller = Robolectric.buildActivity(Status.class).create();
    startService();
    controller.start().postCreate(null).resume().visible();
    return controller.get();
  }

  @After
  public void closeStatus() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
  }

  private static String text(Status status, int id) {
    return ((TextView) status.findViewById(id)).getText().toString();
  }

  @Test
  public void statusShowsTheAssociatedLinkAndClearsWhenDisassociated() throws Exception {
    shadowOf(app).grantPermissions(LOCATION);
    Status status = launch();
    assertEquals(CheckStickyService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    deliverNetwork();

    // Each field comes from the delivered network plus a BSS query for its BSSID. Channel
    // utilisation uses one decimal in the default locale, so the expected text is built the same
    // way.
    assertEquals("VoiceNet", text(status, R.id.SSID_value));
    assertEquals("00:1a:2b:3c:4d:5e", text(status, R.id.BSSID_value));
    assertEquals("-55", text(status, R.id.RSSI_value));
    assertEquals("-92", text(status, R.id.BSS_noise_value));
    assertEquals(String.format("%.1f", 50.2f) + "%", text(status, R.id.BSS_cu_value));
    assertEquals("AP-Floor3-East01", text(status, R.id.BSS_apname_value));
    assertEquals("36, 5180 MHz, 5 GHz", text(status, R.id.Channel_value));
    assertTrue(commands().contains("BSS 00:1a:2b:3c:4d:5e"));

    // After DISCONNECT, a fresh delivery finds no association, and the shown fields are cleared
    // rather than left at their old values.
    VQOapp.slnkService.executeSupplicantCommand("DISCONNECT");
    deliverNetwork();
    assertEquals("", text(status, R.id.SSID_value));
    assertEquals("", text(status, R.id.Channel_value));
  }

  @Test
  public void pollingScansWhileResumedAndStopsWhenPaused() throws Exception {
    shadowOf(app).grantPermissions(LOCATION);
    launch();
    // The count is taken after pause, so it cannot grow while it is being compared.
    Thread.sleep(4000);
    controller.pause();
    int scans = commandsStartingWith("SCAN").size();
    // SCAN on resume, then on every 3 s tick from the first at once.
    assertTrue(scans >= 3);
    // 3.2 s is longer than one tick period, so an unchanged count shows the polling stopped on
    // pause.
    Thread.sleep(3200);
    assertEquals(scans, commandsStartingWith("SCAN").size());
    controller.resume();
  }

  @Test
  public void locationIsAskedAgainAfterRefusalAndAGrantRestartsPolling() throws Exception {
    // Without location permission, launching asks for both location permissions in one request.
    Status status = launch();
    ShadowActivity shadow = shadowOf(status);
    ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
    assertEquals(LOCATION.length, request.requestedPermissions.length);
    int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    // A refusal shows PermissionHelper's dialog, and its positive button asks again with a new
    // request.
    status.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    idle(10);
    assertTrue(PermissionHelper.dialog.isShowing());
    PermissionHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(10);
    assertNotSame(request, shadow.getLastRequestedPermission());
    request = shadow.getLastRequestedPermission();

    status.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    idle(10);
    AlertDialog dialog = PermissionHelper.dialog;
    assertTrue(dialog.isShowing());
    // Granting outside the request flow and then resuming dismisses the dialog by itself.
    shadowOf(app).grantPermissions(LOCATION);
    controller.pause().resume();
    assertFalse(dialog.isShowing());

    int scans = commandsStartingWith("SCAN").size();
    // A granted result restarts polling at once, seen as new SCAN commands.
    status.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    idle(10);
    assertTrue(commandsStartingWith("SCAN").size() > scans);
    // The grant's restart leaves one timer, so pausing stops all polling once a tick in flight ends.
    controller.pause();
    // The count is taken only after this wait, and the 3 s that follow cover a full tick period.
    Thread.sleep(500);
    scans = commandsStartingWith("SCAN").size();
    Thread.sleep(3000);
    assertEquals(scans, commandsStartingWith("SCAN").size());
    controller.resume();
  }

  @Test
  public void menuOpensAboutWithLogoAndSettings() {
    shadowOf(app).grantPermissions(LOCATION);
    Status status = launch();

    // The About entry opens About, whose logo is decoded from the vqo_logo resource into a
    // non-empty bitmap.
    status.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
    Intent about = shadowOf(status).getNextStartedActivity();
    assertEquals(About.class.getName(), about.getComponent().getClassName());
    About screen = Robolectric.buildActivity(About.class, about).setup().get();
    ImageView logo = screen.findViewById(R.id.about_logo);
    assertEquals(R.drawable.vqo_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() > 0);
    assertEquals("VQO", ((TextView) screen.findViewById(R.id.about_name)).getText().toString());

    // The settings entry starts the preference activity.
    status.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
    assertEquals(VQOPreferenceActivity.class.getName(),
        shadowOf(status).getNextStartedActivity().getComponent().getClassName());
  }
}
