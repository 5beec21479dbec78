/*
 * Tests text for emptiness, with null counting as empty.
 */
package helpers;

import android.text.TextUtils;

public final class TextChecks {
  private TextChecks() {
  }

  public static boolean isEmpty(CharSequence text) {
    return TextUtils.isEmpty(text);
  }
}
