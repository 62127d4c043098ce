/*
 * Reads one integer error code; it is posted sticky, so a later subscriber still receives it.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class ShowErrorEvent
{
	public int errorCode;

	public static ShowErrorEvent parse(MessageCodec.MessageReader reader)
	{
		ShowErrorEvent event = new ShowErrorEvent();
		event.errorCode = (int) reader.readValue();
		return event;
	}
}
