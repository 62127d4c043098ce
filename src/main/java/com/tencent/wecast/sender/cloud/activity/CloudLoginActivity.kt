/*
 * Splash-screen base activity that waits for three things before leaving: a minimum display time,
 * the result of a native login, and runtime permission grants. requestPermission collects the
 * permissions not yet granted, may show an explanation first, then asks the system;
 * onRequestPermissionsResult either notifies the stored listener or shows a toast and calls
 * onPermissionNotGranted. login starts the native login together with a delay timer, and the
 * EventBus login handlers and the timer each update shared flags and call tryJump. tryJump acts
 * only once both the timer and the login have finished, then calls the subclass's jump or shows
 * its fatal dialog with a retry that calls login again.
 */
package com.tencent.wecast.sender.cloud.activity

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.widget.Toast

import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.service.message.LoginFailedEvent
import com.tencent.wecast.service.message.LoginSuccessEvent
import com.tencent.wecast.service.message.ShowErrorEvent
import com.tencent.wecast.service.message.InstallResultEvent
import com.tencent.wecast.service.message.ConfigUpdateEvent
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CloudSender
import com.tencent.wecast.sender.cloud.corpauth.DownloadAppUtils
import com.tencent.wecast.sender.cloud.widget.DownloadDialog
import com.tencent.wecast.utils.DeviceInfoUtil
import com.tencent.wecast.utils.EventBusHelper
import com.tencent.wecast.utils.LogUtil

import java.util.ArrayList
import java.util.HashMap

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * splash login 基类，负责权限申请与登录
 *
 */
abstract class CloudLoginActivity : BaseActivity() {

    // 延迟退出，保证闪屏最短显示时间；防止闪现
    private var mDelayFinishFlag = false
    /**
     * True while no login is pending; it starts true so the first login call goes ahead.
     */
    private var mLoginFinishFlag = true
    /**
     * Set to true only by the success event, so the failure path in tryJump is taken until a login
     * succeeds.
     */
    private var mLoginResult = false
    /**
     * Passed as the info argument of showFatalDialog.
     */
    private var mLoginInfo: String? = null
    private var mReturnCode = 0

    /**
     * Three states: null means no system request has been made (everything was already granted, or
     * the device is below API 23), and tryJump does not block on it; false blocks tryJump; true is
     * set once every requested permission is granted.
     */
    private var mRequestPermissionSuccess: Boolean? = null
    /**
     * When true, tryJump takes the fatal-dialog path even after a successful login.
     */
    protected var mNeedUpdate = false
    protected var mFatalDialog: Dialog? = null
    protected var mDownloadDialog: DownloadDialog? = null

    interface OnRequestPermissionListener {
        fun onRequestSuccess()
    }

    /**
     * Rebuilt on every requestPermission call and holds only the permissions that are not yet
     * granted.
     */
    private val mPermissionToRequest = ArrayList<String>()
    /**
     * True while the system permission dialog is up, so that tryJump does not stack the fatal
     * dialog on top of it.
     */
    private var mIsShowRequestPermissionDialog = false
    /**
     * Kept so that onRequestPermissionsResult can map each denied permission back to its
     * description.
     */
    private var mPermissionMap: HashMap<String, String>? = null
    private var mOnRequestPermissionListener: OnRequestPermissionListener? = null

    /**
     * Minimum splash time in milliseconds before mDelayFinishFlag is set.
     */
    protected var mSplashShowMinTime = 1000


    /**
     * 请求权限，所需权限均已授予时回调 onRequestSuccess
     * @param permissionsMap <权限, 权限描述>
     * @param onRequestPermissionListener
     */
    protected fun requestPermission(permissionsMap: HashMap<String, String>, onRequestPermissionListener: OnRequestPermissionListener) {
        // Runtime permissions exist only from API 23, so older devices report success at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissionToRequest.clear()
            mPermissionMap = permissionsMap
            mOnRequestPermissionListener = onRequestPermissionListener
            var isShouldShow = false
            var relativePermission = ""
            for ((permission, value) in permissionsMap) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionToRequest.add(permission)
                    // Descriptions are joined with a full-width comma: for missing permissions
                    // described as "camera" and "storage" this builds "camera，storage，", which the
                    // trim below turns into "camera，storage".
                    relativePermission += value + "，"
                    // If any one missing permission needs a rationale, the whole batch is
                    // explained in a single dialog before the request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        isShouldShow = true
                    }
                }
            }
            // 去除最后的逗号
            if (relativePermission.isNotEmpty()) {
                relativePermission = relativePermission.substring(0, relativePermission.length - 1)
            }
            if (mPermissionToRequest.isNotEmpty()) {
                val permissionArr = mPermissionToRequest.toTypedArray()
                if (isShouldShow) {
                    val title = getString(R.string.wecast_apply_permission)
                    var message = getString(R.string.wecast_apply_relative_permission)
                    message = String.format(message, relativePermission)
                    showExplanation(title, message, permissionArr, PERMISSION_REQUEST_CODE)
                } else {
                    mRequestPermissionSuccess = false
                    mIsShowRequestPermissionDialog = true
                    ActivityCompat.requestPermissions(this, permissionArr, PERMISSION_REQUEST_CODE)
                }
            } else {
                // The listener is called synchronously here, and mRequestPermissionSuccess keeps
                // its earlier value (null on a first call).
                onRequestPermissionListener.onRequestSuccess()
            }
        } else {
            onRequestPermissionListener.onRequestSuccess()
        }
    }

    private fun showExplanation(title: String,
                                message: String,
                                permissions: Array<String>,
                                permissionRequestCode: Int) {
        // Marked false before the dialog so tryJump treats permissions as pending. It stays false
        // while the system request is pending, and onRequestPermissionsResult sets it true only
        // when everything is granted.
        mRequestPermissionSuccess = false
        // The callback given here is what starts the system request, so nothing is requested until
        // the user accepts the explanation.
        showAlertDialog(title, message, getString(android.R.string.ok), {
            ActivityCompat.requestPermissions(this@CloudLoginActivity, permissions, permissionRequestCode)
            mRequestPermissionSuccess = false
            mIsShowRequestPermissionDialog = true
        }, null, null)
    }

    protected fun login() {
        if (TextUtils.isEmpty(WeCastInfo.instance.authCode)) {
            return
        }
        // mLoginFinishFlag is true when idle, so repeated calls while a login is pending are
        // ignored. It is reset only by the login result or error events, which must therefore
        // always arrive after CloudSender.JniSenderHost.JniCalls.login.
        if (mLoginFinishFlag) {
            mLoginFinishFlag = false
            // A device name from the launching intent wins and is stored through
            // DeviceInfoUtil.setDeviceName; otherwise the name DeviceInfoUtil already returns is
            // used.
            val deviceName = intent.getStringExtra(DEVICE_NAME_KEY)
            val finalDeviceName: String
            if (deviceName.isNullOrEmpty()) {
                finalDeviceName = DeviceInfoUtil.getDeviceName()
            } else {
                finalDeviceName = deviceName
                DeviceInfoUtil.setDeviceName(deviceName)
            }
            CloudSender.JniSenderHost.JniCalls.login(finalDeviceName)
            // Whichever of this timer and the login result comes second is what passes tryJump's
            // gate. On a retry mDelayFinishFlag is already true, so the login result alone can
            // trigger the jump.
            mBaseHandler?.postDelayed({
                mDelayFinishFlag = true
                tryJump()
            }, mSplashShowMinTime.toLong())
        }
    }


    /**
     * Both dialogs are dismissed and their references cleared so that nothing is shown after
     * destruction and later progress callbacks reach null.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        mFatalDialog?.dismiss()
        mFatalDialog = null

        mDownloadDialog?.dismiss()
        mDownloadDialog = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            mIsShowRequestPermissionDialog = false
            var isAllGranted = true
            var relativePermission = ""
            // Empty or mismatched arrays are counted as a denial; Android returns empty arrays
            // when the request is interrupted.
            if (permissions.isNotEmpty() && grantResults.isNotEmpty() && permissions.size == grantResults.size) {
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        val permission = permissions[i]
                        isAllGranted = false
                        relativePermission += mPermissionMap?.get(permission) + "，"
                    }
                }
            } else {
                isAllGranted = false
            }
            // 去除最后的逗号
            if (relativePermission.isNotEmpty()) {
                relativePermission = relativePermission.substring(0, relativePermission.length - 1)
            }
            if (isAllGranted) {
                // Marking success here lets the permission check in tryJump pass.
                mRequestPermissionSuccess = true
                mOnRequestPermissionListener?.onRequestSuccess()
            } else {
                var info = getString(R.string.wecast_apply_permission_failed)
                info = String.format(info, relativePermission)
                Toast.makeText(this, info, Toast.LENGTH_SHORT).show()
                // The toast lists the descriptions of the denied permissions before the subclass
                // hook runs.
                onPermissionNotGranted()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * By default the activity closes 3000 ms after a denial; subclasses may override this.
     */
    open fun onPermissionNotGranted() {
        // 延时是为了等待用户查看完信息，然后自动退出
        mBaseHandler?.postDelayed({ finish() }, 3000)
    }

    protected fun tryJump() {
        // Both the splash timer and the login must be finished; until then every call returns
        // without doing anything.
        if (mDelayFinishFlag && mLoginFinishFlag) {
            // Because && binds tighter than ||, this reads as: login failed, or an update is
            // needed, or the permission state is explicitly false. A null permission state does
            // not block.
            if (!mLoginResult || mNeedUpdate || mRequestPermissionSuccess != null && mRequestPermissionSuccess == false) {
                //正在显示权限对话框时不需要显示错误对话框
                if (mIsShowRequestPermissionDialog) {
                    return
                }
                // A visible download dialog is left alone and no fatal dialog is shown over it.
                if (mDownloadDialog != null && mDownloadDialog!!.isShowing) {
                    return
                }

                // Retry works because mLoginFinishFlag is already true at this point, so login
                // starts a new attempt.
                runOnUiThread { showFatalDialog(mLoginInfo, getString(R.string.wecast_start_cast_failed), retryFunc = {
                    mFatalDialog?.dismiss()
                    login()
                }) }
            } else {
                jump()
            }
        }

    }

    abstract fun jump()

    //show fatal dialog
    abstract fun showFatalDialog(info: String?, message: String, retryFunc: () -> Unit)

    protected fun showDownloadDialog(listener: DownloadDialog.DownloadCancelListener?) {
        // Each call replaces the stored dialog, and progress from DownloadAppUtils polling is
        // pushed into whichever dialog mDownloadDialog holds at that moment.
        mDownloadDialog = DownloadDialog(this)
        mDownloadDialog?.show()
        mDownloadDialog?.setOnDownloadCancelListener(listener)
        DownloadAppUtils.startProgressPolling(this, object : DownloadAppUtils.ProgressListener {
            override fun onProgressChange(progress: Int) {
                mDownloadDialog?.setProgress(progress)
            }
        })
    }

    //收到登录成功
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccessEvent(event: LoginSuccessEvent) {
        hideLoading()
        LogUtil.withTag(TAG).verbose("onLoginSuccessEvent")
        // Clearing the pending flag and recording success lets tryJump go to jump once the timer
        // has also fired.
        mLoginFinishFlag = true
        mLoginResult = true
        mReturnCode = 0
        mLoginInfo = "login success"
        tryJump()
    }


    //收到登录失败
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginFailedEvent(event: LoginFailedEvent) {
        hideLoading()
        LogUtil.withTag(TAG).verbose("onLoginFailedEvent errorCode:" + event.errorCode)
        // 错误码 15 时不处理
        if (event.errorCode == 15)
            return
        mLoginFinishFlag = true
        mLoginResult = false
        mReturnCode = -1
        mLoginInfo = "login failed"
        tryJump()
    }


    //收到配置更新
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onConfigUpdateEvent(event: ConfigUpdateEvent) {
        LogUtil.withTag(TAG).verbose("onConfigUpdateEvent castScheme = ${event.castScheme} ui:${event.uiConfig}")
        // Sticky subscription, so a configuration posted before this activity registered is still
        // applied. The sticky event is then removed, so it is applied once.
        WeCastConfigManager.getInstance().setCastScheme(event.castScheme)
        // The UI configuration is applied before the sticky event is removed, so both managers are
        // updated from the same event.
        WeCastUIConfigManager.getInstance().updateConfig(event.uiConfig)
        EventBusHelper.removeStickyEvent(event)
    }

    //收到错误事件，按登录失败处理；子类可重写
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onShowErrorEvent(event: ShowErrorEvent) {
        LogUtil.withTag(TAG).verbose("onShowErrorEvent errorCode = " + event.errorCode)
        // 错误码 15 时不处理
        if (event.errorCode == 15)
            return
        // Handled exactly like a login failure, so tryJump shows the fatal dialog once the timer
        // has fired.
        mLoginFinishFlag = true
        mLoginResult = false
        mReturnCode = -1
        mLoginInfo = "login failed"
        tryJump()
        // The sticky error is removed after local handling, so it is handled once.
        EventBusHelper.removeStickyEvent(event)
    }

    //收到停止闪屏事件，结束当前页面
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onStopSplashEvent(event: InstallResultEvent) {
        // The event is sticky, so this handler also runs when the event was posted before
        // registration; removing it keeps it from closing the next instance that registers.
        finish()
        EventBusHelper.removeStickyEvent(event)
    }

    companion object {
        private const val TAG = "CloudLoginActivity"

        /**
         * Only results carrying this code are handled above; all others go to the superclass.
         */
        const val PERMISSION_REQUEST_CODE = 10001
        const val CAMERA_PERMISSION_REQUEST_CODE = 10002


        /**
         * Intent extra read by login to pick the device name.
         */
        const val DEVICE_NAME_KEY = "device_name"
        const val CORP_ID = "corpId"
        const val CORP_NAME = "corpName"
        const val TOKEN_KEY = "tokenKey"
        const val ALREADY_SET_URL = "alreadySetUrl"
    }
}
