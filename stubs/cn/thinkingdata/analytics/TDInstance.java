// Part of the stand-in for the ThinkingData Android SDK (not served here): the instance of one app
// id. Each call becomes one JSON record (app id, type, event name, distinct id, account id after
// login, time, properties), POSTed to the config's server url on one background thread.
package cn.thinkingdata.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class TDInstance {
    static final String TAG = "TDAnalytics";
    static final int APP_START = 1;
    static final int APP_END = 2;
    static final int APP_VIEW_SCREEN = 8;
    static final int APP_CRASH = 16;
    static final int APP_INSTALL = 32;
    static volatile boolean logEnabled;

    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "td-sender");
        t.setDaemon(true);
        return t;
    });

    private final TDConfig config;
    private final SharedPreferences prefs;
    private final String distinctId;
    private String accountId;
    private final JSONObject superProperties = new JSONObject();
    private TDAnalytics.DynamicSuperPropertiesHandler dynamicHandler;
    private int autoTrackTypes;
    private TDAnalytics.AutoTrackEventHandler autoTrackHandler;
    private boolean lifecycleWatched;
    /** the app's started activities: the app starts with the first and ends with the last */
    private final Set<Activity> started = new HashSet<>();

    TDInstance(TDConfig config) {
        this.config = config;
        // made once per app id and kept in the app's preferences
        prefs = config.context.getSharedPreferences("td_" + config.appId, Context.MODE_PRIVATE);
        String id = prefs.getString("distinct_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("distinct_id", id).apply();
        }
        distinctId = id;
    }

    String getDistinctId() {
        return distinctId;
    }

    synchronized void login(String account) {
        accountId = account;
    }

    synchronized void logout() {
        accountId = null;
    }

    synchronized void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    synchronized void setDynamicSuperProperties(TDAnalytics.DynamicSuperPropertiesHandler handler) {
        dynamicHandler = handler;
    }

    /** An event: the super properties, then the dynamic super properties, then its own. */
    synchronized void track(String type, String eventName, String eventId, JSONObject own) {
        JSONObject properties = new JSONObject();
        merge(properties, superProperties);
        if (dynamicHandler != null) merge(properties, dynamicHandler.getDynamicSuperProperties());
        merge(properties, own);
        // Record keys and preset property names carry no # prefix here, where the SDK writes
        // #type, #time, #distinct_id and the like, and the time is epoch milliseconds rather than
        // the SDK's formatted time string.
        JSONObject record = record(type, properties);
        put(record, "event_name", eventName);
        if (eventId != null) put(record, "event_id", eventId);
        send(record);
    }

    /** A user-property operation: its properties as given. */
    synchronized void user(String type, JSONObject properties) {
        send(record(type, properties));
    }

    synchronized void enableAutoTrack(int types, TDAnalytics.AutoTrackEventHandler handler) {
        autoTrackTypes = types;
        autoTrackHandler = handler;
        if (lifecycleWatched) return;
        lifecycleWatched = true;
        Context app = config.context.getApplicationContext();
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityStarted(Activity activity) {
                    activityStarted(activity);
                }

                public void onActivityStopped(Activity activity) {
                    activityStopped(activity);
                }

                public void onActivityResumed(Activity activity) {
                    autoTrack(APP_VIEW_SCREEN, "app_view_screen", activity, null);
                }

                public void onActivityCreated(Activity activity, Bundle state) {}
                public void onActivityPaused(Activity activity) {}
                public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                public void onActivityDestroyed(Activity activity) {}
            });
        }
        // a crash is sent before the handler that was there before (Sentry's, say) runs
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            autoTrack(APP_CRASH, "app_crash", null, e);
            try {
                SENDER.submit(() -> { }).get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, e);
        });
        // the activity the instance was made in was started before the callbacks above could see it
        if (config.context instanceof Activity) activityStarted((Activity) config.context);
    }

    /** The first start of the app id on the device is also its install. */
    private synchronized void activityStarted(Activity activity) {
        if (started.isEmpty()) {
            if (!prefs.getBoolean("installed", false)) {
                prefs.edit().putBoolean("installed", true).apply();
                autoTrack(APP_INSTALL, "app_install", activity, null);
            }
            autoTrack(APP_START, "app_start", activity, null);
        }
        started.add(activity);
    }

    private synchronized void activityStopped(Activity activity) {
        if (started.remove(activity) && started.isEmpty()) autoTrack(APP_END, "app_end", activity, null);
    }

    /**
     * Preset event names here lack the ta_ prefix of the SDK's, which names them ta_app_start,
     * ta_app_end, ta_app_view, ta_app_crash and ta_app_install.
     */
    private synchronized void autoTrack(int type, String eventName, Activity activity, Throwable crash) {
        if ((autoTrackTypes & type) == 0) return;
        JSONObject own = new JSONObject();
        if (activity != null) put(own, "screen_name", activity.getClass().getName());
        if (crash != null) put(own, "app_crashed_reason", Log.getStackTraceString(crash));
        if (autoTrackHandler != null) merge(own, autoTrackHandler.getAutoTrackEventProperties(type, own));
        track("track", eventName, null, own);
    }

    private JSONObject record(String type, JSONObject properties) {
        JSONObject record = new JSONObject();
        put(record, "app_id", config.appId);
        put(record, "type", type);
        put(record, "distinct_id", distinctId);
        if (accountId != null) put(record, "account_id", accountId);
        put(record, "time", System.currentTimeMillis());
        put(record, "properties", properties);
        return record;
    }

    /**
     * Each record is POSTed alone to the url as given, and a failure is only logged, with nothing
     * stored for a retry, unlike the SDK, which keeps events in a local database and uploads them
     * in batches.
     */
    private void send(JSONObject record) {
        String body = record.toString();
        // DEBUG only adds this log here; the SDK's DEBUG mode sends each record to the server's
        // debug endpoint to be checked.
        if (logEnabled || config.mode == TDConfig.ModeEnum.DEBUG) Log.i(TAG, config.appId + " " + body);
        String url = config.serverUrl;
        SENDER.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 != 2) Log.w(TAG, "server answered " + code + " to " + body);
            } catch (Exception e) {
                Log.w(TAG, "send failed: " + body, e);
            }
        });
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) return;
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(into, key, from.opt(key));
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "property " + key + " dropped", e);
        }
    }
}
