/*
 * A Toolbar built from layout attributes, with no behaviour beyond the androidx Toolbar's.
 */
package com.welviro.preferenceui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The settings screens' toolbar.
 */
public class SlnkToolbar extends Toolbar {
  public SlnkToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
