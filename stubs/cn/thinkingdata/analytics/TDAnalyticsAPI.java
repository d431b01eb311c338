// Stand-in for the ThinkingData Android SDK's TDAnalyticsAPI (not served here): the calls that
// name the instance they go to by its app id. It also holds the instances, one per app id.
package cn.thinkingdata.analytics;

import android.util.Log;

import cn.thinkingdata.analytics.model.TDUpdatableEventModel;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class TDAnalyticsAPI {
    private static final Map<String, TDInstance> instances = new LinkedHashMap<>();

    /** Sets up the instance of the config's app id, unless it has one. */
    static synchronized void init(TDConfig config) {
        if (instances.containsKey(config.appId)) return;
        instances.put(config.appId, new TDInstance(config));
    }

    /** The instance of appId, or with null the first one set up; null (and a log) when none. */
    static synchronized TDInstance instance(String appId) {
        TDInstance instance = appId == null
                ? (instances.isEmpty() ? null : instances.values().iterator().next())
                : instances.get(appId);
        if (instance == null) Log.w(TDInstance.TAG, "no instance for " + (appId == null ? "TDAnalytics" : appId) + ": call dropped");
        return instance;
    }

    public static void login(String account, String appId) {
        TDInstance instance = instance(appId);
        if (instance != null) instance.login(account);
    }

    public static void logout(String appId) {
        TDInstance instance = instance(appId);
        if (instance != null) instance.logout();
    }

    public static void track(String eventName, JSONObject properties, String appId) {
        TDInstance instance = instance(appId);
        if (instance != null) instance.track("track", eventName, null, properties);
    }

    public static void track(TDUpdatableEventModel event, String appId) {
        TDInstance instance = instance(appId);
        if (instance != null) {
            instance.track("track_update", event.getEventName(), event.getEventId(), event.getProperties());
        }
    }
}
