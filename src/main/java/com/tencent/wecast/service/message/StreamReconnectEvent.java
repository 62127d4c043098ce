/*
 * Reads one url string from the reader; null passes through, and any other type fails the cast.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class StreamReconnectEvent
{
	public String url;

	public static StreamReconnectEvent parse(MessageCodec.MessageReader reader)
	{
		StreamReconnectEvent event = new StreamReconnectEvent();
		event.url = (String) reader.readValue();
		return event;
	}
}
