/*
 * A title paired with an optional no-argument callback, null when unset.
 */
package com.tencent.wecast.sender.cloud.bean

class FunctionItemInfo {
    var title: String = ""
    var clickFunc : (() -> Unit)? = null
}
