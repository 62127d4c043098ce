/*
 * Passes an event code, type and tag to native code through CppBridge.callJni under the name
 * "addEventReport", with both ints boxed.
 */
package com.tencent.wecast.utils;

import com.tencent.wecast.jni.CppBridge;

public class EventReporter {
    public EventReporter() {
    }

    public static void reportEvent(int eventCode, int type, String tag) {
        CppBridge.callJni("addEventReport", eventCode, type, tag);
    }
}
