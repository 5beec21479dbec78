package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import common.Triple;

/**
 * Asks for runtime permissions, with a rationale dialog (title, message, button) after a refusal.
 */
public final class PermissionHelper {
  /** The rationale dialog last shown. */
  public static AlertDialog dialog;

  private PermissionHelper() {
  }

  /**
   * Asks for the permissions that are not held. When the user has refused them before, the
   * rationale dialog comes first, and its button asks again.
   */
  public static void requestPermissions(Activity activity, String[] permissions,
      ActivityResultLauncher<String[]> launcher, Triple<String, String, String> rationale) {
    if (hasPermissions(activity, permissions)) {
      return;
    }
    for (String permission : permissions) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        showRationale(activity, permissions, launcher, rationale);
        return;
      }
    }
    launcher.launch(permissions);
  }

  /**
   * Runs onGranted when every permission is held, else shows the rationale again.
   */
  public static void onPermissionsResult(Activity activity, String[] permissions,
      ActivityResultLauncher<String[]> launcher, Triple<String, String, String> rationale, Runnable onGranted) {
    if (hasPermissions(activity, permissions)) {
      onGranted.run();
    } else {
      showRationale(activity, permissions, launcher, rationale);
    }
  }

  public static boolean hasPermissions(Context context, String[] permissions) {
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  private static void showRationale(Activity activity, String[] permissions,
      ActivityResultLauncher<String[]> launcher, Triple<String, String, String> rationale) {
    dialog = new AlertDialog.Builder(activity)
        .setTitle(rationale.first)
        .setMessage(rationale.second)
        .setPositiveButton(rationale.third, (d, which) -> launcher.launch(permissions))
        .create();
    dialog.show();
  }
}
