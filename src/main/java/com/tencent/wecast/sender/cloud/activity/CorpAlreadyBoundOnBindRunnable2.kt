package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

internal class CorpAlreadyBoundOnBindRunnable2 constructor(
	private val activity: CloudMainActivity2,
	private val corpName: String
) : Runnable {
	
	/**
	 * Unlike CorpAlreadyBoundOnChangeRunnable2, this variant reloads the URLs through its last action
	 * argument.
	 */
	override fun run() {
		activity.showAlertDialog(
			activity.getString(R.string.wecast_note_title),
			String.format(activity.getString(R.string.wecast_already_bind_corp), corpName),
			activity.getString(R.string.wecast_confirm_text),
			null,
			null,
			ReloadUrlsAction
		)
	}
}
