/*
 * Gives access to a LinearLayout root: getRoot returns it as a plain View, and getRootView keeps
 * the concrete type.
 */
package com.m7.imkfsdk.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

public final class YkfsdkActivityCommonproblemsBinding implements ViewBinding {
  private LinearLayout rootView;

  @Override
  public View getRoot() {
    return rootView;
  }

  public LinearLayout getRootView() {
    return rootView;
  }
}
