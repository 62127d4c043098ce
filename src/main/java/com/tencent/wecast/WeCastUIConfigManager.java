/*
 * Holds one process-wide UI customisation, a template id plus a JSON array of per-view settings,
 * and applies it to layouts that a ResourceResolver maps to Android ids. loadConfig takes a
 * per-environment local file if present, otherwise the config cached in SharedPreferences plus an
 * ops config. updateConfig replaces and persists the cached config, or clears it. Both paths end
 * in applyConfig, which sets templateId and templateConfig, resets the captured background colour
 * and extracts a render background URL. inflateLayout and applyUiConfig do nothing useful until
 * setResourceResolver has been called, and that call also records the screen size used for
 * fractional positions.
 */
package com.tencent.wecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.wecast.utils.DeviceInfoUtil;
import com.tencent.wecast.utils.GsonUtil;
import com.tencent.wecast.utils.ImageLoader;
import com.tencent.wecast.utils.LogUtil;
import com.tencent.wecast.utils.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.regex.Pattern;

public class WeCastUIConfigManager {

    /**
     * Callers treat 0 from getViewId as "no such view" and a resource id of 0 or less as "nothing
     * to set"; getGroupViewIds may return null, which skips the group.
     */
    public interface ResourceResolver {
        int getLayoutId(UITemplateId templateId, ActivityLabel label);
        int getViewId(UITemplateId templateId, ActivityLabel label, String viewId);
        int getResourceId(UITemplateId templateId, String resId);
        int[] getGroupViewIds(UITemplateId templateId, ActivityLabel label, String viewId);
    }

    /**
     * Config ids 1 to 5 map to these in order through templateFromId; any other id falls back to
     * TEMPLATE_1.
     */
    public enum UITemplateId {
        TEMPLATE_1,
        TEMPLATE_2,
        TEMPLATE_3,
        TEMPLATE_4,
        TEMPLATE_5,
    }

    /**
     * Passed to the resolver with the template so that one config entry id can resolve to
     * different layouts and views per screen.
     */
    public enum ActivityLabel {
        RECEIVER_SPLASH,
        RECEIVER_WAITING,
        RECEIVER_CASTING,
        SENDER_SPLASH_1,
        SENDER_SPLASH_2,
        SENDER_MAIN_1,
        SENDER_MAIN_2,
        SENDER_GUIDE,
        SENDER_USER_LIST,
        SENDER_USER_ADD
    }

    /**
     * Created eagerly when the class loads, so every caller shares the same config state.
     */
    private static final WeCastUIConfigManager instance = new WeCastUIConfigManager();

    /**
     * 0 means no "main_background" colour was captured; a parsed colour of 0x00000000 is also
     * indistinguishable from unset.
     */
    private int backgroundColor = 0;
    /**
     * Pixel sizes, 0 until setResourceResolver reads display metrics; while 0, fractional "pos"
     * parts set no margin.
     */
    private int screenWidth = 0, screenHeight = 0;

    private UITemplateId templateId;
    private ResourceResolver resourceResolver;
    /**
     * Null means applyUiConfig returns at once; set only by applyConfig.
     */
    private JsonArray templateConfig;
    private JsonObject defaultConfig;
    /**
     * Parsed from the "ops_config" preference, and only on the cache path of loadConfig.
     */
    private JsonObject opsConfig;
    private float widthRatio = 1.0f;
    private float heightRatio = 1.0f;
    private float xRatio = 1.0f;
    private float yRatio = 1.0f;
    /**
     * Starts as "" and is only ever overwritten with an http URL, so a later config without one
     * keeps the previous value.
     */
    private String renderBackgroundUrl;

    public static WeCastUIConfigManager getInstance() {
        return instance;
    }

    /**
     * Starts on TEMPLATE_1 with no per-view config until loadConfig or updateConfig supplies one.
     */
    private WeCastUIConfigManager() {
        this.resourceResolver = null;
        this.templateId = UITemplateId.TEMPLATE_1;
        this.templateConfig = null;

        this.opsConfig = null;
        this.renderBackgroundUrl = "";

        // Default settings for the pin and QR elements: colours as "0x" ARGB strings and positions
        // as "center" or screen fractions such as "0.28".
        this.defaultConfig = new JsonObject();

        JsonObject obj;
        obj = new JsonObject();
        obj.addProperty("color", "0xffe6e6e6");
        obj.addProperty("scale", 1);
        obj.addProperty("x", "center");
        obj.addProperty("y", "0.28");
        this.defaultConfig.add("pin_title", obj);

        obj = new JsonObject();
        obj.addProperty("color", "0xffffffff");
        obj.addProperty("scale", 1);
        obj.addProperty("x", "center");
        obj.addProperty("y", "center");
        this.defaultConfig.add("pin", obj);

        obj = new JsonObject();
        obj.addProperty("text", "扫码使用投屏");
        obj.addProperty("color", "0xffffffff");
        obj.addProperty("scale", 1);
        obj.addProperty("x", "0.005");
        obj.addProperty("y", "0.74");
        obj.addProperty("is_show", true);
        this.defaultConfig.add("qr_title", obj);

        obj = new JsonObject();
        obj.addProperty("scale", 1);
        obj.addProperty("x", "0.005");
        obj.addProperty("y", "0.785");
        obj.addProperty("is_show", true);
        this.defaultConfig.add("qr", obj);
    }

    /**
     * If display metrics are unavailable the previous screen size (initially 0) is kept, which
     * disables fractional positions.
     */
    public void setResourceResolver(ResourceResolver resolver) {
        this.resourceResolver = resolver;
        DisplayMetrics displayMetrics = DeviceInfoUtil.getDisplayMetrics(AppContextHolder.getContext());
        if (displayMetrics != null) {
            this.screenWidth = displayMetrics.widthPixels;
            this.screenHeight = displayMetrics.heightPixels;
        }
    }

    /**
     * Any later applyConfig overwrites this, including a reset to TEMPLATE_1 when a config is
     * cleared.
     */
    public void setTemplate(UITemplateId templateId) {
        this.templateId = templateId;
    }

    /**
     * A local file wins and skips both the cache and the ops config; otherwise the cached string
     * is parsed, and parse or apply failures are only logged.
     */
    public void loadConfig() {
        JsonObject configObj = loadLocalConfig();
        if (configObj != null) {
            applyConfig(configObj);
        } else {
            // load from cache
            String config = getSavedUiConfig();
            LogUtil.withTag("WeCastUIConfigManager").info("load config from sp: " + config);
            if (!TextUtils.isEmpty(config)) {
                try {
                    configObj = GsonUtil.getGson().fromJson(config, JsonObject.class);
                    applyConfig(configObj);
                } catch (Throwable e) {
                    LogUtil.withTag("WeCastUIConfigManager").error("failure: " + e.getMessage());
                }
            }

            // Outside the try, so it runs even when the cache is empty or failed to parse.
            loadOpsConfig();
        }
    }

    /**
     * A missing key yields "", for which Gson returns null, leaving opsConfig null.
     */
    private void loadOpsConfig() {
        SharedPreferences prefs = AppContextHolder.getContext().getSharedPreferences(getConfigPrefsName(), Context.MODE_PRIVATE);
        this.opsConfig = GsonUtil.getGson().fromJson(prefs.getString("ops_config", ""), JsonObject.class);
    }

    /**
     * The colour is captured while applyUiConfig processes an image entry with id
     * "main_background" and a "0x" src, so call this after applying the config.
     */
    public int getBackgroundColorOr(int defaultColor) {
        if (this.backgroundColor != 0) {
            return this.backgroundColor;
        } else {
            return defaultColor;
        }
    }

    /**
     * Returns null when the inflater throws, for example when no resolver is set and the layout id
     * is 0, so callers must handle null.
     */
    public View inflateLayout(ActivityLabel label, Context ctx) {
        View v = null;
        LayoutInflater layoutInflater = null;
        try {
            layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(resolveLayoutId(label), null);
        } catch (Exception e) {
            LogUtil.withTag("WeCastUIConfigManager").error("LayoutInflater Exception:" + e.toString());
            e.printStackTrace();
        }

        return v;
    }

    /**
     * 0 signals "no layout" and makes inflate throw, which inflateLayout catches.
     */
    private int resolveLayoutId(ActivityLabel activityLabel) {
        if (this.resourceResolver != null) {
            return this.resourceResolver.getLayoutId(this.templateId, activityLabel);
        }
        return 0;
    }

    /**
     * Wraps the raw string as {"ui":{"config":"<string>"}} so applyConfig takes its nested-string
     * branch and the cache holds the same shape loadConfig reads back. An empty string, JSON
     * parsing to null, or an object without "template_id" clears the cache and resets to defaults.
     * Malformed JSON makes Gson throw out of this method before anything is saved.
     */
    public void updateConfig(String config) {
        if (!TextUtils.isEmpty(config)) {
            JsonObject configObj = new JsonObject();
            JsonObject uiObj = new JsonObject();
            uiObj.addProperty("config", config);
            configObj.add("ui", uiObj);
            // Parsed only to check for "template_id"; the original string is what gets stored.
            JsonObject existConfigObj = GsonUtil.getGson().fromJson(config, JsonObject.class);
            if (existConfigObj != null && existConfigObj.has("template_id")) {
                saveUiConfig(GsonUtil.getGson().toJson(configObj));
                applyConfig(configObj);
                return;
            }
        }

        // delete
        saveUiConfig("");
        applyConfig(null);
    }

    /**
     * The label selects which views the resolver finds; entries whose ids it does not know resolve
     * to 0 and are skipped.
     */
    public void applyUiConfig(ActivityLabel label, View view) {
        if (this.templateConfig == null || this.resourceResolver == null || view == null) {
            return;
        }

        LogUtil.withTag("WeCastUIConfigManager").info("apply ui config > " + label);
        applyViewConfigs(label, view, this.templateConfig);
    }

    /**
     * Each entry needs an "id". An exception from one view's settings is swallowed so the
     * remaining entries still apply, but an exception outside those inner tries, such as a missing
     * "id", ends the whole walk and is logged.
     */
    private void applyViewConfigs(ActivityLabel label, View parent, JsonArray configArr) {
        try {
            Iterator iter = configArr.iterator();
            while (iter.hasNext()) {
                JsonObject viewObj = ((JsonElement) iter.next()).getAsJsonObject();
                String viewName = viewObj.get("id").getAsString();

                // isShow records only whether "is_show" is present; isVisible holds the visibility
                // to set.
                boolean isShow = true;
                boolean isVisible;
                if (viewObj.has("is_show")) {
                    isShow = true;
                    isVisible = viewObj.get("is_show").getAsBoolean();
                } else {
                    isShow = false;
                    isVisible = true;
                }

                // An entry with "is_group" false falls through to single-view handling below.
                if (viewObj.has("is_group")) {
                    if (viewObj.get("is_group").getAsBoolean()) {
                        int[] viewIds = this.resourceResolver.getGroupViewIds(this.templateId, label, viewName);
                        if (viewIds != null) {
                            for (int i : viewIds) {
                                View view = parent.findViewById(i);
                                // without an explicit is_show the view keeps its current visibility
                                if (!isShow) {
                                    isVisible = (view.getVisibility() == View.VISIBLE);
                                }
                                try {
                                    applyViewConfig(label, viewObj, viewName, isVisible, view);
                                }
                                catch (Exception e) {
                                }
                            }
                        }
                        // Group entries never take the single-id lookup, even when the resolver
                        // returned null.
                        continue;
                    }
                }

                // Unknown names resolve to 0 and are skipped rather than searched for.
                int viewId = this.resourceResolver.getViewId(this.templateId, label, viewName);
                if (viewId == 0) {
                    continue;
                }

                View view = parent.findViewById(viewId);
                if (!isShow) {
                    isVisible = (view.getVisibility() == View.VISIBLE);
                }
                try {
                    applyViewConfig(label, viewObj, viewName, isVisible, view);
                }
                catch (Exception e) {
                }
            }
        }
        catch (Exception e) {
            LogUtil.withTag("WeCastUIConfigManager").error("Exception:" + e.toString());
        }

    }

    /**
     * Sets visibility first, using INVISIBLE so hidden views keep their layout space, then
     * type-specific properties, then "pos". An entry with no or an unknown "type" is treated as a
     * container whose "child_view" array is applied recursively with the same label.
     */
    private void applyViewConfig(ActivityLabel label, JsonObject viewObj, String viewName, boolean isVisible, View view) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.INVISIBLE);
        }

        String type = "";
        if (viewObj.has("type")) {
            type = viewObj.get("type").getAsString();
        }

        if ("text".equals(type)) {
            TextView textView = (TextView) view;
            if (viewObj.has("scale")) {
                float scale = viewObj.get("scale").getAsFloat();
                // Multiplies the current pixel size, so applying twice compounds: 20px with scale
                // 1.5 becomes 30px, then 45px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
            }
            if (viewObj.has("text_color")) {
                textView.setTextColor(parseColorSafe(viewObj.get("text_color").getAsString()));
            }
            if (viewObj.has("text")) {
                textView.setText(viewObj.get("text").getAsString());
            }
            // Applied after "text", so the localised text wins when both are present.
            if (viewObj.has("text_all")) {
                textView.setText(getLocalizedText(viewObj.get("text_all").getAsJsonObject()));
            }
            if(viewObj.has("src")) {
                String src = viewObj.get("src").getAsString();
                // A "0x" anywhere in src marks a colour literal; text views accept only colour
                // backgrounds.
                if (src.contains("0x")) {
                    view.setBackgroundColor(parseColorSafe(src));
                }
            }
        }
        else if ("button".equals(type)) {
            Button button = (Button) view;
            if (viewObj.has("src")) {
                String src = viewObj.get("src").getAsString();
                // Otherwise src names a resource; an id of 0 or less leaves the background
                // unchanged.
                if (src.contains("0x")) {
                    button.setBackgroundColor(parseColorSafe(src));
                }
                else {
                    setViewBackground(button, this.resourceResolver.getResourceId(this.templateId, src));
                }
            }
            if (viewObj.has("text")) {
                button.setText(viewObj.get("text").getAsString());
            }
            if (viewObj.has("text_all")) {
                button.setText(getLocalizedText(viewObj.get("text_all").getAsJsonObject()));
            }
            // The style name resolves to a text appearance; ids of 0 or less are ignored.
            if (viewObj.has("style")) {
                int id = this.resourceResolver.getResourceId(this.templateId, viewObj.get("style").getAsString());
                if (id > 0) {
                    button.setTextAppearance(AppContextHolder.getContext(), id);
                }
            }
        }
        else if ("image".equals(type)) {
            if (viewObj.has("src")) {
                String src = viewObj.get("src").getAsString();
                if (src.contains("0x")) {
                    view.setBackgroundColor(parseColorSafe(src));
                    // Case-insensitive match, so "MAIN_BACKGROUND" also sets the colour returned
                    // by getBackgroundColorOr.
                    if ("main_background".equalsIgnoreCase(viewName)) {
                        backgroundColor = parseColorSafe(src);
                    }
                } else if (src.startsWith("http")) {
                    // The extension is everything after the last dot and the match is exact and
                    // lowercase: "bg.gif" loads as animated, "bg.GIF" takes the static path.
                    String extension = src.substring(src.lastIndexOf(".") + 1);
                    if(extension.equals("gif")){
                        ImageLoader.load((ImageView) view, src, true, new ImageLoader.LoadListener() {
                            @Override
                            public boolean onResourceReady(Drawable drawable) {
                                LogUtil.withTag("WeCastUIConfigManager").info("Glide load gif picture succeed,DrawableClassName:" + drawable.getClass().getCanonicalName());
                                return false;
                            }

                            @Override
                            public void onLoadFailed(String errorMessage) {
                                LogUtil.withTag("WeCastUIConfigManager").info("Glide load gif picture failed,errorMessage:" + errorMessage);
                            }
                        });
                    }else{
                        ImageView imageView = (ImageView) view;
                        // Captured before loading so a result that turns out to be a GifDrawable
                        // can be replaced by the previous image instead of being shown.
                        final Drawable drawableOld = imageView.getDrawable();
                        ImageLoader.load((ImageView) view, src, false, new ImageLoader.LoadListener() {
                            @Override
                            public boolean onResourceReady(Drawable drawable) {
                                LogUtil.withTag("WeCastUIConfigManager").info("Glide load picture succeed,errorMessage:" + drawable.getClass().getCanonicalName());
                                //检查是否为 gif
                                if (drawable instanceof GifDrawable) {
                                    ((ImageView) view).setImageDrawable(drawableOld);
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public void onLoadFailed(String errorMessage) {
                                LogUtil.withTag("WeCastUIConfigManager").info("Glide load picture failed,errorMessage:" + errorMessage);
                            }
                        });
                    }
                }
                else {
                    // Neither colour nor URL, so src is a resource name; 0 leaves the image
                    // unchanged.
                    int id = this.resourceResolver.getResourceId(this.templateId, src);
                    if (id != 0) {
                        ((ImageView) view).setImageResource(id);
                    }
                }
            }

            // Multiplies the layout size and truncates: 201x100 with scale 0.5 becomes 100x50.
            if(viewObj.has("scale")) {
                float scale = viewObj.get("scale").getAsFloat();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = (int) (layoutParams.width * scale);
                layoutParams.height = (int) (layoutParams.height * scale);
                view.setLayoutParams(layoutParams);
            }
        } else if ("editor".equals(type)) {
            // Each colour is optional; an unparsable one becomes black through parseColorSafe.
            EditText editText = (EditText) view;
            if (viewObj.has("text_color")) {
                editText.setTextColor(parseColorSafe(viewObj.get("text_color").getAsString()));
            }
            if (viewObj.has("view_color")) {
                editText.setBackgroundColor(parseColorSafe(viewObj.get("view_color").getAsString()));
            }
            if (viewObj.has("hint_color")) {
                editText.setHintTextColor(parseColorSafe(viewObj.get("hint_color").getAsString()));
            }
        } else if ("view".equals(type)) {
            // Applied before "view_color", so a colour overrides the drawable when both are given.
            if (viewObj.has("src")) {
                setViewBackground(view, this.resourceResolver.getResourceId(this.templateId, viewObj.get("src").getAsString()));
            }
            if (viewObj.has("view_color")) {
                view.setBackgroundColor(parseColorSafe(viewObj.get("view_color").getAsString()));
            }
        } else if ("list_view".equals(type)) {
            // The divider is always 1px tall when its colour is configured.
            if (viewObj.has("divider_color")) {
                ListView listView = (ListView) view;
                listView.setDivider(new ColorDrawable(parseColorSafe(viewObj.get("divider_color").getAsString())));
                listView.setDividerHeight(1);
            }
        } else {
            // Containers and untyped entries only recurse; their own properties come from
            // visibility and "pos".
            if (viewObj.has("child_view")) {
                applyViewConfigs(label, view, viewObj.get("child_view").getAsJsonArray());
            }
        }

        // "pos" is "x,y". Each part is "center", a fraction in (0,1] of the screen size written
        // with a dot, or an integer pixel margin. For example, "0.5,center" on a 1920px-wide
        // screen gives leftMargin 960 plus vertical centring.
        if (viewObj.has("pos")) {
            // Only RelativeLayout children are positioned. New params keep only width and height,
            // so rules and margins from the layout XML are dropped. "1" is an integer and means
            // 1px, while "1.0" is a fraction and means the full screen width. "-10" fails the
            // integer check and, as a fraction outside (0,1], sets no margin.
            ViewGroup.LayoutParams p = view.getLayoutParams();
            if (p instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(p.width, p.height);
                if (viewObj.has("pos")) {
                    String pos = viewObj.get("pos").getAsString();
                    String[] posArray = pos.split(",");
                    // With any other part count no rule or margin is added, but the reset params
                    // are still applied below.
                    if (posArray.length == 2) {
                        if ("center".equals(posArray[0])) {
                            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        }
                        else if (this.screenWidth != 0 && isFloatString(posArray[0]) && !isIntegerString(posArray[0])) {
                            float ratio = Float.valueOf(posArray[0]);
                            if (0.0f < ratio && ratio <= 1.0f) {
                                lp.leftMargin = (int) (ratio * this.screenWidth);
                            }
                        }
                        else if (isIntegerString(posArray[0])) {
                            lp.leftMargin = Integer.valueOf(posArray[0]);
                        }

                        if ("center".equals(posArray[1])) {
                            lp.addRule(RelativeLayout.CENTER_VERTICAL);
                        }
                        else if (this.screenHeight != 0 && isFloatString(posArray[1]) && !isIntegerString(posArray[1])) {
                            float ratio = Float.valueOf(posArray[1]);
                            if (0.0f < ratio && ratio <= 1.0f) {
                                lp.topMargin = (int) (ratio * this.screenHeight);
                            }
                        }
                        else if (isIntegerString(posArray[1])) {
                            lp.topMargin = Integer.valueOf(posArray[1]);
                        }
                    }
                }
                // Set even when "pos" was malformed, leaving the view at the top-left of its
                // parent.
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * Locale index 1 selects "tw", 2 selects "en", anything else "cn"; a missing key ends in a
     * caught exception and "".
     */
    private String getLocalizedText(JsonObject configObj) {
        switch (WeCastConfigManager.getInstance().getLocaleIndex()) {
            case 1: {
                try {
                    return configObj.get("tw").getAsString();
                }
                catch (Exception e) {
                    return "";
                }
            }
            case 2: {
                try {
                    return configObj.get("en").getAsString();
                }
                catch (Exception e) {
                    return "";
                }
            }
            default: {
                try {
                    return configObj.get("cn").getAsString();
                }
                catch (Exception e) {
                    return "";
                }
            }
        }
    }

    /**
     * Resource ids of 0 or less mean "not found" and leave the background untouched.
     */
    private void setViewBackground(View view, int resId) {
        if (resId > 0) {
            view.setBackgroundResource(resId);
        }
    }

    /**
     * Read from the per-environment preferences; "" when nothing was saved.
     */
    private String getSavedUiConfig() {
        SharedPreferences prefs = AppContextHolder.getContext().getSharedPreferences(getConfigPrefsName(), Context.MODE_PRIVATE);
        return prefs.getString("ui_config", "");
    }

    /**
     * apply() writes asynchronously, so the value is visible to later reads at once but reaches
     * disk later.
     */
    private void saveUiConfig(String uiConfig) {
        SharedPreferences prefs = AppContextHolder.getContext().getSharedPreferences(getConfigPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ui_config", uiConfig);
        editor.apply();
    }

    /**
     * Environment 1 reads the "pre" file, 2 the "dev" file, anything else the default name. A
     * missing file returns null so loadConfig falls back to the cache; read or parse errors are
     * logged and also return null. The bytes are decoded with the platform default charset.
     */
    private JsonObject loadLocalConfig() {
        LogUtil.withTag("WeCastUIConfigManager").info("local config env: " + CastModeHelper.getEnv());

        String fileName = "test_cloud.config";
        switch (CastModeHelper.getEnv()) {
            case 1:
                fileName = "test_cloud_pre.config";
                break;
            case 2:
                fileName = "test_cloud_dev.config";
                break;
            default:
                break;
        }

        String path = PathUtil.getPackageDir(AppContextHolder.getContext(), fileName);
        File f = new File(path);
        if (!f.exists()) {
            return null;
        }

        LogUtil.withTag("WeCastUIConfigManager").info("load local config from file:" + fileName);
        byte[] contentBuff = new byte[(int) f.length()];
        try {
            FileInputStream in = new FileInputStream(f);
            in.read(contentBuff);
            in.close();

            String content = new String(contentBuff);
            return GsonUtil.getGson().fromJson(content, JsonObject.class);
        }
        catch (Exception e) {
            LogUtil.withTag("WeCastUIConfigManager").error("Exception:" + e.toString());
        }

        return null;
    }

    /**
     * Accepts {"ui":{"config":"<json string>"}} as written by updateConfig, or
     * {"ui":{"template_id":n,"template_config":[...]}} inline. Missing "ui", "template_id" or
     * "template_config" throws to the caller. Null resets to TEMPLATE_1 with no per-view config.
     */
    private void applyConfig(JsonObject configObj) {
        if (configObj != null) {
            JsonObject uiObj = configObj.get("ui").getAsJsonObject();
            if (uiObj.has("config")) {
                JsonObject uiConfigObj = GsonUtil.getGson().fromJson(
                        uiObj.get("config").getAsString(), JsonObject.class);
                this.templateId = templateFromId(uiConfigObj.get("template_id").getAsInt());
                this.templateConfig = uiConfigObj.get("template_config").getAsJsonArray();
            }
            else {
                this.templateId = templateFromId(uiObj.get("template_id").getAsInt());
                this.templateConfig = uiObj.get("template_config").getAsJsonArray();
            }
        }
        else {
            this.templateId = UITemplateId.TEMPLATE_1;
            this.templateConfig = null;
        }
        // A "main_background" colour holds only until the next config; applying its views sets it.
        this.backgroundColor = 0;

        // Runs after templateConfig is set so it scans the new entries.
        loadRenderBackgroundUrl();
    }

    /**
     * The first "img_xcast_render_bg" entry with an http src wins; a non-http src lets the scan
     * continue, and an exception such as a missing "id" or "src" stops it and is logged.
     */
    private void loadRenderBackgroundUrl() {
        if(this.templateConfig != null) {
            try {
                Iterator iter = this.templateConfig.iterator();
                while (iter.hasNext()) {
                    JsonObject viewObj = ((JsonElement) iter.next()).getAsJsonObject();
                    String viewName = viewObj.get("id").getAsString();
                    if ("img_xcast_render_bg".equals(viewName)) {
                        String src = viewObj.get("src").getAsString();
                        if(src.startsWith("http")) {
                            renderBackgroundUrl = src;
                            return;
                        }
                    }
                }
            }
            catch (Exception e) {
                LogUtil.withTag("WeCastUIConfigManager").error("init render background url error: " + e.getMessage());
            }
        }
    }

    /**
     * Suffixes the environment number, e.g. environment 2 uses "wecast_config2", keeping each
     * environment's cache separate.
     */
    private String getConfigPrefsName() {
        return "wecast_config" + CastModeHelper.getEnv();
    }

    private UITemplateId templateFromId(int id) {
        switch (id) {
            case 1: {
                return UITemplateId.TEMPLATE_1;
            }
            case 2: {
                return UITemplateId.TEMPLATE_2;
            }
            case 3: {
                return UITemplateId.TEMPLATE_3;
            }
            case 4: {
                return UITemplateId.TEMPLATE_4;
            }
            case 5: {
                return UITemplateId.TEMPLATE_5;
            }
        }
        return UITemplateId.TEMPLATE_1;
    }

    /**
     * Every "0x" becomes "#", so "0xffe6e6e6" parses as "#ffe6e6e6" (AARRGGBB); anything
     * Color.parseColor rejects is logged and yields black.
     */
    private int parseColorSafe(String hexVal) {
        int color = Color.BLACK;
        try {
            color = Color.parseColor(hexVal.replace("0x", "#"));
        }
        catch (Exception e) {
            LogUtil.withTag("WeCastUIConfigManager").error("parseColor hexVal = " + hexVal + " | e = " + e);
        }
        return color;
    }

    /**
     * A loose check: an optional sign followed by any mix of digits and dots, so ".5" and "0.5"
     * match, and so does "-10".
     */
    private static boolean isFloatString(String str) {
        String pattern = "^[-+]?[.\\d]*$";
        return Pattern.compile(pattern).matcher(str).matches();
    }

    /**
     * Unsigned digits only, so "-10" is not treated as a pixel margin.
     */
    private static boolean isIntegerString(String str) {
        String pattern = "[0-9]*";
        return Pattern.compile(pattern).matcher(str).matches();
    }

}
