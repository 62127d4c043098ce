/*
 * Holds a corp id and a nonce under snake_case JSON keys; both are nullable.
 */
package com.tencent.wecast.sender.cloud.bean

import com.google.gson.annotations.SerializedName

class CorpAuthTicketInfo {

    @SerializedName("corp_id")
    var corpId: String? = null

    @SerializedName("nonce")
    var nonce: String? = null
}
