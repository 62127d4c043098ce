// Stand-in for the native core library libwecast, which can't be had; stubs/native/wecast.c forwards to it.
package com.tencent.wecast.stub;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.avlab.sdk.Xcast;
import com.tencent.avlab.sdk.XcastVariant;
import com.tencent.wecast.jni.MessageCodec;
import com.tencent.wecast.jni.MessageCodec.MessageReader;
import com.tencent.wecast.jni.MessageCodec.MessageWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the calls the Java side makes through JCallCppMgr.callJniFunc and posts the events it
 * subscribes to (EventDispatcher codes) through the registered "postEvent" callback. Outcomes of a
 * call are queued as a task and handed to the main thread the core's way: "runOnUIThread" with the
 * task id, after which Java calls "runMainLooper"(id) and the task posts its events. Only
 * EnterLoadingEvent(true) is posted at once, on the caller's thread. A cast started with xcast
 * has Java apply the screen capture ("setCaptureProperty"); ending it stops that capture through
 * the media SDK (an empty setting for the listed screen-capture device).
 */
public final class NativeCore {
    static final int CONFIG_UPDATE = 0x2000, LOGIN_SUCCESS = 0x2001, ENTER_LOADING = 0x2002,
            SHOW_ERROR = 0x2005, PUSH_TO_CASTING = 0x2006, LOGIN_FAILED = 0x2009, CAN_RECOVER = 0x200A,
            EXIT_CAST_VIEW = 0x2102, ADD_CAST_SUCCESS = 0x2103, ADD_CAST_FAILED = 0x2104,
            RECEIVER_MEMBER = 0x2106, XCAST_PAUSED = 0x210A, AUTH_CODE_ERROR = 0x210D;
    /** Error codes, within 1..13, the range ErrorMessageUtils maps onto wecast_error_arr. */
    static final int ERR_NOT_SIGNED_IN = 1, ERR_BAD_PIN = 2, ERR_RECEIVER_ALREADY_IN = 3,
            ERR_NOTHING_TO_RECOVER = 4, ERR_NOT_CASTING = 5;
    /** Exit code the subscribers treat as a normal end of casting; exitCast adds its type to it. */
    static final int EXIT_NORMAL = 80009;

    private static Context context;
    private static boolean usingXCast = true;
    private static boolean initialized;
    private static String corpId = "";
    private static String nickName;
    private static String castPin;
    private static final List<String> receivers = new ArrayList<>();
    private static boolean paused;
    /** Cast cut off by unInitSender: corp id, PIN, receiver, exit time (ms). */
    private static Object[] interrupted;
    private static File logFile;
    private static final Map<Long, Runnable> tasks = new HashMap<>();
    private static long lastTaskId;

    private NativeCore() {
    }

    /** The core's way into Java: CCallJavaMgr.call(name, args). */
    private static native byte[] callJava(String name, byte[] args);

    static synchronized void init(Context appContext) {
        context = appContext;
    }

    static synchronized byte[] callJniFunc(String name, byte[] args) throws IOException {
        MessageReader in = MessageCodec.parse(args);
        switch (name) {
            case "isUsingXCast":
                return new MessageWriter().writeBoolean(usingXCast).toBytes();
            case "log":
                return log("L" + in.readValue() + " " + in.readValue()) ? MessageCodec.getEmptyMessage() : null;
            case "addEventReport":
                log("report " + in.readValue() + " type " + in.readValue() + " tag " + in.readValue());
                break;
            case "runMainLooper": {
                Runnable task = tasks.remove((Long) in.readValue());
                if (task != null) task.run();
                break;
            }
            case "initSender":
                initSender(in);
                break;
            case "unInitSender":
                if (castPin != null) {
                    interrupted = new Object[]{corpId, castPin, receivers.get(0), System.currentTimeMillis()};
                }
                endCast();
                initialized = false;
                nickName = null;
                break;
            case "login":
                login((Integer) in.readValue(), (String) in.readValue());
                break;
            case "enterCast":
                post(ENTER_LOADING, true);
                startCast((String) in.readValue());
                break;
            case "addCast":
                addCast((String) in.readValue());
                break;
            case "exitCast": {
                int code = EXIT_NORMAL + (Integer) in.readValue();
                endCast();
                later(() -> post(EXIT_CAST_VIEW, code));
                break;
            }
            case "recoverCast":
                recoverCast((Boolean) in.readValue());
                break;
            case "resetLocalCache":
                interrupted = null;
                break;
            case "pauseXCast":
                if (castPin != null) {
                    paused = !paused;
                    boolean now = paused;
                    later(() -> post(XCAST_PAUSED, now));
                }
                break;
            default:
                return null;
        }
        return MessageCodec.getEmptyMessage();
    }

    /** initSender(appType, appId, corpId, authCode, lang, style, env, configUrl, usingXCast) */
    private static void initSender(MessageReader in) throws IOException {
        Object appType = in.readValue(), appId = in.readValue();
        String corp = (String) in.readValue(), authCode = (String) in.readValue();
        Object lang = in.readValue(), style = in.readValue(), env = in.readValue();
        in.readValue(); // configUrl: the stand-in fetches no remote config
        usingXCast = (Boolean) in.readValue();
        corpId = corp;
        initialized = !authCode.isEmpty();
        Object logDir = ask("GetDirByType", 0).readValue();
        if (logDir instanceof String) {
            File dir = new File((String) logDir);
            logFile = dir.isDirectory() || dir.mkdirs() ? new File(dir, "wecast.log") : null;
        }
        log("initSender in " + (context != null ? context.getPackageName() : "-") + " app " + appType + "/"
                + appId + " corp " + corp + " lang " + lang + " style " + style + " env " + env
                + " device " + ask("getDeviceInfo", 0).readValue());
        // Mirroring (xcast) goes with scheme 2 and its template, otherwise scheme 1 (UiTemplateSelector).
        int castScheme = usingXCast ? 2 : 1;
        JsonObject ui = new JsonObject();
        ui.addProperty("template_id", castScheme);
        ui.add("template_config", new JsonArray());
        boolean authError = !initialized;
        later(() -> {
            post(CONFIG_UPDATE, ui.toString(), castScheme);
            if (authError) post(AUTH_CODE_ERROR);
        });
    }

    private static void login(int env, String name) throws IOException {
        if (!initialized) {
            later(() -> post(LOGIN_FAILED, ERR_NOT_SIGNED_IN));
            return;
        }
        Object deviceName = name.isEmpty() ? ask("GetUserInfo", 2).readValue() : name;
        nickName = deviceName instanceof String ? (String) deviceName : "unknown";
        log("login env " + env + " as " + nickName);
        Object[] cut = interrupted != null && corpId.equals(interrupted[0]) ? interrupted : null;
        later(() -> {
            post(LOGIN_SUCCESS);
            if (cut != null) post(CAN_RECOVER, false, cut[0] + ":" + cut[1], cut[2], cut[3]);
        });
    }

    /** Enters the cast of a PIN: EnterLoading(false), then PushToCasting and the receiver list, or an error. */
    private static void startCast(String pin) throws IOException {
        int error = nickName == null ? ERR_NOT_SIGNED_IN : isPin(pin) ? 0 : ERR_BAD_PIN;
        if (error == 0) {
            endCast();
            if (usingXCast) {
                log("xcast config " + ask("GetXcastConfig").readValue());
                ask("setCaptureProperty");
            }
            castPin = pin;
            receivers.add(receiverOf(pin));
        }
        String members = members();
        later(() -> {
            post(ENTER_LOADING, false);
            if (error != 0) {
                post(SHOW_ERROR, error);
            } else {
                post(PUSH_TO_CASTING);
                post(RECEIVER_MEMBER, members);
            }
        });
    }

    private static void addCast(String pin) {
        String receiver = receiverOf(pin);
        int error = castPin == null ? ERR_NOT_CASTING : !isPin(pin) ? ERR_BAD_PIN
                : receivers.contains(receiver) ? ERR_RECEIVER_ALREADY_IN : 0;
        if (error != 0) {
            later(() -> post(ADD_CAST_FAILED, error));
            return;
        }
        receivers.add(receiver);
        String members = members();
        later(() -> {
            post(ADD_CAST_SUCCESS);
            post(RECEIVER_MEMBER, members);
        });
    }

    private static void recoverCast(boolean cancel) throws IOException {
        Object[] cut = interrupted;
        interrupted = null;
        if (cancel) return;
        post(ENTER_LOADING, true);
        if (cut != null) {
            startCast((String) cut[1]);
        } else {
            later(() -> {
                post(ENTER_LOADING, false);
                post(SHOW_ERROR, ERR_NOTHING_TO_RECOVER);
            });
        }
    }

    /** Ends the running cast; one that used xcast has its screen capture stopped by an empty setting. */
    private static void endCast() {
        XcastVariant devices = Xcast.getProperty("device.screen-capture");
        if (castPin != null && usingXCast && devices.size() >= 1) {
            Xcast.setProperty("device.screen-capture." + devices.strAt(0) + ".setting", new XcastVariant());
        }
        castPin = null;
        receivers.clear();
        paused = false;
    }

    /** A PIN as the PIN box takes it: 4 (complete) to 6 (its maximum) digits. */
    private static boolean isPin(String pin) {
        return pin.matches("[0-9]{4,6}");
    }

    private static String receiverOf(String pin) {
        return "Receiver " + pin;
    }

    private static String members() {
        JsonArray list = new JsonArray();
        for (String receiver : receivers) {
            JsonObject member = new JsonObject();
            member.addProperty("device_name", receiver);
            list.add(member);
        }
        return list.toString();
    }

    /** Appends to wecast.log in the log dir Java gave; false when there is none (Java then logs itself). */
    private static boolean log(String line) {
        if (logFile == null) return false;
        try (Writer out = new FileWriter(logFile, true)) {
            out.write(line + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Queues a task for the main thread: Java answers "runOnUIThread"(id) with "runMainLooper"(id). */
    private static void later(Runnable task) {
        long id = ++lastTaskId;
        tasks.put(id, task);
        ask("runOnUIThread", id);
    }

    private static void post(int code, Object... payload) {
        Object[] values = new Object[payload.length + 1];
        values[0] = code;
        System.arraycopy(payload, 0, values, 1, payload.length);
        ask("postEvent", values);
    }

    /** Calls a registered Java callback; an unregistered one answers the empty message. */
    private static MessageReader ask(String name, Object... args) {
        try {
            MessageWriter out = new MessageWriter();
            for (Object arg : args) {
                if (arg instanceof Boolean) out.writeBoolean((Boolean) arg);
                else if (arg instanceof Integer) out.writeInt((Integer) arg);
                else if (arg instanceof Long) out.writeLong((Long) arg);
                else out.writeString(String.valueOf(arg));
            }
            MessageReader answer = MessageCodec.parse(callJava(name, out.toBytes()));
            return answer != null ? answer : MessageCodec.parse(MessageCodec.getEmptyMessage());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
