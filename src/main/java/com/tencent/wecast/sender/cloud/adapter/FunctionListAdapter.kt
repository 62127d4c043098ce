/*
 * Backs a list view with a fixed list of FunctionItemInfo, showing each item's title and running
 * its clickFunc when the row layout is tapped. Each getView call inflates a new row, and the
 * holder stored in the view tag is never read back by this adapter.
 */
package com.tencent.wecast.sender.cloud.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.bean.FunctionItemInfo

/**
 * 功能列表适配器，点击项目时执行其点击回调
 */
class FunctionListAdapter(context: Context, functionItemList: List<FunctionItemInfo>)
    : BaseAdapter() {

    private val mContext: Context = context

    private val mFunctionItemList: List<FunctionItemInfo> = functionItemList

    private class FunctionItemViewHolder {
        var itemLayout: RelativeLayout? = null
        var titleView: TextView? = null
    }

    /**
     * An empty list yields null; otherwise the position indexes the list directly.
     */
    override fun getItem(position: Int): Any? {
        return if (mFunctionItemList.isNotEmpty())
            mFunctionItemList[position]
        else
            null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mFunctionItemList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View? = LayoutInflater.from(mContext).inflate(
                R.layout.wecast_function_list_item, parent, false)
        val viewHolder = FunctionItemViewHolder()
        viewHolder.itemLayout = view?.findViewById(R.id.rl_function_item)
        viewHolder.titleView = view?.findViewById(R.id.tv_function_title_item)
        view?.tag = viewHolder

        // The lambda captures position, so a tap runs that row's clickFunc, and nothing happens
        // when clickFunc is null.
        viewHolder.itemLayout?.setOnClickListener {
            mFunctionItemList[position].clickFunc?.invoke()
        }
        viewHolder.titleView?.text = mFunctionItemList[position].title
        return view!!
    }
}
