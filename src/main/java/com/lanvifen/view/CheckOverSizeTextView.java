/*
 * A TextView that, after every draw, checks whether its last allowed line was cut with an ellipsis
 * and reports that, with its expanded flag, to one optional listener. expand lifts the line limit
 * and drops the ellipsis, and collapseTo restores end-ellipsis with a given limit. The report runs
 * from onDraw, so the listener sees the layout that was just drawn. checkEllipsized also caches
 * its result for isEllipsized.
 */
package com.lanvifen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 类描述：检查TextView是否有内容溢出
 */
public class CheckOverSizeTextView extends AppCompatTextView {

    public interface OnOverLineChangedListener {
        /**
         * 内容或者状态改变时会回调
         *
         * @param ellipsized true:有超出部分；false：没有超出部分
         * @param expanded   true:展开了超过maxLine行内容；false：没有展开，显示最大行
         */
        void onOverLineChanged(CheckOverSizeTextView view, boolean ellipsized, boolean expanded);
    }

    /**
     * Holds one listener. When it is null, onDraw skips the check, so ellipsized is not refreshed.
     */
    private OnOverLineChangedListener overLineListener;
    /**
     * Cached result of the last checkEllipsized call. It stays false until the first check runs.
     */
    protected boolean ellipsized;
    private boolean expanded;

    public CheckOverSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CheckOverSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckOverSizeTextView(Context context) {
        super(context);
        init();
    }

    private void init() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overLineListener != null) {
            Log.d("checkOverLine", "onDraw");
            overLineListener.onOverLineChanged(this, checkEllipsized(), expanded);
        }
    }

    /**
     * 检查内容是否超出设置的maxline行数，超出返回true，否则false
     */
    public boolean checkEllipsized() {
        int maxLine = getMaxLines();
        try {
            ellipsized = getLayout().getEllipsisCount(maxLine - 1) > 0;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            ellipsized = false;
        } catch (Exception e) {
            e.printStackTrace();
            ellipsized = false;
        }
        return ellipsized;
    }

    public boolean isEllipsized() {
        return ellipsized;
    }

    /**
     * 展开所有内容
     */
    public void expand() {
        // collapseTo resets this flag, so the listener receives true only while expanded.
        expanded = true;
        // The limit is lifted and the ellipsize is cleared, so the layout elides nothing and the
        // next draw reports ellipsized false.
        setMaxLines(Integer.MAX_VALUE);
        setEllipsize(null);
    }

    /**
     * 收起至指定行数
     */
    public void collapseTo(int lines) {
        expanded = false;
        // Both setters relayout the text, and the next draw re-checks overflow against the new
        // limit.
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(lines);
    }

    public OnOverLineChangedListener getChangedListener() {
        return overLineListener;
    }

    public void setOnOverLineChangedListener(OnOverLineChangedListener overLineListener) {
        this.overLineListener = overLineListener;
    }
}
