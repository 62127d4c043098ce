/*
 * Shows a note dialog saying the corporation named by corpName is already bound. It is a Runnable
 * so it can be posted to run later.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

/**
 * Same message as CorpAlreadyBoundOnBindRunnable2, but closing it triggers nothing.
 */
internal class CorpAlreadyBoundOnChangeRunnable2 constructor(
	private val activity: CloudMainActivity2,
	private val corpName: String
) : Runnable {
	
	override fun run() {
		// The resource string must contain a placeholder for the name. String.format fills it
		// using the default locale.
		activity.showAlertDialog(
			activity.getString(R.string.wecast_note_title),
			String.format(activity.getString(R.string.wecast_already_bind_corp), corpName),
			activity.getString(R.string.wecast_confirm_text),
			null,
			null,
			null
		)
	}
}
