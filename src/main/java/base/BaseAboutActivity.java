/*
 * Builds the about screen. BaseActivity's onCreate first turns on the up arrow, then this method
 * fills the layout with the subclass's logo, the application label and the version name, which is
 * set into the R.string.version template.
 */
package base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.callquality.R;

/**
 * The about screen: the logo from getLogoResource() with the app's name and version.
 */
public abstract class BaseAboutActivity extends BaseActivity {
  protected abstract int getLogoResource();

  @Override
  protected boolean hasUpNavigation() {
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the findViewById calls below, which would otherwise return
    // null.
    setContentView(R.layout.activity_about);
    ((ImageView) findViewById(R.id.about_logo)).setImageResource(getLogoResource());
    ((TextView) findViewById(R.id.about_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
    try {
      String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, version));
    } catch (PackageManager.NameNotFoundException e) {
      // The app's own package is always found.
    }
  }
}
