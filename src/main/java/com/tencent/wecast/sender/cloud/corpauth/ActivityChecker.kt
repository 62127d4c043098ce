/*
 * Reports whether an activity is the root of the most recent running task by asking
 * ActivityManager for one task and comparing its base activity's class name with the activity's
 * own.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import com.tencent.wecast.AppContextHolder

/**
 * @FileName: ActivityChecker
 * @Description: 任务根页面检测
 **/
object ActivityChecker {
    /**
     * 当前Activity是否为最近任务的根页面。
     *
     * @param activity 需要判断的Activity
     * @return 如果是则为`true`；否则为`false`
     */
    fun isTopActivity(activity: Activity): Boolean {
        val manager = AppContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A limit of one means only the first task the system returns is checked.
        val runningTaskInfo = manager.getRunningTasks(1)
        val componentName = runningTaskInfo[0].baseActivity
        return componentName!!.className == activity.javaClass.name
    }
}
