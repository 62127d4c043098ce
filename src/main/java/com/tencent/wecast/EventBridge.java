/*
 * Routes native "postEvent" callbacks into Java: registerEventCallback installs a handler that
 * reads an int event code first, then hands that code and the rest of the same reader to the
 * subclass's onEvent.
 */
package com.tencent.wecast;

import com.tencent.wecast.jni.CppBridge;
import com.tencent.wecast.jni.MessageCodec;

public abstract class EventBridge {

    public void registerEventCallback() {
        // Event callback
        CppBridge.registerCallback("postEvent", new CppBridge.CppCallback() {
            @Override
            public MessageCodec.MessageWriter handle(MessageCodec.MessageReader reader) {
                int eventCode = (int) reader.readValue();

                EventBridge.this.onEvent(eventCode, reader);

                return null;
            }
        });
    }

    protected abstract void onEvent(int eventCode, MessageCodec.MessageReader reader);

}
