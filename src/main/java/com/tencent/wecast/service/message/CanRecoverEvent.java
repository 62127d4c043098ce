/*
 * Reads a Boolean, two strings and a Long, in that order. The boxed fields accept null where a
 * primitive cast would throw, but an Integer in the last slot still fails the Long cast.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class CanRecoverEvent
{
	public Boolean success;
	public String sessionId;
	public String token;
	public Long timestamp;

	public static CanRecoverEvent parse(MessageCodec.MessageReader reader)
	{
		CanRecoverEvent event = new CanRecoverEvent();
		event.success = (Boolean) reader.readValue();
		event.sessionId = (String) reader.readValue();
		event.token = (String) reader.readValue();
		event.timestamp = (Long) reader.readValue();
		return event;
	}
}
