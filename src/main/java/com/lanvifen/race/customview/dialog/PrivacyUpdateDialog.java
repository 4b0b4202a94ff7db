/*
 * Announces a privacy policy update using the same layout, window style and
 * PrivacyDialog.PrivacyActionListener as PrivacyDialog. It overwrites the title, fills the body
 * from privacy_update with one link that opens BaseAndroidWebViewAct on AppPaths.privacyUrl, and
 * bolds one range. Back and outside touches do not close it. Button clicks go to the listener, or
 * dismiss when there is none. A LifecycleOwner context makes dismiss run on ON_DESTROY, and show
 * and dismiss swallow exceptions.
 */
package com.lanvifen.race.customview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.BaseAndroidWebViewAct;
import com.lanvifen.race.config.AppPaths;

public class PrivacyUpdateDialog extends Dialog implements LifecycleObserver {
    private Resources resources;
    /**
     * Typed as PrivacyDialog's interface, so one implementation can handle both dialogs.
     */
    private PrivacyDialog.PrivacyActionListener actionListener;

    public PrivacyUpdateDialog(Context context, PrivacyDialog.PrivacyActionListener actionListener1) {
        super(context, R.style.dialog);
        // Registers only for a LifecycleOwner context; otherwise the caller must dismiss the
        // dialog itself when the host goes away.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver(this);
        }
        this.actionListener = actionListener1;
        resources = context.getResources();
        // Shares PrivacyDialog's layout; only the title and body text differ.
        setContentView(R.layout.dialog_privacy);

        applyWindowStyle();
        setupContent();
    }


    private void applyWindowStyle() {
        Window window = getWindow();
        // The transparent window background leaves only the layout's drawing; the dim amount of
        // 0.5 darkens the screen behind.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager.LayoutParams lLayoutParams = window.getAttributes();
        lLayoutParams.gravity = Gravity.CENTER;
        window.setAttributes(lLayoutParams);
        window.setDimAmount(0.5f);
        // Back and outside touches are ignored, leaving the buttons or an explicit dismiss to
        // close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void setupContent() {
        // 设置对话框按钮
        View keepBtn = findViewById(R.id.tv_cancel);
        View okBtn = findViewById(R.id.tv_confirm);
        keepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the dialog stays open until the listener dismisses it.
                if (actionListener != null) {
                    actionListener.onCancel(PrivacyUpdateDialog.this);
                } else {
                    dismiss();
                }

                TrackUtils.trackViewOnClick(v);
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onConfirm(PrivacyUpdateDialog.this);
                } else {
                    dismiss();
                }
                TrackUtils.trackViewOnClick(v);
            }
        });

        TextView tv = findViewById(R.id.tv_content);
        TextView title = findViewById(com.xiaoneng.xnchatui.R.id.tv_title);
        // Replaces the layout's default title with a fixed update heading.
        title.setText("隐私政策更新提醒");
        tv.setHighlightColor(resources.getColor(android.R.color.transparent));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The span offsets below index into this resource's text. Changing the string means
        // recomputing them, and indices beyond its length make setSpan throw.
        stringBuilder.append(resources.getText(R.string.privacy_update));
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Intent intent = new Intent(getContext(), BaseAndroidWebViewAct.class);
                intent.putExtra("url", AppPaths.privacyUrl);
                intent.putExtra("need_record", false);
                intent.putExtra("need_initial", false);
                // The web page opens over the dialog, which remains showing.
                getContext().startActivity(intent);

                TrackUtils.trackViewOnClick(v);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in the link color without the default underline.
                ds.setColor(ResourcesCompat.getColor(resources, R.color.color_3059fc, null));
                ds.setUnderlineText(false);
            }
        }, 40, 46, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Indices 73 through 86 are drawn bold and are not clickable.
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 73,
                87, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());       //不设置不能点击
        tv.setText(stringBuilder);
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void show() {
        try {
            // A failure while showing is swallowed, so callers get no signal that the dialog did
            // not appear.
            super.show();
        } catch (Exception ignore) {
        }
    }
}
