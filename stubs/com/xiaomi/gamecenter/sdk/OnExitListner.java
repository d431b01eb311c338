// Stand-in for the Xiaomi game SDK's exit-dialog listener (not served here; the name is spelled as its
// callers spell it); see MiCommplatform.
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
