/*
 * Shows an account-change confirmation built from dialog_change_account_layout, with a fixed-width
 * window. Construction inflates the layout, sizes the window, sets the message and optional title,
 * then wires either an ok button alone or both ok and cancel. Every click dismisses first, runs
 * the matching optional ActionListener, and then reports the view to TrackUtils. contentView is
 * assigned by inflateContent and is the only place findChildView looks.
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

public class ChangeAccountDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private TextView cancelButton;
    private TextView okButton;

    /**
     * Assigned once in inflateContent. findChildView depends on it, both during setupViews and for
     * callers afterwards.
     */
    private ViewGroup contentView;

    public ChangeAccountDialog(Context context, String title, String message, String okStr, String cancelStr,  int width, ActionListener okListener, ActionListener cancelListener) {
        super(context, R.style.CommonDialog);
        setupViews(title, message, okStr,cancelStr,width,okListener,cancelListener);
    }
    //使用默认宽度的构造函数
    public ChangeAccountDialog(Context context, String title, String message, String okStr, String cancelStr, ActionListener okListener, ActionListener cancelListener) {
        // Uses the value DensityUtils.dp2px produces for 300.0F as the default width.
        this(context, title, message, okStr, cancelStr,DensityUtils.dp2px(context, 300.0F),okListener,cancelListener);
    }

    private void setupViews(String title, String message, String okStr, String cancelStr, int width, final ActionListener okListener, final ActionListener cancelListener) {
        // Must run before the lookups below, which search the view this inflates.
        setContentView(inflateContent(R.layout.dialog_change_account_layout));
        // Width comes from the caller and height wraps the content. Sizing is explicit because
        // inflation with a null root ignores the root's own size attributes.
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

        // When the title is null or "", the layout's default title text stays.
        if (title != null && !"".equals(title)) {
            titleView.setText(title);
        }

        // An empty or null cancelStr means one button. The cancel view is removed from layout
        // (GONE) and cancelListener is never invoked.
        if (TextUtils.isEmpty(cancelStr)){
            //只有一个按钮时, 默认显示成okText的样式
            cancelButton.setVisibility(View.GONE);

            okButton.setText(okStr);
            ViewAnimUtil.addPressScaleEffect(okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes even when okListener is null. The listener is called after
                    // dismiss has been requested.
                    ChangeAccountDialog.this.dismiss();
                    if (okListener != null){
                        okListener.onAction();
                    }

                    // Runs last, so an exception from the listener prevents the click from being
                    // tracked.
                    TrackUtils.trackViewOnClick(view);
                }
            });
        }else {
            // Two-button mode. Both labels are set and each button gets its own handler and press
            // effect.
            cancelButton.setVisibility(View.VISIBLE);

            okButton.setText(okStr);
            cancelButton.setText(cancelStr);

            ViewAnimUtil.addPressScaleEffect(cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChangeAccountDialog.this.dismiss();
                    if (cancelListener != null){
                        cancelListener.onAction();
                    }

                    TrackUtils.trackViewOnClick(view);
                }
            });
            ViewAnimUtil.addPressScaleEffect(okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChangeAccountDialog.this.dismiss();
                    if (okListener != null){
                        okListener.onAction();
                    }

                    TrackUtils.trackViewOnClick(view);
                }
            });
        }
    }

    /**
     * Overwrites the current window attributes' width and height and applies them again. Callers
     * may use it after construction to resize.
     */
    public void setWindowSize(int width,int height){
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = width;
        params.height = height;
        this.getWindow().setAttributes(params);
    }

    //动态显示内部视图
    private ViewGroup inflateContent(int layoutRes){
        // No parent is passed, so the root's layout_ attributes are not applied; setContentView
        // attaches the returned view.
        contentView = (ViewGroup) LayoutInflater.from(this.getContext()).inflate(layoutRes, null);
        return contentView;
    }

    //根据Id获取相应的子view
    public View findChildView(int id){
        // Yields null for an id absent from the inflated layout. setupViews casts the results, so
        // those ids must be TextViews.
        return contentView.findViewById(id);
    }

    //定义动作监听接口
    public interface ActionListener{
        void onAction();
    }
}
