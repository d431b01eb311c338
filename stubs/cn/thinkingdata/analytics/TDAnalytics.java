// Stand-in for the ThinkingData Android SDK's TDAnalytics (not served here): the calls that go to
// the first instance set up. init sets up one instance per app id (see TDAnalyticsAPI).
package cn.thinkingdata.analytics;

import android.util.Log;

import cn.thinkingdata.analytics.model.TDUpdatableEventModel;

import org.json.JSONObject;

public class TDAnalytics {
    /** Gives the properties added to every event when it is tracked. */
    public interface DynamicSuperPropertiesHandler {
        JSONObject getDynamicSuperProperties();
    }

    /**
     * Gives the properties added to an auto-tracked event of the type (1 start, 2 end, 8 view
     * screen, 16 crash, 32 install).
     */
    public interface AutoTrackEventHandler {
        JSONObject getAutoTrackEventProperties(int eventType, JSONObject properties);
    }

    /** Logs each record of every instance. */
    public static void enableLog(boolean enable) {
        TDInstance.logEnabled = enable;
    }

    public static void init(TDConfig config) {
        TDAnalyticsAPI.init(config);
    }

    /**
     * Only logs in this stub, unlike the ThinkingData SDK, which passes its ids to the chosen
     * third-party SDKs.
     */
    public static void enableThirdPartySharing(int types) {
        Log.i(TDInstance.TAG, "enableThirdPartySharing(" + types + "): no partner SDK here, nothing shared");
    }

    /**
     * Only logs here, while the ThinkingData SDK turns on view-screen tracking for fragments.
     */
    public static void trackFragmentAppViewScreen() {
        Log.i(TDInstance.TAG, "trackFragmentAppViewScreen: no fragments here, nothing tracked");
    }

    /**
     * Tracks the app's start (1) and end (2) as the activity lifecycle shows them, each resumed
     * activity (8), an uncaught exception (16) and the app id's first start on the device (32).
     * This app has no views to click (4).
     */
    public static void enableAutoTrack(int types, AutoTrackEventHandler handler) {
        TDInstance instance = TDAnalyticsAPI.instance(null);
        if (instance != null) instance.enableAutoTrack(types, handler);
    }

    public static void setDynamicSuperProperties(DynamicSuperPropertiesHandler handler) {
        TDInstance instance = TDAnalyticsAPI.instance(null);
        if (instance != null) instance.setDynamicSuperProperties(handler);
    }

    public static void setSuperProperties(JSONObject properties) {
        TDInstance instance = TDAnalyticsAPI.instance(null);
        if (instance != null) instance.setSuperProperties(properties);
    }

    public static void login(String account) {
        TDInstance instance = TDAnalyticsAPI.instance(null);
        if (instance != null) instance.login(account);
    }

    public static void logout() {
        TDInstance instance = TDAnalyticsAPI.instance(null);
        if (instance != null) instance.logout();
    }

    public static void track(String eventName, JSONObject properties) {
        TDAnalyticsAPI.track(eventName, properties, null);
    }

    public static void track(TDUpdatableEventModel event) {
        TDAnalyticsAPI.track(event, null);
    }

    public static void userSet(JSONObject properties) {
        user("user_set", properties);
    }

    public static void userSetOnce(JSONObject properties) {
        user("user_set_once", properties);
    }

    public static void userAdd(JSONObject properties) {
        user("user_add", properties);
    }

    public static void userAppend(JSONObject properties) {
        user("user_append", properties);
    }

    public static void userUniqAppend(JSONObject properties) {
        user("user_uniq_append", properties);
    }

    /** The keys go as properties set to null. */
    public static void userUnset(String... keys) {
        JSONObject properties = new JSONObject();
        for (String key : keys) {
            try {
                properties.put(key, JSONObject.NULL);
            } catch (Exception e) {
                Log.w(TDInstance.TAG, "userUnset: key " + key + " dropped", e);
            }
        }
        user("user_unset", properties);
    }

    public static void userDelete() {
        user("user_delete", new JSONObject());
    }

    public static String getDistinctId() {
        TDInstance instance = TDAnalyticsAPI.instance(null);
        return instance == null ? null : instance.getDistinctId();
    }

    private static void user(String type, JSONObject properties) {
        TDInstance instance = TDAnalyticsAPI.instance(null);
        if (instance != null) instance.user(type, properties);
    }
}
