/*
 * Shows a centered, dimmed dialog with a message and one or two buttons. Both constructors go
 * through setupView, which stores the listeners, inflates the layout and uses the cancel listener
 * to decide whether the cancel button appears. onClick routes each tap by view id to the matching
 * listener and then records it with TrackUtils. A button tap does not close the dialog, so a
 * listener that wants it closed must dismiss it.
 */
package com.lanvifen.race.customview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;

public class SwitchDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private ButtonListener okListener;
    private ButtonListener cancelListener;

    public interface ButtonListener {

        void onAction();
    }

    /**
     * Two-button form: both labels keep the layout's text, and passing null for the cancel
     * listener turns this into a single-button dialog.
     */
    public SwitchDialog(Context context, String content, ButtonListener okButtonListener, ButtonListener cancelButtonListener) {
        super(context, R.style.CustomDialog);
        setupView(context, content, null, null, okButtonListener, cancelButtonListener);
    }

    /**
     * Single-button form: btn replaces the OK label, the cancel button is hidden and OK takes the
     * bottom-only background.
     */
    public SwitchDialog(Context context, String content, String btn, ButtonListener okButtonListener) {
        super(context, R.style.CustomDialog);
        setupView(context, content, btn, null, okButtonListener, null);
    }

    private void setupView(Context context, String content, String okLabel, String cancelLabel, ButtonListener okButtonListener, ButtonListener cancelButtonListener) {
        this.context = context;
        this.cancelListener = cancelButtonListener;
        this.okListener = okButtonListener;
        View view = View.inflate(context, R.layout.dialog_race_switch_layout, null);
        TextView btnCancel = (TextView) view.findViewById(R.id.tv_cancle);
        TextView btnOk = (TextView) view.findViewById(R.id.tv_ok);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setDimAmount(0.75f);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(view);
        // Null or empty text keeps the layout's own text rather than blanking the view.
        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        }
        if (!TextUtils.isEmpty(okLabel)) {
            btnOk.setText(okLabel);
        }
        if (!TextUtils.isEmpty(cancelLabel)) {
            btnCancel.setText(cancelLabel);
        }
        // Cancel visibility follows the listener, not the label, so a cancel label with no
        // listener never shows. The OK background changes to suit a one- or two-button row.
        if (this.cancelListener != null) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(this);
            btnOk.setBackgroundResource(R.drawable.bg_switch_ok_selector);
        } else {
            btnCancel.setVisibility(View.GONE);
            btnOk.setBackgroundResource(R.drawable.bg_switch_bottom_selector);
        }
        // Without an OK listener the OK button gets no click handler, so tapping it runs nothing
        // and leaves the dialog open.
        if (this.okListener != null) {
            btnOk.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                if (this.cancelListener != null)
                    cancelListener.onAction();
                break;
            case R.id.tv_ok:
                if (this.okListener != null)
                    okListener.onAction();
                break;
        }
        TrackUtils.trackViewOnClick(v);
    }
}
