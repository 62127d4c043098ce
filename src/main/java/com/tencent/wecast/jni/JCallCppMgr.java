/*
 * Sends a named call to native code: the arguments are encoded to bytes and passed through the
 * native callJniFunc, and the reply bytes are parsed back into a MessageReader.
 */
package com.tencent.wecast.jni;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

class JCallCppMgr {
    private static final String TAG = "JCallCppMgr";
    static native byte[] callJniFunc(String name, byte[] args);
    static native void init(Context fn);


    static MessageCodec.MessageReader callJniFunc(final String name, MessageCodec.MessageWriter writer) {
        try {
            byte[] args;
            // A null writer sends the empty message; toBytes finalises a writer, so each writer
            // can be sent only once.
            if (writer == null) {
                args = MessageCodec.getEmptyMessage();
            } else {
                args = writer.toBytes();
            }
            Log.i(TAG, "Java call c++ function: " + name);
            byte[] result = callJniFunc(name, args);
            // parse yields null for a null reply or for one lacking the 0xef marker.
            return MessageCodec.parse(result);
        } catch (IOException e) {
            Log.e(TAG, "Java call c++ function error: ", e);
            e.printStackTrace();
        }
        return null;
    }
}
