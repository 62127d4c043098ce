/*
 * Handles the reply to a choose-corp request. The JSON is parsed into ChooseCorpResponseInfo, the
 * loading indicator on CloudMainActivity2 is hidden, and the ret code picks which
 * ChooseCorpSuccessTask runs. Each task is posted to the activity's UI thread with this listener
 * passed in. For ret 0 and 340021, the task also depends on whether the returned corpId matches
 * the one WeCastInfo already holds. A failed request posts ChooseCorpFailedTask instead.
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
class ChooseCorpRequestListener(val activity: CloudMainActivity2, val corpToken: String, val tokenKey: String, val corpName: String) : CorpAuthClient.RequestListener2 {
    override fun onSuccess(resultJson: String?) {
        val chooseCorpResponseInfo = GsonUtil.getGson().fromJson(resultJson, ChooseCorpResponseInfo::class.java)
        activity.hideLoading()
        // Any unlisted ret code, or a missing data block, is only logged. No task runs in that
        // case, but the loading indicator has already been hidden.
        when(chooseCorpResponseInfo.ret) {
            0 -> {
                if(chooseCorpResponseInfo.data != null) {
                    if(chooseCorpResponseInfo.data!!.corpId == WeCastInfo.getInstance().corpId) {
                        activity.runOnUiThread(ChooseCorpSuccessTask1(this))
                    } else {
                        val pre = activity.getSharedPreferences("corpName", AppCompatActivity.MODE_PRIVATE)
                        // This local corpName shadows the constructor's corpName. The value handed
                        // to the task comes from the "corpName" preferences file, or is an empty
                        // string if it was never stored.
                        val corpName = pre.getString("corpName", "")
                        activity.runOnUiThread(ChooseCorpSuccessTask2(this, corpName, chooseCorpResponseInfo))
                    }
                } else {
                    LogUtil.withTag("CloudMainActivity2").error("choose corp response data is null")
                }
            }
            340027 -> {
                activity.runOnUiThread(ChooseCorpSuccessTask6(this))
            }
            340018 -> {
                activity.runOnUiThread(ChooseCorpSuccessTask3(this))
            }
            340021 -> {
                // Unlike ret 0, this branch also needs a non-null token before it picks a task.
                // Without one it only logs.
                if(chooseCorpResponseInfo.data != null && chooseCorpResponseInfo.data!!.token != null) {
                    if (chooseCorpResponseInfo.data!!.corpId == WeCastInfo.getInstance().corpId) {
                        activity.runOnUiThread(ChooseCorpSuccessTask4(this))
                    } else {
                        val pre1 = activity.getSharedPreferences("corpName", AppCompatActivity.MODE_PRIVATE)
                        val corpName1 = pre1.getString("corpName", "")
                        activity.runOnUiThread(ChooseCorpSuccessTask5(this, corpName1, chooseCorpResponseInfo))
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
        activity.runOnUiThread(ChooseCorpFailedTask(this))
    }
}
