/*
 * Reads a string and then an integer cast scheme, in that order; it is posted sticky, so late
 * subscribers see the latest update.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class ConfigUpdateEvent
{
	public String uiConfig;
	public int castScheme;

	public static ConfigUpdateEvent parse(MessageCodec.MessageReader reader)
	{
		ConfigUpdateEvent event = new ConfigUpdateEvent();
		event.uiConfig = (String) reader.readValue();
		event.castScheme = (int) reader.readValue();
		return event;
	}
}
