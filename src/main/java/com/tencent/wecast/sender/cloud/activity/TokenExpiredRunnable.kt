/*
 * Shows a failure alert saying the token has expired, with a single button and no confirm or
 * cancel actions. The first class takes its activity from a ChooseCorpListener. The second holds a
 * CloudMainActivity2 directly.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

class TokenExpiredRunnable(private val callback: ChooseCorpListener) : Runnable {
    override fun run() {
        callback.activity.showAlertDialog(callback.activity.getString(R.string.wecast_failed_text),
                callback.activity.getString(R.string.wecast_token_expire),
                callback.activity.getString(R.string.wecast_confirm_text), null, null, null)
    }
}

/**
 * Needs no request values, since the message is fixed text and only the activity is used.
 */
internal class TokenExpiredRunnable2 constructor(private val activity: CloudMainActivity2) : Runnable {
	
	override fun run() {
		activity.showAlertDialog(
			activity.getString(R.string.wecast_failed_text),
			activity.getString(R.string.wecast_token_expire),
			activity.getString(R.string.wecast_confirm_text),
			null, null, null
		)
	}
}
