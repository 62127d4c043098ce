/*
 * Reads one integer error code; the cast fails if the sender wrote another type, such as a Long.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class LoginFailedEvent {
    public int errorCode;

    public static LoginFailedEvent parse(MessageCodec.MessageReader reader)
    {
        LoginFailedEvent event = new LoginFailedEvent();
        event.errorCode = (int) reader.readValue();
        return event;
    }
}
