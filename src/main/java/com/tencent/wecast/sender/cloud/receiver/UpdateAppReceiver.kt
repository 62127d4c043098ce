/*
 * Installs a downloaded app update when the system reports a finished download, then reports the
 * outcome. onReceive reads the cancel flag and download id shared in DownloadAppUtils. installApp
 * picks an install call by SDK level and posts an InstallResultEvent on the default EventBus,
 * marked succeeded or failed.
 */
package com.tencent.wecast.sender.cloud.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.tencent.wecast.service.message.InstallResultEvent
import com.tencent.wecast.sender.cloud.corpauth.DownloadAppUtils
import com.tencent.wecast.utils.LogUtil
import org.greenrobot.eventbus.EventBus

class UpdateAppReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            if (!DownloadAppUtils.isCancelled && DownloadAppUtils.downloadId != -1L) {
                installApp(context)
            }
            // Reset on every completion broadcast, whether or not an install ran, so a cancel
            // skips only one install.
            DownloadAppUtils.isCancelled = false
        }
    }

    private fun installApp(context: Context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                DownloadAppUtils.installApk(context)
            } else {
                DownloadAppUtils.installWithFileProvider(context)
            }
            // Success here means only that the install call returned without throwing.
            val installResultEvent = InstallResultEvent()
            installResultEvent.result = installResultEvent.succeeded
            EventBus.getDefault().post(installResultEvent)
        } catch (e: Exception) {
            LogUtil.withTag("UpdateAppReceiver").verbose("Install Fail:${e.message}")
            val installResultEvent = InstallResultEvent()
            installResultEvent.result = installResultEvent.failed
            EventBus.getDefault().post(installResultEvent)
            e.printStackTrace()
        }
    }


}
