/*
 * Builds the loading and app-choice dialogs and opens third-party apps by package name. A click in
 * the choice dialog reaches launchAppOrInstall, which asks the package manager whether the app is
 * installed. If it is, the app's launcher intent is started; if not, its market details page is
 * opened. Every start goes through the application context, and failures are logged; when no store
 * can open the page, the user sees a toast.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.utils.LogUtil

object AppLaunchUtils {
    private val tag = "CommonUtils"
    /**
     * 创建等待框
     */
    fun createLoadingDialog(context: Context): Dialog {
        // The dialog cannot be cancelled, so back press leaves it open and the caller must dismiss
        // it.
        val dialog = Dialog(context, R.style.WeCastLoadingDialog)
        dialog.setContentView(R.layout.wecast_dialog_loading)
        dialog.setCancelable(false)
        return dialog
    }

    /**
     * Content and styling come from the SENDER_GUIDE layout and UI config. The ?. calls skip any
     * ID that layout lacks. Each app row present gets a listener bound to its package, and the
     * cancel button dismisses this dialog.
     */
    fun createChooseAppDialog(context: Context): Dialog {
        val dialog = Dialog(context, R.style.WeCastLoadingDialog)
        val layout: View = WeCastUIConfigManager.getInstance().inflateLayout(WeCastUIConfigManager.ActivityLabel.SENDER_GUIDE, context)
        dialog.setContentView(layout)
        WeCastUIConfigManager.getInstance().applyUiConfig(WeCastUIConfigManager.ActivityLabel.SENDER_GUIDE, layout)
        dialog.setCancelable(true)
        try {
            dialog.findViewById<View>(R.id.layout_app_qvideo)?.setOnClickListener(QQVideoClickListener(context))
            dialog.findViewById<View>(R.id.layout_app_aiqiyi)?.setOnClickListener(IqiyiClickListener(context))
            dialog.findViewById<View>(R.id.layout_app_youku)?.setOnClickListener(YoukuClickListener(context))
            dialog.findViewById<View>(R.id.btn_cancel)?.setOnClickListener(DialogDismissListener(dialog))
        } catch (e: Exception) {
            LogUtil.withTag(tag).error("createChooseAppDialog e = $e")
        }
        return dialog
    }

    /**
     * Installed apps are started without the new-task flag; for other packages the user is sent to
     * the store page.
     */
    fun launchAppOrInstall(context: Context, packageName: String) {
        LogUtil.withTag(tag).verbose("launchAppOrInstall packageName = $packageName")
        if (isAppInstalled(context, packageName)) {
            LogUtil.withTag(tag).verbose("launchAppOrInstall app is installed, launch")
            launchApp(context, packageName, false)
        } else {
            LogUtil.withTag(tag).verbose("launchAppOrInstall app is not installed, try to install")
            tryInstallInMarket(context, packageName)
        }
    }

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        var applicationInfo: ApplicationInfo?
        try {
            // getApplicationInfo throws for an unknown package, so a package that is not installed
            // ends in the catch and yields false.
            applicationInfo = context.applicationContext.packageManager.getApplicationInfo(packageName, 0)
        } catch (e: java.lang.Exception) {
            LogUtil.withTag(tag).error("isAppInstalled e = $e")
            return false
        }
        return null != applicationInfo
    }

    fun launchApp(context: Context, packageName: String, isAddNewTask: Boolean) {
        // An empty package name returns early with only a log entry.
        if (TextUtils.isEmpty(packageName)) {
            LogUtil.withTag(tag).error("launchApp packageName is null")
            return
        }
        val intent = getLaunchIntent(context, packageName, isAddNewTask)
        // Null when the package has no launch intent; nothing is started then.
        if (intent == null) {
            LogUtil.withTag(tag).error("launchApp intent is null")
            return
        }
        context.applicationContext.startActivity(intent)
    }

    fun getLaunchIntent(context: Context, packageName: String, addNewTaskFlag: Boolean): Intent? {
        val packageManager = context.applicationContext.packageManager
        // getLaunchIntentForPackage gives null for a package that is not installed or has no
        // launcher entry, and that null is returned to the caller.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        if (addNewTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }

    fun tryInstallInMarket(context: Context, packageName: String) {
        try {
            val scheme = "market://details?id=$packageName"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme))
            // Needed because the intent is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.applicationContext.startActivity(intent)
        } catch (e: java.lang.Exception) {
            // Reached when starting the intent throws, for example when no app handles the market
            // URI; the user then gets a short toast.
            Toast.makeText(context, context.getString(R.string.wecast_not_install_appstore), Toast.LENGTH_SHORT).show()
            LogUtil.withTag(tag).error("tryInstallInMarket e = $e")
        }
    }
}
