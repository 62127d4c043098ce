/*
 * Request pairing a corp id with a ticket; both stay null until set.
 */
package com.tencent.wecast.sender.cloud.bean

import com.google.gson.annotations.SerializedName

class CorpAuthRequestInfo {
    @SerializedName("corp_id")
    var corpId: String? = null

    @SerializedName("ticket")
    var ticket: String? = null
}
