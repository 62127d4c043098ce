/*
 * Base message type; its toString always reports an unknown type and unknown data.
 */
package com.tencent.wecast.c2c;

public class C2CMessage {
    @Override
    public String toString() {
        return "C2CMessage{" +
            "dataType:" + C2CMsgType.C2C_UNKNOWN +
            ", data:unknown" +
            '}';
    }
}
