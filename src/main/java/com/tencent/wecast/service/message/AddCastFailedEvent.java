/*
 * Holds one integer from the reader; the cast throws if the value is null or not an Integer.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class AddCastFailedEvent
{
	public int errorCode;

	public static AddCastFailedEvent parse(MessageCodec.MessageReader reader)
	{
		AddCastFailedEvent event = new AddCastFailedEvent();
		event.errorCode = (int) reader.readValue();
		return event;
	}
}
