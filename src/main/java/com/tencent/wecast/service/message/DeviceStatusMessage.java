/*
 * Reads six values in a fixed order: two booleans, then four strings. The sender must use the same
 * order. Swapped booleans and strings make a cast throw, while swapped strings land in the wrong
 * fields without any error.
 */
package com.tencent.wecast.service.message;

import com.tencent.wecast.jni.MessageCodec;

public class DeviceStatusMessage
{
	public boolean needUpdate;
	public boolean forceUpdate;
	public String url;
	public String forceUrl;
	public String md5;
	public String msg;

	public static DeviceStatusMessage parse(MessageCodec.MessageReader reader)
	{
		DeviceStatusMessage event = new DeviceStatusMessage();
		event.needUpdate = (boolean) reader.readValue();
		event.forceUpdate = (boolean) reader.readValue();
		event.url = (String) reader.readValue();
		event.forceUrl = (String) reader.readValue();
		event.md5 = (String) reader.readValue();
		event.msg = (String) reader.readValue();
		return event;
	}
}
