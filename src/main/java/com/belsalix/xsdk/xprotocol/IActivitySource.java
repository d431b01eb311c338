package com.belsalix.xsdk.xprotocol;

import android.app.Activity;

/**
 * Activity 来源接口
 *
 * 用于获取目标平台中的 Activity 实例。
 */
public interface IActivitySource {

    /**
     * 获取当前 Activity
     *
     * @return 当前 Activity
     */
    Activity getActivity();
}
