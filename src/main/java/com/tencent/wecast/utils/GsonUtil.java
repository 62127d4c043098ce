/*
 * Creates one shared Gson on the first getGson call and returns that same instance afterwards.
 */
package com.tencent.wecast.utils;

import com.google.gson.Gson;

public class GsonUtil {
    private static Gson gson;

    public GsonUtil() {
    }

    public static Gson getGson() {
        if(gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
