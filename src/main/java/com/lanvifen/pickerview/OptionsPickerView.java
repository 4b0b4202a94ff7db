/*
 * Builds a bottom dialog by hand: a header of cancel, empty title and confirm texts, a divider,
 * and two ListView columns side by side. setPicker fills the first column and selects its row 0,
 * which fills the second column from the matching sub-list. Tapping a row in either column goes
 * through select, which records the position and repaints that column. Confirm dismisses the
 * dialog and passes both recorded positions, with 0 as the third, to the listener; cancel only
 * dismisses.
 */
package com.lanvifen.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvifen.pickerview.model.IPickerViewData;
import com.lanvifen.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-level options picker in a bottom dialog: a column of first-level options and a column of the
 * options under the chosen one. The confirm button hands both positions to the listener.
 */
public class OptionsPickerView<T> {
    /**
     * Colour of rows that are not selected; the builder does not change it.
     */
    private static final int TEXT_COLOR_OUT = 0xFFA8A8A8;

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    /**
     * Holds the styling defaults; each setter returns the builder for chaining, and
     * contentTextSize is in sp.
     */
    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int dividerColor = 0xFFD5D5D5;
        private int textColorCenter = 0xFF2A2A2A;
        private int contentTextSize = 18;
        private int submitColor = 0xFF057DFF;
        private int cancelColor = 0xFF057DFF;
        private int titleColor = Color.BLACK;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setDividerColor(int dividerColor) {
            this.dividerColor = dividerColor;
            return this;
        }

        public Builder setTextColorCenter(int textColorCenter) {
            this.textColorCenter = textColorCenter;
            return this;
        }

        public Builder setContentTextSize(int contentTextSize) {
            this.contentTextSize = contentTextSize;
            return this;
        }

        public Builder setSubmitColor(int submitColor) {
            this.submitColor = submitColor;
            return this;
        }

        public Builder setCancelColor(int cancelColor) {
            this.cancelColor = cancelColor;
            return this;
        }

        public Builder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        /**
         * The element type is a method parameter, inferred from the assignment target at the call
         * site.
         */
        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(this);
        }
    }

    /**
     * Same as Builder, with the same constructor.
     */
    public static class OptionsPickerBuilder extends Builder {
        public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
            super(context, listener);
        }
    }

    private final Builder builder;
    private final Dialog dialog;
    /**
     * Index 0 is the first-level column and index 1 the column of its sub-options.
     */
    private final ListView[] columns = new ListView[2];
    /**
     * Chosen row per column, read by the adapters at draw time; both start at 0.
     */
    private final int[] selected = new int[2];
    /**
     * Starts empty, so a first-level position with no sub-list yields an empty second column.
     */
    private List<? extends List<? extends T>> options2Items = new ArrayList<>();

    private OptionsPickerView(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        LinearLayout header = new LinearLayout(context);
        TextView cancel = headerButton("取消", builder.cancelColor);
        TextView title = headerButton("", builder.titleColor);
        TextView submit = headerButton("确定", builder.submitColor);
        header.addView(cancel);
        // The title takes the leftover width with weight 1, pushing cancel to the left edge and
        // confirm to the right.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(submit);
        View divider = new View(context);
        divider.setBackgroundColor(builder.dividerColor);
        LinearLayout wheels = new LinearLayout(context);
        for (int level = 0; level < columns.length; level++) {
            ListView column = new ListView(context);
            column.setDivider(new ColorDrawable(builder.dividerColor));
            column.setDividerHeight(1);
            final int columnLevel = level;
            column.setOnItemClickListener((parent, view, position, id) -> select(columnLevel, position));
            // Weight 1 gives both columns equal width, each 220 dp high.
            wheels.addView(column, new LinearLayout.LayoutParams(0, DensityUtil.dpToPx(context, 220), 1));
            columns[level] = column;
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(header);
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(wheels);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        cancel.setOnClickListener(v -> dialog.dismiss());
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            // The third position is always 0 since there is no third column; selected[1] is 0 even
            // when the second column is empty.
            builder.listener.onOptionsSelect(selected[0], selected[1], 0, v);
        });
    }

    private TextView headerButton(String text, int color) {
        TextView button = new TextView(builder.context);
        int padding = DensityUtil.dpToPx(builder.context, 14);
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return button;
    }

    /**
     * options2Items.get(i) is the sub-list for first-level row i. Each column copies its list, so
     * later changes to the caller's lists show only after another setPicker call.
     */
    public void setPicker(List<? extends T> options1Items, List<? extends List<? extends T>> options2Items) {
        this.options2Items = options2Items;
        columns[0].setAdapter(new Column(0, options1Items));
        select(0, 0);
    }

    /**
     * A first-level choice resets the second selection to 0 and rebuilds that column; e.g. with 3
     * first-level items but 2 sub-lists, row 2 shows an empty second column and confirm reports
     * (2, 0).
     */
    private void select(int level, int position) {
        selected[level] = position;
        if (level == 0) {
            selected[1] = 0;
            columns[1].setAdapter(new Column(1, position < options2Items.size() ? options2Items.get(position) : new ArrayList<>()));
        }
        ((Column) columns[level].getAdapter()).notifyDataSetChanged();
    }

    /**
     * Gravity and layout are set after show(), placing the dialog full width at the bottom.
     */
    public void show() {
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** One column: the chosen row in the center colour, the others in a paler one. */
    private class Column extends ArrayAdapter<T> {
        /**
         * Which entry of selected this column highlights.
         */
        private final int level;

        Column(int level, List<? extends T> items) {
            super(builder.context, android.R.layout.simple_list_item_1, new ArrayList<T>(items));
            this.level = level;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // simple_list_item_1's root is a TextView, so the cast holds for new and recycled
            // rows.
            TextView view = (TextView) super.getView(position, convertView, parent);
            T item = getItem(position);
            // Items that implement IPickerViewData show their own text; others use String.valueOf,
            // so null shows as "null".
            view.setText(item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item));
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.contentTextSize);
            // Colour is decided on each draw, which is why select calls notifyDataSetChanged after
            // changing selected.
            view.setTextColor(position == selected[level] ? builder.textColorCenter : TEXT_COLOR_OUT);
            return view;
        }
    }
}
