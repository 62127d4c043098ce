/*
 * Carries no data; parse reads nothing, so only the event's type matters.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class AddCastSuccessEvent
{
	public static AddCastSuccessEvent parse(MessageCodec.MessageReader reader)
	{
		return new AddCastSuccessEvent();
	}
}
