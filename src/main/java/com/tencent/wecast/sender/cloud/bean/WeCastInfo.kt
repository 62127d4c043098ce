/*
 * Process-wide settings and runtime state shared through one lazily created instance: auth code,
 * corp id and name, and the update, mirror and language choices, plus internal casting flags and a
 * listener for cast state changes.
 */
package com.tencent.wecast.sender.cloud.bean

import com.tencent.wecast.sender.cloud.WeCast

class WeCastInfo {
    companion object {
        /**
         * Creation is synchronized, so concurrent first calls get the same object, but reads and
         * writes of its fields are not locked.
         */
        val instance: WeCastInfo by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { WeCastInfo() }
    }

    var enableUpdate = true
    var authCode: String = ""
    var corpId: String = ""
    var usingMirror = true
    var languageType = WeCast.LANGUAGE_ZH_CN

    var corpName: String = ""

    internal var mStateChangeListener:OnCastStateChangeListener? = null

    /**
     * 微投是否运行中
     */
    internal var isRunning: Boolean = false
    /**
     * 是否正在投屏
     */
    internal var isCasting: Boolean = false
    /**
     * 当前是否为微投应用
     */
    internal var isWeCastApp: Boolean = false
    /**
     * 是否正在使用投屏通知
     */
    internal var isUsingCastingNotification: Boolean = false

    internal var castingBackAnim: Int = 0

    /**
     * 投屏状态回调
     */
    interface OnCastStateChangeListener {
        fun onChanged(state: Int)
    }
}
