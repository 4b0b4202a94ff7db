/*
 * A popup window with submit and cancel buttons around an OptionsPicker, whose first and second
 * levels come from OptionsPickerData. Each button is tagged with a string, and onClick branches on
 * that tag. Cancel only dismisses. Submit reads the picker's three selected indices, passes them
 * to the listener if one is set, and dismisses.
 */
package com.lanvifen.race.customview.regiongrade.tempselectdialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;

public class OptionsPopupWindow extends PopupWindow implements View.OnClickListener {
    OptionsPicker picker;
    private View submitButton, cancelButton;
    private OnOptionsSelectListener listener;
    private View contentView;

    public interface OnOptionsSelectListener {
        void onOptionsSelected(int option1, int option2, int option3);
    }

    public void setOnOptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 构造函数
     */

    public OptionsPopupWindow(Context context) {
        super(context);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        contentView = LayoutInflater.from(context).inflate(R.layout.pw_options, null);
        submitButton = contentView.findViewById(R.id.btnSubmit);
        submitButton.setTag("submit");
        cancelButton = contentView.findViewById(R.id.btnCancel);
        cancelButton.setTag("cancel");
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        View optionspicker = contentView.findViewById(R.id.optionspicker);
        // The context is cast to Activity, so this constructor needs an Activity; any other
        // Context fails here with a ClassCastException.
        OptionsPickerData optionsPickerData = new OptionsPickerData((Activity) context);
        picker = new OptionsPicker(optionspicker);
        picker.firstLevel = optionsPickerData.getFirstLevel();
        picker.secondLevel = optionsPickerData.getSecondLevel();
        setContentView(contentView);

    }

    @Override
    public void onClick(View v) {
        // The tags set in the constructor decide the branch; any tag other than "cancel" is
        // handled as submit.
        String tag = (String) v.getTag();
        if (tag.equals("cancel")) {
            dismiss();
            TrackUtils.trackViewOnClick(v);
            return;
        } else {
            if (listener != null) {
                int[] optionsCurrentItems = picker.getSelectedIndices();
                // The indices are passed in array order, so the array from getSelectedIndices must
                // hold at least three entries.
                listener.onOptionsSelected(optionsCurrentItems[0], optionsCurrentItems[1], optionsCurrentItems[2]);
            }
            dismiss();
            TrackUtils.trackViewOnClick(v);
            return;
        }
    }
}
