/*
 * Parses a JSON string into two fields. An empty string skips parsing, and a missing key leaves
 * its field as "". For example, {"dlna":"on"} gives dlna "on" and googleCast "".
 */
package com.tencent.wecast.service.message;

import com.google.gson.JsonObject;
import com.tencent.wecast.jni.MessageCodec;
import com.tencent.wecast.utils.GsonUtil;

public class ProtocolSupportMessage
{
	public String dlna = "";
	public String googleCast = "";

	public static ProtocolSupportMessage parse(MessageCodec.MessageReader reader)
	{
		ProtocolSupportMessage event = new ProtocolSupportMessage();
		String text = (String) reader.readValue();

		if (!text.isEmpty())
		{
			JsonObject jsonObject = GsonUtil.getGson().fromJson(text, JsonObject.class);
			if (jsonObject.has("dlna"))
			{
				event.dlna = jsonObject.get("dlna").getAsString();
			}
			// The JSON key is all lowercase, unlike the field name.
			if (jsonObject.has("googlecast"))
			{
				event.googleCast = jsonObject.get("googlecast").getAsString();
			}
		}
		return event;
	}
}
