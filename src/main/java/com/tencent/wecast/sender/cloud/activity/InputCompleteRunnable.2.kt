package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.utils.NetworkUtil

/**
 * Runs on the activity's handler to refresh the confirm button.
 */
internal class InputCompleteRunnable constructor(
	private val listener: PinInputCompleteListener
) : Runnable {
	override fun run() {
		// The button is enabled whenever the network is available, regardless of the completion
		// flag.
		listener.activity.btnConfirmEnable = NetworkUtil.isNetworkAvailable(
			listener.activity.applicationContext)
	}
}
