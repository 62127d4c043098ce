/*
 * Response shape holding a return code, a message, a sequence number and nested data that carries
 * a corp id and a signed token.
 */
package com.tencent.wecast.sender.cloud.bean

import com.google.gson.annotations.SerializedName

class ChooseCorpResponseInfo {
    var ret: Int? = null
    var msg: String = ""
    var seq: Int? = null
    var data: ChooseCorpResponseData? = null

    class ChooseCorpResponseData {
        /**
         * Maps the all-lowercase JSON key corpid onto corpId.
         */
        @SerializedName("corpid")
        var corpId: String = ""
        var token: ChooseCorpToken? = null
    }

    class ChooseCorpToken {
        var sign: String = ""
        var rest: Int? = null
    }
}
