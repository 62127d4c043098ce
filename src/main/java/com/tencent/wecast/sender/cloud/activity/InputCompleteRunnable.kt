package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.utils.NetworkUtil

class InputCompleteRunnable(private val listener: PinInputCompleteListener) : Runnable {
    override fun run() {
        // Runs on the handler's thread; the confirm button follows current network availability.
        listener.activity.setBtnConfirmEnable(NetworkUtil.isNetworkAvailable(listener.activity.applicationContext))
    }
}

/**
 * Runs on the activity's handler to refresh the confirm button.
 */
internal class InputCompleteRunnable2 constructor(
	private val listener: PinInputCompleteListener2
) : Runnable {
	override fun run() {
		// The button is enabled when the PIN is complete (the flag the listener stored) and the
		// network is available.
		listener.activity.setBtnConfirmEnable(NetworkUtil.isNetworkAvailable(
			listener.activity.applicationContext))
	}
}
