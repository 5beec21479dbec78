package com.welviro.slnkvqo;

import com.cisco.callquality.R;

import base.BaseAboutActivity;

/**
 * Provides the about screen with the app logo.
 */
public class About extends BaseAboutActivity {
  /**
   * Supplies the drawable that the base about screen shows as the logo.
   */
  @Override
  protected int getLogoResource() {
    return R.drawable.vqo_logo;
  }
}
