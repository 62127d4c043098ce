/*
 * Reads one integer count; it is posted sticky, so late subscribers still get the latest one.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class ExitCastViewEvent
{
	public int count;

	public static ExitCastViewEvent parse(MessageCodec.MessageReader reader)
	{
		ExitCastViewEvent event = new ExitCastViewEvent();
		event.count = (int) reader.readValue();
		return event;
	}
}
