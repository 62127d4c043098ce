/*
 * Builds file-system paths. Shared paths sit under a fixed root on external storage, in per-app
 * folders named after the application package. Private paths come from the Context's own
 * directories. Only ensureConfigDir touches the disk; the other methods just return strings.
 */
package com.tencent.wecast.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtil {
    public PathUtil() {
    }

    private static String getAppPackage(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    public static String getWmpRootDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "ExampleVendor" + File.separatorChar + "Wmp";
    }

    public static String getTempDir() {
        return getWmpRootDir() + File.separatorChar + "temp";
    }

    public static String getPackageDir(Context context, String childDir) {
        // For package p and child "cache", the result is "<root>/p/cache"; ensureConfigDir calls
        // this with "config".
        return getWmpRootDir() + File.separatorChar + getAppPackage(context) + File.separatorChar + childDir;
    }

    public static String getConfDir(Context context) {
        return getWmpRootDir() + File.separatorChar + getAppPackage(context) + File.separatorChar + "xcast_conf";
    }

    public static String getConfFile(Context context) {
        // The version becomes part of the name, giving "wecast_<version>.conf" inside xcast_conf,
        // unlike the fixed name from getConfigFileName.
        String version = CaptureAuthHelper.getVersion();

        return getConfDir(context) + File.separatorChar + "wecast_" + version + ".conf";
    }

    public static String getConfigFileName() {
        return "wecast.conf";
    }

    public static String getLogDir(Context context) {
        return getWmpRootDir() + File.separatorChar + getAppPackage(context) + File.separatorChar + "log";
    }

    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getDbPath(Context context) {
        return context.getDatabasePath("wmp").getAbsolutePath();
    }

    public static String getDirPath(Context context, String name) {
        // Context.getDir creates the directory if it does not exist yet.
        return context.getDir(name, Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String ensureConfigDir(Context context) {
        String configDir = getPackageDir(context, "config");
        File dir = new File(configDir);
        // A plain file at the path is deleted and replaced by a directory. The mkdirs results are
        // not checked, so the path is returned even if creation failed.
        if(dir.exists()) {
            if(dir.isFile()) {
                dir.delete();
                dir.mkdirs();
            }
        } else {
            dir.mkdirs();
        }

        return configDir;
    }
}
