/*
 * Reads one string; null passes through unchanged, and any non-string value makes the cast throw.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class DisconnectPopupEvent {
    public String msg;

    public static DisconnectPopupEvent parse(MessageCodec.MessageReader reader) {
        DisconnectPopupEvent event = new DisconnectPopupEvent();
        event.msg = (String) reader.readValue();
        return event;
    }
}
