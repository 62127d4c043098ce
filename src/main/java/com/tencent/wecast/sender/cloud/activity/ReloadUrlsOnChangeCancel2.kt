/*
 * A no-argument callback that has CorpAuthClient reload its URLs on each invocation.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient

object ReloadUrlsOnChangeCancel2 : () -> Unit {
	override fun invoke() {
		CorpAuthClient.getInstance().loadUrls()
	}
}
