/*
 * Checks which id deviceinfo builds its sign and its v3 and v2 ids from: the utdid when nothing
 * else is set, a GAID once set, an OAID over the GAID, and for v2 an IMEI once the phone-state
 * permission is granted. Expected values come from the same JNI helpers, so only the choice of
 * source is tested.
 */
package com.belsalix.app.guandan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.belsalix.module.util.deviceinfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** sign, v3, v2 and the original id, as deviceinfo answers them now. */
    private static List<String> ids(deviceinfo d, Context c) {
        // The original id stays the utdid in every case checked below.
        return Arrays.asList(d.getDeviceSign(c), d.getDeviceIDv3(c), d.getDeviceIDv2(c), d.getOriginalDeviceID(c));
    }

    @Test
    public void prefersOaidThenGaidThenUtdidThenDeviceId() {
        Context c = RuntimeEnvironment.getApplication();
        deviceinfo d = deviceinfo.getInstance();
        String utdid = d.getUtdid(c);
        try {
            assertEquals(Arrays.asList(d.getDeviceSignFromJNI(deviceinfo.type_utdid, utdid, false),
                    d.getV3DeviceIDFromJNI(deviceinfo.type_utdid, utdid, false),
                    d.getV2DeviceIDFromJNI("", utdid, false), utdid), ids(d, c));

            // The private field is set directly, so no lookup is needed.
            ReflectionHelpers.setField(d, "strGAID", "gaid-1");
            assertEquals(Arrays.asList(d.getDeviceSignFromJNI(deviceinfo.type_gaid, "gaid-1", false),
                    d.getV3DeviceIDFromJNI(deviceinfo.type_gaid, "gaid-1", false),
                    d.getV2DeviceIDFromJNI("gaid-1", utdid, false), utdid), ids(d, c));

            // With both set, the OAID wins; v2 pairs it with the utdid as its second argument.
            ReflectionHelpers.setField(d, "strOAID", "oaid-1");
            assertEquals(Arrays.asList(d.getDeviceSignFromJNI(deviceinfo.type_oaid, "oaid-1", false),
                    d.getV3DeviceIDFromJNI(deviceinfo.type_oaid, "oaid-1", false),
                    d.getV2DeviceIDFromJNI("oaid-1", utdid, false), utdid), ids(d, c));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
            // Only v2 is checked here: with the permission and an IMEI, it uses the IMEI even
            // while the OAID is still set.
            assertEquals(d.getV2DeviceIDFromJNI("imei-1", utdid, false), d.getDeviceIDv2(c));
        } finally {
            // Reset on the instance getInstance returns, so later tests start without these ids.
            ReflectionHelpers.setField(d, "strGAID", null);
            ReflectionHelpers.setField(d, "strOAID", null);
        }
    }
}
