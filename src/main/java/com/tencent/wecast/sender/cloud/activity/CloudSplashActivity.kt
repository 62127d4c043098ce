/*
 * Splash screen that picks a layout label from the mirror and scheme settings, inflates and styles
 * it, asks for storage permission, and calls login() once permission is granted. jump() forwards
 * to CloudMainActivity1 or CloudMainActivity2. Update notices arrive as DeviceStatusMessage
 * events. They share the mFatalDialog slot with showFatalDialog, so only one such dialog is up at
 * a time, and mNeedUpdate records that an update is pending.
 */
package com.tencent.wecast.sender.cloud.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.WeCastUIConfigManager.ActivityLabel
import com.tencent.wecast.WeCastUIConfigManager.UITemplateId
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CloudSender
import com.tencent.wecast.sender.cloud.ui.UiTemplateSelector
import com.tencent.wecast.service.message.DeviceStatusMessage
import com.tencent.wecast.utils.EventBusHelper
import com.tencent.wecast.utils.EventReporter
import com.tencent.wecast.utils.LogUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class CloudSplashActivity : CloudLoginActivity() {

    companion object {
        private const val TAG = "CloudSplashActivity"
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. Failures, such as no matching activity,
     * are only logged.
     */
    internal fun openDownloadUrlByWeb(url: String) {
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            LogUtil.withTag(TAG).error("download url error")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isInitialized = intent.getBooleanExtra("isInitialized", false)
        if (isInitialized) {
            jump()
        }
        // SENDER_SPLASH_2 is used only when mirroring is on and the config is not scheme one.
        // Every other combination uses SENDER_SPLASH_1.
        val label = if (WeCastInfo.instance.usingMirror) {
            if (!WeCastConfigManager.getInstance().isSchemeOne) {
                ActivityLabel.SENDER_SPLASH_2
            } else {
                ActivityLabel.SENDER_SPLASH_1
            }
        } else {
            ActivityLabel.SENDER_SPLASH_1
        }
        val rootView: View? = WeCastUIConfigManager.getInstance().inflateLayout(label, applicationContext)
        // With no layout there is nothing to show, so the activity closes before setContentView.
        if (rootView == null) {
            LogUtil.withTag(TAG).error("rootView is null.")
            finish()
            return
        }
        WeCastUIConfigManager.getInstance().applyUiConfig(label, rootView)
        setContentView(rootView)

        // login() runs only from the success callback, so it waits until this permission is
        // granted.
        mPermissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.wecast_rw_sdcard))
        requestPermission(mPermissionMap, object : OnRequestPermissionListener {
            override fun onRequestSuccess() {
                login()
            }
        })
        EventBusHelper.register(this)
    }

    override fun jump() {
        // The main screen goes with the UI template, so the layout it inflates is there.
        if (UiTemplateSelector.getTemplateId() == UITemplateId.TEMPLATE_1) {
            val intent = Intent(this, CloudMainActivity1::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP together with finish() below keeps the splash out of the
            // back stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } else {
            val intent = Intent(this, CloudMainActivity2::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        finish()
    }

    override fun onPause() {
        super.onPause()
        WeCastInfo.instance.isRunning = false
    }

    /**
     * Back presses are swallowed, so this screen is left only through jump() or a dialog button
     * that calls finish().
     */
    override fun onBackPressed() {
        LogUtil.withTag(TAG).info("onBackPressed forbidden.")
    }

    override fun showFatalDialog(info: String?, message: String, retryFunc: () -> Unit) {
        // If a fatal or loading dialog is already showing, the new message is dropped rather than
        // queued, so retries never stack dialogs.
        if (mFatalDialog?.isShowing ?: false) {
            return
        }
        if (mLoadingDialog?.isShowing ?: false){
            return
        }
        LogUtil.withTag(TAG).error("showFatalDialog info = " + info)
        runOnUiThread(Runnable {
            mFatalDialog = showAlertDialog(getString(R.string.wecast_failed_text),
                    message,
                    getString(R.string.wecast_retry_text),
                    {
                        mFatalDialog?.dismiss()
                        retryFunc()
                    },
                    getString(R.string.wecast_exit_app),
                    {
                        mFatalDialog?.dismiss()
                        CloudSender.JniSenderHost.JniCalls.unInitSender()
                        finish()
                    })
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppHasForceUpdateEvent(event: DeviceStatusMessage) {
        if (!WeCastInfo.instance.enableUpdate) {
            LogUtil.withTag(TAG).info("disable sdk update.")
            return
        }
        LogUtil.withTag(TAG).info("onAppHasForceUpdateEvent:" +
                "needUpdate:" + event.needUpdate + ',' +
                "forceUpdate:" + event.forceUpdate + ", " +
                "url:" + event.url + ", " +
                "forceUrl:" + event.forceUrl + ", " +
                "md5:" + event.md5 + ", " +
                "msg:" + event.msg)
        // Either flag is enough to show a dialog. If neither is set, the event is ignored.
        if (event.forceUpdate || event.needUpdate) {
            mNeedUpdate = true
            try {
                if (mFatalDialog?.isShowing ?: false) {
                    return
                }

                // The return below stops the download dialog from replacing this confirm-only one.
                if (TextUtils.isEmpty(event.forceUrl) && TextUtils.isEmpty(event.url)) {// 无更新地址时显示退出程序按钮
                    runOnUiThread(Runnable {
                        mFatalDialog = showAlertDialog("", "",
                                getString(R.string.wecast_confirm_text),
                                {
                                    EventReporter.reportEvent(519, 0, "")
                                    mFatalDialog?.dismiss()
                                    finish()
                                }, null, null)
                    })
                    return
                }

                runOnUiThread(Runnable {
                    mFatalDialog = showAlertDialog(
                            "",
                            event.msg,
                            getString(R.string.wecast_update_now_text),
                            {
                                EventReporter.reportEvent(520, 0, "")
                                // A forced update uses forceUrl unless it is empty, and an optional
                                // update always uses url. Example: forceUpdate=true with forceUrl=""
                                // falls back to url, and forceUpdate=false uses url even when
                                // forceUrl is set.
                                val url = if (event.forceUrl == "" || !event.forceUpdate) {
                                    event.url
                                } else {
                                    event.forceUrl
                                }
                                openDownloadUrlByWeb(url)
                            },
                            if (!event.forceUpdate) {
                                getString(R.string.wecast_cancel_text)
                            } else {
                                null
                            },
                            {
                                // Cancelling an optional update clears mNeedUpdate and calls
                                // tryJump(). For a forced update this callback does nothing.
                                if (!event.forceUpdate) {
                                    mNeedUpdate = false
                                    tryJump()
                                }
                            })
                })

            } catch (e: Exception) {
                LogUtil.withTag(TAG).error("onAppHasForceUpdateEvent e = " + e)
            }
        }
    }

    /**
     * The map is created with the instance, so it already exists when onCreate fills it, even
     * though it is declared last.
     */
    private val mPermissionMap = HashMap<String, String>()
}
