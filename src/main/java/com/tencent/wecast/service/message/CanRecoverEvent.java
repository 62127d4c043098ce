/*
 * Reads a Boolean, two strings and a Long, in that order. The boxed fields accept null where a
 * primitive cast would throw, but an Integer in the last slot still fails the Long cast.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class CanRecoverEvent
{
	public Boolean reInvite;
	public String inviteeId;
	public String inviteeDeviceName;
	public Long lastExitTime;

	public static CanRecoverEvent parse(MessageCodec.MessageReader reader)
	{
		CanRecoverEvent event = new CanRecoverEvent();
		event.reInvite = (Boolean) reader.readValue();
		event.inviteeId = (String) reader.readValue();
		event.inviteeDeviceName = (String) reader.readValue();
		event.lastExitTime = (Long) reader.readValue();
		return event;
	}
}
