/*
 * Fans the app's lifecycle out to classes listed in assets/config/appStatic.json under
 * kms.Applications. attachBaseContext parses the config into an ordered set of "package.name"
 * class names, then calls each listed class's static attachBaseContext(Context) by reflection.
 * onCreate reuses that set and calls each class's static onCreate(Application). Missing classes or
 * methods are skipped, and exceptions thrown by the called methods are logged, except Errors,
 * which are rethrown. The other lifecycle overrides only call super.
 */
package com.rentatro.bridge;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * 单一 Application 分发器：解析 assets/config/appStatic.json 的 kms.Applications，
 * 将 attachBaseContext / onCreate 分发给所有已声明的类。
 *
 * 配置格式：
 * {
 *   "kms": {
 *     "Applications": {
 *       "KMS_001_KmsBridgeSDK_KMSApplication": {
 *         "package": "com.rentatro.bridge.sdk",
 *         "name": "KMSApplication"
 *       }
 *     }
 *   }
 * }
 */
public class KMSApplication extends Application {

    /**
     * Duplicate "package.name" strings collapse into one entry, so each class gets a given
     * callback at most once, in insertion order.
     */
    private LinkedHashSet<String> registeredClasses;

    private static final String TAG = "KMSApplication";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Parsing must run before dispatch; parseConfig never returns null, so onCreate normally
        // reuses this set.
        registeredClasses = parseConfig();
        dispatchLifecycle(base, "attachBaseContext", Context.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (registeredClasses == null) {
            registeredClasses = parseConfig();
        }
        // getDeclaredMethod matches parameter types exactly, so a class declaring
        // onCreate(Context) instead of onCreate(Application) is not found and is skipped.
        dispatchLifecycle(this, "onCreate", Application.class);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * 解析 assets/config/appStatic.json 中 kms.Applications 的所有包名和类名，
     * 返回按声明顺序的去重集合
     */
    private LinkedHashSet<String> parseConfig() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        try (InputStream is = getAssets().open("config/appStatic.json")) {
            // The buffer is sized once from available(); the loop stops at that size or at end of
            // stream, so only that many bytes are decoded.
            int available = is.available();
            byte[] buffer = new byte[available];
            int read = 0;
            while (read < available) {
                int n = is.read(buffer, read, available - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            String content = new String(buffer, StandardCharsets.UTF_8);

            JSONObject root = new JSONObject(content);
            JSONObject kms = root.optJSONObject("kms");
            if (kms == null) {
                return result;
            }
            JSONObject apps = kms.optJSONObject("Applications");
            if (apps == null) {
                return result;
            }

            // A missing "package" or "name" throws into the catch below, so entries added earlier
            // are kept and later ones are dropped. For example, if A parses and then B lacks
            // "name", the result holds only A.
            Iterator<String> keys = apps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = apps.getJSONObject(key);
                String pkg = entry.getString("package");
                String name = entry.getString("name");
                result.add(pkg + "." + name);
            }
        } catch (Exception e) {
            // A missing file or malformed JSON yields an empty or partial set rather than failing
            // startup.
            Log.e(TAG, "Failed to parse appStatic.json", e);
        }
        return result;
    }

    /**
     * 通过反射调用所有已注册类中指定的静态生命周期方法
     */
    private void dispatchLifecycle(Object ctx, String methodName, Class<?>... paramTypes) {
        if (registeredClasses == null) {
            return;
        }
        for (String className : registeredClasses) {
            try {
                Class<?> clazz = Class.forName(className);
                Method method = clazz.getDeclaredMethod(methodName, paramTypes);
                // The null receiver means the target method must be static.
                method.invoke(null, ctx);
            } catch (ClassNotFoundException e) {
                // 类不存在，跳过
            } catch (NoSuchMethodException e) {
                // 未定义该生命周期方法，跳过
            } catch (InvocationTargetException e) {
                // 被调用的生命周期方法抛出了异常，拆包得到原始异常
                Throwable cause = e.getCause();
                // A rethrown Error stops dispatch to the remaining classes, while other exceptions
                // are logged and the loop continues.
                if (cause instanceof Error) {
                    // Error 直接上抛
                    throw (Error) cause;
                }
                Log.e(TAG, "SDK " + className + "." + methodName + " failed", cause);
            } catch (IllegalAccessException e) {
                // 方法存在但不可访问（例如非 public）
                Log.e(TAG, "Method " + className + "." + methodName + " not accessible", e);
            }
        }
    }
}
