/*
 * Wraps a RelativeLayout root: getRoot returns it as View, and getRootView keeps the layout type.
 */
package com.m7.imkfsdk.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

public final class YkfsdkKfChatRowImageRxBinding implements ViewBinding {
  private RelativeLayout rootView;

  @Override
  public View getRoot() {
    return rootView;
  }

  public RelativeLayout getRootView() {
    return rootView;
  }
}
