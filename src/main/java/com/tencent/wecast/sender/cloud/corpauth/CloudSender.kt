/*
 * Entry point for the cloud sender. CloudSenderLauncher prepares the shared modules, initializes
 * the native sender and opens the splash or main screen. JniSenderHost logs each sender command
 * and forwards it by name to native code through CppBridge.callJni. startCloud runs initModules
 * before initSender, so CppBridge.init has run and J2CppService has started before that first
 * native call.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.wecast.AppContextHolder
import com.tencent.wecast.CastModeHelper
import com.tencent.wecast.DeviceInfo
import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.jni.CppBridge
import com.tencent.wecast.sender.cloud.activity.CloudMainActivity1
import com.tencent.wecast.sender.cloud.activity.CloudMainActivity2
import com.tencent.wecast.sender.cloud.activity.CloudSplashActivity
import com.tencent.wecast.sender.cloud.ui.UiResourceResolver
import com.tencent.wecast.sender.cloud.ui.UiTemplateSelector
import com.tencent.wecast.utils.DeviceInfoUtil
import com.tencent.wecast.utils.LogUtil
import com.tencent.wecast.core.ModuleManager
import com.tencent.wecast.service.J2CppService

class CloudSender {
    /**
     * Wrapper over native calls: each method logs its arguments and passes them to
     * CppBridge.callJni under a fixed method name, in some cases with the environment from
     * CastModeHelper added.
     */
    class JniSenderHost {
        companion object JniCalls {
            private val jniTag = "JniMethod"

            /**
             * Exposes the same tag the JNI logs use.
             */
            val tag get() = jniTag

            /**
             * 初始化
             * @param langType 当前语言类型
             */
            @JvmStatic
            fun initSender(appType: Int, appId: Int, corpId: String, auth: String, langType: Int, styleType: Int, configUrl: String, usingXCast: Boolean) {
                LogUtil.withTag(tag).verbose("initSender appType = $appType | corpId = $corpId | language = $langType"
                        + "| uiVersion = $styleType| usingXCast = $usingXCast"
                        + "| configUrl = $configUrl")
                // The environment is inserted between styleType and configUrl, so the native
                // argument order differs from this method's signature.
                CppBridge.callJni("initSender", appType, appId, corpId, auth, langType, styleType, CastModeHelper.getEnv(), configUrl, usingXCast)
            }

            /** 释放操作 */
            fun unInitSender() {
                LogUtil.withTag(tag).verbose("unInitSender")
                CppBridge.callJni("unInitSender")
            }

            /**
             * 拉起登录
             * @param nickName 投屏设备标识
             */
            fun login(nickName: String) {
                LogUtil.withTag(tag).verbose("login env = ${CastModeHelper.getEnv()} | nickName = $nickName")
                // The current environment is sent ahead of the nick name.
                CppBridge.callJni("login", CastModeHelper.getEnv(), nickName)
            }

            /**
             * 进入连接投屏流程
             * @param pinCode 投屏口令
             */
            fun enterCast(pinCode: String) {
                LogUtil.withTag(tag).verbose("enterCast pinCode = $pinCode")
                CppBridge.callJni("enterCast", pinCode)
            }

            /**
             * 添加投屏设备
             * @param pinCode 投屏口令
             */
            fun addCast(pinCode: String) {
                LogUtil.withTag(tag).verbose("addCast pinCode = $pinCode")
                // enterCast and addCast both take a pin code and differ only in the native method
                // they call.
                CppBridge.callJni("addCast", pinCode)
            }

            /**
             * 退出投屏
             * @param type   退出类型
             */
            fun exitCast(type: Int) {
                LogUtil.withTag(tag).verbose("exitCast exitType = $type")
                // The exit type is passed through as is.
                CppBridge.callJni("exitCast", type)
            }

            fun recoverCast(cancel: Boolean) {
                LogUtil.withTag(tag).verbose("recoverCast isCancel = $cancel")
                CppBridge.callJni("recoverCast", cancel)
            }

            fun clearLocalCache() {
                LogUtil.withTag(tag).verbose("clearLocalCache")
                // The Kotlin name clearLocalCache maps to the native method resetLocalCache, so a
                // search for one name will not find the other.
                CppBridge.callJni("resetLocalCache")
            }
        }
    }

    companion object CloudSenderLauncher {
        /**
         * 方式一、直接启动投屏流程
         *
         * @param activity 上下文
         * @param corpId 分配的 corpid
         * @param authCode 分配的 auth_code
         * @param userName 设备标识
         * @param useXCast 是否使用 xcast协议
         */
        fun startCloud(activity: Activity, corpId: String, authCode: String, userName: String, useXCast: Boolean) {
            // This path always passes isInitialized as false to the splash screen.
            startSplashActivity(corpId, userName, authCode, activity, false, useXCast)
        }
        /**
         * 方式二、打开主界面
         *
         * @param activity 上下文
         */
        fun openMainActivity(activity: Activity) {
            // The same rule as the splash's jump: TEMPLATE_1 selects CloudMainActivity1, TEMPLATE_2
            // CloudMainActivity2.
            if (UiTemplateSelector.getTemplateId() == WeCastUIConfigManager.UITemplateId.TEMPLATE_1) {
                val intent = Intent(activity, CloudMainActivity1::class.java)
                activity.startActivity(intent)
            } else {
                val intent = Intent(activity, CloudMainActivity2::class.java)
                activity.startActivity(intent)
            }
        }

        /**
         * 设置受限的 ssid 组合
         *
         * @param ssid ssid 组合
         */
        fun setLimitedSsid(ssid: String) {
            // Written to a static field on CloudMainActivity1 whichever UI template is active.
            CloudMainActivity1.mLimitedSsidComb = ssid
        }

        private fun startSplashActivity(corpId: String, nickName: String, auth: String,
                                        context: Activity, isInitialized: Boolean, useXCast: Boolean) {
            // Module setup gets the application context, while the splash intent below is started
            // from the activity itself.
            val appContext = context.applicationContext
            // Runs before initSender so the native bridge is set up before the first native call.
            initModules(appContext)
            val id = DeviceInfoUtil.getAndroidId(appContext)
            val language = WeCastConfigManager.getInstance().getLocaleIndex()
            val configUrl = WeCastConfigManager.getInstance().cloudUrl
            // appType 4, appId 6 and styleType 1 are fixed. Only corpId, auth, the locale index,
            // the cloud config URL and the XCast flag vary.
            JniSenderHost.initSender(4, 6, corpId, auth, language, 1, configUrl, useXCast)
            val intent = Intent(context, CloudSplashActivity::class.java)
            LogUtil.withTag("CloudUtil").verbose("isInitialized: $isInitialized")
            // The init flag and the caller's nick name travel as extras named isInitialized and
            // device_name.
            intent.putExtra("isInitialized", isInitialized)
            intent.putExtra("device_name", nickName)
            context.startActivity(intent)
            LogUtil.withTag("CloudUtil").verbose("initialed WeCastSender4Cloud. device id:$id")
        }

        fun initModules(context: Context) {
            // The global context is stored first, so helpers that read AppContextHolder, such as
            // ActivityChecker, can find it.
            AppContextHolder.setContext(context)
            CastModeHelper.loadEnv()
            WeCastConfigManager.getInstance().load(context, 0)
            DeviceInfo.getInstance().collect(context)
            ModuleManager.getInstance().init(context)
            // The native bridge is initialized and J2CppService started here, before the
            // JniSenderHost call in startSplashActivity.
            CppBridge.init(context)
            J2CppService.getInstance().start()
            // The resource resolver and template id are set before loadConfig, so both are in
            // place when the config loads.
            WeCastUIConfigManager.getInstance().setResourceResolver(UiResourceResolver())
            WeCastUIConfigManager.getInstance().setTemplate(UiTemplateSelector.getTemplateId())
            WeCastUIConfigManager.getInstance().loadConfig()
        }
    }
}
