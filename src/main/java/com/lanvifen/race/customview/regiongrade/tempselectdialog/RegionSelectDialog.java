/*
 * A bottom-anchored dialog form of OptionsPopupWindow, with the same pw_options layout, tagged
 * buttons and OptionsPicker setup. It adds methods that pass school data and a preselection
 * straight to the picker. On submit, onClick reports the picker's three selected indices through
 * the reused OptionsPopupWindow.OnOptionsSelectListener. Cancel, or submit with no listener, only
 * dismisses.
 */
package com.lanvifen.race.customview.regiongrade.tempselectdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.lanvifen.race.entity.SchoolEntity;

import java.util.ArrayList;

public class RegionSelectDialog extends Dialog implements View.OnClickListener {
    OptionsPicker picker;
    private View submitButton, cancelButton;
    private OptionsPopupWindow.OnOptionsSelectListener listener;
    private View contentView;

    /**
     * 构造函数
     */
    public RegionSelectDialog(Context context) {
        super(context, R.style.custom_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Sets gravity, the animation style and full width on the window attributes;
        // onWindowAttributesChanged then applies the edited attributes object.
        Window window = getWindow();
        window.getAttributes().gravity = Gravity.BOTTOM;
        window.setWindowAnimations(R.style.style_timepopwindow_anim);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(lp);
        contentView = LayoutInflater.from(context).inflate(R.layout.pw_options, null);
        submitButton = contentView.findViewById(R.id.btnSubmit);
        submitButton.setTag("submit");
        cancelButton = contentView.findViewById(R.id.btnCancel);
        cancelButton.setTag("cancel");
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        View optionspicker = contentView.findViewById(R.id.optionspicker);
        // As in OptionsPopupWindow, the context must be an Activity for this cast to succeed.
        OptionsPickerData optionsPickerData = new OptionsPickerData((Activity) context);
        picker = new OptionsPicker(optionspicker);
        picker.firstLevel = optionsPickerData.getFirstLevel();
        picker.secondLevel = optionsPickerData.getSecondLevel();
        setContentView(contentView);

    }

    public void setSchoolData(ArrayList<SchoolEntity> optionsItems,
                              ArrayList<ArrayList<SchoolEntity>> options2Items,
                              ArrayList<ArrayList<ArrayList<SchoolEntity>>> options3Items,
                              boolean third) {
        // The lists and the third flag go to the picker unchanged, and this class keeps no copy of
        // them.
        picker.setSchoolData(optionsItems, options2Items, options3Items, third);
    }

    /**
     * 设置选中的item位置
     */
    public void setSelectedIndices(int opt1, int opt2, int opt3) {
        // Forwarded as is; this class does no range checking of its own.
        picker.setSelectedIndices(opt1, opt2, opt3);
    }

    /**
     * 设置选中的item值
     */
    public void setSelectedValues(String opt1, String opt2, String opt3) {
        // The values are forwarded as strings for the picker to match, and nothing here checks
        // them.
        picker.setSelectedValues(opt1, opt2, opt3);
    }

    @Override
    public void onClick(View v) {
        // Any tag other than "cancel" counts as submit, matching the tags set in the constructor.
        String tag = (String) v.getTag();
        if (tag.equals("cancel")) {
            dismiss();
            TrackUtils.trackViewOnClick(v);
            return;
        } else {
            if (listener != null) {
                int[] optionsCurrentItems = picker.getSelectedIndices();
                listener.onOptionsSelected(optionsCurrentItems[0], optionsCurrentItems[1], optionsCurrentItems[2]);
            }
            dismiss();
            TrackUtils.trackViewOnClick(v);
            return;
        }

    }

    public void setOnOptionsSelectListener(OptionsPopupWindow.OnOptionsSelectListener listener) {
        this.listener = listener;
    }

}
