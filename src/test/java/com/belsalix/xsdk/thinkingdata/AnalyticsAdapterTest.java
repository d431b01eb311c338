/*
 * Tests the bridge's analytics adapter, which starts ThinkingData from one JSON string. It then
 * forwards events, login, super, dynamic and user properties to a main instance and a named second
 * instance. params builds that string with both instances pointed at paths of one shared
 * LocalReceiver. start begins a test with a fresh activity and an init, and record finds an
 * uploaded record by searching the bodies for a quoted event name. The adapter's isInited flag and
 * the library's instance map are static, so tests that need an init to run again reset them by
 * reflection.
 */
package com.belsalix.xsdk.thinkingdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belsalix.app.guandan.AppActivity;
import com.belsalix.app.guandan.LocalReceiver;
import com.belsalix.app.guandan.Script;
import com.rentatro.bridge.Kms;

import cn.thinkingdata.analytics.TDAnalyticsAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The adapter and the ThinkingData stand-in keep their state for the run: one receiver, one init. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAdapterTest {
    /**
     * Created once and kept for the class; every body it receives is one record.
     */
    private static LocalReceiver receiver;

    private static String params(String appId, String url) throws Exception {
        // appId and url configure the main instance. ThinkingData_Instance names a second instance
        // whose app id and URL come from keys suffixed with that name. The partner list mixes
        // full-width and plain commas and spaces and ends with an unknown name, to exercise
        // splitting and skipping. The cfg- values are the ones the default properties later
        // override.
        return new JSONObject().put("appId", appId).put("url", url).put("debug", "true")
                .put("ThinkingData_ThirdParty", "Top_On， adjust ,KOCHAVA，nobody")
                .put("ThinkingData_Instance", "second").put("ThinkingData_APPID_second", "td-second")
                .put("ThinkingData_URL_second", receiver.url() + "/second")
                .put("AppId", "cfg-id").put("Area", "cfg-area").put("AppType", "cfg-type")
                .put("AppName", "cfg-name").put("AppSpm", "cfg-spm").toString();
    }

    private static String params() throws Exception {
        // Created lazily here, because the URLs in params need its port.
        if (receiver == null) receiver = new LocalReceiver();
        return params("td-main", receiver.url() + "/main");
    }

    private static Script start() throws Exception {
        Script script = Script.start();
        AnalyticsAdapter.staticInit(params());
        return script;
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static int initCode(Script script) throws Exception {
        // init answers the script on the analytics event with a JSON code, 0 on success and 1 on
        // failure.
        return new JSONObject(script.last("analytics")).getInt("code");
    }

    /** The first record holding text. */
    private static JSONObject record(String text) throws Exception {
        String body = receiver.await(text, 5000);
        assertNotNull(text, body);
        // The whole body parses as the record.
        return new JSONObject(body);
    }

    @Test
    public void initAnswersTheScriptAndSharesWithTheNamedPartners() throws Exception {
        Script script = Script.start();
        set(AnalyticsAdapter.class, "isInited", false);
        set(Kms.class, "activity", null);
        AnalyticsAdapter.staticInit(params());
        // With isInited cleared and no activity in Kms, init fails.
        assertEquals(1, initCode(script));
        set(Kms.class, "activity", script.activity());
        // An empty app id fails.
        AnalyticsAdapter.staticInit(params("", receiver.url()));
        assertEquals(1, initCode(script));
        // An empty URL fails.
        AnalyticsAdapter.staticInit(params("td-main", ""));
        assertEquals(1, initCode(script));
        AnalyticsAdapter.staticInit(params());
        assertEquals(0, initCode(script));
        AnalyticsAdapter.staticInit(params());
        // A full init answers 0, and a repeat answers 0 too.
        assertEquals(0, initCode(script));
        // Each of the five init calls answered exactly once.
        assertEquals(5, script.count("analytics"));
        // TOP_ON 16 + ADJUST 4 + KOCHAVA 128; "nobody" is skipped
        assertTrue(ShadowLog.getLogsForTag("TDAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("enableThirdPartySharing(148)")));
    }

    @Test
    public void secondInstanceTracksItsOwnEventsAndUnknownInstancesAreDropped() throws Exception {
        start();
        // An instance name that was never configured is dropped rather than sent to the main
        // instance.
        AnalyticsAdapter.staticLogEventInstance("nobody", "inst_dropped", "{}");
        AnalyticsAdapter.staticLogEventInstance("second", "inst_plain", "{\"k\":1}");
        // A track_update key turns the event into an update: its value becomes event_id and the
        // key leaves the properties.
        AnalyticsAdapter.staticLogEventInstance("second", "inst_update", "{\"track_update\":\"u-1\",\"k\":2}");
        JSONObject plain = record("\"inst_plain\"");
        JSONObject update = record("\"inst_update\"");
        // The second instance keeps its own distinct id, different from the main one but the same
        // across its own events.
        assertNotEquals(AnalyticsAdapter.staticGetDistinctId(), plain.getString("distinct_id"));
        assertEquals("td-second", plain.getString("app_id"));
        assertEquals(plain.getString("distinct_id"), update.getString("distinct_id"));
        // Only what was sent is present: none of the main instance's default properties appear
        // here.
        assertEquals("{\"k\":1}", plain.getJSONObject("properties").toString());
        assertEquals("track_update", update.getString("type"));
        assertEquals("u-1", update.getString("event_id"));
        assertEquals("{\"k\":2}", update.getJSONObject("properties").toString());
        assertFalse(receiver.bodies().toString().contains("inst_dropped"));
    }

    @Test
    public void loginAndLogoutReachBothInstances() throws Exception {
        start();
        AnalyticsAdapter.staticLogin("acc-7");
        AnalyticsAdapter.staticLogEvent("in_main", "{}");
        AnalyticsAdapter.staticLogEventInstance("second", "in_second", "{}");
        AnalyticsAdapter.staticLogout();
        AnalyticsAdapter.staticLogEvent("out_main", "{}");
        AnalyticsAdapter.staticLogEventInstance("second", "out_second", "{}");
        // Records are read after all six calls, since each wait searches by its own name. Login
        // and logout reach both instances.
        assertEquals("acc-7", record("\"in_main\"").getString("account_id"));
        assertEquals("acc-7", record("\"in_second\"").getString("account_id"));
        assertFalse(record("\"out_main\"").has("account_id"));
        assertFalse(record("\"out_second\"").has("account_id"));
    }

    @Test
    public void eventsPlainAndUpdatableCarryTheDistinctId() throws Exception {
        start();
        String id = AnalyticsAdapter.staticGetDistinctId();
        // The distinct id stays the same across calls.
        assertEquals(id, AnalyticsAdapter.staticGetDistinctId());
        AnalyticsAdapter.staticLogEvent("ev_plain", "{\"score\":3}");
        AnalyticsAdapter.staticLogEvent("ev_update", "{\"track_update\":\"t-9\",\"step\":1}");
        // staticUpdateEvent takes the event id as an argument instead of from the properties.
        AnalyticsAdapter.staticUpdateEvent("ev_update2", "t-10", "{\"step\":2}");
        JSONObject plain = record("\"ev_plain\"");
        assertEquals("track", plain.getString("type"));
        assertEquals("td-main", plain.getString("app_id"));
        assertEquals(id, plain.getString("distinct_id"));
        assertEquals(3, plain.getJSONObject("properties").getInt("score"));
        assertTrue(plain.getLong("time") > 0);
        JSONObject update = record("\"ev_update\"");
        assertEquals("t-9", update.getString("event_id"));
        assertEquals(1, update.getJSONObject("properties").getInt("step"));
        // The track_update key is stripped from the properties it arrived in.
        assertFalse(update.getJSONObject("properties").has("track_update"));
        JSONObject update2 = record("\"ev_update2\"");
        assertEquals("track_update", update2.getString("type"));
        assertEquals("t-10", update2.getString("event_id"));
        assertEquals(2, update2.getJSONObject("properties").getInt("step"));
    }

    @Test
    public void superThenDynamicThenEventProperties() throws Exception {
        start();
        AnalyticsAdapter.staticSetSuperProperties("{\"sp_level\":5,\"sp_vip\":\"super\"}");
        AnalyticsAdapter.staticSetDynamicSuperProperties("{\"sp_vip\":\"dynamic\",\"sp_hp\":10}");
        AnalyticsAdapter.staticLogEvent("ev_props", "{\"sp_hp\":11}");
        // Event properties override dynamic ones, and dynamic override super. So sp_vip is
        // dynamic, sp_hp is 11 rather than 10, and sp_level 5 survives from super.
        JSONObject props = record("\"ev_props\"").getJSONObject("properties");
        assertEquals(5, props.getInt("sp_level"));
        assertEquals("dynamic", props.getString("sp_vip"));
        assertEquals(11, props.getInt("sp_hp"));
        // app_name comes from the default properties, not from cfg-name.
        assertEquals("dp-name", props.getString("app_name"));
    }

    @Test
    public void userPropertiesOfEachType() throws Exception {
        start();
        String[] in = {"user_set", "user_setOnce", "user_add", "user_append", "user_uniqAppend", "user_unset"};
        // Script-side names on the left map to record types on the right, with camel case written
        // as snake case.
        String[] out = {"user_set", "user_set_once", "user_add", "user_append", "user_uniq_append", "user_unset"};
        // An unknown type is dropped.
        AnalyticsAdapter.staticSetUserProperties("user_nope", "{\"up_nope\":1}");
        for (int i = 0; i < in.length; i++) {
            // Each call sends one property, up i with value i, so each record can be found by its
            // own key.
            AnalyticsAdapter.staticSetUserProperties(in[i], "{\"up" + i + "\":" + i + "}");
        }
        AnalyticsAdapter.staticSetUserProperties("user_delete", "{}");
        for (int i = 0; i < in.length; i++) {
            JSONObject record = record("\"up" + i + "\"");
            assertEquals(out[i], record.getString("type"));
            // unset sends its key with a null value. Every record holds only the one property
            // sent, with no extras added.
            assertEquals(i == 5 ? JSONObject.NULL : i, record.getJSONObject("properties").get("up" + i));
            assertEquals(1, record.getJSONObject("properties").length());
        }
        // user_delete sends an empty properties object.
        assertEquals("{}", record("\"user_delete\"").getJSONObject("properties").toString());
        assertFalse(receiver.bodies().toString().contains("up_nope"));
    }

    @Test
    public void defaultPropertiesOverrideTheConfig() throws Exception {
        start();
        AnalyticsAdapter.staticLogEvent("ev_defaults", "{}");
        JSONObject props = record("\"ev_defaults\"").getJSONObject("properties");
        for (String key : new String[]{"app_id", "area", "app_type", "app_name", "spm"}) {
            // The value is dp- plus the key without a leading app_, so app_id gives dp-id and spm
            // gives dp-spm; the cfg- values from params never show.
            assertEquals("dp-" + key.replaceFirst("app_", ""), props.getString(key));
        }
    }

    private static long count(LocalReceiver own, String text) {
        // Counts matching bodies on the given receiver without waiting.
        return own.bodies().stream().filter(body -> body.contains(text)).count();
    }

    /**
     * A new app id on its own receiver, started twice as new processes would; the instances and
     * the default crash handler are put back after.
     */
    @Test
    public void autoTracksInstallOnceViewScreenAndCrashBeforeThePreviousHandler() throws Exception {
        Script script = start();
        Field field = TDAnalyticsAPI.class.getDeclaredField("instances");
        field.setAccessible(true);
        // The library keeps its instances in a static map. A copy is saved so the shared instances
        // can be restored for other tests.
        Map<Object, Object> instances = (Map<Object, Object>) field.get(null);
        Map<Object, Object> saved = new LinkedHashMap<>(instances);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<String> sentBeforePrevious = new ArrayList<>();
        try (LocalReceiver own = new LocalReceiver()) {
            // The replacement handler records what own holds at the moment it runs. That shows
            // whether the crash was uploaded before control reached this earlier handler.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> sentBeforePrevious.add(own.bodies().toString()));
            for (int run = 0; run < 2; run++) {
                // Clearing the instances and the flag makes each run go through a full init with
                // the same app id.
                instances.clear();
                set(AnalyticsAdapter.class, "isInited", false);
                AnalyticsAdapter.staticInit(params("td-fresh", own.url()));
            }
            long end = System.currentTimeMillis() + 5000;
            while (count(own, "\"app_start\"") < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
            // app_install appears only once over two starts, so the second run sees the app as
            // already installed.
            assertEquals(1, count(own, "\"app_install\""));
            // A timeout of 0 checks what has already arrived and does not wait.
            JSONObject install = new JSONObject(own.await("\"app_install\"", 0));
            assertEquals("td-fresh", install.getString("app_id"));
            assertEquals("dp-install", install.getJSONObject("properties").getString("first"));

            // Pausing and resuming the activity sends a view screen event named after the activity
            // class.
            script.controller.pause().resume();
            JSONObject view = new JSONObject(own.await("\"app_view_screen\"", 5000)).getJSONObject("properties");
            assertEquals(AppActivity.class.getName(), view.getString("screen_name"));
            assertEquals("dp-view", view.getString("seen"));

            // Calling the current default handler directly acts as an uncaught exception on this
            // thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("td-fell"));
            // The earlier handler was called exactly once, after the adapter's own handler.
            assertEquals(1, sentBeforePrevious.size());
            JSONObject crash = new JSONObject(own.await("\"app_crash\"", 0)).getJSONObject("properties");
            assertTrue(crash.getString("app_crashed_reason").contains("IllegalStateException: td-fell"));
            assertEquals("dp-crash", crash.getString("fell"));
            // By the time the earlier handler ran, the crash record was already on the receiver.
            assertTrue(sentBeforePrevious.get(0).contains("td-fell"));
        } finally {
            // isInited is set afterwards to match whether the saved map held any instances.
            Thread.setDefaultUncaughtExceptionHandler(before);
            instances.clear();
            instances.putAll(saved);
            set(AnalyticsAdapter.class, "isInited", !saved.isEmpty());
        }
    }

    @Test
    public void defaultEventPropertiesReachTheAutoTrackedStart() throws Exception {
        start();
        JSONObject start = record("\"app_start\"");
        // The auto-tracked start carries the launch default property, dp-start.
        assertEquals("dp-start", start.getJSONObject("properties").getString("launch"));
        // The start is sent under the main instance's distinct id.
        assertEquals(AnalyticsAdapter.staticGetDistinctId(), start.getString("distinct_id"));
    }
}
