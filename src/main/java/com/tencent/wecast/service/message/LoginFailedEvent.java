/*
 * Reads one integer state; the cast fails if the sender wrote another type, such as a Long.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class LoginFailedEvent {
    public int state;

    public static LoginFailedEvent parse(MessageCodec.MessageReader reader)
    {
        LoginFailedEvent event = new LoginFailedEvent();
        event.state = (int) reader.readValue();
        return event;
    }
}
