/*
 * Has no fields; parse reads nothing from the reader.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class MuteMessage
{
	public static MuteMessage parse(MessageCodec.MessageReader reader)
	{
		return new MuteMessage();
	}
}
