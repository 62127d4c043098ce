/*
 * Reads one boolean; a null or non-boolean payload makes the cast in parse throw.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class NetWorkStateTipsEvent
{
	public boolean isDisconnected;

	public static NetWorkStateTipsEvent parse(MessageCodec.MessageReader reader)
	{
		NetWorkStateTipsEvent event = new NetWorkStateTipsEvent();
		event.isDisconnected = (boolean) reader.readValue();
		return event;
	}
}
