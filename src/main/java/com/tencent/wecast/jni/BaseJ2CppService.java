/*
 * Base service that answers named requests from the native side. start creates a main-thread
 * handler and then registers callbacks through CppBridge; each callback reads its arguments from a
 * MessageReader and returns a MessageWriter or null. Subclasses supply onPrepare, which runs
 * before the built-in callbacks are registered. A null reply reaches the native caller as the
 * empty message. The runOnUIThread callback depends on the handler created here, so start must run
 * before native code asks for it.
 */
package com.tencent.wecast.jni;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.wecast.AppContextHolder;
import com.tencent.wecast.DeviceInfo;
import com.tencent.wecast.utils.CaptureAuthHelper;
import com.tencent.wecast.utils.LogUtil;
import com.tencent.wecast.utils.PathUtil;

import java.io.IOException;

public abstract class BaseJ2CppService {
    protected BaseJ2CppService() {
    }

    /**
     * Main-looper handler shared with RunOnUiCallback; it stays null until start runs.
     */
    Handler mainHandler;

    public void start() {
        // Created before registration so runOnUIThread never finds a null handler once the
        // callbacks are live.
        mainHandler = new Handler(Looper.getMainLooper());
        registerCppFunctions();
    }

    /**
     * Hook for subclass setup and registrations. It runs before the built-in names are added, and
     * registration keeps the first callback for a name, so a subclass callback registered here
     * takes precedence over a built-in one with the same name.
     */
    protected abstract void onPrepare();

    protected void registerCppFunctions() {
        onPrepare();
        // Replies with one string, the config file path; an IOException while writing gives null,
        // so the native side gets the empty message.
        CppBridge.registerCallback("GetXcastConfig", new CppBridge.CppCallback() {
            @Override
            public MessageCodec.MessageWriter handle(MessageCodec.MessageReader in_args) {
                try {
                    MessageCodec.MessageWriter rst = new MessageCodec.MessageWriter();
                    rst.writeString(PathUtil.getConfFile(CppBridge.getAppContext()));

                    return rst;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        });

        // Needs mainHandler, which start sets before calling this method.
        CppBridge.registerCallback("runOnUIThread", new RunOnUiCallback(this));

        CppBridge.registerCallback("GetDirByType", new CppBridge.CppCallback() {
            @Override
            public MessageCodec.MessageWriter handle(MessageCodec.MessageReader in_args) {
                try {
                    // Expects an INT32 value; any other stored type fails the cast, and
                    // CCallJavaMgr then answers with the empty message.
                    int type = (int) in_args.readValue();
                    MessageCodec.MessageWriter writer = new MessageCodec.MessageWriter();
                    // 0 gives the log dir, 1 the temp dir, 2 the files path and 3 the database
                    // path; any other number, such as 9, gets the "wmp" directory.
                    switch (type) {
                        case 0:
                            writer.writeString(PathUtil.getLogDir(AppContextHolder.getContext()));
                            break;
                        case 1:
                            writer.writeString(PathUtil.getTempDir());
                            break;
                        case 2:
                            writer.writeString(PathUtil.getFilesPath(AppContextHolder.getContext()));
                            break;
                        case 3:
                            writer.writeString(PathUtil.getDbPath(AppContextHolder.getContext()));
                            break;
                        default:
                            writer.writeString(PathUtil.getDirPath(AppContextHolder.getContext(), "wmp"));
                            break;
                    }

                    return writer;
                } catch (IOException e) {
                    LogUtil.withTag("BaseJ2CppService").debug("[dir] GetDirByType exception: ", e);
                    e.printStackTrace();
                }

                return null;
            }
        });

        CppBridge.registerCallback("setCaptureProperty", new CppBridge.CppCallback() {
            @Override
            public MessageCodec.MessageWriter handle(MessageCodec.MessageReader in_args) {
                // Arguments are ignored, and the null result becomes the empty reply.
                CaptureAuthHelper.applyScreenCaptureSetting();
                return null;
            }
        });

        CppBridge.registerCallback("isPackageNameExist", new CppBridge.CppCallback() {
            @Override
            public MessageCodec.MessageWriter handle(MessageCodec.MessageReader in_args) {
                try {
                    String packageName = (String) in_args.readValue();
                    // A missing or empty name returns null without querying the package manager.
                    if (TextUtils.isEmpty(packageName)) {
                        LogUtil.withTag("BaseJ2CppService").printObject("params packageName is null");
                        return null;
                    }

                    // Missing packages normally raise NameNotFoundException, which lands in the
                    // catch below and yields the empty reply.
                    PackageInfo packageInfo = AppContextHolder.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    // Replies with INT32 1 when package info is found and 0 when it is null.
                    MessageCodec.MessageWriter rst = new MessageCodec.MessageWriter();
                    if (packageInfo == null) {
                        LogUtil.withTag("BaseJ2CppService").printObject("packageName:" + packageName + " is not exist");
                        rst.writeInt(0);
                    } else {
                        rst.writeInt(1);
                        LogUtil.withTag("BaseJ2CppService").printObject("packageName:" + packageName + " is exist");
                    }

                    return rst;

                } catch (IOException | PackageManager.NameNotFoundException e) {
                    LogUtil.withTag("BaseJ2CppService").debug("isPackageNameExist exception: ", e.toString());
                    e.printStackTrace();
                }

                return null;
            }
        });

        // This is a MainThreadCallback, so CCallJavaMgr posts it to the main looper, where the
        // Toast is shown, and the native caller gets the empty message without waiting for it.
        CppBridge.registerCallback("showToast", new CppBridge.MainThreadCallback() {
            @Override
            public MessageCodec.MessageWriter handle(MessageCodec.MessageReader in_args) {
                try {
                    String text = (String) in_args.readValue();
                    Toast.makeText(CppBridge.getAppContext(), text, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // readValue rethrows stream errors unchecked; only those are swallowed here
                    if (!(e instanceof IOException)) {
                        throw e;
                    }
                    e.printStackTrace();
                }

                return null;
            }
        });
    }

    /**
     * Writes one string for a device property key: 0 model, 1 system version, 3 network type, 4
     * WLAN MAC, 5 Ethernet MAC, 6 storage, 7 memory, 8 CPU hardware, 9 GL renderer and 10
     * resolution. Key 2 always yields "unknown", and an unlisted key such as 42 yields
     * "unknown(42)". Returns null only if writing fails.
     */
    protected MessageCodec.MessageWriter getDeviceInfo(int key) {
        try {
            MessageCodec.MessageWriter rst = new MessageCodec.MessageWriter();
            switch (key) {
                case 0:
                    rst.writeString(DeviceInfo.getInstance().deviceModel);break;
                case 1:
                    rst.writeString(DeviceInfo.getInstance().systemVersion);break;
                case 2:
                    rst.writeString("unknown");break;
                case 3:
                    rst.writeString(DeviceInfo.getInstance().networkType);break;
                case 4:
                    rst.writeString(DeviceInfo.getInstance().wlanMac);break;
                case 5:
                    rst.writeString(DeviceInfo.getInstance().ethMac);break;
                case 6:
                    rst.writeString(DeviceInfo.getInstance().totalStorage);break;
                case 7:
                    rst.writeString(DeviceInfo.getInstance().totalMemory);break;
                case 8:
                    rst.writeString(DeviceInfo.getInstance().cpuHardware);break;
                case 9:
                    rst.writeString(DeviceInfo.getInstance().glRenderer);break;
                case 10:
                    rst.writeString(DeviceInfo.getInstance().resolution);break;
                default:
                    rst.writeString("unknown(" + key + ")");break;
            }
            return rst;
        } catch (IOException e) {
            LogUtil.withTag("BaseJ2CppService").debug("[device] getDeviceInfo exception: ", e);
            e.printStackTrace();
        }

        return null;
    }
}
