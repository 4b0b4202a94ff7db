/*
 * Builds its three children in code, stacked and centred: an icon, grey text and a reload text
 * button. setEmptyState fills all three at once. The reload button passes this view to the
 * listener from setLoadListener, then records the click for tracking. With no listener set, a tap
 * is only tracked.
 */
package com.lanvifen.race.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.utils.DensityUtils;

/**
 * Empty or failed state of a list: an icon, a text and a reload button that calls the listener.
 */
public class EmptyView extends LinearLayout {
    private final ImageView iconView;
    private final TextView textView;
    private final TextView reloadButton;
    private OnEmptyClickListener listener;

    public interface OnEmptyClickListener {
        void onClick(EmptyView v);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 16 dp is converted to pixels once: it pads all sides of the text, and the button gets it
        // left and right with half that above and below.
        int padding = DensityUtils.dp2px(context, 16f);
        iconView = new ImageView(context);
        addView(iconView);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xFF999999);
        textView.setPadding(padding, padding, padding, padding);
        addView(textView);
        reloadButton = new TextView(context);
        reloadButton.setText("重新加载");
        reloadButton.setTextColor(0xFF333333);
        reloadButton.setPadding(padding, padding / 2, padding, padding / 2);
        reloadButton.setOnClickListener(v -> {
            if (listener != null) {
                // Passes the EmptyView, not the button, so one listener can tell several empty
                // views apart.
                listener.onClick(this);
            }
            TrackUtils.trackViewOnClick(v);
        });
        addView(reloadButton);
    }

    public void setLoadListener(OnEmptyClickListener listener) {
        this.listener = listener;
    }

    /**
     * @param buttonVisibility View.VISIBLE, INVISIBLE or GONE for the reload button
     */
    public void setEmptyState(int iconRes, String text, int buttonVisibility) {
        iconView.setImageResource(iconRes);
        textView.setText(text);
        reloadButton.setVisibility(buttonVisibility);
    }

    public void setEmptyStateRes(int iconRes, int textRes, int buttonVisibility) {
        // Looks up the string and delegates; getString throws Resources.NotFoundException for an
        // unknown id.
        setEmptyState(iconRes, getResources().getString(textRes), buttonVisibility);
    }
}
