package com.belsalix.cocos;

public final class R {
    private R() {
    }
}
