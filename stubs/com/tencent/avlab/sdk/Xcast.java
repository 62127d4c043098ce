// Stand-in for the media SDK (com.tencent.avlab.sdk), which can't be had: properties are kept in a
// static map and read back as set; an unknown property reads as an empty variant. Like the native
// engine, it lists one screen-capture device and starts the capture classes of com.tencent.xcast
// through their private constructors and methods (as JNI does): a screen-capture setting
// {auth_result_code, auth_result_data} hands the permission to ScreenCapture and starts it at the
// screen size; a camera setting "device.camera.<id>.setting" {width, height, fps, camera2} starts
// VideoCapture (or VideoCapture2). A new setting stops the capture the last one started; an empty
// one only stops it. The native frame callbacks of those classes are not here.
package com.tencent.avlab.sdk;

import android.app.ActivityThread;
import android.content.Context;
import android.util.DisplayMetrics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class Xcast {
    private static final Map<String, XcastVariant> properties = new HashMap<>();
    private static final Map<String, Object> captures = new HashMap<>();
    private static final Map<String, Context> contexts = new HashMap<>();
    private static String lastError = "";
    private static long nextCaptureId = 1;

    static {
        properties.put("device.screen-capture", new XcastVariant("screen"));
    }

    public static synchronized int setProperty(String key, XcastVariant value) {
        properties.put(key, value);
        String[] parts = key.split("\\.");
        if (parts.length != 4 || !parts[3].equals("setting")) {
            return 0;
        }
        boolean screen = parts[1].equals("screen-capture");
        try {
            Object old = captures.remove(key);
            // one made for an earlier application (each Robolectric test has its own) is dropped
            if (old != null && contexts.remove(key) == context()) {
                call(old, "stop");
                if (screen) {
                    call(old, "uninit");
                }
            }
            if (value.size() == 0) {
                return 0;
            }
            if (screen) {
                Object capture = create(key, "com.tencent.xcast.ScreenCapture");
                call(capture, "init");
                int ret = (Integer) call(capture, "setPermissionResult", value.get("auth_result_code"), value.get("auth_result_data"));
                if (ret == 0) {
                    DisplayMetrics metrics = context().getResources().getDisplayMetrics();
                    call(capture, "config", metrics.widthPixels, metrics.heightPixels);
                    ret = (Integer) call(capture, "start");
                }
                return result(ret, key);
            } else if (parts[1].equals("camera")) {
                Object capture = create(key, Boolean.TRUE.equals(value.get("camera2"))
                        ? "com.tencent.xcast.VideoCapture2" : "com.tencent.xcast.VideoCapture");
                call(capture, "config", value.get("width"), value.get("height"), value.get("fps"));
                return result((Boolean) call(capture, "start", parts[2]) ? 0 : -1, key);
            }
        } catch (ReflectiveOperationException e) {
            lastError = key + ": " + e;
            return -1;
        }
        return 0;
    }

    public static synchronized XcastVariant getProperty(String key) {
        XcastVariant value = properties.get(key);
        return value != null ? value : new XcastVariant();
    }

    public static synchronized String errMsg() {
        return lastError;
    }

    private static int result(int ret, String key) {
        if (ret != 0) {
            lastError = key + " failed: " + ret;
        }
        return ret;
    }

    private static Context context() {
        return ActivityThread.currentApplication();
    }

    private static Object create(String key, String className) throws ReflectiveOperationException {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(Context.class, long.class, boolean.class);
        constructor.setAccessible(true);
        Object capture = constructor.newInstance(context(), nextCaptureId++, false);
        captures.put(key, capture);
        contexts.put(key, context());
        return capture;
    }

    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // the capture classes throw no checked exceptions: pass on what they threw
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw (Error) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
