/*
 * Wraps the permissions_item layout, whose root is a single TextView. inflate and bind both
 * produce an instance, and inflate ends in bind. Inside the instance the root field and the public
 * textView field refer to the same object.
 */
package com.m7.imkfsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.m7.imkfsdk.R;

/**
 * 读取permissions_item视图，根视图本身就是TextView
 */
public final class PermissionsItemBinding implements ViewBinding {
  private final TextView rootView;

  /**
   * Refers to the same object as rootView, because bind passes one cast view for both arguments.
   */
  public final TextView textView;

  private PermissionsItemBinding(@NonNull TextView rootView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public TextView getRootView() {
    return rootView;
  }


  /**
   * parent must be non-null when attachToParent is true. Inflating with false returns the item's
   * own TextView, which bind then casts.
   */
  @NonNull
  public static PermissionsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View  root = inflater.inflate(R.layout.permissions_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 把permissions_item视图绑定到当前对象，根视图同时作为textView使用
   */
  @NonNull
  public static PermissionsItemBinding bind(@NonNull View rootView) {
    // Gives a message naming the argument instead of failing later at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the inflated root is anything other than a TextView.
    TextView textView = (TextView) rootView;

    return new PermissionsItemBinding((TextView) rootView, textView);
  }
}
