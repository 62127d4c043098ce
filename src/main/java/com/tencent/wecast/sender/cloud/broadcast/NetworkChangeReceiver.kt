package com.tencent.wecast.sender.cloud.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.tencent.wecast.utils.NetworkUtil

/**
 * Tells its listeners whether the network is there after each connectivity or Wi-Fi broadcast
 * that it is registered for.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    private val listeners = ArrayList<OnNetWorkChangeListener>()

    fun addOnNetWorkChangeListener(listener: OnNetWorkChangeListener) {
        listeners.add(listener)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val connected = NetworkUtil.isNetworkAvailable(context)
        for (listener in listeners) {
            if (connected) listener.onNetConnected() else listener.onNetDisconnected()
        }
    }

    interface OnNetWorkChangeListener {
        fun onNetDisconnected()

        fun onNetConnected()
    }
}
