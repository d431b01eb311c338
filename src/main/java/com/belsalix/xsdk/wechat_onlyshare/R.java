package com.belsalix.xsdk.wechat_onlyshare;

public final class R {
    private R() {
    }
}
