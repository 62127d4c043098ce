/*
 * Stateless no-argument callback; each invoke tells CorpAuthClient's instance to load its URLs
 * again.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient

object ReloadUrlsOnBindCancel: Function0<Unit> {
    override fun invoke() {
        CorpAuthClient.getInstance().loadUrls()
    }
}
