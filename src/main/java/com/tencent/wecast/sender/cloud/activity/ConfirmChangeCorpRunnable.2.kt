package com.tencent.wecast.sender.cloud.activity

import android.content.Context
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.bean.ChooseCorpResponseInfo
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient

internal class ConfirmChangeCorpRunnable constructor(
	private val activity: CloudMainActivity2,
	private val corpName: String,
	private val currentCorpName: String,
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
				// Throws if the response carries no data; WeCastInfo is updated before persisting.
				WeCastInfo.instance.corpId = info.data!!.corpId
				WeCastInfo.instance.corpName = corpName
				// Persisting and the auth request run on the UI thread after the in-memory update.
				activity.runOnUiThread {
					// Each value lives in its own preferences file, named the same as its key.
					activity.getSharedPreferences("corpId", Context.MODE_PRIVATE).edit()
						.putString("corpId", WeCastInfo.instance.corpId).apply()
					activity.getSharedPreferences("corpName", Context.MODE_PRIVATE).edit()
						.putString("corpName", WeCastInfo.instance.corpName).apply()
					
					// URLs are saved before requesting the auth code, which is then requested with
					// the new corpId.
					CorpAuthClient.instance.saveUrls(activity.baseContext)
					activity.showLoading(activity.getString(R.string.wecast_loading))
					CorpAuthClient.instance.requestAuthCode(
						WeCastInfo.instance.corpId, true)
				}
			},
			activity.getString(R.string.wecast_cancel_text),
			ReloadUrlsOnChangeCancel
		)
	}
}
