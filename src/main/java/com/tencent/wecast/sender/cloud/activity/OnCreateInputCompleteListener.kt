package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.widget.PinCodeEditText

class OnCreateInputCompleteListener(val mActivity: CloudMainActivity1) :
        PinCodeEditText.InputCompleteListener {
    override fun inputComplete(completeFlag: Boolean) {

        mActivity.mInputCompleteFlag = completeFlag
        // Without a handler the flag is still recorded, but the confirm button state is not
        // refreshed.
        if (mActivity.mBaseHandler != null) {
            mActivity.mBaseHandler!!.post(InputCompleteRunnable(this))
        }
    }
}
