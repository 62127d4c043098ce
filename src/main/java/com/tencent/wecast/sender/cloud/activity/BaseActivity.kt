/*
 * Gives activities that extend it shared behaviour: an up button in the action bar, a locale taken
 * from the configuration manager, a reusable loading dialog and alert dialogs. onCreate creates a
 * main-looper handler that background work uses to reach the UI. onDestroy clears that handler and
 * the loading dialog, so both are null before onCreate and after onDestroy. In mirror mode the
 * alert dialog has a blank middle button. Its taps feed changeEnv, which switches the cast
 * environment on a worker thread and reports back through that handler.
 */
package com.tencent.wecast.sender.cloud.activity

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.tencent.wecast.CastModeHelper
import com.tencent.wecast.WeCastBaseActivity
import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.AppLaunchUtils
import com.tencent.wecast.sender.cloud.widget.AlertDialogFactory
import com.tencent.wecast.utils.LogUtil

open class BaseActivity : WeCastBaseActivity() {
    companion object {
        private const val TAG = "WeCastBaseActivity"

        /**
         * These live in the companion, so all instances share one tap window and count, and they
         * carry over between dialogs and activities.
         */
        private var mLastChangeEnvTapTimeMs = 0L
        private var mChangeEnvTapTimes = 0
    }

    protected var mLoadingDialog: Dialog? = null
    internal var mBaseHandler: Handler? = null

    ////////////////////////////////////////////////////////////////////////
    //
    //  lifecycle
    //
    ////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 显示返回键
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Bound to the main looper, so posts from worker threads, as in changeEnv, run on the UI
        // thread.
        mBaseHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                baseHandleMessage(msg)
            }
        }
    }

    override fun onResume() {
        LogUtil.withTag(TAG).verbose("onResume > $localClassName")
        super.onResume()
    }

    override fun onPause() {
        LogUtil.withTag(TAG).verbose("onPause > $localClassName")
        super.onPause()
    }

    override fun onDestroy() {
        LogUtil.withTag(TAG).verbose("onDestroy > $localClassName")
        super.onDestroy()

        mLoadingDialog?.dismiss()
        mLoadingDialog = null

        // Drops every pending post, including a toast queued by changeEnv. Nulling the field turns
        // a later post from a worker thread into a no-op.
        mBaseHandler?.removeCallbacksAndMessages(null)
        mBaseHandler = null
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //  pulic method
    //
    ////////////////////////////////////////////////////////////////////////

    public fun showLoading(text: String) {
        if (null == mLoadingDialog) {
            mLoadingDialog = AppLaunchUtils.createLoadingDialog(this)
        }
        val textView = mLoadingDialog?.findViewById<TextView>(R.id.loading_dialog_text)
        // An empty text clears any label left on the reused dialog from an earlier call.
        textView?.text = if (TextUtils.isEmpty(text)) "" else text
        mLoadingDialog?.show()
    }

    public fun hideLoading() {
        mLoadingDialog?.dismiss()
        mLoadingDialog = null
    }

    fun baseHandleMessage(msg: Message) {

    }

    fun getConfValue(id: Int, defaultValue: Boolean): Boolean {
        var ret = defaultValue
        try {
            // Any failure, such as an id with no boolean resource, leaves the default value in
            // place.
            ret = resources.getBoolean(id)
        } catch (e: Exception) {
            LogUtil.withTag(TAG).error("getConfValue e =$e")
        }
        return ret
    }

    protected override fun attachBaseContext(newBase: Context?) {
        // 在原Configuration的副本上设置配置的语言
        val newConfig = Configuration(newBase?.resources?.configuration)
        // Resources of the wrapped context then resolve strings for this locale instead of the
        // system one.
        newConfig.setLocale(WeCastConfigManager.getInstance().getLocale())
        var newContext = newBase?.createConfigurationContext(newConfig)
        super.attachBaseContext(newContext)
    }

    fun showAlertDialog(title: String, message: String, positiveText: String?,
                        positiveFunc: (() -> Unit)?, negativeText: String?, negativeFunc: (() -> Unit)?) : Dialog {
        return if (WeCastInfo.instance.usingMirror) {
            val builder = AlertDialog.Builder(this)
                    .setTitle(title)
                    .setCancelable(false)
            // A non-null text only decides whether the button exists; in this branch its label is
            // always the confirm string resource.
            if (positiveText != null) {
                builder.setPositiveButton(getString(R.string.wecast_confirm_text)) { _, _ ->
                    if (positiveFunc != null) {
                        positiveFunc()
                    }
                }
            }
            if (negativeText != null) {
                builder.setNegativeButton(getString(R.string.wecast_cancel_text)) { _, _ ->
                    if (negativeFunc != null) {
                        negativeFunc()
                    }
                }
            }
            // 添加一个无内容的中间按钮，用于点击切换环境
            builder.setNeutralButton("       ", null)

            val dialog = builder.create()

            // The buttons exist only after show, so the tinting and the listener below must come
            // after it.
            dialog?.setMessage(message)
            dialog?.show()

            val confirmView = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
            confirmView?.setTextColor(Color.BLUE)

            val cancelView = dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
            cancelView?.setTextColor(Color.GRAY)

            //对中间按钮添加点击监听
            val changeEnvView = dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)
            changeEnvView?.background = null
            // Setting the listener on the button itself replaces the dialog's own click handling.
            // Taps on the blank button then count toward changeEnv without closing the dialog.
            changeEnvView?.setOnClickListener(View.OnClickListener {
                changeEnv()
            })
            dialog
        } else {
            AlertDialogFactory.showAlertDialog(this, title, message, positiveText, positiveFunc, negativeText, negativeFunc)
        }
    }

    fun changeEnv() {
        //从第一次点击起五秒内再点击9次切换环境
        val curTime = System.currentTimeMillis()
        // A tap more than 5000 ms after the window start opens a new window with a count of zero,
        // and later taps inside it count up. Example: a first tap at 0 ms sets the count to 0, and
        // nine more taps by 4900 ms reach 9 and trigger the switch, so ten taps in all.
        if (curTime - mLastChangeEnvTapTimeMs > 5000) {
            mLastChangeEnvTapTimeMs = curTime
            mChangeEnvTapTimes = 0
        } else {
            mChangeEnvTapTimes++
        }

        if (mChangeEnvTapTimes >= 9) {
            // Resetting first means a further tap starts a fresh window instead of triggering
            // again.
            mLastChangeEnvTapTimeMs = 0L
            mChangeEnvTapTimes = 0

            // The switch runs off the UI thread, and only the toast is posted back through
            // mBaseHandler.
            Thread(Runnable {
                CastModeHelper.switchEnv()
                val tip = CastModeHelper.getSwitchTip()

                mBaseHandler?.post{
                    Toast.makeText(this@BaseActivity, tip, Toast.LENGTH_LONG).show()
                }
            }).start()
        }
    }
}
