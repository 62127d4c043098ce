/*
 * A no-argument callback that makes CorpAuthClient reload its URLs whenever invoked.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient

object ReloadUrlsOnRetryCancel2 : () -> Unit {
	override fun invoke() {
		CorpAuthClient.getInstance().loadUrls()
	}
}
