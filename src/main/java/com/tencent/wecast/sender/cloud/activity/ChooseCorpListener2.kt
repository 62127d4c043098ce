/*
 * Handles the reply to a choose-corp request. The JSON is parsed into ChooseCorpResponseInfo, the
 * loading indicator on CloudMainActivity2 is hidden, and the ret code picks which
 * runnable runs. Each is posted to the activity's UI thread. For ret 0 and 340021, the task also depends on whether the returned corpId matches
 * the one WeCastInfo already holds. A failed request posts ChooseCorpFailedRunnable2 instead.
 */
package com.tencent.wecast.sender.cloud.activity

import android.support.v7.app.AppCompatActivity
import com.tencent.wecast.sender.cloud.bean.ChooseCorpResponseInfo
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient
import com.tencent.wecast.utils.GsonUtil
import com.tencent.wecast.utils.LogUtil

/**
 * The constructor values are public properties, so the posted tasks, which receive this listener,
 * can read them.
 */
class ChooseCorpListener2(val activity: CloudMainActivity2, val corpToken: String, val tokenKey: String, val corpName: String) : CorpAuthClient.RequestListener {
    override fun onSuccess(resultJson: String?) {
        val chooseCorpResponseInfo = GsonUtil.getGson().fromJson(resultJson, ChooseCorpResponseInfo::class.java)
        activity.hideLoading()
        // Any unlisted ret code, or a missing data block, is only logged. No task runs in that
        // case, but the loading indicator has already been hidden.
        when(chooseCorpResponseInfo.ret) {
            0 -> {
                if(chooseCorpResponseInfo.data != null) {
                    if(chooseCorpResponseInfo.data!!.corpId == WeCastInfo.instance.corpId) {
                        activity.runOnUiThread(CorpAlreadyBoundOnChangeRunnable2(activity, corpName))
                    } else {
                        val corpNamePrefs = activity.getSharedPreferences("corpName", AppCompatActivity.MODE_PRIVATE)
                        // The current corp name handed to the task comes from the "corpName"
                        // preferences file, or is an empty string if it was never stored.
                        val currentCorpName = corpNamePrefs.getString("corpName", "")
                        activity.runOnUiThread(ConfirmChangeCorpRunnable2(activity, corpName, currentCorpName, chooseCorpResponseInfo))
                    }
                } else {
                    LogUtil.withTag("CloudMainActivity2").error("choose corp response data is null")
                }
            }
            340027 -> {
                activity.runOnUiThread(CorpNotFoundRunnable2(activity))
            }
            340018 -> {
                activity.runOnUiThread(TokenExpiredRunnable2(activity))
            }
            340021 -> {
                // Unlike ret 0, this branch also needs a non-null token before it picks a task.
                // Without one it only logs.
                if(chooseCorpResponseInfo.data != null && chooseCorpResponseInfo.data!!.token != null) {
                    if (chooseCorpResponseInfo.data!!.corpId == WeCastInfo.instance.corpId) {
                        activity.runOnUiThread(CorpAlreadyBoundOnBindRunnable2(activity, corpName))
                    } else {
                        val corpNamePrefs = activity.getSharedPreferences("corpName", AppCompatActivity.MODE_PRIVATE)
                        val currentCorpName = corpNamePrefs.getString("corpName", "")
                        activity.runOnUiThread(ConfirmBindCorpRunnable2(activity, corpToken, tokenKey, corpName, currentCorpName, chooseCorpResponseInfo))
                    }
                } else {
                    LogUtil.withTag("CloudMainActivity2").error("choose corp response data is null")
                }
            }
            else -> {
                LogUtil.withTag("CloudMainActivity2").error("choose corp response ret is unknown")
            }
        }

    }

    override fun onFailed() {
        activity.runOnUiThread(ChooseCorpFailedRunnable2(activity, corpToken, tokenKey, corpName))
    }
}
