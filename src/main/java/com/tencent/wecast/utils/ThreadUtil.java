/*
 * Holds a static cached thread pool, which creates threads on demand and reuses idle ones, and a
 * static string, initially empty, that getNetworkDiagnosisTips returns.
 */
package com.tencent.wecast.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadUtil {
    private static Executor executor = Executors.newCachedThreadPool();
    private static String networkDiagnosisTips = "";

    public ThreadUtil() {
    }

    public static String getNetworkDiagnosisTips() {
        return networkDiagnosisTips;
    }
}
