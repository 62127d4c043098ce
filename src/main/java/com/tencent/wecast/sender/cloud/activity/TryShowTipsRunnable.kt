/*
 * Checks whether mDlnaServerUrl is reachable, stores the result, then posts showTipsUI(true) to
 * mBaseHandler; a null handler means nothing is shown.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.utils.NetworkUtil

class TryShowTipsRunnable(private val activity: CloudMainActivity1) : Runnable {

    override fun run() {
        val urlReachable = NetworkUtil.isUrlReachable(activity.mDlnaServerUrl)
        activity.mDLNACheckRet = urlReachable
        activity.mBaseHandler?.post{
            activity.showTipsUI(true)
        }
    }
}
