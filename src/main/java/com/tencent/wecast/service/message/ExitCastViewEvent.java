/*
 * Reads one integer exit code; it is posted sticky, so late subscribers still get the latest one.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class ExitCastViewEvent
{
	public int exitCode;

	public static ExitCastViewEvent parse(MessageCodec.MessageReader reader)
	{
		ExitCastViewEvent event = new ExitCastViewEvent();
		event.exitCode = (int) reader.readValue();
		return event;
	}
}
