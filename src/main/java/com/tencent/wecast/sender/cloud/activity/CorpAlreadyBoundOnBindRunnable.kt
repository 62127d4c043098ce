/*
 * Shows a notice that the requested corp is already bound, naming it in the message; it has one
 * button and no confirm or cancel action.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

class CorpAlreadyBoundOnBindRunnable(private val callback: ChooseCorpListener) : Runnable {
    override fun run() {
        val message = String.format(callback.activity.getString(R.string.wecast_already_bind_corp), callback.corpName)
        callback.activity.showAlertDialog(callback.activity.getString(R.string.wecast_note_title),
                message, callback.activity.getString(R.string.wecast_confirm_text), null, null, null)
    }
}
