/*
 * Builds a title-less dialog in two steps: build() creates and wires it, then show() displays it.
 * The layout comes from a given view, else a given layout id, else the default layout. Message
 * text, OK text and click listeners are then bound to views found by id in that layout. The window
 * can be sized to a fraction of the display. build() must run before show(), and the context must
 * be an Activity.
 */
package com.lanvifen.race.customview.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R

/**
 * The constructor is private, so only Builder creates instances.
 */
class NoTitleDialog private constructor(context: Context, themeResId: Int) :
    Dialog(context, themeResId) {

    class Builder(private val context: Context) {
        private lateinit var dialog: NoTitleDialog
        private var message: String? = null
        private var okText: String? = null
        private var okListener: DialogInterface.OnClickListener? = null
        private var closeListener: DialogInterface.OnClickListener? = null
        /**
         * These are fractions of the display size, and 0f keeps the window's own size; for
         * example, 0.8f on a 1080-pixel-wide display gives 864.
         */
        private var widthPercent: Float = 0f
        private var heightPercent: Float = 0f

        /**
         * -1 means no custom layout id was given.
         */
        private var contentViewId = -1
        private var contentView: View? = null

        /**
         * -1 means the message view keeps its layout color.
         */
        private var messageColor = -1;

        private lateinit var dialogLayoutView: View

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setOkButton(text: String, listener: DialogInterface.OnClickListener): Builder {
            this.okText = text
            this.okListener = listener
            return this
        }

        fun build(): Builder {
            dialog = NoTitleDialog(context, R.style.CommonDialog)
            //set content
            val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // A supplied view wins over a layout id, which in turn wins over the default layout.
            dialogLayoutView = if (contentView != null) {
                contentView!!
            } else if (contentViewId != -1) {
                layoutInflater.inflate(contentViewId, null)
            } else {
                layoutInflater.inflate(R.layout.dialog_no_title_layout, null)
            }
            dialog.setContentView(
                dialogLayoutView,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )

            // tvMessage is looked up without a safe call, so a custom layout that sets a color or
            // message must contain that id or this throws.
            if (messageColor != -1) {
                dialogLayoutView.findViewById<TextView>(R.id.tvMessage).setTextColor(messageColor)
            }
            if (!TextUtils.isEmpty(message)) {
                dialogLayoutView.findViewById<TextView>(R.id.tvMessage).text = message
            }
            if (!TextUtils.isEmpty(okText)) {
                dialogLayoutView.findViewById<TextView>(R.id.tvOk)?.text = okText
            }
            // A close listener receives BUTTON_POSITIVE and must dismiss the dialog itself.
            // Without a close listener, the close icon just dismisses. The safe call skips layouts
            // that have no ivClose.
            if(closeListener != null)  dialogLayoutView.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
                closeListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                TrackUtils.trackViewOnClick(it)
            } else {
                dialogLayoutView.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
                    dialog.dismiss()
                    TrackUtils.trackViewOnClick(it)
                }
            }

            // The OK handler does not dismiss the dialog; closing is left to the listener.
            if (okListener != null) {
                dialogLayoutView.findViewById<TextView>(R.id.tvOk)?.setOnClickListener {
                    okListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                    TrackUtils.trackViewOnClick(it)
                }
            }
            dialog.setContentView(dialogLayoutView)
            dialog.setCanceledOnTouchOutside(false)
            val window = dialog.window
            // This throws ClassCastException when the builder was given a non-Activity context.
            val manager = (context as Activity).windowManager
            val display = manager.defaultDisplay
            val params = window!!.attributes
            if (widthPercent != 0f) {
                params.width = (display.width * widthPercent).toInt()
            }

            if (heightPercent != 0f) {
                params.height = (display.height * heightPercent).toInt()
            }
            window.attributes = params

            return this
        }

        /**
         * If build() has not run, dialog is uninitialized and this throws.
         */
        fun show(): NoTitleDialog {
            dialog.show()
            return dialog
        }
    }

}
