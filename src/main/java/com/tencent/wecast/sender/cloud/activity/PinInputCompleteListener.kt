/*
 * Copies the PIN field's completion flag onto CloudMainActivity1, then posts InputCompleteRunnable
 * to the activity's handler.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.widget.PinCodeEditText

class PinInputCompleteListener(val activity: CloudMainActivity1) :
        PinCodeEditText.InputCompleteListener {
    override fun inputComplete(completeFlag: Boolean) {

        // The flag is set before posting, so the runnable reads the new value. It is stored even
        // when no handler exists.
        activity.mInputCompleteFlag = completeFlag
        if (activity.mBaseHandler != null) {
            activity.mBaseHandler!!.post(InputCompleteRunnable(this))
        }
    }
}
