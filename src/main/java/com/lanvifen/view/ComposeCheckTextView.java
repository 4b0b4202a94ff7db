/*
 * Inflates a title, a collapsible content text and a toggle row, and drives the toggle from the
 * overflow reports the content sends on each draw. The content starts collapsed to maxLines. Each
 * report sets the toggle's visibility, label and icon. A click on the toggle row expands or
 * collapses the content, and its next draw sends a fresh report.
 */
package com.lanvifen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.R;
import com.lanvifen.autotrack.TrackUtils;

/**
 * 文件描述：有收起和展开按钮的TextView
 */
public class ComposeCheckTextView extends LinearLayout implements View.OnClickListener, CheckOverSizeTextView.OnOverLineChangedListener {
    private TextView titleView;
    private CheckOverSizeTextView contentView;
    private TextView operationView;
    private ImageView operationIcon;

    private LinearLayout checkLayout;

    /**
     * Collapsed line count, 6 unless setMaxLines changes it. It is reused each time the content
     * collapses.
     */
    private int maxLines = 6;

    public ComposeCheckTextView(Context context) {
        super(context);
        initView(context);
    }

    public ComposeCheckTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ComposeCheckTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ComposeCheckTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        View view = View.inflate(context, R.layout.view_compose_check_layout, this);
        titleView = view.findViewById(R.id.title_tv);
        contentView = view.findViewById(R.id.content_tv);
        operationView = view.findViewById(R.id.operation);
        operationIcon = view.findViewById(R.id.operation_iv);
        checkLayout = view.findViewById(R.id.check_ll);

        contentView.setOnOverLineChangedListener(this);
        checkLayout.setOnClickListener(this);
        // Sets end-ellipsis and the line limit, so the first draw can detect overflow.
        contentView.collapseTo(maxLines);
    }

    /**
     * Replaces the collapsed limit and collapses the content at once, even if it was expanded.
     */
    public void setMaxLines(int num) {
        maxLines = num;
        contentView.collapseTo(maxLines);
    }

    @Override
    public void onOverLineChanged(CheckOverSizeTextView view, boolean ellipsized, boolean expanded) {
        // The toggle hides only when the text fits and is not expanded.
        if (!ellipsized && !expanded) {
            checkLayout.setVisibility(GONE);
        } else {
            checkLayout.setVisibility(VISIBLE);
        }

        // The label follows ellipsized alone: overflowing text offers 展开, while expanded text
        // offers 收起. Fitting, unexpanded text also gets 收起, but its row is hidden.
        if (ellipsized) {
            operationView.setText("展开");
            operationIcon.setImageResource(R.mipmap.label_to_expand);
        } else {
            operationView.setText("收起");
            operationIcon.setImageResource(R.mipmap.label_to_shrink);
        }
    }

    @Override
    public void onClick(View v) {
        // Uses the flag cached by the last draw. Trace: 10 lines of text at maxLines 6 report
        // ellipsized, so a click expands them. The next draw reports ellipsized false and expanded
        // true, which shows 收起, and the next click collapses the text back to 6 lines.
        if (contentView.isEllipsized()) {
            contentView.expand();
        } else {
            contentView.collapseTo(maxLines);
        }

        TrackUtils.trackViewOnClick(v);
    }
}
