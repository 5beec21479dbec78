package com.welviro.preferenceui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import java.text.NumberFormat;

/**
 * An EditTextPreference for numbers. The value is kept as an integer in the store.
 */
public class SlnkEditNumberPreference extends EditTextPreference {
  public SlnkEditNumberPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
  }

  @Override
  protected boolean persistString(String value) {
    try {
      return persistInt(Integer.parseInt(value));
    } catch (NumberFormatException e) {
      return false;
    }
  }

  @Override
  protected String getPersistedString(String defaultReturnValue) {
    int defaultInt;
    try {
      defaultInt = Integer.parseInt(defaultReturnValue);
    } catch (NumberFormatException e) {
      defaultInt = 0;
    }
    return String.valueOf(getPersistedInt(defaultInt));
  }

  /**
   * Formats a number for the summary; other text is returned as it is.
   */
  protected String formatNumber(String text) {
    try {
      return NumberFormat.getIntegerInstance().format(Long.parseLong(text));
    } catch (NumberFormatException e) {
      return text == null ? "" : text;
    }
  }
}
