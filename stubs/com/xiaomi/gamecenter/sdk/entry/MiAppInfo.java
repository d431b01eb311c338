// Stand-in for the Xiaomi game SDK's app info (not served here): the app id and key handed to Init.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
    private String appId;
    private String appKey;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String toString() {
        return "appId=" + appId + " appKey=" + appKey;
    }
}
