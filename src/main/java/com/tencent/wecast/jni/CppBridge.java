/*
 * Static entry point between Java and the native library. It loads the libraries, initialises
 * native code once with the app context, encodes Java arguments for native calls and registers
 * callbacks that native code may invoke. callJni packs its varargs into a MessageWriter and passes
 * them through JCallCppMgr, while registered callbacks are stored in CCallJavaMgr.
 */
package com.tencent.wecast.jni;

import android.content.Context;

import java.io.IOException;

public class CppBridge {
    static {
        System.loadLibrary("wecast");
        // isUsingXCast calls into native code, so "wecast" must be loaded first; xcast loads
        // unless native code answers false.
        if (isUsingXCast()) {
            System.loadLibrary("xcast");
        }
    }

    private static Context appContext;
    private static boolean initialized = false;

    public static void init(Context appContext) {
        // Only the first call stores the context and initialises native code; later calls are
        // ignored, even with a different context.
        if (!initialized) {
            CppBridge.appContext = appContext;
            JCallCppMgr.init(CppBridge.appContext);
            initialized = true;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static MessageCodec.MessageReader callJniFunc(String name, MessageCodec.MessageWriter args) {
        return JCallCppMgr.callJniFunc(name, args);
    }

    public static MessageCodec.MessageReader callJni(String name, Object... args) {
        try {
            MessageCodec.MessageWriter argWriter = new MessageCodec.MessageWriter();
            // Values of other types, including null, are skipped silently, so native code then
            // sees fewer arguments than were passed.
            for (Object arg : args) {
                if (arg instanceof Boolean) {
                    argWriter.writeBoolean((boolean) arg);
                } else if (arg instanceof Byte) {
                    argWriter.writeByte((byte) arg);
                } else if (arg instanceof Short) {
                    argWriter.writeShort((short) arg);
                } else if (arg instanceof Integer) {
                    argWriter.writeInt((int) arg);
                } else if (arg instanceof Long) {
                    argWriter.writeLong((long) arg);
                } else if (arg instanceof Float) {
                    argWriter.writeFloat((float) arg);
                } else if (arg instanceof Double) {
                    argWriter.writeDouble((double) arg);
                } else if (arg instanceof String) {
                    argWriter.writeString((String) arg);
                }
            }

            return callJniFunc(name, argWriter);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null here means encoding failed; callJniFunc may also return null.
        return null;
    }

    public abstract static class CppCallback {
        /**
         * Return writer if you want to set result.
         */
        public abstract MessageCodec.MessageWriter handle(MessageCodec.MessageReader in_args);
        /**
         * Default callbacks run on the native calling thread, and their writer becomes the reply.
         */
        public boolean runOnMainThread() {
            return false;
        }
    }

    /**
     * Callbacks of this type are posted to the main looper; their result is discarded, and the
     * native caller gets the empty message.
     */
    public static abstract class MainThreadCallback extends CppCallback {
        @Override
        public boolean runOnMainThread() {
            return true;
        }
    }

    /**
     * 注册可被cpp调用的回调
     * @param name    回调方法名
     * @param callback    回调
     */
    public static void registerCallback(String name, CppCallback callback) {
        CCallJavaMgr.add(name, callback);
    }

    /**
     * 取消注册可被cpp调用的回调
     * @param name    回调方法名
     */
    public static void unregisterCallback(String name) {
        CCallJavaMgr.remove(name);
    }

    public static boolean isUsingXCast() {
        MessageCodec.MessageReader messageReader = callJni("isUsingXCast");
        // Defaults to true when there is no reply, an empty reply or a stream error; a non-boolean
        // value fails the cast and propagates.
        if (messageReader == null || messageReader.isEmpty()) {
            return true;
        }
        try {
            return (Boolean) messageReader.readValue();
        } catch (Exception e) {
            // readValue rethrows stream errors unchecked
            if (e instanceof IOException) {
                return true;
            }
            throw e;
        }
    }
}
