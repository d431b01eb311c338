package com.belsalix.app.guandan.wxapi;

/** WeChat answers to <package>.wxapi.WXEntryActivity. */
public class WXEntryActivity extends com.belsalix.xsdk.wechat_onlyshare.wxapi.WXEntryBaseActivity {
}
