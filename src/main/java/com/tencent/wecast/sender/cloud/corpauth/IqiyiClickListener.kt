/*
 * Click listener for the app-choice dialog that opens com.qiyi.video, or its market page if it is
 * not installed, and then reports event 516.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.content.Context
import android.view.View
import com.tencent.wecast.utils.EventReporter

class IqiyiClickListener : View.OnClickListener {

    private val context: Context

    constructor(context: Context) {
        this.context = context;
    }

    override fun onClick(v: View) {
        AppLaunchUtils.launchAppOrInstall(context, "com.qiyi.video")
        EventReporter.reportEvent(516, 0, "")
    }
}
