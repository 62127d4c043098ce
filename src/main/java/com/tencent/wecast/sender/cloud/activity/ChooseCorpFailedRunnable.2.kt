package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

internal class ChooseCorpFailedRunnable constructor(
	private val activity: CloudMainActivity2,
	private val corpToken: String,
	private val tokenKey: String,
	private val corpName: String
) : Runnable {
	
	/**
	 * Confirm retries requestChooseCorp with the same token, key and name; cancel reloads the URLs
	 * instead.
	 */
	override fun run() {
		activity.showAlertDialog(
			activity.getString(R.string.wecast_note_title),
			activity.getString(R.string.wecast_alert_abnormal_net_text),
			activity.getString(R.string.wecast_confirm_text),
			{ activity.requestChooseCorp(corpToken, tokenKey, corpName) },
			activity.getString(R.string.wecast_cancel_text),
			ReloadUrlsOnCancel
		)
	}
}
