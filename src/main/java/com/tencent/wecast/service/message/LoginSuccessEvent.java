/*
 * Carries no data; parse takes nothing from the reader.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class LoginSuccessEvent
{
	public static LoginSuccessEvent parse(MessageCodec.MessageReader reader)
	{
		return new LoginSuccessEvent();
	}
}
