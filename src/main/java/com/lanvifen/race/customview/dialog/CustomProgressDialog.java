/*
 * Shows a centered loading message that the back key can cancel but an outside touch cannot. Its
 * dismiss does nothing once the owning activity is finishing.
 */
package com.lanvifen.race.customview.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.lanvifen.race.R;

public class CustomProgressDialog extends Dialog {

    Activity activity;
    TextView messageView;

    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomDialog);
        // The context must be an Activity or this cast fails. The reference is kept for the
        // finishing check in dismiss.
        activity = (Activity) context;
        setContentView(R.layout.customdialoglayout);
        messageView = findViewById(R.id.id_tv_loadingmsg);

        this.getWindow().getAttributes().gravity = Gravity.CENTER;

        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(String str) {
        messageView.setText(str);
    }

    @Override
    public void dismiss() {
        try {
            // Returns silently when the activity is finishing; any exception from the base dismiss
            // is printed and swallowed.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            super.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
