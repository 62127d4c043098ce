/*
 * Shows a network-error alert after choosing a corp fails, offering to retry the same choice. Each
 * class runs as a Runnable. The first reads the activity and request values from a
 * ChooseCorpListener. The second holds them itself and works with CloudMainActivity2. Confirming
 * calls requestChooseCorp again, and cancelling passes control to a URL-reload handler.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

class ChooseCorpFailedRunnable(private val callback: ChooseCorpListener) : Runnable {
    override fun run() {
        callback.activity.showAlertDialog(
                callback.activity.getString(R.string.wecast_note_title),
                callback.activity.getString(R.string.wecast_alert_abnormal_net_text),
                callback.activity.getString(R.string.wecast_confirm_text), {
            // Confirm repeats the same request with the original token, key and corp name; cancel
            // falls back to ReloadUrlsOnRetryCancel.
            callback.activity.requestChooseCorp(callback.corpToken, callback.tokenKey, callback.corpName)
        }, callback.activity.getString(R.string.wecast_cancel_text), ReloadUrlsOnRetryCancel)
    }
}

/**
 * Holds the token, key and corp name as its own fields, so it needs no listener; cancel goes to
 * ReloadUrlsOnRetryCancel2.
 */
internal class ChooseCorpFailedRunnable2 constructor(
	private val activity: CloudMainActivity2,
	private val corpToken: String,
	private val tokenKey: String,
	private val corpName: String
) : Runnable {
	
	override fun run() {
		activity.showAlertDialog(
			activity.getString(R.string.wecast_note_title),
			activity.getString(R.string.wecast_alert_abnormal_net_text),
			activity.getString(R.string.wecast_confirm_text),
			{ activity.requestChooseCorp(corpToken, tokenKey, corpName) },
			activity.getString(R.string.wecast_cancel_text),
			ReloadUrlsOnRetryCancel2
		)
	}
}
