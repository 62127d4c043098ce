package com.tencent.wecast.sender.cloud.corpauth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.tencent.wecast.sender.cloud.R

/**
 * Where the user lets this app keep running when the screen goes off: the app's own settings
 * page, when the device has one.
 */
object ScreenOutSettingHelper {
    fun loadSettingInfo(context: Context): SettingInfo {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        val status = if (intent.resolveActivity(context.packageManager) != null) 1 else 0
        return SettingInfo(status, context.getString(R.string.wecast_lock_screen_tips), intent)
    }

    /**
     * Status 0: there is no settings page to open, so the message only informs.
     */
    class SettingInfo(private val status: Int, private val message: String, private val settingIntent: Intent) {
        fun getStatus() = status

        fun getMessage() = message

        fun getSettingIntent() = settingIntent
    }
}
