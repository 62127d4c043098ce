/*
 * Answers SSDP discovery requests from this device with canned DLNA or Google Cast replies passed
 * in as job extras. onStartJob starts a HandlerThread running discoveryTask only when both replies
 * are non-empty. The task joins the multicast group and unicasts a reply to each accepted request.
 * stopRequested and the sockets are shared with the job callbacks, and onDestroy sets the flag and
 * closes the sockets to end the loop.
 */
package com.tencent.wecast.sender.cloud.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import com.tencent.wecast.CastModeHelper
import com.tencent.wecast.utils.LogUtil
import com.tencent.wecast.utils.NetworkUtil
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.nio.charset.Charset
import java.util.Scanner

class SSDPDiscoveryJobService : JobService() {
    /**
     * Set by onStopJob and onDestroy and read by the receive loop between datagrams; discoveryTask
     * sets it back to false when it starts.
     */
    private var stopRequested: Boolean = false
    private var multicastSocket: MulticastSocket? = null
    private var datagramSocket: DatagramSocket? = null
    private var dlnaResponse: String? = null
    private var googleCastResponse: String? = null

    private var handler: Handler? = null
    private var handlerThread: HandlerThread? = null
    /**
     * Kept so the worker thread can call jobFinished when the loop fails.
     */
    private var jobParams: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        jobParams = params
        // getString gives null for a missing extra, and TextUtils.isEmpty treats null like "", so
        // a missing extra keeps the job from starting.
        dlnaResponse = params.extras.getString("dlna_discovery_rsp")
        googleCastResponse = params.extras.getString("googlecast_discovery_rsp")
        LogUtil.keyPoint().verbose("dlnaRsp is $dlnaResponse\n" + "googleCastRsp is $googleCastResponse")
        // Discovery runs only when both responses are present. True is returned only then, so the
        // job stays marked as running only while the discovery thread runs.
        if (!TextUtils.isEmpty(googleCastResponse) && !TextUtils.isEmpty(dlnaResponse)) {
            //将dlna响应中的LOCATION地址复制到剪贴板
            if(CastModeHelper.getEnv() == 2 && dlnaResponse != null){
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Label", dlnaResponse!!.substring(dlnaResponse!!.indexOf("LOCATION:", 0)+9, dlnaResponse!!.indexOf("\r\n",dlnaResponse!!.indexOf("LOCATION:", 0)+9))))
            }
            // The blocking loop gets its own thread, off the main thread where job callbacks run.
            handlerThread = HandlerThread("ssdp_service")
            handlerThread!!.start()
            val looper = handlerThread!!.looper
            handler = Handler(looper)
            handler!!.post(discoveryTask)
            return true
        }
        return false
    }


    override fun onStopJob(params: JobParameters): Boolean {
        stopRequested = true
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.keyPoint().verbose("stop ssdp discovery service.")
        stopRequested = true
        // Closing the sockets makes a blocked receive throw into the catch in discoveryTask; since
        // stopRequested is already true by then, jobFinished is not called.
        multicastSocket?.close()
        datagramSocket?.close()
        multicastSocket = null
        datagramSocket = null
        handler?.removeCallbacks(discoveryTask)
        handlerThread?.quit()
    }

    private var discoveryTask = object : Runnable {

        override fun run() {
            LogUtil.keyPoint().verbose("start ssdp discovery service.")
            stopRequested = false
            //本机ip，用于过滤探测请求来源
            val wlanAddr = NetworkUtil.getLocalIpAddress()
            try {
                val group = InetSocketAddress("239.255.255.250", 1900)
                multicastSocket = MulticastSocket(1900)
                multicastSocket?.loopbackMode = true
                multicastSocket?.joinGroup(group, NetworkUtil.getActiveNetworkInterface())
                // One 1024-byte packet is reused for every receive; longer datagrams are truncated
                // to 1024 bytes.
                var dp = DatagramPacket(ByteArray(1024), 1024)
                datagramSocket = DatagramSocket()
                while (!stopRequested) {
                    // This blocks, so the stop flag is seen only after the next datagram arrives
                    // or when a closed socket makes this throw.
                    multicastSocket?.receive(dp)
                    val message = String(dp.data, 0, dp.length)
                    // Any datagram whose text contains discover_cast is dropped without a reply.
                    if (message.contains("discover_cast")) {
                        continue
                    }
                    var datagramPacket: DatagramPacket
                    //只响应来自本机地址的探测请求
                    if (wlanAddr != dp.address.hostAddress) {
                      continue
                    }
                    //ST为dial时回复googlecast响应，否则回复dlna响应，并将其中的upnp:rootdevice替换为请求的ST
                    val dataByteArray: ByteArray? = if (hasDialTarget(message, "ST")) {
                        googleCastResponse?.toByteArray(Charset.forName("utf-8"))
                    } else {
                        var rsp = dlnaResponse
                        val st = parseSearchTarget(message)
                        // A request with no ST line gives ""; "" or upnp:rootdevice keeps the
                        // template as is, while ST: ssdp:all turns each upnp:rootdevice in it into
                        // ssdp:all.
                        if ("" != st && "upnp:rootdevice" != st) {
                            rsp = rsp?.replace("upnp:rootdevice", st)
                        }
                        rsp?.toByteArray(Charset.forName("utf-8"))
                    }
                    // A null template gives null bytes and no reply; otherwise the reply goes to
                    // the sender's address and source port.
                    dataByteArray?.run {
                        datagramPacket = DatagramPacket(this, this.size, dp.address, dp.port)
                        datagramSocket?.send(datagramPacket)
                    }
                }
            } catch (e: Exception) {
                multicastSocket?.close()
                datagramSocket?.close()
                LogUtil.withTag(TAG).error("Exception:${e.toString()}")
                e.printStackTrace()
                // Ended by a failure rather than by a stop: the job is done.
                if (!stopRequested) jobFinished(jobParams, false)
            }
        }
    }

    /**
     * 是否支持dial触发google投屏
     */
    private fun hasDialTarget(search: String, fieldName: String): Boolean {
        // Skips the request line; the first header whose trimmed name matches case-insensitively
        // decides, so "st: urn:dial-multiscreen-org:service:dial:1" gives true.
        val scanner = Scanner(search)

        scanner.nextLine()

        while (scanner.hasNextLine()) {
            val line = scanner.nextLine()
            val index = line.indexOf(':')
            if (index == -1)
                continue

            val name = line.substring(0, index).trim { it <= ' ' }

            if (fieldName.equals(name, ignoreCase = true)) {
                val st = line.substring(index + 1).trim { it <= ' ' }
                return st.contains("urn:dial-multiscreen-org:service:dial:1")
            }
        }

        return false
    }

    private fun parseSearchTarget(search: String): String {
        var st = ""
        val scanner = Scanner(search)

        scanner.nextLine()

        while (scanner.hasNextLine()) {
            val line = scanner.nextLine()
            val target = "ST:"
            val stIndex = line.indexOf(target)

            // Unlike hasDialTarget, this match is case-sensitive and anchored at the line start:
            // "ST: upnp:rootdevice" gives "upnp:rootdevice", while "st: x" gives "".
            if (line.startsWith(target) && stIndex != -1) {
                st = line.substring(stIndex + target.length, line.length).trim()
                break
            }
        }
        return st
    }

    companion object {
        private const val TAG = "SSDPDiscoveryJobService"
    }
}
