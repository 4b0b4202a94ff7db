/*
 * Dismisses whichever dialog the supplier returns when the button acts, and does nothing on null.
 */
package com.lanvifen.race.activity.racehome

import com.lanvifen.race.customview.dialog.SwitchDialog

internal class DismissDialogCallback(private val getDialog: () -> SwitchDialog?) : SwitchDialog.ButtonListener {
    override fun onAction() {
        getDialog()?.dismiss()
    }
}
