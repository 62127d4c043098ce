/*
 * Request body with a sequence number and a ticket; version is always 0.
 */
package com.tencent.wecast.sender.cloud.bean

class ChooseCorpInfo {
    val version = 0

    var seq: Int? = null

    var ticket: String = ""
}
