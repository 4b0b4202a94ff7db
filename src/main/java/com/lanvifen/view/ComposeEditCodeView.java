/*
 * An input row for a verification code: an EditText with a clear icon and a send-code button,
 * styled from XML attributes. Construction reads the attributes, inflates the layout, then applies
 * style and text listeners, in that order, because applyStyle needs both the values and the child
 * views. Sending a code needs the phone field and listener passed to setCodeRequestListener. The
 * button validates that field, starts a 60-second countdown that disables and relabels it each
 * second, and hands the cleaned number to the listener.
 */
package com.lanvifen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.R;
import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.utils.NetWorkUtil;
import com.lanvifen.utils.StringUtils;
import com.lanvifen.utils.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类描述：验证码输入
 */
public class ComposeEditCodeView extends RelativeLayout {

    private EditText editText;

    private ImageView deleteView;

    private TextView captureView;

    private EditText phoneEditText;

    private Context context;

    private int textColor;

    private int hintColor;

    private String hint;

    private int captureMarginRight;

    /**
     * Holds a color resource id, not a color value. applyStyle resolves it through
     * getColorStateList.
     */
    private int captureColor = R.color.lib_code_text_capture;

    private Drawable deleteDrawable;

    private Drawable captureBackground;

    private Drawable editBackground;

    private OnCodeRequestListener codeListener;

    /**
     * Created only by setCodeRequestListener. getCapture starts it and resetCapture cancels it.
     */
    private CaptureCountDownTimer countDownTimer;


    public ComposeEditCodeView(Context context) {
        super(context);
        init(context, null);
    }

    public ComposeEditCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ComposeEditCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ComposeEditCodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        readAttributes(context, attrs);
        initView(context);
        applyStyle();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attributes, as from the one-argument constructor, every styled field keeps its
        // Java default and captureColor keeps its initializer.
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable
                .ComposeEditText);

        if (typedArray == null) {
            return;
        }

        hint = typedArray.getString(R.styleable
                .ComposeEditText_edit_text_hint);

        hintColor = typedArray.getColor(R.styleable
                .ComposeEditText_edit_text_hint_color, Color.parseColor("#999999"));

        textColor = typedArray.getColor(R.styleable
                .ComposeEditText_edit_text_color, getResources().getColor(R.color.lib_text_color_3));

        captureColor = typedArray.getResourceId(R.styleable
                .ComposeEditText_text_sendcode_color, R.color.lib_code_text_capture);

        // An attribute value is read as a plain integer and used as pixels, while the default
        // converts 18dp, giving 36px at density 2.0.
        captureMarginRight = typedArray.getInteger(R.styleable
                .ComposeEditText_text_sendcode_marginright, dp2px(this.context, 18));

        captureBackground = typedArray.getDrawable(R.styleable
                .ComposeEditText_text_sendcode_bg);

        deleteDrawable = typedArray.getDrawable(R.styleable.ComposeEditText_delete_drawable);

        editBackground = typedArray.getDrawable(R.styleable.ComposeEditText_edit_bg);

        // Recycling returns the TypedArray to the framework, so it must not be read after this
        // point.
        typedArray.recycle();
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_edit_code, this);
        editText = view.findViewById(R.id.et_input);
        deleteView = view.findViewById(R.id.iv_del);
        captureView = view.findViewById(R.id.tv_capture);
        captureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getCapture();
                TrackUtils.trackViewOnClick(v);
            }
        });
    }

    private void applyStyle() {
        captureView.setTextColor(getResources().getColorStateList(captureColor));
        // Edits the inflated params in place. This runs during construction, before the first
        // layout, so the margin takes effect then.
        RelativeLayout.LayoutParams params = (LayoutParams) captureView.getLayoutParams();
        params.rightMargin = captureMarginRight;
        if (captureBackground != null) {
            captureView.setBackground(captureBackground);
        }
        editText.setHint(hint);
        editText.setHintTextColor(hintColor);
        editText.setTextColor(textColor);
        if (deleteDrawable != null) {
            deleteView.setImageDrawable(deleteDrawable);
        }
        if (editBackground != null) {
            editText.setBackground(editBackground);
        }
        // No check box exists in this view, so null is passed and every checkBox branch below is
        // skipped.
        bindEditListeners(editText, deleteView, null);
    }

    /**
     * Mirrors the input's focus, so the text watcher shows the clear icon only while the field is
     * focused.
     */
    private boolean hasFocus = false;

    private void bindEditListeners(final EditText editText, final ImageView deleteView, final CheckBox checkBox) {
        hasFocus = false;
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
                TrackUtils.trackViewOnClick(v);

            }
        });
        // On gaining focus the clear icon appears only if text is present. On losing focus it
        // always hides.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ComposeEditCodeView.this.hasFocus = true;
                    if (StringUtils.isNotEmpty(String.valueOf(editText.getText()))) {
                        deleteView.setVisibility(VISIBLE);
                        if (checkBox != null) {
                            checkBox.setVisibility(VISIBLE);
                        }
                    } else {
                        if (checkBox != null) {
                            checkBox.setVisibility(INVISIBLE);
                        }
                        deleteView.setVisibility(INVISIBLE);
                    }
                } else {
                    ComposeEditCodeView.this.hasFocus = false;
                    deleteView.setVisibility(INVISIBLE);
                    if (checkBox != null) {
                        checkBox.setVisibility(INVISIBLE);
                    }
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            // Text captured before each change, used to tell an edit of existing content from
            // typing into an empty field.
            String s = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                s = String.valueOf(charSequence);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // For a field tagged "login", the first edit to existing text wipes the field, so
                // deleting one character of prefilled text empties it. The tag is then cleared, so
                // later edits keep their text.
                if (!TextUtils.isEmpty(s)) {
                    clearTaggedText(editText);
                }
                // Called on every text change with this view, after any wipe above.
                if (changeListener != null) {
                    changeListener.changer(ComposeEditCodeView.this);
                }
                // While unfocused the icon stays hidden even if text is set programmatically.
                if (hasFocus) {
                    if (!StringUtils.isEmpty(String.valueOf(charSequence))) {
                        deleteView.setVisibility(VISIBLE);
                        if (checkBox != null) {
                            checkBox.setVisibility(VISIBLE);
                        }
                    } else {
                        deleteView.setVisibility(INVISIBLE);
                        if (checkBox != null) {
                            checkBox.setVisibility(INVISIBLE);
                        }
                    }
                } else {
                    deleteView.setVisibility(INVISIBLE);
                    if (checkBox != null) {
                        checkBox.setVisibility(INVISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private ComposeEditTextView.ChangeListener changeListener;

    public void setChangeListern(ComposeEditTextView.ChangeListener listern) {
        this.changeListener = listern;
    }

    private void clearTaggedText(EditText editText) {
        if ("login".equals(editText.getTag())) {
            editText.setText("");
            editText.setTag("");
        }
    }

    /**
     * 获取输入框文字
     */
    public String getText() {
        if (editText != null) {
            // Leading and trailing whitespace is removed, so " 1234 " gives "1234".
            return editText.getText().toString().trim();
        }
        return "";
    }

    /**
     * 设置输入框文字
     */
    public void setText(String s) {
        // null is ignored and the current text stays. Pass "" to clear the field.
        if (s == null) return;
        if (editText != null) {
            editText.setText(s);
        }
    }

    /**
     * 去获取验证码
     */
    public void getCapture() {
        // Does nothing until setCodeRequestListener supplies the phone field. The checks run in
        // order: empty, format, then network. Each failure shows a toast and stops.
        if (phoneEditText == null) return;
        // Spaces are stripped first, so "123 4567 8901" becomes "12345678901" before validation.
        String phone = String.valueOf(phoneEditText.getText()).replace(" ", "");
        if (StringUtils.isEmpty(phone)) {
            ToastUtil.getInstance().showStringResWithGravity(context, R.string.lib_phone_non_empty, true);
            return;
        }
        if (!isValidPhone(phone)) {
            ToastUtil.getInstance().showStringResWithGravity(context, R.string.lib_phone_non_right, true);
            return;
        }
        if (!NetWorkUtil.isNetworkConnected(context)) {
            ToastUtil.getInstance().showStringResWithGravity(context, R.string.no_net_hint, true);
            return;
        }
        // Disabling before the timer starts blocks a second tap during the countdown. The listener
        // runs last, with the cleaned number.
        captureView.setEnabled(false);
        countDownTimer.start();
        if (codeListener != null) {
            codeListener.getCode(phone);
        }
    }

    /**
     * 对应人的电话输入框
     */
    public void setCodeRequestListener(OnCodeRequestListener listener, EditText phoneEditText) {
        this.codeListener = listener;
        this.phoneEditText = phoneEditText;
        // Cancels any running countdown and re-enables the button before the timer is replaced, so
        // an old timer cannot keep relabeling it.
        if (countDownTimer != null) {
            resetCapture();
        }
        // 60000 ms in total with 1000 ms ticks, so the label updates once per second.
        countDownTimer = new CaptureCountDownTimer(60000, 1000);
    }

    /*验证电话号码*/
    public boolean isValidPhone(String phone) {
        // A 1 followed by exactly ten digits, 11 in all. "12345678901" matches, but "1234567890"
        // (10 digits) and "22345678901" (leading 2) do not.
        String strPattern = "^1\\d{10}$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    /**
     * 重置验证码
     */
    public void resetCapture() {
        // Tolerates a missing timer or button. It restores the initial label, not the retry label
        // set by onFinish.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (captureView != null) {
            captureView.setEnabled(true);
            captureView.setText("获取验证码");
        }
    }

    public EditText getEditText() {
        return editText;
    }

    class CaptureCountDownTimer extends CountDownTimer {

        public CaptureCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            // When the countdown ends, the button works again and is labeled for a retry.
            captureView.setEnabled(true);
            captureView.setText("重新获取");
        }

        @Override
        public void onTick(long millisUntilFinished) {

            captureView.setEnabled(false);
            // Integer division truncates, so 45300 ms left shows 45. Disabling on each tick keeps
            // the button off for the whole countdown.
            captureView.setText(String.format("重新获取(%ds)", (millisUntilFinished / 1000)));
        }
    }

    /**
     * Receives the validated, space-free phone number. By then the button is already disabled and
     * the countdown is running.
     */
    public interface OnCodeRequestListener {
        void getCode(String phone);
    }

    private int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at
        // density 1.5 is 4.5, and 4.5 + 0.5 casts to 5.
        return (int) (dpValue * scale + 0.5f);
    }
}
