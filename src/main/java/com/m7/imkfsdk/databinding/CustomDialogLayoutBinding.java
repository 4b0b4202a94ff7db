/*
 * Holds typed references to the message text, the two buttons and the permissions container of the
 * custom_dialog_layout resource. Both inflate overloads end in bind, and bind can also be called
 * on a tree that is already inflated. bind looks up each child by id and returns an instance only
 * when all four are found. All fields are final, so an instance never changes which views it
 * points to.
 */
package com.m7.imkfsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.m7.imkfsdk.R;

/**
 * LinearLayout rootView：custom_dialog_layout.xml文件的根布局，也是当前视图的根布局
 * TextView messageText：显示消息文字
 * Button negativeBtn：布局中的negativeBtn
 * LinearLayout permissionsLayout：布局中的permissionsLayout
 * Button positiveBtn：布局中的positiveBtn
 */
public final class CustomDialogLayoutBinding implements ViewBinding {
  /**
   * LinearLayout rootView：custom_dialog_layout.xml文件的根布局，也是当前视图的根布局
   */
  private final LinearLayout rootView;

  /**
   * TextView messageText：显示消息文字
   */
  public final TextView messageText;

  /**
   * Comes from the view with id negativeBtn and, like every public view field here, is non-null
   * once bind has returned.
   */
  public final Button negativeBtn;

  /**
   * LinearLayout permissionsLayout：布局中的permissionsLayout
   */
  public final LinearLayout permissionsLayout;

  public final Button positiveBtn;

  /**
   * Only bind calls this constructor, and only after it has found every argument in the tree.
   */
  private CustomDialogLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView rtLayout,
      @NonNull Button negativeBtn, @NonNull LinearLayout permissionsLayout,
      @NonNull Button positiveBtn) {
    this.rootView = rootView;
    this.messageText = rtLayout;
    this.negativeBtn = negativeBtn;
    this.permissionsLayout = permissionsLayout;
    this.positiveBtn = positiveBtn;
  }


  /**
   * 返回根布局，与getRootLayout()相同
   */
  @Override
  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  /**
   * LinearLayout rootView：custom_dialog_layout.xml文件的根布局，也是当前视图的根布局
   */
  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }


  @NonNull
  public static CustomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only supplies layout params. With the flag false, inflate returns the
    // layout's own root rather than the parent, and bind needs that root.
    View  root = inflater.inflate(R.layout.custom_dialog_layout, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 绑定custom_dialog_layout中的子视图，缺少任一视图时抛出NullPointerException
   */
  @NonNull
  public static CustomDialogLayoutBinding bind(@NonNull View rootView) {
    // id保存最后查找的视图ID，找不到时用于异常信息
    int id;
    // A failed lookup breaks out of this labeled block and skips the return, so control reaches
    // the throw below with id still holding the id that failed.
    missingId: {
      // The views are checked in this order, so only the first missing one is reported, even when
      // several are absent.
      id = R.id.messageText;
      TextView rtLayout = rootView.findViewById(id);
      if (rtLayout == null) {
        break missingId;
      }

      id = R.id.negativeBtn;
      Button negativeBtn = rootView.findViewById(id);
      if (negativeBtn == null) {
        break missingId;
      }

      id = R.id.permissionsLayout;
      LinearLayout permissionsLayout = rootView.findViewById(id);
      if (permissionsLayout == null) {
        break missingId;
      }

      id = R.id.positiveBtn;
      Button positiveBtn = rootView.findViewById(id);
      if (positiveBtn == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root passed in is not a LinearLayout.
      return new CustomDialogLayoutBinding((LinearLayout) rootView, rtLayout, negativeBtn,
          permissionsLayout, positiveBtn);
    }
    // getResourceName gives a package:type/entry name, so a missing negativeBtn ends the message
    // with a name of the form package:id/negativeBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
