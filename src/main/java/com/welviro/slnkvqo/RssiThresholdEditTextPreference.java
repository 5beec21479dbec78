package com.welviro.slnkvqo;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.welviro.preferenceui.SlnkEditNumberPreference;

/**
 * A preference control to display RSSI values (prepends '-' sign).
 */
public class RssiThresholdEditTextPreference extends SlnkEditNumberPreference {
  public RssiThresholdEditTextPreference(Context context,
                                         AttributeSet attrs) {
    super(context, attrs);
    setSummaryProvider(preference -> buildSummary(preference));
  }

  /**
   * Gets the threshold text currently stored for the preference. A numeric
   * value is returned without its sign.
   *
   * @return a string with the threshold value, or the stored text if not numeric.
   */
  protected String getThresholdText() {
    String threshold = getText();
    if (!TextUtils.isEmpty(threshold)) {
      try {
        // The sign is dropped so the summary carries exactly one minus. For example, "-70" and
        // "70" both show as "-70".
        int absoluteRSSI = Math.abs(Integer.parseInt(threshold));
        threshold = String.valueOf(absoluteRSSI);
      } catch (NumberFormatException ignore) {
        // Not numeric; keep the text as it is.
      }
    }
    return threshold;
  }

  private CharSequence buildSummary(Preference preference) {
    // Non-numeric text is shown with a leading "-" as well.
    return "-" + formatNumber(getThresholdText());
  }
}
