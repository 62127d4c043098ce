/*
 * Parses the JSON reply to a corp request and, on the UI thread, posts a runnable chosen by the
 * response's ret code and by whether the returned corpId matches the one held in
 * WeCastInfo.instance. Each runnable receives this listener, so it can read the activity and the
 * token, key and name given to the constructor. A failed request skips parsing and posts only the
 * failed runnable.
 */
package com.tencent.wecast.sender.cloud.activity

import android.content.Context
import com.tencent.wecast.sender.cloud.bean.ChooseCorpResponseInfo
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient
import com.tencent.wecast.utils.GsonUtil
import com.tencent.wecast.utils.LogUtil

class ChooseCorpListener(
    val activity: CloudMainActivity1,
    val corpToken: String,
    val tokenKey: String,
    val corpName: String
) : CorpAuthClient.RequestListener {

    override fun onFailed() {
        activity.runOnUiThread(ChooseCorpFailedRunnable(this))
    }

    override fun onSuccess(result: String?) {
        val chooseCorpResponseInfo = GsonUtil.getGson().fromJson(result, ChooseCorpResponseInfo::class.java)
        activity.hideLoading()
        // Only four ret values lead to a runnable; any other value is only logged, after the
        // loading indicator has already been hidden.
        when (chooseCorpResponseInfo.ret) {
            0 -> when {
                chooseCorpResponseInfo.data != null ->
                    if (chooseCorpResponseInfo.data!!.corpId == WeCastInfo.instance.corpId) {
                        activity.runOnUiThread(CorpAlreadyBoundOnChangeRunnable(this))
                    } else {
                        val currentCorpName = activity.getSharedPreferences("corpName",
                            Context.MODE_PRIVATE).getString("corpName", "")
                        activity.runOnUiThread(ConfirmChangeCorpRunnable(this, currentCorpName, chooseCorpResponseInfo))
                    }
                else -> LogUtil.withTag("CloudMainActivity1")
                    .error("choose corp response data is null")
            }

            340018 -> activity.runOnUiThread(TokenExpiredRunnable(this))

            340021 -> when {
                // Unlike ret 0, this branch also needs a non-null token in data; a missing token
                // is logged with the same null-data message.
                chooseCorpResponseInfo.data != null && chooseCorpResponseInfo.data!!.token != null ->
                    if (chooseCorpResponseInfo.data!!.corpId == WeCastInfo.instance.corpId) {
                        activity.runOnUiThread(CorpAlreadyBoundOnBindRunnable(this))
                    } else {
                        val currentCorpName = activity.getSharedPreferences("corpName",
                            Context.MODE_PRIVATE).getString("corpName", "")
                        activity.runOnUiThread(ConfirmBindCorpRunnable(this, currentCorpName, chooseCorpResponseInfo))
                    }
                else -> LogUtil.withTag("CloudMainActivity1")
                    .error("choose corp response data is null")
            }

            340027 -> activity.runOnUiThread(CorpNotFoundRunnable(this))

            else -> LogUtil.withTag("CloudMainActivity1")
                .error("choose corp response ret is unknown")
        }
    }

}
