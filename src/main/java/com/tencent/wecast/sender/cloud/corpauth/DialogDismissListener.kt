/*
 * Click listener that dismisses the dialog it was built with; the app-choice dialog uses it for
 * its cancel button.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.app.Dialog
import android.view.View

class DialogDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
