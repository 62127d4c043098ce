/*
 * Carries one string read from the reader; EventDispatcher posts it sticky for code 0x2106.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class ReceiverMemberEvent
{
	public String memberListJson;

	public static ReceiverMemberEvent parse(MessageCodec.MessageReader reader)
	{
		ReceiverMemberEvent event = new ReceiverMemberEvent();
		event.memberListJson = (String) reader.readValue();
		return event;
	}
}
