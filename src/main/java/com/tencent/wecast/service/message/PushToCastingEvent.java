/*
 * Carries no data; parse reads nothing, so only the type matters.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class PushToCastingEvent
{
	public static PushToCastingEvent parse(MessageCodec.MessageReader reader)
	{
		return new PushToCastingEvent();
	}
}
