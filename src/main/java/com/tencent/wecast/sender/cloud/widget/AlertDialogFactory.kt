package com.tencent.wecast.sender.cloud.widget

import android.app.Activity
import android.app.Dialog
import android.support.v7.app.AlertDialog

/**
 * The alert dialog of screens that don't mirror: the given texts label the buttons, and a null
 * text leaves its button out.
 */
object AlertDialogFactory {
    fun showAlertDialog(activity: Activity, title: String, message: String, positiveText: String?,
                        positiveFunc: (() -> Unit)?, negativeText: String?, negativeFunc: (() -> Unit)?): Dialog {
        val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
        if (positiveText != null) {
            builder.setPositiveButton(positiveText) { _, _ -> positiveFunc?.invoke() }
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText) { _, _ -> negativeFunc?.invoke() }
        }
        return builder.show()
    }
}
