/*
 * Gives access to a FrameLayout root, with getRoot returning it as View and getRootView as
 * FrameLayout.
 */
package com.m7.imkfsdk.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

public final class YkfsdkItemChatTagLabelBinding implements ViewBinding {
  private FrameLayout rootView;

  @Override
  public View getRoot() {
    return rootView;
  }

  public FrameLayout getRootView() {
    return rootView;
  }
}
