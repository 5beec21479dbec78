/*
 * Passes its layout attributes straight to MultiSelectListPreference and adds no behaviour of its
 * own.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

/**
 * The multi-select list of the settings screens.
 */
public class SlnkMultiSelectListPreference extends MultiSelectListPreference {
  public SlnkMultiSelectListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
