/*
 * Has no fields; parse leaves the reader untouched.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class SeekMessage
{
	public static SeekMessage parse(MessageCodec.MessageReader reader)
	{
		return new SeekMessage();
	}
}
