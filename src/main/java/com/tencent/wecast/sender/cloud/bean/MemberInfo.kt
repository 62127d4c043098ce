/*
 * Holds a single user name, null until assigned.
 */
package com.tencent.wecast.sender.cloud.bean

class MemberInfo {
    var userName: String? = null
}
