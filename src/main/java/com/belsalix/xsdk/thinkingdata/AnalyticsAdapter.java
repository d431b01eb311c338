/*
 * Bridges script-side analytics calls from a Cocos game to the ThinkingData SDK through static
 * entry points. staticInit must run first: it fetches the Activity by reflection and reads one
 * JSON parameter string. From it, it sets up the main instance and an optional second instance,
 * auto-tracking, third-party sharing and super properties, then reports the outcome to script as
 * an "analytics" event. The other entry points parse JSON strings and forward them to the main
 * instance, while login, logout and the instance event calls also reach the secondary instances
 * recorded in mInstanceTable. jDynamic is shared state: script merges values into it and the SDK
 * reads it back as dynamic super properties.
 */
package com.belsalix.xsdk.thinkingdata;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDAnalyticsAPI;
import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.model.TDUpdatableEventModel;

import com.cocos.lib.JsbBridge;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAdapter {

    /**
     * Becomes true only at the end of a fully successful staticInit; a failed attempt leaves it
     * false, so a later call retries the whole setup.
     */
    private static boolean isInited = false;

    /**
     * Maps a secondary instance name to the app id it was initialized with; filled only in
     * staticInit and read by login, logout and the instance event calls to address that instance.
     */
    private static final Hashtable<String, String> mInstanceTable = new Hashtable<>();

    private static final String ACTION_INIT = "init";
    private static final String PLUGIN_VERSION = "3.1.1";
    private static final String EVENT_ANALYTICS = "analytics";
    private static final String LOG_TAG = "ThinkingData";
    private static final int CODE_INIT_SUCCESS = 0;
    private static final int CODE_INIT_FAIL = 1;
    private static final String METHOD_GET_ACTIVITY = "getActivity";
    private static final String CLASS_KMS = "com.rentatro.bridge.Kms";

    private static final String USER_SET = "user_set";
    private static final String USER_SET_ONCE = "user_setOnce";
    private static final String USER_ADD = "user_add";
    private static final String USER_UNIQ_APPEND = "user_uniqAppend";
    private static final String USER_APPEND = "user_append";
    private static final String USER_DELETE = "user_delete";
    private static final String USER_UNSET = "user_unset";

    // ==================== 内部辅助方法 ====================

    private static void sendInitResult(int code) {
        // Reports the init outcome to script as the "analytics" event with a payload such as
        // {"action":"init","code":0}; a JSON error is only logged, so script then receives
        // nothing.
        try {
            JSONObject jo = new JSONObject();
            jo.put("action", ACTION_INIT);
            jo.put("code", code);
            JsbBridge.sendToScript(EVENT_ANALYTICS, jo.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "sendInitResult error", e);
        }
    }

    /**
     * Single object handed to the SDK by the dynamic super properties provider set in staticInit;
     * staticSetDynamicSuperProperties merges keys into it, and since no code removes keys, a value
     * stays attached to later events until overwritten.
     */
    private static final JSONObject jDynamic = new JSONObject();

    /**
     * Translates the integer event type passed to the auto-track callback into the key looked up
     * in the default events table; any other value gives null, which the callback turns into an
     * empty property object.
     */
    private static String autoTrackEventKey(int eventType) {
        if (eventType == 32) return "app_install";
        if (eventType == 1) return "app_start";
        if (eventType == 4) return "app_click";
        if (eventType == 16) return "app_crash";
        if (eventType == 2) return "app_end";
        if (eventType == 8) return "app_view_screen";
        return null;
    }

    /**
     * Collects super properties from the init parameters: AppId, Area, AppType and AppName go in
     * under snake_case keys only when non-empty. The APP_SPM manifest meta-data takes precedence
     * over the AppSpm parameter. Entries from DefaultProperties are put last, so they overwrite
     * any same-named key set above.
     */
    private static JSONObject buildSuperProperties(Activity activity, JSONObject config)
            throws JSONException {
        JSONObject superProps = new JSONObject();

        String appId = config.optString("AppId", "");
        if (!appId.isEmpty()) superProps.put("app_id", appId);

        String area = config.optString("Area", "");
        if (!area.isEmpty()) superProps.put("area", area);

        String appType = config.optString("AppType", "");
        if (!appType.isEmpty()) superProps.put("app_type", appType);

        String appName = config.optString("AppName", "");
        if (!appName.isEmpty()) superProps.put("app_name", appName);

        String spm = getSpm(activity);
        if (spm.isEmpty()) {
            spm = config.optString("AppSpm", "");
        }
        if (!spm.isEmpty()) superProps.put("spm", spm);

        Hashtable<String, String> defaultProperties = DefaultProperties.getDefaultProperties();
        if (defaultProperties != null && !defaultProperties.isEmpty()) {
            for (String key : defaultProperties.keySet()) {
                superProps.put(key, defaultProperties.get(key));
            }
        }

        return superProps;
    }

    /**
     * Reads the APP_SPM string from the application's manifest meta-data; returns an empty string
     * when there is no meta-data, no such key, or the lookup throws, which lets
     * buildSuperProperties fall back to the AppSpm parameter.
     */
    private static String getSpm(Activity activity) {
        try {
            String packageName = activity.getPackageName();
            PackageManager manager = activity.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (null != info.metaData) {
                String spm = info.metaData.getString("APP_SPM");
                if (null != spm) {
                    return spm;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getSpm error", e);
        }
        return "";
    }

    /**
     * Turns a comma-separated list of partner names into the sum of their flag values, matched
     * case-insensitively after trimming; a full-width comma also works as a separator. For example
     * "adjust, Firebase" gives 4 + 1024 = 1028. Unknown names add nothing, each occurrence of a
     * repeated name is added again, and null or empty input gives 0, which staticInit treats as no
     * sharing.
     */
    private static int getCombinedType(String partners) {
        if (partners == null || partners.isEmpty()) return 0;
        String[] names = partners.replaceAll("，", ",").split(",");
        int result = 0;
        for (String name : names) {
            switch (name.trim().toUpperCase()) {
                case "TOP_ON":
                    result += 16;
                    break;
                case "APPS_FLYER":
                    result += 1;
                    break;
                case "IRON_SOURCE":
                    result += 2;
                    break;
                case "ADJUST":
                    result += 4;
                    break;
                case "BRANCH":
                    result += 8;
                    break;
                case "TRACKING":
                    result += 32;
                    break;
                case "TRAD_PLUS":
                    result += 64;
                    break;
                case "KOCHAVA":
                    result += 128;
                    break;
                case "APPLOVIN_IMPRESSION":
                    result += 256;
                    break;
                case "APPLOVIN_USER":
                    result += 512;
                    break;
                case "FIREBASE":
                    result += 1024;
                    break;
            }
        }
        return result;
    }

    // ==================== 公开的静态入口方法 ====================

    public static void staticInit(String paramsJson) {
        // Repeat calls after a success only report success again without touching the SDK.
        if (isInited) {
            sendInitResult(CODE_INIT_SUCCESS);
            return;
        }

        // The Activity comes from a static getActivity method on the Kms class found by
        // reflection; any failure there, including the class being absent, is swallowed and leaves
        // activity null.
        Activity activity = null;
        try {
            Class<?> clazz = Class.forName(CLASS_KMS);
            Method method = clazz.getMethod(METHOD_GET_ACTIVITY);
            activity = (Activity) method.invoke(null);
        } catch (Exception ignored) {
        }

        if (activity == null) {
            Log.e(LOG_TAG, "Activity is null, cannot init");
            sendInitResult(CODE_INIT_FAIL);
            return;
        }

        try {
            JSONObject jo = new JSONObject(paramsJson);
            String appId = jo.optString("appId", "");
            String serverUrl = jo.optString("url", "");

            // Both appId and url are required; without either the SDK is never initialized and
            // script receives code 1.
            if (appId.isEmpty() || serverUrl.isEmpty()) {
                Log.e(LOG_TAG, "ThinkingData_APPID or ThinkingData_URL is empty");
                sendInitResult(CODE_INIT_FAIL);
                return;
            }

            // Debug mode is on only for the exact string "true"; any other value or a missing key
            // leaves the SDK in its normal mode.
            boolean isDebug = "true".equals(jo.optString("debug", ""));

            // 初始化 SDK
            TDConfig tdConfig = TDConfig.getInstance(activity, appId, serverUrl);
            if (isDebug) {
                tdConfig.setMode(TDConfig.ModeEnum.DEBUG);
                TDAnalytics.enableLog(true);
            }
            TDAnalytics.init(tdConfig);

            // 第三方上报
            String thirdParty = jo.optString("ThinkingData_ThirdParty", "");
            int thirdPartyType = getCombinedType(thirdParty);
            if (thirdPartyType > 0) {
                TDAnalytics.enableThirdPartySharing(thirdPartyType);

            }

            // 第二 SDK 实例
            String instanceName = jo.optString("ThinkingData_Instance", "");
            // A second instance is configured from keys built from its name: with
            // ThinkingData_Instance set to "ads", the code reads ThinkingData_APPID_ads and
            // ThinkingData_URL_ads. If either is empty the instance is skipped silently and not
            // recorded, so later instance calls for that name are ignored.
            if (!instanceName.isEmpty()) {
                String instId = jo.optString("ThinkingData_APPID_" + instanceName, "");
                String instUrl = jo.optString("ThinkingData_URL_" + instanceName, "");
                if (!instId.isEmpty() && !instUrl.isEmpty()) {
                    TDConfig instConfig = TDConfig.getInstance(activity, instId, instUrl);
                    if (isDebug) instConfig.setMode(TDConfig.ModeEnum.DEBUG);
                    TDAnalytics.init(instConfig);
                    mInstanceTable.put(instanceName, instId);
                }
            }

            // AutoTrack + FragmentViewScreen
            final Hashtable<String, String> defaultEvents = DefaultProperties.getDefaultEvents();
            // The default events table is read once, just above, and captured by the callback. The
            // 63 passed in is the sum 1+2+4+8+16+32 of the six types autoTrackEventKey recognizes.
            // For each auto-tracked event the callback parses the stored JSON text for that event
            // anew, or returns an empty object when there is no entry or the text is not valid
            // JSON.
            TDAnalytics.enableAutoTrack(63, (int eventType, JSONObject properties) -> {
                try {
                    String key = autoTrackEventKey(eventType);
                    if (key != null && defaultEvents.containsKey(key)) {
                        return new JSONObject(defaultEvents.get(key));
                    }
                    return new JSONObject();
                } catch (JSONException e) {
                    return new JSONObject();
                }
            });
            TDAnalytics.trackFragmentAppViewScreen();

            // 动态公共属性
            TDAnalytics.setDynamicSuperProperties(() -> jDynamic);

            // 超级属性
            JSONObject superProps = buildSuperProperties(activity, jo);
            // An empty result skips the call, so no super properties are set at all.
            if (superProps.length() > 0) {
                TDAnalytics.setSuperProperties(superProps);
            }

            // The flag is set only after every step above succeeded; any exception from parsing or
            // the SDK lands in the catch below and reports code 1.
            isInited = true;
            sendInitResult(CODE_INIT_SUCCESS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "staticInit error", e);
            sendInitResult(CODE_INIT_FAIL);
        }
    }

    public static String staticGetPluginVersion() {
        return PLUGIN_VERSION;
    }

    /**
     * Logs the account into the main instance and then into each secondary instance by its app id;
     * staticLogout mirrors this order.
     */
    public static void staticLogin(String account) {
        TDAnalytics.login(account);
        for (String appId : mInstanceTable.values()) {
            TDAnalyticsAPI.login(account, appId);
        }
    }

    public static void staticLogout() {
        TDAnalytics.logout();
        for (String appId : mInstanceTable.values()) {
            TDAnalyticsAPI.logout(appId);
        }
    }

    /**
     * A "track_update" key, if present, is removed from the properties and its value used as the
     * event id for an updatable event: {"track_update":"e1","level":3} tracks event id e1 with
     * properties {"level":3}. Invalid JSON is logged and nothing is tracked.
     */
    public static void staticLogEvent(String eventName, String properties) {
        try {
            JSONObject jNode = new JSONObject(properties);
            if (jNode.has("track_update")) {
                String trackId = jNode.getString("track_update");
                jNode.remove("track_update");
                TDAnalytics.track(new TDUpdatableEventModel(eventName, jNode, trackId));
                return;
            }
            TDAnalytics.track(eventName, jNode);
        } catch (Exception e) {
            Log.e(LOG_TAG, "staticLogEvent error", e);
        }
    }

    public static void staticLogEventWithJsonString(String eventName, String properties) {
        staticLogEvent(eventName, properties);
    }

    /**
     * Does nothing for a null, empty or unregistered instance name, so events for an instance
     * whose setup was skipped in staticInit are dropped without a log; otherwise it follows
     * staticLogEvent against that instance's app id.
     */
    public static void staticLogEventInstance(String instanceName, String eventName, String properties) {
        if (instanceName == null || instanceName.isEmpty() || !mInstanceTable.containsKey(instanceName)) {
            return;
        }
        String appId = mInstanceTable.get(instanceName);
        try {
            JSONObject jNode = new JSONObject(properties);
            if (jNode.has("track_update")) {
                String trackId = jNode.getString("track_update");
                jNode.remove("track_update");
                TDAnalyticsAPI.track(new TDUpdatableEventModel(eventName, jNode, trackId), appId);
                return;
            }
            TDAnalyticsAPI.track(eventName, jNode, appId);
        } catch (Exception e) {
            Log.e(LOG_TAG, "staticLogEventInstance error", e);
        }
    }

    public static void staticLogEventInstanceWithJsonString(String instanceName, String eventName, String properties) {
        staticLogEventInstance(instanceName, eventName, properties);
    }

    /**
     * Merges each key into jDynamic, overwriting existing values; keys absent from the input keep
     * their earlier values. A parse error leaves jDynamic untouched, since the whole string is
     * parsed before any put.
     */
    public static void staticSetDynamicSuperProperties(String properties) {
        try {
            JSONObject jo = new JSONObject(properties);
            Iterator<String> iterator = jo.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                jDynamic.put(key, jo.get(key));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "staticSetDynamicSuperProperties error", e);
        }
    }

    /**
     * Passes the parsed object straight to the main instance only; secondary instances get no
     * super properties from here.
     */
    public static void staticSetSuperProperties(String properties) {
        try {
            JSONObject jo = new JSONObject(properties);
            TDAnalytics.setSuperProperties(jo);
        } catch (Exception e) {
            Log.e(LOG_TAG, "staticSetSuperProperties error", e);
        }
    }

    /**
     * The type string selects the SDK user operation, and an unmatched type makes no call. The
     * properties are parsed before the switch, so even user_delete, which ignores them, does
     * nothing if they are not valid JSON. user_unset sends only the key names, e.g.
     * {"vip":0,"coins":0} unsets vip and coins.
     */
    public static void staticSetUserProperties(String type, String properties) {
        try {
            JSONObject jNode = new JSONObject(properties);
            switch (type) {
                case USER_SET:
                    TDAnalytics.userSet(jNode);
                    break;
                case USER_SET_ONCE:
                    TDAnalytics.userSetOnce(jNode);
                    break;
                case USER_ADD:
                    TDAnalytics.userAdd(jNode);
                    break;
                case USER_UNIQ_APPEND:
                    TDAnalytics.userUniqAppend(jNode);
                    break;
                case USER_APPEND:
                    TDAnalytics.userAppend(jNode);
                    break;
                case USER_DELETE:
                    TDAnalytics.userDelete();
                    break;
                case USER_UNSET:
                    TDAnalytics.userUnset(keysOf(jNode));
                    break;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "staticSetUserProperties error", e);
        }
    }

    /**
     * Tracks an updatable event with the given id directly, instead of reading it from a
     * track_update key as staticLogEvent does.
     */
    public static void staticUpdateEvent(String eventName, String id, String properties) {
        try {
            JSONObject jNode = new JSONObject(properties);
            TDUpdatableEventModel event = new TDUpdatableEventModel(eventName, jNode, id);
            TDAnalytics.track(event);
        } catch (Exception e) {
            Log.e(LOG_TAG, "staticUpdateEvent error", e);
        }
    }

    public static String staticGetDistinctId() {
        return TDAnalytics.getDistinctId();
    }

    /**
     * Builds an array sized from length() and fills it in the JSONObject's own key iteration
     * order.
     */
    private static String[] keysOf(JSONObject object) {
        String[] keys = new String[object.length()];
        Iterator<String> iterator = object.keys();
        int i = 0;
        while (iterator.hasNext()) {
            keys[i] = iterator.next();
            i++;
        }
        return keys;
    }
}
