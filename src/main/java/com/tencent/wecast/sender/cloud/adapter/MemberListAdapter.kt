/*
 * Shows the userName of each MemberInfo in a list view, with rows inflated and styled by
 * WeCastUIConfigManager under the SENDER_USER_LIST label. A null list behaves as an empty one in
 * getCount and getItem, and each getView call builds a new row.
 */
package com.tencent.wecast.sender.cloud.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.bean.MemberInfo

class MemberListAdapter : BaseAdapter {

    private val inflater: LayoutInflater
    private val context: Context

    private val userInfoList: List<MemberInfo>?

    constructor(context: Context, userInfoList: List<MemberInfo>?) {
        this.userInfoList = userInfoList
        this.inflater = LayoutInflater.from(context)
        this.context = context
    }

    override fun getCount(): Int {
        return if (userInfoList == null) 0 else userInfoList.size
    }

    override fun getItem(i: Int): Any? {
        // Returns null for a null list or an index at or past the end; for example, i = 3 with
        // three members gives null.
        return if (userInfoList == null || i >= userInfoList.size) null else userInfoList[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        // The row is styled before binding, and the inflated layout must contain tv_show_user_name
        // for the cast below to succeed.
        val childView = WeCastUIConfigManager.getInstance()
            .inflateLayout(WeCastUIConfigManager.ActivityLabel.SENDER_USER_LIST, context)
        WeCastUIConfigManager.getInstance()
            .applyUiConfig(WeCastUIConfigManager.ActivityLabel.SENDER_USER_LIST, childView)
        val memberItemViewHolder = MemberItemViewHolder()
        memberItemViewHolder.nameView = childView!!.findViewById<View>(R.id.tv_show_user_name) as TextView
        childView.tag = memberItemViewHolder

        val memberInfo = userInfoList!![i]

        memberItemViewHolder.nameView!!.text = memberInfo.userName
        return childView
    }

    class MemberItemViewHolder {
        var nameView: TextView? = null
    }
}
