package com.belsalix.xsdk.xprotocol;

import android.content.Intent;
import android.os.Bundle;

/**
 * ILifecycleObserver -- 通用 Activity 生命周期协议
 *
 * <p>所有回调均有 {@code default} 空实现，只需重写需要的方法即可。</p>
 *
 * @see ActivityProtocol 生命周期协议中心
 */
public interface ILifecycleObserver {

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    default void onCreate(Bundle savedInstanceState) {
    }

    /**
     * @see android.app.Activity#onStart()
     */
    default void onStart() {
    }

    /**
     * @see android.app.Activity#onRestart()
     */
    default void onRestart() {
    }

    /**
     * @see android.app.Activity#onResume()
     */
    default void onResume() {
    }

    /**
     * @see android.app.Activity#onPause()
     */
    default void onPause() {
    }

    /**
     * @see android.app.Activity#onStop()
     */
    default void onStop() {
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    default void onDestroy() {
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
