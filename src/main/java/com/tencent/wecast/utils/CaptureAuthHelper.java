/*
 * Keeps the screen-capture permission result in static fields and hands it to the Xcast SDK as a
 * property setting. It also offers small helpers: a version string tagged with the build
 * environment, a hyphen-free random UUID, and a one-time copy of the Xcast config file from the
 * app assets into the config directory. setAuthResult must run before applyScreenCaptureSetting,
 * or the SDK receives code 0 and null data.
 */
package com.tencent.wecast.utils;

import android.content.Context;
import android.content.Intent;

import com.tencent.avlab.sdk.Xcast;
import com.tencent.avlab.sdk.XcastVariant;
import com.tencent.wecast.CastModeHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class CaptureAuthHelper {
    /**
     * Shared by all callers; 0 and null mean no result has been stored yet, which is what
     * hasAuthResult checks.
     */
    private static int authResultCode = 0;
    private static Intent authResultData = null;

    public static void setAuthResult(int resultCode, Intent data) {
        authResultCode = resultCode;
        authResultData = data;
    }

    public static void applyScreenCaptureSetting() {
        XcastVariant config = new XcastVariant();
        config.set("auth_result_code", authResultCode);
        config.set("auth_result_data", authResultData);

        // The first entry of the capture device list names the device; for an entry "cap0" the
        // property written is "device.screen-capture.cap0.setting". An empty list is logged and
        // nothing is set.
        XcastVariant v = Xcast.getProperty("device.screen-capture");
        if (v.size() >= 1) {
            int result = Xcast.setProperty(String.format("device.screen-capture.%s.setting", v.strAt(0)), config);
            LogUtil.keyPoint().printObject("XCast set capture property result: " + result);
            // A nonzero result is a failure, so the SDK's last error message is logged to explain
            // it.
            if (result != 0) {
                LogUtil.keyPoint().debug("XCast set capture property error message: " + Xcast.errMsg());
            }
        } else {
            LogUtil.keyPoint().debug("XCast capture size(%d) error!", v.size());
        }
    }

    public static boolean hasAuthResult() {
        // True only when both a nonzero code and non-null data were stored;
        // Activity.RESULT_CANCELED is 0, so a cancelled request counts as no result.
        return !(authResultCode == 0 || authResultData == null);
    }

    public static String getVersionWithEnv() {
        String env = "";
        // 1: pre-release environment, 2: development environment
        if (CastModeHelper.getEnv() == 1) {
            env = "Pre-release Env.";
        }
        if (CastModeHelper.getEnv() == 2) {
            env = "Dev Env.";
        }
        return getVersion() + " " + env;
    }

    public static String getVersion() {
        return "2.2.0".concat(".14");
    }

    public static String generateUuid() {
        String uuidString = UUID.randomUUID().toString();
        // Removing the four hyphens leaves the 32 hex digits of the random UUID.
        uuidString = uuidString.replace("-", "");
        return uuidString;
    }

    public static void copyXcastConfigFromAssets(Context context) {
        if (context == null) {
            return;
        }

        BufferedInputStream input = null;
        FileOutputStream output = null;

        try {
            String confDir = PathUtil.getConfDir(context);
            String filePath = PathUtil.getConfFile(context);
            File file = new File(filePath);
            // An existing regular file is kept as it is, so a config file already in place is
            // never overwritten by this method.
            if (file.exists() && file.isFile()) {
                return;
            }

            // Only the direct entries of the config directory are cleared before the directory is
            // recreated and the asset is streamed in 1024-byte chunks.
            deleteAllFiles(confDir);
            new File(confDir).mkdirs();
            input = new BufferedInputStream(context.getAssets().open(PathUtil.getConfigFileName()));
            output = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
        } catch (Throwable t) {
            // Any failure is only logged; a partial file is removed so that the next call copies
            // again instead of keeping it through the exists check above.
            LogUtil.withTag("WeCastUtil").debug("copyXcastConfFromAssets2SDCard t = " + t);
            if (output != null) {
                new File(PathUtil.getConfFile(context)).delete();
            }
        } finally {
            // Each stream is closed in its own try, so a failure while closing the input does not
            // leave the output open.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                    LogUtil.withTag("WeCastUtil").debug("copyXcastConfFromAssets2SDCard t = " + t);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable t) {
                    LogUtil.withTag("WeCastUtil").debug("copyXcastConfFromAssets2SDCard t = " + t);
                }
            }
        }
    }

    private static void deleteAllFiles(String rootPath) {
        try {
            File dir = new File(rootPath);
            if (!dir.exists()) {
                return;
            }
            if (!dir.isDirectory()) {
                return;
            }
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (Throwable t) {
            LogUtil.withTag("WeCastUtil").debug("deleteAllFile t = " + t);
        }
    }
}
