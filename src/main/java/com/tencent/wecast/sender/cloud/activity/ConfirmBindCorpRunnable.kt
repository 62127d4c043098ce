/*
 * Asks the user to confirm moving from the current corp to the requested one and, on confirm,
 * opens the bind-corp screen. Both classes build the message from the current name and then the
 * requested name. They take the sign and corpId from the ChooseCorpResponseInfo. Cancelling runs a
 * bind-cancel reload handler.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.bean.ChooseCorpResponseInfo

class ConfirmBindCorpRunnable(private val callback: ChooseCorpListener,
                              private val currentCorpName: String?, private val chooseCorpIdResponseInfo: ChooseCorpResponseInfo) : Runnable {
    override fun run() {
        val message = String.format(callback.activity.getString(R.string.wecast_confirm_change_corp), currentCorpName, callback.corpName)
        callback.activity.showAlertDialog(callback.activity.getString(R.string.wecast_note_title),
                message, callback.activity.getString(R.string.wecast_confirm_text), {
            // data and token are force-unwrapped only when the user confirms, so a response
            // without them throws a NullPointerException at that point, not when the runnable is
            // built or run. Arguments go in the order token, sign, name, key, corpId.
            callback.activity.startBindCorpActivity(callback.corpToken,
                    chooseCorpIdResponseInfo.data!!.token!!.sign, callback.corpName, callback.tokenKey,
                    chooseCorpIdResponseInfo.data!!.corpId)
        }, callback.activity.getString(R.string.wecast_cancel_text), ReloadUrlsOnBindCancel)
    }
}

/**
 * Same dialog as above, but takes the activity and request values directly instead of through a
 * listener.
 */
internal class ConfirmBindCorpRunnable2 constructor(
	private val activity: CloudMainActivity2,
	private val corpToken: String,
	private val tokenKey: String,
	private val corpName: String,
	private val currentCorpName: String?,
	private val info: ChooseCorpResponseInfo
) : Runnable {
	
	override fun run() {
		activity.showAlertDialog(
			activity.getString(R.string.wecast_note_title),
			String.format(
				activity.getString(R.string.wecast_confirm_change_corp),
				currentCorpName, corpName
			),
			activity.getString(R.string.wecast_confirm_text),
			{
				activity.startBindCorpActivity(
					corpToken, info.data!!.token!!.sign,
					corpName, tokenKey, info.data!!.corpId
				)
			},
			activity.getString(R.string.wecast_cancel_text),
			ReloadUrlsOnBindCancel2
		)
	}
}
