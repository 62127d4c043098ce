package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

internal class TokenExpiredRunnable constructor(private val activity: CloudMainActivity2) : Runnable {
	
	/**
	 * The title uses the failure text; there is only a confirm button with no action.
	 */
	override fun run() {
		activity.showAlertDialog(
			activity.getString(R.string.wecast_failed_text),
			activity.getString(R.string.wecast_token_expire),
			activity.getString(R.string.wecast_confirm_text),
			null, null, null
		)
	}
}
