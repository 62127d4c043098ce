/*
 * Shows one alert line, an icon plus text, chosen from a set of active alerts keyed by integer
 * code. addAlert and removeAlert change the map and then call refreshAlert to redraw, and the
 * entry with the largest code wins, so the code acts as a priority. The layout variant is picked
 * once at construction from WeCastConfigManager's isSchemeOne flag.
 */
package com.tencent.wecast.sender.cloud.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.sender.cloud.R

class WeCastAlert @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    companion object {
        private const val TAG = "WeCastAlert"
    }
    /**
     * Keyed by code, so adding an alert with an existing code replaces its text; the alert shown
     * depends only on the keys, not on insertion order.
     */
    private var alerts = LinkedHashMap<Int, AlertInfo>()
    private var autoVisibility = true
    private var iconView: ImageView? = null
    private var textView: TextView? = null

    init {
        val isSchemeOne = WeCastConfigManager.getInstance().isSchemeOne
        if (isSchemeOne) {
            inflate(context, R.layout.wecast_alert_1, this)
        } else {
            inflate(context, R.layout.wecast_alert_2, this)
        }
        iconView = findViewById(R.id.iv_alert_icon)
        textView = findViewById(R.id.tv_alert_text)
        refreshAlert()
    }

    private fun refreshAlert() {
        if (autoVisibility) {
            visibility = if (hasAlerts()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        // The largest key wins: with codes 2 and 5 present, code 5's text shows. Removing 5 falls
        // back to 2, and removing 2 as well hides the icon, the text and, with autoVisibility, the
        // whole view.
        val maxPriorityAlert = this.alerts.entries.maxByOrNull { it.key }
        if (maxPriorityAlert == null) {
            iconView?.visibility = View.GONE
            textView?.visibility = View.GONE
            textView?.text = ""
            return
        }
        val value = maxPriorityAlert.value
        iconView?.visibility = View.VISIBLE
        textView?.visibility = View.VISIBLE
        textView?.text = value.getText()
    }

    fun addAlert(alertInfo: AlertInfo) {
        this.alerts[alertInfo.getCode()] = alertInfo
        refreshAlert()
    }

    /**
     * Removing an unknown code leaves the map unchanged but still redraws.
     */
    fun removeAlert(code: Int) {
        this.alerts.remove(code)
        refreshAlert()
    }

    fun hasAlerts(): Boolean {
        return this.alerts.isNotEmpty()
    }

    class AlertInfo {
        private var code: Int = 0
        private var text: String = ""

        /**
         * Gives code 0 and empty text.
         */
        constructor() {}

        constructor(code: Int, text: String){
            this.text = text
            this.code = code
        }

        fun getCode(): Int{
            return this.code
        }

        fun getText(): String {
            return this.text
        }
    }
}
