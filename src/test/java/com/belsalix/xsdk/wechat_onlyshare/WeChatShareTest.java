/*
 * Drives the WeChat share plugin's SystemAdapter statics inside a Robolectric app while the test
 * plays WeChat: it installs a "com.tencent.mm" package, reads the intents the plugin starts toward
 * it, and starts the entry activity with WeChat-style answers. Script.start() gives a script whose
 * messages per channel are counted, awaited or read with last, and every assertion goes through
 * the "system" channel. Each test must call init first, because sharing and the system calls are
 * checked only once the init answer has arrived. share returns null when the plugin only hands the
 * request to WeChat, and the JSON answer when the plugin answers at once.
 */
package com.belsalix.xsdk.wechat_onlyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.belsalix.app.guandan.Script;
import com.belsalix.app.guandan.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** The WeChat share plugin through the script's static calls; the test plays WeChat. */
@RunWith(RobolectricTestRunner.class)
public class WeChatShareTest {
    /**
     * The Robolectric application; its shadow records the activities the plugin starts, and its
     * package manager decides whether WeChat looks installed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Script script;

    @Before
    public void startAsANewProcess() throws Exception {
        script = Script.start();
        // Nulls the static mInstance of both singletons so each getInstance builds a fresh one;
        // without this, init and login state from an earlier test in the same sandbox would carry
        // over.
        for (Class<?> owner : new Class<?>[]{SystemAdapter.class, SDKWrapper.class}) {
            Field field = owner.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** WeChat installed, then the script's init; the app id comes from the app's config. */
    private void init() throws Exception {
        // Installing a package named "com.tencent.mm" is all the test does to make WeChat present;
        // shareAnswersAtOnce deletes it again to get the "not installed" answer.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        SystemAdapter.staticInit();
        // The init answer is not sent during staticInit itself, so nothing is on the channel yet
        // and the answer has to be awaited.
        assertNull(script.last("system"));
        // Waits up to 5000 ms for the first "system" message and expects the exact init JSON with
        // code 0.
        assertEquals("{\"action\":\"init\",\"code\":0,\"msg\":\"初始化成功\"}", script.await("system", 5000));
    }

    private JSONObject share(String json) throws Exception {
        // The count taken before the call tells a new answer from an old one; idling the main
        // looper first runs anything the share posted to it.
        int before = script.count("system");
        SystemAdapter.staticShare(json);
        ShadowLooper.idleMainLooper();
        return script.count("system") == before ? null : new JSONObject(script.last("system"));
    }

    /**
     * Precondition: a share must have started an activity, or intent is null and the first assert
     * throws; type 2 marks a share request (the login test uses 1), and "wx-test" is the app id
     * from the app's config.
     */
    private Intent weChatGets() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        assertEquals(2, intent.getIntExtra("type", 0));
        assertEquals("wx-test", intent.getStringExtra("appId"));
        assertEquals(app.getPackageName(), intent.getStringExtra("package"));
        return intent;
    }

    /**
     * Decodes the byte array WeChat would receive and returns {width, height}, so tests can check
     * how the plugin scaled an image or thumbnail.
     */
    private static int[] size(byte[] image) {
        Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
        return new int[]{bmp.getWidth(), bmp.getHeight()};
    }

    /**
     * Writes a blank ARGB PNG of w by h pixels to the same cache file on every call, so each call
     * replaces the previous image; returns its path for the "image_path" field.
     */
    private String image(int w, int h) throws Exception {
        File file = new File(app.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void initReportsOnceTheSdkIsSetUpAndAtOnceAfter() throws Exception {
        init();
        // A second init after the SDK is set up answers synchronously, so the count is 2 without
        // any await.
        SystemAdapter.staticInit();
        assertEquals(2, script.count("system"));
        assertTrue(SDKWrapper.getInstance().isInited());
    }

    @Test
    public void systemInfoDescribesTheDisplay() throws Exception {
        init();
        JSONObject info = new JSONObject(SystemAdapter.staticGetSystemInfo());
        DisplayMetrics dm = script.activity().getResources().getDisplayMetrics();
        assertEquals("android", info.getString("platform"));
        assertEquals(dm.widthPixels, info.getInt("screenWidth"));
        JSONObject safe = info.getJSONObject("safeArea");
        // The safe area is the display height minus the reported status bar, e.g. 800 - 50 = 750
        // if the bar is 50 px.
        assertEquals(dm.heightPixels - info.getInt("statusBarHeight"), safe.getInt("height"));
    }

    @Test
    public void networkConnectedAndType() throws Exception {
        init();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // An LTE mobile network is expected to map to "4g", Wi-Fi to "wifi", and no active network
        // to "none" and not connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertTrue(SystemAdapter.staticIsNetworkConnected());
        assertEquals("4g", SystemAdapter.staticGetNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", SystemAdapter.staticGetNetworkType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(SystemAdapter.staticIsNetworkConnected());
        assertEquals("none", SystemAdapter.staticGetNetworkType());
    }

    @Test
    public void batteryInfoFromTheSystemsBatteryBroadcast() throws Exception {
        init();
        // A sticky broadcast is needed because the battery state is read from the last
        // ACTION_BATTERY_CHANGED; level 45 of scale 100 gives 45, and the charging status gives
        // isCharging true.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("{\"level\":45,\"isCharging\":true}", SystemAdapter.staticGetBatteryInfo());
    }

    @Test
    public void clipboardGetsTheText() throws Exception {
        init();
        SystemAdapter.staticSetClipboardData("room 42");
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        assertEquals("room 42", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openLinkStartsAView() throws Exception {
        init();
        SystemAdapter.staticOpenLink("https://example.com/rules");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/rules"), view.getData());
    }

    @Test
    public void vibrateShortByTypeAndLong() throws Exception {
        init();
        ShadowVibrator vibrator = shadowOf(app.getSystemService(android.os.Vibrator.class));
        // The vibration length depends on the type: "heavy" is 30 ms, null falls back to 15 ms,
        // and the long vibration is 200 ms.
        SystemAdapter.staticVibrateShort("heavy");
        assertEquals(30, vibrator.getMilliseconds());
        SystemAdapter.staticVibrateShort(null);
        assertEquals(15, vibrator.getMilliseconds());
        SystemAdapter.staticVibrateLong();
        assertEquals(200, vibrator.getMilliseconds());
    }

    @Test
    public void shareOfEachMediaTypeReachesWeChat() throws Exception {
        init();
        String path = image(60, 40);
        // A text share answers nothing at once; WeChat gets the text both as "text" and as
        // "description", and a transaction id starting with "text".
        assertNull(share("{\"scene\":0,\"media_type\":0,\"text\":\"hi\"}"));
        Intent text = weChatGets();
        assertEquals(0, text.getIntExtra("scene", -1));
        assertTrue(text.getStringExtra("transaction").startsWith("text"));
        assertEquals("hi", text.getStringExtra("text"));
        assertEquals("hi", text.getStringExtra("description"));

        // The 60x40 image keeps its width of 60 in imageData, while its thumbnail comes out 100
        // high.
        assertNull(share("{\"scene\":1,\"media_type\":1,\"image_path\":\"" + path + "\"}"));
        Intent image = weChatGets();
        assertEquals(1, image.getIntExtra("scene", -1));
        assertEquals(60, size(image.getByteArrayExtra("imageData"))[0]);
        assertEquals(100, size(image.getByteArrayExtra("thumbData"))[1]);

        // Each row pairs a media_type with the extra that should carry the url: 2 webpage, 3
        // music, 4 video.
        String[][] links = {{"2", "webpageUrl"}, {"3", "musicUrl"}, {"4", "videoUrl"}};
        for (String[] link : links) {
            assertNull(share("{\"scene\":2,\"media_type\":" + link[0] + ",\"url\":\"https://example.com/" + link[0]
                    + "\",\"title\":\"t\",\"text\":\"d\",\"image_path\":\"" + path + "\"}"));
            Intent sent = weChatGets();
            assertEquals(2, sent.getIntExtra("scene", -1));
            assertEquals("https://example.com/" + link[0], sent.getStringExtra(link[1]));
            assertEquals("t", sent.getStringExtra("title"));
            assertEquals("d", sent.getStringExtra("description"));
            // For these link shares the thumbnail made from the same 60x40 image is expected to be
            // 50 wide.
            assertEquals(50, size(sent.getByteArrayExtra("thumbData"))[0]);
        }
    }

    @Test
    public void weChatsAnswersComeBackAsShareResults() throws Exception {
        init();
        // The entry activity is looked up by the app package plus ".wxapi.WXEntryActivity" through
        // the manifest; it must be exported so WeChat can start it, and the class loaded is
        // whatever the manifest names.
        Intent entry = new Intent().setClassName(app, app.getPackageName() + ".wxapi.WXEntryActivity");
        ActivityInfo info = app.getPackageManager().resolveActivity(entry, 0).activityInfo;
        assertTrue(info.exported);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> entryClass = (Class<? extends Activity>) Class.forName(info.name);
        // Each row is {errCode, errStr, expected code, expected msg}: 0 gives success (0), -2
        // gives cancel (2), and any other error gives code 1 with "[errCode]errStr", e.g.
        // "[-1]busy".
        String[][] answers = {{"0", "", "0", "share success"}, {"-2", "", "2", "share cancel"},
                {"-1", "busy", "1", "[-1]busy"}};
        for (String[] answer : answers) {
            Activity activity = Robolectric.buildActivity(entryClass, new Intent(entry).putExtra("type", 2)
                    .putExtra("errCode", Integer.parseInt(answer[0])).putExtra("errStr", answer[1])).setup().get();
            // The entry activity finishes itself after reporting, so it is never left on screen.
            assertTrue(activity.isFinishing());
            assertEquals("{\"action\":\"share\",\"code\":" + answer[2] + ",\"msg\":\"" + answer[3] + "\"}",
                    script.last("system"));
        }
    }

    @Test
    public void aLoginAnswerSignsInWithItsCode() throws Exception {
        init();
        // A type 1 answer is a login: its "code" is expected to sign in SDKWrapper and to become
        // the access token.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("type", 1).putExtra("code", "auth-1"))
                .setup();
        assertTrue(SDKWrapper.getInstance().isLoggedIn());
        assertEquals("auth-1", SDKWrapper.getInstance().getAccessToken());
    }

    @Test
    public void shareAnswersAtOnceWithoutWeChatOrWithBadParams() throws Exception {
        init();
        // Missing "scene", missing "media_type" (only scene given) and an unknown media_type 7 are
        // each answered at once; the first two give code 4.
        JSONObject missing = share("{\"media_type\":0,\"text\":\"hi\"}");
        assertEquals(4, missing.getInt("code"));
        assertEquals(4, share("{\"scene\":0}").getInt("code"));
        assertEquals("不支持的媒体类型", share("{\"scene\":0,\"media_type\":7}").getString("msg"));
        // Without this, Robolectric's BitmapFactory returns a bitmap even for data it cannot read,
        // so the missing file would not fail to load.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        JSONObject noImage = share("{\"scene\":0,\"media_type\":1,\"image_path\":\"/no/such.png\"}");
        assertEquals("{\"action\":\"share\",\"code\":1,\"msg\":\"图片加载失败\"}", noImage.toString());
        shadowOf(app.getPackageManager()).deletePackage("com.tencent.mm");
        assertEquals("{\"action\":\"share\",\"code\":3,\"msg\":\"微信未安装\"}",
                share("{\"scene\":0,\"media_type\":0,\"text\":\"hi\"}").toString());
        // null here proves that none of the failing shares in this test started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void thumbSizeSetsTheImagesThumbnail() throws Exception {
        init();
        // thumb_size is accepted as a string; "30" gives a 30-wide thumbnail for a 30x30 image.
        share("{\"scene\":0,\"media_type\":1,\"thumb_size\":\"30\",\"image_path\":\"" + image(30, 30) + "\"}");
        assertEquals(30, size(weChatGets().getByteArrayExtra("thumbData"))[0]);
    }

    @Test
    public void aSquarePhotoIsSubsampledAsALandscapeOneIs() throws Exception {
        init();
        // A 960x960 photo comes back 480 wide, halved the same way as a landscape photo.
        share("{\"scene\":0,\"media_type\":1,\"image_path\":\"" + image(960, 960) + "\"}");
        assertEquals(480, size(weChatGets().getByteArrayExtra("imageData"))[0]);
    }
}
