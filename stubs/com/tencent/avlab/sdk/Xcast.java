// Stand-in for the media SDK (com.tencent.avlab.sdk), which can't be had: properties are kept in a
// static map and read back as set; an unknown property reads as an empty variant.
package com.tencent.avlab.sdk;

import java.util.HashMap;
import java.util.Map;

public final class Xcast {
    private static final Map<String, XcastVariant> properties = new HashMap<>();
    private static String lastError = "";

    public static synchronized int setProperty(String key, XcastVariant value) {
        properties.put(key, value);
        return 0;
    }

    public static synchronized XcastVariant getProperty(String key) {
        XcastVariant value = properties.get(key);
        return value != null ? value : new XcastVariant();
    }

    public static synchronized String errMsg() {
        return lastError;
    }
}
