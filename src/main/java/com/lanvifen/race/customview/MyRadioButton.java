/*
 * Before each draw, moves a radio button's right compound drawable so it sits beside the text
 * instead of at the far right edge.
 */
package com.lanvifen.race.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class MyRadioButton extends AppCompatRadioButton {

    public MyRadioButton(Context context) {
        super(context);
    }

    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableRight = drawables[2];
            if (drawableRight != null) {
                int textWidth = (int) getPaint().measureText(getText().toString());
                int drawablePadding = (int)getPaint().getTextSize();
                int drawableWidth = drawableRight.getIntrinsicWidth();
                int drawableHeight = drawableRight.getIntrinsicHeight();

                int gravity = getGravity();
                if (gravity == 0x11) {

                    int leftDrawableWidth = (getWidth() + drawableWidth - textWidth) / 2;
                }

                // Example: with a width of 300 and text 100 px wide, left is -100, so the drawable
                // shifts 100 px left of its usual right-edge slot. The vertical offset centres the
                // drawable in a box one text size tall.
                drawableRight.setBounds((textWidth - getWidth()) / 2, (drawablePadding - drawableHeight) / 2,
                        (textWidth - getWidth()) / 2 + drawableWidth, (drawablePadding - drawableHeight) / 2 + drawableHeight);

            }
        }

        // Bounds are set before super.onDraw because that call paints the compound drawables using
        // them.
        super.onDraw(canvas);
    }
}
