/*
 * Probes the device's EGL and OpenGL ES capabilities and applies a JSON table of per-device
 * workarounds, so callers can ask which GPU and codec paths to use. A lazily built offscreen
 * context supplies the EGL and GL extension strings, vendor and renderer, which are written and
 * read under the class lock. loadGPUFeatureListFromAsset parses the asset's entries and tests each
 * one with the matchers for its keys. If none rejects an entry, its features are merged into the
 * global sFeatures holder. Entries with a codec_name are instead registered in the parallel
 * per-codec lists when their other keys match. The query methods combine the global holder, the
 * codec holder found by name, and the GL version read from a separate temporary context.
 */
package com.tencent.xcast;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EGL信息获取类。
 * @see android.opengl.EGL14
 * */
public class EGLUtil {
    private static final String TAG = "EGLUtil";

    /**
     * Set on the first successful getOffscreenContext call and kept for the process; it stays null
     * after a failed attempt, so the next call tries again.
     */
    private static EGLCoreContext sOffscreenContext = null;

    /**
     * Packed as major << 16 | minor; -1 means not yet read, and getGLVersion fills it in.
     */
    private static int sGLVersion = -1;
    /**
     * Filled together with the GL strings below only once the offscreen context exists;
     * hasEGLExtension and hasGLESExtension treat null as unknown and trigger creation.
     */
    private static String sEGLExtensions = null;
    private static String sGLESVendor = null;
    private static String sGLESRender = null;
    private static String sGLESExtensions = null;

    /**
     * The whole method holds the class lock, so concurrent first callers create a single context.
     * Either failure returns null and leaves the cache empty. The GL strings are read right after
     * the surface is created, on the calling thread, and GL_VERSION is only logged here, not
     * stored.
     */
    public synchronized static EGLCoreContext getOffscreenContext() {
        if (sOffscreenContext == null) {
            EGLCore eglCore = new EGLCore();
            if (!eglCore.createContext(null, true)) {
                return null;
            }
            if (!eglCore.createSurface(null)) {
                eglCore.release();
                return null;
            }

            sOffscreenContext = eglCore;

            sEGLExtensions = eglCore.eglQueryString(EGL14.EGL_EXTENSIONS);

            sGLESVendor = GLES20.glGetString(GLES20.GL_VENDOR);
            sGLESRender = GLES20.glGetString(GLES20.GL_RENDERER);
            String glesVersion = GLES20.glGetString(GLES20.GL_VERSION);
            sGLESExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);

            Log.d(TAG, String.format("EGL_EXTENSIONS.%s", sEGLExtensions));
            Log.d(TAG, String.format("GL_VENDOR.%s.\nGL_RENDERER.%s.\nGL_VERSION.%s.\nGL_EXTENSIONS.%s", sGLESVendor, sGLESRender, glesVersion, sGLESExtensions));
        }
        return sOffscreenContext;
    }

    /**
     * Returns true when the entry must not apply to this device; loadGPUFeatureListImpl skips any
     * entry for which one of its keyed matchers returns true.
     */
    private interface DeviceMatcher {
        boolean isMismatch(JSONObject jsonObject) throws JSONException;
    }

    /**
     * Treats the entry's value under key as a regex searched anywhere in subject, so "Adreno"
     * matches "Adreno (TM) 530". A null subject always counts as a mismatch, even when key is
     * absent, while an absent key with a known subject counts as a match. An invalid regex throws
     * PatternSyntaxException.
     */
    private static boolean isPropertyMismatch(JSONObject jsonObject, String key, String subject) throws JSONException {
        if (subject == null) {
            return true;
        }
        if (!jsonObject.has(key))
            return false;
        String pattern = jsonObject.getString(key);
        return !Pattern.compile(pattern).matcher(subject).find();
    }

    private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+)(\\.([0-9]+))?(\\.([0-9]+))?");
    /**
     * Maps a release string to an API level: "8.1" gives O_MR1, "7" gives N and "4.4.2" gives
     * KITKAT. Empty, null or non-matching strings such as "8.1 beta" fall back to
     * ICE_CREAM_SANDWICH_MR1, because matches() needs the whole string. Majors outside 4 to 9 and
     * 4.x minors above 4 also fall back to ICE_CREAM_SANDWICH_MR1.
     */
    private static int androidVersionToApiLevel(String version) {
        if (version == null || version.length() == 0)
            return Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.matches())
            return Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        // 未写次版本号时按0处理
        String minorVersion = matcher.group(3);
        int minor = minorVersion != null ? Integer.parseInt(minorVersion) : 0;
        // The patch number in group 5 is ignored; only major and minor choose the level.
        switch (Integer.parseInt(matcher.group(1))) {
            case 9:
                return Build.VERSION_CODES.P;
            case 8:
                return minor >= 1 ? Build.VERSION_CODES.O_MR1 : Build.VERSION_CODES.O;
            case 7:
                return minor >= 1 ? Build.VERSION_CODES.N_MR1 : Build.VERSION_CODES.N;
            case 6:
                return Build.VERSION_CODES.M;
            case 5:
                return minor >= 1 ? Build.VERSION_CODES.LOLLIPOP_MR1 : Build.VERSION_CODES.LOLLIPOP;
            case 4:
                switch (minor) {
                    case 0:
                        return Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
                    case 1:
                        return Build.VERSION_CODES.JELLY_BEAN;
                    case 2:
                        return Build.VERSION_CODES.JELLY_BEAN_MR1;
                    case 3:
                        return Build.VERSION_CODES.JELLY_BEAN_MR2;
                    case 4:
                        return Build.VERSION_CODES.KITKAT;
                }
        }
        return Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Compares the running SDK_INT with the level for value and returns true when the condition in
     * op fails, e.g. op ">=" with value "7.0" rejects devices below N. A null op or value, or an
     * unknown operator, never rejects.
     */
    private static boolean isVersionMismatch(String op, String value) {
        int apiLevel = androidVersionToApiLevel(value);
        if (op != null && value != null) {
            switch (op) {
                case ">":
                    return Build.VERSION.SDK_INT <= apiLevel;
                case ">=":
                    return Build.VERSION.SDK_INT < apiLevel;
                case "<":
                    return Build.VERSION.SDK_INT >= apiLevel;
                case "<=":
                    return Build.VERSION.SDK_INT > apiLevel;
                case "==":
                    return Build.VERSION.SDK_INT != apiLevel;
                case "!=":
                    return Build.VERSION.SDK_INT == apiLevel;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Keyed by the entry field each matcher tests; entry keys absent from this map play no part in
     * matching.
     */
    static final Map<String, DeviceMatcher> sMatchers = new HashMap<String, DeviceMatcher>() {
        {
            put("gl_vendor", new DeviceMatcher() {
                @Override
                public boolean isMismatch(JSONObject jsonObject) throws JSONException {
                    // The GL strings are written under the class lock in getOffscreenContext, so
                    // reads take the same lock.
                    synchronized (EGLUtil.class) {
                        return isPropertyMismatch(jsonObject, "gl_vendor", sGLESVendor);
                    }
                }
            });

            put("gl_renderer", new DeviceMatcher() {
                @Override
                public boolean isMismatch(JSONObject jsonObject) throws JSONException {
                    synchronized (EGLUtil.class) {
                        return isPropertyMismatch(jsonObject, "gl_renderer", sGLESRender);
                    }
                }
            });

            put("os", new DeviceMatcher() {
                @Override
                public boolean isMismatch(JSONObject jsonObject) throws JSONException {
                    // getJSONObject throws if "os" is not an object, and that exception ends the
                    // whole load in loadGPUFeatureListImpl.
                    JSONObject osJSON = jsonObject.getJSONObject("os");
                    // A type other than "android" rejects the entry; a missing type passes.
                    if (osJSON.has("type") && !"android".equals(osJSON.getString("type"))) {
                        return true;
                    }
                    if (osJSON.has("version")) {
                        JSONObject versionJSON = osJSON.getJSONObject("version");
                        // Both op and value must be present for the version to take part;
                        // otherwise the os check passes.
                        return (versionJSON.has("op") && versionJSON.has("value")) && isVersionMismatch(versionJSON.getString("op"), versionJSON.getString("value"));
                    } else {
                        return false;
                    }
                }
            });

            put("codec_name", new DeviceMatcher() {
                @Override
                public boolean isMismatch(JSONObject jsonObject) throws JSONException {
                    // Checks the entry's other constraint keys itself, whatever their order, and
                    // registers the codec pattern and its features only when they all match. It
                    // always reports a mismatch so the entry never reaches the global sFeatures
                    // table. The pattern and holder are appended together, keeping both lists at
                    // equal length and index-aligned.
                    for (Map.Entry<String, DeviceMatcher> matcher : sMatchers.entrySet()) {
                        // Skipping its own key keeps this loop from calling the codec_name matcher
                        // again.
                        if (!"codec_name".equals(matcher.getKey()) && jsonObject.has(matcher.getKey())
                                && matcher.getValue().isMismatch(jsonObject)) {
                            return true;
                        }
                    }
                    // An invalid codec pattern throws PatternSyntaxException before either list is
                    // touched, so the lists stay aligned.
                    Pattern codecNamePattern = Pattern.compile(jsonObject.getString("codec_name"));
                    sCodecPatterns.add(codecNamePattern);
                    // The holder starts from the class defaults, not from sFeatures, so a codec
                    // entry's values fully replace the global ones in getters that read one
                    // holder.
                    sCodecFeatures.add(new FeatureHolder().fromJSONObject(jsonObject));

                    return true;
                }
            });

            put("vendor_name", new DeviceMatcher() {
                @Override
                public boolean isMismatch(JSONObject jsonObject) throws JSONException {
                    // vendor_name is searched in the manufacturer string, and device_name below in
                    // the model string.
                    return isPropertyMismatch(jsonObject, "vendor_name", Build.MANUFACTURER);
                }
            });

            put("device_name", new DeviceMatcher() {
                @Override
                public boolean isMismatch(JSONObject jsonObject) throws JSONException {
                    return isPropertyMismatch(jsonObject, "device_name", Build.MODEL);
                }
            });
        }
    };

    /**
     * Applies one named feature to a holder; only setters that take a value read the JSON object.
     */
    private interface FeatureSetter {
        void set(FeatureHolder holder, JSONObject jsonObject) throws JSONException;
    }

    /**
     * Names usable both in an entry's "features" array and as keys of its "default_parameters"
     * object. Enable and disable pairs write the same flag, so whichever is applied last wins.
     */
    static final Map<String, FeatureSetter> sHolderSetters = new HashMap<String, FeatureSetter>() {
        {
            put("use_android_hardware_buffer", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mUseHardwareBuffer = true;
                }
            });
            put("disable_android_pbo", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mUsePBO = false;
                }
            });
            put("enable_android_system_decoder", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mUseSystemDecoder = true;
                }
            });
            put("enable_android_system_encoder", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mUseSystemEncoder = true;
                }
            });
            put("disable_android_system_decoder", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mUseSystemDecoder = false;
                }
            });
            put("disable_android_system_encoder", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mUseSystemEncoder = false;
                }
            });

            put("enable_android_decoder_surfacetexture", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mDecoderOutputSurfaceTexture = true;
                }
            });
            put("disable_android_decoder_surfacetexture", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mDecoderOutputSurfaceTexture = false;
                }
            });
            put("enable_android_encoder_surfacetexture", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mEncoderInputSurfaceTexture = true;
                }
            });
            put("disable_android_encoder_surfacetexture", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) {
                    holder.mEncoderInputSurfaceTexture = false;
                }
            });

            // Reads its number from the object handed in: the entry itself when named in
            // "features", or the default_parameters object when listed there. getInt throws
            // JSONException if the value is missing or cannot be read as a number.
            put("min_format_size", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) throws JSONException {
                    holder.mMinFormatSize = jsonObject.getInt("min_format_size");
                }
            });
            put("max_pending_frames", new FeatureSetter() {
                @Override
                public void set(FeatureHolder holder, JSONObject jsonObject) throws JSONException {
                    holder.mMaxPendingFrames = jsonObject.getInt("max_pending_frames");
                }
            });
        }
    };

    /**
     * A mutable set of flags and limits; the field initialisers are the defaults used when no
     * entry changes them.
     */
    private static final class FeatureHolder {
        FeatureHolder() {}

        /**
         * Applies "features" first, then "default_parameters", so a number in default_parameters
         * overrides the same name listed in features. Unknown names are skipped. Because it
         * mutates this, repeated calls on sFeatures accumulate, with later entries overriding
         * earlier ones; it returns this for chaining.
         */
        FeatureHolder fromJSONObject(JSONObject jsonObject) throws JSONException {
            if (jsonObject.has("features")) {
                JSONArray featuresJSON = jsonObject.getJSONArray("features");
                for (int i = 0; i < featuresJSON.length(); ++i) {
                    String key = featuresJSON.getString(i);
                    if (sHolderSetters.containsKey(key))
                        // 按照名称逐项设置feature
                        sHolderSetters.get(key).set(this, jsonObject);
                }
            }
            if (jsonObject.has("default_parameters")) {
                JSONObject defaultParametersJSON = jsonObject.getJSONObject("default_parameters");
                Iterator<String> keys = defaultParametersJSON.keys();
                while (keys.hasNext()) {
                    // 一项feature只对应一个参数
                    String key = keys.next();
                    if (sHolderSetters.containsKey(key))
                        sHolderSetters.get(key).set(this, defaultParametersJSON);
                }
            }
            return this;
        }

        boolean mUseHardwareBuffer = false;
        boolean mUsePBO = true;
        boolean mUseSystemDecoder = false;
        boolean mUseSystemEncoder = false;
        boolean mDecoderOutputSurfaceTexture = false;
        boolean mEncoderInputSurfaceTexture = false;
        /**
         * Defaults are PBO on, other paths off, 4 pending frames and a minimum format size of 16.
         */
        int mMaxPendingFrames = 4;
        int mMinFormatSize = 16;
    }

    /**
     * The global holder, filled from every entry that no matcher rejects.
     */
    static final FeatureHolder sFeatures = new FeatureHolder();
    /**
     * Appended only by the codec_name matcher, together with sCodecFeatures.
     */
    static final List<Pattern> sCodecPatterns = new ArrayList<>();
    // index of sCodecFeature and sCodecPatterns are relative with each other
    static final List<FeatureHolder> sCodecFeatures = new ArrayList<>();

    /**
     * Reads the whole asset into one buffer sized by available(); a short read returns without
     * parsing, and the bytes are decoded with the platform default charset. Open or read failures
     * are logged and leave the tables unchanged, and once opened the stream is closed on every
     * path.
     */
    public static void loadGPUFeatureListFromAsset(Context context) {
        String json = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("hardware_bug_workaround.json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            if (inputStream.read(buffer) != size)
                return;
            json = new String(buffer);
        } catch (IOException ex) {
            Log.i(TAG, "load.json.failed." + ex.toString());
            return;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                Log.i(TAG, e.toString());
            }
        }

        try {
            // Reaching here means json was filled, since every failure path above returns.
            loadGPUFeatureListImpl(new JSONObject(json));
        } catch (JSONException ex) {
            Log.e(TAG, "parse.json.failed." + ex.toString());
        }
    }

    /**
     * Creates the offscreen context first so the gl_vendor and gl_renderer matchers have strings
     * to test; if that fails they see null and reject their entries.
     */
    private static void loadGPUFeatureListImpl(JSONObject jsonObject) {
        getOffscreenContext();

        long start = System.currentTimeMillis();

        try {
            // One try covers all entries, so a JSONException or bad regex in any entry stops the
            // loop and keeps the changes made by earlier entries.
            JSONArray entries = jsonObject.getJSONArray("entries");

            for (int i = 0; i < entries.length(); ++i) {
                JSONObject entry = entries.getJSONObject(i);
                boolean found = false;
                Iterator<String> keys = entry.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // 只检查有对应匹配器的key
                    if (sMatchers.containsKey(key)) {
                        // A matcher returning true rejects the whole entry and stops checking its
                        // other keys. The "codec_name" matcher checks the other keys before it
                        // registers, so key order does not decide whether a codec entry applies.
                        if (sMatchers.get(key).isMismatch(entry)) {
                            // 任一项不匹配，则跳过该entry
                            found = true;
                            break;
                        }
                    }
                }
                // An entry with no matcher keys at all applies to every device.
                if (!found) {
                    // 填充默认特性表，以制定需要修复的机型
                    sFeatures.fromJSONObject(entry);
                }
            }
        } catch (JSONException | PatternSyntaxException ex) {
            Log.e(TAG, ex.toString());
        }

        Log.i(TAG, String.format(Locale.CHINA, "loadGPUFeatureListImpl.json.parser.%dms", (System.currentTimeMillis() - start)));
    }

    /**
     * Finds the per-codec holder whose pattern is found anywhere in name, scanning from the newest
     * registration so a later entry wins. For example, patterns "OMX" then "OMX.qcom" give
     * "OMX.qcom.video.decoder.avc" the second holder. Returns null for a null or empty name, for
     * no match, or if the two lists differ in length.
     */
    @Nullable
    private static FeatureHolder getCodecFeatures(@Nullable String name) {
        if (sCodecPatterns.size() != sCodecFeatures.size()) {
            return null;
        }
        if (name == null || name.length() == 0) {
            return null;
        }
        // 从最后一个codec-feature开始查找
        for (int i = sCodecPatterns.size() - 1; i >= 0; --i) {
            Pattern pattern = sCodecPatterns.get(i);
            if (pattern.matcher(name).find()) {
                // find the 1st feature
                return sCodecFeatures.get(i);
            }
        }
        return null;
    }

    /**
     * True when either the global table or the matching codec holder enables it; a codec entry can
     * turn the path on but cannot turn off a global true.
     */
    public static boolean isSystemDecoderAvailable(@Nullable String codecName) {
        FeatureHolder features = null;
        return sFeatures.mUseSystemDecoder
                || ((features = getCodecFeatures(codecName)) != null && features.mUseSystemDecoder);
    }

    /**
     * Same rule as the decoder check, applied to the encoder flag.
     */
    public static boolean isSystemEncoderAvailable(@Nullable String codecName) {
        FeatureHolder features = null;
        return sFeatures.mUseSystemEncoder
                || ((features = getCodecFeatures(codecName)) != null && features.mUseSystemEncoder);
    }

    /**
     * Same global-or-codec rule, for decoder output to a SurfaceTexture.
     */
    public static boolean isDecoderSurfaceTextureAvailable(@Nullable String codecName) {
        FeatureHolder features = null;
        return sFeatures.mDecoderOutputSurfaceTexture
                || ((features = getCodecFeatures(codecName)) != null && features.mDecoderOutputSurfaceTexture);
    }

    /**
     * Same global-or-codec rule, for encoder input from a SurfaceTexture.
     */
    public static boolean isEncoderSurfaceTextureAvailable(@Nullable String codecName) {
        FeatureHolder features = null;
        return sFeatures.mEncoderInputSurfaceTexture
                || ((features = getCodecFeatures(codecName)) != null && features.mEncoderInputSurfaceTexture);
    }

    /**
     * Uses the codec holder as a whole when one matches, otherwise the global one. A matching
     * codec entry without min_format_size therefore yields the default 16, even if sFeatures holds
     * another value.
     */
    public static int getCodecMinFormatSize(@Nullable String codecName) {
        FeatureHolder features = null;
        if ((features = getCodecFeatures(codecName)) == null) {
            // 使用默认特性表
            features = sFeatures;
        }
        return features.mMinFormatSize;
    }

    /**
     * Same holder choice as getCodecMinFormatSize; an unset value falls back to the default 4.
     */
    public static int getCodecMaxPendingFrames(@Nullable String codecName) {
        FeatureHolder features = null;
        if ((features = getCodecFeatures(codecName)) == null) {
            features = sFeatures;
        }
        return features.mMaxPendingFrames;
    }

    /**
     * Vertex array objects are core from GLES 3 and available on 2 through the OES extension.
     */
    public static boolean isVAOAvailable() {
        return getGLMajorVersion() >= 3 || hasGLESExtension("GL_OES_vertex_array_object");
    }

    /**
     * Requires both that the workaround table leaves PBO enabled and that the context is GLES 3 or
     * higher.
     */
    public static boolean isPBOAvailable() {
        return sFeatures.mUsePBO && getGLMajorVersion() >= 3;
    }

    /**
     * Needs the table flag and EGL_KHR_image_base. From API O on,
     * EGL_ANDROID_get_native_client_buffer is also required; below O it is not checked.
     */
    public static boolean isHardwareBufferExtensionAvailable() {
        return sFeatures.mUseHardwareBuffer
                && hasEGLExtension("EGL_KHR_image_base")
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || hasEGLExtension("EGL_ANDROID_get_native_client_buffer"));
    }

    /**
     * A substring test on the extension list, so a name that is a prefix of a longer extension
     * also counts as present. Returns false if the offscreen context cannot be created.
     */
    public synchronized static boolean hasEGLExtension(String name) {
        if (sEGLExtensions == null) {
            getOffscreenContext();
        }
        return sEGLExtensions != null && sEGLExtensions.contains(name);
    }

    /**
     * Same lookup against the GL_EXTENSIONS string read from the offscreen context.
     */
    public synchronized static boolean hasGLESExtension(String name) {
        if (sGLESExtensions == null) {
            getOffscreenContext();
        }
        return sGLESExtensions != null && sGLESExtensions.contains(name);
    }

    public static int getGLMajorVersion() {
        // E.g. 196610 (3 << 16 | 2) gives 3, and the default 131072 gives 2.
        return (getGLVersion() >> 16) & 0xFFFF;
    }

    public static int getGLMinorVersion() {
        // Takes the low 16 bits, so 196610 gives 2, and a version string without a minor gives 0.
        return getGLVersion() & 0xFFFF;
    }

    /**
     * Reads the version once per process from a temporary GLES 2 context that is released
     * afterwards, separate from the cached offscreen context. The value is set to 2.0 before
     * probing. A failed context, surface or parse therefore leaves 2.0, and the probe is not
     * retried because the value is now positive.
     */
    public synchronized static int getGLVersion() {
        if (sGLVersion <= 0) {
            sGLVersion = /* GLES2 default version */2 << 16;
            long start = System.currentTimeMillis();
            // 创建临时上下文读取GL_VERSION
            EGLCore eglCore = new EGLCore(2);
            if (!eglCore.createContext(null, false)) {
                eglCore.release();
                eglCore = null;
            } else if (!eglCore.createSurface(null)) {
                eglCore.release();
                eglCore = null;
            }
            if (eglCore != null) {
                /* GL_VERSION format
                   The version string is laid out as follows:

                    OpenGL<space>ES<space><version number><space><vendor-specific information>

                   The version number is either of the form major_number.minor_number or major_number.minor_number.release_number, where the numbers all have one or more digits. The release_number and vendor specific information are optional. However, if the release_number is present a space must separate it from the minor_number. Vendor-specific information is separated from the release_number (or minor_number if no release_number is present) by a space.
                */
                String versionString = GLES10.glGetString(GLES10.GL_VERSION);
                Log.i(TAG, String.format("glVersion.versionString.%s", versionString));

                // Takes the major from group 2 and the minor from group 4, so "OpenGL ES 3.2
                // V@..." gives 3 << 16 | 2 = 196610; a string that does not match keeps 2.0.
                Matcher matcher = Pattern.compile("OpenGL\\s?(ES)?\\s?([0-9]+)(\\.([0-9]+))?.*").matcher(versionString);
                if (matcher.matches()) {
                    sGLVersion = Integer.parseInt(matcher.group(2)) << 16;
                    String minor = matcher.group(4);
                    if (minor != null) {
                        sGLVersion |= Integer.parseInt(minor);
                    }
                }
                eglCore.release();
            }

            Log.i(TAG, String.format(Locale.CHINA, "glVersion.version.%d.time.%dms", sGLVersion, (System.currentTimeMillis() - start)));
        }
        return sGLVersion;
    }

    /**
     * 检查GL错误状态，如无错则返回空字符串。
     * */
    @NonNull
    public static String checkGlError(String op) {
        // glGetError returns one recorded error per call, so only the first pending error is
        // reported and any others stay for later calls. For example, op "draw" with
        // GL_INVALID_OPERATION gives a message starting "draw: glError" and ending "(0x502)".
        int error;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            return String.format(Locale.CHINA, "%s: glError %s(0x%X)", op, GLU.gluErrorString(error), error);
        }
        return "";
    }

    /**
     * 检查EGL错误状态，如无错则返回空字符串。
     * */
    @NonNull
    public static String checkEglError(EGLCoreContext context) {
        int error;
        // Reads the latest EGL error through the given context's wrapper; EGL_SUCCESS yields the
        // empty string rather than its name.
        if ((error = context.eglGetError()) != EGL14.EGL_SUCCESS) {
            return getEglErrorString(error);
        }
        return "";
    }

    // 将eglGetError的结果转换为描述字符串
    @NonNull
    public static String getEglErrorString(int error) {
        String what;
        // Codes not listed fall back to their decimal text, so getEglErrorString still returns a
        // non-null string for any value.
        switch (error) {
            case EGL14.EGL_SUCCESS:
                what = "EGL_SUCCESS";
                break;
            case EGL14.EGL_NOT_INITIALIZED:
                what = "EGL_NOT_INITIALIZED";
                break;
            case EGL14.EGL_BAD_ACCESS:
                what = "EGL_BAD_ACCESS";
                break;
            case EGL14.EGL_BAD_ALLOC:
                what = "EGL_BAD_ALLOC";
                break;
            case EGL14.EGL_BAD_ATTRIBUTE:
                what = "EGL_BAD_ATTRIBUTE";
                break;
            case EGL14.EGL_BAD_CONTEXT:
                what = "EGL_BAD_CONTEXT";
                break;
            case EGL14.EGL_BAD_CONFIG:
                what = "EGL_BAD_CONFIG";
                break;
            case EGL14.EGL_BAD_CURRENT_SURFACE:
                what = "EGL_BAD_CURRENT_SURFACE";
                break;
            case EGL14.EGL_BAD_DISPLAY:
                what = "EGL_BAD_DISPLAY";
                break;
            case EGL14.EGL_BAD_SURFACE:
                what = "EGL_BAD_SURFACE";
                break;
            case EGL14.EGL_BAD_MATCH:
                what = "EGL_BAD_MATCH";
                break;
            case EGL14.EGL_BAD_PARAMETER:
                what = "EGL_BAD_PARAMETER";
                break;
            case EGL14.EGL_BAD_NATIVE_PIXMAP:
                what = "EGL_BAD_NATIVE_PIXMAP";
                break;
            case EGL14.EGL_BAD_NATIVE_WINDOW:
                what = "EGL_BAD_NATIVE_WINDOW";
                break;
            case EGL14.EGL_CONTEXT_LOST:
                what = "EGL_CONTEXT_LOST";
                break;
            default:
                what = String.format(Locale.CHINA, "%d", error);
                break;
        }

        return what;
    }
}
