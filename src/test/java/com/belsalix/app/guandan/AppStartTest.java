/*
 * Checks that the launcher runs under KMSApplication and that the script's kms_get_device_info
 * call gets a JSON answer with OS name, API level and a device sign.
 */
package com.belsalix.app.guandan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsalix.module.util.deviceinfo;
import com.rentatro.bridge.KMSApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherComesUpUnderKmsApplicationAndAnswersTheScript() throws Exception {
        Script script = Script.start();
        assertTrue(script.activity().getApplication() instanceof KMSApplication);

        script.send("kms_get_device_info", "");
        JSONObject info = new JSONObject(script.await("kms_get_device_info", 5000));
        assertEquals("Android", info.getString("os_name"));
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), info.getString("os_api"));
        String utdid = info.getString("utdid");
        // The sign is 32 lowercase hex digits and, with no other id set in the test, equals the
        // one deviceinfo derives from the utdid.
        assertTrue(info.getString("device_sign").matches("[0-9a-f]{32}"));
        assertEquals(deviceinfo.getInstance().getDeviceSignFromJNI(deviceinfo.type_utdid, utdid, false),
                info.getString("device_sign"));
    }
}
