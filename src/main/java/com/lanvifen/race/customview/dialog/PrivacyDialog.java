/*
 * Shows a centered privacy consent dialog that back and outside touches cannot close. Its body
 * text has three clickable ranges, each opening BaseAndroidWebViewAct on a URL from AppPaths, plus
 * one bold range. Cancel and confirm go to a PrivacyActionListener, which receives the dialog and
 * decides when to dismiss it; without a listener, either button just dismisses. When built from a
 * LifecycleOwner, the dialog registers as an observer so dismiss runs on ON_DESTROY. show and
 * dismiss both swallow exceptions from the base class.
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

public class PrivacyDialog extends Dialog implements LifecycleObserver {
    /**
     * Taken from the constructor's context and used after construction to read the body text, the
     * highlight color and the link color.
     */
    private Resources resources;
    private PrivacyActionListener actionListener;

    public PrivacyDialog(Context context, PrivacyActionListener actionListener1) {
        super(context, R.style.dialog);
        // The observer is registered only for a LifecycleOwner context. With any other context,
        // nothing dismisses the dialog automatically when the host is destroyed.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver(this);
        }
        this.actionListener = actionListener1;
        resources = context.getResources();
        // The layout must be set before applyWindowStyle and setupContent, because setupContent
        // looks up views in it.
        setContentView(R.layout.dialog_privacy);

        applyWindowStyle();
        setupContent();
    }


    private void applyWindowStyle() {
        Window window = getWindow();
        // The window background becomes fully transparent, so only the layout's own drawing is
        // visible. The dim amount of 0.5 darkens what lies behind.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager.LayoutParams lLayoutParams = window.getAttributes();
        lLayoutParams.gravity = Gravity.CENTER;
        window.setAttributes(lLayoutParams);
        window.setDimAmount(0.5f);
        // Back presses and outside touches do nothing; the dialog closes through the buttons or an
        // explicit dismiss call.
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
                // When a listener is present, the dialog is not dismissed here; the listener
                // receives it and must close it itself.
                if (actionListener != null) {
                    actionListener.onCancel(PrivacyDialog.this);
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
                    actionListener.onConfirm(PrivacyDialog.this);
                } else {
                    dismiss();
                }
                TrackUtils.trackViewOnClick(v);
            }
        });

        TextView tv = findViewById(R.id.tv_content);
        // A transparent highlight removes the tint normally drawn over a tapped link.
        tv.setHighlightColor(resources.getColor(android.R.color.transparent));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The span offsets below are fixed character indices into this string resource. Editing or
        // translating the text means updating every pair, and an index past the text length makes
        // setSpan throw.
        stringBuilder.append(resources.getText(R.string.login_text_privacy));
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Intent intent = new Intent(getContext(), BaseAndroidWebViewAct.class);
                // Both extra flags are passed as false; their meaning is defined by
                // BaseAndroidWebViewAct.
                intent.putExtra("url", AppPaths.privacyUrl);
                intent.putExtra("need_record", false);
                intent.putExtra("need_initial", false);
                // Opened from the dialog's context; the dialog is not dismissed, so it stays open
                // beneath the web page.
                getContext().startActivity(intent);

                TrackUtils.trackViewOnClick(v);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Replaces ClickableSpan's default underlined link style with the link color and
                // no underline.
                ds.setColor(ResourcesCompat.getColor(resources, R.color.color_3059fc, null));
                ds.setUnderlineText(false);
            }
        }, 60, 66, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Intent intent = new Intent(getContext(), BaseAndroidWebViewAct.class);
                intent.putExtra("url", AppPaths.termsUrl);
                intent.putExtra("need_record", false);

                intent.putExtra("need_initial", false);
                getContext().startActivity(intent);
                TrackUtils.trackViewOnClick(v);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ResourcesCompat.getColor(resources, R.color.color_3059fc, null));
                ds.setUnderlineText(false);
            }
        }, 67, 73, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Intent intent = new Intent(getContext(), BaseAndroidWebViewAct.class);
                intent.putExtra("url", AppPaths.childrenPrivacyUrl);
                intent.putExtra("need_record", false);

                intent.putExtra("need_initial", false);
                getContext().startActivity(intent);
                TrackUtils.trackViewOnClick(v);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ResourcesCompat.getColor(resources, R.color.color_3059fc, null));
                ds.setUnderlineText(false);
            }
        }, 145, 159, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Style only, not clickable: indices 298 through 309 are drawn bold.
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 298,
                310, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());       //不设置不能点击
        // The spans are already attached, so setting the builder here shows them all at once.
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
            // Any exception from showing is discarded; a failed show leaves the dialog hidden with
            // no error.
            super.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * Both callbacks receive the dialog, so the implementer decides whether and when to dismiss
     * it.
     */
    public interface PrivacyActionListener {
        void onCancel(Dialog dialog);

        void onConfirm(Dialog dialog);
    }
}
