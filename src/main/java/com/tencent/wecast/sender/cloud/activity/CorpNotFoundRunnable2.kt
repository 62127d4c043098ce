/*
 * Shows a note dialog with the fixed corporation-not-found message. It passes the confirm text and
 * null for the remaining three arguments.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R

internal class CorpNotFoundRunnable2 constructor(
	private val activity: CloudMainActivity2
) : Runnable {
	
	override fun run() {
		activity.showAlertDialog(
			activity.getString(R.string.wecast_note_title),
			activity.getString(R.string.wecast_corp_not_fount),
			activity.getString(R.string.wecast_confirm_text),
			null,
			null,
			null
		)
	}
}
