/*
 * Stateless no-argument callback; each invoke asks CorpAuthClient's instance to reload its URLs.
 */
package com.tencent.wecast.sender.cloud.activity

import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient

object ReloadUrlsOnChangeCancel: Function0<Unit> {
    override fun invoke() {
        CorpAuthClient.getInstance().loadUrls()
    }
}
