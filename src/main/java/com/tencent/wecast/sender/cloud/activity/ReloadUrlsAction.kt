/*
 * Stateless callback that makes CorpAuthClient's instance load its URLs on every call.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient

object ReloadUrlsAction : () -> Unit {
	override fun invoke() {
		CorpAuthClient.getInstance().loadUrls()
	}
}
