package com.welviro.slnkvqo;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.cisco.callquality.R;
import com.welviro.preferenceui.SlnkMultiSelectListPreference;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import base.BaseSettingsActivity;
import collection.ArraySearch;
import app.channel.ResourceIdTable;
import app.channel.WifiSettings;

/**
 * A multiple select preference for the VQO channels-of-interest selection.
 * The band given by the custom channel_band attribute decides the keys under
 * which the selected channels are saved. The selection is saved to the app
 * settings instead of the preference's own storage.
 */
public class ChSelMultiSelectListPreference extends SlnkMultiSelectListPreference {
  private String channelBand;

  public ChSelMultiSelectListPreference(Context context,
                                        AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
    // The default summary provider is removed so the channel list set by SaveChannelsTask is what
    // appears.
    setSummaryProvider(null);
    installChangeListener();
    // Show the saved channel selection as the summary.
    refreshChannelState();
  }

  private void readAttributes(AttributeSet attrs) {
    if (attrs != null) {
      // Only index 0 of the attribute table is read, as the channel band. Any other attribute is
      // logged and ignored.
      TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIdTable.channelSelectionAttrs);
      int count = a.getIndexCount();
      for (int i = 0; i < count; ++i) {
        int attr = a.getIndex(i);
        switch (attr) {
          case R.styleable.ChannelSelection_channel_band:
            channelBand = a.getString(R.styleable.ChannelSelection_channel_band);
            break;
          default:
            VQOapp.logWarning("SlnkVQOChSelMultiSelectListPreference", "Unknown attribute for " +
                getClass().toString() + ": " + attr);
            break;
        }
      }
      a.recycle();
    }
  }

  @Override
  public void setSummary(CharSequence summary) {
    // channelBand doubles as a settings key. When that key is not set, the summary reads
    // "disabled" whatever channels are selected.
    if (!WifiSettings.hasSetting(getContext(), channelBand)) {
      summary = getContext().getString(R.string.disabled);
    }

    super.setSummary(summary);
  }

  @Override
  public Set<String> getValues() {
    // return only the persisted channel selections
    Set<String> result = new HashSet<>();
    // A channel counts as selected only if its key is set in the app settings. For example,
    // channel 36 with a band containing "6GHz" uses key "vqo_channel_36_6GHz".
    for (CharSequence channel : getEntryValues()) {
      // Keys of 6GHz channels carry a _6GHz tag.
      String key =  "vqo_channel_" + channel;
      if (channelBand != null && channelBand.contains("6GHz")) {
        key += "_6GHz";
      }
      if (WifiSettings.hasSetting(getContext(), key)) {
        result.add(channel.toString());
      }
    }
    return result;
  }

  @Override
  public void setEnabled(boolean isEnabled) {
    super.setEnabled(isEnabled);
    // The summary is rebuilt from the settings after the state change.
    refreshChannelState();
  }

  /**
   * Saves the selection into the app settings while the activity is still
   * alive.
   *
   * @param preference
   * @param selections
   * @return always false, so the preference does not store the selection itself.
   */
  private boolean onSelectionChanged(Preference preference, Object selections) {
    // The context must be a BaseSettingsActivity, or this cast throws. Returning false keeps the
    // preference's own value unchanged, so the settings stay the only record.
    new SaveChannelsTask((BaseSettingsActivity) getContext(), (Set<String>) selections, true)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    // the task saves the selection and updates the summary
    return false;
  }

  /**
   * plug in a listener for the changed event on the multi-selector
   */
  private void installChangeListener() {
    setOnPreferenceChangeListener(
        (preference, newValue) -> onSelectionChanged(preference, newValue));
  }

/**
   * Rebuilds the summary from the saved channel selection.
   */
  private void refreshChannelState() {
    // persist is false here, so this only rebuilds the summary and writes nothing.
    new SaveChannelsTask((BaseSettingsActivity) getContext(), getValues(), false)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Asynchronous task to avoid blocking the UI
   */
  private class SaveChannelsTask extends AsyncTask<Void, Void, Void> {
    /**
     * A weak reference, so a pending task does not keep a closed activity alive.
     */
    private final WeakReference<BaseSettingsActivity> activityRef; // detect whether the activity is alive
    private Set<String> channels;
    private boolean persist;
    private String summary;

    SaveChannelsTask(BaseSettingsActivity activity, Set<String> channels, boolean persist) {
      this.channels = channels;
      this.activityRef = new WeakReference<>(activity);
      this.persist = persist;
    }

    @Override
    protected Void doInBackground(Void... avoid) {
      BaseSettingsActivity activity = activityRef.get();
      if (activity != null) {
        for (CharSequence channel : getEntryValues()) {
          // Selected channels are joined in getEntryValues() order. For example, selecting 1 and 6
          // gives the summary "1, 6".
          boolean isPresent = ArraySearch.contains(channels.toArray(), channel.toString());
          if (isPresent) {
            if (TextUtils.isEmpty(summary)) {
              summary = channel.toString();
            } else {
              summary = summary.trim() + ", " + channel;
            }
          }

          // Every channel is written, true or false, so deselected channels are cleared as well as
          // new ones set.
          if (persist) {
              // Keys of 6GHz channels carry a _6GHz tag.
              String key =  "vqo_channel_" + channel;
              if (channelBand != null && channelBand.contains("6GHz")) {
                key += "_6GHz";
              }
              WifiSettings.setBooleanSetting(getContext(), key, isPresent);
            }
          }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {
      super.onPostExecute(nothing);
      // The summary is applied on the main thread, and only while the activity is still alive and
      // not finishing.
      Activity activity = activityRef.get();
      if (activity != null && !activity.isFinishing()) {
        setSummary(summary);
      }
    }
  }
}
