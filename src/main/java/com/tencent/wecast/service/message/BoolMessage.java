/*
 * Reads one boolean payload; a null or non-Boolean value makes the cast in parse throw.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class BoolMessage
{
	public boolean paused;

	public static BoolMessage parse(MessageCodec.MessageReader reader)
	{
		BoolMessage event = new BoolMessage();
		event.paused = (boolean) reader.readValue();
		return event;
	}
}
