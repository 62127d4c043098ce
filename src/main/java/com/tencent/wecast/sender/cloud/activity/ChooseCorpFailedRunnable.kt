package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

class ChooseCorpFailedRunnable(private val callback: RequestChooseCorpCallback) : Runnable {
    override fun run() {
        callback.activity.showAlertDialog(
                callback.activity.getString(R.string.wecast_note_title),
                callback.activity.getString(R.string.wecast_alert_abnormal_net_text),
                callback.activity.getString(R.string.wecast_confirm_text), {
            // Confirm repeats the same request with the original token, key and corp name; cancel
            // falls back to RetryCancelAction.
            callback.activity.requestChooseCorp(callback.corpToken, callback.tokenKey, callback.corpName)
        }, callback.activity.getString(R.string.wecast_cancel_text), RetryCancelAction)
    }
}
