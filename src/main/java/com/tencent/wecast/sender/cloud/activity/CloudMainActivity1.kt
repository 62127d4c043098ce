/*
 * Runs the sender's main screen, which has two states: a PIN-entry waiting state and an in-room
 * casting state. setUIState records the state and refreshUI redraws the layouts to match. Tapping
 * confirm runs tryEnterCast, which checks the network and then calls setCapturePermission. In
 * mirror mode that asks for screen capture, and onActivityResult then calls enterCast or
 * recoverCast on the native bridge. The native results come back as EventBus events handled on the
 * main thread; for example, PushToCastingEvent switches to the in-room state and ExitCastViewEvent
 * switches back. The flags mIsRecover and mIsXCastPause, plus the shared WeCastInfo.instance flags
 * isCasting and isRunning, link these paths. onCreate must assign the views, mMainSP and
 * mScreenOutSettingInfo before EventBus registration delivers any sticky events.
 */
package com.tencent.wecast.sender.cloud.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.JsonArray
import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.WeCast
import com.tencent.wecast.sender.cloud.bean.FunctionItemInfo
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.broadcast.NetworkChangeReceiver
import com.tencent.wecast.sender.cloud.corpauth.ActivityChecker
import com.tencent.wecast.sender.cloud.corpauth.AppLaunchUtils
import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient
import com.tencent.wecast.sender.cloud.corpauth.CloudSender
import com.tencent.wecast.sender.cloud.corpauth.ScreenOutSettingHelper
import com.tencent.wecast.sender.cloud.corpauth.SoftInputUtils
import com.tencent.wecast.sender.cloud.corpauth.StatusBarHelper
import com.tencent.wecast.sender.cloud.corpauth.ErrorMessageUtils
import com.tencent.wecast.sender.cloud.service.NotificationService
import com.tencent.wecast.sender.cloud.service.SSDPDiscoveryJobService
import com.tencent.wecast.sender.cloud.widget.FunctionDialog
import com.tencent.wecast.sender.cloud.widget.PinCodeEditText
import com.tencent.wecast.sender.cloud.widget.WeCastAlert
import com.tencent.wecast.service.message.BoolMessage
import com.tencent.wecast.service.message.C2CMessageEvent
import com.tencent.wecast.service.message.CanRecoverEvent
import com.tencent.wecast.service.message.ClearEditEvent
import com.tencent.wecast.service.message.EditFocusEvent
import com.tencent.wecast.service.message.EnterLoadingEvent
import com.tencent.wecast.service.message.ExitCastViewEvent
import com.tencent.wecast.service.message.NetWorkStateTipsEvent
import com.tencent.wecast.service.message.ProtocolSupportMessage
import com.tencent.wecast.service.message.PushToCastingEvent
import com.tencent.wecast.service.message.ReceiverMemberEvent
import com.tencent.wecast.service.message.RequestAuthCodeEvent
import com.tencent.wecast.service.message.ShowCantChangeCorpEvent
import com.tencent.wecast.service.message.ShowErrorEvent
import com.tencent.wecast.service.message.ShowTipsEvent
import com.tencent.wecast.service.message.CastStopEvent
import com.tencent.wecast.c2c.C2CMessageFactory
import com.tencent.wecast.c2c.C2CPauseXCastMsg
import com.tencent.wecast.c2c.C2CPushUpdateMsg
import com.tencent.wecast.jni.CppBridge
import com.tencent.wecast.utils.CaptureAuthHelper
import com.tencent.wecast.utils.EventBusHelper
import com.tencent.wecast.utils.EventReporter
import com.tencent.wecast.utils.GsonUtil
import com.tencent.wecast.utils.LogUtil
import com.tencent.wecast.utils.NetworkUtil
import com.tencent.wecast.utils.ThreadUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The main sender screen and its own click listener for every view wired in onCreate. It uses
 * several members it does not declare here, such as mBaseHandler, mLoadingDialog, mFatalDialog,
 * showLoading, hideLoading, showAlertDialog, login and changeEnv.
 */
class CloudMainActivity1 : CloudLoginActivity(), View.OnClickListener {
    /**
     * Holds either UI_STATE_WAITING or UI_STATE_IN_ROOM. Only setUIState writes it. refreshUI,
     * finish, onDestroy, onBackPressed and the screen-off receiver read it.
     */
    private var mCurrentUIState = UI_STATE_WAITING

    private var mSuccessDialog: Dialog? = null

    private var mLayoutInputPin: ViewGroup? = null
    private var mLayoutInRoom: ViewGroup? = null

    private var mTvWelcome: View? = null
    private var mBtnClose: ImageView? = null

    private var mEtPinCode: PinCodeEditText? = null
    private var mBtnConfirm: Button? = null
    private var mBtnConfirmTxt: String? = null
    private var mLayoutFooter: ImageView? = null

    private var mWcaAlert: WeCastAlert? = null
    private var mWcaAlertInRoom: WeCastAlert? = null

    private var mTvCasting: View? = null
    private var mTvNotice: TextView? = null
    private var mBtnChooseVideoApp: Button? = null
    private var mBtnExit: Button? = null

    private var mImgBtnInRoomBack: ImageButton? = null
    private var mBtnFunction: ImageView? = null

    private var mSvTips: ScrollView? = null
    private var mTvQualityTips: TextView? = null
    /**
     * The text from the latest ShowTipsEvent. getSdkTips puts it in front of the network diagnosis
     * text.
     */
    private var mNativeTips: String = ""
    /**
     * Internal, so it can be set from outside this class. showTipsUI shows it in mTvDLNACheck as
     * "ON" or "OFF".
     */
    internal var mDLNACheckRet = false
    private var mTvDLNACheck: TextView? = null
    /**
     * True while the hidden tips panel is open. When it is true, the next logo tap in tryShowTips
     * closes the panel instead of counting.
     */
    private var mShowTipsFlag = false
    /**
     * The time of the first tap in the current tap window, in milliseconds. A value of 0 forces
     * the next tap to start a new window.
     */
    private var mLastTapTimeMs = 0L
    private var mTapTimes = 0

    /**
     * setBtnConfirmEnable ANDs this with its argument, so the confirm button can only be enabled
     * while this is true. It is internal so it can be set from outside this class.
     */
    internal var mInputCompleteFlag = false
    /**
     * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     * showScreenOutSettingDialog and jumpScreenOutSetting depend on it.
     */
    private lateinit var mScreenOutSettingInfo: ScreenOutSettingHelper.SettingInfo
    /**
     * Stores whether the screen-out setting dialog has already been shown once.
     * tryShowScreenOutSettingDialogFirst guards against it still being null.
     */
    private var mMainSP: SharedPreferences? = null
    private var mChooseAppDialog: Dialog? = null

    /**
     * Set by onCreate... no: set by onCreate is wrong; onCanRecoverEvent sets it to true. It
     * decides whether a granted capture permission leads to recoverCast(false) instead of
     * enterCast. Every path that goes ahead with casting or cancels it resets it to false.
     */
    private var mIsRecover = false

    /**
     * Registered in registerScreenOffBroadCast and unregistered in onDestroy inside a try block.
     */
    private var mScreenOffReceiver: BroadcastReceiver? = null

    /**
     * Created lazily on the first startSSDPJobService call. Until then stopSSDPJobService does
     * nothing.
     */
    private var mJobScheduler: JobScheduler? = null

    /**
     * Internal, so code outside this class can create and assign the recovery dialog.
     * showRecoveryDialog shows it, auto-closes it and hides it.
     */
    internal var mRecoveryDialog: Dialog? = null

    /**
     * Non-null only in non-mirror mode, because onCreate registers it only then. onDestroy uses
     * that null check to decide whether to unregister it.
     */
    private var mNetworkStateBroadCast: NetworkChangeReceiver? = null

    /**
     * The cached intent used to start NotificationService. stopNotificationServer sets it back to
     * null so that the next start builds a new one.
     */
    private var mNotificationServerIntent: Intent? = null

    private var mFunctionDialog: FunctionDialog? = null

    private var mBindCorpDialog: Dialog? = null

    /**
     * The dialog is built once and reused. It is not cancelable, so it stays up until the delayed
     * dismiss posted on mBaseHandler closes it 2000 ms after each show.
     */
    private fun showBindSuccessDialog() {
        if (mBindCorpDialog == null) {
            mBindCorpDialog = Dialog(this, R.style.WeCastLoadingDialog)
            mBindCorpDialog?.setContentView(R.layout.wecast_dialog_bind_corp_success)
            mBindCorpDialog?.setCancelable(false)
        }
        mBindCorpDialog?.show()
        mBaseHandler?.postDelayed({ mBindCorpDialog?.dismiss() }, 2000)
    }

    /**
     * Passes this activity and the same token, key and corp name to ChooseCorpListener. The
     * listener receives the outcome of the choose-corp request.
     */
    internal fun requestChooseCorp(corpToken: String, tokenKey: String, corpName: String) {
        CorpAuthClient.getInstance().requestChooseCorp(this.baseContext, corpToken, tokenKey, ChooseCorpListener(this, corpToken, tokenKey, corpName))
    }

    /**
     * Loads the bind-corp activity class by name, so a missing class throws ClassNotFoundException
     * to the caller. The intent carries the corp token data plus the flags changeCrop and
     * alreadySetUrl. The call then finishes this screen so the bind screen replaces it.
     */
    internal fun startBindCorpActivity(corpToken: String, tokenSign: String, corpName: String, tokenKey: String, corpId: String) {
        val intent = Intent(this, Class.forName("com.tencent.wecast.sender.cloud.app.activity.WeCastBindCorpActivity"))
        intent.putExtra("changeCrop", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("corpName", corpName)
        intent.putExtra("corpToken", corpToken)
        intent.putExtra("tokenSign", tokenSign)
        intent.putExtra("tokenKey", tokenKey)
        intent.putExtra("alreadySetUrl", true)
        intent.putExtra("corpId", corpId)
        startActivity(intent)
        finish()
    }

    /**
     * Returns true only when the check result equals PERMISSION_DENIED. Any other result counts as
     * granted.
     */
    private fun lacksPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_DENIED
    }

    /**
     * 尝试进入投屏
     * 如果使用镜像, 还需要判断网络，如果是移动网络，弹出提示
     */
    private fun tryEnterCast() {
        // An empty mLimitedSsidComb means any network is allowed. For example, with "a,b", casting
        // continues only if the current Wi-Fi is "a" or "b"; otherwise the dialog names "a" and
        // the flow stops here.
        if (mLimitedSsidComb != "") {
            val ssidArray = mLimitedSsidComb.split(",")
            var diffFlag = true
            for (ssid in ssidArray) {
                if (NetworkUtil.isCurrentSsid(applicationContext, ssid)) {
                    diffFlag = false
                    break
                }
            }
            if (diffFlag) {
                showDiffSSIDWifiDialog(ssidArray[0])
                return
            }
        }

        // Mirror mode needs Wi-Fi, so on a mobile network the user must confirm first. Non-mirror
        // mode goes straight to setCapturePermission.
        if (WeCastInfo.instance.usingMirror && !NetworkUtil.isWifiConnected(applicationContext)) {
            showNotUsingWiFiDialog()
        } else {
            setCapturePermission()
        }
    }

    /**
     * 进入房间
     */
    private fun enterCast() {
        // Sends the entered PIN to the native sender. Nothing is returned here; this screen
        // changes state only in its event handlers below.
        CloudSender.JniSenderHost.JniCalls.enterCast(mEtPinCode?.getPinCode().toString())
        LogUtil.keyPoint().verbose("Enter cast: ${mEtPinCode?.getPinCode()}")
    }

    /**
     * 退出投屏
     */
    private fun exitCasting() {
        // Cancels the discovery job first, then tells the native sender to exit with code 0, then
        // clears the pause, recovery and shared casting flags. The UI state is not changed here;
        // onClick calls setUIState afterwards.
        stopSSDPJobService()
        CloudSender.JniSenderHost.JniCalls.exitCast(0)
        mIsXCastPause = false
        mIsRecover = false
        WeCastInfo.instance.isCasting = false
    }

    /**
     * 设置ui状态
     */
    private fun setUIState(uiState: Int) {
        // This is the only place mCurrentUIState is written, so every state change also redraws
        // the layouts.
        mCurrentUIState = uiState
        refreshUI()
    }

    /**
     *  显示非WiFi对话框
     */
    private fun showNotUsingWiFiDialog() {
        val title = getString(R.string.wecast_note_title)
        val content = getString(R.string.wecast_not_wifi_tips)
        // Continue goes on to the capture-permission step. Cancel re-enables confirm, because
        // onClick disabled it before calling tryEnterCast.
        showAlertDialog(title, content, getString(R.string.wecast_continue_text), {
            setCapturePermission()
        }, getString(R.string.wecast_cancel_text), {
            mBtnConfirm?.isEnabled = true
        })
    }

    private fun refreshUI() {
        // The waiting state shows the PIN layout, closes the tips panel, and dismisses and drops
        // any choose-app dialog. Other states hide the keyboard right away and again
        // KEYBOARD_ACTION_DELAYED (200 ms) later.
        if (mCurrentUIState == UI_STATE_WAITING) {
            mLayoutInputPin?.visibility = View.VISIBLE
            mLayoutInRoom?.visibility = View.GONE
            mBtnClose?.visibility = View.VISIBLE
            mTvWelcome?.visibility = View.VISIBLE
            mLayoutFooter?.visibility = View.VISIBLE
            showTipsUI(false)
            mChooseAppDialog?.dismiss()
            mChooseAppDialog = null
        } else {
            mEtPinCode?.clearFocus()
            SoftInputUtils.hideSoftInput(this)
            mLayoutInputPin?.visibility = View.GONE
            mLayoutInRoom?.visibility = View.VISIBLE
            mBaseHandler?.postDelayed({
                mEtPinCode?.clearFocus()
                SoftInputUtils.hideSoftInput(this)
            },KEYBOARD_ACTION_DELAYED)
        }
        // The !! throws if the inflated layout has no layout_setting view. While that row is
        // visible, each refresh offers the first-time screen-out dialog, which shows at most once.
        if (findViewById<View>(R.id.layout_setting)!!.visibility == View.VISIBLE) {
            tryShowScreenOutSettingDialogFirst()
        }
    }

    /**
     * 显示功能按钮
     */
    private fun setFunctionBtnVisibility(isShow: Boolean) {
        // The button is shown only when both isShow and isWeCastApp are true. In every other case
        // it is set to GONE.
        if (isShow && WeCastInfo.instance.isWeCastApp){
            if (isShow && WeCastInfo.instance.isWeCastApp){
                mBtnFunction?.visibility = View.VISIBLE
            }
        }else{
            mBtnFunction?.visibility = View.GONE
        }
    }


    /**
     * 进入投屏过程中的提示
     */
    private fun showEnteringTips() {
        showLoading(getString(R.string.wecast_entering_cast))
    }

    /**
     * 关闭进入投屏过程中的提示
     */
    private fun hideEnteringTips() {
        hideLoading()
    }

    private fun dealExitOrDisconnect() {
        // Clears the tips flag, the tips panel and the in-room notice text after casting ends.
        mShowTipsFlag = false
        mSvTips?.visibility = View.GONE
        mTvNotice?.text = ""
    }

    private fun showNormalAlert(msg: String) {
        showAlert(WeCastAlert.AlertInfo(ALERT_TYPE_NORMAL, msg))
    }

    private fun hideNormalAlert() {
        hideAlert(ALERT_TYPE_NORMAL)
    }

    /**
     * true adds the abnormal-network alert to the in-room alert view; false removes that alert
     * type.
     */
    private fun showNetDisconnectedAlert(showDisconnected: Boolean) {
        if (showDisconnected) {
            val msgId = R.string.wecast_alert_abnormal_net_text
            showAlertInRoom(WeCastAlert.AlertInfo(ALERT_TYPE_NET_DISCONNECTED, getString(msgId)))
        } else {
            hideAlertInRoom(ALERT_TYPE_NET_DISCONNECTED)
        }
    }

    private fun showAlert(alertInfo: WeCastAlert.AlertInfo) {
        mWcaAlert?.addAlert(alertInfo)
    }

    private fun hideAlert(type: Int) {
        mWcaAlert?.removeAlert(type)
    }

    private fun showAlertInRoom(alertInfo: WeCastAlert.AlertInfo) {
        // While any in-room alert is present, tv_casting is set to INVISIBLE, which keeps its
        // layout space. It becomes VISIBLE again once no alert is left. hideAlertInRoom applies
        // the same rule after a removal.
        mWcaAlertInRoom?.addAlert(alertInfo)
        if (mWcaAlertInRoom?.hasAlerts() == true) {
            mTvCasting?.visibility = View.INVISIBLE
        } else {
            mTvCasting?.visibility = View.VISIBLE
        }
    }

    private fun hideAlertInRoom(type: Int) {
        mWcaAlertInRoom?.removeAlert(type)
        if (mWcaAlertInRoom?.hasAlerts() == true) {
            mTvCasting?.visibility = View.INVISIBLE
        } else {
            mTvCasting?.visibility = View.VISIBLE
        }
    }

    private fun setVersionAndEnv() {
        // Writes the version and environment label. Any exception is swallowed, so the label stays
        // as it was in the layout.
        try {
            findViewById<TextView>(R.id.tv_version_and_env)?.let { textView ->
                textView.text = CaptureAuthHelper.getVersionWithEnv()
            }
        } catch (e: Exception) {
        }
    }

    internal fun setBtnConfirmEnable(enabled: Boolean) {
        // For example, if input is incomplete (flag false) and enabled is true, the button stays
        // disabled. Callers can disable the button but can only enable it once input is complete.
        mBtnConfirm?.isEnabled = mInputCompleteFlag && enabled
    }

    private fun showChooseAppDialog() {
        // A new dialog is created on each call. refreshUI's waiting branch and onDestroy dismiss
        // it and set it to null.
        mChooseAppDialog = AppLaunchUtils.createChooseAppDialog(this)
        mChooseAppDialog?.show()
    }

    private fun showDiffSSIDWifiDialog(ssid: String) {
        val title = getString(R.string.wecast_note_title)
        // The format string gets the first entry of the allowed SSID list.
        val message = String.format(getString(R.string.wecast_connect_the_wifi_tips), ssid)
        showAlertDialog(title, message, getString(R.string.wecast_confirm_text), null, null, null)
    }

    private fun tryShowScreenOutSettingDialogFirst() {
        // Stores true before showing, so the dialog appears at most once per install and later
        // calls return early. If mMainSP is still null, the !! throws and the catch only logs it.
        try {
            if (mMainSP!!.getBoolean(KEY_SCREEN_OUT_ALERT_FIRST_SHOW, false)) {
                return
            }
            mMainSP!!.edit().putBoolean(KEY_SCREEN_OUT_ALERT_FIRST_SHOW, true).apply()
            EventReporter.reportEvent(510, 0, "")
            showScreenOutSettingDialog()
        } catch (e: Exception) {
            LogUtil.withTag(TAG).debug("tryShowScreenOutSettingDialogFirst e = $e")
        }
    }

    private fun showScreenOutSettingDialog() {
        EventReporter.reportEvent(508, 0, "")
        // Status 0 gives a plain confirm button that does nothing. Any other status gives a
        // go-to-settings button that opens the settings intent from mScreenOutSettingInfo.
        val btnText = if (mScreenOutSettingInfo.getStatus() == 0)
            getString(R.string.wecast_confirm_text) else getString(R.string.wecast_go_setting)
        val alertTitle = getString(R.string.wecast_note_title)
        showAlertDialog(alertTitle, mScreenOutSettingInfo.getMessage(), btnText, {
            if (mScreenOutSettingInfo.getStatus() != 0) {
                jumpScreenOutSetting()
            }
        }, getString(R.string.wecast_cancel_text), null)
    }

    private fun jumpScreenOutSetting() {
        // Throwable is caught, so a missing or failing settings intent only logs and the user
        // stays on this screen.
        try {
            EventReporter.reportEvent(509, 0, "")
            startActivity(mScreenOutSettingInfo.getSettingIntent())
        } catch (t: Throwable) {
            LogUtil.withTag(TAG).debug("jumpScreenOutSetting t = $t")
        }
    }

    /**
     * For example, native tips "A" with no diagnosis gives "A". Diagnosis "B" gives "A", then a
     * newline, the header line, a newline and "B".
     */
    private fun getSdkTips(): String {
        var sdkTips = ThreadUtil.getNetworkDiagnosisTips()
        if (sdkTips != "") {
            sdkTips = "\n======= NetWork Diagnosis Tips =======\n$sdkTips"
        }
        return mNativeTips + sdkTips
    }

    internal fun showTipsUI(show: Boolean) {
        mShowTipsFlag = show
        if (show) {
            // getSdkTips is evaluated twice here: once for the text and once for the visibility
            // check. The scroll view is shown only when the combined text is not empty. The DLNA
            // line is shown whenever tips are requested.
            mTvQualityTips?.text = getSdkTips()
            if (getSdkTips() != "") {
                mSvTips?.visibility = View.VISIBLE
            } else {
                mSvTips?.visibility = View.GONE
            }
            mTvDLNACheck?.visibility = View.VISIBLE
            mTvDLNACheck?.text = if (mDLNACheckRet) "ON" else "OFF"
        } else {
            mSvTips?.visibility = View.GONE
            mTvDLNACheck?.visibility = View.GONE
        }
    }

    /**
     * A hidden gesture on the in-room logo. The window starts at a tap that comes more than 4000
     * ms after mLastTapTimeMs. Each later tap inside that window adds one. For example, 11 taps
     * within 4 s of the first one reach mTapTimes 10 and open the tips. When the DLNA url is
     * known, TryShowTipsRunnable runs on a new thread.
     */
    private fun tryShowTips() {
        if (mShowTipsFlag) {
            showTipsUI(false)
            return
        }
        val currentTimeMs = System.currentTimeMillis()
        if (currentTimeMs - mLastTapTimeMs > 4000) {
            mLastTapTimeMs = currentTimeMs
            mTapTimes = 0
        } else {
            mTapTimes++
        }
        if (mTapTimes >= 10) {
            mLastTapTimeMs = 0L
            mTapTimes = 0
            if (mDlnaServerUrl != "") {
                Thread(TryShowTipsRunnable(this)).start()
            } else {
                showTipsUI(true)
            }
        }
    }

    /**
     * 显示投屏恢复提示框
     * @param show 是否显示
     * @param deviceName 设备名称
     * @param autoCloseTime 自动关闭的延时
     */
    private fun showRecoveryDialog(show: Boolean, deviceName: String, autoCloseTime: Long) {
        // When autoCloseTime is positive, a delayed task dismisses the dialog after that many
        // milliseconds and clears mIsRecover. Calling with show false only dismisses; it leaves
        // mIsRecover as it is.
        if (show) {
            if (mRecoveryDialog == null) {
                runOnUiThread(RecoveryDialogRunnable(this, deviceName))
            }
            if (!mRecoveryDialog!!.isShowing) {
                mRecoveryDialog?.show()
                if (mRecoveryDialog?.isShowing == true && autoCloseTime > 0) {
                    mBaseHandler?.postDelayed({
                        if (mRecoveryDialog != null && mRecoveryDialog!!.isShowing) {
                            LogUtil.withTag(TAG).verbose("auto close mRecoveryDialog success.")
                            mRecoveryDialog?.dismiss()
                            mIsRecover = false
                        }
                    }, autoCloseTime)
                }
            }
        } else {
            if (mRecoveryDialog != null && mRecoveryDialog!!.isShowing) {
                mRecoveryDialog?.dismiss()
            }
        }
    }

    internal fun recoveryCast(cancel: Boolean) {
        // 取消恢复时, 不需要提前弹录屏权限
        if (!cancel && !CaptureAuthHelper.hasAuthResult()) {
            setCapturePermission()
        } else {
            // Cancelling, or an already stored capture result, goes straight to native recovery
            // and ends the recovery mode.
            CloudSender.JniSenderHost.JniCalls.recoverCast(cancel)
            mIsRecover = false
        }
    }

    private fun registerScreenOffBroadCast() {
        try {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            // Reports only screen-off events that happen while in the in-room state. Screen-off in
            // the waiting state is ignored.
            mScreenOffReceiver = object: BroadcastReceiver(){
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null) {
                        val action = intent.action
                        if (Intent.ACTION_SCREEN_OFF == action &&
                            mCurrentUIState == UI_STATE_IN_ROOM) {
                            LogUtil.withTag(TAG).verbose("screenOffReceiver action = $action")
                            EventReporter.reportEvent(506, 0, "")
                        }
                    }
                }
            }
            registerReceiver(mScreenOffReceiver, filter)
        } catch (e: Exception) {
            LogUtil.withTag(TAG).debug("Exception: $e")
        }
    }

    private fun startSSDPJobService(ssdpRsp: String, googleCastRsp: String?, delay: Long) {
        if (mJobScheduler == null) {
            mJobScheduler = applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        }
        if (ssdpRsp != "" && ssdpRsp.contains("LOCATION:")) { // 从ssdp响应中获取DLNA Server url
            var start = ssdpRsp.indexOf("LOCATION:", 0)
            start += "LOCATION:".length
            val end = ssdpRsp.indexOf("\r\n", start)
            mDlnaServerUrl = ssdpRsp.substring(start, end).trim()
            LogUtil.withTag(TAG).verbose("DLNA desc url:$mDlnaServerUrl")
        }
        val extras = PersistableBundle()
        extras.putString("dlna_discovery_rsp", ssdpRsp)
        extras.putString("googlecast_discovery_rsp", googleCastRsp)
        // Every discovery job uses the same SSDP_JOB_ID. JobScheduler replaces a pending job with
        // the same id, so at most one is scheduled. The job is not persisted across reboot and
        // waits at least delay ms before running.
        val builder = JobInfo.Builder(SSDP_JOB_ID,
            ComponentName(applicationContext, SSDPDiscoveryJobService::class.java))
        builder.setMinimumLatency(delay)
        builder.setPersisted(false)
        builder.setExtras(extras)
        mJobScheduler?.schedule(builder.build())
    }

    private fun stopSSDPJobService() {
        try {
            // Exceptions are swallowed, so cancelling when no job exists, or before the scheduler
            // was created, has no effect.
            mJobScheduler?.cancel(SSDP_JOB_ID)
        } catch (e: Exception) {}
    }

    private fun restartSSDPJobService(ssdpRsp: String, googleCastRsp: String?, delay: Long) {
        // Cancel and reschedule, so the job restarts with the new SSDP and googlecast responses.
        stopSSDPJobService()
        startSSDPJobService(ssdpRsp, googleCastRsp, delay)
    }

    private fun setCapturePermission() {
        // Mirror mode copies the capture config and opens the system capture consent screen; the
        // answer arrives in onActivityResult with REQUEST_MEDIA_PROJECTION. Otherwise no capture
        // is needed, so this call enters or recovers directly and ends recovery mode.
        if (WeCastInfo.instance.usingMirror) {
            LogUtil.withTag(TAG).verbose("set capture permission.")
            CaptureAuthHelper.copyXcastConfigFromAssets(CppBridge.getAppContext())
            val captureManager =
                getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val intent = captureManager.createScreenCaptureIntent()
            startActivityForResult(intent, REQUEST_MEDIA_PROJECTION)
        } else {
            if (!mIsRecover) {
                enterCast()
            } else {
                CloudSender.JniSenderHost.JniCalls.recoverCast(false)
            }
            mIsRecover = false
        }
    }

    private fun registerNetworkStateBroadCast() {
        // The null check keeps it registered only once. The listener adds or removes the in-room
        // network alert as connectivity changes.
        if (mNetworkStateBroadCast == null) {
            mNetworkStateBroadCast = NetworkChangeReceiver()
            mNetworkStateBroadCast?.addOnNetWorkChangeListener(object: NetworkChangeReceiver.OnNetWorkChangeListener {
                override fun onNetDisconnected() {
                    showNetDisconnectedAlert(true)
                }

                override fun onNetConnected() {
                    hideAlertInRoom(ALERT_TYPE_NET_DISCONNECTED)
                }
            })
            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            registerReceiver(mNetworkStateBroadCast, filter)
        }
    }

    private fun showOrHideFunctionDialog() {
        // The dialog is built lazily, once, so the menu items and corp name are taken when it is
        // first opened. Later calls toggle it between shown and dismissed.
        if (mFunctionDialog == null) {
            mFunctionDialog = FunctionDialog(this, createFunctionInfo(),WeCastInfo.instance.corpName)
            mFunctionDialog?.setCancelable(true)
        }
        if (mFunctionDialog?.isShowing == true) {
            mFunctionDialog?.dismiss()
        } else {
            mFunctionDialog?.show()
        }
    }

    private fun changeCorp() {
        // Opens the bind-corp screen, loaded by class name, in change-corp mode and finishes this
        // screen. The menu is dismissed after finish is called.
        val intent = Intent(this, Class.forName("com.tencent.wecast.sender.cloud.app.activity.WeCastBindCorpActivity"))
        intent.putExtra("changeCrop", true)
        intent.putExtra("clickChangeCorp", true)
        startActivity(intent)
        finish()
        if (mFunctionDialog?.isShowing == true) {
            mFunctionDialog?.dismiss()
        }
    }

    private fun createFunctionInfo(): ArrayList<FunctionItemInfo> {
        // Items are added in this order: change corp (only in the app flag case), scan code, about
        // us, feedback. Each item that leaves the screen dismisses the menu.
        val functionItemInfoList = arrayListOf<FunctionItemInfo>()
        if (WeCastInfo.instance.isWeCastApp) {
            val changeCorp = FunctionItemInfo()
            changeCorp.clickFunc = {
                changeCorp()
            }
            changeCorp.title = getString(R.string.wecast_change_corp)
            functionItemInfoList.add(changeCorp)
        }

        val scanCode = FunctionItemInfo()
        // Scanning starts with a camera permission request. onRequestPermissionsResult opens the
        // scanner once the permission is granted.
        scanCode.clickFunc = {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
            if (mFunctionDialog?.isShowing == true) {
                mFunctionDialog?.dismiss()
            }
        }
        scanCode.title = getString(R.string.wecast_scan_code)

        functionItemInfoList.add(scanCode)

        val aboutUs = FunctionItemInfo()
        aboutUs.clickFunc = {
            val intent = Intent(this, CloudAboutUsActivity::class.java)
            startActivity(intent)
            if (mFunctionDialog?.isShowing == true) {
                mFunctionDialog?.dismiss()
            }
        }
        aboutUs.title = getString(R.string.wecast_about_us)
        functionItemInfoList.add(aboutUs)

        val feedback= FunctionItemInfo()
        feedback.clickFunc = {
            val intent = Intent(this, CloudWebViewActivity::class.java)
            intent.putExtra("title", getString(R.string.wecast_feedback))
            intent.putExtra("webUrl", "https://feedback.example/products/41782")
            startActivity(intent)
            if (mFunctionDialog?.isShowing == true) {
                mFunctionDialog?.dismiss()
            }
        }
        feedback.title = getString(R.string.wecast_feedback)
        functionItemInfoList.add(feedback)
        return functionItemInfoList
    }

    private fun startNotificationServer() {
        // Does nothing when casting notifications are turned off. The intent is created once and
        // reused until stopNotificationServer clears it.
        if (!WeCastInfo.instance.isUsingCastingNotification) return
        if (mNotificationServerIntent == null) {
           mNotificationServerIntent = Intent(this, NotificationService::class.java)
        }
        // Android 8.0以上版本使用startForegroundService
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mNotificationServerIntent)
        } else {
            startService(mNotificationServerIntent)
        }
    }

    private fun stopNotificationServer() {
        // Stops the service only if it was started through this field. Clearing the field makes
        // the next start build a fresh intent.
        if (mNotificationServerIntent != null) {
            stopService(mNotificationServerIntent)
            mNotificationServerIntent = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root view comes from the UI config manager. A null result finishes the activity
        // before any view lookup or registration happens.
        val rootView = WeCastUIConfigManager.getInstance().inflateLayout(
            WeCastUIConfigManager.ActivityLabel.SENDER_MAIN_1, applicationContext)
        if (rootView == null) {
            LogUtil.withTag(TAG).debug("rootView is null.")
            finish()
            return
        }
        WeCastUIConfigManager.getInstance().applyUiConfig(
            WeCastUIConfigManager.ActivityLabel.SENDER_MAIN_1, rootView)
        StatusBarHelper.setStatusBarColor(this, WeCastUIConfigManager.getInstance().
            getBackgroundColorOr(ContextCompat.getColor(applicationContext, R.color.wecast_colorPrimary1)))
        StatusBarHelper.setLightMode(this, true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(rootView)
        val bundle = intent.extras
        if (bundle != null) {
            // jump sets this flag before recreate, so the recreated screen shows the bind-success
            // dialog.
            val bindCorpSucJump = bundle.getBoolean(SHOW_BIND_CORP_SUCCESS, false)
            if (bindCorpSucJump) {
                showBindSuccessDialog()
            }
        }

        mLayoutInputPin = findViewById(R.id.layout_input_pin)
        mLayoutInRoom = findViewById(R.id.layout_in_room)

        mBtnClose = findViewById(R.id.btn_close)
        mBtnClose?.setOnClickListener(this)
        mTvWelcome = findViewById<View>(R.id.tv_welcome)
        mTvWelcome?.setOnClickListener(this)
        mImgBtnInRoomBack = findViewById(R.id.btn_in_room_close)
        mImgBtnInRoomBack?.setOnClickListener(this)
        if (WeCastInfo.instance.isWeCastApp) {
            mBtnClose?.visibility = View.GONE
        }

        mEtPinCode = findViewById(R.id.et_pin_code)
        mEtPinCode?.setInputListener(PinInputCompleteListener(this))
        // A PIN passed in through the intent is put into the field.
        if (bundle != null && bundle.containsKey(PASS_INPUT_PIN_CODE)) {
            val passInputPinCode = bundle.getString(PASS_INPUT_PIN_CODE)
            mEtPinCode?.setText(passInputPinCode)
        }
        mEtPinCode?.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
        mEtPinCode?.requestFocus()

        mBtnFunction = findViewById(R.id.btn_function)
        mBtnFunction?.setOnClickListener(this)
        setFunctionBtnVisibility(true)

        mWcaAlert = findViewById(R.id.wca_alert)
        mTvCasting = findViewById(R.id.tv_casting)
        mTvNotice = findViewById(R.id.tv_notice)
        mWcaAlertInRoom = findViewById(R.id.wca_alert_in_room)
        mBtnConfirm = findViewById(R.id.btn_confirm)
        mBtnConfirm?.setOnClickListener(this)
        mBtnConfirm?.isEnabled = false
        mBtnConfirmTxt = mBtnConfirm?.text.toString()
        mLayoutFooter = findViewById(R.id.iv_logo)
        mBtnChooseVideoApp = findViewById(R.id.btn_choose_video_app)
        mBtnChooseVideoApp?.setOnClickListener(this)
        mBtnExit = findViewById(R.id.btn_exit)
        mBtnExit?.setOnClickListener(this)

        mSvTips = findViewById(R.id.sv_tips)
        mTvQualityTips = findViewById(R.id.tv_quality_tips)
        mTvQualityTips?.setOnClickListener(this)
        mTvDLNACheck = findViewById(R.id.tv_dlna_check)

        findViewById<View>(R.id.iv_in_room_logo)?.setOnClickListener(this)
        findViewById<View>(R.id.layout_setting)?.setOnClickListener(this)

        // Receivers are registered here and released in onDestroy. The network receiver is used
        // only when not mirroring.
        registerScreenOffBroadCast()
        if (!WeCastInfo.instance.usingMirror) {
            registerNetworkStateBroadCast()
        }
        // Confirm starts enabled only if a network is available and the PIN input is already
        // complete.
        setBtnConfirmEnable(NetworkUtil.isNetworkAvailable(this))

        setVersionAndEnv()
        SoftInputUtils.addSoftInputListener(this, object: SoftInputUtils.SoftInputListener {
            override fun onSoftInputChanged(keyboardHeight: Int) {
                try {
                    // A keyboard taller than KEYBOARD_MIN_HEIGHT (200) hides the version label and
                    // switches the welcome and close-button top margins to their keyboard values.
                    // Any lookup or cast failure is swallowed.
                    findViewById<TextView>(R.id.tv_version_and_env)!!.visibility = if (keyboardHeight > KEYBOARD_MIN_HEIGHT) View.GONE
                    else View.VISIBLE
                    val textParams = mTvWelcome!!.layoutParams as RelativeLayout.LayoutParams
                    textParams.topMargin = if (keyboardHeight > KEYBOARD_MIN_HEIGHT) resources.getDimensionPixelSize(R.dimen.wecast_main_welcome_margin_top_with_keyboard) +
                            resources.getDimensionPixelSize(R.dimen.wecast_toolbar_height) else resources.getDimensionPixelSize(R.dimen.wecast_main_welcome_margin_top)
                    mTvWelcome?.layoutParams = textParams
                    val layoutParams = findViewById<ImageView>(R.id.btn_close)!!.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.topMargin = if (keyboardHeight > KEYBOARD_MIN_HEIGHT) resources.getDimensionPixelSize(R.dimen.wecast_main_btn_close_margin_top_with_keyboard) else resources.getDimensionPixelSize(R.dimen.wecast_main_btn_close_margin_top)
                } catch (e: Exception) {
                }
            }
        })
        // These two are assigned before the in-room branch below. setUIState calls refreshUI,
        // which can reach tryShowScreenOutSettingDialogFirst and the screen-out dialog.
        mScreenOutSettingInfo = ScreenOutSettingHelper.loadSettingInfo(this)
        mMainSP = getSharedPreferences(SENDER_MAIN_SP, Context.MODE_PRIVATE)

        // A screen created while a cast is already running opens directly in the in-room state. It
        // flags the network as abnormal when the network type name is "unknown".
        if (WeCastInfo.instance.isCasting) {
            setUIState(UI_STATE_IN_ROOM)
            val netType = NetworkUtil.getNetworkTypeName(baseContext)
            if ("unknown" == netType) {
                showAlertInRoom(WeCastAlert.AlertInfo(ALERT_TYPE_NET_DISCONNECTED,
                    getString(R.string.wecast_alert_abnormal_net_text)))
            }
        }

        // Registered last. EventBus delivers pending sticky events at registration, so their
        // handlers find every view and preference already set.
        EventBusHelper.register(this)
    }

    override fun onResume() {
        val weCastInfo = WeCastInfo.instance
        // CAST_STATE_READY is reported only on the first resume after isRunning was false. Later
        // resumes only keep isRunning true.
        if (!weCastInfo.isRunning) {
            weCastInfo.mStateChangeListener?.onChanged(WeCast.CAST_STATE_READY)
        }
        WeCastInfo.instance.isRunning = true
        super.onResume()
    }

    override fun finish() {
        super.finish()
        // The custom castingBackAnim exit animation is used only when leaving from the in-room
        // state. Otherwise both animations are 0.
        if (mCurrentUIState == UI_STATE_IN_ROOM) {
            overridePendingTransition(0, WeCastInfo.instance.castingBackAnim)
        } else {
            overridePendingTransition(0, 0)
        }
    }

    /**
     * isRunning stays true after destroy only while casting continues. CAST_STATE_CLOSED is
     * reported only when leaving from the waiting state.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        SoftInputUtils.hideSoftInput(this)
        SoftInputUtils.addSoftInputListener(this, null)
        mSuccessDialog?.dismiss()
        mChooseAppDialog?.dismiss()
        mChooseAppDialog = null
        mSuccessDialog = null
        WeCastInfo.instance.isRunning = WeCastInfo.instance.isCasting
        if (mCurrentUIState == UI_STATE_WAITING) {
            WeCastInfo.instance.mStateChangeListener?.onChanged(WeCast.CAST_STATE_CLOSED)
        }
        try {
            unregisterReceiver(mScreenOffReceiver)
        } catch (e: Exception) {}
        if (mNetworkStateBroadCast != null) {
            unregisterReceiver(mNetworkStateBroadCast)
        }
    }

    override fun onBackPressed() {
        LogUtil.keyPoint().verbose("Click back button, currentUIState = %d", mCurrentUIState)
        // In the waiting state, back shuts down the native sender and closes the screen. In the
        // in-room state, the cast is kept: the screen goes to the home launcher if it is the top
        // activity, otherwise it finishes.
        when (mCurrentUIState) {
            UI_STATE_WAITING -> {
                CloudSender.JniSenderHost.JniCalls.unInitSender()
                finish()
            }
            UI_STATE_IN_ROOM -> {
                if (ActivityChecker.isTopActivity(this)) {
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addCategory(Intent.CATEGORY_HOME)
                    startActivity(intent)
                } else {
                    finish()
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                CloudSender.JniSenderHost.JniCalls.unInitSender()
                finish()
            }
            R.id.iv_in_room_logo -> tryShowTips()
            R.id.tv_quality_tips -> showTipsUI(false)
            R.id.tv_welcome -> changeEnv()
            R.id.btn_confirm -> {
                // Disabled before tryEnterCast so a second tap cannot start another attempt. It is
                // re-enabled by the WiFi dialog's cancel, onActivityResult, EnterLoadingEvent with
                // isLoading false, and ShowErrorEvent.
                mBtnConfirm?.isEnabled = false
                tryEnterCast()
            }
            R.id.btn_choose_video_app -> showChooseAppDialog()
            R.id.btn_exit -> {
                // Ends the cast, returns to the PIN screen and reports CAST_STATE_READY, in that
                // order.
                exitCasting()
                setUIState(UI_STATE_WAITING)
                WeCastInfo.instance.mStateChangeListener?.onChanged(WeCast.CAST_STATE_READY)
            }
            R.id.layout_setting -> {
                EventReporter.reportEvent(507, 0, "")
                showScreenOutSettingDialog()
            }
            R.id.btn_in_room_close -> onBackPressed()
            R.id.btn_function -> {
                if (SoftInputUtils.isKeyboardShown(this)) {
                    SoftInputUtils.hideSoftInput(this)
                }
                showOrHideFunctionDialog()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the capture consent. On refusal, a toast is shown and, if recovering, native
        // recovery is cancelled. On consent, the result is stored and the call enters or recovers.
        // Either way recovery mode ends, and confirm is re-enabled through a post, still gated by
        // mInputCompleteFlag.
        if (requestCode ==  REQUEST_MEDIA_PROJECTION) {
            LogUtil.keyPoint().trace("Request screen capture permission: $resultCode")
            if ((resultCode != Activity.RESULT_OK)) {
                Toast.makeText(this, getString(R.string.wecast_screen_permission_failed), Toast.LENGTH_LONG).show()
                if (mIsRecover) {
                    CloudSender.JniSenderHost.JniCalls.recoverCast(true)
                }
            } else {
                CaptureAuthHelper.setAuthResult(resultCode, data)
                if (!mIsRecover) {
                    enterCast()
                } else {
                    CloudSender.JniSenderHost.JniCalls.recoverCast(false)
                }
            }
            mIsRecover = false
            mBaseHandler?.post { setBtnConfirmEnable(true) }
        } else if (requestCode == REQUEST_SCAN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val intent = Intent(this, CloudWebViewActivity::class.java)
                    if (!data.getStringExtra(SCAN_RESULT)!!.startsWith("http://") && !data.getStringExtra(SCAN_RESULT)!!.startsWith("https://")) {
                        intent.putExtra("textHtml",true);
                    }
                    intent.putExtra("title", getString(R.string.wecast_app_name))
                    intent.putExtra("webUrl", data.getStringExtra(SCAN_RESULT))
                    intent.putExtra("changeCrop", true)
                    startActivityForResult(intent, SCHEME_TO_WEBVIEW)
                    if (mFunctionDialog?.isShowing == true) {
                        mFunctionDialog?.dismiss()
                    }
                }
            }
        } else if (requestCode == SCHEME_TO_WEBVIEW) {
            // Only a result carrying both corpToken and tokenKey continues. The urls are set on
            // CorpAuthClient before the choose-corp request. A missing corpName makes the !!
            // throw.
            if (resultCode == Activity.RESULT_OK && data?.getStringExtra("corpToken") != null
                && data.getStringExtra("tokenKey") != null
            ) {
                val corpToken = data.getStringExtra("corpToken")
                val corpName = data.getStringExtra("corpName")
                val tokenKey = data.getStringExtra("tokenKey")
                val configCenterUrl = data.getStringExtra("configCenterUrl")
                val corpAuthUrl = data.getStringExtra("corpAuthUrl")
                CorpAuthClient.getInstance().setConfigCenterUrl(configCenterUrl)
                CorpAuthClient.getInstance().setCorpAuthUrl(corpAuthUrl)
                showLoading(getString(R.string.wecast_loading))
                requestChooseCorp(corpToken!!, tokenKey!!, corpName!!)
            }
        }
    }

    override fun jump() {
        // Recreating with this extra makes onCreate show the bind-success dialog.
        intent.putExtra(SHOW_BIND_CORP_SUCCESS,true)
        recreate()
    }

    override fun showFatalDialog(info: String?, message: String, retryFunc: () -> Unit) {
        // Nothing is shown while a fatal dialog or the loading dialog is already visible. Retry
        // shows loading and then runs retryFunc; exit shuts down the native sender and closes the
        // screen.
        if (mFatalDialog?.isShowing == true) {
            return
        }
        if (mLoadingDialog?.isShowing == true) {
            return
        }
        LogUtil.withTag(TAG).debug("showFatalDialog info = $info")

        val title = getString(R.string.wecast_failed_text)
        mFatalDialog = showAlertDialog(title, message, getString(R.string.wecast_retry_text), {
            showLoading(getString(R.string.wecast_loading))
            retryFunc()
        }, getString(R.string.wecast_exit_app), {
            CloudSender.JniSenderHost.JniCalls.unInitSender()
            finish()
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Rechecks the permission itself instead of reading grantResults. The scanner activity
            // is loaded by class name, so a failure to load it is only logged.
            val lacksCameraPermission = lacksPermission(baseContext, Manifest.permission.CAMERA)
            if (!lacksCameraPermission) {
               try {
                    val intent = Intent(this, Class.forName("com.google.zxing.client.android.activity.CaptureActivity"))
                    startActivityForResult(intent, REQUEST_SCAN_CODE)
                } catch (e: Exception) {
                   LogUtil.error(e, "start capture activity failed.")
               }
            } else {
                Toast.makeText(
                    this, String.format(getString(R.string.wecast_apply_permission_failed),
                        getString(R.string.wecast_camera_permission)), Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /* event callback */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEnterLoadingEvent(event: EnterLoadingEvent) {
        LogUtil.withTag(TAG).verbose("onEnterLoadingEvent isLoading = ${event.isLoading}")
        // false hides the entering indicator and re-enables confirm directly, without the
        // mInputCompleteFlag gate.
        if ( event.isLoading) {
            showEnteringTips()
        } else {
            hideEnteringTips()
            mBtnConfirm?.isEnabled = true
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    override fun onShowErrorEvent(event: ShowErrorEvent) {
        // A sticky subscriber, so an error posted before registration is still delivered. The
        // direct enable is then overridden by setBtnConfirmEnable. A nonzero code shows the
        // message and disables confirm. Code 0 clears both alerts and enables confirm if input is
        // complete. Removing the sticky event stops it from being delivered again to a recreated
        // screen.
        LogUtil.withTag(TAG).verbose("onShowErrorEvent errorCode = ${event.errorCode}")
        super.onShowErrorEvent(event)
        mBtnConfirm?.isEnabled = true
        if (event.errorCode != 0) {
            showNormalAlert(ErrorMessageUtils.getErrorMessage(baseContext, event.errorCode))
        } else {
            hideNormalAlert()
            hideAlertInRoom(ALERT_TYPE_NET_DISCONNECTED)
        }
        setBtnConfirmEnable(event.errorCode == 0)

        EventBusHelper.removeStickyEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPushToCastingEvent(event: PushToCastingEvent) {
        LogUtil.withTag(TAG).verbose("onPushToCastingEvent")
        // CAST_STATE_CASTING is reported only on the change from not casting. A repeated event
        // only resets the PIN field, the UI state and the notification service.
        if (!WeCastInfo.instance.isCasting) {
            WeCastInfo.instance.mStateChangeListener?.onChanged(WeCast.CAST_STATE_CASTING)
            WeCastInfo.instance.isCasting = true
        }
        mEtPinCode?.setText("")
        setUIState(UI_STATE_IN_ROOM)
        startNotificationServer()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onExitCastViewEvent(event: ExitCastViewEvent) {
        LogUtil.keyPoint().trace("Exit casting: ${event.exitCode}")
        // Exit code 80009 reports CAST_STATE_READY only if a cast was active. Every exit returns
        // to the PIN screen, stops discovery, clears tips, removes the sticky event and stops the
        // notification.
        mIsXCastPause = false
        setUIState(UI_STATE_WAITING)
        if (event.exitCode == 80009 && WeCastInfo.instance.isCasting) {
            WeCastInfo.instance.mStateChangeListener?.onChanged(WeCast.CAST_STATE_READY)
        }
        WeCastInfo.instance.isCasting = false
        stopSSDPJobService()
        dealExitOrDisconnect()
        EventBusHelper.removeStickyEvent(event)
        stopNotificationServer()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditFocusEvent(event: EditFocusEvent) {
        LogUtil.withTag(TAG).verbose("onEditFocusEvent")
        mEtPinCode?.requestFocus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearEditEvent(event: ClearEditEvent) {
        LogUtil.withTag(TAG).verbose("onClearEditEvent")
        mEtPinCode?.setText("")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetWorkStateTipsEvent(event: NetWorkStateTipsEvent) {
        LogUtil.withTag(TAG).verbose("onNetWorkStateTipsEvent isDisconnected = ${event.isDisconnected}")
        // Maps the event's flag directly to showing or hiding the in-room network alert.
        if (event.isDisconnected) {
            showNetDisconnectedAlert(true)
        } else {
            showNetDisconnectedAlert(false)
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateReceiverMemberEvent(event: ReceiverMemberEvent) {
        LogUtil.withTag(TAG).verbose("onUpdateReceiverMemberEvent memberListJsonStr = ${event.memberListJson}")
        // While casting, the notice shows the device_name of the last element in the member array;
        // an empty array gives "". Parse errors leave the notice as it was. The sticky event is
        // kept while casting, so a recreated screen gets it again; otherwise it is removed.
        if (WeCastInfo.instance.isCasting) {
            var deviceName = ""
            try {
                val receivers = GsonUtil.getGson().fromJson(event.memberListJson, JsonArray::class.java)
                for (jsonElement in receivers) {
                    deviceName = jsonElement.asJsonObject.get("device_name").asString
                }
                mTvNotice?.text = resources.getString(R.string.wecast_main_in_room_notice_text_1, deviceName)
            } catch (e: Exception) {}
        } else {
            EventBusHelper.removeStickyEvent(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMultiCastDiscoveryEvent(event: ProtocolSupportMessage) {
        // Stores the googlecast response in the companion object, so later restarts triggered by a
        // DLNA update reuse it. The job is scheduled with a 1 ms minimum delay.
        mGCastRsp =  event.googleCast
        startSSDPJobService(event.dlna, event.googleCast, 1)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onCanRecoverEvent(event: CanRecoverEvent) {
        LogUtil.keyPoint().verbose("Start recovery casting.")
        // Without reInvite, recovery starts at once: through the capture consent if no capture
        // result is stored, otherwise through native recovery.
        mIsRecover = true
        if (!event.reInvite) {
            LogUtil.keyPoint().verbose("onCanRecoverEvent: reInvite:${event.reInvite}")
            if (!CaptureAuthHelper.hasAuthResult()) {
                setCapturePermission()
            } else {
                CloudSender.JniSenderHost.JniCalls.recoverCast(false)
            }
        } else {
            val now = System.currentTimeMillis()
            val exitTime = event.lastExitTime
            val deltaTime = now - exitTime
            LogUtil.keyPoint().verbose("onCanRecoverEvent: reInvite:${event.reInvite}, " +
                "inviteeId:${event.inviteeId}, " +
                "inviteeDeviceName:${event.inviteeDeviceName}, " +
                "lastExitTime: ${event.lastExitTime}, " +
                "deltaTime:${(deltaTime / 1000)}s"
            )
            // With reInvite, the dialog appears only within 30 minutes of the last exit. For
            // example, an exit 10 minutes ago gives deltaTime 600000, and the dialog auto-closes
            // after 1800000 - 600000 = 1200000 ms. An older exit shows nothing and leaves
            // mIsRecover true.
            if (deltaTime <= AUTO_CLOSE_RECOVERY_DLG_TIME) {
                showRecoveryDialog(true, event.inviteeDeviceName, AUTO_CLOSE_RECOVERY_DLG_TIME - deltaTime)
            }
        }
        EventBusHelper.removeStickyEvent(event)
    }

    /**
     * Mirrors the pause state most recently reported by BoolMessage or a C2C pause message. Exits
     * and exitCasting reset it to false.
     */
    private var mIsXCastPause = false

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun onXCastPauseEvent(event: BoolMessage) {
        LogUtil.keyPoint().verbose("XCast pause state: ${event.paused}")
        // Records the pause state reported by the event without calling the native layer.
        mIsXCastPause = event.paused
    }

    /**
     * Set from the SSDP LOCATION header. When it is not empty, the hidden tips gesture runs
     * TryShowTipsRunnable instead of showing the tips directly.
     */
    internal var mDlnaServerUrl: String = ""

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun onC2CMessageEvent(event: C2CMessageEvent) {
        LogUtil.keyPoint().verbose("Handle C2C message: {dataType:${event.code}, data:${event.message}}")
        val c2cMessage = C2CMessageFactory.createMessage(event.code, event.message)
        when (c2cMessage) {
            is C2CPauseXCastMsg -> {
                // callJni is invoked only when the requested pause state differs from
                // mIsXCastPause, so a repeated message with the same state makes no call.
                if (c2cMessage.isPaused() != mIsXCastPause) {
                    mIsXCastPause = c2cMessage.isPaused()
                    LogUtil.withTag(TAG).verbose("pause xcast > $mIsXCastPause")
                    CppBridge.callJni("pauseXCast")
                }
            }
            is C2CPushUpdateMsg -> if (c2cMessage.getSource() == "dlna") {
                // A DLNA update restarts discovery with the new response and the stored googlecast
                // response. The delay argument is SSDP_JOB_ID converted to milliseconds.
                restartSSDPJobService(c2cMessage.getValue(), mGCastRsp, SSDP_JOB_ID.toLong())
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowTips(event: ShowTipsEvent) {
       mNativeTips = event.tips
        // The stored tips always update, but the panel is redrawn only while it is visible.
        if (mSvTips != null && mSvTips?.visibility == View.VISIBLE) {
            showTipsUI(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStopCast(event: CastStopEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowCantChangeCorp(event: ShowCantChangeCorpEvent) {
        showAlertDialog(getString(R.string.wecast_casting),
            getString(R.string.wecast_casting_cant_change_corp), getString(R.string.wecast_confirm_text),
            null, null, null)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRequestAuthCodeEvent(event: RequestAuthCodeEvent) {
        WeCastInfo.instance.corpId = event.corpId
        // On success, the native sender is rebuilt with the new auth code: cache cleared, shut
        // down, re-initialised, then login is called. The first initSender argument is 5 or 4
        // depending on isPrivateFlag.
        if (event.result == event.succeeded) {
            if (event.isDefault) {
                showBindSuccessDialog()
            }
            WeCastInfo.instance.authCode = event.authCode
            CloudSender.JniSenderHost.JniCalls.clearLocalCache()
            CloudSender.JniSenderHost.JniCalls.unInitSender()
            CloudSender.JniSenderHost.JniCalls.initSender(
                if (CorpAuthClient.getInstance().isPrivateFlag()) 5 else 4,
                54, event.corpId, event.authCode,
                WeCastConfigManager.getInstance().getLocaleIndex(), 1, CorpAuthClient.getInstance().getConfigCenterUrl(),
                WeCastInfo.instance.usingMirror)
            login()
        } else {
            hideLoading()
            // Error 30006 shows a not-found toast, removes the stored corpId and corpName
            // preferences, reloads the urls and goes to corp selection. Any other failure shows a
            // fatal dialog whose retry requests the auth code again.
            if (event.errCode != null && event.errCode == 30006) {
                Toast.makeText(baseContext, getString(R.string.wecast_corp_not_fount), Toast.LENGTH_SHORT).show()
                getSharedPreferences("corpId", Context.MODE_PRIVATE).edit().remove("corpId").apply()
                getSharedPreferences("corpName", Context.MODE_PRIVATE).edit().remove("corpName").apply()
                CorpAuthClient.getInstance().loadUrls()
                changeCorp()
            } else {
                showFatalDialog("Request AuthCode Failed", getString(R.string.wecast_start_cast_failed)) {
                    mFatalDialog?.dismiss()
                    CorpAuthClient.getInstance().requestAuthCode(WeCastInfo.instance.corpId, event.isPrivate)
                }
            }
        }
        EventBusHelper.removeStickyEvent(event)
    }

    companion object {
        private const val TAG = "CloudMainActivity1"

        private const val SCAN_RESULT    = "scan_result"

        /**
         * The request code for the capture consent screen, compared in onActivityResult.
         */
        private const val REQUEST_MEDIA_PROJECTION = 10002

        private const val REQUEST_SCAN_CODE = 10003

        /**
         * The two values mCurrentUIState takes. Any value other than UI_STATE_WAITING takes
         * refreshUI's in-room branch.
         */
        private const val UI_STATE_WAITING = 0

        private const val UI_STATE_IN_ROOM = 2

        /**
         * Keyboard height in pixels above which the soft-input listener switches to the keyboard
         * layout margins.
         */
        private const val KEYBOARD_MIN_HEIGHT = 200

        private const val KEYBOARD_ACTION_DELAYED : Long = 200

        /**
         * Keys passed to addAlert and removeAlert, so each alert type can be shown or removed on
         * its own.
         */
        private const val ALERT_TYPE_NORMAL = 0
        private const val ALERT_TYPE_NET_DISCONNECTED = 20

        private const val SENDER_MAIN_SP = "sender_main_sp"
        private const val KEY_SCREEN_OUT_ALERT_FIRST_SHOW = "key_screen_out_alert_first_show"
        /**
         * Kept in the companion object, so the value is shared by every instance and survives
         * recreate.
         */
        private var mGCastRsp: String? = null

        /**
         * The single JobScheduler id used to schedule, cancel and replace the discovery job.
         */
        private const val SSDP_JOB_ID = 1000

        private const val SCHEME_TO_WEBVIEW = 10004

        // 投屏恢复对话框的自动关闭时间
        private const val AUTO_CLOSE_RECOVERY_DLG_TIME = 30 * 60  * 1000L

        /**
         * A comma-separated list of allowed Wi-Fi SSIDs read by tryEnterCast. It is public and
         * mutable, and an empty string disables the check.
         */
        var mLimitedSsidComb: String = ""

        private const val CORP_ID = "CorpId"
        /**
         * The intent extra key set by jump and read in onCreate to show the bind-success dialog.
         */
        const val SHOW_BIND_CORP_SUCCESS = "showBindCorpSuccess"
        private var mDLNAServerUrl: String = ""

        private const val PASS_INPUT_PIN_CODE = "passInputPinCode"
    }
}
