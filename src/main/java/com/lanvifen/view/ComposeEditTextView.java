/*
 * Combines an EditText with a delete icon and a password show/hide checkbox for account, password
 * or phone input, styled from XML attributes. Construction first reads the attributes into fields,
 * then inflates the layout, then applies the fields; applyStyle needs both earlier steps. The edit
 * type picks the listeners, input type and filters. Every type gets the delete icon and the focus
 * and text watchers. Password input also gets the toggle and the character filter, and phone text
 * is regrouped as 3-4-4 digits with spaces on each change. The focused flag is shared by the focus
 * listener and the text watcher, so the icons show only while the field is focused and holds text.
 */
package com.lanvifen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvifen.R;
import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.utils.DensityUtil;
import com.lanvifen.utils.StringUtils;
import com.textinput.filter.chars.CharFilter;

/**
 * 描述：为综合型的输入提供的输入框,类型分 普通文本框，密码框 ，电话文本框 目前暂无邮箱框
 * <p>
 * <p>
 * <com.lanvifen.view.ComposeEditTextView
 * android:id="@+id/edit_login_account"
 * android:layout_width="match_parent"
 * android:layout_height="match_parent"
 * app:edit_bg="@drawable/edit_text_bg"
 * app:edit_text_hint="@string/edit_alias_desc"
 * app:edit_text_color="@android:color/white"
 * app:edit_text_hint_color="@color/edit_login_hint"
 * app:edit_text_size="16"
 * app:edit_type="password"
 * app:monitor_drawable="@drawable/button_monitor_selector"/>
 * <p>
 * "edit_type" :account :账号框
 * password :密码框
 * phone: 手机号
 * "edit_text_hint" :输入框提示
 * <p>
 * <p>
 * "monitor_drawable" :密码显示或者隐藏的按钮图标
 * <p>
 * <p>
 * "monitor_right_margin":右侧图标区域距离边框的距离
 * "monitor_left_margin":密码显示按钮距离左侧的距离
 * "delete_drawable":输入框右侧的删除小图标
 * "edit_bg":输入框的背景
 * "edit_left_padding":输入框文字距离左边的距离
 * "edit_text_color":输入框文本内容颜色
 * "edit_text_size":输入框文字大小
 * "edit_text_hint_color":输入框hint的颜色
 * "edit_edit_maxlenght":输入框最大长度
 */
public class ComposeEditTextView extends RelativeLayout {

    /**
     * Compared with "phone" and "password" in applyStyle and in the text watcher; any other value,
     * including this default, is treated as plain text.
     */
    private String type = "account";
    private String hint;
    /**
     * Limit for the LengthFilter built in applyStyle and applySymbolFilter; it is 20 when the
     * attribute is missing.
     */
    private int maxLength;

    private EditText editText;
    /**
     * 密码框的设置
     */
    private CheckBox checkBox;
    private ImageView deleteIcon;
    private Context context;
    private Drawable monitorDrawable;
    private Drawable deleteDrawable;
    private Drawable editBackground;


    /**
     * Passed to setPadding as pixels; the default is 16dp converted to pixels.
     */
    private int leftPadding;
    /**
     * Passed to EditText.setTextSize(float), which reads it as scaled pixels (sp).
     */
    private int textSize;
    private int textColor;
    private int hintColor;
    //标记是否是焦点
    private boolean focused = false;
    private LinearLayout inputLayout;
    //右侧图标区域距离右边的距离
    private int rightMargin;

    //密码框距离editText的距离
    private int leftMargin;
    //密码框显示标记
    private boolean showFlag = true;

    private ChangeListener changeListener;

    /**
     * 最大输入字符默认为10
     */
    private int maxNumber = 10;

    /**
     * 过滤不允许输入的字符
     **/
    InputFilter symbolFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source,
                                   int start, int end, Spanned dest, int dstart,
                                   int dend) {
            // One blocked character rejects the whole insertion, so a pasted string is dropped
            // entirely rather than stripped; returning source accepts it unchanged.
            for (int i = start; i < end; i++) {
                if (CharFilter.isBlocked(source.charAt(i))) {
                    return "";
                }
            }
            return source;
        }
    };

    /**
     * 规定输入最多为maxNumber个字符
     */
    InputFilter maxNumberFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // keep is the room left once the replaced range is removed. With maxNumber 10, 8
            // characters present and nothing selected, keep = 10 - (8 - 0) = 2.
            int keep = maxNumber - (dest.length() - (dend - dstart));
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                // Returning null tells the framework to accept the insertion as typed.
                return null;
            } else {
                keep += start;
                // Cutting right after a high surrogate would split a surrogate pair, so the cut
                // moves back one character; if that leaves nothing, nothing is inserted.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                // For example, inserting "abcde" at start 0 with keep 2 gives keep 0 + 2 = 2 and
                // returns "ab".
                return source.subSequence(start, keep);
            }
        }
    };

    public ComposeEditTextView(Context context) {
        super(context);
        init(context, null);
    }

    public ComposeEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public ComposeEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);

    }

    public ComposeEditTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);

    }

    private void init(Context context, AttributeSet attrs) {

        this.context = context;
        initAttributes(context, attrs);
        findViews(context);
        applyStyle();


    }

    private void initAttributes(Context context, AttributeSet attrs) {

        // Built from code, type stays "account", maxLength and text size take the XML defaults,
        // while the other sizes and colors stay 0 and drawables stay null.
        if (attrs == null) {
            maxLength = 20;
            textSize = 15;
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComposeEditText);

        String editType = a.getString(R.styleable.ComposeEditText_edit_type);
        if (editType != null) {
            type = editType;
        }
        hint = a.getString(R.styleable.ComposeEditText_edit_text_hint);


        monitorDrawable = a.getDrawable(R.styleable.ComposeEditText_monitor_drawable);
        // Offsets come back in pixels, so the 10dp and 4dp defaults are converted to pixels to
        // match.
        rightMargin = a.getDimensionPixelOffset(R.styleable.ComposeEditText_monitor_right_margin, DensityUtil.dpToPx(context, 10.0F));
        leftMargin = a.getDimensionPixelOffset(R.styleable.ComposeEditText_monitor_left_margin, DensityUtil.dpToPx(context, 4.0F));
        deleteDrawable = a.getDrawable(R.styleable.ComposeEditText_delete_drawable);
        editBackground = a.getDrawable(R.styleable.ComposeEditText_edit_bg);


        leftPadding = a.getInt(R.styleable.ComposeEditText_edit_left_padding, DensityUtil.dpToPx(context, 16.0F));
        textSize = a.getInteger(R.styleable.ComposeEditText_edit_text_size, 15);
        textColor = a.getColor(R.styleable.ComposeEditText_edit_text_color, Color.parseColor("#333333"));
        hintColor = a.getColor(R.styleable.ComposeEditText_edit_text_hint_color, Color.parseColor("#999999"));
        maxLength = a.getInteger(R.styleable.ComposeEditText_edit_edit_maxlenght, 20);

        a.recycle();

    }

    private void findViews(Context context) {

        View rootView = LayoutInflater.from(context).inflate(R.layout.view_edit_input, this);

        editText = (EditText) rootView.findViewById(R.id.et_input);
        checkBox = (CheckBox) rootView.findViewById(R.id.check_monitor);
        deleteIcon = (ImageView) rootView.findViewById(R.id.iv_del);
        inputLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout);
    }

    private void applyStyle() {

        editText.setHint(hint);
        editText.setPadding(leftPadding, 0, 0, 0);
        editText.setTextSize(textSize);
        editText.setTextColor(textColor);
        editText.setHintTextColor(hintColor);
        // Every type starts with only the length limit; the password branch replaces this array
        // with one that also holds symbolFilter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        //动态设置密码显示按钮左边的距离
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(checkBox.getLayoutParams());
        // The copy built from the checkbox's current params keeps only its width and height, and
        // then the left margin is set on it.
        params.setMargins(leftMargin, 0, 0, 0);
        checkBox.setLayoutParams(params);

        //动态设置右侧图标区域距离右边的距离
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(inputLayout.getLayoutParams());
        params2.setMargins(0, 0, rightMargin, 0);
        // Copying through the base LayoutParams constructor keeps only width and height, so the
        // alignment to the right edge must be added again.
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        inputLayout.setLayoutParams(params2);
        // Each drawable replaces the layout's own image only when it is set; otherwise the
        // inflated one stays.
        if (monitorDrawable != null) {
            checkBox.setButtonDrawable(monitorDrawable);
        }

        if (deleteDrawable != null) {
            deleteIcon.setImageDrawable(deleteDrawable);
        }

        if (editBackground != null) {
            editText.setBackground(editBackground);
        }


        // Phone and plain text pass no checkbox, so the listeners must cope with a null checkBox.
        switch (type) {
            case "phone":
                bindListeners(editText, deleteIcon, null);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "password":
                bindListeners(editText, deleteIcon, checkBox);
                bindPasswordToggle(editText, checkBox);
                // The masking transformation is set explicitly so the password starts hidden until
                // the toggle is checked.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength), symbolFilter});
                break;
            default:
                bindListeners(editText, deleteIcon, null);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    /**
     * Returns the inner EditText itself; calling setFilters on it replaces the filters set by this
     * view.
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * 为输入框绑定监听器
     *
     * @param editText
     * @param deleteIcon
     */
    private void bindListeners(final EditText editText, final ImageView deleteIcon, final CheckBox checkBox) {

        //初始化时未获得焦点
        focused = false;

        // Clearing goes through setText, so the text watcher runs, hides the icons and notifies
        // changeListener.
        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
                TrackUtils.trackViewOnClick(v);
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {


                // The icons appear only when focus arrives on non-empty text; losing focus hides
                // them in every case.
                if (hasFocus) {

                    //输入框为焦点状态
                    focused = true;

                    if (StringUtils.isNotEmpty(String.valueOf(editText.getText()))) {
                        deleteIcon.setVisibility(View.VISIBLE);
                        if (checkBox != null) {
                            checkBox.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (checkBox != null) {
                            checkBox.setVisibility(View.INVISIBLE);
                        }
                        deleteIcon.setVisibility(View.INVISIBLE);
                    }


                } else {

                    deleteIcon.setVisibility(View.INVISIBLE);
                    focused = false;

                    if (checkBox != null) {
                        checkBox.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });

        final EditText viewInput = editText;

        editText.addTextChangedListener(new TextWatcher() {
            // Holds the text from before each change, so afterTextChanged can skip the
            // trailing-space trim when the text did not change.
            String str = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                str = String.valueOf(s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if ("phone".equals(type)) {
                    // formatPhone may call setText, which re-enters this watcher; the nested pass
                    // finds the text already formatted and does not set it again.
                    formatPhone(viewInput, s, start, before);
                }

                // The listener is told about every change, including the nested ones caused by
                // formatPhone and by the trailing-space trim.
                if (changeListener != null) {
                    changeListener.changer(ComposeEditTextView.this);
                }

                // When the field is not focused, as with text set from code, the icons stay
                // hidden.
                if (focused) {
                    if (StringUtils.isEmpty(String.valueOf(s))) {
                        deleteIcon.setVisibility(View.INVISIBLE);
                        if (checkBox != null) {
                            checkBox.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        deleteIcon.setVisibility(View.VISIBLE);
                        if (checkBox != null) {
                            checkBox.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    deleteIcon.setVisibility(View.INVISIBLE);
                    if (checkBox != null) {
                        checkBox.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String et = viewInput.getText().toString();

                if (!TextUtils.isEmpty(et)) {
                    // Deleting the digit after a group space can leave text such as "138 ", which
                    // formatPhone keeps because index 3 may hold a space; that trailing space is
                    // removed here.
                    if (!et.equals(str) && "phone".equals(type)) {
                        //去掉末尾多余的空格
                        if (et.endsWith(" ")) {
                            et = et.substring(0, et.length() - 1);
                            viewInput.setText(et);
                        }
                    }


                }

                //setSelection，让光标在EditText文本的末尾位置出现。
                if (!StringUtils.isEmpty(et)) {
                    // This runs for every type, so any non-empty edit, even one in the middle,
                    // leaves the cursor at the end.
                    viewInput.setSelection(viewInput.getText().length());
                }
            }
        });
    }

    /**
     * 格式化电话号码
     */
    private void formatPhone(EditText viewInput, CharSequence s, int start, int before) {

        // Rebuilds the text with spaces only at output positions 3 and 8. Other spaces are
        // dropped, and a space is inserted before the 4th and 9th kept characters, so
        // "13812345678" becomes "138 1234 5678".
        StringBuilder string = new StringBuilder();

        for (int i = 0; i < s.length(); ++i) {
            if (i == 3 || i == 8 || s.charAt(i) != ' ') {
                string.append(s.charAt(i));
                if (string.length() == 4 || string.length() == 9) {
                    if (string.charAt(string.length() - 1) != ' ') {
                        string.insert(string.length() - 1, ' ');
                    }
                }
            }
        }

        if (!string.toString().equals(s.toString())) {
            // Typing the 4th digit of "1381" gives start 3, before 0 and the result "138 1". Its
            // character 3 is a space, so index = 3 + 1 + 1 = 5, the end. When the character at
            // start is not a space, a deletion (before 1) leaves the cursor at start and an
            // insertion puts it just after the new character.
            int index = start + 1;
            if (string.charAt(start) == ' ') {
                if (before == 0) {
                    ++index;
                } else {
                    --index;
                }
            } else {
                if (before == 1) {
                    --index;
                }
            }
            viewInput.setText(string.toString());
            viewInput.setSelection(index);
        }
    }

    /**
     * 在输入框显示时自动清空原来保存的文本
     *
     * @param editText
     */
    private void clearIfTagged(EditText editText) {
        // Only text tagged "login" or "psw" is cleared, and the tag is reset so the clearing
        // happens once.
        if ("login".equals(editText.getTag())) {
            editText.setText("");
            editText.setTag("");
        }
        if ("psw".equals(editText.getTag())) {
            editText.setText("");
            editText.setTag("");
        }
    }


    /**
     * 设置文本监听器
     *
     * @param changeListener
     */
    public void setChangeListern(ChangeListener changeListener) {

        // Only one listener is kept: a new call replaces the previous one, and null stops
        // notifications.
        this.changeListener = changeListener;
    }

    /**
     * 设置密码框
     *
     * @param editText
     * @param checkBox
     */
    public void bindPasswordToggle(final EditText editText, CheckBox checkBox) {

        // A checked box shows the text plainly and an unchecked one masks it; tagged text is
        // cleared before the switch.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                clearIfTagged(editText);
                if (isChecked) {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }//end if-else

                if (StringUtils.isNotEmpty(String.valueOf(editText.getText()))) {
                    // The cursor is placed at the end of non-empty text after each switch.
                    editText.setSelection(editText.getText().length());
                }//end if

                TrackUtils.trackViewOnClick(compoundButton);
            }
        });

    }

    /**
     * 为输入框设置长度限制与字符过滤
     */
    public void applySymbolFilter() {


        // Replaces all current filters, so calling it after applyMaxNumberFilter drops the
        // maxNumber limit.
        if (editText != null) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength), symbolFilter});
        }
    }

    /**
     * 设置文本
     *
     * @param text
     */
    public void setText(String text) {

        // Null is ignored and keeps the current text. Otherwise the text watcher runs as it does
        // for typing, so phone text gets formatted.
        if (text != null) {
            editText.setText(text);
        }

    }

    /**
     * 获取文本，去除前后空格
     *
     * @return
     */
    public String getText() {

        if (editText != null) {

            // Only leading and trailing whitespace is removed; the group spaces inside phone text
            // stay, as in "138 1234".
            return editText.getText().toString().trim();

        }
        return "";

    }

    public void setHint(String text) {

        editText.setHint(text);

    }

    /**
     * 去除文本的全部空格
     *
     * @return
     */
    public String getTextNoSpace() {

        if (editText != null) {
            // For example, " 138 1234 5678 " becomes "13812345678".
            return editText.getText().toString().trim().replace(" ", "");
        }
        return "";
    }

    public void applyMaxNumberFilter() {
        if (editText != null) {
            // Replaces all filters with maxNumberFilter alone, which drops the maxLength limit
            // and, for passwords, symbolFilter.
            editText.setFilters(new InputFilter[]{maxNumberFilter});
        }
    }

    /**
     * 设置最大文本输入的数量
     */
    public void setMaxNumber(int maxNumber) {
        // The filter reads this field on every call, so a new value applies to the next input
        // without applying the filter again; text already present is not shortened.
        this.maxNumber = maxNumber;
    }

    /**
     * 文本变化事件
     */
    public interface ChangeListener {

        /**
         * Called from the text watcher after each text change, with this whole compound view as
         * the argument.
         */
        void changer(View view);
    }
}
