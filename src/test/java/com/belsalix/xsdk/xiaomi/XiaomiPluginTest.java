/*
 * Calls the Xiaomi plugin's UserAdapter, IAPAdapter and SystemAdapter statics and checks the
 * answers the script receives. MiCommplatform is driven through setLoginAnswer and setPayAnswer,
 * and its calls are read back from its "MiCommplatform" log tag. Every test starts with
 * newProcess, so no init, login or preset answer carries over from an earlier test. Answers land
 * in s.received as {channel, json} pairs. answer idles the main looper and takes the latest pair
 * with the wanted action, and pay clears the list first so that only the answer to its own call
 * can match.
 */
package com.belsalix.xsdk.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.belsalix.app.guandan.Script;
import com.rentatro.bridge.Kms;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;

/** The script's static calls on the Xiaomi plugin, each test in a new process. */
@RunWith(RobolectricTestRunner.class)
public class XiaomiPluginTest {
    /**
     * The log line after init echoes these values back as "Init appId=2882303761 appKey=5123".
     */
    private static final String CONFIG = "{\"appId\":\"2882303761\",\"appKey\":\"5123\"}";
    /**
     * Minimal order: the pay test's log shows product_id becoming cpOrderId=gold and pay_fee
     * becoming amount=6, with no productCode and count 0.
     */
    private static final String ORDER = "{\"product_id\":\"gold\",\"pay_fee\":\"6\"}";

    /** The app started as in a new process: the plugin's and the SDK's statics fresh too. */
    private static Script newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{SDKWrapper.class, UserAdapter.class, IAPAdapter.class,
                SystemAdapter.class, MiCommplatform.class}) {
            // MiCommplatform keeps its singleton in "instance", while the plugin classes use
            // "mInstance".
            Field f = c.getDeclaredField(c == MiCommplatform.class ? "instance" : "mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Replaces the developer info with an empty table, so no app id or key from an earlier
        // init is left behind.
        SDKWrapper.setDeveloperInfo(new Hashtable<>());
        return Script.start();
    }

    /** Runs the main looper, then the latest message on that channel with that action. */
    private static JSONObject answer(Script s, String channel, String action) throws Exception {
        ShadowLooper.idleMainLooper();
        // Walks backward so the newest match wins; every message must be JSON with an "action"
        // key, or getString throws.
        for (int i = s.received.size() - 1; i >= 0; i--) {
            String[] r = s.received.get(i);
            if (r[0].equals(channel) && new JSONObject(r[1]).getString("action").equals(action)) {
                return new JSONObject(r[1]);
            }
        }
        throw new AssertionError("no " + channel + " " + action);
    }

    private static void assertAnswer(JSONObject a, int code, String msg) throws Exception {
        // The whole answer is the failure message, so a wrong code shows what came back.
        assertEquals(a.toString(), code, a.getInt("code"));
        assertEquals(msg, a.getString("msg"));
    }

    /** Pays and checks the pay answer it gets (earlier messages dropped first). */
    private static void pay(Script s, String order, int code, String msg) throws Exception {
        // Clearing first means answer can only find the answer to this pay call.
        synchronized (s.received) {
            s.received.clear();
        }
        IAPAdapter.staticPay(order);
        assertAnswer(answer(s, "pay", "pay"), code, msg);
    }

    /** What the SDK stand-in last logged: its init or the order it was asked to charge. */
    private static String lastSdkCall() {
        // Returns the newest line logged under the tag; with nothing logged, get(-1) throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MiCommplatform");
        return logs.get(logs.size() - 1).msg;
    }

    private static ConnectivityManager connectivity(Script s) {
        return (ConnectivityManager) s.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void userInitLoginLogoutLoginIdTokenAndExit() throws Exception {
        Script s = newProcess();
        UserAdapter.staticInit(CONFIG);
        assertAnswer(answer(s, "user", "init"), 0, "初始化成功");
        assertEquals("Init appId=2882303761 appKey=5123", lastSdkCall());

        UserAdapter.staticLogin();
        // A successful login answers code 2, and its uid and session match the getters and are
        // never empty.
        JSONObject login = answer(s, "user", "login");
        assertEquals(2, login.getInt("code"));
        assertEquals(UserAdapter.staticGetUserId(), login.getString("uid"));
        assertEquals(UserAdapter.staticGetAccessToken(), login.getString("session"));
        assertFalse(login.getString("uid").isEmpty() || login.getString("session").isEmpty());

        // After logout the getters give empty strings, not null.
        UserAdapter.staticLogout();
        assertFalse(SDKWrapper.getInstance().isLoggedIn());
        assertEquals("", UserAdapter.staticGetUserId());
        assertEquals("", UserAdapter.staticGetAccessToken());
        UserAdapter.staticLogin();
        JSONObject again = answer(s, "user", "login");
        assertEquals(2, again.getInt("code"));
        // Logging in again yields a new session.
        assertNotEquals(login.getString("session"), again.getString("session"));
        assertTrue(SDKWrapper.getInstance().isLoggedIn());

        UserAdapter.staticExit();
        assertAnswer(answer(s, "user", "exit"), 5, "退出确认");
    }

    @Test
    public void payInitThenPaySignsInAndGivesTheSdkAnswer() throws Exception {
        Script s = newProcess();
        IAPAdapter.staticInit(CONFIG);
        assertAnswer(answer(s, "pay", "init"), 0, "初始化成功");
        assertTrue(IAPAdapter.staticCanPay());

        // With no pay answer set, paying fails with code 3. The pay call signs in on its own, and
        // with no user info in the order the uid is passed as cpUserInfo.
        pay(s, ORDER, 3, "支付失败");
        String uid = UserAdapter.staticGetUserId();
        assertTrue(SDKWrapper.getInstance().isLoggedIn());
        assertEquals("miUniPay cpOrderId=gold cpUserInfo=" + uid + " productCode=null count=0 amount=6", lastSdkCall());

        MiCommplatform.getInstance().setPayAnswer(0);
        pay(s, ORDER, 2, "支付成功");
    }

    @Test
    public void systemInitInfoNetworkBatteryClipboardLinkVibrate() throws Exception {
        Script s = newProcess();
        // With Kms.activity null, SystemAdapter.staticInit posts nothing. Once it is set again,
        // init answers, so init needs that activity.
        Field activity = Kms.class.getDeclaredField("activity");
        activity.setAccessible(true);
        activity.set(null, null);
        SystemAdapter.staticInit();
        ShadowLooper.idleMainLooper();
        assertEquals(0, s.count("system"));
        activity.set(null, s.activity());
        SystemAdapter.staticInit();
        assertAnswer(answer(s, "system", "init"), 0, "初始化成功");

        JSONObject info = new JSONObject(SystemAdapter.staticGetSystemInfo());
        DisplayMetrics dm = s.activity().getResources().getDisplayMetrics();
        assertEquals("android", info.getString("platform"));
        assertEquals(dm.widthPixels, info.getInt("screenWidth"));
        int bar = info.getInt("statusBarHeight");
        assertTrue(bar > 0);
        assertEquals(dm.heightPixels - bar, info.getJSONObject("safeArea").getInt("height"));

        shadowOf(connectivity(s)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertTrue(SystemAdapter.staticIsNetworkConnected());
        assertEquals("4g", SystemAdapter.staticGetNetworkType());

        s.activity().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("{\"level\":45,\"isCharging\":true}", SystemAdapter.staticGetBatteryInfo());

        SystemAdapter.staticSetClipboardData("copied");
        ClipboardManager cm = (ClipboardManager) s.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", cm.getPrimaryClip().getItemAt(0).getText().toString());

        SystemAdapter.staticOpenLink("http://127.0.0.1/page");
        Intent link = shadowOf(s.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/page", link.getDataString());

        SystemAdapter.staticVibrateShort("heavy");
        assertEquals(30, shadowOf((Vibrator) s.activity().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void payBeforeInitMissingPriceAndNetworkDown() throws Exception {
        Script s = newProcess();
        // Paying before any init answers with the init failure (code 1), yet the same call also
        // produces a pay init answer with code 0.
        pay(s, ORDER, 1, "初始化失败");
        assertAnswer(answer(s, "pay", "init"), 0, "初始化成功");

        // Without a fee the pay is answered with code 3 and the pay-exception message.
        pay(s, "{\"product_id\":\"gold\"}", 3, "支付异常");

        // System init comes first so the network check can run; with no active network, pay
        // answers code 5.
        SystemAdapter.staticInit();
        shadowOf(connectivity(s)).setActiveNetworkInfo(null);
        pay(s, ORDER, 5, "网络不可用");
        assertFalse(SystemAdapter.staticIsNetworkConnected());
        assertEquals("none", SystemAdapter.staticGetNetworkType());
    }

    @Test
    public void payModesAndFeeAndCountFallbacks() throws Exception {
        Script s = newProcess();
        IAPAdapter.staticInit(CONFIG);
        answer(s, "pay", "init");
        // With payCodeNoRepeated and capitalised keys, the count is forced to 1 and the amount to
        // 0 despite PayFee 6, while CpUserInfo "u" is kept.
        pay(s, "{\"PayMode\":\"payCodeNoRepeated\",\"CpOrderId\":\"o1\",\"ProductCode\":\"p1\","
                + "\"ProductCount\":\"3\",\"CpUserInfo\":\"u\",\"PayFee\":\"6\"}", 3, "支付失败");
        assertEquals("miUniPay cpOrderId=o1 cpUserInfo=u productCode=p1 count=1 amount=0", lastSdkCall());
        // With payCodeRepeated and snake_case keys, count 3 is kept, the amount is 0 and
        // cp_user_info is not taken (null).
        pay(s, "{\"pay_mode\":\"payCodeRepeated\",\"cp_order_id\":\"o2\",\"product_code\":\"p2\","
                + "\"product_count\":\"3\",\"cp_user_info\":\"u\",\"pay_fee\":\"6\"}", 3, "支付失败");
        assertEquals("miUniPay cpOrderId=o2 cpUserInfo=null productCode=p2 count=3 amount=0", lastSdkCall());

        String uid = UserAdapter.staticGetUserId();
        pay(s, "{\"PayMode\":\"payCodeNoRepeated\",\"CpOrderId\":\"o5\",\"ProductCode\":\"p5\"}", 3, "支付失败");
        assertEquals("miUniPay cpOrderId=o5 cpUserInfo=" + uid + " productCode=p5 count=1 amount=0", lastSdkCall());
        // With no pay mode, the amount is price times count (6 × 3 = 18), the count goes as 0 and
        // productCode as null; an empty count leaves just the price, 6.
        pay(s, "{\"CpOrderId\":\"o3\",\"product_price\":\"6\",\"ProductCount\":\"3\"}", 3, "支付失败");
        assertEquals("miUniPay cpOrderId=o3 cpUserInfo=" + uid + " productCode=null count=0 amount=18", lastSdkCall());
        pay(s, "{\"CpOrderId\":\"o4\",\"product_price\":\"6\",\"ProductCount\":\"\"}", 3, "支付失败");
        assertEquals("miUniPay cpOrderId=o4 cpUserInfo=" + uid + " productCode=null count=0 amount=6", lastSdkCall());
    }

    @Test
    public void loginCancelAndFailureAndPayResultCodes() throws Exception {
        Script s = newProcess();
        MiCommplatform mi = MiCommplatform.getInstance();
        // Login answer -12 is a cancel (code 4); a pay needing that login gives the same cancel.
        mi.setLoginAnswer(-12);
        UserAdapter.staticLogin();
        assertAnswer(answer(s, "user", "login"), 4, "登录取消");
        IAPAdapter.staticInit(CONFIG);
        pay(s, ORDER, 4, "登录取消");

        // -102 is a login failure whose code shows in the login message but not in the pay one,
        // and the user stays logged out.
        mi.setLoginAnswer(-102);
        UserAdapter.staticLogin();
        assertAnswer(answer(s, "user", "login"), 3, "登录失败：-102");
        pay(s, ORDER, 3, "登录失败");
        assertFalse(SDKWrapper.getInstance().isLoggedIn());

        mi.setLoginAnswer(0);
        // Each row is {SDK pay code, expected code, expected msg}: -18004 cancel (4), -18006
        // repeated operation (3), and any other code is unknown (3).
        Object[][] answers = {{-18004, 4, "支付取消"}, {-18006, 3, "支付错误：重复操作"}, {-1, 3, "支付失败：未知错误"}};
        for (Object[] a : answers) {
            mi.setPayAnswer((int) a[0]);
            pay(s, ORDER, (int) a[1], (String) a[2]);
        }
    }
}
