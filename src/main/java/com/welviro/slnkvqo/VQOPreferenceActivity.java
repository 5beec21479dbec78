package com.welviro.slnkvqo;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.callquality.R;
import com.welviro.preferenceui.views.SlnkToolbar;

import base.BaseSettingsActivity;

/**
 * This is the settings activity.
 *
 * The preferences in display are managed by the VQOPreferenceFragment class.
 */

public class VQOPreferenceActivity extends BaseSettingsActivity {

  // UI elements
  private SlnkToolbar toolbar;

  @Override
  public void onBackPressed() {
    FragmentManager fm = getSupportFragmentManager();
    if (fm.getBackStackEntryCount() > 0) {
      // With a null name, POP_BACK_STACK_INCLUSIVE pops every entry, back to the initial
      // fragment. The title and up navigation are then reset for that root screen.
      fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      setToolbarTitle(getResources().getString(R.string.vqo_settings));
      setUpNavigation(true);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vqo_activity_preference);

    // Set up the toolbar.
    this.toolbar = findViewById(R.id.activity_toolbar);

    // Set up the initial preference fragment.
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fm.beginTransaction();
    fragmentTransaction
     .replace(R.id.pref_settings, new VQOPreferenceFragment())
     .commit();
  }

  /**
   * Up navigation is always shown here. Nested screens are unwound in onBackPressed.
   */
  @Override
  public boolean hasUpNavigation() {
    return true;
  }

  @Override
  public int getRootViewId() {
    return R.id.vqo_settings_activity;
  }

  public void setToolbarTitle(String title) {
    toolbar.setTitle(title);
  }
}
