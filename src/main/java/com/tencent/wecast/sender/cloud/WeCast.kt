/*
 * Starts, inspects and ends a cast session, and keeps all session state in the shared
 * WeCastInfo.instance. run stores the caller's settings there, subscribes this object to EventBus,
 * and then either starts CloudSender or reopens its main screen. stop shuts down the native
 * sender, posts CastStopEvent, unsubscribes and reports CAST_STATE_CLOSED. Between those calls,
 * CastAuthCodeErrorEvent is forwarded to the run listener.
 */
package com.tencent.wecast.sender.cloud

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.support.annotation.AnimRes
import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.service.message.CastAuthCodeErrorEvent
import com.tencent.wecast.service.message.CastStopEvent
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CloudSender
import com.tencent.wecast.utils.EventBusHelper
import com.tencent.wecast.utils.LogUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

object WeCast {
    /**
     * These are values for OnCastStateChangeListener.onChanged; this object itself sends only
     * CAST_STATE_CLOSED, from stop.
     */
    @JvmField
    val CAST_STATE_READY = 0
    @JvmField
    val CAST_STATE_CASTING = 1
    @JvmField
    val CAST_STATE_CLOSED = 2

    /**
     * setLanguage passes its type to setLocaleIndex unchanged and never checks it against these
     * values.
     */
    @JvmField
    val LANGUAGE_ZH_CN = 0
    @JvmField
    val LANGUAGE_ZH_TW = 1
    @JvmField
    val LANGUAGE_EN = 2

    private val TAG = "WeCast"

    /**
     * This is replaced only when run gets a non-null listener, and stop never clears it, so a
     * later run without a listener still notifies the earlier one.
     */
    private var mOnWeCastRunListener: OnWeCastRunListener? = null

    interface OnWeCastRunListener {
        fun onAuthCodeError()
    }

    /**
     * Applies the locale that WeCastConfigManager currently holds to the application resources; on
     * Android N and later it also sets the default LocaleList and the JVM default Locale.
     */
    private fun setApplicationLanguage(context: Context) {
        val resources = context.applicationContext.getResources()
        val dm = resources.getDisplayMetrics()
        val config = resources.getConfiguration()
        val configManager = WeCastConfigManager.getInstance()
        val locale = configManager.getLocale()
        config.locale = locale

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val localeList = LocaleList(locale)
            LocaleList.setDefault(localeList)
            config.setLocales(localeList)
            context.applicationContext.createConfigurationContext(config)
            Locale.setDefault(locale)
        }

        resources.updateConfiguration(config, dm)
    }

    /**
     * 启动连接设备界面（不设置监听，默认投镜像）
     */
    fun run(activity: Activity, corpId: String, authCode: String, userName: String) {
        run(activity, corpId, authCode, userName, null)
    }

    /**
     * 启动连接设备界面
     *
     * @param activity  传入上下文控制当前界面的展示
     * @param corpId    投屏 ID
     * @param authCode  投屏码
     * @param userName  当前用户名
     * @param usingMirror 是否投镜像（默认投镜像）
     */
    fun run(activity: Activity, corpId: String, authCode: String, userName: String, onWeCastRunListener: OnWeCastRunListener?, usingMirror: Boolean = true) {
        EventBusHelper.register(this)

        if (onWeCastRunListener != null) {
            mOnWeCastRunListener = onWeCastRunListener
        }

        // corpId and usingMirror are overwritten even when a session is already running.
        WeCastInfo.instance.corpId = corpId
        WeCastInfo.instance.usingMirror = usingMirror
        // On a fresh start the auth code is stored; during a running or casting session the new
        // authCode is ignored and only the UI is brought back.
        if (!isRunning() && !isCasting()) {
            WeCastInfo.instance.authCode = authCode
            CloudSender.startCloud(activity,
                WeCastInfo.instance.corpId,
                WeCastInfo.instance.authCode,
                userName,
                usingMirror
            )
        } else {
            // 在投屏中重复调用，直接拉起展示界面
            CloudSender.openMainActivity(activity)
        }
        // This is set after either branch; isCasting is left unchanged.
        WeCastInfo.instance.isRunning = true
    }

    /**
     * 销毁连接设备界面
     */
    fun stop() {
        // exitCast only while casting; unInitSender is always called.
        if (WeCastInfo.instance.isCasting) {
            CloudSender.JniSenderHost.JniCalls.exitCast(0)
        }
        CloudSender.JniSenderHost.JniCalls.unInitSender()

        // The event is posted before unregistering, and the flags are cleared before the listener
        // is called, so a callback sees isRunning and isCasting as false.
        EventBus.getDefault().post(CastStopEvent())
        EventBusHelper.unregister(this)

        WeCastInfo.instance.isRunning = false
        WeCastInfo.instance.isCasting = false

        WeCastInfo.instance.mStateChangeListener?.onChanged(CAST_STATE_CLOSED)
    }

    /**
     * 检查是否在投屏流程中
     */
    fun isRunning(): Boolean {
        return WeCastInfo.instance.isRunning
    }

    /**
     * 检查是否在投屏状态中
     */
    fun isCasting(): Boolean {
        return WeCastInfo.instance.isCasting
    }

    /**
     * 设置公司名称
     */
    fun setCorpName(corpName: String) {
        WeCastInfo.instance.corpName = corpName
    }

    /**
     * 设置限定WiFi的SSID
     */
    fun setLimitSSID(ssid: String) {
        CloudSender.setLimitedSsid(ssid)
    }

    /**
     * 设置是否开启 SDK 更新
     *
     * @param enableUpdate 是否开启更新
     */
    fun enableSDKUpdate(enableUpdate: Boolean) {
        WeCastInfo.instance.enableUpdate = enableUpdate
    }

    /**
     * 是否开启投屏中的通知
     *
     * @param isUsingCastingNotification 若 {@code isUsingCastingNotification} 为 true， 则在投屏期间 WeScreen 将会把常驻通知展示给用户
     */
    fun setUsingCastingNotification(isUsingCastingNotification: Boolean) {
        WeCastInfo.instance.isUsingCastingNotification = isUsingCastingNotification
    }


    fun setLanguage(context: Context, type: Int) {
        val configManager = WeCastConfigManager.getInstance()
        // The index must be set first, because setApplicationLanguage reads the locale back from
        // the same manager.
        configManager.setLocaleIndex(type)
        setApplicationLanguage(context)

        WeCastInfo.instance.languageType = type
    }

    /**
     * 设置SDK连接时状态监听
     */
    fun setCastStateChangeListener(listener: WeCastInfo.OnCastStateChangeListener) {
        WeCastInfo.instance.mStateChangeListener = listener
    }

    /**
     * 获取版本信息
     */
    fun version(): String {
        return "2.2.0.14"
    }

    /**
     * This is delivered only while registered, from run until stop, and it does nothing if no
     * listener was ever given.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthCodeError(event: CastAuthCodeErrorEvent) {
        LogUtil.withTag(TAG).verbose("onAuthCodeError")
        mOnWeCastRunListener?.onAuthCodeError()
    }

    /**
     * 设置投屏状态回到APP时的动画
     *
     * @param animID 回到APP时使用的动画资源 ID
     */
    fun setCastingBackAnim(@AnimRes animID: Int) {
        WeCastInfo.instance.castingBackAnim = animID
    }
}
