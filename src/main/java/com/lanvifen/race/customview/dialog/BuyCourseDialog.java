/*
 * Builds a purchase prompt from one inflated layout. The constructor inflates
 * dialog_buy_course_layout, sizes the window, then fills the title, message and learner count and
 * wires one or two buttons. Each button click dismisses the dialog first, then runs its optional
 * ActionListener, then reports the click to TrackUtils. The cancel button is shown only when
 * cancelStr is non-empty; otherwise only the buy button remains and cancelListener is never
 * called. findChildView searches contentView, which inflateContent assigns, so lookups work only
 * once construction has inflated the layout.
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

public class BuyCourseDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private TextView cancelButton;
    private TextView buyButton;
    private TextView joinNumView;

    /**
     * Root of the inflated layout. inflateContent assigns it and findChildView searches it, so
     * every child lookup depends on inflation happening first.
     */
    private ViewGroup contentView;

    public BuyCourseDialog(Context context, String title, String message, String okStr, String cancelStr, String numStr,  int width, ActionListener okListener, ActionListener cancelListener) {
        super(context, R.style.CommonDialog);
        setupViews(title, message, okStr,cancelStr,numStr,width,okListener,cancelListener);
    }
    //使用默认宽度的构造函数
    public BuyCourseDialog(Context context, String title, String message, String okStr, String cancelStr, String numStr,  ActionListener okListener, ActionListener cancelListener) {
        // Delegates with the width DensityUtils.dp2px returns for 300.0F as the default window
        // width.
        this(context, title, message, okStr, cancelStr,numStr,DensityUtils.dp2px(context, 300.0F),okListener,cancelListener);
    }

    private void setupViews(String title, String message, String okStr, String cancelStr, String numStr, int width, final ActionListener okListener, final ActionListener cancelListener) {
        // Inflation must come first because all the findChildView calls below search the view this
        // sets.
        setContentView(inflateContent(R.layout.dialog_buy_course_layout));
        // The layout is inflated with a null root, so its root size attributes are dropped. The
        // window is therefore sized explicitly: the caller's width and a height that wraps the
        // content.
        setWindowSize(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        //获取子view
        titleView = (TextView) findChildView(R.id.title_tv);
        messageView = (TextView) findChildView(R.id.message_tv);
        joinNumView = (TextView) findChildView(R.id.join_num_text);
        buyButton = (TextView) findChildView(R.id.buy_tv);
        cancelButton = (TextView) findChildView(R.id.cancel_tv);
        //不同按钮的显示/隐藏
        buyButton.setVisibility(View.VISIBLE);

        messageView.setText(message);
        // numStr is shown as given, followed by a fixed suffix, with no formatting or checking.
        joinNumView.setText(numStr+"人正在学习");
        messageView.setGravity(Gravity.CENTER);

        // A null or empty title leaves whatever title text the layout defines.
        if (title != null && !"".equals(title)) {
            titleView.setText(title);
        }

        // Null or empty cancelStr selects single-button mode. The cancel view is hidden and
        // cancelListener goes unused.
        if (TextUtils.isEmpty(cancelStr)){
            //只有一个按钮时, 默认显示成okText的样式
            cancelButton.setVisibility(View.GONE);

            buyButton.setText(okStr);
            ViewAnimUtil.addPressScaleEffect(buyButton);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing before the callback means a null listener still closes the
                    // dialog, and a non-null one runs while the dialog is already closing.
                    BuyCourseDialog.this.dismiss();
                    if (okListener != null){
                        okListener.onAction();
                    }

                    // Tracking is reported after the callback, so an exception thrown by the
                    // listener skips it.
                    TrackUtils.trackViewOnClick(view);
                }
            });
        }else {
            cancelButton.setVisibility(View.VISIBLE);

            buyButton.setText(okStr);
            cancelButton.setText(cancelStr);

            ViewAnimUtil.addPressScaleEffect(cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BuyCourseDialog.this.dismiss();
                    if (cancelListener != null){
                        cancelListener.onAction();
                    }

                    TrackUtils.trackViewOnClick(view);
                }
            });
            // The buy button gets the same press effect and handler as in the single-button
            // branch; only the visible cancel button differs.
            ViewAnimUtil.addPressScaleEffect(buyButton);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BuyCourseDialog.this.dismiss();
                    if (okListener != null){
                        okListener.onAction();
                    }

                    TrackUtils.trackViewOnClick(view);
                }
            });
        }
    }

    /**
     * Public so callers can resize after construction. It overwrites width and height in the
     * window's current attributes and reapplies them.
     */
    public void setWindowSize(int width, int height){
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = width;
        params.height = height;
        this.getWindow().setAttributes(params);
    }

    //动态显示内部视图
    private ViewGroup inflateContent(int layoutRes){
        // The null parent means the view is not attached here; setContentView attaches it.
        contentView = (ViewGroup) LayoutInflater.from(this.getContext()).inflate(layoutRes, null);
        return contentView;
    }

    //根据Id获取相应的子view
    public View findChildView(int id){
        // Returns null when the id is not in the inflated layout. The casts in setupViews require
        // these ids to be TextViews.
        return contentView.findViewById(id);
    }

    //定义动作监听接口
    public interface ActionListener{
        void onAction();
    }
}
