/*
 * Runs the sender's main screen: the user types a pin code to start screen casting, then sees an
 * in-room view that lists the receiving devices and lets them add another cast or exit.
 * mCurrentUIState drives the screen: setUIState stores a UI_STATE_* value, runs that state's side
 * effects and calls refreshUI to switch between the pin-entry layout and the in-room layout.
 * Commands go to native code through CloudSender.JniSenderHost.JniCalls, and the outcomes come
 * back as EventBus events handled by the @Subscribe methods on the main thread. Several of those
 * events are sticky and are removed once handled. Starting or recovering a cast runs through
 * tryEnterCast or recoveryCast, then setCapturePermission, then onActivityResult, with mIsRecover
 * deciding whether the result leads to enterCast or to recoverCast.
 */
package com.tencent.wecast.sender.cloud.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonArray
import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.service.message.ReceiverMemberEvent
import com.tencent.wecast.service.message.AddCastFailedEvent
import com.tencent.wecast.service.message.AddCastSuccessEvent
import com.tencent.wecast.service.message.C2CMessageEvent
import com.tencent.wecast.service.message.CanRecoverEvent
import com.tencent.wecast.service.message.ClearEditEvent
import com.tencent.wecast.service.message.DisconnectPopupEvent
import com.tencent.wecast.service.message.EditFocusEvent
import com.tencent.wecast.service.message.EnterLoadingEvent
import com.tencent.wecast.service.message.ExitCastViewEvent
import com.tencent.wecast.service.message.NetWorkStateTipsEvent
import com.tencent.wecast.service.message.PushToCastingEvent
import com.tencent.wecast.service.message.RequestAuthCodeEvent
import com.tencent.wecast.service.message.ShowCantChangeCorpEvent
import com.tencent.wecast.service.message.ShowErrorEvent
import com.tencent.wecast.service.message.ShowTipsEvent
import com.tencent.wecast.service.message.CastStopEvent
import com.tencent.wecast.service.message.StreamReconnectEvent
import com.tencent.wecast.c2c.C2CMessageFactory
import com.tencent.wecast.c2c.C2CPauseXCastMsg
import com.tencent.wecast.jni.CppBridge
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.WeCast
import com.tencent.wecast.sender.cloud.adapter.MemberListAdapter
import com.tencent.wecast.sender.cloud.bean.FunctionItemInfo
import com.tencent.wecast.sender.cloud.bean.MemberInfo
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.ActivityChecker
import com.tencent.wecast.sender.cloud.corpauth.CloudSender
import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient
import com.tencent.wecast.sender.cloud.corpauth.ErrorMessageUtils
import com.tencent.wecast.sender.cloud.corpauth.ScreenOutSettingHelper
import com.tencent.wecast.sender.cloud.corpauth.SoftInputUtils
import com.tencent.wecast.sender.cloud.corpauth.StatusBarHelper
import com.tencent.wecast.sender.cloud.service.NotificationService
import com.tencent.wecast.sender.cloud.widget.FunctionDialog
import com.tencent.wecast.sender.cloud.widget.PinCodeEditText
import com.tencent.wecast.sender.cloud.widget.WeCastAlert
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
 * Relies on members inherited from CloudLoginActivity: mBaseHandler, mLoadingDialog, mFatalDialog,
 * showLoading, hideLoading, showAlertDialog, login, changeEnv and onShowErrorEvent. Implements
 * View.OnClickListener so that a single onClick dispatches every clickable view by id.
 */
class CloudMainActivity2 : CloudLoginActivity(), View.OnClickListener {

    /**
     * Holds one of the UI_STATE_* constants from the companion object. Only setUIState writes it.
     * refreshUI, onBackPressed, onClick, finish, onDestroy and the screen-off receiver all branch
     * on its value.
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
    private var mLayoutFooter: ViewGroup? = null
    private var mWcaAlert: WeCastAlert? = null
    private var mWcaAlertInRoom: WeCastAlert? = null
    private var mTvCasting: View? = null
    private var mTvNotice: TextView? = null
    private var mBtnExit: Button? = null
    private var mLayoutAdd: View? = null
    private var mLvUserList: ListView? = null
    private var mImgBtnInRoomBack: ImageButton? = null
    private var mBtnFunction: ImageView? = null
    private var mSvTips: ScrollView? = null
    private var mTvQualityTips: TextView? = null

    /**
     * Latest tips text pushed by ShowTipsEvent; getSdkTips places it above the network diagnosis
     * section.
     */
    private var mNativeTips: String = ""
    /**
     * True while the hidden diagnosis panel mSvTips is shown. tryShowTips reads it to decide
     * between hiding the panel and counting taps.
     */
    private var mShowTipsFlag: Boolean = false
    /**
     * Start time of the current tap window and the number of taps after the first one; tryShowTips
     * resets both after the window expires or once the panel opens.
     */
    private var mLastTapTimeMs = 0L
    private var mTapTimes = 0

    private var mUserListAdapter: MemberListAdapter? = null
    /**
     * Set from outside this class, since it is internal. setBtnConfirmEnable combines it with the
     * network state, so the confirm button stays disabled until this flag is true.
     */
    internal var mInputCompleteFlag = false

    /**
     * Assigned in onCreate from ScreenOutSettingHelper. showScreenOutSettingDialog reads it, so
     * calling that method before onCreate reaches this assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mScreenOutSettingInfo: ScreenOutSettingHelper.SettingInfo
    private var mMainSP: SharedPreferences? = null

    /**
     * Last keyboard height reported by the SoftInputUtils listener, reset to 0 in onDestroy.
     * refreshUI treats any value above KEYBOARD_MIN_HEIGHT as an open keyboard and compacts the
     * pin-entry layout.
     */
    private var mSoftInputHeight = 0

    /**
     * Set to true by onCanRecoverEvent. While it is true, a granted capture permission leads to
     * recoverCast(false) instead of enterCast. exitCast, onExitCastViewEvent,
     * setCapturePermission, onActivityResult and the recovery dialog's timeout all clear it.
     */
    private var mIsRecover = false
    private var mScreenOffReceiver: BroadcastReceiver? = null

    private var disconnectDialog: AlertDialog? = null

    private var mFunctionDialog: FunctionDialog? = null

    /**
     * Clears the normal alert after a failed add. onAddCastFailedEvent removes it before posting
     * it again, so at most one copy is pending at a time.
     */
    private var mAddCastErrorRunnable = Runnable { hideAlert(ALERT_TYPE_NORMAL) }
    private var mRecoveryDialog: AlertDialog? = null
    private var mScreenOutDialog: AlertDialog? = null

    private var mNotificationServerIntent: Intent? = null

    private var mBindCorpDialog: Dialog? = null

    /**
     * Dismisses the recovery dialog if it is still showing. Unlike the timeout posted in
     * showRecoveryDialog, it leaves mIsRecover unchanged. setUIState removes it from mBaseHandler
     * when entering the in-room state.
     */
    private val mAutoCloseRecoveryRunnable = Runnable {
        LogUtil.withTag(TAG).verbose("auto close mRecoveryDialog after 30 min.")
        if (mRecoveryDialog?.isShowing == true) {
            LogUtil.withTag(TAG).verbose("auto close mRecoveryDialog success.")
            mRecoveryDialog?.dismiss()
        }
    }

    /**
     * Builds the non-cancelable dialog only on first use and reuses it afterwards. Each call posts
     * its own dismiss 2000 ms later, so two calls close the shared dialog at the first deadline.
     * If mBaseHandler is null, nothing dismisses it.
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
     * Passes this activity and the same token, key and corp name to ChooseCorpListener2, so the
     * listener can call back into members such as startBindCorpActivity.
     */
    internal fun requestChooseCorp(token: String, key: String, corpName: String) {
        CorpAuthClient.getInstance().requestChooseCorp(baseContext, token, key, ChooseCorpListener2(this, token, key, corpName))
    }

    /**
     * Loads the bind-corp activity class by name, so Class.forName throws ClassNotFoundException
     * here if that class is absent, and nothing in this method catches it. Passes the token,
     * signature, key, corp name and id as extras, then finishes this activity.
     */
    internal fun startBindCorpActivity(token: String, signature: String, corpName: String, key: String, corpId: String) {
        val bindCorpActivityClass = Class.forName("com.tencent.wecast.sender.cloud.app.activity.WeCastBindCorpActivity")
        val intentBindCorp = Intent(this, bindCorpActivityClass)
        intentBindCorp.putExtra("changeCrop", true)
        intentBindCorp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intentBindCorp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intentBindCorp.putExtra("corpName", corpName)
        intentBindCorp.putExtra("corpToken", token)
        intentBindCorp.putExtra("tokenSign", signature)
        intentBindCorp.putExtra("tokenKey", key)
        intentBindCorp.putExtra("alreadySetUrl", true)
        intentBindCorp.putExtra("corpId", corpId)
        startActivity(intentBindCorp)
        finish()
    }

    /**
     * True only for PERMISSION_DENIED; every other result from checkSelfPermission counts as
     * granted.
     */
    private fun lacksPermission(context: Context, permissionName: String): Boolean {
        return PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(context, permissionName)
    }

    /**
     * Shows the "adding" loading text (isApply = false) and sends the current pin to native code.
     * The outcome arrives as AddCastSuccessEvent or AddCastFailedEvent.
     */
    private fun addCast() {
        showEnteringTips(false)
        CloudSender.JniSenderHost.JniCalls.addCast(mEtPinCode?.getPinCode().toString())
        LogUtil.keyPoint().verbose("Add another cast: ${mEtPinCode?.getPinCode()}")
    }

    /**
     * Both conditions must hold. For example, a complete pin with no network leaves the button
     * disabled, and a restored network with an incomplete pin also leaves it disabled.
     */
    internal fun setBtnConfirmEnable(isNetWorkConnected: Boolean) {
        mBtnConfirm?.isEnabled = mInputCompleteFlag && isNetWorkConnected
    }

    /**
     * Any exception from the lookup or from CaptureAuthHelper is swallowed, leaving the label's
     * text unchanged.
     */
    private fun setVersionAndEnv() {
        try {
            findViewById<TextView>(R.id.tv_version_and_env)?.text = CaptureAuthHelper.getVersionWithEnv()
        } catch (e: Exception) {
        }
    }

    /**
     * Off Wi-Fi, the user must confirm in a dialog first. Both the direct path and the dialog's
     * continue button end in setCapturePermission.
     */
    private fun tryEnterCast() {
        if (!NetworkUtil.isWifiConnected(applicationContext)) {
            showNotUsingWiFiDialog()
        } else {
            setCapturePermission()
        }
    }

    /**
     * Empties the shared member list before entering, so receivers from an earlier session are not
     * shown until ReceiverMemberEvent refills it. The result is reported back through events such
     * as EnterLoadingEvent and PushToCastingEvent.
     */
    private fun enterCast() {
        userInfoList.clear()
        CloudSender.JniSenderHost.JniCalls.enterCast(mEtPinCode?.getPinCode().toString())
        LogUtil.keyPoint().verbose("Enter cast: ${mEtPinCode?.getPinCode()}")
    }

    /**
     * Tells native code to exit and resets the local pause, recovery and casting flags. It leaves
     * the UI state untouched, so callers such as the exit button follow it with setUIState.
     */
    private fun exitCast() {
        userInfoList.clear()
        CloudSender.JniSenderHost.JniCalls.exitCast(0)
        mIsXCastPause = false
        mIsRecover = false
        WeCastInfo.instance.isCasting = false
    }

    /**
     * Cancelling is sent straight to native code. Resuming needs a stored capture result. Without
     * one, mIsRecover stays true and setCapturePermission asks again, so the later
     * onActivityResult calls recoverCast(false).
     */
    private fun recoveryCast(isCancel: Boolean) {
        if (isCancel || CaptureAuthHelper.hasAuthResult()) {
            CloudSender.JniSenderHost.JniCalls.recoverCast(isCancel)
            mIsRecover = false
        } else {
            setCapturePermission()
        }
    }

    /**
     * The order matters: store the state, refresh the member list, run the per-state side effects,
     * then refreshUI. For example, entering UI_STATE_ADDING hides the function button, posts the
     * pin focus and keyboard request, and only then makes the pin layout visible.
     */
    private fun setUIState(state: Int) {
        mCurrentUIState = state
        notifyUserChange()
        if (mCurrentUIState == UI_STATE_WAITING) {
            setFunctionBtnVisibility(true)
            showDisconnectDialog(false)
        }
        if (mCurrentUIState == UI_STATE_IN_ROOM) {
            hideAlert(ALERT_TYPE_NORMAL)
            if (SoftInputUtils.isKeyboardShown(this)) {
                SoftInputUtils.hideSoftInput(this)
            }
            mBaseHandler?.removeCallbacks(mAutoCloseRecoveryRunnable)
        }
        if (mCurrentUIState == UI_STATE_ADDING) {
            setFunctionBtnVisibility(false)
            // Delayed by KEYBOARD_ACTION_DELAYED (200 ms), so the request runs after the refreshUI
            // call below has made the pin layout visible.
            mBaseHandler?.postDelayed({
                mEtPinCode?.requestFocus()
                mEtPinCode?.let {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(mEtPinCode, InputMethodManager.SHOW_IMPLICIT)
                }
            }, KEYBOARD_ACTION_DELAYED)
        }
        refreshUI()
    }

    /**
     * Waiting, entering, exiting and adding all use the pin-entry layout; any other state uses the
     * in-room layout. A keyboard taller than KEYBOARD_MIN_HEIGHT hides the version label and
     * footer and moves the welcome text down by the keyboard margin plus the toolbar height.
     */
    private fun refreshUI() {
        if (mCurrentUIState == UI_STATE_WAITING || mCurrentUIState == UI_STATE_ENTERING || mCurrentUIState == UI_STATE_EXITING || mCurrentUIState == UI_STATE_ADDING) {
            mLayoutInputPin?.visibility = View.VISIBLE
            mLayoutInRoom?.visibility = View.GONE
            findViewById<View>(R.id.tv_version_and_env)!!.visibility = if (mSoftInputHeight > KEYBOARD_MIN_HEIGHT) {
                View.GONE
            } else {
                View.VISIBLE
            }
            var params = mTvWelcome?.layoutParams as RelativeLayout.LayoutParams?
            params?.topMargin = if (mSoftInputHeight > KEYBOARD_MIN_HEIGHT) {
                resources.getDimensionPixelSize(R.dimen.wecast_main_welcome_margin_top_with_keyboard) +
                        resources.getDimensionPixelSize(R.dimen.wecast_toolbar_height)
            } else {
                resources.getDimensionPixelSize(R.dimen.wecast_main_welcome_margin_top)
            }
            mTvWelcome?.layoutParams = params
            params = mBtnClose?.layoutParams as RelativeLayout.LayoutParams?
            if (WeCastInfo.instance.isWeCastApp && mCurrentUIState != UI_STATE_ADDING) {
                mBtnClose?.visibility = View.GONE
            } else {
                mBtnClose?.visibility = View.VISIBLE
            }
            if (mCurrentUIState == UI_STATE_ADDING) {
                params?.topMargin = resources.getDimensionPixelSize(R.dimen.wecast_main_btn_close_margin_top)
            } else {
                params?.topMargin = if (mSoftInputHeight > KEYBOARD_MIN_HEIGHT) {
                    resources.getDimensionPixelSize(R.dimen.wecast_main_btn_close_margin_top_with_keyboard)
                } else {
                    resources.getDimensionPixelSize(R.dimen.wecast_main_btn_close_margin_top)
                }
            }
            if (mCurrentUIState == UI_STATE_ADDING) {
                mLayoutFooter?.visibility = View.GONE
            } else {
                mLayoutFooter?.visibility = if (mSoftInputHeight > KEYBOARD_MIN_HEIGHT) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        } else {
            // Focus and keyboard are cleared now and again 200 ms later, in case either comes back
            // right after the switch, for example from the pending focus runnable that setUIState
            // posts when entering the adding state.
            mEtPinCode?.clearFocus()
            SoftInputUtils.hideSoftInput(this)
            mLayoutInputPin?.visibility = View.GONE
            mLayoutInRoom?.visibility = View.VISIBLE
            mBaseHandler?.postDelayed({
                mEtPinCode?.clearFocus()
                SoftInputUtils.hideSoftInput(this@CloudMainActivity2)
            }, KEYBOARD_ACTION_DELAYED)
            // The `!!` throws if the layout has no layout_setting view. When the view is visible,
            // the first entry into the room offers the screen-out setting dialog once.
            val layoutSetting = findViewById<View>(R.id.layout_setting)
            if (layoutSetting!!.visibility == View.VISIBLE) {
                tryShowScreenOutSettingDialogFirst()
            }
        }
    }

    /**
     * The button is shown only when show is true and the app runs in app mode; every other
     * combination hides it.
     */
    private fun setFunctionBtnVisibility(show: Boolean) {
        if (show && WeCastInfo.instance.isWeCastApp) {
            if (show && WeCastInfo.instance.isWeCastApp && mBtnFunction != null) {
                mBtnFunction?.visibility = View.VISIBLE
            }
        } else {
            mBtnFunction?.visibility = View.GONE
        }
    }

    /**
     * true selects the "entering" text used when joining a cast; false selects the "adding" text
     * used by addCast.
     */
    private fun showEnteringTips(isApply: Boolean) {
        val text = if (isApply) {
            getString(R.string.wecast_entering_cast)
        } else {
            getString(R.string.wecast_adding_cast)
        }
        showLoading(text)
    }

    private fun hideEnteringTips() {
        hideLoading()
    }

    private fun showNormalAlert(text: String) {
        val alertInfo = WeCastAlert.AlertInfo(ALERT_TYPE_NORMAL, text)
        showAlert(alertInfo)
    }

    private fun hideNormalAlert() {
        hideAlert(ALERT_TYPE_NORMAL)
    }

    /**
     * Network-loss alerts go to the in-room alert view, not to the pin-screen alert view.
     */
    private fun showNetDisconnectedAlert(show: Boolean) {
        if (show) {
            val text = getString(R.string.wecast_alert_abnormal_net_text)
            val alertInfo = WeCastAlert.AlertInfo(ALERT_TYPE_NET_DISCONNECTED, text)
            showAlertInRoom(alertInfo)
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

    /**
     * The casting label is set INVISIBLE, which keeps its layout space, whenever any in-room alert
     * remains, and visible again once none remain.
     */
    private fun showAlertInRoom(alertInfo: WeCastAlert.AlertInfo) {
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

    /**
     * Closes the diagnosis panel and clears its flag when a cast ends.
     */
    private fun dealExitOrDisconnect() {
        mShowTipsFlag = false
        mSvTips?.visibility = View.GONE
    }

    private fun notifyUserChange() {
        mUserListAdapter?.notifyDataSetChanged()
    }

    /**
     * In mirror mode, copies the capture config from assets and opens the system screen-capture
     * consent screen, whose answer arrives in onActivityResult. Otherwise it enters or recovers
     * right away, depending on mIsRecover, and clears that flag.
     */
    private fun setCapturePermission() {
        if (WeCastInfo.instance.usingMirror) {
            CaptureAuthHelper.copyXcastConfigFromAssets(CppBridge.getAppContext())
            val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(mgr.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION)
        } else {
            if (!mIsRecover) {
                enterCast()
            } else {
                CloudSender.JniSenderHost.JniCalls.recoverCast(false)
            }
            mIsRecover = false
        }
    }

    /**
     * Not cancelable, so the user must pick a button. Continue goes on to the permission step.
     * Cancel re-enables the confirm button that onClick disabled.
     */
    private fun showNotUsingWiFiDialog() {
        val wifiTipsDialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.wecast_not_wifi_tips))
            .setPositiveButton(getString(R.string.wecast_continue_text)) { _, _ ->
                setCapturePermission()
            }.setNegativeButton(getString(R.string.wecast_cancel_text)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                mBtnConfirm?.setEnabled(true)
            }.setCancelable(false)
            .create()
        wifiTipsDialog.show()
        wifiTipsDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.wecast_common_font_color_1))
        wifiTipsDialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.wecast_lock_screen_bg_blue_color))
    }

    /**
     * Each show builds a new dialog and keeps only the newest one in disconnectDialog. A hide call
     * dismisses that dialog only if it is showing.
     */
    private fun showDisconnectDialog(show: Boolean) {
        if (show) {
            disconnectDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.wecast_net_not_available))
                .setMessage(getString(R.string.wecast_check_net_tips))
                .setPositiveButton(getString(R.string.wecast_confirm_text)) { _, _ ->
                    disconnectDialog?.dismiss()
                }.setCancelable(false)
                .create()
            disconnectDialog?.show()
            disconnectDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.wecast_common_font_color_1))
        } else if (disconnectDialog?.isShowing == true) {
            disconnectDialog?.dismiss()
        }
    }

    /**
     * Built once and reused. The message is refreshed with the device name each time the dialog is
     * shown, and a call made while it is already showing does nothing. Reconnect calls
     * recoveryCast(false); Close calls recoveryCast(true).
     */
    private fun showRecoveryDialog(show: Boolean, inviteeDeviceName: String, delayMillis: Long) {
        if (show) {
            if (mRecoveryDialog == null) {
                mRecoveryDialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.wecast_reconnect_device))
                    .setPositiveButton(getString(R.string.wecast_reconnect_text)) { dialog, _ ->
                    LogUtil.keyPoint().verbose("do recovery by user click.")
                    recoveryCast(false)
                    dialog.dismiss()
                }.setNegativeButton(getString(R.string.wecast_close_text)) { dialog, _ ->
                    LogUtil.keyPoint().verbose("cancel recovery by user click.")
                    recoveryCast(true)
                    dialog.dismiss()
                }.setCancelable(false)
                    .create()
            }
            if (mRecoveryDialog?.isShowing == false) {
                // The string resource is formatted with the device name and parsed as HTML. API 24
                // and newer use FROM_HTML_MODE_LEGACY; older versions use the single-argument
                // overload.
                val msg = String.format(getString(R.string.wecast_detected_disconnect_tips), inviteeDeviceName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mRecoveryDialog?.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY))
                } else {
                    mRecoveryDialog?.setMessage(Html.fromHtml(msg))
                }
                mRecoveryDialog?.show()
                mRecoveryDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.wecast_lock_screen_bg_blue_color))
                mRecoveryDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.wecast_common_font_color_1))
                // A positive delayMillis schedules a dismiss that also clears mIsRecover. For
                // example, delayMillis = 1,200,000 closes the dialog 20 minutes later if the user
                // has not answered; zero or a negative value schedules nothing.
                if (mRecoveryDialog?.isShowing == true && delayMillis > 0) {
                    mBaseHandler?.postDelayed({
                        if (mRecoveryDialog != null) {
                            if (mRecoveryDialog?.isShowing == true) {
                                LogUtil.withTag(TAG).verbose("auto close mRecoveryDialog success.")
                                mRecoveryDialog?.dismiss()
                                mIsRecover = false
                            }
                        }
                    }, delayMillis)
                }
            }
        } else if (mRecoveryDialog?.isShowing == true) {
            mRecoveryDialog?.dismiss()
        }
    }

    /**
     * The flag is written before the dialog is shown, so the dialog appears at most once per
     * stored preferences, even if showing it fails. If mMainSP is still null, the `!!` throws and
     * the catch logs the exception.
     */
    private fun tryShowScreenOutSettingDialogFirst() {
        try {
            if (!mMainSP!!.getBoolean(KEY_SCREEN_OUT_ALERT_FIRST_SHOW, false)) {
                mMainSP!!.edit().putBoolean(KEY_SCREEN_OUT_ALERT_FIRST_SHOW, true).apply()
                EventReporter.reportEvent(510, 0, "")
                showScreenOutSettingDialog()
            }
        } catch (e: Exception) {
            LogUtil.withTag(TAG).debug("tryShowScreenOutSettingDialogFirst e = $e")
        }
    }

    /**
     * The dialog is created once, with its items and the corp name captured at that moment. Later
     * calls only toggle it between shown and dismissed.
     */
    private fun showOrHideFunctionDialog() {
        if (mFunctionDialog == null) {
            mFunctionDialog = FunctionDialog(this, createFunctionInfo(), WeCastInfo.instance.corpName)
            mFunctionDialog?.setCancelable(true)
        }
        if (mFunctionDialog?.isShowing == true) {
            mFunctionDialog?.dismiss()
        } else {
            mFunctionDialog?.show()
        }
    }

    /**
     * Opens the bind-corp screen with both change flags set and finishes this activity. The
     * dismiss below still runs, because finish only schedules the destruction.
     */
    private fun changeCorp() {
        val bindCorpActivityClass = Class.forName("com.tencent.wecast.sender.cloud.app.activity.WeCastBindCorpActivity")
        val intentBindCorp = Intent(this, bindCorpActivityClass)
        intentBindCorp.putExtra("changeCrop", true)
        intentBindCorp.putExtra("clickChangeCorp", true)
        startActivity(intentBindCorp)
        finish()
        if (mFunctionDialog?.isShowing == true) {
            mFunctionDialog?.dismiss()
        }
    }

    /**
     * Builds the items in this order: change corp (app mode only), scan code, about us and
     * feedback, so the list holds four items in app mode and three otherwise. The scan item
     * requests the camera permission, and onRequestPermissionsResult continues from there.
     */
    private fun createFunctionInfo(): ArrayList<FunctionItemInfo> {
        val list = ArrayList<FunctionItemInfo>()
        if (WeCastInfo.instance.isWeCastApp) {
            var item = FunctionItemInfo()
            item.clickFunc = {
                changeCorp()
            }
            item.title = getString(R.string.wecast_change_corp)
            list.add(item)
        }
        var item: FunctionItemInfo? = FunctionItemInfo()
        item?.clickFunc = {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
            if (mFunctionDialog?.isShowing == true) {
                mFunctionDialog?.dismiss()
            }
        }
        item?.title = getString(R.string.wecast_scan_code)
        list.add(item!!)
        item = FunctionItemInfo()
        item.clickFunc = {
            val intent = Intent(this, CloudAboutUsActivity::class.java)
            startActivity(intent)
            if (mFunctionDialog?.isShowing == true) {
                mFunctionDialog?.dismiss()
            }
        }
        item.title = getString(R.string.wecast_about_us)
        list.add(item)
        item = FunctionItemInfo()
        item.clickFunc = {
            val intent = Intent(this, CloudWebViewActivity::class.java)
            intent.putExtra("title", getString(R.string.wecast_feedback))
            intent.putExtra("webUrl", "https://support.example/products/41782")
            startActivity(intent)
            if (mFunctionDialog?.isShowing == true) {
                mFunctionDialog?.dismiss()
            }
        }
        item.title = getString(R.string.wecast_feedback)
        list.add(item)
       return list
    }

    /**
     * Built once, with the message and positive text taken from mScreenOutSettingInfo. A status of
     * 0 makes the positive button close only; any other status turns it into a button that opens
     * the system setting.
     */
    private fun showScreenOutSettingDialog() {
        EventReporter.reportEvent(508, 0,"")
        if (mScreenOutDialog == null) {
            mScreenOutDialog = AlertDialog.Builder(this)
                .setMessage(mScreenOutSettingInfo.getMessage())
                .setPositiveButton(
                    if (mScreenOutSettingInfo.getStatus() == 0) {
                        getText(R.string.wecast_confirm_text)
                    } else {
                        getString(R.string.wecast_go_setting)
                    }
                ) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    if (mScreenOutSettingInfo.getStatus() != 0) {
                        jumpScreenOutSetting()
                    }
                }.setNegativeButton(getText(R.string.wecast_cancel_text), ScreenOutSettingDismissListener)
                .setCancelable(true)
                .create()
        }
        // Colors are applied after show() because AlertDialog creates its buttons when it is
        // shown; getButton returns null before that, which the safe calls tolerate.
        mScreenOutDialog?.show()
        mScreenOutDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.wecast_lock_screen_bg_blue_color
            )
        )
        mScreenOutDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.wecast_lock_screen_bg_blue_color
            )
        )
    }

    /**
     * Catches Throwable, so a failed startActivity, for example when no activity handles the
     * intent, is only logged.
     */
    private fun jumpScreenOutSetting() {
        try {
            EventReporter.reportEvent(509, 0, "")
            startActivity(mScreenOutSettingInfo.getSettingIntent())
        } catch (t: Throwable) {
            LogUtil.withTag(TAG).debug("jumpScreenOutSetting t = $t")
        }
    }


    /**
     * The result has the native tips first, then a fixed header line, then the text from
     * ThreadUtil.getNetworkDiagnosisTips().
     */
    private fun getSdkTips(): String {
        return "$mNativeTips\n" +
                "======= NetWork Diagnosis Tips =======\n" +
                ThreadUtil.getNetworkDiagnosisTips()
    }

    /**
     * Text is regenerated only when showing, so an open panel displays the tips as they were when
     * it opened or was last refreshed by onShowTips.
     */
    private fun showTipsUI(showFlag: Boolean) {
        mShowTipsFlag = showFlag
        if (showFlag) {
            mTvQualityTips?.text = getSdkTips()
        }
        mSvTips?.visibility = if (showFlag) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    // Five taps within three seconds of the first one show the diagnosis tips
    private fun tryShowTips() {
        // While the panel is open, one tap closes it. Otherwise, taps at 0, 0.5, 1, 1.5 and 2 s
        // count 0 to 4 and open the panel. A tap more than 3000 ms after the window's first tap
        // starts a new window at count 0.
        if (mShowTipsFlag) {
            showTipsUI(false)
        } else {
            val currentTime = System.currentTimeMillis()
            if (currentTime - mLastTapTimeMs > 3000) {
                mLastTapTimeMs = currentTime
                mTapTimes = 0
            } else {
                mTapTimes++
            }
            if (mTapTimes >= 4) {
                mLastTapTimeMs = 0L
                mTapTimes = 0
                showTipsUI(true)
            }
        }
    }

    /**
     * The receiver is registered on the application context, so it stays active until onDestroy
     * unregisters it. It reports the event only when the screen turns off while in the room state;
     * a failed registration is only logged.
     */
    private fun registerScreenOffBroadCast() {
        try {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            mScreenOffReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null) {
                        val action = intent.action
                        if ((Intent.ACTION_SCREEN_OFF == action) && (mCurrentUIState == UI_STATE_IN_ROOM)) {
                            LogUtil.withTag(TAG).verbose("screenOffReceiver action = $action")
                            EventReporter.reportEvent(506,0,"")
                        }
                    }
                }
            }
            applicationContext.registerReceiver(mScreenOffReceiver, filter)
        } catch (ex: Exception) {
            LogUtil.withTag(TAG).debug("Exception: $ex")
        }
    }

    /**
     * Does nothing unless the casting notification option is on. The intent is created once and
     * kept. API 26 and newer use startForegroundService; older versions use startService.
     */
    private fun startNotificationServer() {
        if (!WeCastInfo.instance.isUsingCastingNotification) return
        if (mNotificationServerIntent == null) {
            mNotificationServerIntent = Intent(this, NotificationService::class.java)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mNotificationServerIntent)
        } else {
            startService(mNotificationServerIntent)
        }
    }

    /**
     * Does nothing if the service was never started. Clearing the intent makes the next start
     * build a new one.
     */
    private fun stopNotificationServer() {
        mNotificationServerIntent?.let {
            stopService(it)
            mNotificationServerIntent = null
        }
    }

    /**
     * The theme is set on the application context before super.onCreate. The layout comes from the
     * UI config manager, and if it returns no view the activity finishes at once. Views are bound
     * before anything reads them, and the EventBus registration comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        applicationContext.setTheme(R.style.WeCastAppThemeBlue)
        super.onCreate(savedInstanceState)

        val rootView = WeCastUIConfigManager.getInstance().inflateLayout(WeCastUIConfigManager.ActivityLabel.SENDER_MAIN_2, applicationContext)
        if (rootView == null) {
            LogUtil.withTag(TAG).debug("rootView is null.")
            finish()
            return
        }
        WeCastUIConfigManager.getInstance().applyUiConfig(WeCastUIConfigManager.ActivityLabel.SENDER_MAIN_2, rootView)
        StatusBarHelper.setStatusBarColor(this, WeCastUIConfigManager.getInstance().getBackgroundColorOr(
            ContextCompat.getColor(applicationContext, R.color.wecast_colorPrimary2)))

        StatusBarHelper.setLightMode(this, false)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(rootView)

        // This extra is set by jump() before recreate(), so the rebuilt activity shows the
        // bind-success dialog.
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.getBoolean(SHOW_BIND_CORP_SUCCESS, false)) {
                showBindSuccessDialog()
            }
        }

        mLayoutInputPin = findViewById(R.id.layout_input_pin)
        mLayoutInRoom = findViewById(R.id.layout_in_room)
        mBtnClose = findViewById(R.id.btn_close)
        mBtnClose?.setOnClickListener(this)
        if (WeCastInfo.instance.isWeCastApp) {
            mBtnClose?.visibility = View.GONE
        }
        mTvWelcome = findViewById(R.id.tv_welcome)
        mTvWelcome?.setOnClickListener(this)
        mImgBtnInRoomBack = findViewById(R.id.btn_in_room_close)
        mImgBtnInRoomBack?.setOnClickListener(this)
        mBtnFunction = findViewById(R.id.btn_function)
        mBtnFunction?.setOnClickListener(this)
        setFunctionBtnVisibility(true)
        mEtPinCode = findViewById(R.id.et_pin_code)
        mEtPinCode?.setInputListener(PinInputCompleteListener2(this))
        // A pin passed in through PASS_INPUT_PIN_CODE is placed in the field; a null value is
        // passed to setText as is.
        if (bundle != null) {
            if (bundle.containsKey(PASS_INPUT_PIN_CODE)) {
                val pinCode = bundle.getString(PASS_INPUT_PIN_CODE)
                mEtPinCode?.setText(pinCode)
            }
        }
        mEtPinCode?.textAlignment = View.TEXT_ALIGNMENT_CENTER
        mEtPinCode?.requestFocus()
        mWcaAlert = findViewById(R.id.wca_alert)
        mTvCasting = findViewById(R.id.tv_casting)
        mTvNotice = findViewById(R.id.tv_notice)
        mWcaAlertInRoom = findViewById(R.id.wca_alert_in_room)
        mBtnConfirm = findViewById(R.id.btn_confirm)
        mBtnConfirm?.setOnClickListener(this)
        mBtnConfirm?.isEnabled = false
        mBtnConfirmTxt = mBtnConfirm?.text.toString()
        mLayoutFooter = findViewById(R.id.layout_footer)
        mBtnExit = findViewById(R.id.btn_exit)
        mBtnExit?.setOnClickListener(this)
        mSvTips = findViewById(R.id.sv_tips)
        mTvQualityTips = findViewById(R.id.tv_quality_tips)
        mTvQualityTips?.setOnClickListener(this)
        mLvUserList = findViewById(R.id.lv_user_list)
        // The add-cast row is inflated separately and attached as the list footer, so it scrolls
        // below the members. An empty View is added as the header.
        val addCastView = WeCastUIConfigManager.getInstance().inflateLayout(WeCastUIConfigManager.ActivityLabel.SENDER_USER_ADD, applicationContext)
        WeCastUIConfigManager.getInstance().applyUiConfig(WeCastUIConfigManager.ActivityLabel.SENDER_USER_ADD, addCastView)

        mLayoutAdd = addCastView.findViewById(R.id.layout_add_cast)
        mLayoutAdd?.setOnClickListener(this)
        mLvUserList?.addFooterView(addCastView)
        mLvUserList?.addHeaderView(View(this))
        // The adapter is backed by the companion userInfoList, which event handlers rebuild in
        // place, so they call notifyUserChange after each change.
        mUserListAdapter = MemberListAdapter(this, userInfoList)
        mLvUserList?.adapter = mUserListAdapter
        findViewById<View>(R.id.iv_in_room_logo)?.setOnClickListener(this)
        findViewById<View>(R.id.layout_setting)?.setOnClickListener(this)
        registerScreenOffBroadCast()

        // Starts enabled only if the input listener has already marked the pin complete, for
        // example for a prefilled pin, and a network is available.
        setBtnConfirmEnable(NetworkUtil.isNetworkAvailable(this))
        setVersionAndEnv()

        // Each keyboard height change is stored and the layout recomputed. Exceptions are
        // swallowed, because this may run before the views and preferences are ready.
        SoftInputUtils.addSoftInputListener(this, object : SoftInputUtils.SoftInputListener {
            override fun onSoftInputChanged(height: Int) {
                try {
                    LogUtil.withTag(TAG).verbose("onSoftInputChanged height = $height")
                    mSoftInputHeight = height
                    refreshUI()
                } catch (e: Exception) {
                    // Do nothing
                }
            }
        })

        mScreenOutSettingInfo = ScreenOutSettingHelper.loadSettingInfo(this)
        mMainSP = getSharedPreferences(SENDER_MAIN_SP, Context.MODE_PRIVATE)

        //返回投屏页
        if (WeCastInfo.instance.isCasting) {
            // A cast still marked as running, for example after the activity was recreated, opens
            // directly in the room view. A network type name of "unknown" also shows the
            // network-loss alert.
            setUIState(UI_STATE_IN_ROOM)
            if (NetworkUtil.getNetworkTypeName(baseContext) == "unknown") {
                val text = getString(R.string.wecast_alert_abnormal_net_text)
                showAlertInRoom(WeCastAlert.AlertInfo(ALERT_TYPE_NET_DISCONNECTED, text))
            }
        }
        // Registered last because EventBus hands pending sticky events to the subscriber during
        // registration, and their handlers use the views bound above.
        EventBusHelper.register(this)
    }

    /**
     * Reports READY only when isRunning changes from false to true, so a later resume does not
     * report it again.
     */
    override fun onResume() {
        val stateChangeListener = WeCastInfo.instance.mStateChangeListener
        if (!WeCastInfo.instance.isRunning) {
            stateChangeListener?.onChanged(WeCast.CAST_STATE_READY)
        }
        WeCastInfo.instance.isRunning = true
        super.onResume()
    }

    /**
     * overridePendingTransition is called after super.finish(). Leaving from the room uses the
     * configured exit animation; other states use no animation.
     */
    override fun finish() {
        super.finish()
        if (mCurrentUIState == UI_STATE_IN_ROOM) {
            overridePendingTransition(0, WeCastInfo.instance.castingBackAnim)
        } else {
            overridePendingTransition(0, 0)
        }
    }

    /**
     * isRunning stays true only if a cast continues. CLOSED is reported only when leaving from the
     * waiting state. Unregistering can throw, for example when registration failed or
     * mScreenOffReceiver is null, so the exception is ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        mSoftInputHeight = 0
        SoftInputUtils.hideSoftInput(this)
        SoftInputUtils.addSoftInputListener(this, null)
        mFatalDialog?.dismiss()
        mFatalDialog = null
        mSuccessDialog?.dismiss()
        mSuccessDialog = null
        WeCastInfo.instance.isRunning = WeCastInfo.instance.isCasting
        if (mCurrentUIState == UI_STATE_WAITING) {
            WeCastInfo.instance.mStateChangeListener?.onChanged(WeCast.CAST_STATE_CLOSED)
        }
        try {
            applicationContext.unregisterReceiver(mScreenOffReceiver)
        } catch (ex: Exception) {
            // Do nothing
        }
    }

    /**
     * In the room, if this is the top activity, Back opens the home screen and keeps the cast
     * running; otherwise the activity finishes. In the waiting state it shuts the sender down and
     * finishes. While adding, it returns to the room. Entering and exiting ignore it.
     */
    override fun onBackPressed() {
        LogUtil.keyPoint().verbose("Click back button, currentUIState = %d", mCurrentUIState)
        when (mCurrentUIState) {
            UI_STATE_IN_ROOM -> {
                if (ActivityChecker.isTopActivity(this)) {
                    val home = Intent(Intent.ACTION_MAIN)
                    home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    home.addCategory(Intent.CATEGORY_HOME)
                    startActivity(home)
                } else {
                    finish()
                }
            }
            UI_STATE_WAITING -> {
                CloudSender.JniSenderHost.JniCalls.unInitSender()
                finish()
            }
            UI_STATE_ADDING -> {
                mEtPinCode?.setText("")
                setUIState(UI_STATE_IN_ROOM)
            }
            else -> {
            }
        }
    }

    /**
     * Dispatches on the request code: screen capture consent, QR scan result, or the web view's
     * corp choice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            LogUtil.keyPoint().trace("Request screen capture permission: $resultCode")
            // A refusal shows a toast and cancels a pending recovery. A grant stores the capture
            // result, then enters or recovers. Either way mIsRecover is cleared, and the confirm
            // button is re-checked on a later main-thread turn.
            if (resultCode != Activity.RESULT_OK) {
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
                    val intent =
                        Intent(this@CloudMainActivity2, CloudWebViewActivity::class.java)
                    val result = data.getStringExtra(SCAN_RESULT)
                    if (!result!!.startsWith("http://") && !result.startsWith("https://")) {
                        intent.putExtra("textHtml", true)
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
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.getStringExtra("corpToken") != null &&
                            data.getStringExtra("tokenKey") != null) {
                        val token = data.getStringExtra("corpToken")
                        val corpName = data.getStringExtra("corpName")
                        val key = data.getStringExtra("tokenKey")

                        val configCenterUrl = data.getStringExtra("configCenterUrl")
                        val corpAuthUrl = data.getStringExtra("corpAuthUrl")
                        CorpAuthClient.getInstance().setConfigCenterUrl(configCenterUrl)
                        CorpAuthClient.getInstance().setCorpAuthUrl(corpAuthUrl)

                        val loadingMsg = getString(R.string.wecast_loading)
                        showLoading(loadingMsg)
                        requestChooseCorp(token!!, key!!, corpName!!)
                    }
                }
            }
        }
    }

    /**
     * recreate() rebuilds the activity with the same intent, so onCreate sees
     * SHOW_BIND_CORP_SUCCESS and shows the success dialog.
     */
    override fun jump() {
        intent.putExtra(SHOW_BIND_CORP_SUCCESS, true)
        recreate()
    }

    /**
     * Skipped while another fatal dialog or a loading dialog is showing. Retry shows loading and
     * then runs retryFunc. Exit shuts the native sender down and finishes.
     */
    override fun showFatalDialog(info: String?, message: String, retryFunc: () -> Unit) {
        if (mFatalDialog?.isShowing == true) {
            return
        }
        if (mLoadingDialog?.isShowing == true) {
            return
        }
        LogUtil.withTag(TAG).debug("showFatalDialog info = $info")
        mFatalDialog = showAlertDialog(getString(R.string.wecast_failed_text), message, getString(R.string.wecast_retry_text), {
            mFatalDialog?.dismiss()
            showLoading(getString(R.string.wecast_loading))
            retryFunc()
        }, getString(R.string.wecast_exit_app), {
            mFatalDialog?.dismiss()
            CloudSender.JniSenderHost.JniCalls.unInitSender()
            finish()
        })
    }

    /**
     * Request codes other than the camera one go to the superclass. A granted camera permission
     * opens the scanner activity, looked up by class name, whose answer arrives as
     * REQUEST_SCAN_CODE; a failure to start it is only logged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        // Camera Permission
        if (!lacksPermission(baseContext, Manifest.permission.CAMERA)) {
            try {
                val captureClazz = Class.forName("com.google.zxing.client.android.activity.CaptureActivity")
                val intent = Intent(this, captureClazz)
                startActivityForResult(intent, REQUEST_SCAN_CODE)
            } catch (e: Exception) {
                LogUtil.error(e, "start capture activity failed.")
            }
        } else {
            val msg = String.format(getString(R.string.wecast_apply_permission_failed), getString(R.string.wecast_camera_permission))
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_confirm -> {
                // Disabled at once so a second tap cannot send a duplicate request. It is
                // re-enabled by EnterLoadingEvent, ShowErrorEvent, the add result events, the
                // Wi-Fi dialog's cancel button or onActivityResult.
                mBtnConfirm?.isEnabled = false
                when (mCurrentUIState) {
                    UI_STATE_WAITING -> {
                        tryEnterCast()
                    }
                    else -> {
                        addCast()
                    }
                }
            }
            // Native exit first, then the waiting layout, then READY is reported to the listener.
            R.id.btn_exit -> {
                exitCast()
                setUIState(UI_STATE_WAITING)
                WeCastInfo.instance.mStateChangeListener?.onChanged(WeCast.CAST_STATE_READY)
            }
            R.id.layout_add_cast -> {
                mEtPinCode?.setText("")
                setUIState(UI_STATE_ADDING)
            }
            // In the waiting state it closes the sender. Otherwise, which means while adding, it
            // clears the pin and returns to the room.
            R.id.btn_close -> {
                if (mCurrentUIState == UI_STATE_WAITING) {
                    CloudSender.JniSenderHost.JniCalls.unInitSender()
                    finish()
                } else {
                    mEtPinCode?.setText("")
                    setUIState(UI_STATE_IN_ROOM)
                }
            }
            R.id.iv_in_room_logo -> {
                tryShowTips()
            }
            R.id.tv_quality_tips -> {
                mSvTips?.visibility = View.GONE
                mShowTipsFlag = false
            }
            R.id.tv_welcome -> {
                changeEnv()
            }
            R.id.layout_setting -> {
                EventReporter.reportEvent(507,0,"")
                showScreenOutSettingDialog()
            }
            // Same branches as the system Back key.
            R.id.btn_in_room_close -> {
                onBackPressed()
            }
            R.id.btn_function -> {
                if (SoftInputUtils.isKeyboardShown(this)) {
                    SoftInputUtils.hideSoftInput(this)
                }
                showOrHideFunctionDialog()
            }
            else -> {
            }
        }
    }

    /**
     * true shows the "entering" text; false hides it and re-enables the confirm button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEnterLoadingEvent(e: EnterLoadingEvent) {
        LogUtil.withTag(TAG).verbose("onEnterLoadingEvent isLoading = ${e.isLoading}")
        if (e.isLoading) {
            showEnteringTips(true)
        } else {
            hideEnteringTips()
            mBtnConfirm?.isEnabled = true
        }
    }

    /**
     * Sticky, so an error posted before registration still arrives. For error code 5, the button
     * is enabled first and then disabled by setBtnConfirmEnable(false), while a normal alert
     * shows. Code 0 clears both alerts and lets setBtnConfirmEnable(true) decide. The event is
     * removed afterwards so it is not delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    override fun onShowErrorEvent(e: ShowErrorEvent) {
        LogUtil.withTag(TAG).verbose("onShowErrorEvent errorCode = ${e.errorCode}")
        super.onShowErrorEvent(e)
        mBtnConfirm?.isEnabled = true
        if (e.errorCode != 0) {
            showNormalAlert(ErrorMessageUtils.getErrorMessage(baseContext, e.errorCode))
        } else {
            hideNormalAlert()
            hideAlertInRoom(ALERT_TYPE_NET_DISCONNECTED)
        }
        setBtnConfirmEnable(e.errorCode == 0)
        EventBusHelper.removeStickyEvent(e)
    }

    /**
     * Reports CASTING and sets isCasting only on the first push of a cast. Each push clears the
     * pin, switches to the room and starts the notification service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPushToCastingEvent(e: PushToCastingEvent) {
        LogUtil.withTag(TAG).verbose("onPushToCastingEvent")
        if (!WeCastInfo.instance.isCasting) {
            WeCastInfo.instance.mStateChangeListener?.onChanged(WeCast.CAST_STATE_CASTING)
            WeCastInfo.instance.isCasting = true
        }
        mEtPinCode?.setText("")
        setUIState(UI_STATE_IN_ROOM)
        startNotificationServer()
    }

    /**
     * Sticky. Closes the screen-out dialog and returns to the waiting layout. READY is reported
     * only for exit code 80009 and only while a cast was marked as running. All cast flags are
     * then reset and the notification service is stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onExitCastViewEvent(e: ExitCastViewEvent) {
        LogUtil.keyPoint().trace("Exit casting: ${e.exitCode}")
        if (mScreenOutDialog?.isShowing == true) {
            mScreenOutDialog?.dismiss()
        }
        setUIState(UI_STATE_WAITING)
        if (e.exitCode == 80009) {
            if (WeCastInfo.instance.isCasting) {
                WeCastInfo.instance.mStateChangeListener?.onChanged(WeCast.CAST_STATE_READY)
            }
        }
        WeCastInfo.instance.isCasting = false
        dealExitOrDisconnect()
        mIsXCastPause = false
        mIsRecover = false
        EventBusHelper.removeStickyEvent(e)
        stopNotificationServer()
    }

    /**
     * Returns to the room and clears the pin, then hides the loading text and re-enables the
     * confirm button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddCastSuccessEvent(e: AddCastSuccessEvent) {
        LogUtil.withTag(TAG).verbose("onAddCastSuccessEvent")
        setUIState(UI_STATE_IN_ROOM)
        mEtPinCode?.setText("")
        hideEnteringTips()
        mBtnConfirm?.isEnabled = true
    }

    /**
     * The alert closes 3000 ms after the latest failure. For example, failures at t = 0 and t = 2
     * s give one hide at t = 5 s, because the earlier runnable is removed before the new one is
     * posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddCastFailedEvent(e: AddCastFailedEvent) {
        LogUtil.withTag(TAG).verbose("onAddCastFailedEvent error code:${e.errorCode}")
        showNormalAlert(ErrorMessageUtils.getErrorMessage(baseContext, e.errorCode))
        hideEnteringTips()
        mBtnConfirm?.isEnabled = true
        mBaseHandler?.removeCallbacks(mAddCastErrorRunnable)
        mBaseHandler?.postDelayed(mAddCastErrorRunnable, 3000)
    }

    /**
     * Requests focus for the pin field when EditFocusEvent arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditFocusEvent(e: EditFocusEvent) {
        LogUtil.withTag(TAG).verbose("onEditFocusEvent")
        mEtPinCode?.requestFocus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearEditEvent(e: ClearEditEvent) {
        LogUtil.withTag(TAG).verbose("onClearEditEvent")
        mEtPinCode?.setText("")
    }

    /**
     * Shows or hides the in-room network-loss alert according to isDisconnected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetWorkStateTipsEvent(e: NetWorkStateTipsEvent) {
        LogUtil.withTag(TAG).verbose("onNetWorkStateTipsEvent isDisconnected = ${e.isDisconnected}")
        showNetDisconnectedAlert(e.isDisconnected)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDisconnectPopupEvent(e: DisconnectPopupEvent) {
        LogUtil.withTag(TAG).verbose("onDisconnectPopupEvent msg = ${e.msg}")
        showDisconnectDialog(true)
    }

    /**
     * Closes the disconnect dialog and shows a long toast saying the stream reconnected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStreamReconnectEvent(e: StreamReconnectEvent) {
        LogUtil.keyPoint().verbose("onStreamReconnectEvent msg = ${e.msg}")
        showDisconnectDialog(false)
        LogUtil.keyPoint().verbose("auto reconnect stream wih toast")
        Toast.makeText(applicationContext, getString(R.string.wecast_cast_reconnected), Toast.LENGTH_LONG).show()
    }

    /**
     * Sticky. While casting, the event is kept and delivered again on the next registration. It
     * rebuilds the list from the "device_name" of each JSON array element. Zero members calls
     * exitCast without changing the UI state; one or more closes the disconnect dialog. When not
     * casting, the event is only removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateReceiverMemberEvent(e: ReceiverMemberEvent) {
        LogUtil.withTag(TAG).verbose("onUpdateReceiverMemberEvent memberListJsonStr = ${e.memberListJson}")
        if (WeCastInfo.instance.isCasting) {
            try {
                userInfoList.clear()
                var memberCount = 0
                val arr = GsonUtil.getGson().fromJson(e.memberListJson, JsonArray::class.java)
                for (item in arr) {
                    memberCount++
                    val memberInfo = MemberInfo()
                    memberInfo.userName = item.asJsonObject.get("device_name").asString
                    userInfoList.add(memberInfo)
                }
                if (memberCount == 0) {
                    exitCast()
                } else {
                    showDisconnectDialog(false)
                }
                notifyUserChange()
            } catch (ex: Exception) {
                // Malformed JSON or a missing "device_name" ends up here, possibly leaving the
                // list partly rebuilt and the adapter not notified.
                LogUtil.withTag(TAG).debug("Exception:$ex")
            }
        } else {
            EventBusHelper.removeStickyEvent(e)
        }
    }

    /**
     * Sticky and removed after handling. diff is the time in milliseconds since the last exit, and
     * mIsRecover is set before any branch, so a later permission grant recovers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onCanRecoverEvent(e: CanRecoverEvent) {
        val now = System.currentTimeMillis()
        val diff = now - e.lastExitTime
        LogUtil.keyPoint().verbose("onCanRecoverEvent: " +
                "reInvite:${e.reInvite}, inviteeId:${e.inviteeId}, inviteeDeviceName:${e.inviteeDeviceName}, lastExitTime: ${e.lastExitTime}, deltaTime:${diff / 1000}s")
        mIsRecover = true
        showDisconnectDialog(false)
        // A re-invite always shows the dialog, with the remaining time as its timeout. For
        // example, diff = 10 s recovers at once; diff = 10 min shows a dialog that closes itself
        // 20 min later; diff = 40 min does nothing and leaves mIsRecover true.
        if (e.reInvite) {
            showRecoveryDialog(true, e.inviteeDeviceName, AUTO_CLOSE_RECOVERY_DLG_TIME - diff)
        } else {
            /*
            * diff <= 25s 自动恢复
            * 25s < diff <= 30min 时弹出恢复对话框
            * */
            when {
                diff <= 25 * 1000L -> recoveryCast(false)
                25 * 1000L < diff && diff <= AUTO_CLOSE_RECOVERY_DLG_TIME -> {
                    showRecoveryDialog(true, e.inviteeDeviceName, AUTO_CLOSE_RECOVERY_DLG_TIME - diff)
                }
                else -> {/* nothing */}
            }
        }
        EventBusHelper.removeStickyEvent(e)
    }

    /**
     * Acts only when the message's pause state differs from mIsXCastPause. The flag is flipped and
     * "pauseXCast" is called the same way for both directions; for example, paused = true while
     * the flag is false sets it to true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onC2CMessageEvent(e: C2CMessageEvent) {
        LogUtil.keyPoint().verbose("Handle C2C message > ${e.code}:${e.message}")
        val msg = C2CMessageFactory.createMessage(e.code, e.message)
        if (msg is C2CPauseXCastMsg) {
            if ((msg.isPaused() && !mIsXCastPause) || (!msg.isPaused() && mIsXCastPause)) {
                mIsXCastPause = !mIsXCastPause
                LogUtil.withTag(TAG).verbose("pause xcast > $mIsXCastPause")
                CppBridge.callJni("pauseXCast")
            }
        }
    }

    /**
     * Stores the new tips text and redraws the panel only if it is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowTips(e: ShowTipsEvent) {
        mNativeTips = e.tips
        if (mSvTips?.visibility == View.VISIBLE) {
            showTipsUI(true)
        }
    }

    /**
     * Finishes the activity when CastStopEvent arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStopCast(e: CastStopEvent) {
        finish()
    }

    /**
     * Informational dialog with a confirm button and no callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowCantChangeCorp(e: ShowCantChangeCorpEvent) {
        showAlertDialog(getString(R.string.wecast_casting), getString(R.string.wecast_casting_cant_change_corp),
            getString(R.string.wecast_confirm_text), null, null, null)

    }

    /**
     * Sticky and removed at the end. On success, the auth code is stored, the local cache cleared,
     * and the native sender shut down and started again with the new corp id and code before
     * login() runs. On failure, loading is hidden first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onRequestAuthCodeEvent(e: RequestAuthCodeEvent) {
        WeCastInfo.instance.corpId = e.corpId
        if (e.result == e.succeeded) {
            if (e.isDefault) {
                showBindSuccessDialog()

            }
            WeCastInfo.instance.authCode = e.authCode
            CloudSender.JniSenderHost.JniCalls.clearLocalCache()
            CloudSender.JniSenderHost.JniCalls.unInitSender()
            CloudSender.JniSenderHost.JniCalls.initSender(
                if (CorpAuthClient.getInstance().isPrivateFlag()) 5 else 4,
                54,
                e.corpId,
                e.authCode,
                WeCastConfigManager.getInstance().getLocaleIndex(),
                1,
                CorpAuthClient.getInstance().getConfigCenterUrl(),
                WeCastInfo.instance.usingMirror
            )
            login()
        } else {
            hideLoading()
            // Error 30006 removes the stored corp id and name, reloads the URLs, shows a toast and
            // goes to the change-corp screen. Any other error offers a retry that requests the
            // auth code again for the same corp id.
            if (e.errCode == 30006) {
                getSharedPreferences("corpId", Context.MODE_PRIVATE).edit().remove("corpId").apply()
                getSharedPreferences("corpName", Context.MODE_PRIVATE).edit().remove("corpName").apply()
                CorpAuthClient.getInstance().loadUrls()
                Toast.makeText(baseContext, getString(R.string.wecast_corp_not_fount), Toast.LENGTH_SHORT).show()
                changeCorp()
            } else {
                showFatalDialog("Request AuthCode Failed", getString(R.string.wecast_start_cast_failed), {
                    mFatalDialog?.dismiss()
                    CorpAuthClient.getInstance().requestAuthCode(WeCastInfo.instance.corpId, e.isPrivate)
                })
            }
        }
        EventBusHelper.removeStickyEvent(e)
    }

    /**
     * The request codes 10001, 10002 and 10003 let onActivityResult tell capture consent, web view
     * and scan results apart.
     */
    companion object {
        private const val TAG = "CloudMainActivity2"

        private const val SCAN_RESULT = "scan_result"

        /**
         * UI state values stored in mCurrentUIState and set through setUIState.
         */
        private const val UI_STATE_WAITING = 0//等待进入
        private const val UI_STATE_ENTERING = 1//正在连接
        private const val UI_STATE_IN_ROOM = 2//在房间内
        private const val UI_STATE_EXITING = 3//正在退出房间
        private const val UI_STATE_ADDING = 4//在房间内，再次加入共享

        private const val REQUEST_MEDIA_PROJECTION = 10001
        private const val REQUEST_SCAN_CODE = 10003

        /**
         * 30 × 60 × 1000 = 1,800,000 ms. This is the upper bound for offering recovery and the
         * base from which the dialog's timeout is computed.
         */
        private const val AUTO_CLOSE_RECOVERY_DLG_TIME = 30 * 60 * 1000L // 30min

        /**
         * The keyboard height must exceed KEYBOARD_MIN_HEIGHT for refreshUI to use the compact
         * layout. KEYBOARD_ACTION_DELAYED is the delay, in ms, before the posted focus and
         * keyboard actions run.
         */
        private const val KEYBOARD_MIN_HEIGHT = 200
        private const val KEYBOARD_ACTION_DELAYED = 200L

        /**
         * Alert type ids passed to WeCastAlert; removeAlert takes the same id to close the
         * matching alert.
         */
        private const val ALERT_TYPE_NORMAL = 0
        private const val ALERT_TYPE_NET_BAD = 10
        private const val ALERT_TYPE_NET_DISCONNECTED = 20

        private const val SENDER_MAIN_SP = "sender_main_sp"
        private const val KEY_SCREEN_OUT_ALERT_FIRST_SHOW = "key_screen_out_alert_first_show"

        /**
         * Kept in the companion object, so it outlives a recreate and is shared by every instance
         * and by the MemberListAdapter built on it.
         */
        private var userInfoList: MutableList<MemberInfo> = mutableListOf()

        private const val CORP_ID = "CorpId"
        const val SHOW_BIND_CORP_SUCCESS = "showBindCorpSuccess"

        const val PASS_INPUT_PIN_CODE = "passInputPinCode"

        private const val SCHEME_TO_WEBVIEW = 10002
    }

    /**
     * Local copy of the receiver-driven pause state, toggled in onC2CMessageEvent and reset to
     * false by exitCast and onExitCastViewEvent.
     */
    private var mIsXCastPause = false
}
