package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.utils.NetworkUtil

class InputCompleteRunnable(private val listener: OnCreateInputCompleteListener) : Runnable {
    override fun run() {
        // Runs on the handler's thread; the confirm button follows current network availability.
        listener.mActivity.btnConfirmEnable = NetworkUtil.isNetworkAvailable(listener.mActivity.applicationContext)
    }
}
