/*
 * Connects script calls from the Cocos layer to the Sentry SDK through static methods. staticInit
 * runs first. It gets the Activity from a static method on a class found by name, reads the DSN
 * and optional env, channel and spm from JSON, and initializes Sentry. It then tags the global
 * scope, starts a session and sends the script a "crash" event with code 0 on success or 1 on
 * failure. The other methods set the user and tags, add breadcrumbs and report exceptions,
 * messages and events; they call Sentry directly and never check isInited.
 */
package com.belsalix.xsdk.sentry;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cocos.lib.JsbBridge;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.Message;
import io.sentry.protocol.User;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sentry 适配器 - 提供 Sentry 崩溃上报和事件日志功能
 *
 * 支持的功能：
 * - Sentry 初始化
 * - 用户信息设置
 * - 错误和消息上报
 * - 事件和面包屑日志
 *
 */
public class CrashAdapter {

    private static final String LOG_TAG = "Sentry.CrashAdapter";

    /**
     * Returned by staticGetSDKVersion: the version name of the Sentry Android library the app links.
     */
    private static final String SDK_VERSION = io.sentry.android.core.BuildConfig.VERSION_NAME;

    /**
     * Fixed version of this adapter, returned by staticGetPluginVersion; SDK_VERSION comes from
     * the linked Sentry library instead.
     */
    private static final String PLUGIN_VERSION = "3.1.1";


    /**
     * Found by name at runtime, so when the class or its method is absent staticInit just gets no
     * Activity and reports failure.
     */
    private static final String CLASS_KMS = "com.rentatro.bridge.Kms";

    private static final String METHOD_GET_ACTIVITY = "getActivity";

    /**
     * Set only at the end of a fully successful staticInit and never cleared; after a failed
     * attempt it stays false so the script can try again.
     */
    private static boolean isInited = false;

    private static final String EVENT_CRASH = "crash";
    private static final String ACTION_INIT = "init";

    private static final int CODE_INIT_SUCCESS = 0;
    private static final int CODE_INIT_FAIL = 1;

    /**
     * The payload looks like {"action":"init","code":0}. A JSONException while building it is only
     * logged, so the script then receives nothing.
     */
    private static void sendInitResult(int code) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", ACTION_INIT);
            data.put("code", code);
            JsbBridge.sendToScript(EVENT_CRASH, data.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "发送初始化结果失败", e);
        }
    }



    /**
     * 静态方法：初始化 Sentry
     * 参数格式：JSON {"dsn": "...", "env": "...", "channel": "...", "spm": "..."}
     */
    public static void staticInit(String params) {
        // 防止重复初始化
        if (isInited) {
            // A repeated call still answers with success, so a second caller also gets a result.
            sendInitResult(CODE_INIT_SUCCESS);
            return;
        }

        Activity activity = null;
        try {
            Class<?> kmsClass = Class.forName(CLASS_KMS);
            Method getActivityMethod = kmsClass.getMethod(METHOD_GET_ACTIVITY);
            // invoke(null) calls the method as a static method; any reflection error leaves
            // activity null, and the check below handles that.
            activity = (Activity) getActivityMethod.invoke(null);
        } catch (Exception e) {
            // 忽略
        }

        if (activity == null) {
            Log.e(LOG_TAG, "Activity 为空，无法初始化");
            sendInitResult(CODE_INIT_FAIL);
            return;
        }

        try {
            // Malformed params throw JSONException here, and the outer catch turns it into a
            // failure result.
            JSONObject jsonObject = new JSONObject(params);
            String dsn = jsonObject.optString("dsn", "");

            if (dsn.isEmpty()) {
                Log.e(LOG_TAG, "SentryDSN 为空");
                sendInitResult(CODE_INIT_FAIL);
                return;
            }

            String env = jsonObject.optString("env", "production");
            SentryAndroid.init(activity, options -> {
                options.setDsn(dsn);
                // A sample rate of 1.0 keeps every error event, and the session tracking interval
                // is 6000 ms.
                options.setSampleRate(1.0);
                options.setSessionTrackingIntervalMillis(6000);
                // 忽略 debug 等级的事件
                options.setBeforeSend((event, hint) -> {
                    // Drops every event at DEBUG level, so an event that staticSendEvent builds
                    // with level "debug" is never sent.
                    if (SentryLevel.DEBUG.equals(event.getLevel())) {
                        return null;
                    }
                    return event;
                });
                options.setEnvironment(env);
            });

            // The country comes from the default locale, for example "CN" for zh_CN, and becomes
            // "UNKNOWN" when the locale has no country.
            String country = Locale.getDefault().getCountry();
            if (country == null || country.isEmpty()) {
                country = "UNKNOWN";
            }
            String paramChannel = jsonObject.optString("channel", "");
            String paramSpm = jsonObject.optString("spm", "");
            try {
                ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // Values passed in params take priority. The APP_CHANNEL and APP_SPM manifest
                    // metadata only fill a field that is still empty, and a missing key leaves it
                    // empty, so no tag is set.
                    if (paramChannel.isEmpty()) {
                        String metaChannel = appInfo.metaData.getString("APP_CHANNEL");
                        if (metaChannel != null) {
                            paramChannel = metaChannel;
                        }
                    }
                    if (paramSpm.isEmpty()) {
                        String metaSpm = appInfo.metaData.getString("APP_SPM");
                        if (metaSpm != null) {
                            paramSpm = metaSpm;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "获取应用信息失败", e);
            }
            // Lambdas can capture only effectively final locals, so these copies of the reassigned
            // variables are needed.
            final String finalChannel = paramChannel;
            final String finalSpm = paramSpm;
            final String finalCountry = country;
            // 配置全局作用域
            Sentry.configureScope(scope -> {
                // 设置 country 标签
                scope.setTag("country", finalCountry);
                // 设置渠道标签
                if (!finalChannel.isEmpty()) {
                    scope.setTag("app.channel", finalChannel);
                }
                // 设置 spm 标签
                if (!finalSpm.isEmpty()) {
                    scope.setTag("app.spm", finalSpm);
                }
            });

            // 启动会话跟踪
            Sentry.startSession();

            // Set only after the session starts; an exception anywhere above skips it and reports
            // failure.
            isInited = true;
            sendInitResult(CODE_INIT_SUCCESS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "初始化失败", e);
            sendInitResult(CODE_INIT_FAIL);
        }
    }

    /**
     * 静态方法：获取插件版本（直接返回，无需调用原生方法）
     */
    public static String staticGetPluginVersion() {
        return PLUGIN_VERSION;
    }

    /**
     * 静态方法：获取 SDK 版本
     */
    public static String staticGetSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * 静态方法：设置用户标识符
     */
    public static void staticSetUserIdentifier(String userId) {
        // Replaces the whole user, so the email, username and custom data from an earlier
        // staticSetUserInfo are lost.
        User user = new User();
        user.setId(userId);
        Sentry.setUser(user);
    }

    /**
     * 静态方法：设置用户信息
     * 参数格式：JSON {"id": "...", "email": "...", "username": "...", "ip_address": "...", ...}
     */
    public static void staticSetUserInfo(String params) {
        // Known keys fill the matching user fields, and every other key goes into custom data as a
        // string: {"id":"42","vip":3} gives id "42" and data {"vip":"3"}. The previous user is
        // replaced. Malformed JSON is logged and leaves the user as it was.
        try {
            JSONObject jsonObject = new JSONObject(params);
            User user = new User();

            HashMap<String, String> extraData = new HashMap<>();

            // 解析基础字段
            if (jsonObject.has("id")) {
                user.setId(jsonObject.optString("id"));
            }
            if (jsonObject.has("email")) {
                user.setEmail(jsonObject.optString("email"));
            }
            if (jsonObject.has("username")) {
                user.setUsername(jsonObject.optString("username"));
            }
            if (jsonObject.has("ip_address")) {
                user.setIpAddress(jsonObject.optString("ip_address"));
            }

            // 解析额外字段作为自定义数据
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("id") && !key.equals("email") && !key.equals("username") && !key.equals("ip_address")) {
                    extraData.put(key, jsonObject.optString(key));
                }
            }

            if (!extraData.isEmpty()) {
                user.setData(extraData);
            }

            Sentry.setUser(user);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "设置用户信息失败", e);
        }
    }

    /**
     * 静态方法：设置标签
     * 参数格式：JSON {"key1": "value1", "key2": "value2", ...}
     */
    public static void staticSetTags(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.optString(key);
                // optString turns non-string values into text, and empty values are skipped:
                // {"vip":1,"note":""} sets only vip=1 on the global scope.
                if (value != null && !value.isEmpty()) {
                    Sentry.setTag(key, value);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "设置标签失败", e);
        }
    }

    /**
     * 静态方法：添加面包屑
     */
    public static void staticAddBreadcrumb(String message, String category, String level) {
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setMessage(message);
        breadcrumb.setCategory(category);
        breadcrumb.setLevel(getLevel(level));
        Sentry.addBreadcrumb(breadcrumb);
    }

    /**
     * 静态方法：上报异常
     */
    public static void staticReportException(String errMsg, String stack) {
        // The fingerprint holds only the message, so reports with the same errMsg group into one
        // issue whatever their stacks. The script's stack is attached as the stack_trace extra
        // because the Exception created here carries only this Java method's stack.
        Sentry.captureException(new Exception(errMsg), scope -> {
            scope.setFingerprint(Arrays.asList(
                    "report_exception",
                    errMsg
            ));
            if (stack != null && !stack.isEmpty()) {
                scope.setExtra("stack_trace", stack);
            }
        });
    }

    /**
     * 静态方法：上报消息
     */
    public static void staticReportMessage(String message) {
        Sentry.captureMessage(message);
    }

    /**
     * 静态方法：发送事件到 Sentry
     * 参数：eventId 事件消息，level 等级，extraString extra 的 JSON 字符串，tagString tags 的 JSON 字符串
     */
    public static void staticSendEvent(String eventId, String level, String extraString, String tagString) {
        try {
            // Extras keep their JSON value types, such as numbers, booleans and nested objects,
            // while tags become strings. Malformed JSON in either one drops the whole event with a
            // log line.
            SentryEvent event = new SentryEvent();
            event.setLevel(getLevel(level));
            Message message = new Message();
            message.setMessage(eventId);
            event.setMessage(message);

            // 设置 extra 字段（JSON字符串 -> Map<String, Object>）
            if (extraString != null && !extraString.isEmpty()) {
                JSONObject extraJson = new JSONObject(extraString);
                Map<String, Object> extras = new HashMap<>();
                Iterator<String> keys = extraJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    extras.put(key, extraJson.get(key));
                }
                if (!extras.isEmpty()) {
                    event.setExtras(extras);
                }
            }

            // 设置 tags 字段（JSON字符串 -> Map<String, String>）
            Map<String, String> tagMap = new HashMap<>();
            if (tagString != null && !tagString.isEmpty()) {
                JSONObject tagJson = new JSONObject(tagString);
                Iterator<String> keys = tagJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    tagMap.put(key, tagJson.optString(key));
                }
            }
            if (!tagMap.isEmpty()) {
                event.setTags(tagMap);
            }


            // 设置 fingerprint 实现 Sentry 服务端的聚合，有 error.code 标签时拼接到 eventId 后
            String errorCode = tagMap.containsKey("error.code") ? tagMap.get("error.code") : "";
            if (errorCode == null || errorCode.isEmpty()) {
                errorCode = eventId;
            } else {
                errorCode = eventId + "_" + errorCode;
            }

            // For example, eventId "login_fail" with the tag error.code "E42" gives the
            // fingerprint ["report_event","login_fail_E42"]. Without that tag, or with it empty,
            // the second part is just "login_fail".
            event.setFingerprints(Arrays.asList(
                    "report_event",
                    errorCode
            ));

            Sentry.captureEvent(event);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "发送事件失败", e);
        }
    }

    /**
     * Matching ignores case, so "WARN" and "warning" both give WARNING; null or any unknown name
     * falls back to INFO.
     */
    private static SentryLevel getLevel(String level) {
        if (level == null) {
            return SentryLevel.INFO;
        }
        switch (level.toLowerCase()) {
            case "debug":
                return SentryLevel.DEBUG;
            case "warn":
            case "warning":
                return SentryLevel.WARNING;
            case "error":
                return SentryLevel.ERROR;
            case "fatal":
                return SentryLevel.FATAL;
            default:
                return SentryLevel.INFO;
        }
    }
}
