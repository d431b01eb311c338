/*
 * Starts the app's launcher activity and passes every lifecycle step and activity result to the
 * ActivityProtocol singleton, whose observers act on them. onCreate first gives ActivityProtocol a
 * supplier for this activity. It then loads the WeChat developer info from the bundled config and
 * starts Kms, and only after that dispatches onCreate. onDestroy dispatches before Kms.destroy,
 * and the back key goes to Kms instead of the default handling.
 */
package com.belsalix.app.guandan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belsalix.xsdk.wechat_onlyshare.SDKWrapper;
import com.belsalix.xsdk.xprotocol.ActivityProtocol;
import com.rentatro.bridge.Kms;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The launcher activity: hands its lifecycle to ActivityProtocol, starts the Kms bridge and gives
 * the WeChat plugin its developer info. The engine's own activity is not rebuilt here.
 */
public class AppActivity extends Activity {
    private static final String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The supplier is set before any dispatch, so observers that ask ActivityProtocol for the
        // activity during their onCreate already get this one.
        ActivityProtocol.getInstance().setActivitySource(() -> this);
        configWeChat();
        Kms.init(this);
        ActivityProtocol.getInstance().dispatchOnCreate(savedInstanceState);
    }

    /** The "wechat" section of assets/config/appStatic.json (its "appId") as the plugin's developer info. */
    private void configWeChat() {
        try (InputStream is = getAssets().open("config/appStatic.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONObject wechat = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))
                    .optJSONObject("wechat");
            // A config without a "wechat" object leaves the developer info as it was, with nothing
            // logged; a missing file or bad JSON is logged below instead.
            if (wechat == null) return;
            SDKWrapper.setDeveloperInfo(SDKWrapper.parseJsonToHashtable(wechat.toString()));
        } catch (Exception e) {
            Log.e(TAG, "config/appStatic.json: no WeChat developer info", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityProtocol.getInstance().dispatchOnStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityProtocol.getInstance().dispatchOnRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityProtocol.getInstance().dispatchOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityProtocol.getInstance().dispatchOnPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityProtocol.getInstance().dispatchOnStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityProtocol.getInstance().dispatchOnDestroy();
        // Kms is torn down after the observers' onDestroy, so they run while it is still up.
        Kms.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityProtocol.getInstance().dispatchOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * super.onBackPressed is not called, so the back key never finishes this activity by itself.
     */
    @Override
    public void onBackPressed() {
        // the game decides what the back key does
        Kms.dispatchBackPress();
    }
}
