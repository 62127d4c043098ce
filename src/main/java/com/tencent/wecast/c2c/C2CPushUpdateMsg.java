/*
 * Message whose data is a JSON object holding one update value, read from the "dlna" key or,
 * failing that, from the "googlecast" key, with the key name kept as the source.
 */
package com.tencent.wecast.c2c;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.tencent.wecast.utils.GsonUtil;

public class C2CPushUpdateMsg extends C2CMessage {
    private String value;
    private String source;

    public C2CPushUpdateMsg(String data) {
        JsonObject json = GsonUtil.getGson().fromJson(data, JsonObject.class);
        // dlna wins when both keys hold non-empty strings; if neither does, value and source stay
        // null. Example: {"dlna":"","googlecast":"x"} gives value "x" with source "googlecast".
        if (json.get("dlna") != null && !TextUtils.isEmpty(json.get("dlna").getAsString())) {
            value = json.get("dlna").getAsString();
            source = "dlna";
        } else if (json.get("googlecast") != null && !TextUtils.isEmpty(json.get("googlecast").getAsString())) {
            value = json.get("googlecast").getAsString();
            source = "googlecast";
        }
    }

    public C2CMsgType getMsgType() {
        return C2CMsgType.C2C_R2S_PUSH_UPDATE;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "C2CPushUpdateMsg:{" +
            "dataType:" + getMsgType().getCmd() +
            ", data:" + value +
            '}';
    }

    public String getSource() {
        return source;
    }

}
