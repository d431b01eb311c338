package com.belsalix.app.guandan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belsalix.xsdk.xprotocol.ActivityProtocol;
import com.rentatro.bridge.Kms;

/**
 * The launcher activity: hands its lifecycle to ActivityProtocol and starts the Kms bridge.
 * The engine's own activity is not rebuilt here.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityProtocol.getInstance().setActivitySource(() -> this);
        Kms.init(this);
        ActivityProtocol.getInstance().dispatchOnCreate(savedInstanceState);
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
        Kms.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityProtocol.getInstance().dispatchOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // the game decides what the back key does
        Kms.dispatchBackPress();
    }
}
