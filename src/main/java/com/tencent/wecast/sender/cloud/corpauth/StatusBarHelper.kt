package com.tencent.wecast.sender.cloud.corpauth

import android.app.Activity
import android.os.Build
import android.view.View

/**
 * Colours the status bar of a screen and picks dark or light icons on it.
 */
object StatusBarHelper {
    fun setStatusBarColor(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
    }

    /**
     * Light mode draws dark icons, for a light status bar; from API 23 on.
     */
    fun setLightMode(activity: Activity, light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            decorView.systemUiVisibility = if (light) {
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }
}
