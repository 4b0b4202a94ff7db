/*
 * Shows a title between two line views, with the text, color, size and line background taken from
 * XML attributes. Construction reads the attributes, inflates the layout into this view, then
 * applies the values; afterwards setText changes only the title.
 */
package com.lanvifen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.R;

/**
 * 名字中间有一条线的那种
 */
public class TitleLineView extends LinearLayout {

    private String title;
    private float titleSize;
    private int titleColor;
    private TextView titleView;

    private Drawable lineBg;
    private View leftLine;
    private View rightLine;
    private View rootView;
    private Context context;

    public TitleLineView(Context context) {
        super(context);
        init(context, null);
    }

    public TitleLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TitleLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public TitleLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        initAttributes(context, attrs);

        findViews(context);

        applyValues();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // When built from code, no attribute is read, so the title stays null and the layout's own
        // text, style and line backgrounds remain.
        if (attrs == null) return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LibTitleLineView);
        if (a == null) return;

        title = a.getString(R.styleable.LibTitleLineView_title_text);

        titleColor = a.getColor(R.styleable.LibTitleLineView_title_color, context.getResources().getColor(R.color.lib_text_color_3));
        // Size is in pixels, matching COMPLEX_UNIT_PX in applyValues.
        titleSize = a.getDimensionPixelSize(R.styleable.LibTitleLineView_title_size, context.getResources().getDimensionPixelSize(R.dimen.lib_text_size_16));

        lineBg = a.getDrawable(R.styleable.LibTitleLineView_line_bg);
        a.recycle();
    }

    private void findViews(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.lib_title_line_layout, this);
        titleView = (TextView) rootView.findViewById(R.id.title_tv);
        leftLine = rootView.findViewById(R.id.lib_line_left);
        rightLine = rootView.findViewById(R.id.lib_line_right);
    }

    private void applyValues() {
        // Color and size are applied only together with a non-empty title, so a title set only
        // through setText keeps the layout's style.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setTextColor(titleColor);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        }

        if (lineBg != null) {
            // The same Drawable object is set as the background of both lines.
            leftLine.setBackground(lineBg);
            rightLine.setBackground(lineBg);
        }
    }

    //设置文字
    public void setText(String name) {
        if (titleView != null)
            titleView.setText(name);
    }

    /**
     * The int is a string resource id, not a number to display.
     */
    public void setText(int name) {
        if (titleView != null)
            titleView.setText(name);
    }
}
