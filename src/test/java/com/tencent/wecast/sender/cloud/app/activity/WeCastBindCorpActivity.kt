// Stands for the host app's bind-corp activity, which the SDK opens by class name (Class.forName): only the
// class has to exist; Robolectric's started-activity record shows what was sent to it.
package com.tencent.wecast.sender.cloud.app.activity

class WeCastBindCorpActivity : android.app.Activity()
