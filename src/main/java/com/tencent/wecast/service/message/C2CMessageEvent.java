/*
 * Reads an integer code and then a string message; if the sender reverses them, the first cast
 * throws.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class C2CMessageEvent {
    public int code;
    public String message;

    public static C2CMessageEvent parse(MessageCodec.MessageReader reader) {
        C2CMessageEvent event = new C2CMessageEvent();
        event.code = (int) reader.readValue();
        event.message = (String) reader.readValue();
        return event;
    }
}
