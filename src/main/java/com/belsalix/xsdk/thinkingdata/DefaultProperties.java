/*
 * Reads the "thinkingdata" section of the bundled config into two shared string tables. The read
 * happens on the first getter call that can reach an activity through Kms.getActivity, which is
 * found by reflection. Both getters run the synchronized load and then return the same live
 * tables, so callers see, and can change, what every other caller sees.
 */
package com.belsalix.xsdk.thinkingdata;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The ThinkingData defaults configured in assets/config/appStatic.json under "thinkingdata":
 * "DefaultProperties" (name: string value) are added to the super properties, and
 * "DefaultEvents" (auto-track event key: object of properties) to that auto-tracked event.
 * The file is read once, through the activity Kms gives; no file, no section or no activity
 * leaves both tables empty.
 */
public class DefaultProperties {

    private static final String LOG_TAG = "ThinkingData";
    private static final String CONFIG_FILE = "config/appStatic.json";
    private static final String CLASS_KMS = "com.rentatro.bridge.Kms";

    private static final Hashtable<String, String> defaultProperties = new Hashtable<>();
    private static final Hashtable<String, String> defaultEvents = new Hashtable<>();
    private static boolean loaded = false;

    public static Hashtable<String, String> getDefaultProperties() {
        load();
        return defaultProperties;
    }

    public static Hashtable<String, String> getDefaultEvents() {
        load();
        return defaultEvents;
    }

    /** Without an activity nothing is read yet, so a later call tries again. */
    private static synchronized void load() {
        if (loaded) return;
        Activity activity = null;
        try {
            // Reflection leaves no compile-time link to Kms; a missing class or method or a null
            // result all leave activity null and loaded still false.
            activity = (Activity) Class.forName(CLASS_KMS).getMethod("getActivity").invoke(null);
        } catch (Exception ignored) {
        }
        if (activity == null) return;
        // loaded is set before the file is read, so a missing file or bad JSON is logged once and
        // never retried, and whatever was put before an error stays.
        loaded = true;
        try (InputStream is = activity.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONObject td = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))
                    .optJSONObject("thinkingdata");
            if (td == null) return;
            JSONObject props = td.optJSONObject("DefaultProperties");
            if (props != null) {
                for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // optString turns numbers and booleans into text, so {"level": 3} gives
                    // "level" -> "3".
                    defaultProperties.put(key, props.optString(key));
                }
            }
            JSONObject events = td.optJSONObject("DefaultEvents");
            if (events != null) {
                for (Iterator<String> it = events.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONObject event = events.optJSONObject(key);
                    // Only object values are kept, as their JSON text: {"k": {"a": 1}, "j": 5}
                    // stores k -> {"a":1} and skips j.
                    if (event != null) defaultEvents.put(key, event.toString());
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "DefaultProperties: " + CONFIG_FILE + " not read", e);
        }
    }
}
