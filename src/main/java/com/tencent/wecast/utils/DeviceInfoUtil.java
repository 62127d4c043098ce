/*
 * Collects device facts: OS version strings, CPU and memory lines read from /proc, data-partition
 * size, a Bluetooth or model name, interface MAC addresses, display size and a GL string. Most
 * getters run synchronously and return null or an empty string on failure instead of throwing. CPU
 * and GL results are cached in static fields once read. The GL string needs a temporary EGL
 * context, so requestGlRenderer runs GlInfoTask on a new thread and reports back through
 * InfoCallback. setDeviceName must be called before getDeviceName for its value to win.
 */
package com.tencent.wecast.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class DeviceInfoUtil {
    /**
     * Stays null until a read succeeds, so a failed read is retried on the next call.
     */
    private static String cpuHardware;
    /**
     * Written by GlInfoTask on its worker thread; once non-empty, requestGlRenderer answers from
     * it directly.
     */
    private static String glRenderer;
    private static String deviceName;
    /**
     * Keeps the last derived name; if the adapter call throws, the previous value is reused.
     */
    private static String bluetoothName = "";
    private static Map<Integer, Object> cache = new ArrayMap();

    public DeviceInfoUtil() {
    }

    /**
     * Builds "Android <release>(<sdk>)"; either part is left empty if reading its field throws.
     */
    public static String getSystemVersion() {
        return "Android " + getReleaseVersion() + "(" + getSdkVersion() + ")";
    }

    private static String getReleaseVersion() {
        String releaseVersion = "";

        try {
            releaseVersion = VERSION.RELEASE;
        } catch (Throwable ignored) {
            ;
        }

        return releaseVersion;
    }

    private static String getSdkVersion() {
        String sdkVersion = "";

        try {
            sdkVersion = VERSION.SDK;
        } catch (Throwable ignored) {
            ;
        }

        return sdkVersion;
    }

    /**
     * Reads only the first line of /proc/cpuinfo and keeps the text after its first colon and the
     * following whitespace, so "Processor\t: ABC" yields "ABC". An empty line returns null, and so
     * does a line without that separator, because parts[1] throws and the exception is caught;
     * neither result is cached.
     */
    public static String getCpuHardware() {
        if(!TextUtils.isEmpty(cpuHardware)) {
            return cpuHardware;
        } else {
            FileReader fr = null;
            BufferedReader reader = null;

            String result;
            try {
                fr = new FileReader("/proc/cpuinfo");
                reader = new BufferedReader(fr);
                String cpuInfo = reader.readLine();
                if(TextUtils.isEmpty(cpuInfo)) {
                    return null;
                }

                String[] parts = cpuInfo.split(":\\s+", 2);
                cpuHardware = parts[1];
                result = cpuHardware;
            } catch (Exception e) {
                LogUtil.withTag("DeviceInfoUtil").debug("DeviceInfoUtil e = "+e);
                return null;
            } finally {
                try {
                    if(fr != null) {
                        fr.close();
                    }

                    if(reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    LogUtil.withTag("DeviceInfoUtil").debug("IOException: "+e.toString());
                }

            }

            return result;
        }
    }

    /**
     * A cached value is delivered synchronously on the caller's thread. Otherwise every call
     * starts its own thread and EGL context, and the callback then runs on that worker thread.
     */
    public static void requestGlRenderer(DeviceInfoUtil.InfoCallback callback) {
        if(!TextUtils.isEmpty(glRenderer)) {
            if(callback != null) {
                callback.onResult(glRenderer);
            }

        } else {
            (new Thread(new GlInfoTask(callback))).start();
        }
    }

    public static void setDeviceName(String name) {
        deviceName = name;
    }

    /**
     * The derived name is not stored in deviceName, so each call without an override queries the
     * Bluetooth adapter again.
     */
    public static String getDeviceName() {
        if(!TextUtils.isEmpty(deviceName)) {
            return deviceName;
        } else {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // getDefaultAdapter returns null on hardware without Bluetooth; the resulting
                // exception is caught and logged.
                bluetoothName = adapter.getName();
            } catch (Throwable e) {
                LogUtil.withTag("DeviceInfoUtil").debug("getDeviceName e = "+e);
            }

            if(TextUtils.isEmpty(bluetoothName)) {
                bluetoothName = Build.MANUFACTURER + " " + Build.MODEL;
            }

            return bluetoothName;
        }
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getWlanMac() {
        return getMacAddress("wlan0");
    }

    public static String getEthMac() {
        return getMacAddress("eth0");
    }

    /**
     * Returns the hardware address of the interface whose name matches case-insensitively, as
     * lowercase hex pairs joined by colons. It returns an empty string if enumeration fails or no
     * match has an address.
     */
    private static String getMacAddress(String interfaceName) {
        String macAddress = "";

        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            if(networkInterfaceEnumeration == null) {
                LogUtil.withTag("DeviceInfoUtil").debug("networkInterfaceEnumeration is null");
                return macAddress;
            }

            Iterator<NetworkInterface> iterator = Collections.list(networkInterfaceEnumeration).iterator();

            // The inner do-while skips non-matching names; a match with a null or empty address
            // falls back to the outer loop, and scanning continues.
            while(true) {
                NetworkInterface nif;
                byte[] mac;
                do {
                    if(!iterator.hasNext()) {
                        return macAddress;
                    }

                    nif = iterator.next();
                } while(!nif.getName().equalsIgnoreCase(interfaceName));

                mac = nif.getHardwareAddress();
                if(mac != null && mac.length > 0) {
                    StringBuilder buf = new StringBuilder();

                    for(byte b : mac) {
                        // Formatter prints a negative Byte as unsigned for %x, so the bytes {0x0a,
                        // (byte)0xff} build "0a:ff:" before the trailing colon is removed.
                        buf.append(String.format("%02x:", b));
                    }

                    buf.deleteCharAt(buf.length() - 1);
                    macAddress = buf.toString();
                    return macAddress;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return macAddress;
        }
    }

    /**
     * Multiplies block count by block size in long, so large partitions do not overflow int, then
     * divides by 1.0737418E9. For example, 15,000,000 blocks of 4096 bytes gives 61,440,000,000 /
     * 1.0737418E9 ≈ 57.2, printed as "57.2G". The default locale may print the decimal point as a
     * comma.
     */
    public static String getTotalStorage() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = statFs.getBlockSize();
            long totalBlocks = statFs.getBlockCount();
            return String.format(Locale.getDefault(), "%.1fG", (totalBlocks * blockSize) / 1.0737418E9F);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads the first line of /proc/meminfo (total memory in kB) and formats it in GB.
     */
    public static String getTotalMemory() {
        FileReader fr = null;
        BufferedReader reader = null;

        String result;
        try {
            fr = new FileReader("/proc/meminfo");
            reader = new BufferedReader(fr, 8192);
            String memInfo = reader.readLine();
            if(TextUtils.isEmpty(memInfo)) {
                return null;
            }

            String[] parts = memInfo.split(":\\s+", 2);
            // A line such as "MemTotal:   3878596 kB" leaves "3878596" here, and 3878596 / 1048576
            // ≈ 3.7 formats as "3.7G". A line without ": " or with a non-numeric value is caught
            // and returns null.
            String value = parts[1].toLowerCase().replace("kb", "").trim();
            float ram = Float.parseFloat(value);
            float gb = ram / 1048576.0F;
            result = String.format(Locale.getDefault(), "%.1fG", gb);
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
                if(fr != null) {
                    fr.close();
                }
            } catch (Throwable ignored) {
                ;
            }

        }

        return result;
    }

    /**
     * Returns something like "1080*1920", or an empty string when the metrics could not be read.
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        return metrics == null?"":metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * Any failure, such as a null context or a missing window service, returns null instead of
     * throwing.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics;
        } catch (Throwable e) {
            return null;
        }
    }

    @SuppressLint({"HardwareIds"})
    public static String getAndroidId(Context ctx) {
        return Secure.getString(ctx.getContentResolver(), "android_id");
    }

    /**
     * Makes a throwaway GL context current on its own thread so GLES20 queries can be answered,
     * publishes the result, then tears the context down. It uses the EGL14 path from API 17, where
     * android.opengl.EGL14 exists, and EGL10 below that; each path fills only its own handle
     * fields.
     */
    static class GlInfoTask implements Runnable {
        private EGL10 egl = null;
        private EGLDisplay eglDisplay = null;
        private EGLSurface eglSurface = null;
        private EGLContext eglContext = null;
        private android.opengl.EGLDisplay platformDisplay = null;
        private android.opengl.EGLSurface platformSurface = null;
        private android.opengl.EGLContext platformContext = null;
        private DeviceInfoUtil.InfoCallback callback;

        /**
         * Creates display, config, pbuffer surface and context, then binds them to this thread; a
         * missing config is only logged.
         */
        private void initEgl10() {
            this.egl = (EGL10)EGLContext.getEGL();
            this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            this.egl.eglInitialize(this.eglDisplay, version);
            // RGB color buffer, level 0, pbuffer-capable surface
            int[] configAttrs = new int[]{EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER, EGL10.EGL_LEVEL, 0, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE};
            EGLConfig[] eglConfigs = new EGLConfig[1];
            int[] num_config = new int[1];
            this.egl.eglChooseConfig(this.eglDisplay, configAttrs, eglConfigs, 1, num_config);
            if(num_config[0] == 0) {
                LogUtil.withTag("DeviceInfoUtil").debug("TROUBLE! No config found.");
            }

            EGLConfig config = eglConfigs[0];
            // 64x64 pbuffer surface
            int[] surfaceAttrs = new int[]{EGL10.EGL_WIDTH, 64, EGL10.EGL_HEIGHT, 64, EGL10.EGL_NONE};
            this.eglSurface = this.egl.eglCreatePbufferSurface(this.eglDisplay, config, surfaceAttrs);
            // OpenGL ES 2 context
            int[] attributes = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            this.eglContext = this.egl.eglCreateContext(this.eglDisplay, config, EGL10.EGL_NO_CONTEXT, attributes);
            this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
        }

        /**
         * Tears down only if all four handles were set, unbinding the context before destroying
         * surface and context and terminating the display.
         */
        private void releaseEgl10() {
            if(this.egl != null && this.eglDisplay != null && this.eglSurface != null && this.eglContext != null) {
                this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
                this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
                this.egl.eglTerminate(this.eglDisplay);
            }

        }

        @SuppressLint({"NewApi"})
        private void initEgl14() {
            // Same steps as initEgl10 through the EGL14 API, whose calls take explicit array
            // offsets; eglInitialize writes the major and minor versions into version[0] and
            // version[1].
            this.platformDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(this.platformDisplay, version, 0, version, 1);
            // RGB color buffer, level 0, ES2-renderable, pbuffer-capable surface
            int[] configAttrs = new int[]{EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER, EGL14.EGL_LEVEL, 0, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            android.opengl.EGLConfig[] eglConfigs = new android.opengl.EGLConfig[1];
            int[] num_config = new int[1];
            EGL14.eglChooseConfig(this.platformDisplay, configAttrs, 0, eglConfigs, 0, 1, num_config, 0);
            if(num_config[0] == 0) {
                LogUtil.withTag("DeviceInfoUtil").debug("TROUBLE! No config found.");
            }

            android.opengl.EGLConfig config = eglConfigs[0];
            // 64x64 pbuffer surface
            int[] surfaceAttrs = new int[]{EGL14.EGL_WIDTH, 64, EGL14.EGL_HEIGHT, 64, EGL14.EGL_NONE};
            this.platformSurface = EGL14.eglCreatePbufferSurface(this.platformDisplay, config, surfaceAttrs, 0);
            // OpenGL ES 2 context
            int[] attributes = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            this.platformContext = EGL14.eglCreateContext(this.platformDisplay, config, EGL14.EGL_NO_CONTEXT, attributes, 0);
            EGL14.eglMakeCurrent(this.platformDisplay, this.platformSurface, this.platformSurface, this.platformContext);
        }

        @SuppressLint({"NewApi"})
        private void releaseEgl14() {
            if(this.platformDisplay != null && this.platformSurface != null && this.platformContext != null) {
                EGL14.eglMakeCurrent(this.platformDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(this.platformDisplay, this.platformSurface);
                EGL14.eglDestroyContext(this.platformDisplay, this.platformContext);
                EGL14.eglTerminate(this.platformDisplay);
            }

        }

        public GlInfoTask(DeviceInfoUtil.InfoCallback callback) {
            this.callback = callback;
        }

        /**
         * The callback runs before teardown, while the context is still current on this thread.
         * Any Throwable sends "" to the callback instead and leaves glRenderer unset, so a later
         * request tries again.
         */
        public void run() {
            try {
                if(VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.initEgl14();
                } else {
                    this.initEgl10();
                }

                // Joins the two GLES20 strings with a space and stores them in the shared static,
                // so later requests skip the worker thread.
                DeviceInfoUtil.glRenderer = GLES20.glGetString(GLES20.GL_VENDOR) + " " + GLES20.glGetString(GLES20.GL_RENDERER);
                if(this.callback != null) {
                    this.callback.onResult(DeviceInfoUtil.glRenderer);
                }

                if(VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.releaseEgl14();
                } else {
                    this.releaseEgl10();
                }
            } catch (Throwable e) {
                if(this.callback != null) {
                    this.callback.onResult("");
                }
            }

        }
    }

    /**
     * Receives the GL string, or "" when GlInfoTask failed, either on the requesting thread or on
     * the worker thread.
     */
    public interface InfoCallback {
        void onResult(String result);
    }
}
