/*
 * Gson-mapped payload of timestamp, integer version, corp token and URL token, all filled in by
 * the caller except the user id.
 */
package com.tencent.wecast.sender.cloud.bean

import com.google.gson.annotations.SerializedName
import com.tencent.wecast.utils.DeviceInfoUtil

class ChooseCorpTicketInfo {

    var timestamp: String = ""

    @SerializedName("version_int")
    var versionInt: Long? = null

    @SerializedName("user_id")
    val userId: String = DeviceInfoUtil.getDeviceName()

    @SerializedName("corp_token")
    var corpToken: String = ""

    /**
     * Serialized under the key url_token, not tokenKey.
     */
    @SerializedName("url_token")
    var tokenKey: String = ""
}
