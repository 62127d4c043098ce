package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

class TokenExpiredRunnable(private val callback: RequestChooseCorpCallback) : Runnable {
    override fun run() {
        // Shown under the failure title; the only button dismisses the dialog and starts no retry.
        callback.activity.showAlertDialog(callback.activity.getString(R.string.wecast_failed_text),
                callback.activity.getString(R.string.wecast_token_expire),
                callback.activity.getString(R.string.wecast_confirm_text), null, null, null)
    }
}
