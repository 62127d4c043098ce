package com.tencent.wecast.sender.cloud.corpauth

import com.tencent.wecast.utils.LogUtil
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts a JSON body to the URL on its own thread. The listener is called once, on that thread:
 * onSuccess with the body of a 2xx answer, onFailed on any other answer or error. The listeners
 * post their UI work to the main thread themselves (runOnUiThread, EventBus ThreadMode.MAIN).
 * A null body is sent as an empty one.
 */
class JsonPostTask(
    private val url: String,
    private val json: String?,
    private val listener: CorpAuthClient.RequestListener
) : Thread("JsonPostTask") {

    override fun run() {
        val result: String? = try {
            post()
        } catch (e: Exception) {
            LogUtil.withTag(TAG).error(e, "post failed")
            null
        }
        if (result != null) listener.onSuccess(result) else listener.onFailed()
    }

    /** Returns the body of a 2xx answer, or null for any other code. */
    private fun post(): String? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.outputStream.use { it.write((json ?: "").toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) {
                LogUtil.withTag(TAG).error("post answered $code")
                return null
            }
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "JsonPostTask"
        private const val TIMEOUT_MS = 10000
    }
}
