/*
 * Builds a list row with an icon, a name, a description, a red description and an arrow, all
 * filled from XML attributes. Construction reads the attributes, inflates the row layout into this
 * view, then applies the values; the setters change the child views afterwards. When the arrow is
 * hidden, in applyViews or setArrayShow, the description's right margin is set to zero. Built from
 * code without attributes, nothing is read: the icon stays visible, arrayShow stays false so the
 * arrow is hidden, and the texts keep the layout's content.
 */
package com.lanvifen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.R;
import com.lanvifen.utils.StringUtils;

/**
 * 描述：item综合控件
 *             <com.lanvifen.view.ComposeItemView
 android:id="@+id/item_modifyPwdView"
 android:layout_width="match_parent"
 android:layout_height="wrap_content"
 android:layout_marginTop="@dimen/lib_ekw_dimen_10"
 android:background="@android:color/white"
 android:paddingBottom="@dimen/lib_ekw_dimen_11"
 android:paddingTop="@dimen/lib_ekw_dimen_11"
 app:array_drawable="@drawable/right_array"
 app:text_des="@string/modify_pwd"
 app:text_red_des="231"
 app:text_size="15"/>
 *
 * <p>
 * "text":item名字
 * "text_des":item描述字体
 * "text_red_des": item 的红色字体描述字体
 * "text_size":item文字大小
 * "item_drawable":item的图标
 * "array_show": item上是否有箭头(boolean类型)
 * "array_drawable":箭头图标
 */
public class ComposeItemView extends RelativeLayout {

    private String text;//item名字
    private String desText;//item描述字体
    private String redDesText;//红色字体描述字体
    private int textColor;//item字体颜色
    private float textSize;//item文字大小
    private Drawable itemDrawable;//item的图标
    private boolean arrayShow;//item上是否有箭头
    private Drawable arrayDrawable;//箭头图标
    private ImageView iconView;
    private TextView nameView;

    private TextView desView;
    private TextView redDesView;
    private ImageView arrayView;
    private View rootView;

    private Drawable itemBg;//点击未选中的背景
    private Drawable itemPressBg;//点击选中的背景
    private boolean iconShow = true;//图标显示 默认显示


    public ComposeItemView(Context context) {
        super(context);
        init(context, null);
    }

    public ComposeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ComposeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ComposeItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        initAttributes(context, attrs);

        findViews(context);

        applyViews();
    }

    private void initAttributes(Context context, AttributeSet attrs) {

        if (attrs == null) return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComposeUserItem);

        text = a.getString(R.styleable.ComposeUserItem_text);
        desText = a.getString(R.styleable.ComposeUserItem_text_des);
        redDesText = a.getString(R.styleable.ComposeUserItem_text_red_des);
        itemDrawable = a.getDrawable(R.styleable.ComposeUserItem_item_drawable);
        arrayDrawable = a.getDrawable(R.styleable.ComposeUserItem_array_drawable);
        arrayShow = a.getBoolean(R.styleable.ComposeUserItem_array_show, true);
        textColor = a.getColor(R.styleable.ComposeUserItem_text_color, context.getResources().getColor(R.color.lib_text_color_3));
        // Read in pixels, which is why applyViews sets it with COMPLEX_UNIT_PX.
        textSize = a.getDimensionPixelSize(R.styleable.ComposeUserItem_text_size, context.getResources().getDimensionPixelSize(R.dimen.lib_text_size_16));

        itemBg = a.getDrawable(R.styleable.ComposeUserItem_item_bg);
        itemPressBg = a.getDrawable(R.styleable.ComposeUserItem_item_press_bg);
        iconShow = a.getBoolean(R.styleable.ComposeUserItem_item_icon_show, true);

        a.recycle();
    }

    private void findViews(Context context) {

        rootView = LayoutInflater.from(context).inflate(R.layout.view_item, this);

        iconView = (ImageView) rootView.findViewById(R.id.lib_item_icon);
        nameView = (TextView) rootView.findViewById(R.id.lib_item_name);
        desView = (TextView) rootView.findViewById(R.id.tv_text_des);
        redDesView = (TextView) rootView.findViewById(R.id.tv_text_red_des);
        arrayView = (ImageView) rootView.findViewById(R.id.lib_item_array);

    }

    /**
     * 创建按下时的背景
     *
     * @param drawable
     * @param pressDrawable
     * @return
     */
    private StateListDrawable createStateDrawable(Drawable drawable, Drawable pressDrawable) {
        StateListDrawable bgDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the pressed entry must be added first.
        bgDrawable.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        bgDrawable.addState(new int[]{}, drawable);
        return bgDrawable;
    }

    private void applyViews() {

        if (iconShow) iconView.setVisibility(VISIBLE);
        else iconView.setVisibility(GONE);
        //执行背景点击选择器
        if (itemBg != null && itemPressBg != null) {
            // The press background is built only when both drawables are given; otherwise the
            // layout's own background stays.
            rootView.setBackground(createStateDrawable(itemBg, itemPressBg));
        }
        if (!StringUtils.isEmpty(desText)) {
            desView.setText(desText);
        } else {
            // A missing description clears the label instead of keeping the layout's text.
            desView.setText("");
        }
        if (!StringUtils.isEmpty(redDesText)) {
            redDesView.setVisibility(View.VISIBLE);
            redDesView.setText(redDesText);
        } else {
            redDesView.setVisibility(View.GONE);
        }


        // Color and size are applied only together with a name, so a row whose name is set later
        // through setText keeps the layout's style.
        if (!StringUtils.isEmpty(text)) {
            nameView.setText(text);
            nameView.setTextColor(textColor);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        if (itemDrawable != null) {
            iconView.setImageDrawable(itemDrawable);
        }
        if (arrayDrawable != null) {
            arrayView.setImageDrawable(arrayDrawable);
        }
        if (arrayShow) {
            arrayView.setVisibility(VISIBLE);
        } else {
            arrayView.setVisibility(GONE);

            // LayoutParams here resolves to RelativeLayout's type, so the description must be a
            // direct child of a RelativeLayout.
            LayoutParams p = (LayoutParams) desView.getLayoutParams();
            p.rightMargin = 0;
            desView.setLayoutParams(p);
        }

    }

    /**
     * 设置名称
     *
     * @param name
     */
    public void setText(String name) {

        if (nameView != null)
            nameView.setText(name);
    }

    public void setText(int res) {

        if (nameView != null)
            nameView.setText(res);
    }

    /**
     * 获取名称
     *
     * @return
     */
    public String getText() {

        return nameView.getText().toString().trim();
    }

    /**
     * 设置item 字体的颜色
     *
     * @param color
     */
    public void setTextColors(int color) {

        if (nameView != null)
            nameView.setTextColor(color);
    }

    /**
     * 设置描述
     *
     * @param desString
     */
    public void setDesText(String desString) {
        if (desView != null)
            desView.setText(desString);
    }

    public void setDesText(int desRes) {
        if (desView != null)
            desView.setText(desRes);
    }

    /**
     * 获取描述
     *
     * @return
     */
    public String getDesText() {

        return desView.getText().toString().trim();
    }

    public void setTextDesColors(int color) {
        if (desView != null)
            desView.setTextColor(color);
    }

    /**
     * 设置红色描述
     *
     * @param redDesString
     */
    public void setRedDesText(String redDesString) {
        if (redDesView != null) {
            // Expects a non-null string: "0" or any text containing "-", such as "-1", hides the
            // label, and anything else is shown.
            if ("0".equals(redDesString) || redDesString.contains("-")) {
                redDesView.setVisibility(View.GONE);
            } else {
                redDesView.setVisibility(View.VISIBLE);
                redDesView.setText(redDesString);
            }
        }
    }

    public void setRedDesText(int redDesRes) {
        if (redDesView != null) {
            // The int is a string resource id: a positive id shows that string, while 0 or a
            // negative value hides the label.
            if (redDesRes > 0) {
                redDesView.setVisibility(View.VISIBLE);
                redDesView.setText(redDesRes);
            } else {
                redDesView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取红色描述
     *
     * @return
     */
    public String getRedDesText() {

        return redDesView.getText().toString().trim();
    }

    /**
     * 设置箭头图标
     *
     * @param arrayResource
     */
    public void setArrayDrawable(int arrayResource) {

        if (arrayView != null)
            arrayView.setImageResource(arrayResource);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE. Only GONE clears the description's
     * right margin, and showing the arrow again does not restore the margin.
     */
    public void setArrayShow(int show) {
        if (arrayView != null) {
            arrayView.setVisibility(show);
            if (GONE == show) {
                LayoutParams p = (LayoutParams) desView.getLayoutParams();
                p.rightMargin = 0;
                desView.setLayoutParams(p);
            }
        }

    }
}
