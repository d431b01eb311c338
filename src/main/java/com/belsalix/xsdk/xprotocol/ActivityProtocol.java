package com.belsalix.xsdk.xprotocol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ActivityProtocol - Activity 协议中心
 *
 * <p>管理 {@link Activity} 实例引用 + {@link ILifecycleObserver} 观察者注册/分发。
 * Activity 通过 {@link IActivitySource} 间接持有。</p>
 *
 * <h3>使用方式</h3>
 * <pre>{@code
 * // 1. 注入 Activity 来源
 * ActivityProtocol.getInstance().setActivitySource(new IActivitySource() {
 *     public Activity getActivity() {
 *         return currentActivity;
 *     }
 * });
 *
 * // 2. 注册通用生命周期观察者
 * ActivityProtocol.getInstance().addObserver(new ILifecycleObserver() {
 *     @Override public void onResume() { ... }
 * });
 *
 * // 3. 在 Activity 的对应回调中委托
 * public void onResume() {
 *     super.onResume();
 *     ActivityProtocol.getInstance().dispatchOnResume();
 * }
 * }</pre>
 *
 *
 * @see ILifecycleObserver 通用生命周期协议
 */
public final class ActivityProtocol {

    private static final String TAG = "ActivityProtocol";

    /**
     * Created eagerly when the class is initialised, which makes it thread-safe without locking.
     */
    private static final ActivityProtocol INSTANCE = new ActivityProtocol();

    /** 是否开启调试日志 */
    private volatile boolean mDebug = false;

    /** Activity 来源提供者 */
    private volatile IActivitySource mSource;

    /**
     * 通用观察者列表
     */
    private final List<ILifecycleObserver> mObservers = new CopyOnWriteArrayList<>();

    private ActivityProtocol() {
    }

    /** 获取单例 */
    public static ActivityProtocol getInstance() {
        return INSTANCE;
    }

    // ========================================================================
    // 配置
    // ========================================================================

    public void setDebugMode(boolean debug) {
        // The field is volatile, so a change made on any thread is seen by the next dispatch.
        mDebug = debug;
    }

    /**
     * 设置 Activity 来源提供者
     */
    public void setActivitySource(IActivitySource source) {
        // Passing null clears the source.
        mSource = source;
    }

    /**
     * 获取当前 Activity 实例。
     *
     * @return 当前 Activity，尚未初始化或为空时返回 null
     * @see IActivitySource#getActivity()
     */
    public Activity getActivity() {
        // Returns null until a source is set, or after it is set to null. The source itself may
        // also return null.
        IActivitySource source = mSource;
        if (source == null) {
            return null;
        }
        return source.getActivity();
    }

    // ========================================================================
    // 观察者注册 — 用于通用功能
    // ========================================================================

    /**
     * 注册通用生命周期观察者
     */
    public void addObserver(ILifecycleObserver observer) {
        if (observer == null) {
            return;
        }
        // Duplicates are kept, so an observer added twice is notified twice per dispatch.
        mObservers.add(observer);
    }

    /**
     * 注销通用生命周期观察者
     */
    public void removeObserver(ILifecycleObserver observer) {
        if (observer == null) {
            return;
        }
        // Uses equals() and removes only the first match; an observer added twice needs two
        // removals.
        mObservers.remove(observer);
    }

    // ========================================================================
    // 分发方法 — 按 Activity 生命周期回调名称扩散
    // ========================================================================

    /**
     * 分发 onCreate 生命周期 — 通知所有已注册通用观察者
     */
    public void dispatchOnCreate(Bundle savedInstanceState) {
        if (mDebug) Log.d(TAG, "dispatchOnCreate -> " + mObservers.size() + " observers");
        // Iteration runs over a snapshot of the list, so an observer that adds or removes
        // observers during dispatch gets no ConcurrentModificationException; those changes apply
        // from the next dispatch. Observers are called in registration order.
        for (ILifecycleObserver observer : mObservers) {
            // An exception thrown here ends the loop, so later observers miss this callback.
            observer.onCreate(savedInstanceState);
        }
    }

    /**
     * 分发 onStart 生命周期 — 通知所有已注册通用观察者
     */
    public void dispatchOnStart() {
        if (mDebug) Log.d(TAG, "dispatchOnStart -> " + mObservers.size() + " observers");
        for (ILifecycleObserver observer : mObservers) {
            observer.onStart();
        }
    }

    /**
     * 分发 onRestart 生命周期 — 通知所有已注册通用观察者
     */
    public void dispatchOnRestart() {
        if (mDebug) Log.d(TAG, "dispatchOnRestart -> " + mObservers.size() + " observers");
        for (ILifecycleObserver observer : mObservers) {
            observer.onRestart();
        }
    }

    /**
     * 分发 onResume 生命周期 — 通知所有已注册通用观察者
     */
    public void dispatchOnResume() {
        if (mDebug) Log.d(TAG, "dispatchOnResume -> " + mObservers.size() + " observers");
        for (ILifecycleObserver observer : mObservers) {
            observer.onResume();
        }
    }

    /**
     * 分发 onPause 生命周期 — 通知所有已注册通用观察者
     */
    public void dispatchOnPause() {
        if (mDebug) Log.d(TAG, "dispatchOnPause -> " + mObservers.size() + " observers");
        for (ILifecycleObserver observer : mObservers) {
            observer.onPause();
        }
    }

    /**
     * 分发 onStop 生命周期 — 通知所有已注册通用观察者
     */
    public void dispatchOnStop() {
        if (mDebug) Log.d(TAG, "dispatchOnStop -> " + mObservers.size() + " observers");
        for (ILifecycleObserver observer : mObservers) {
            observer.onStop();
        }
    }

    /**
     * 分发 onDestroy 生命周期 — 通知所有已注册通用观察者
     */
    public void dispatchOnDestroy() {
        if (mDebug) Log.d(TAG, "dispatchOnDestroy -> " + mObservers.size() + " observers");
        for (ILifecycleObserver observer : mObservers) {
            observer.onDestroy();
        }
    }

    /**
     * 分发 onActivityResult 回调 — 通知所有已注册通用观察者
     */
    public void dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDebug) Log.d(TAG, "dispatchOnActivityResult(" + requestCode + "," + resultCode + ") -> " + mObservers.size() + " observers");
        for (ILifecycleObserver observer : mObservers) {
            // data is passed on as received and may be null.
            observer.onActivityResult(requestCode, resultCode, data);
        }
    }
}
