// Stand-in for the Xiaomi game SDK's payment listener (not served here); see MiCommplatform.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
