/*
 * A shared, stateless click listener that dismisses whichever dialog was clicked.
 */
package com.tencent.wecast.sender.cloud.activity

import android.content.DialogInterface

internal object ScreenOutSettingDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
