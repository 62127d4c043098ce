/*
 * Records on CloudMainActivity2 whether the PIN box is complete, then posts InputCompleteRunnable2
 * to the activity's handler, skipping the post when there is no handler.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.widget.PinCodeEditText

class PinInputCompleteListener2 (val activity: CloudMainActivity2) :
	PinCodeEditText.InputCompleteListener {
	override fun inputComplete(completeFlag: Boolean) {
		activity.mInputCompleteFlag = completeFlag
		activity.mBaseHandler?.post(InputCompleteRunnable2(this))
	}
}
