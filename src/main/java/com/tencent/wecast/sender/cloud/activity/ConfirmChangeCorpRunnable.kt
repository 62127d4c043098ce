/*
 * Confirms switching to a newly chosen corp and, on confirm, makes it the active corp. The new
 * corpId and name go first into the shared WeCastInfo singleton. On the UI thread they are then
 * written to preferences, and CorpAuthClient saves its URLs. A loading message is shown and a
 * fresh auth code is requested for the new corpId. Cancelling runs a change-cancel reload handler
 * instead.
 */
package com.tencent.wecast.sender.cloud.activity

import android.content.Context
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.bean.ChooseCorpResponseInfo
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient

class ConfirmChangeCorpRunnable(private val callback: ChooseCorpListener,
                                private val currentCorpName: String?, private val chooseCorpIdResponseInfo: ChooseCorpResponseInfo) : Runnable {
    override fun run() {
        val message = String.format(callback.activity.getString(R.string.wecast_confirm_change_corp), currentCorpName, callback.corpName)
        callback.activity.showAlertDialog(callback.activity.getString(R.string.wecast_note_title),
                message, callback.activity.getString(R.string.wecast_confirm_text), {
            // WeCastInfo is updated before the UI-thread block because the preference writes and
            // requestAuthCode below read corpId and corpName back from it.
            WeCastInfo.instance.corpId = chooseCorpIdResponseInfo.data!!.corpId
            WeCastInfo.instance.corpName = callback.corpName
            // Persist the newly chosen corp, then request a fresh auth code for it
            callback.activity.runOnUiThread {
                // corpId and corpName each go into their own preferences file, named the same as
                // its key; apply() writes to disk asynchronously.
                this@ConfirmChangeCorpRunnable.callback.activity.getSharedPreferences("corpId", Context.MODE_PRIVATE).edit()
                        .putString("corpId", WeCastInfo.instance.corpId)
                        .apply()
                this@ConfirmChangeCorpRunnable.callback.activity.getSharedPreferences("corpName", Context.MODE_PRIVATE).edit()
                        .putString("corpName", WeCastInfo.instance.corpName)
                        .apply()
                CorpAuthClient.getInstance().saveUrls(this@ConfirmChangeCorpRunnable.callback.activity.baseContext)
                val tipMsg = this@ConfirmChangeCorpRunnable.callback.activity
                        .getString(R.string.wecast_loading)

                // The loading indicator is shown before the auth-code request starts, so it is
                // already visible while the request is pending.
                callback.activity.showLoading(tipMsg)
                CorpAuthClient.getInstance().requestAuthCode(WeCastInfo.instance.corpId, true)
            }
        }, callback.activity.getString(R.string.wecast_cancel_text), ReloadUrlsOnChangeCancel)
    }
}

/**
 * Needs no token or key, because confirming uses only the response's corpId and the chosen corp
 * name.
 */
internal class ConfirmChangeCorpRunnable2 constructor(
	private val activity: CloudMainActivity2,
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
				WeCastInfo.instance.corpId = info.data!!.corpId
				WeCastInfo.instance.corpName = corpName
				// runOnUiThread runs the block at once if this is already the UI thread, and
				// otherwise posts it to the UI thread.
				activity.runOnUiThread {
					activity.getSharedPreferences("corpId", Context.MODE_PRIVATE).edit()
						.putString("corpId", WeCastInfo.instance.corpId).apply()
					activity.getSharedPreferences("corpName", Context.MODE_PRIVATE).edit()
						.putString("corpName", WeCastInfo.instance.corpName).apply()
					
					CorpAuthClient.getInstance().saveUrls(activity.baseContext)
					activity.showLoading(activity.getString(R.string.wecast_loading))
					CorpAuthClient.getInstance().requestAuthCode(
						WeCastInfo.instance.corpId, true)
				}
			},
			activity.getString(R.string.wecast_cancel_text),
			ReloadUrlsOnChangeCancel2
		)
	}
}
