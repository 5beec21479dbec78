/*
 * Replaces DialogPreference's dialog handling: onClick builds and shows an AlertDialog itself and
 * drives a subclass through fixed hooks. The order is onBindDialogView on the inflated layout,
 * then onPrepareDialogBuilder, then onDialogCreated. After that come the handler of whichever
 * button is clicked and, on dismissal, onDialogDismissed followed by onDialogClosed.
 */
package com.welviro.preferenceui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;

/**
 * A DialogPreference that shows its own dialog when clicked: the dialog layout, bound by
 * onBindDialogView, with OK and Cancel.
 */
public abstract class SlnkDialogPreference extends DialogPreference {
  /**
   * Whether OK closed the dialog that is open now; it is read when that dialog is dismissed.
   */
  private boolean positiveResult;

  public SlnkDialogPreference(Context context) {
    super(context);
  }

  public SlnkDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public abstract void onBindDialogView(View view);

  /**
   * Adjusts the builder; a null result keeps the builder as it is.
   */
  public abstract AlertDialog.Builder onPrepareDialogBuilder(AlertDialog.Builder builder);

  public abstract void onDialogCreated(Dialog dialog);

  public abstract void onPositiveButtonClick(DialogInterface dialog, int which);

  public abstract void onNegativeButtonClick(DialogInterface dialog, int which);

  public abstract void onDialogDismissed(DialogInterface dialogInterface);

  public abstract void onDialogClosed(boolean positiveResult);

  @Override
  protected void onClick() {
    // Reset on each click, so an OK from an earlier opening does not count for this one.
    positiveResult = false;
    View view = LayoutInflater.from(getContext()).inflate(getDialogLayoutResource(), null);
    onBindDialogView(view);
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
        .setTitle(getDialogTitle())
        .setView(view)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          // Set before the dialog dismisses itself after the click, so onDialogClosed sees true.
          positiveResult = true;
          onPositiveButtonClick(dialog, which);
        })
        .setNegativeButton(android.R.string.cancel, this::onNegativeButtonClick);
    AlertDialog.Builder prepared = onPrepareDialogBuilder(builder);
    AlertDialog dialog = (prepared != null ? prepared : builder).create();
    onDialogCreated(dialog);
    // Dismissal follows OK, Cancel or a back press alike, so onDialogClosed runs at the end of
    // each showing.
    dialog.setOnDismissListener(d -> {
      onDialogDismissed(d);
      onDialogClosed(positiveResult);
    });
    dialog.show();
  }
}
