/*
 * Reads one title string from the reader; a non-string value makes the cast throw.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class ShowTipsEvent {
    public String title;

    public static ShowTipsEvent parse(MessageCodec.MessageReader reader) {
        ShowTipsEvent event = new ShowTipsEvent();
        event.title = (String) reader.readValue();
        return event;
    }
}
