/*
 * Collects device identifiers and hardware, OS and network properties through a lazily created
 * singleton, and turns one chosen identifier into a signed or versioned device ID by handing it to
 * native-lib, which the static block loads when the class is first used. The ID methods share one
 * fallback chain: OAID, then GAID, then the utdid from UTDevice, then the telephony device ID from
 * getUUId. A type constant travels with the identifier to say which kind it is. getDeviceInfo
 * gathers most of these values into one string map.
 */
package com.belsalix.module.util;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ta.utdid2.device.UTDevice;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class deviceinfo {
    /**
     * The first call to getInstance or setDebugModel creates this instance, and later calls return
     * the same object.
     */
    private static deviceinfo mInstance = null;

    /**
     * getDeviceSign and getDeviceIDv2 read these fields directly; getOAID and getGAID replace a
     * null with an empty string, so after they run those methods see "" instead.
     */
    private String strOAID = null;
    private String strUtdid = null;
    private String strGAID = null;
    private boolean mDebug = false;

    /**
     * Sent with the identifier to each native call that takes a type, so the native side knows
     * which source the string came from.
     */
    public static int type_gaid = 3;
    public static int type_oaid = 2;
    public static int type_uuid = 1;
    public static int type_utdid = 0;

    public native String getDeviceSignFromJNI(int type, String id, boolean debug);

    public native String getV2DeviceIDFromJNI(String id, String utdid, boolean debug);

    public native String getV3DeviceIDFromJNI(int type, String id, boolean debug);

    static {
        try {
            System.loadLibrary("native-lib");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setDebugModel(boolean debug) {
        getInstance().mDebug = debug;
    }

    public static deviceinfo getInstance() {
        if (mInstance == null) {
            mInstance = new deviceinfo();
        }
        return mInstance;
    }

    public void initDeviceInfo(Context ctx) {
    }

    /**
     * Returns the raw utdid, or else the telephony ID, with no native processing; returns null
     * when both are empty.
     */
    public String getOriginalDeviceID(Context ctx) {
        String utdid = getUtdid(ctx);
        if (!utdid.isEmpty()) {
            return utdid;
        }
        String uuid = getUUId(ctx);
        if (!uuid.isEmpty()) {
            return uuid;
        }
        return null;
    }

    /**
     * Reads the advertising IDs through getOAID and getGAID, unlike getDeviceSign, so null is
     * already turned into "". The utdid and telephony ID are queried afresh on each call, and the
     * result is null when all four are empty.
     */
    public String getDeviceIDv3(Context ctx) {
        String utdid = getUtdid(ctx);
        String OAID = getOAID(ctx);
        String GAID = getGAID(ctx);
        if (OAID != null && !OAID.isEmpty()) {
            return getV3DeviceIDFromJNI(type_oaid, OAID, this.mDebug);
        }
        if (GAID != null && !GAID.isEmpty()) {
            return getV3DeviceIDFromJNI(type_gaid, GAID, this.mDebug);
        }
        if (!utdid.isEmpty()) {
            return getV3DeviceIDFromJNI(type_utdid, utdid, this.mDebug);
        }
        String uuid = getUUId(ctx);
        if (!uuid.isEmpty()) {
            return getV3DeviceIDFromJNI(type_uuid, uuid, this.mDebug);
        }
        return null;
    }

    public String getDeviceSign(Context ctx) {
        if (this.strOAID != null && !this.strOAID.isEmpty()) {
            return getDeviceSignFromJNI(type_oaid, this.strOAID, this.mDebug);
        }
        if (this.strGAID != null && !this.strGAID.isEmpty()) {
            return getDeviceSignFromJNI(type_gaid, this.strGAID, this.mDebug);
        }
        String utdid = getUtdid(ctx);
        if (!utdid.isEmpty()) {
            return getDeviceSignFromJNI(type_utdid, utdid, this.mDebug);
        }
        String uuid = getUUId(ctx);
        if (!uuid.isEmpty()) {
            return getDeviceSignFromJNI(type_uuid, uuid, this.mDebug);
        }
        return null;
    }

    /**
     * Every path passes the utdid as the second native argument. The advertising IDs are used only
     * when the telephony ID is empty; a non-empty telephony ID wins even if an OAID exists, and if
     * everything is empty the native call still gets "" as its first argument.
     */
    public String getDeviceIDv2(Context ctx) {
        String uuid = getUUId(ctx);
        if (uuid.isEmpty()) {
            if (this.strOAID != null && !this.strOAID.isEmpty()) {
                return getV2DeviceIDFromJNI(this.strOAID, getUtdid(ctx), this.mDebug);
            }
            if (this.strGAID != null && !this.strGAID.isEmpty()) {
                return getV2DeviceIDFromJNI(this.strGAID, getUtdid(ctx), this.mDebug);
            }
        }
        return getV2DeviceIDFromJNI(getUUId(ctx), getUtdid(ctx), this.mDebug);
    }

    /**
     * Caches the value in strUtdid; when UTDevice throws it returns "" so that callers move on to
     * the next identifier.
     */
    public String getUtdid(Context ctx) {
        try {
            this.strUtdid = UTDevice.getUtdid(ctx);
            return this.strUtdid;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Returns "" for a null context, a thrown lookup, or a result that is null, the text "null" or
     * "0". The ID methods rely on that empty string to fall through to their next choice.
     */
    public String getUUId(Context context) {
        String uuid = "";
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                }
                // a missing service or a denied permission ends up in the catch
                uuid = tm.getDeviceId();
            } catch (Exception ex) {
            }
        }
        return (uuid == null || uuid.equals("null") || uuid.equals("0")) ? "" : uuid;
    }

    /**
     * Never returns null: the first call stores "" in place of a null field, and later direct
     * readers of strOAID see that value.
     */
    public String getOAID(Context ctx) {
        if (this.strOAID == null) {
            this.strOAID = "";
        }
        return this.strOAID;
    }

    /**
     * Treats null and the all-zero value alike by resetting the field to ""; any other stored
     * value comes back unchanged.
     */
    public String getGAID(Context ctx) {
        String gaid = this.strGAID;
        if (gaid == null || gaid.equals("00000000-0000-0000-0000-000000000000")) {
            this.strGAID = "";
        }
        return this.strGAID;
    }

    /**
     * All lookups share one try block, so an exception keeps the keys already filled and drops the
     * rest: a failure in getSimOperator leaves out telephony_operator and every later key. "uuid"
     * and "imei" both come from getUUId, and numbers and booleans are stored as text such as "17"
     * or "true".
     */
    public static HashMap<String, String> getDeviceInfo(Context context) {
        HashMap<String, String> deviceInfos = new HashMap<>();
        try {
            deviceInfos.put("utdid", getInstance().getUtdid(context));
            deviceInfos.put("uuid", getInstance().getUUId(context));
            deviceInfos.put("oaid", getInstance().getOAID(context));
            deviceInfos.put("gaid", getInstance().getGAID(context));
            deviceInfos.put("device_sign", getInstance().getDeviceSign(context));

            deviceInfos.put("device_name", getDeviceName());
            deviceInfos.put("device_brand", getDeviceBrand());
            deviceInfos.put("device_model", getDeviceModel());
            deviceInfos.put("device_display_model", getDeviceDisplayModel());
            deviceInfos.put("cpu_abi", getCPUAbi());
            deviceInfos.put("display_info", getDisplayInfo(context));

            deviceInfos.put("os_name", getOSName());
            deviceInfos.put("os_version", getOSVersion());
            deviceInfos.put("os_api", getOSAPIVersion());
            deviceInfos.put("mac_address", getMacAddress());
            deviceInfos.put("telephony_network", String.valueOf(getNetworkType(context)));
            deviceInfos.put("telephony_operator", getSimOperator(context));
            deviceInfos.put("connectivity_wifi", String.valueOf(getWifiConnectivity(context)));
            deviceInfos.put("os_type", String.valueOf(getOSType()));
            deviceInfos.put("imei", getInstance().getUUId(context));
            deviceInfos.put("android_id", getAndroidId(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfos;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceDisplayModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.BOARD;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Appends a comma after every ABI, so the result ends with one: the ABIs "a" and "b" give
     * "a,b,", and an empty list gives "".
     */
    public static String getCPUAbi() {
        String[] cpu_abis = Build.SUPPORTED_ABIS;
        StringBuilder sb = new StringBuilder();
        for (String strAbi : cpu_abis) {
            sb.append(strAbi);
            sb.append(',');
        }
        return sb.toString();
    }

    public static String getDisplayInfo(Context ctx) {
        if (ctx != null) {
            int w = ctx.getResources().getDisplayMetrics().widthPixels;
            int h = ctx.getResources().getDisplayMetrics().heightPixels;
            return w + "x" + h;
        }
        return null;
    }

    public static String getOSName() {
        return "Android";
    }

    public static String getOSVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public static String getOSAPIVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Only the interface named wlan0 is read, matched without regard to case. Each byte becomes
     * two uppercase hex digits and a colon, then the last colon is removed, so bytes 0x0A and 0xFF
     * give "0A:FF". A wlan0 with no hardware address returns null; no wlan0, or an enumeration
     * error, returns the fixed string at the end.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }
                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        mac.append(String.format("%02X:", b));
                    }
                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Maps the platform network type to this module's own numbering, for example LTE to 17 and NR
     * to 19; unknown and unlisted types give 0. Only SecurityException is caught, so a null
     * telephony service throws to the caller, such as getDeviceInfo's catch.
     */
    public static int getNetworkType(Context context) {
        try {
            switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return 0;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return 8;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return 5;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return 6;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 7;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return 10;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return 11;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return 13;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 14;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return 15;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 17;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return 16;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 12;
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return 1;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return 9;
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return 18;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return 19;
            }
        } catch (SecurityException e) {
            return 0;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSimOperator(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
    }

    /**
     * The OS type is always 3. Wi-Fi connectivity is true when the active network is connected
     * and of type Wi-Fi.
     */
    public static int getOSType() {
        return 3;
    }

    /**
     * A missing ConnectivityManager or no active network gives false rather than an exception.
     */
    public static boolean getWifiConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
