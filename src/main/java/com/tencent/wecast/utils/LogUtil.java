/*
 * Routes log calls through one static DefaultLogger. Each message gets its tag and a
 * "(File.java:line) " location of the caller in front. The text goes to native code via
 * CppBridge.callJni("log", ...), with android.util.Log as the fallback when that returns null.
 * withTag or keyPoint returns a logger of its own that carries the tag; its next log call uses it
 * and resets it to "TAG". So the tag must be set immediately before each call.
 */
package com.tencent.wecast.utils;

import android.util.Log;

import com.tencent.wecast.jni.CppBridge;

import java.util.Locale;

public class LogUtil {
    private static Logger logger = new LogUtil.DefaultLogger();

    private LogUtil() {
    }

    public static Logger withTag(String tag) {
        return logger.withTag(tag);
    }

    public static void verbose(String msg, Object... args) {
        logger.verbose(msg, args);
    }

    public static void error(Throwable e, String msg, Object... args) {
        logger.error(e, msg, args);
    }

    public static Logger keyPoint() {
        return logger.keyPoint();
    }

    private static void formatVerbose(String localTag, String log, Object... args) {
        writeLog(2, String.format("%s%s", localTag, buildMessage(log, args)));
    }

    private static void formatInfo(String localTag, String log, Object... args) {
        writeLog(3, String.format("%s%s", localTag, buildMessage(log, args)));
    }

    private static void formatDebug(String localTag, String log, Object... args) {
        writeLog(4, String.format("%s%s", localTag, buildMessage(log, args)));
    }

    /**
     * If the native library is not linked, the UnsatisfiedLinkError is swallowed and the message
     * is dropped rather than sent to android.util.Log.
     */
    private static void writeLog(int level, String log) {
        try {
            Object result = CppBridge.callJni("log", level, log);
            if(result == null) {
                if(level != 1) {
                    Log.w("Log", log);
                } else {
                    Log.d("Log", log);
                }
            }
        } catch (UnsatisfiedLinkError ignored) {
            ;
        }

    }

    /**
     * Arguments are applied with Locale.US only when present, so a message containing "%" without
     * args is kept as is. With tag "X", debug("n=%d", 5) called from Foo.java:12 yields
     * "X(Foo.java:12) n=5", since the tag is joined without a separator.
     */
    protected static String buildMessage(String msg, Object... args) {
        String caller = getCallerLocation();
        if(msg == null) {
            return caller + "msg is null";
        } else {
            return args != null && args.length != 0?caller + String.format(Locale.US, msg, args):caller + msg;
        }
    }

    /**
     * Returns the index just past the first frame whose class is clazz, which is the frame that
     * called into it, or -1 when no frame matches.
     */
    private static int findCallerIndex(StackTraceElement[] stacks, Class clazz) {
        for(int i = 0; i < stacks.length; ++i) {
            StackTraceElement ele = stacks[i];
            String eleClass = ele.getClassName();
            if(clazz.equals(LogUtil.class)) {
                if(i < stacks.length - 1 && stacks[i + 1].getClassName().equals(LogUtil.class.getName())) {
                    continue;
                }
            }

            if(eleClass.equals(clazz.getName())) {
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Matches on DefaultLogger frames, so the reported location is whatever invoked the
     * DefaultLogger method, or the caller of LogUtil's static verbose and error helpers.
     */
    private static StackTraceElement getCallerElement() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int index = findCallerIndex(stack, LogUtil.DefaultLogger.class);
        if(index == -1) {
            return null;
        } else {
            if(stack[index].getClassName().equals(LogUtil.class.getName())) {
                ++index;
            }
            return stack[index];
        }
    }

    private static String getCallerLocation() {
        StackTraceElement elm = getCallerElement();
        if(elm != null) {
            String file = elm.getFileName();
            // getFileName can be null when debug info is missing; the prefix then reads "(:line)
            // ".
            file = file != null?file:"";
            int line = elm.getLineNumber();
            return "(" + file + ":" + line + ") ";
        } else {
            return "";
        }
    }

    public static class DefaultLogger implements Logger {
        /**
         * Each instance has its own tag, so a tag set on one thread does not reach another.
         */
        private String tag = "TAG";

        public DefaultLogger() {
        }

        public Logger withTag(String str) {
            DefaultLogger tagged = new DefaultLogger();
            tagged.tag = str;
            return tagged;
        }

        public void verbose(String msg, Object... args) {
            LogUtil.formatVerbose(this.tag, msg, args);
            this.tag = "TAG";
        }

        public void printObject(Object obj) {
            LogUtil.formatVerbose(this.tag, "%s", obj.toString());
            this.tag = "TAG";
        }

        public void debug(String msg, Object... args) {
            LogUtil.formatDebug(this.tag, msg, args);
            this.tag = "TAG";
        }

        public void info(String msg, Object... args) {
            LogUtil.formatInfo(this.tag, msg, args);
            this.tag = "TAG";
        }

        public void error(String msg, Object... args) {
            LogUtil.formatInfo(this.tag, msg, args);
            this.tag = "TAG";
        }

        public void error(Throwable e, String msg, Object... args) {
            // Only e.getMessage() is logged, appended to msg after formatting; the stack trace is
            // not.
            String text = args != null && args.length != 0 ? String.format(Locale.US, msg, args) : msg;
            LogUtil.formatInfo(this.tag, text + " e:" + e.getMessage());
            this.tag = "TAG";
        }

        public void trace(String msg, Object... args) {
            LogUtil.formatVerbose(this.tag, msg, args);
            this.tag = "TAG";
        }

        public Logger keyPoint() {
            return withTag("KeyPoint");
        }
    }

    public interface Logger {
        Logger withTag(String tag);

        void verbose(String msg, Object... args);

        void printObject(Object obj);

        void debug(String msg, Object... args);

        void info(String msg, Object... args);

        void error(String msg, Object... args);

        void error(Throwable e, String msg, Object... args);

        void trace(String msg, Object... args);

        Logger keyPoint();
    }
}
