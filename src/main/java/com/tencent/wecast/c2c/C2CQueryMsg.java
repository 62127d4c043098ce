/*
 * Message that keeps the raw data string unparsed and shows it, with the query command value, in
 * toString.
 */
package com.tencent.wecast.c2c;

public class C2CQueryMsg extends C2CMessage{
    private String data;

    public C2CQueryMsg(String data) {
        this.data = data;
    }

    public C2CMsgType getMsgType() {
        return C2CMsgType.C2C_S2R_QUERY;
    }

    @Override
    public String toString() {
        return "C2CQueryMsg{" +
            "dataType:" + getMsgType().getCmd() +
            ", data:" + data +
            '}';
    }
}
