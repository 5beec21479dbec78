package com.welviro.slnkvqo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.welviro.preferenceui.PreferenceStore;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import host.StartApp;
import supplicant.SupplicantStandIn;

/**
 * Starts every test on a fresh app: a BCM device with 6 GHz, a new supplicant stand-in and store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  /**
   * customCommands reads this file, and freshApp deletes it so that each test starts with no
   * commands.
   */
  protected static final Path CUSTOM_APP_LOG = Paths.get(System.getenv("WLAN_CUSTOM_APP_LOG"));
  protected Application app;

  @Before
  public void freshApp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Cleared so that startService returns the service made in this test.
    VQOapp.slnkService = null;
    // With "bcm", channel lists go out as DRIVER SETCHANNELLIST, and FT, CCKM and UAPSD count as
    // supported.
    VQOapp.setPlatform("bcm");
    // Set after setPlatform, which leaves the 6 GHz flag alone.
    VQOapp.is6GhzSupported = true;
    System.clearProperty("supplicant.associated");
    SupplicantStandIn.reset();
    // Drops the PreferenceStore singleton so that the next getInstance binds to this test's
    // application.
    Field store = PreferenceStore.class.getDeclaredField("instance");
    store.setAccessible(true);
    store.set(null, null);
    // Runs AsyncTask work on the calling thread, so it finishes before the test's next step.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Files.deleteIfExists(CUSTOM_APP_LOG);
  }

  @After
  public void stopTasks() {
    ShadowPausedAsyncTask.reset();
  }

  /** Starts CheckStickyService as Android would and runs the initial config. */
  protected SlnkVqoServiceImpl startService() {
    Robolectric.buildService(CheckStickyService.class).create().startCommand(0, 1);
    // Runs the main looper work that falls due within 200 ms of fake time.
    idle(200);
    return VQOapp.slnkService;
  }

  protected static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  protected static List<String> commands() {
    return SupplicantStandIn.getInstance().getCommands();
  }

  protected static List<String> commandsStartingWith(String prefix) {
    return commands().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
  }

  protected static String lastCommand(String prefix) {
    List<String> found = commandsStartingWith(prefix);
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  protected static List<String> customCommands() throws IOException {
    return Files.exists(CUSTOM_APP_LOG) ? Files.readAllLines(CUSTOM_APP_LOG) : List.of();
  }

  /** Waits for a network callback, then delivers the associated network as Android would. */
  protected void deliverNetwork() throws Exception {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    // Waits up to about two seconds of real time for a network callback to be registered.
    for (int i = 0; i < 200 && shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) {
      Thread.sleep(10);
    }
    StartApp.deliverCapabilities(app);
    idle(100);
  }

  protected static PreferenceStore store(Context context) {
    return PreferenceStore.getInstance(context);
  }
}
