/*
 * Provides a general alert with a message, an optional title and one or two buttons, built from
 * dialog_common_layout. Every public constructor funnels into the width-taking one, which inflates
 * the layout, sizes the window and wires the buttons. A click always dismisses first, then calls
 * the matching DialogClickListener if present, then reports to TrackUtils. Whether a cancel button
 * appears depends only on cancelStr being non-empty. setBackCancelable and setOutsideCancelable
 * separately control back-key and outside-touch cancellation.
 */
package com.lanvifen.race.customview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.lanvifen.race.utils.DensityUtils;
import com.lanvifen.race.utils.ViewAnimUtil;

public class CommonDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private TextView cancelButton;
    private TextView okButton;

    /**
     * The inflated root. It is set in inflateContent and is the view that findChildView searches.
     */
    private ViewGroup contentView;

    public CommonDialog(Context context, String title, String message, String okStr, final DialogClickListener okListener) {
        // Passes null as cancelStr, so this form always produces a single ok button and never
        // needs a cancel listener.
        this(context, title, message, okStr, null, DensityUtils.dp2px(context, 300.0F), okListener, null);
    }

    public CommonDialog(Context context, String title, String content, String okString, String cancelString, final DialogClickListener okListener) {
        // The cancel button is shown when cancelString is non-empty, but its listener is null, so
        // tapping it only dismisses.
        this(context, title, content, okString, cancelString, DensityUtils.dp2px(context, 300.0F), okListener, null);
    }

    public CommonDialog(Context context, String title, String content, String okString, String cancelString, final DialogClickListener okListener, final DialogClickListener cancelListener) {
        // Like the previous form but with a cancel callback. The width defaults to the value
        // DensityUtils.dp2px returns for 300.0F.
        this(context, title, content, okString, cancelString, DensityUtils.dp2px(context, 300.0F), okListener, cancelListener);
    }

    //指定宽度的构造函数
    public CommonDialog(Context context, String title, String message, String okStr,String cancelStr, int width, final DialogClickListener okListener, final DialogClickListener cancelListener) {
        // Every other constructor ends here, so changes to setup belong in setupViews.
        super(context, R.style.CommonDialog);
        setupViews(title, message, okStr,cancelStr, width, okListener, cancelListener);
    }

    private void setupViews(String title, String message, String okStr, String cancelStr, int width, final DialogClickListener okListener, final DialogClickListener cancelListener) {
        // Inflation has to precede the findChildView calls, since they search the inflated root.
        setContentView(inflateContent(R.layout.dialog_common_layout));
        // The null-root inflation drops the root's size attributes, so width is the given value
        // and height wraps the content.
        setWindowSize(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        //获取子view
        titleView = (TextView) findChildView(R.id.title_tv);
        messageView = (TextView) findChildView(R.id.message_tv);
        okButton = (TextView) findChildView(R.id.ok_tv);
        cancelButton = (TextView) findChildView(R.id.cancel_tv);
        //不同按钮的显示/隐藏
        okButton.setVisibility(View.VISIBLE);

        messageView.setText(message);
        messageView.setGravity(Gravity.CENTER);

        // If the title is null or "", the layout's default title text is kept.
        if (title != null && !"".equals(title)) {
            titleView.setText(title);
        }

        // Example: cancelStr null or "" gives one ok button and cancelListener is ignored;
        // cancelStr "No" shows both buttons.
        if (TextUtils.isEmpty(cancelStr)){
            //只有一个按钮时, 默认显示成okText的样式
            cancelButton.setVisibility(View.GONE);

            okButton.setText(okStr);
            ViewAnimUtil.addPressScaleEffect(okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissal precedes the callback, so the dialog closes even without a
                    // listener.
                    CommonDialog.this.dismiss();
                    if (okListener != null){
                        okListener.onDialogClick();
                    }

                    // Reported after the listener returns, so an exception in the listener skips
                    // tracking.
                    TrackUtils.trackViewOnClick(view);
                }
            });
        }else {
            cancelButton.setVisibility(View.VISIBLE);

            okButton.setText(okStr);
            cancelButton.setText(cancelStr);

            // Each button in two-button mode gets its own press effect and handler, which call
            // separate listeners.
            ViewAnimUtil.addPressScaleEffect(cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonDialog.this.dismiss();
                    if (cancelListener != null){
                        cancelListener.onDialogClick();
                    }

                    TrackUtils.trackViewOnClick(view);
                }
            });
            ViewAnimUtil.addPressScaleEffect(okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonDialog.this.dismiss();
                    if (okListener != null){
                        okListener.onDialogClick();
                    }

                    TrackUtils.trackViewOnClick(view);
                }
            });
        }
    }

    /**
     * Rewrites the window's current attributes with the new width and height. Being public, it can
     * resize the dialog after construction.
     */
    public void setWindowSize(int width, int height){
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = width;
        params.height = height;
        this.getWindow().setAttributes(params);
    }

    //动态显示内部视图
    private ViewGroup inflateContent(int layoutRes){
        // Inflates detached; setContentView in setupViews attaches the returned root.
        contentView = (ViewGroup) LayoutInflater.from(this.getContext()).inflate(layoutRes, null);
        return contentView;
    }

    //设置dialog取消的方式
    public void setBackCancelable(boolean cancelable){
        // Controls only the back key; outside touches are governed separately below.
        this.setCancelable(cancelable);
    }
    public void setOutsideCancelable(boolean cancelable){
        // Controls only whether a touch outside the window cancels the dialog.
        this.setCanceledOnTouchOutside(cancelable);
    }

    //根据Id获取相应的子view
    public View findChildView(int id){
        // Returns null for an id not present in dialog_common_layout.
        return contentView.findViewById(id);
    }

    //定义动作监听接口
    public interface DialogClickListener{
        void onDialogClick();
    }
}
