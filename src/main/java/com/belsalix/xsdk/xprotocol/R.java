package com.belsalix.xsdk.xprotocol;

/**
 * 空 R 类占位
 */
public final class R {
    private R() {
    }
}
