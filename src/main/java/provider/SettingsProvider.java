package provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Names the settings as content URIs: content://&lt;package&gt;.settings/&lt;type&gt;/&lt;key&gt;.
 */
public final class SettingsProvider {
  private SettingsProvider() {
  }

  public static Uri buildUri(Context context, String type, String key) {
    return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(context.getPackageName() + ".settings")
        .appendPath(type)
        .appendPath(key)
        .build();
  }
}
