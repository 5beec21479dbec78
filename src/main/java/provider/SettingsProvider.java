package provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Names the settings as content URIs: content://&lt;package&gt;.settings/&lt;type&gt;/&lt;key&gt;.
 * Registered in the manifest for that authority, which Android needs before anyone may observe
 * its URIs; the values themselves are read and written through PreferenceStore.
 */
public class SettingsProvider extends ContentProvider {
  public static Uri buildUri(Context context, String type, String key) {
    return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(context.getPackageName() + ".settings")
        .appendPath(type)
        .appendPath(key)
        .build();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
