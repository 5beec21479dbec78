package base;

import android.os.Bundle;

import com.cisco.callquality.R;

/**
 * A settings activity with its own toolbar (R.id.activity_toolbar) as the action bar. The
 * preference screens are inflated with the activity, which carries the preference theme.
 */
public abstract class BaseSettingsActivity extends BaseActivity {
  @Override
  public abstract boolean hasUpNavigation();

  public abstract int getRootViewId();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    getTheme().applyStyle(androidx.preference.R.style.PreferenceThemeOverlay, false);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    setSupportActionBar(findViewById(R.id.activity_toolbar));
    setUpNavigation(hasUpNavigation());
  }

  /**
   * Shows or hides the toolbar's up arrow.
   */
  public void setUpNavigation(boolean enabled) {
    getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
  }
}
