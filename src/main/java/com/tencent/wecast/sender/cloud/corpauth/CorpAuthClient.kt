/*
 * Builds RSA-encrypted, Base64 tickets for two requests: getting a corporate authorization code
 * and choosing among several corporations. It also keeps the endpoint addresses and a
 * private-deployment flag in companion state, which getInstance fills from SharedPreferences on
 * first use and which the setters, saveUrls and loadUrls change. For the auth code,
 * requestAuthCode calls fetchCorpAuth, which encrypts the corpId plus a random nonce and hands the
 * request to sendCorpAuth. sendCorpAuth posts it through JsonPostTask and reads retcode, corp_info
 * and result from the reply. The outcome reaches an AuthCodeListener, which requestAuthCode turns
 * into a sticky RequestAuthCodeEvent on the default EventBus.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.tencent.wecast.AppContextHolder
import com.tencent.wecast.AppVersion
import com.tencent.wecast.CastModeHelper
import com.tencent.wecast.service.message.RequestAuthCodeEvent
import com.tencent.wecast.sender.cloud.bean.ChooseCorpInfo
import com.tencent.wecast.sender.cloud.bean.ChooseCorpTicketInfo
import com.tencent.wecast.sender.cloud.bean.CorpAuthRequestInfo
import com.tencent.wecast.sender.cloud.bean.CorpAuthTicketInfo
import com.tencent.wecast.utils.EventBusHelper
import com.tencent.wecast.utils.GsonUtil
import com.tencent.wecast.utils.LogUtil
import org.greenrobot.eventbus.EventBus
import java.security.SecureRandom

/**
 * Instance methods read and write the companion fields, so every instance shares one set of URLs
 * and one flag.
 */
class CorpAuthClient {
    /**
     * Chooses between two embedded PEM keys for the auth-code ticket; because isPrivateFlag treats
     * null as false, the second key applies until a flag is set or loaded.
     */
    private fun getPublicKey(): String {
        return if (isPrivateFlag()) {
            "-----BEGIN PUBLIC KEY-----\n" +
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCzq7YmZ88G1UtybuTeK75h958h\n" +
                    "MiSSOwBL4y4jLCGaEKYVrZN5C6anCX68vqh9Pg9dEbqv01KR4AbZac1sjUNIX1CP\n" +
                    "gHGieFBXu85tfCBpes1ddFguS9LWa+e5Xb+NBfGFocj0iUniWYkIMOMAnmxIo4Ss\n" +
                    "QTW4ONX6qztnQ20bWwIDAQAB\n" +
                    "-----END PUBLIC KEY-----"
        } else {
            "-----BEGIN PUBLIC KEY-----\n" +
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDWNJ78jOp2g/WAH/6WlQVvr3yR\n" +
                    "RvUPWfV8vqiPZHXLH5IqODYSl00oJT9yaOOC44Hn3XxkODYbX5pU7ELY0+mnjHS2\n" +
                    "RNceXMvmPq8sHVsb0vcx2Jt1ho4Ov8bfLpMzabnYmVhQ+m+t/Zfwd6ZvwN4poVBB\n" +
                    "uWSL/FMBomC8Ca6cvwIDAQAB\n" +
                    "-----END PUBLIC KEY-----"
        }
    }

    private fun sendCorpAuth(context: Context, json: String?, listener: AuthCodeListener?) {
        // The context is stored and the run mode reloaded first, because getCorpAuthUrl picks a
        // built-in address from CastModeHelper.getEnv when no custom address applies.
        AppContextHolder.setContext(context)
        CastModeHelper.loadEnv()
        // getInstance also loads the stored URLs and flag when it runs for the first time.
        val url = getInstance().getCorpAuthUrl()
        LogUtil.withTag(NETWORK_UTIL).verbose("corpAuth url:$url  corpAuthJson:$json")
        postJsonAsync(url, json, listener = object : RequestListener {
            override fun onSuccess(json: String?) {
                LogUtil.withTag(NETWORK_UTIL).verbose("resultJson received")
                val gson = Gson()
                val jsonObject: JsonObject = gson.fromJson(json, JsonObject::class.java)
                val jsonElement: JsonElement = jsonObject.get("retcode")
                val retcode = jsonElement.asInt
                // A retcode of 0 is success, for example
                // {"retcode":0,"corp_info":{"corp_name":"A"},"result":"X"} leads to
                // onAuthCode("X", "A"); any other retcode goes to onRequestFail unchanged.
                if (retcode == 0) {
                    val corpInfoElement: JsonElement = jsonObject.get("corp_info")
                    // The corp name is read from the nested corp_info object even when no listener
                    // is given.
                    val corpName = corpInfoElement.asJsonObject.get("corp_name").asString
                    if (null != listener) {
                        val resultElement: JsonElement = jsonObject["result"]
                        listener.onAuthCode(resultElement.asString, corpName)
                    }
                } else {
                    listener?.onRequestFail(retcode)
                }
            }

            override fun onFailed() {
                // A null code here follows the AuthCodeListener rule that null means a network or
                // other non-server error.
                listener?.onRequestFail(null)
            }
        })
    }

    /**
     * nextInt covers the full signed 32-bit range, so the nonce text may be negative, for example
     * "-12345".
     */
    private fun generateNonce(): String {
        val nonce: Int = SecureRandom().nextInt()
        return nonce.toString()
    }

    /**
     * JsonPostTask is started and returns at once, so listener callbacks come from the task rather
     * than from the caller's stack.
     */
    private fun postJsonAsync(url: String, json: String?, listener: RequestListener) {
        JsonPostTask(url, json, listener)
            .start()
    }

    /**
     * The application context comes from AppContextHolder; isPrivate and isDefault are copied only
     * into the success event.
     */
    fun requestAuthCode(corpId: String, isPrivate:Boolean, isDefault: Boolean = true) {
        val applicationContext: Context = AppContextHolder.getContext()
        fetchCorpAuth(applicationContext, corpId, object : AuthCodeListener {
            override fun onAuthCode(authCode: String, corpName: String) {
                LogUtil.withTag(NETWORK_UTIL).verbose("AuthCode received")
                val event = RequestAuthCodeEvent()
                event.result = event.succeeded
                event.authCode = authCode
                event.corpId = corpId
                event.corpName = corpName
                event.isPrivate = isPrivate
                event.isDefault = isDefault
                // A sticky post keeps the latest event, so subscribers that register after the
                // reply still receive it.
                EventBus.getDefault().postSticky(event)
                EventBusHelper.unregister(this)
            }

            override fun onRequestFail(errCode: Int?) {
                LogUtil.withTag(NETWORK_UTIL).verbose("AuthCode onRequestFail")
                // The failure event carries only corpId and the error code, which is null for
                // network errors or a failed encryption.
                val event = RequestAuthCodeEvent()
                event.result = event.failed
                event.corpId = corpId
                event.errCode = errCode
                EventBus.getDefault().postSticky(event)
            }
        })
    }

    /**
    参数交互过程：
    第一步：
    构造CorpAuthTicketInfo对象（corpId、nonce）并转为json字符串
    第二步:
    json字符串使用RSA以及public key进行加密后使用base64编码，作为ticket
    第三步:
    构造CorpAuthRequestInfo对象（corpId、ticket）并转为json字符串，发送到企业授权接口
     */
    fun fetchCorpAuth(appContext: Context, corpId: String, listener: AuthCodeListener?) {
        // The encrypted ticket holds the corpId and a fresh nonce, and the corpId is sent again in
        // plain form beside it.
        val corpAuthTicketInfo = CorpAuthTicketInfo()
        corpAuthTicketInfo.corpId = corpId
        corpAuthTicketInfo.nonce = generateNonce()
        // With HTML escaping off, characters such as '=' or '<' stay literal in the JSON that gets
        // encrypted and sent.
        val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
        val json = gson.toJson(corpAuthTicketInfo)
        val encrypted = RsaCipher.encrypt(getPublicKey(), json)
        // If RsaCipher.encrypt yields null, no request is sent and the listener gets
        // onRequestFail(null) at once.
        if (null != encrypted) {
            // NO_WRAP yields Base64 on a single line with no newline characters, so the ticket
            // fits inside a JSON string value.
            val ticket = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            val corpAuthInfo = CorpAuthRequestInfo()
            corpAuthInfo.corpId = corpId
            corpAuthInfo.ticket = ticket
            val corpAuthJson: String = gson.toJson(corpAuthInfo)
            sendCorpAuth(appContext, corpAuthJson, listener)
        } else {
            LogUtil.withTag(NETWORK_UTIL).verbose("Get AuthCode Fail Ticket Null")
            listener?.onRequestFail(null)
        }
    }

    fun getCorpAuthUrl(): String {
        // Calling getInstance here makes sure the stored URLs were loaded before corpAuthUrl is
        // read.
        if (instance == null) {
            getInstance()
        }
        // A custom address is used only if it is non-empty and useBuiltInUrl is false; otherwise
        // env 1 and 2 pick their own built-in endpoints and any other value gets the default one.
        val url: String = if (!TextUtils.isEmpty(corpAuthUrl) && !useBuiltInUrl) {
            corpAuthUrl!!
        } else {
            // 未设置自定义地址时按运行模式选择内置地址
            val mode = CastModeHelper.getEnv()
            when (mode) {
                1 -> {
                    "https://auth-prep.service-hub.example/tools/get_corp_auth_secure"
                }
                2 -> {
                    "https://auth-dev.service-hub.example/tools/get_corp_auth_secure"
                }
                else -> {
                    "https://auth.service-hub.example/tools/get_corp_auth_secure"
                }
            }
        }
        return url
    }

    fun getConfigCenterUrl(): String {
        if (instance == null) {
            getInstance()
        }
        // Same selection rule as getCorpAuthUrl; the result is a base address to which
        // requestChooseCorp appends "/corp/choose".
        val url: String = if (!TextUtils.isEmpty(configCenterUrl) && !useBuiltInUrl) {
            configCenterUrl!!
        } else {
            val mode = CastModeHelper.getEnv()
            when (mode) {
                1 -> "https://settings-prep.service-hub.example"
                2 -> "https://settings-dev.service-hub.example"
                else -> "https://settings.service-hub.example"
            }
        }
        return url
    }

    fun setConfigCenterUrl(configCenterUrl: String?) {
        // Any non-null address turns the private flag on and null turns it off, so whichever
        // setter runs last decides which public keys are used.
        privateFlag = (null != configCenterUrl)
        CorpAuthClient.configCenterUrl = configCenterUrl
    }

    fun setCorpAuthUrl(corpAuthUrl: String?) {
        privateFlag = (null != corpAuthUrl)
        CorpAuthClient.corpAuthUrl = corpAuthUrl
    }

    fun saveUrls(context: Context) {
        // Values are stored only when both addresses are set and built-in addresses are not
        // forced; otherwise memory is cleared and null or false is written to each of the three
        // preference files.
        if (useBuiltInUrl || null == configCenterUrl || null == corpAuthUrl) {
            corpAuthUrl = null
            configCenterUrl = null
            privateFlag = false
            AppContextHolder.getContext().getSharedPreferences("configCenterUrl", Context.MODE_PRIVATE)
                .edit().putString("configCenterUrl", null).apply()
            AppContextHolder.getContext().getSharedPreferences("corpAuthUrl", Context.MODE_PRIVATE)
                .edit().putString("corpAuthUrl", null).apply()
            AppContextHolder.getContext().getSharedPreferences("privateFlag", Context.MODE_PRIVATE)
                .edit().putBoolean("privateFlag", false).apply()
        } else {
            // Each value lives in its own preference file named after its key, the same names
            // getInstance and loadUrls read.
            context.getSharedPreferences("configCenterUrl", Context.MODE_PRIVATE)
                .edit().putString("configCenterUrl", configCenterUrl).apply()
            context.getSharedPreferences("corpAuthUrl", Context.MODE_PRIVATE)
                .edit().putString("corpAuthUrl", corpAuthUrl).apply()
            context.getSharedPreferences("privateFlag", Context.MODE_PRIVATE)
                .edit().putBoolean("privateFlag", true).apply()
        }
    }

    fun loadUrls() {
        corpAuthUrl = AppContextHolder.getContext().getSharedPreferences("corpAuthUrl", Context.MODE_PRIVATE)
                .getString("corpAuthUrl", null)
        configCenterUrl = AppContextHolder.getContext().getSharedPreferences("configCenterUrl", Context.MODE_PRIVATE)
                .getString("configCenterUrl", null)
        // The flag is true only when both addresses were stored; one stored address alone gives
        // false.
        privateFlag = corpAuthUrl != null && configCenterUrl != null
    }

    /**
     * 构建多企业选择请求的payload
     * @param context
     * @param corpToken
     * @param tokenKey
     */
    fun buildChooseCorpPayload(context: Context, corpToken: String?, tokenKey: String): String {
        // A null token logs an error and returns an empty string, which requestChooseCorp still
        // posts as the body.
        if (null != corpToken) {
            val chooseCorpTicketInfo = ChooseCorpTicketInfo()
            chooseCorpTicketInfo.corpToken = corpToken
            // The timestamp is the current epoch time in milliseconds as decimal text.
            chooseCorpTicketInfo.timestamp = System.currentTimeMillis().toString()
            chooseCorpTicketInfo.versionInt = AppVersion.versionCode
            chooseCorpTicketInfo.tokenKey = tokenKey
            val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
            val json = gson.toJson(chooseCorpTicketInfo)
            LogUtil.withTag(NETWORK_UTIL).verbose("ChooseCorpTicketInfo built")
            // The key comes from getPublicKeyByFlag, a different pair from the one getPublicKey
            // gives for the auth-code ticket.
            val ticket = Base64.encodeToString(
                RsaCipher.encrypt(getPublicKeyByFlag(context), json),
                Base64.NO_WRAP
            )
            val chooseCorpInfo = ChooseCorpInfo()
            // seq is a random signed 32-bit value placed next to the ticket in the outer JSON.
            chooseCorpInfo.seq = SecureRandom().nextInt()
            chooseCorpInfo.ticket = ticket
            LogUtil.withTag(NETWORK_UTIL).verbose("Url:" + CorpAuthClient.getInstance().getCorpAuthUrl() + "  ChooseCorpInfo:" + GsonUtil.getGson().toJson(chooseCorpInfo))
            return GsonUtil.getGson().toJson(chooseCorpInfo)
        } else {
            LogUtil.withTag(NETWORK_UTIL).error("corp token null")
        }
        return ""
    }

    /**
     * 请求多企业选择接口
     * @param context
     * @param corpToken
     * @param tokenKey
     * @param requestListener
     */
    fun requestChooseCorp(
        context: Context,
        corpToken: String?,
        tokenKey: String,
        requestListener: RequestListener
    ) {
        // The payload is built on the calling thread before the post starts, and the listener
        // receives the raw reply JSON.
        postJsonAsync(
            getConfigCenterUrl() + "/corp/choose",
            buildChooseCorpPayload(context, corpToken, tokenKey),
            requestListener
        )
    }

    fun getPublicKeyByFlag(context: Context): String {
        // A null flag is loaded once from preferences, defaulting to false, and later calls reuse
        // that value.
        if (null == privateFlag) {
            privateFlag = context.getSharedPreferences("privateFlag", Context.MODE_PRIVATE)
                    .getBoolean("privateFlag", false)
        }
        return if (privateFlag!!) {
            "-----BEGIN PUBLIC KEY-----\n" +
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCWlQn81+FYDl9HBwSmW6qRySz\n" +
                    "5d6Kr2CUThwc5fY4N1RjlHM+p3TV2IFO9ygEO9rRH6LisayCgjEGmTANoSM4Ouaq\n" +
                    "jAiwY8ri1g0whVk78HxFOa5keqhtp14+OirxVzxtEc6AlEIFa0YA+33zct4AspSb\n" +
                    "bqKHcKFO9TmNyUpm/wIDAQAB\n" +
                    "-----END PUBLIC KEY-----"
        } else {
            "-----BEGIN PUBLIC KEY-----\n" +
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCooVF38/WM9am6RepYmycWkCw2\n" +
                    "J0bU9hoKp+N+wmQ/c6hCJNBmxQbwaiO0+fmyaorQvLM3B59pexKQ+EAta8zNf413\n" +
                    "WDJV4oVfeQ04riumj2S4PVdakLfWstRDaNxwJZNn2yz/RZvyQLC1AYXaTQJ17Gxd\n" +
                    "bq0cztpSOtTL6VWUIQIDAQAB\n" +
                    "-----END PUBLIC KEY-----"
        }
    }

    fun isPrivateFlag(): Boolean {
        // A flag that has not been loaded yet counts as false.
        return privateFlag ?: false
    }

    /**
     * These fields are process-wide and shared by all callers, since every method reads them
     * directly.
     */
    companion object {
        private const val NETWORK_UTIL = "NetworkUtil"
        @Volatile
        private var instance: CorpAuthClient? = null
        private var corpAuthUrl: String? = null
        private var configCenterUrl: String? = null
        /**
         * When true, both URL getters ignore custom addresses and saveUrls clears the stored ones.
         */
        private var useBuiltInUrl = false
        /**
         * Null means not loaded yet; getInstance, loadUrls, the setters and saveUrls all assign
         * it.
         */
        private var privateFlag: Boolean? = null

        /**
         * The lock is taken only on first use. The three preference values are loaded once, before
         * the instance is published.
         */
        fun getInstance(): CorpAuthClient {
            // The outer check skips the lock once the instance exists, and the inner check stops
            // two threads that both waited on the lock from loading and creating it twice.
            if (instance == null) {
                synchronized(CorpAuthClient::class.java) {
                    if (instance == null) {
                        corpAuthUrl = AppContextHolder.getContext().getSharedPreferences("corpAuthUrl", Context.MODE_PRIVATE)
                            .getString("corpAuthUrl", null)
                        configCenterUrl = AppContextHolder.getContext().getSharedPreferences("configCenterUrl", Context.MODE_PRIVATE)
                            .getString("configCenterUrl", null)
                        privateFlag = AppContextHolder.getContext().getSharedPreferences("privateFlag", Context.MODE_PRIVATE)
                            .getBoolean("privateFlag", false)
                        // Assigned after the three reads, so a thread that sees a non-null value
                        // through this volatile field also sees the loaded URLs and flag.
                        instance =
                            CorpAuthClient()
                    }
                }
            }
            return instance!!
        }
    }

    interface AuthCodeListener {
        /**
         * @param authCode 授权码
         */
        fun onAuthCode(authCode: String, corpName: String)

        /**
         * @param errcode errcode为null为网络或其他错误，否则为具体错误码
         */
        fun onRequestFail(errcode: Int?)
    }

    /**
     * sendCorpAuth implements this listener itself, while requestChooseCorp passes the caller's
     * listener straight to JsonPostTask.
     */
    interface RequestListener {
        /**
         * 请求成功回调
         * @param json
         */
        fun onSuccess(json: String?)

        /**
         * 请求失败回调
         */
        fun onFailed()
    }
}
