package com.welviro.slnkvqo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.cisco.callquality.R;
import com.welviro.preferenceui.SlnkDialogPreference;

import app.channel.WifiSettings;

/**
 * Displays a multi-select dialog preference where the user can pick which Wi-Fi
 * bands they prefer. Behaves like a checkbox list.
 */
public class BandSelectionDialogPreference extends SlnkDialogPreference {

  /**
   * Identifies a selectable Wi-Fi band inside the dialog list.
   */
  public enum WifiBand {
    WIFI_BAND_AUTO,
    WIFI_BAND_2_4_GHz,
    WIFI_BAND_5_GHz,
    WIFI_BAND_6_GHz,
    WIFI_BAND_5_GHz_SUB_1,
    WIFI_BAND_5_GHz_SUB_2,
    WIFI_BAND_5_GHz_SUB_3,
    WIFI_BAND_5_GHz_SUB_4,
    WIFI_BAND_6_GHz_SUB_1,
    WIFI_BAND_6_GHz_SUB_2,
    WIFI_BAND_6_GHz_SUB_3,
    WIFI_BAND_6_GHz_SUB_4;

    /**
     * The mark that a saved channel entry of this band carries: "-" for 6 GHz, none otherwise.
     */
    public String getPrefix() {
      return name().startsWith("WIFI_BAND_6_GHz") ? "-" : "";
    }
  }

  /**
   * Interface to get the notified when new band settings are saved from the
   * dialog.
   */
  protected interface BandChangeListener {
    /**
     * Called when new band settings are successfully saved from the dialog.
     */
    void onBandSaved();
  }

  /**
   * Custom view for a Wi-Fi band inside the list.
   */
  protected class BandOptionView extends LinearLayout {
    private TextView label;
    private String text;
    private AppCompatCheckBox checkBox;
    private WifiBand band;

    public BandOptionView(Context context, WifiBand band) {
      super(context);
      Resources res = getResources();

      this.band = band;
      if (band == WifiBand.WIFI_BAND_AUTO) {
        this.text = res.getString(R.string.wifi_band_auto);
      } else if (band == WifiBand.WIFI_BAND_2_4_GHz) {
        this.text = res.getString(R.string.wifi_band_2_4GHz);
      } else if (band == WifiBand.WIFI_BAND_5_GHz) {
        this.text = res.getString(R.string.wifi_band_5GHz);
      } else if (band == WifiBand.WIFI_BAND_6_GHz) {
        this.text = res.getString(R.string.wifi_band_6GHz);
      }

      initViews(text);
    }

    private void initViews(String text) {
      setOrientation(LinearLayout.VERTICAL);
      inflate(getContext(), R.layout.layout_band_selection_item, this);

      label =  findViewById(R.id.band_sel_item_textview);
      label.setText(text);
      checkBox = findViewById(R.id.band_sel_item_checkbox);
      checkBox.setContentDescription(text+" checkbox");
      label.setContentDescription(text+" textview");
      setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          // The tapped band becomes the selected band before the toggle, so syncBandSelection
          // applies the rule for this band.
          setSelectedBand(band);
          // Toggle first, then sync, so the sync sees the new state and can re-check a band the
          // user just tried to clear.
          checkBox.setChecked(!checkBox.isChecked());
          syncBandSelection();
        }
      });
    }

    /**
     * Disables the checkbox and label together, so a disabled option looks disabled and its box
     * cannot be ticked directly.
     */
    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      checkBox.setEnabled(enabled);
      label.setEnabled(enabled);
    }

    public boolean isChecked() {
      return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
      checkBox.setChecked(checked);
    }
  }

  // UI elements for each band item
  private BandOptionView autoOption;
  private BandOptionView band24Option;
  private BandOptionView band5Option;
  private BandOptionView band6Option;
  /**
   * Decides which rule syncBandSelection applies. Each load sets it to AUTO, so the enabled state
   * comes from the auto checkbox.
   */
  private WifiBand selectedBand = WifiBand.WIFI_BAND_AUTO;
  private BandChangeListener bandChangeListener;

  public BandSelectionDialogPreference(Context context) {
    super(context);
  }

  public BandSelectionDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setDialogLayoutResource(R.layout.layout_band_selection);

  }

  public WifiBand getSelectedBand() {
    return selectedBand;
  }

  public void setBandChangeListener(BandChangeListener listener) {
    this.bandChangeListener = listener;
  }

  public void setSelectedBand(WifiBand band) {
    this.selectedBand = band;
  }

  /**
   * The Auto band option controls all other band options. When auto is enabled,
   * the other options must be disabled. Of the band options 2.4Ghz, 5Ghz and
   * 6Ghz at least one must stay selected.
   */
  private void syncBandSelection() {
    // Only the rule for the most recently tapped band runs. Other bands are left untouched.
    switch(getSelectedBand()) {
      case WIFI_BAND_2_4_GHz:
        // If the 2.4GHz box was the last checked band, it is ticked again, so the last band cannot
        // be cleared. 6GHz is only consulted when enabled, because band6Option is null otherwise.
        if (!band24Option.isChecked()
            && !band5Option.isChecked()
            && (!VQOapp.is6GhzSupported || !band6Option.isChecked())) {
          band24Option.setChecked(true);
        }
        break;
      case WIFI_BAND_5_GHz:
        if (!band5Option.isChecked()
            && !band24Option.isChecked()
            && (!VQOapp.is6GhzSupported || !band6Option.isChecked())) {
          band5Option.setChecked(true);
        }
        break;
      case WIFI_BAND_6_GHz:
        // No is6GhzSupported check here: this case is only reached by tapping the 6GHz option,
        // which exists only when enabled.
        if (!band6Option.isChecked()
            && !band24Option.isChecked()
            && !band5Option.isChecked()) {
          band6Option.setChecked(true);
        }
        break;
      case WIFI_BAND_AUTO:
        // Auto only enables or disables the other options. Their checked states are kept and are
        // saved as they are.
        if (autoOption.isChecked()) {
          band24Option.setEnabled(false);
          band5Option.setEnabled(false);
          if (VQOapp.is6GhzSupported)
          band6Option.setEnabled(false);
        } else {
          band24Option.setEnabled(true);
          band5Option.setEnabled(true);
          if (VQOapp.is6GhzSupported) {
            band6Option.setEnabled(true);
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * A box starts checked when WifiSettings.hasSetting reports its key. The sync then applies the
   * auto rule.
   */
  private void loadPreferences() {
    autoOption.setChecked(WifiSettings.hasSetting(getContext(),
                                                  "key_wifi_band_auto"));
    band24Option.setChecked(WifiSettings.hasSetting(getContext(),
                                                    "key_wifi_band_2_4GHz"));
    band5Option.setChecked(WifiSettings.hasSetting(getContext(),
                                                   "key_wifi_band_5GHz"));
    if (VQOapp.is6GhzSupported) {
      band6Option.setChecked(WifiSettings.hasSetting(getContext(),
                                                     "key_wifi_band_6GHz"));
    }
    setSelectedBand(WifiBand.WIFI_BAND_AUTO);
    syncBandSelection();
  }

  /**
   * Initializes the view inside the dialog.
   */
  @Override
  public void onBindDialogView(View view) {
    // New option views are created on every bind and appended to the root layout in this order.
    LinearLayout rootLayout = view.findViewById(R.id.band_selection_root_layout);
    autoOption = new BandOptionView(getContext(),
                                    WifiBand.WIFI_BAND_AUTO);
    band24Option = new BandOptionView(getContext(),
                                      WifiBand.WIFI_BAND_2_4_GHz);
    band5Option = new BandOptionView(getContext(),
                                     WifiBand.WIFI_BAND_5_GHz);
    rootLayout.addView(autoOption);
    rootLayout.addView(band24Option);
    rootLayout.addView(band5Option);
    // band6Option stays null when 6GHz is disabled, so every later use of it must sit behind this
    // flag or the 6GHz case.
    if (VQOapp.is6GhzSupported) {
      band6Option = new BandOptionView(getContext(),
                                       WifiBand.WIFI_BAND_6_GHz);
      rootLayout.addView(band6Option);
    }

    loadPreferences();
  }

  @Override
  public AlertDialog.Builder onPrepareDialogBuilder(AlertDialog.Builder builder) {
    return null;
  }

  @Override
  public void onDialogCreated(Dialog dialog) {
  }

  /**
   * Saves the data that is selected from the dialog.
   */
  @Override
  public void onPositiveButtonClick(DialogInterface dialog,
                 int which) {
    // All band states are written whether or not auto is checked. The listener is notified only
    // after every write.
    WifiSettings.setBooleanSetting(getContext(),
                                   "key_wifi_band_auto",
                                   autoOption.isChecked());
    WifiSettings.setBooleanSetting(getContext(),
                                   "key_wifi_band_2_4GHz",
                                   band24Option.isChecked());
    WifiSettings.setBooleanSetting(getContext(),
                                   "key_wifi_band_5GHz",
                                   band5Option.isChecked());
    if (VQOapp.is6GhzSupported) {
    WifiSettings.setBooleanSetting(getContext(),
                                   "key_wifi_band_6GHz",
                                   band6Option.isChecked());
    }
    if (bandChangeListener != null) {
      bandChangeListener.onBandSaved();
    }
  }

  /**
   * Cancel writes nothing. Unsaved checkbox changes are lost, and the next bind reloads from
   * settings.
   */
  @Override
  public void onNegativeButtonClick(DialogInterface dialog,
                 int which) {
  }

  @Override
  public void onDialogDismissed(DialogInterface dialogInterface) {
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
  }
}
