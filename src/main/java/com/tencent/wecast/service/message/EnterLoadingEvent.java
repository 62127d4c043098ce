/*
 * Reads one boolean flag; a null value throws when it is unboxed into the primitive field.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class EnterLoadingEvent
{
	public boolean isLoading;

	public static EnterLoadingEvent parse(MessageCodec.MessageReader reader)
	{
		EnterLoadingEvent event = new EnterLoadingEvent();
		event.isLoading = (boolean) reader.readValue();
		return event;
	}
}
