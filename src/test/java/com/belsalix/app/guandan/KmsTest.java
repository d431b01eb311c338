/*
 * Exercises the Kms events that answer the script directly or forward device changes to it. Each
 * test starts a fresh activity through Script. ask sends an event and waits for native to send
 * back the same event name. Shadows of the connectivity, clipboard, package, build and battery
 * sources set up the device state that each answer reads. Network-change and back-key forwarding
 * depend on the bridge being marked ready and on the activity still being alive, so those steps
 * run in a fixed order.
 */
package com.belsalix.app.guandan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KmsTest {
    private Script script;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        script = Script.start();
        activity = script.activity();
    }

    private void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network at all. Otherwise the network is available and
        // its connected flag is the one given.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast is delivered here so that the new state is seen before the
        // next step.
        ShadowLooper.idleMainLooper();
    }

    private String ask(String event, String arg) throws Exception {
        script.send(event, arg);
        // The answer comes back under the event name that was sent. If none arrives within 5 s,
        // this returns null.
        return script.await(event, 5000);
    }

    @Test
    public void deviceInfoDeviceIdAndWifi() throws Exception {
        // Before any save, the stored id reads as an empty string.
        assertEquals("", ask("kms_get_device_id", ""));
        assertEquals("ok", ask("kms_save_device_id", "id-1"));
        assertEquals("id-1", ask("kms_get_device_id", ""));
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // The flag comes back as the string true or false, not as a JSON boolean.
        assertEquals("false", new JSONObject(ask("kms_get_device_info", "")).getString("connectivity_wifi"));
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertEquals("true", new JSONObject(ask("kms_get_device_info", "")).getString("connectivity_wifi"));
    }

    @Test
    public void opensUrlCopiesAndOpensMarket() throws Exception {
        script.send("kms_open_url", "https://127.0.0.1/page");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL is passed unchanged as the data of a view intent.
        assertEquals("https://127.0.0.1/page", view.getDataString());

        script.send("kms_copy_to_clipboard", "copied");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", cm.getPrimaryClip().getItemAt(0).getText().toString());

        script.send("kms_open_market", "");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.belsalix.app.guandan", market.getDataString());
        // While the app_channel meta-data is present, the market intent is pinned to one store
        // package.
        assertEquals("com.xiaomi.market", market.getPackage());
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("app_channel");
        script.send("kms_open_market", "");
        // With the meta-data removed, the intent names no package.
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void versionConfigAbiAndBattery() throws Exception {
        // a rotation keeps the activity, so the script's listeners are not added again
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        script.controller.configurationChange(landscape);
        assertEquals("1.0.0", ask("kms_get_app_version", ""));
        assertEquals(1, script.count("kms_get_app_version"));
        // The config answer nests the app list under kms.Applications.
        assertTrue(new JSONObject(ask("kms_get_app_config", "")).getJSONObject("kms").has("Applications"));

        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        ShadowBuild.setSupported64BitAbis(new String[]{"arm64-v8a"});
        // The first entry of the supported ABI list is what comes back.
        assertEquals("arm64-v8a", ask("kms_get_abi", ""));
        // The answer depends only on whether any 64-bit ABI is listed; it becomes empty on the
        // next call.
        assertEquals("64位", ask("kms_get_32_64_bit", ""));
        ShadowBuild.setSupported64BitAbis(new String[0]);
        assertEquals("32位", ask("kms_get_32_64_bit", ""));

        // With no battery broadcast yet, the answer is level 0 and not charging.
        assertEquals("{\"level\":0,\"isCharging\":false}", ask("kms_get_battery_info", ""));
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The level is scaled to percent, so 50 on a 200 scale gives 25, and the charging status
        // sets isCharging.
        assertEquals("{\"level\":25,\"isCharging\":true}", ask("kms_get_battery_info", ""));
    }

    private void backKey() {
        // A full down-and-up press is sent, so the check does not depend on which half the
        // activity reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void netChangeAndBackKeyOnlyOnceReadyAndNotAfterDestroy() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        backKey();
        // Before the script has made any request, neither network changes nor the back key are
        // forwarded.
        assertEquals(0, script.count("bridge_event_platformNetChange") + script.count("kms_back_press"));

        // The first script request marks the bridge ready, and from then on both kinds of event
        // are forwarded.
        ask("kms_get_device_info", "");
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertEquals("{\"isConnected\":true,\"networkType\":\"wifi\"}", script.last("bridge_event_platformNetChange"));
        setNetwork(-1, false);
        // With no active network, the answer is networkType none and isConnected false.
        assertEquals("{\"isConnected\":false,\"networkType\":\"none\"}", script.last("bridge_event_platformNetChange"));
        backKey();
        assertEquals(1, script.count("kms_back_press"));

        int receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().size();
        script.controller.pause().stop().destroy();
        // Destroying the activity unregisters exactly two receivers from the application.
        assertEquals(receivers - 2, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // A change after destroy is not forwarded, so the count stays at the two sent before it.
        assertEquals(2, script.count("bridge_event_platformNetChange"));
    }

    private JSONObject unzip(String arg) throws Exception {
        script.send("kms_unzip_asset", arg);
        JSONObject answer = new JSONObject(script.await("kms_unzip_asset_callback", 5000));
        // Clearing is needed because await returns as soon as the event has been seen once, and an
        // old answer would end the next wait at once.
        script.received.clear();
        return answer;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), path).toPath()));
    }

    @Test
    public void unzipsAnAssetUnderFilesOrDestPath() throws Exception {
        File stale = new File(activity.getFilesDir(), "pack/stale");
        stale.getParentFile().mkdirs();
        // A file that is already in the target folder must be gone after the unzip.
        stale.createNewFile();
        JSONObject ok = unzip("{\"assetPath\":\"test/pack.zip\"}");
        assertTrue(ok.getBoolean("isSuccess"));
        assertEquals("test/pack.zip", ok.getString("assetPath"));
        // Entries land in a folder named after the zip without its extension: test/pack.zip gives
        // pack/ under filesDir.
        assertEquals("hi", read("pack/a.txt"));
        assertEquals("yo", read("pack/d/b.txt"));
        assertFalse(stale.exists());

        // destPath replaces filesDir as the root, giving asset/Android/pack.
        assertTrue(unzip("{\"assetPath\":\"test/pack.zip\",\"destPath\":\"asset/Android\"}").getBoolean("isSuccess"));
        assertEquals("yo", read("asset/Android/pack/d/b.txt"));

        JSONObject missing = unzip("{\"assetPath\":\"test/none.zip\"}");
        assertFalse(missing.getBoolean("isSuccess"));
        // A missing asset fails but still echoes its path.
        assertEquals("test/none.zip", missing.getString("assetPath"));
        // Input that cannot be parsed echoes an empty path.
        assertEquals("{\"isSuccess\":false,\"assetPath\":\"\"}", unzip("not json").toString());
    }
}
