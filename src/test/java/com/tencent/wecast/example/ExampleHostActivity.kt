package com.tencent.wecast.example

import android.app.Activity
import android.os.Bundle
import com.tencent.wecast.sender.cloud.WeCast

/** A host app's screen: all it does is start the SDK with the values it was given. */
class ExampleHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeCast.run(this, intent.getStringExtra("corpId") ?: "", intent.getStringExtra("authCode") ?: "",
            intent.getStringExtra("userName") ?: "")
    }
}
