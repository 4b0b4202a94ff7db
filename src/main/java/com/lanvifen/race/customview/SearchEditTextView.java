/*
 * A composite search box that inflates a layout, taken from an XML attribute or a default, holding
 * an EditText, a clear icon and a cancel text, and wires them together. The clear icon shows only
 * while the field has focus and holds text, and tapping it empties the field. Each text change may
 * first wipe text whose EditText is tagged "search". It then notifies the OnSearchChangeListener,
 * also calling emptyText when the field ends up empty; tapping cancel calls cancelPage. Order
 * matters: readAttributes sets layoutId, initViews inflates it, and only then does setupListeners
 * bind to the views found.
 */
package com.lanvifen.race.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.lanvifen.utils.StringUtils;

/**
 * 搜索
 * 搜索输入框自定义view
 *
 */
public class SearchEditTextView extends RelativeLayout {
    private EditText editText;
    private ImageView deleteView;
    private TextView cancelView;
    private OnSearchChangeListener changeListener;
    /**
     * Mirrors the EditText's focus. The focus listener sets it, the text watcher reads it to
     * choose icon visibility, and bindListeners resets it to false.
     */
    private boolean hasFocus = false;
    /**
     * Read from XML attributes; without attributes the default layout is used.
     */
    private int layoutId;

    public SearchEditTextView(Context context) {
        super(context);
        init(context, null);
    }

    public SearchEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SearchEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SearchEditTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        initViews(context);
        setupListeners();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            layoutId = R.layout.view_edit_search_layout;
            return;
        }
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SearchEditTextView);
        // Index 0 is the first attribute of the SearchEditTextView styleable. The default layout
        // also applies when attributes exist but omit it.
        layoutId = array.getResourceId(0, R.layout.view_edit_search_layout);
        array.recycle();
    }

    private void setupListeners() {
        // Passes null as the CheckBox, so every cancel-visibility branch in bindListeners is
        // skipped. The cancel TextView keeps the visibility set in its layout.
        bindListeners(editText, deleteView, null);
    }

    private void initViews(Context context) {
        // Inflating with this as root attaches the layout's views to this RelativeLayout and
        // returns this, so the lookups below search them.
        View rootView = inflate(context, layoutId, this);
        // Every layout used must define etSearch, ivDelete and cancel_tv. A missing cancel_tv
        // makes the setOnClickListener call below throw.
        editText = rootView.findViewById(R.id.etSearch);
        deleteView = rootView.findViewById(R.id.ivDelete);
        cancelView = rootView.findViewById(R.id.cancel_tv);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancelPage fires only when a listener is set; the autotrack click record happens
                // either way.
                if(changeListener != null){
                    changeListener.cancelPage();
                }
                TrackUtils.trackViewOnClick(v);
            }
        });
    }

    private void bindListeners(final EditText editText, final ImageView clearView, final CheckBox cancelView) {
        hasFocus = false;
        //清空
        clearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
                TrackUtils.trackViewOnClick(v);
            }
        });

        //焦点改变的监听
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //选中
                    SearchEditTextView.this.hasFocus = true;
                    // On gaining focus, the clear icon shows only if text is already there, as
                    // when returning to a filled field.
                    if (StringUtils.isNotEmpty(String.valueOf(editText.getText()))) {
                        clearView.setVisibility(VISIBLE);
                        if (cancelView != null) {
                            cancelView.setVisibility(VISIBLE);
                        }
                    } else {
                        if (cancelView != null) {
                            cancelView.setVisibility(INVISIBLE);
                        }
                        clearView.setVisibility(INVISIBLE);
                    }
                } else {
                    SearchEditTextView.this.hasFocus = false;
                    clearView.setVisibility(INVISIBLE);
                    if (cancelView != null) {
                        cancelView.setVisibility(INVISIBLE);
                    }
                }
            }
        });

        //输入变化的监听实现查询
        final EditText watched = editText;
        editText.addTextChangedListener(new TextWatcher() {
            // Text from before the current change, captured in beforeTextChanged.
            String previousText = "";

            // 记录变化前的内容
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = String.valueOf(s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If the field held text before this edit, text tagged "search" is wiped; for
                // example, typing one more character after tagged text leaves the field empty. The
                // setText inside clearSearchText runs this watcher again.
                if (!TextUtils.isEmpty(previousText)) {
                    clearSearchText(watched);
                }
                // changer runs on every change. emptyText is checked against watched rather than
                // s, so a wipe done just above also counts as empty.
                if (changeListener != null) {
                    changeListener.changer(SearchEditTextView.this);
                    if (TextUtils.isEmpty(watched.getText())) {
                        changeListener.emptyText();
                    }
                }

                // Icons show only while the field is focused and non-empty. Otherwise they are
                // INVISIBLE, which keeps their space in the layout.
                if (hasFocus) {
                    if (StringUtils.isEmpty(String.valueOf(s))) {
                        clearView.setVisibility(INVISIBLE);
                        if (cancelView != null) {
                            cancelView.setVisibility(INVISIBLE);
                        }
                    } else {
                        clearView.setVisibility(VISIBLE);
                        if (cancelView != null) {
                            cancelView.setVisibility(VISIBLE);
                        }
                    }
                } else {
                    clearView.setVisibility(INVISIBLE);
                    if (cancelView != null) {
                        cancelView.setVisibility(INVISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 设置输入变化的监听
     *
     * @param changeListern
     */
    public void setChangeListern(OnSearchChangeListener changeListern) {
        // Replaces any earlier listener. Passing null stops all notifications, because every
        // callback site checks for null.
        this.changeListener = changeListern;
    }

    /**
     * 清除标签搜索的内容
     *
     * @param watched
     */
    private void clearSearchText(EditText watched) {
        // Only an EditText tagged with the string "search" is wiped. The tag is then set to "", so
        // later edits no longer clear it.
        if ("search".equals(watched.getTag())) {
            watched.setText("");
            watched.setTag("");
        }
    }

    /***
     * 对外暴露的类接口
     *
     */
    public interface OnSearchChangeListener {

        void changer(View view);

        void emptyText();

        void cancelPage();
    }


    /**
     * 获取输入内容
     *
     * @return
     */
    public String getText() {
        // Trims leading and trailing whitespace, so "  run " is returned as "run".
        return editText.getText().toString().trim();
    }
}
