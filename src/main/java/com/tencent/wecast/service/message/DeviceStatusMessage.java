/*
 * Reads six values in a fixed order: two booleans, then four strings. The sender must use the same
 * order. Swapped booleans and strings make a cast throw, while swapped strings land in the wrong
 * fields without any error.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class DeviceStatusMessage
{
	public boolean enabled;
	public boolean connected;
	public String name;
	public String id;
	public String address;
	public String version;

	public static DeviceStatusMessage parse(MessageCodec.MessageReader reader)
	{
		DeviceStatusMessage event = new DeviceStatusMessage();
		event.enabled = (boolean) reader.readValue();
		event.connected = (boolean) reader.readValue();
		event.name = (String) reader.readValue();
		event.id = (String) reader.readValue();
		event.address = (String) reader.readValue();
		event.version = (String) reader.readValue();
		return event;
	}
}
