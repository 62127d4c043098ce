/*
 * Has no fields; parse reads nothing, so only the event's type carries meaning.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class CastAuthCodeErrorEvent
{
	public static CastAuthCodeErrorEvent parse(MessageCodec.MessageReader reader)
	{
		return new CastAuthCodeErrorEvent();
	}
}
