package com.tencent.wecast.sender.cloud.ui

import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.WeCastUIConfigManager.UITemplateId
import com.tencent.wecast.sender.cloud.bean.WeCastInfo

/**
 * Selects the active skin template.
 */
class UiTemplateSelector {
    /**
     * Returns TEMPLATE_2 only when mirroring is on and the cast scheme is not scheme one; every
     * other combination gives TEMPLATE_1.
     */
    companion object {
        @JvmStatic
        fun getTemplateId(): UITemplateId =
            if (WeCastInfo.instance.usingMirror && !WeCastConfigManager.getInstance().isSchemeOne()) {
                UITemplateId.TEMPLATE_2
            } else {
                UITemplateId.TEMPLATE_1
            }
    }
}
