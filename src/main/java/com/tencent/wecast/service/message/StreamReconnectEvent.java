/*
 * Reads one msg string from the reader; null passes through, and any other type fails the cast.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class StreamReconnectEvent
{
	public String msg;

	public static StreamReconnectEvent parse(MessageCodec.MessageReader reader)
	{
		StreamReconnectEvent event = new StreamReconnectEvent();
		event.msg = (String) reader.readValue();
		return event;
	}
}
