/*
 * Reads a string and then an integer percent, in that order; it is posted sticky, so late
 * subscribers see the latest update.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class ConfigUpdateEvent
{
	public String text;
	public int percent;

	public static ConfigUpdateEvent parse(MessageCodec.MessageReader reader)
	{
		ConfigUpdateEvent event = new ConfigUpdateEvent();
		event.text = (String) reader.readValue();
		event.percent = (int) reader.readValue();
		return event;
	}
}
