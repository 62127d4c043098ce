/*
 * Shows a bottom sheet dialog that lists function items through FunctionListAdapter, with an
 * optional title and a cancel row. onCreate sets the layout, stretches the window to full width at
 * the bottom of the screen and then wires the views. initViews must run after setContentView
 * because it looks up views in that layout, and the lookups would return null before it.
 */
package com.tencent.wecast.sender.cloud.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.adapter.FunctionListAdapter
import com.tencent.wecast.sender.cloud.bean.FunctionItemInfo

class FunctionDialog(
    activity: Activity,
    private var functionItems: List<FunctionItemInfo>,
    private var title: String?
) : Dialog(activity, R.style.WeCastBottomSheetDialog) {
    private var listView: ListView? = null
    private var cancelLayout: RelativeLayout? = null
    private var titleView: TextView? = null

    private fun initViews() {
        this.listView = findViewById<ListView>(R.id.lv_function)
        // Rows are built by FunctionListAdapter from the list passed to the constructor.
        this.listView?.adapter = FunctionListAdapter(context, this.functionItems)
        this.cancelLayout = findViewById<RelativeLayout>(R.id.rl_cancel_function)
        this.cancelLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
        this.titleView = findViewById<TextView>(R.id.tv_function_title)
        // A null or empty title hides the header; otherwise the title fills the placeholder of the
        // wecast_bottom_sheet_dialog_title format string.
        if (!TextUtils.isEmpty(this.title)) {
            titleView?.visibility = View.VISIBLE
            var text = context.getString(R.string.wecast_bottom_sheet_dialog_title)
            text = String.format(text, this.title)
            titleView?.text = text
        } else {
            titleView?.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wecast_dialog_function)

        window?.apply {
            setGravity(Gravity.BOTTOM)
            // MATCH_PARENT width spans the screen and WRAP_CONTENT height fits the list. The
            // edited attributes are assigned back because the window applies layout changes
            // through the attributes setter.
            val params = attributes?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            attributes = params
        }
        initViews()
    }
}
