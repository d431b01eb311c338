/*
 * Bridges the Xiaomi game SDK to the game script. initSDK posts the SDK setup to the main thread
 * and reports through an ILoginCallback. userLogin runs the Xiaomi login, stores the account's uid
 * and session on the singleton, and maps the result through loginResult to the callback's success,
 * cancel or failure. Results for the script go out as JSON events built by the sendToScript forms
 * and dispatched by sendToScriptRaw, which logs instead of throwing. The Kms activity is found by
 * reflection, and developer info is one static table shared by reference.
 */
package com.belsalix.xsdk.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cocos.lib.JsbBridgeWrapper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Static helpers for the Xiaomi plugin plus a singleton that holds init state, login state and the
 * signed-in account.
 */
public class SDKWrapper {
    // JSON字段常量
    public static final String JSON_FIELD_ACTION = "action";
    /**
     * Keys of the JSON sent to the script: action and code always, then msg, or uid and session in
     * the login form.
     */
    public static final String JSON_FIELD_CODE = "code";
    public static final String JSON_FIELD_MSG = "msg";
    public static final String JSON_FIELD_UID = "uid";
    public static final String JSON_FIELD_SESSION = "session";

    // 消息码
    static final int CODE_INIT_SUCCESS = 0;

    // 小米登录返回码
    private static final int MI_LOGIN_SUCCESS = 0;
    /**
     * Codes from the Xiaomi login listener; userLogin maps them onto the codes 2, 4 and 3 that
     * loginResult takes.
     */
    private static final int MI_LOGIN_CANCEL = -12;

    // 登录回调接口
    public interface ILoginCallback {
        /**
         * Gets code 0 from initSDK and code 2 from a login.
         */
        void onSuccessed(int code, String msg);

        void onFailed(int code, String msg);

        /**
         * Unless overridden, a cancel is reported through the failure path.
         */
        default void onCancelled(int code, String msg) {
            onFailed(code, msg);
        }
    }

    /**
     * Bound to the main looper, so posted work always runs on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Returned and replaced by reference, so callers share and can change this very table.
     */
    private static Hashtable<String, String> sDevInfo = new Hashtable<>();

    public static Hashtable<String, String> getDeveloperInfo() {
        return sDevInfo;
    }

    public static void setDeveloperInfo(Hashtable<String, String> info) {
        // A table fetched before this call keeps pointing at the old one.
        sDevInfo = info;
    }

    public static void runOnMainThread(Runnable r) {
        // post always queues, even on the main thread, so r runs later rather than inside this
        // call.
        sHandler.post(r);
    }

    public static void pluginLogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void pluginLogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void pluginLogE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    public static boolean networkReachable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // False when no network is active or the active one is not connected.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Returns null when the Kms class or its method is absent or the call throws. Callers must
     * check for null.
     */
    static Activity getActivity() {
        try {
            Class<?> clazz = Class.forName(CLASS_KMS);
            Method method = clazz.getMethod(METHOD_GET_ACTIVITY);
            // invoke with a null target works only if Kms.getActivity is static; otherwise it
            // throws and null is returned.
            return (Activity) method.invoke(null);
        } catch (Exception e) {
            pluginLogE(LOG_TAG, "getActivity error", e);
            return null;
        }
    }

    public static void sendToScript(String funcName, String action, int code, String msg) {
        try {
            JSONObject jo = new JSONObject();
            jo.put(JSON_FIELD_ACTION, action);
            jo.put(JSON_FIELD_CODE, code);
            // A null message is sent as "" so the script side always gets a string.
            jo.put(JSON_FIELD_MSG, msg != null ? msg : "");
            // For example ("f", "login", 3, null) dispatches event f with
            // {"action":"login","code":3,"msg":""}.
            sendToScriptRaw(funcName, jo.toString());
        } catch (Exception e) {
            pluginLogE(LOG_TAG, "sendToScript error", e);
        }
    }

    /**
     * The login success form: the user id and session go under their own fields instead of a
     * message.
     */
    public static void sendToScript(String funcName, String action, int code, String uid, String session) {
        try {
            JSONObject jo = new JSONObject();
            jo.put(JSON_FIELD_ACTION, action);
            jo.put(JSON_FIELD_CODE, code);
            jo.put(JSON_FIELD_UID, uid != null ? uid : "");
            jo.put(JSON_FIELD_SESSION, session != null ? session : "");
            sendToScriptRaw(funcName, jo.toString());
        } catch (Exception e) {
            pluginLogE(LOG_TAG, "sendToScript error", e);
        }
    }

    static void sendToScriptRaw(String funcName, String jsonStr) {
        try {
            // Failures here are only logged, so callers never see a dispatch error.
            JsbBridgeWrapper.getInstance().dispatchEventToScript(funcName, jsonStr);
            pluginLogD(LOG_TAG, "sendToScriptRaw OK event=" + funcName + " data=" + jsonStr);
        } catch (Exception e) {
            pluginLogE(LOG_TAG, "sendToScriptRaw error event=" + funcName, e);
        }
    }

    /**
     * Null, empty or invalid JSON gives a table rather than null. On a parse error partway
     * through, the keys already read are kept.
     */
    static Hashtable<String, String> parseJsonToHashtable(String json) {
        // A fresh table on every call, so callers may keep and change it.
        Hashtable<String, String> result = new Hashtable<>();
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            JSONObject jo = new JSONObject(json);
            for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                String key = it.next();
                // getString turns numbers into text: {"appId":"a","n":5} gives appId -> a and n ->
                // "5".
                result.put(key, jo.getString(key));
            }
        } catch (Exception e) {
            pluginLogE(LOG_TAG, "parseJsonToHashtable error", e);
        }
        return result;
    }

    /**
     * True when the class has a public method of that name.
     */
    public static boolean isSupportFunction(Class<?> clazz, String functionName) {
        // getMethods also covers public inherited methods, Object's included, and matching is by
        // name only, so overloads are not told apart.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 单例模式
     */
    private static SDKWrapper mInstance = null;

    /**
     * 静态变量
     */
    // The Xiaomi game SDK is not served here (a stand-in takes its place), so its version is not known.
    private static final String SDK_VERSION = "unknown";
    private static final String PLUGIN_VERSION = "3.1.1";
    private static final String PLUGIN_NAME = "xiaomi";
    private static final String LOG_TAG = "Xiaomi.SDKWrapper";
    private static final String METHOD_GET_ACTIVITY = "getActivity";
    private static final String CLASS_KMS = "com.rentatro.bridge.Kms";

    /**
     * 成员变量
     */
    private Activity mActivity;
    /**
     * Stays false until the posted setup has run.
     */
    private boolean mInited = false;
    private boolean mLoggedIn = false;
    private String mUid = "";
    private String mAccessToken = "";
    /**
     * The callback of the latest userLogin; loginResult reports to it.
     */
    private ILoginCallback mLoginCallback;

    /**
     * 处理登录结果并回调
     */
    private void loginResult(int resultCode, String extraData) {
        // With no callback set, the result is ignored and login state is left unchanged.
        if (mLoginCallback == null) {
            return;
        }
        //登录成功回调
        if (resultCode == 2) {
            mLoggedIn = true;
            // The code passed on is always 2 and the message is fixed, whatever extraData holds.
            mLoginCallback.onSuccessed(2, "登录成功");
            logD("login success");
        }
        //登录取消回调
        else if (resultCode == 4) {
            // Cancel and failure clear mLoggedIn directly, not through setLoggedIn, so a uid and
            // session from an earlier login stay readable.
            mLoggedIn = false;
            mLoginCallback.onCancelled(resultCode, extraData);
            logD("login cancel:" + extraData);
        }
        //登录失败回调
        else {
            mLoggedIn = false;
            mLoginCallback.onFailed(resultCode, extraData);
            logD("login fail:" + extraData);
        }
    }

    /**
     * 成员函数
     */
    public static SDKWrapper getInstance() {
        // Created on first call and reused afterwards.
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    /**
     * Always returns true at once. The real setup runs later on the main thread, and the listener
     * is called from there.
     */
    public boolean initSDK(Activity activity, Hashtable<String, String> params, Object config, ILoginCallback listener) {
        if (mInited) {
            // When already set up, the listener runs at once on the caller's thread, not on the
            // main thread.
            listener.onSuccessed(CODE_INIT_SUCCESS, "已经初始化");
            return true;
        }

        // Stored for the posted setup, which reads it when it runs; two calls before then both
        // post a setup, and both use the later activity.
        mActivity = activity;
        this.mInited = false;
        // 在主线程初始化SDK
        SDKWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // 第一步：解析必要字段
                MiAppInfo appInfo = new MiAppInfo();
                // A missing appId or appKey gives null to MiAppInfo; params itself must not be
                // null.
                appInfo.setAppId(params.get("appId"));
                appInfo.setAppKey(params.get("appKey"));
                // 第二步：初始化小米SDK
                MiCommplatform.Init(mActivity, appInfo);
                // Set before the listener runs, so the callback already sees isInited() as true.
                mInited = true;
                // 第三步：回调成功
                listener.onSuccessed(CODE_INIT_SUCCESS, "初始化成功");
            }
        });
        return true;
    }

    public boolean isInited() {
        return mInited;
    }

    /** Logged out, the account's uid and session go too. */
    public void setLoggedIn(boolean loggedIn) {
        this.mLoggedIn = loggedIn;
        if (!loggedIn) {
            mUid = "";
            mAccessToken = "";
        }
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Xiaomi login: code 0 keeps the account's uid and session and reports success (2), -12
     * reports a cancel (4), any other code a failure (3).
     */
    public void userLogin(Activity activity, ILoginCallback callback) {
        // Replaces any earlier callback, so a login still pending reports to this newer one.
        mLoginCallback = callback;
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo account) {
                if (code == MI_LOGIN_SUCCESS) {
                    // Uid and session are stored before loginResult, so the success callback can
                    // already read them through getUserId and getAccessToken.
                    mUid = String.valueOf(account.getUid());
                    mAccessToken = account.getSessionId();
                    loginResult(2, "登录成功");
                } else if (code == MI_LOGIN_CANCEL) {
                    loginResult(4, "登录取消");
                } else {
                    // For example, code 5 becomes loginResult(3, "登录失败：5") and then onFailed(3,
                    // that message); code -12 becomes onCancelled(4, ...), which by default also
                    // ends in onFailed.
                    loginResult(3, "登录失败：" + code);
                }
            }
        });
    }

    public String getUserId() {
        return mUid != null ? mUid : "";
    }

    public String getAccessToken() {
        // If the SDK handed over a null session, an empty string is returned instead.
        return mAccessToken != null ? mAccessToken : "";
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public String getPluginName() {
        return PLUGIN_NAME;
    }

    /**
     * 日志方法
     */
    protected void logD(String msg) {
        // Protected so subclasses log under the same tag.
        pluginLogD(LOG_TAG, msg);
    }
}
