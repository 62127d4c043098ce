/*
 * Maps a command number to a message object: 2 gives a pause message, 3 a push update and 4 a
 * query, while 1 and any other number give the base message, which ignores data.
 */
package com.tencent.wecast.c2c;

public class C2CMessageFactory {

    public static C2CMessage createMessage(int cmdType, String data) {
        switch (cmdType) {
            case 1:
                return new C2CMessage();
            case 2:
                return new C2CPauseXCastMsg(data);
            case 3:
                return new C2CPushUpdateMsg(data);
            case 4:
                return new C2CQueryMsg(data);
            default:
                return new C2CMessage();
        }
    }
}
