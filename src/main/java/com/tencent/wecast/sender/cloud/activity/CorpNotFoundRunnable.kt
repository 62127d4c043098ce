/*
 * Shows a fixed corp-not-found notice with a single button and no confirm or cancel actions.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

class CorpNotFoundRunnable(private val callback: ChooseCorpListener) : Runnable {
    override fun run() {
        callback.activity.showAlertDialog(callback.activity.getString(R.string.wecast_note_title),
                callback.activity.getString(R.string.wecast_corp_not_fount),
                callback.activity.getString(R.string.wecast_confirm_text), null, null, null)
    }
}
