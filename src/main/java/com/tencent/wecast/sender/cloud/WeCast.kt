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

/**
 * Process-wide entry point; cast state is kept in WeCastInfo, so this object holds only the
 * auth-code listener.
 */
object WeCast {
    @JvmField
    val CAST_STATE_READY = 0
    @JvmField
    val CAST_STATE_CASTING = 1
    @JvmField
    val CAST_STATE_CLOSED = 2

    @JvmField
    val LANGUAGE_ZH_CN = 0
    @JvmField
    val LANGUAGE_ZH_TW = 1
    @JvmField
    val LANGUAGE_EN = 2

    private val TAG = "WeCast"

    private var mOnWeCastRunListener: OnWeCastRunListener? = null

    interface OnWeCastRunListener {
        fun onAuthCodeError()
    }

    /**
     * Reads the locale from WeCastConfigManager, so its language type must be set before this
     * runs.
     */
    private fun setApplicationLanguage(context: Context) {
        val resources = context.applicationContext.getResources()
        val dm = resources.getDisplayMetrics()
        val config = resources.getConfiguration()
        val languageInfo = WeCastConfigManager.getInstance()
        val locale = languageInfo.getLocale()
        config.locale = locale

        // On API 24 and above, the default LocaleList and JVM Locale are also replaced, so later
        // lookups use the same language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val localeList = LocaleList(locale)
            LocaleList.setDefault(localeList)
            config.setLocales(localeList)
            context.applicationContext.createConfigurationContext(config)
            Locale.setDefault(locale)
        }

        // Runs on every API level, after the locale has been written into config.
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
        // Registration lets CastAuthCodeErrorEvent reach onAuthCodeError; stop() unregisters.
        EventBusHelper.register(this)

        // Passing null keeps any listener from an earlier call rather than clearing it.
        if (onWeCastRunListener != null) {
            mOnWeCastRunListener = onWeCastRunListener
        }

        // Corp ID and mirror flag are stored even on a repeat call, though only a fresh launch
        // passes them on.
        WeCastInfo.getInstance().setCorpId(corpId)
        WeCastInfo.getInstance().setUsingMirror(usingMirror)
        // While running or casting, the new authCode is ignored and the existing screen is brought
        // forward.
        if (!isRunning() && !isCasting()) {
            WeCastInfo.getInstance().setAuthCode(authCode)
            CloudSender.launcher.launch(activity,
                WeCastInfo.getInstance().getCorpId(),
                WeCastInfo.getInstance().getAuthCode(),
                userName,
                usingMirror
            )
        } else {
            // 在投屏中重复调用，直接拉起展示界面
            CloudSender.launcher.bringToFront(activity)
        }
        // Set after the check above, so that check sees the state from before this call.
        WeCastInfo.getInstance().setRunning(true)
    }

    /**
     * 销毁连接设备界面
     */
    fun stop() {
        // stopCast only while casting; release is always called.
        if (WeCastInfo.getInstance().isCasting()) {
            CloudSender.jniSenderHost.jniCalls.stopCast(0)
        }
        CloudSender.jniSenderHost.jniCalls.release()

        // Posted before the flags below are cleared, so subscribers still see isRunning() as true.
        EventBus.getDefault().post(CastStopEvent())
        EventBusHelper.unregister(this)

        WeCastInfo.getInstance().setRunning(false)
        WeCastInfo.getInstance().setCasting(false)

        // Called last, so isRunning() and isCasting() already return false inside the callback.
        WeCastInfo.getInstance().getMStateChangeListener()?.onChanged(CAST_STATE_CLOSED)
    }

    /**
     * 检查是否在投屏流程中
     */
    fun isRunning(): Boolean {
        return WeCastInfo.getInstance().isRunning()
    }

    /**
     * 检查是否在投屏状态中
     */
    fun isCasting(): Boolean {
        return WeCastInfo.getInstance().isCasting()
    }

    /**
     * 设置公司名称
     */
    fun setCorpName(corpName: String) {
        WeCastInfo.getInstance().setCorpName(corpName)
    }

    /**
     * 设置限定WiFi的SSID
     */
    fun setLimitSSID(ssid: String) {
        CloudSender.launcher.setLimitSSID(ssid)
    }

    /**
     * 设置是否开启 SDK 更新
     *
     * @param enableUpdate 是否开启更新
     */
    fun enableSDKUpdate(enableUpdate: Boolean) {
        WeCastInfo.getInstance().setEnableUpdate(enableUpdate)
    }

    /**
     * 是否开启投屏中的通知
     *
     * @param isUsingCastingNotification 若 {@code isUsingCastingNotification} 为 true， 则在投屏期间 WeScreen 将会把常驻通知展示给用户
     */
    fun setUsingCastingNotification(isUsingCastingNotification: Boolean) {
        WeCastInfo.getInstance().setUsingCastingNotification(isUsingCastingNotification)
    }


    fun setLanguage(context: Context, type: Int) {
        val languageInfo = WeCastConfigManager.getInstance()
        // Must precede setApplicationLanguage, which reads the locale from this manager.
        languageInfo.setLanguageType(type)
        setApplicationLanguage(context)

        WeCastInfo.getInstance().setLanguageType(type)
    }

    /**
     * 设置SDK连接时状态监听
     */
    fun setCastStateChangeListener(listener: WeCastInfo.OnCastStateChangeListener) {
        WeCastInfo.getInstance().setMStateChangeListener(listener)
    }

    /**
     * 获取版本信息
     */
    fun version(): String {
        return "2.2.0.14"
    }

    /**
     * MAIN delivery means the listener's onAuthCodeError runs on the main thread.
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
        return WeCastInfo.getInstance().setCastingBackAnim(animID)
    }
}
