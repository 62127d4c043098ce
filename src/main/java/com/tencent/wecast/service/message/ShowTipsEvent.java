/*
 * Reads one tips string from the reader; a non-string value makes the cast throw.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class ShowTipsEvent {
    public String tips;

    public static ShowTipsEvent parse(MessageCodec.MessageReader reader) {
        ShowTipsEvent event = new ShowTipsEvent();
        event.tips = (String) reader.readValue();
        return event;
    }
}
