/*
 * Carries no data; parse takes nothing from the reader.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class EditFocusEvent
{
	public static EditFocusEvent parse(MessageCodec.MessageReader reader)
	{
		return new EditFocusEvent();
	}
}
