/*
 * Holds the name-to-callback table that native code dispatches into: add and remove edit it, and
 * call looks up a callback and parses the argument bytes. call then either runs the callback on
 * the calling thread and returns its encoded result, or posts it to the main looper and returns
 * the empty message at once.
 */
package com.tencent.wecast.jni;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

class CCallJavaMgr {
    private static final String TAG = "CCallJavaMgr";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static CppCallRegistry cppCallMgr = CppCallRegistry.create();

    static void add(String name, CppBridge.CppCallback fn) {
        cppCallMgr.register(name, fn);
    }

    static void remove(String name) {
        cppCallMgr.unregister(name);
    }

    private static class CppCallRegistry {
        private ConcurrentHashMap<String, CppBridge.CppCallback> callbacks = new ConcurrentHashMap<>();

        static CppCallRegistry create() {
            return new CppCallRegistry();
        }

        void register(String name, CppBridge.CppCallback callback) {
            // putIfAbsent keeps the first callback for a name; replacing one requires
            // unregistering it first.
            callbacks.putIfAbsent(name, callback);
        }

        void unregister(String name) {
            callbacks.remove(name);
        }
    }

    private static byte[] call(String name, byte[] args) {
        try {
            // Unknown names are logged and answered with the empty message rather than failing.
            if (!cppCallMgr.callbacks.containsKey(name)) {
                Log.w(TAG, "need add [" + name + "] cppCall function.");
                return MessageCodec.getEmptyMessage();
            }

            CppBridge.CppCallback callback = cppCallMgr.callbacks.get(name);
            final MessageCodec.MessageReader inArgs = MessageCodec.parse(args);
            if (!callback.runOnMainThread()) {
                MessageCodec.MessageWriter writer = callback.handle(inArgs);
                return writer != null ? writer.toBytes() : MessageCodec.getEmptyMessage();
            } else {
                // Main-thread callbacks cannot return a result: their writer is discarded, and the
                // caller gets the empty message.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handle(inArgs);
                    }
                });
            }
        } catch (Throwable e) {
            // Any throwable, including cast or stream errors from a handler, is printed and ends
            // in the empty message.
            e.printStackTrace();
        }
        return MessageCodec.getEmptyMessage();
    }
}
