package com.belsalix.xsdk.sentry;

public final class R {
    private R() {
    }
}
