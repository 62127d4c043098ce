/*
 * Message carrying a pause flag parsed from the raw data and shown, with its command value, in
 * toString.
 */
package com.tencent.wecast.c2c;

public class C2CPauseXCastMsg extends C2CMessage {
    private boolean paused = false;

    public C2CPauseXCastMsg(String data) {
        // Only the exact string "1" sets the flag; null, "0" or any other text leaves it false.
        paused = "1".equals(data);
    }

    public boolean isPaused() {
        return paused;
    }

    public C2CMsgType getMsgType() {
        return C2CMsgType.C2C_R2S_PAUSE_XCAST;
    }

    @Override
    public String toString() {
        return "C2CPauseXCastMsg{" +
            "dataType:" + getMsgType().getCmd() +
            ", pause:" + paused +
            '}';
    }
}
