/*
 * Tests the bridge's crash adapter, which starts Sentry from a JSON string and forwards user, tag,
 * breadcrumb, message, exception and event calls. init answers the script on the crash event. The
 * shared LocalReceiver plays the Sentry server: the DSN points at it and each envelope arrives as
 * one body, from which event picks the event payload. The methods run in name order because the a
 * test needs Sentry unstarted, and every later test relies on the one start that started performs.
 */
package com.belsalix.xsdk.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.belsalix.app.guandan.LocalReceiver;
import com.belsalix.app.guandan.Script;
import com.rentatro.bridge.Kms;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Sentry starts once a process: the first test answers the branches that fail before any start,
 * the next starts it for a receiver that the whole class keeps.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrashAdapterTest {
    /**
     * The code is 0 for success and 1 for failure.
     */
    private static final String INIT_OK = "{\"action\":\"init\",\"code\":0}";
    private static final String INIT_FAIL = "{\"action\":\"init\",\"code\":1}";
    /**
     * Kept for the whole class, because events keep going to the first DSN that Sentry started
     * with.
     */
    private static LocalReceiver receiver;

    private static String init(Script script, String dsn) throws Exception {
        // The list is cleared first so that last reads this init's reply, which must already have
        // arrived when staticInit returns.
        script.received.clear();
        CrashAdapter.staticInit(new JSONObject().put("dsn", dsn).put("env", "test-env")
                .put("channel", "json-channel").put("spm", "").toString());
        return script.last("crash");
    }

    private static String dsn(LocalReceiver r) {
        return r.url().replace("http://", "http://publickey@") + "/1";
    }

    /** Waits for the event whose envelope holds text and answers its payload. */
    private static JSONObject event(String text) throws Exception {
        String body = receiver.await(text, 10000);
        assertNotNull("no envelope with " + text + " in " + receiver.bodies(), body);
        // An envelope is JSON lines: a header, then pairs of item header and payload. Starting at
        // 1 skips the envelope header, and i + 1 < length keeps a payload line after each
        // candidate.
        String[] lines = body.split("\n");
        for (int i = 1; i + 1 < lines.length; i++) {
            if (new JSONObject(lines[i]).optString("type").equals("event")) return new JSONObject(lines[i + 1]);
        }
        // Reached when the envelope holds no event item, for example a session only.
        throw new AssertionError(body);
    }

    private static Script started() throws Exception {
        Script script = Script.start();
        // Only the first call in the class creates the receiver and starts Sentry; later calls
        // only start a new activity.
        if (receiver == null) {
            receiver = new LocalReceiver();
            // the manifest's meta-data fills only what the JSON leaves empty (here the spm)
            Bundle meta = shadowOf(script.activity().getPackageManager()).getInternalMutablePackageInfo(
                    script.activity().getPackageName()).applicationInfo.metaData;
            // The JSON gives the channel and an empty spm, so tags later show json-channel and
            // meta-spm.
            meta.putString("APP_CHANNEL", "meta-channel");
            meta.putString("APP_SPM", "meta-spm");
            assertEquals(INIT_OK, init(script, dsn(receiver)));
        }
        return script;
    }

    @Test
    public void a_initAnswersOneWithoutActivityEmptyDsnOrBadJson() throws Exception {
        Script script = Script.start();
        // as before the launcher comes up: Kms holds no activity
        Field activity = Kms.class.getDeclaredField("activity");
        activity.setAccessible(true);
        activity.set(null, null);
        // Without an activity, init fails.
        assertEquals(INIT_FAIL, init(script, "http://publickey@127.0.0.1:9/1"));
        // The activity is put back so the next checks fail for their own reason.
        activity.set(null, script.activity());

        // An empty DSN fails.
        assertEquals(INIT_FAIL, init(script, ""));
        script.received.clear();
        // This JSON lacks its closing brace, so parsing fails.
        CrashAdapter.staticInit("{\"dsn\":\"http://publickey@127.0.0.1:9/1\"");
        assertEquals(INIT_FAIL, script.last("crash"));
    }

    @Test
    public void b_initStartsSentryWithTagsAndASessionOnce() throws Exception {
        Script script = started();
        // The start sends a session envelope whose environment is the env from the JSON.
        String session = receiver.await("\"type\":\"session\"", 10000);
        assertNotNull(receiver.bodies().toString(), session);
        assertTrue(session, session.contains("\"environment\":\"test-env\""));

        // a repeat answers 0 and starts nothing anew: events still reach the first receiver
        try (LocalReceiver other = new LocalReceiver()) {
            // A second init with another receiver's DSN still answers 0.
            assertEquals(INIT_OK, init(script, dsn(other)));
            CrashAdapter.staticReportMessage("after-repeat");
            JSONObject event = event("after-repeat");
            assertEquals("info", event.getString("level"));
            JSONObject tags = event.getJSONObject("tags");
            assertEquals("US", tags.getString("country"));
            assertEquals("json-channel", tags.getString("app.channel"));
            assertEquals("meta-spm", tags.getString("app.spm"));
            // Nothing reaches the second receiver, so the repeat changed nothing.
            assertTrue(other.bodies().isEmpty());
        }
        // The plugin version is fixed, while the SDK version is read from the Sentry Android build
        // config.
        assertEquals("3.1.1", CrashAdapter.staticGetPluginVersion());
        assertEquals(io.sentry.android.core.BuildConfig.VERSION_NAME, CrashAdapter.staticGetSDKVersion());
    }

    @Test
    public void c_userIdentifierThenUserInfo() throws Exception {
        started();
        CrashAdapter.staticSetUserIdentifier("u-1");
        CrashAdapter.staticReportMessage("m-user-id");
        // The identifier alone sets user.id.
        assertEquals("u-1", event("m-user-id").getJSONObject("user").getString("id"));

        CrashAdapter.staticSetUserInfo("{\"id\":\"7\",\"email\":\"a@b.c\",\"username\":\"neo\","
                + "\"ip_address\":\"10.0.0.1\",\"level\":12}");
        CrashAdapter.staticReportMessage("m-user-info");
        JSONObject user = event("m-user-info").getJSONObject("user");
        assertEquals("7", user.getString("id"));
        assertEquals("a@b.c", user.getString("email"));
        assertEquals("neo", user.getString("username"));
        assertEquals("10.0.0.1", user.getString("ip_address"));
        // Known keys fill the user fields. Any other key, here level, goes into user.data as a
        // string, so 12 comes back as "12".
        assertEquals("12", user.getJSONObject("data").getString("level"));
    }

    @Test
    public void d_tagsSkipEmptyValues() throws Exception {
        started();
        CrashAdapter.staticSetTags("{\"team\":\"red\",\"blank\":\"\"}");
        CrashAdapter.staticReportMessage("m-tags");
        JSONObject tags = event("m-tags").getJSONObject("tags");
        assertEquals("red", tags.getString("team"));
        // Entries with an empty value are not set as tags.
        assertFalse(tags.has("blank"));
    }

    @Test
    public void e_breadcrumbRidesOnTheNextEvent() throws Exception {
        started();
        CrashAdapter.staticAddBreadcrumb("opened shop", "ui", "warn");
        CrashAdapter.staticReportMessage("m-crumb");
        JSONArray crumbs = event("m-crumb").getJSONArray("breadcrumbs");
        // The last breadcrumb is the one just added.
        JSONObject crumb = crumbs.getJSONObject(crumbs.length() - 1);
        assertEquals("opened shop", crumb.getString("message"));
        assertEquals("ui", crumb.getString("category"));
        // warn is mapped to Sentry's warning.
        assertEquals("warning", crumb.getString("level"));
    }

    @Test
    public void f_exceptionGroupsByMessageWithTheStackAsExtra() throws Exception {
        started();
        CrashAdapter.staticReportException("boom-x", "at game.js:1");
        JSONObject event = event("boom-x");
        assertEquals("boom-x", event.getJSONObject("exception").getJSONArray("values")
                .getJSONObject(0).getString("value"));
        // Exceptions group by message: the fingerprint is report_exception plus the message.
        assertEquals("[\"report_exception\",\"boom-x\"]", event.getJSONArray("fingerprint").toString());
        // The script stack goes into extra.stack_trace, not into the exception's frames.
        assertEquals("at game.js:1", event.getJSONObject("extra").getString("stack_trace"));
    }

    @Test
    public void g_eventCarriesLevelExtrasTagsAndFingerprint() throws Exception {
        started();
        // The third argument holds the extras and the fourth holds the tags.
        CrashAdapter.staticSendEvent("evt-a", "error", "{\"coins\":5,\"scene\":\"hall\"}", "{\"t\":\"x\"}");
        JSONObject event = event("evt-a");
        assertEquals("error", event.getString("level"));
        assertEquals(5, event.getJSONObject("extra").getInt("coins"));
        assertEquals("hall", event.getJSONObject("extra").getString("scene"));
        assertEquals("x", event.getJSONObject("tags").getString("t"));
        // The fingerprint is report_event plus the event name.
        assertEquals("[\"report_event\",\"evt-a\"]", event.getJSONArray("fingerprint").toString());
    }

    @Test
    public void h_eventLevelsErrorCodeAndDebugDrop() throws Exception {
        started();
        // Level names match without regard to case, warn maps to warning, and an unknown or null
        // level falls back to info.
        String[][] levels = {{"warn", "warning"}, {"FATAL", "fatal"}, {"bogus", "info"}, {null, "info"}};
        for (int i = 0; i < levels.length; i++) {
            CrashAdapter.staticSendEvent("lvl-" + i, levels[i][0], "", "");
            assertEquals(levels[i][1], event("lvl-" + i).getString("level"));
        }
        CrashAdapter.staticSendEvent("evt-b", "error", null, "{\"error.code\":\"E42\"}");
        // An error.code tag is joined to the name with an underscore, so evt-b and E42 give
        // evt-b_E42. Null extras are accepted.
        assertEquals("[\"report_event\",\"evt-b_E42\"]", event("evt-b").getJSONArray("fingerprint").toString());

        CrashAdapter.staticSendEvent("evt-debug", "debug", null, null);
        CrashAdapter.staticSendEvent("evt-c", "info", null, null);
        event("evt-c");
        // evt-c, sent after the debug event, is awaited first, and by then no body mentions
        // evt-debug.
        assertFalse(receiver.bodies().toString().contains("evt-debug"));
    }
}
