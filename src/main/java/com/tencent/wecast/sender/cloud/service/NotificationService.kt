/*
 * Keeps the app in the foreground with a high-importance notification that reopens the main
 * casting screen when tapped. Each onStartCommand creates the channel on Android O and later,
 * builds the notification, picks the target activity from the active UI template, and calls
 * startForeground. onDestroy removes the notification again. No binding is offered, since onBind
 * returns null.
 */
package com.tencent.wecast.sender.cloud.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.activity.CloudMainActivity1
import com.tencent.wecast.sender.cloud.activity.CloudMainActivity2
import com.tencent.wecast.utils.LogUtil
import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.sender.cloud.ui.UiTemplateSelector

class NotificationService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtil.withTag(TAG).verbose("Notification Server onStartCommand")
        // Notification channels exist only from Android O, so older versions skip this block;
        // creating a channel that already exists is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.setShowBadge(true)
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        // The builder starts with CHANNEL_NAME as its channel, but setChannelId below replaces it,
        // so the notification uses CHANNEL_ID, the channel created above.
        val builder = NotificationCompat.Builder(this, CHANNEL_NAME)
            .apply {
                setSmallIcon(R.mipmap.wecast_ic_launcher)
                setWhen(System.currentTimeMillis())
                setContentTitle(getString(R.string.wecast_main_in_room_casting_text_2))
                setContentText(getString(R.string.wecast_click_jump_to_wecast))
                setChannelId(CHANNEL_ID)
            }
        // TEMPLATE_1 opens CloudMainActivity1; any other template opens CloudMainActivity2.
        val mainIntent: Intent = if(UiTemplateSelector.getTemplateId() == WeCastUIConfigManager.UITemplateId.TEMPLATE_1) Intent(applicationContext, CloudMainActivity1::class.java)
                              else Intent(applicationContext, CloudMainActivity2::class.java)

        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP above drops
        // activities stacked over an existing instance of the target.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is the current time in seconds, so starts in different seconds get
        // separate PendingIntents, while two starts in the same second share one, updated by
        // FLAG_UPDATE_CURRENT.
        val requestCode = (System.currentTimeMillis() / 1000).toInt()
        val pendingIntent = PendingIntent.getActivity(applicationContext, requestCode, mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        val notification = builder.build()
        // The id is fixed, so repeated starts replace the same single notification.
        startForeground(999, notification)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.withTag(TAG).verbose("Notification Server onDestroy")
        // Passing true also removes the notification.
        stopForeground(true)
    }

    companion object {
        private const val CHANNEL_NAME = "WeCastNotification"
        private const val CHANNEL_ID = "com.tencent.wecast.sender.cloud"
        private const val TAG = "NotificationService"
    }
}
