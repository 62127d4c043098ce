/*
 * Builds the cast recovery dialog for a device name and stores it on the activity. The tips string
 * is a format template whose result is parsed as HTML and then turned back into plain text, so
 * markup is stripped before showAlertDialog receives it. Both buttons log the choice and call
 * recoveryCast, with false for reconnect and true for close.
 */
package com.tencent.wecast.sender.cloud.activity

import android.os.Build
import android.text.Html
import android.text.Spanned
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.utils.LogUtil

class RecoveryDialogRunnable(
    private val activity: CloudMainActivity1,
    private val deviceName: String?
) : Runnable {

    override fun run() {
        // show user the cast recovery dialog
        val disconnectTips = activity.getString(R.string.wecast_detected_disconnect_tips)
        val s = String.format(disconnectTips, deviceName)
        // FROM_HTML_MODE_LEGACY needs API 24 (N); older releases use the one-argument form.
        val spannedDisconnectTips: Spanned = if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.N) {
            Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(s)
        }

        val builder = activity.showAlertDialog(
            activity.getString(R.string.wecast_reconnect_device),
            spannedDisconnectTips.toString(),
            activity.getString(R.string.wecast_reconnect_text),
            {
                LogUtil.keyPoint()
                    .info("do recovery by user click.")
                activity.recoveryCast(false)
            },
            activity.getString(R.string.wecast_close_text),
            {
                LogUtil.keyPoint()
                    .info("cancel recovery by user click.")
                activity.recoveryCast(true)
            }
        )
        activity.mRecoveryDialog = builder
    }
}
