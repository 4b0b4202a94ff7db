/*
 * Shows a centered dialog from dialog_permission_layout whose title, buttons, divider lines and
 * button row are configured after construction. applyButtonMode chooses which buttons and dividers
 * are visible and swaps their backgrounds. setCancelButton and setOkButton set the labels and
 * handlers. Each click passes the button and the dialog to an optional ButtonClickListener, then
 * dismisses, then reports to TrackUtils.
 */
package com.lanvifen.race.customview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;

public class CustomDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView titleView;
    private Button cancelButton;
    private Button okButton;

    private View vline;
    private View hline;
    private LinearLayout buttonLayout;

    public CustomDialog(Context context) {
        super(context, R.style.CommonDialog);
        setContentView(R.layout.dialog_permission_layout);

        // Centers the window by changing the gravity field of the current attributes object.
        this.getWindow().getAttributes().gravity = Gravity.CENTER;

        titleView = (TextView) findViewById(R.id.title);
        cancelButton = (Button) findViewById(R.id.cancle);
        okButton = (Button) findViewById(R.id.ok);

        vline = findViewById(R.id.vline);
        hline = findViewById(R.id.hline);
        buttonLayout = (LinearLayout) findViewById(R.id.dialog_btn_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_show);
        // Gives the cancel button a default label and a handler that only dismisses, so it works
        // without setCancelButton. The ok button has no handler until setOkButton is called.
        setCancelButton("取消",null);
    }

    public void setBackCancelable(boolean cancelable){
        this.setCancelable(cancelable);
    }
    public void setOutsideCancelable(boolean cancelable){
        this.setCanceledOnTouchOutside(cancelable);
    }
    /**
     * Mode 0 shows only cancel and mode 1 only ok, both with the single-button background and no
     * vertical divider. Mode 2 shows both with their own backgrounds and the vertical divider.
     * Mode 3 hides the whole button row. Any other value changes nothing.
     */
    public void applyButtonMode(int mode){
        switch (mode){
            case 0:
                okButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setBackgroundResource(R.drawable.bg_dialog_btn);
                vline.setVisibility(View.GONE);
                hline.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                cancelButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                // Using the single-button background here mirrors case 0, so whichever button is
                // alone gets the same look.
                okButton.setBackgroundResource(R.drawable.bg_dialog_btn);
                vline.setVisibility(View.GONE);
                hline.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                cancelButton.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
                cancelButton.setBackgroundResource(R.drawable.bg_dialog_chance);
                okButton.setBackgroundResource(R.drawable.bg_dialog_ok);
                vline.setVisibility(View.VISIBLE);
                hline.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                cancelButton.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                vline.setVisibility(View.GONE);
                hline.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                break;
        }
    }

    public void setTitleText(String title){
        titleView.setText(title);
    }
    /**
     * Replaces any earlier handler, including the default one installed by the constructor.
     */
    public void setCancelButton(String content, final ButtonClickListener listener){
        cancelButton.setText(content);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so it sees the dialog still open and can read
                // its views. The dialog closes after the listener returns.
                if (listener != null) {
                    listener.onButtonClick(cancelButton, CustomDialog.this);
                }
                CustomDialog.this.dismiss();

                // Tracking happens after dismissal; an exception in the listener skips both.
                TrackUtils.trackViewOnClick(view);
            }
        });
    }
    public void setOkButton(String content,final ButtonClickListener listener){
        okButton.setText(content);
        // Like setCancelButton, any earlier ok handler is replaced.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onButtonClick(okButton, CustomDialog.this);
                }
                CustomDialog.this.dismiss();

                TrackUtils.trackViewOnClick(view);
            }
        });
    }

    /**
     * Receives the clicked Button and the owning dialog, so one listener can tell the buttons
     * apart and serve both.
     */
    public interface ButtonClickListener{
        void onButtonClick(Button btn, CustomDialog dialog);
    }
}
