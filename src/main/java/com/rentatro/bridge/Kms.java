/*
 * Bridges script events from the Cocos JavaScript side to Android services through
 * JsbBridgeWrapper. init stores the Activity, registers one listener per kms_* event, a back
 * callback on newer Android, a connectivity receiver and a download-complete receiver; destroy
 * removes the receivers and stops polling. Each handler answers by dispatching an event back to
 * script, usually under the name it was called with, and falls back to an empty string or fixed
 * JSON on failure. APK updates pass through handleStartDownloadApk, a 500 ms polling loop and the
 * completion receiver, which share currentDownloadId and currentApkFileName until handleInstallApk
 * reads the file. Back and network events are held back until cocosReady is set.
 */
package com.rentatro.bridge;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;
import com.belsalix.module.util.deviceinfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * All state is static, so one Activity is shared by every handler; init must run before any script
 * event arrives, because each handler dereferences activity.
 */
public class Kms {

    // region define
    private static final String EVENT_BACK_PRESS = "kms_back_press";


    /**
     * Each name is both the key script uses to call in and the event name of the reply, so
     * changing one string changes both directions.
     */
    private static final String EVENT_GET_DEVICE_INFO = "kms_get_device_info";
    private static final String EVENT_SAVE_DEVICE_ID = "kms_save_device_id";
    private static final String EVENT_GET_DEVICE_ID = "kms_get_device_id";
    private static final String EVENT_OPEN_URL = "kms_open_url";
    private static final String EVENT_COPY_TO_CLIPBOARD = "kms_copy_to_clipboard";
    private static final String EVENT_START_DOWNLOAD_APK = "kms_start_download_apk";
    private static final String EVENT_INSTALL_APK = "kms_install_apk";
    private static final String EVENT_OPEN_MARKET = "kms_open_market";
    private static final String EVENT_GET_APP_VERSION = "kms_get_app_version";
    private static final String EVENT_UNZIP_ASSET = "kms_unzip_asset";
    /**
     * Reply-only name: unzip results come back under this name rather than kms_unzip_asset,
     * because the work finishes later on a background thread.
     */
    private static final String EVENT_UNZIP_ASSET_CALLBACK = "kms_unzip_asset_callback";
    private static final String EVENT_GET_32_64_BIT = "kms_get_32_64_bit";
    private static final String EVENT_GET_ABI = "kms_get_abi";
    private static final String EVENT_GET_APP_CONFIG = "kms_get_app_config";
    private static final String EVENT_GET_BATTERY_INFO = "kms_get_battery_info";
    /**
     * These three names are never listened for; they are only pushed to script by the polling loop
     * and the completion receiver.
     */
    private static final String EVENT_DOWNLOAD_PROGRESS = "kms_download_progress";
    private static final String EVENT_DOWNLOAD_COMPLETE = "kms_download_complete";
    private static final String EVENT_DOWNLOAD_FAILED = "kms_download_failed";
    /**
     * Uses a different prefix from the kms_* names, and script must listen under exactly this
     * string.
     */
    private static final String EVENT_NETCHANGE = "bridge_event_platformNetChange";

    /**
     * Fallback used when the download URL yields no name ending in .apk; destroy also restores it.
     */
    private static final String DEFAULT_APK_FILE_NAME = "kms_update.apk";
    /**
     * Maps the app_channel meta-data value to the store package that handleOpenMarket targets;
     * lookup is an exact, case-sensitive HashMap key match.
     */
    private static final Map<String, String> MARKET_PKG_MAP = new HashMap<>();
    static {
        MARKET_PKG_MAP.put("HuaWei", "com.huawei.appmarket");
        MARKET_PKG_MAP.put("Oppo", "com.heytap.market");
        MARKET_PKG_MAP.put("Vivo", "com.vivo.appstore");
        MARKET_PKG_MAP.put("XiaoMi", "com.xiaomi.market");
        MARKET_PKG_MAP.put("YingYongBao", "com.tencent.android.qqdownloader");
        MARKET_PKG_MAP.put("MeiZu", "com.meizu.market");
        MARKET_PKG_MAP.put("baidu", "com.baidu.appsearch");
        MARKET_PKG_MAP.put("Qh360", "com.qihoo.appstore");
    }

    private static Activity activity;
    /**
     * -1 means no download is tracked; the polling loop stops on any negative value and
     * dispatchDownloadFailed resets it to -1.
     */
    private static long currentDownloadId = -1;
    private static BroadcastReceiver downloadReceiver;
    /**
     * Bound to the main looper, so every polling pass and its cursor query run on the UI thread.
     */
    private static Handler progressHandler = new Handler(Looper.getMainLooper());
    private static Runnable progressRunnable;
    /**
     * Name the current download was saved under; handleInstallApk looks only for this name, so it
     * must match what setDestinationInExternalFilesDir received.
     */
    private static String currentApkFileName = DEFAULT_APK_FILE_NAME;
    private static BroadcastReceiver networkReceiver;
    private static boolean networkReceiverRegistered = false;
    /** JS 事件是否可安全下发（已收到 kms_get_device_info，JS 已注册监听） */
    private static boolean cocosReady = false;


    public static Activity getActivity(){
        return activity;
    }

    /**
     * Takes the hosting Activity and wires every listener and receiver to it; the Activity is kept
     * until the process ends, since destroy does not clear it.
     */
    public static void init(Activity pActivity) {
        activity = pActivity;
        // OnBackInvokedDispatcher exists only from API 33; below that no callback is registered
        // here, and dispatchBackPress is reached only when called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    dispatchBackPress();
                }
            };
            getActivity().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        }
        // The payload is ignored; this request is also the signal that script is ready for pushed
        // events.
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_GET_DEVICE_INFO, (s)->{
            handleGetDeviceInfo();
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_SAVE_DEVICE_ID, (jsonStr)->{
            handleSaveDeviceId(jsonStr);
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_GET_DEVICE_ID, (jsonStr)->{
            handleGetDeviceId();
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_OPEN_URL, (jsonStr)->{
            handleOpenUrl(jsonStr);
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_COPY_TO_CLIPBOARD, (jsonStr)->{
            handleCopyToClipboard(jsonStr);
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_START_DOWNLOAD_APK, (jsonStr)->{
            handleStartDownloadApk(jsonStr);
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_INSTALL_APK, (jsonStr)->{
            handleInstallApk();
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_OPEN_MARKET, (jsonStr)->{
            handleOpenMarket();
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_GET_APP_VERSION, (jsonStr)->{
            handleGetAppVersion();
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_UNZIP_ASSET, (jsonStr)->{
            handleUnzipAsset(jsonStr);
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_GET_32_64_BIT, (jsonStr)->{
            handleGet32or64Bit();
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_GET_ABI, (jsonStr)->{
            handleGetAbi();
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_GET_APP_CONFIG, (jsonStr)->{
            handleGetAppConfig();
        });
        JsbBridgeWrapper.getInstance().addScriptEventListener(EVENT_GET_BATTERY_INFO, (jsonStr)->{
            handleGetBatteryInfo();
        });

        // 注册网络变化广播
        registerNetworkCallback();

        // DownloadManager broadcasts completion for every download; only the one whose id equals
        // currentDownloadId is handled, e.g. while id 57 is tracked a broadcast for 42 is ignored.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (receivedId == currentDownloadId) {
                    stopProgressPolling();
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm != null) {
                        // A null uri means the download ended without a usable file, so it is
                        // reported as a failure with code -1 instead of completion.
                        Uri uri = dm.getUriForDownloadedFile(receivedId);
                        if (uri != null) {
                            // 下载成功
                            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_DOWNLOAD_COMPLETE);
                        } else {
                            // 下载完成但文件不可用
                            dispatchDownloadFailed(-1, "下载文件不可用");
                        }
                    }
                }
            }
        };
        // Registered on the Activity, so destroy must unregister it on that same Activity.
        ContextCompat.registerReceiver(
                activity,
                downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED
        );
    }

    /**
     * Drops the event until script has requested device info, because the script listener may not
     * exist yet.
     */
    public static void dispatchBackPress() {
        if (!cocosReady) return;
        JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_BACK_PRESS);
    }

    /**
     * Polling is stopped first so no queued pass dispatches after teardown; currentDownloadId and
     * activity are left as they are.
     */
    public static void destroy() {
        stopProgressPolling();
        unregisterNetworkCallback();
        currentApkFileName = DEFAULT_APK_FILE_NAME;
        if (downloadReceiver != null && activity != null) {
            try {
                activity.unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {}
            downloadReceiver = null;
        }
    }


    // region 设备硬件信息


    private static void handleGetDeviceInfo() {
        // Set before the lookup so that even a failed lookup, answered with "{}", still opens the
        // gate for back and network events.
        cocosReady = true;
        try {
            HashMap<String, String> deviceInfo = deviceinfo.getDeviceInfo(activity);
            JSONObject jsonObject = new JSONObject(deviceInfo);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_DEVICE_INFO, jsonObject.toString());
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_DEVICE_INFO, "{}");
        }
    }

    private static void handleGetDeviceId() {
        // The id lives in a file named "device" in the internal files directory, written by
        // handleSaveDeviceId; a missing file and a read error both reply with an empty string.
        File deviceidFile = new File(activity.getFilesDir(), "device");
        try {
            if (!deviceidFile.exists()) {
                JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_DEVICE_ID, "");
                return;
            }
            FileInputStream fis = new FileInputStream(deviceidFile);
            // Buffer is sized to the file length, so the whole stored id is read in one call.
            byte[] buffer = new byte[(int) deviceidFile.length()];
            fis.read(buffer);
            fis.close();
            String deviceid = new String(buffer, "UTF-8");
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_DEVICE_ID, deviceid);
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_DEVICE_ID, "");
        }
    }

    private static void handleSaveDeviceId(String deviceIdStr) {
        File deviceidFile = new File(activity.getFilesDir(), "device");
        try {
            // The old file is removed and rewritten whole, so the stored id is exactly the last
            // payload; a null payload throws and replies "error".
            if (deviceidFile.exists()) deviceidFile.delete();
            FileOutputStream fos = new FileOutputStream(deviceidFile);
            fos.write(deviceIdStr.getBytes("UTF-8"));
            fos.close();
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_SAVE_DEVICE_ID, "ok");
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_SAVE_DEVICE_ID, "error");
        }
    }

    /**
     * Payload is the raw URL, not JSON; any failure, including no app able to view it, is
     * swallowed and nothing is replied.
     */
    private static void handleOpenUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Payload is the plain text to copy; no reply event is sent either way.
     */
    private static void handleCopyToClipboard(String text) {
        try {
            ClipboardManager cm =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", text);
            cm.setPrimaryClip(clip);
        } catch (Exception e) {
        }
    }

    /**
     * Payload is the raw download URL. Order matters: polling for an earlier download stops first,
     * the file name is fixed so request and later install agree, old .apk files are deleted before
     * enqueue so the new file is not among them, then polling restarts for the new id.
     */
    private static void handleStartDownloadApk(String url) {
        try {
            stopProgressPolling();

            currentApkFileName = extractFileNameFromUrl(url);

            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle("应用更新");
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // 存入外部应用专属目录
            request.setDestinationInExternalFilesDir(activity, null, currentApkFileName);

            // 清理旧 APK
            File dir = activity.getExternalFilesDir(null);
            if (dir != null) {
                // Deletes every .apk in the app's external files directory, including earlier
                // downloads saved under other names.
                File[] oldFiles = dir.listFiles((d, name) -> name.endsWith(".apk"));
                if (oldFiles != null) {
                    for (File f : oldFiles) {
                        f.delete();
                    }
                }
            }

            // The previous id is overwritten without cancelling it, so its later completion
            // broadcast no longer matches and is ignored.
            currentDownloadId = dm.enqueue(request);
            startProgressPolling();
        } catch (Exception e) {
            // This also resets currentDownloadId to -1 through dispatchDownloadFailed.
            dispatchDownloadFailed(-1, "启动下载失败: " + e.getMessage());
        }
    }

    /**
     * 启动进度轮询，每500ms查询一次下载进度
     */
    private static void startProgressPolling() {
        // Each pass queries the single tracked download and reschedules itself 500 ms later; it
        // ends on failure, a missing record or a negative id, and the completion receiver cancels
        // it on success.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning here ends the loop, because the reschedule at the bottom is skipped.
                if (currentDownloadId < 0) return;

                DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm == null) return;

                Cursor cursor = null;
                try {
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(currentDownloadId);
                    cursor = dm.query(query);

                    if (cursor != null && cursor.moveToFirst()) {
                        int totalSizeIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int downloadedIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        long totalSize = cursor.getLong(totalSizeIdx);
                        long downloaded = cursor.getLong(downloadedIdx);
                        int status = cursor.getInt(statusIdx);

                        // The DownloadManager COLUMN_REASON value is forwarded to script as the
                        // failure code.
                        if (status == DownloadManager.STATUS_FAILED) {
                            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            stopProgressPolling();
                            dispatchDownloadFailed(reason, "下载失败");
                            return;
                        }

                        // Progress is sent only once the total size is known and positive; e.g.
                        // 3,500,000 of 7,000,000 bytes gives 50, computed in long before the int
                        // cast so large sizes do not overflow.
                        if (totalSize > 0) {
                            int percentage = (int) (downloaded * 100 / totalSize);
                            JSONObject progressObj = new JSONObject();
                            progressObj.put("downloaded", downloaded);
                            progressObj.put("total", totalSize);
                            progressObj.put("percentage", percentage);
                            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_DOWNLOAD_PROGRESS, progressObj.toString());
                        }
                    } else if (cursor != null) {
                        // 下载记录已被移除
                        stopProgressPolling();
                        // A cursor with no row means the id no longer exists in DownloadManager,
                        // so the loop ends with a failure; a null cursor just keeps polling.
                        dispatchDownloadFailed(-1, "下载文件不可用");
                        return;
                    }
                } catch (Exception e) {
                    // 查询异常不中断轮询
                } finally {
                    if (cursor != null) cursor.close();
                }

                // Also reached after a caught query error, so one bad query does not end the loop;
                // posting this same object lets removeCallbacks in stopProgressPolling cancel the
                // next pass.
                progressHandler.postDelayed(this, 500);
            }
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * After the first call the field is null, so repeated calls do nothing.
     */
    private static void stopProgressPolling() {
        if (progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * 分发下载失败事件
     */
    private static void dispatchDownloadFailed(int code, String msg) {
        // Resets currentDownloadId to -1 after replying, so a later completion broadcast or
        // polling pass for that download is ignored.
        try {
            JSONObject failObj = new JSONObject();
            failObj.put("code", code);
            failObj.put("msg", msg);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_DOWNLOAD_FAILED, failObj.toString());
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_DOWNLOAD_FAILED, "{\"code\":-1,\"msg\":\"未知错误\"}");
        }
        currentDownloadId = -1;
    }

    private static void handleInstallApk() {
        try {
            // Looks only for currentApkFileName; destroy resets it to the default, so after
            // destroy a file saved under another name is not found. Nothing is replied when the
            // file is missing or the installer cannot start.
            File apkFile = new File(activity.getExternalFilesDir(null), currentApkFileName);
            if (!apkFile.exists()) return;

            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider declared for the app.
            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);

            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, apkUri);
            // The read grant lets the installer open the content URI of a file in app-private
            // external storage.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /** 读取 meta-data app_channel 值，未配置或读取失败返回空字符串 */
    private static String getCurrentChannel() {
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                String channel = metaData.getString("app_channel");
                if (channel != null) {
                    return channel;
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static void handleOpenMarket() {
        try {
            String packageName = activity.getPackageName();
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 读取当前渠道，未配置或未找到映射时降级为系统自动选择已安装应用商店
            String channel = getCurrentChannel();
            String targetPkg = MARKET_PKG_MAP.get(channel);
            if (targetPkg != null) {
                intent.setPackage(targetPkg);
            }
            // channel 为空或无映射时不设 setPackage，系统自动分发到默认应用商店

            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 映射的应用商店未安装，降级为默认应用商店
                activity.startActivity(intent.setPackage(null));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replies with versionName, or an empty string when it is null or the package lookup fails.
     */
    private static void handleGetAppVersion() {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String versionName = pInfo.versionName;
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_APP_VERSION, versionName == null ? "" : versionName);
        } catch (PackageManager.NameNotFoundException e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_APP_VERSION, "");
        }
    }

    /**
     * Payload is JSON with a required assetPath and optional destPath; invalid JSON or a missing
     * assetPath replies failure with an empty assetPath at once, before any thread starts.
     */
    private static void handleUnzipAsset(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            String assetPath = jsonObj.getString("assetPath");
            String destPath = jsonObj.optString("destPath", "");

            // 裁剪 .zip 后缀，作为目标目录名
            String targetDir = assetPath.endsWith(".zip")
                    ? assetPath.substring(0, assetPath.length() - 4)
                    : assetPath;

            // 在子线程执行解压
            new Thread(() -> {
                // Each call starts its own thread, so the reply event is dispatched from that
                // thread rather than the caller's.
                try (InputStream inputStream = activity.getAssets().open(assetPath);
                     ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {

                    File destFolderFile;
                    // The folder is the last path segment of assetPath without ".zip": e.g.
                    // "res/pack.zip" extracts to files/pack, or to files/asset/Android/pack when
                    // destPath is "asset/Android".
                    if (destPath.isEmpty()) {
                        // 解压到 files 目录
                        String folderName = targetDir.contains("/") ? targetDir.substring(targetDir.lastIndexOf("/") + 1) : targetDir;
                        destFolderFile = new File(activity.getFilesDir(), folderName);
                    } else {
                        // 解压到 files/{destPath}/ 子目录（相对路径相对于 files 目录，如 "asset/Android"）
                        String folderName = targetDir.contains("/") ? targetDir.substring(targetDir.lastIndexOf("/") + 1) : targetDir;
                        destFolderFile = new File(activity.getFilesDir(), destPath + "/" + folderName);
                    }

                    // 如果目标目录已存在，先递归删除再重新创建
                    if (destFolderFile.exists()) {
                        // Removing the old folder first means files absent from the new zip do not
                        // linger next to the fresh ones.
                        deleteRecursive(destFolderFile);
                    }
                    // Only the parent is created here; the folder itself appears as entries are
                    // written below it.
                    destFolderFile.getParentFile().mkdirs();

                    ZipEntry entry;
                    byte[] buffer = new byte[8192];
                    while ((entry = zipInputStream.getNextEntry()) != null) {
                        // Entry names are resolved relative to the destination folder, so the
                        // zip's inner directory layout is reproduced.
                        File entryDestFile = new File(destFolderFile, entry.getName());
                        if (!entry.isDirectory()) {
                            entryDestFile.getParentFile().mkdirs();
                            try (FileOutputStream fos = new FileOutputStream(entryDestFile)) {
                                int len;
                                // read returns -1 at the end of the current entry, which ends this
                                // inner copy loop for that entry only.
                                while ((len = zipInputStream.read(buffer)) > 0) {
                                    fos.write(buffer, 0, len);
                                }
                            }
                        } else {
                            entryDestFile.mkdirs();
                        }
                        zipInputStream.closeEntry();
                    }

                    // 返回原始 assetPath（含 .zip 后缀）
                    dispatchUnzipCallback(true, assetPath);
                } catch (Exception e) {
                    // Failure still reports the original assetPath so script can tell which
                    // request failed.
                    dispatchUnzipCallback(false, assetPath);
                }
            }).start();
        } catch (Exception e) {
            dispatchUnzipCallback(false, "");
        }
    }

    /** 递归删除文件或目录 */
    private static void deleteRecursive(File fileOrDir) {
        // Children are deleted first because File.delete fails on a non-empty directory; a null
        // listing is skipped and the final delete may then fail.
        if (fileOrDir.isDirectory()) {
            File[] children = fileOrDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDir.delete();
    }

    /** 分发 Unzip 事件，回传 assetPath */
    private static void dispatchUnzipCallback(boolean isSuccess, String assetPath) {
        try {
            JSONObject callbackObj = new JSONObject();
            callbackObj.put("isSuccess", isSuccess);
            callbackObj.put("assetPath", assetPath);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_UNZIP_ASSET_CALLBACK, callbackObj.toString());
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_UNZIP_ASSET_CALLBACK, "{\"isSuccess\":false,\"assetPath\":\"\"}");
        }
    }

    private static void handleGet32or64Bit() {
        try {
            String[] supportedAbis = Build.SUPPORTED_64_BIT_ABIS;
            // Any 64-bit ABI on the device gives "64位", since SUPPORTED_64_BIT_ABIS describes the
            // device rather than this process.
            String result = (supportedAbis != null && supportedAbis.length > 0) ? "64位" : "32位";
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_32_64_BIT, result);
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_32_64_BIT, "");
        }
    }

    private static void handleGetAbi() {
        try {
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            // SUPPORTED_ABIS is ordered by preference, so the first entry is the device's primary
            // ABI.
            String result = (supportedAbis != null && supportedAbis.length > 0) ? supportedAbis[0] : "";
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_ABI, result);
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_ABI, "");
        }
    }

    private static void handleGetAppConfig() {
        try {
            AssetManager assetManager = activity.getAssets();
            // Sends the bundled config/appStatic.json as a raw string without parsing it; a
            // missing file replies with an empty string.
            InputStream inputStream = assetManager.open("config/appStatic.json");

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int totalRead = 0;
            // Loops because one read may return fewer bytes than requested; -1 stops early,
            // leaving any unread tail of the buffer as zero bytes.
            while (totalRead < size) {
                int bytesRead = inputStream.read(buffer, totalRead, size - totalRead);
                if (bytesRead == -1) break;
                totalRead += bytesRead;
            }
            inputStream.close();

            String jsonString = new String(buffer, "UTF-8");
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_APP_CONFIG, jsonString);
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_APP_CONFIG, "");
        }
    }

    private static void handleGetBatteryInfo() {
        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing to updates.
            Intent batteryIntent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) {
                JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_BATTERY_INFO, "{\"level\":0,\"isCharging\":false}");
                return;
            }

            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Scaled to 0-100 with rounding, e.g. level 37 at scale 50 gives 74; a missing level
            // or a non-positive scale gives 0.
            int percentage = (level >= 0 && scale > 0) ? Math.round(level * 100f / scale) : 0;

            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery also counts as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            String resultJson = "{\"level\":" + percentage + ",\"isCharging\":" + isCharging + "}";
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_BATTERY_INFO, resultJson);
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_GET_BATTERY_INFO, "{\"level\":0,\"isCharging\":false}");
        }
    }

    // ----------------------------------------------------------------
    // 网络变化监听
    // ----------------------------------------------------------------

    /**
     * 注册网络变化广播监听。
     */
    private static void registerNetworkCallback() {
        // Prevents a second registration while one receiver is active.
        if (networkReceiverRegistered) return;
        try {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dispatchNetworkChange();
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // CONNECTIVITY_ACTION is broadcast on each connectivity change, and each one triggers
            // a fresh state report.
            ContextCompat.registerReceiver(activity, networkReceiver, filter, Context.RECEIVER_EXPORTED);
            networkReceiverRegistered = true;
        } catch (Exception e) {
            // Leaving the flag false lets a later call try again.
            networkReceiverRegistered = false;
        }
    }

    private static void unregisterNetworkCallback() {
        // Returns early when nothing is registered or no Activity is available to unregister from.
        if (!networkReceiverRegistered || networkReceiver == null || activity == null) return;
        try {
            activity.unregisterReceiver(networkReceiver);
        } catch (Exception ignored) {}
        networkReceiver = null;
        networkReceiverRegistered = false;
    }

    /**
     * Reads the active network and pushes a summary, e.g.
     * {"isConnected":true,"networkType":"wifi"}; with no connected network it sends false and
     * "none", and other transports report "unknown".
     */
    private static void dispatchNetworkChange() {
        if (activity == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            String networkType = "none";

            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    isConnected = true;
                    int type = networkInfo.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        networkType = "wifi";
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        networkType = "cellular";
                    } else {
                        networkType = "unknown";
                    }
                }
            }

            // Nothing is sent before script is ready; the dispatch is posted to the game thread
            // because broadcasts arrive on the main thread.
            if (cocosReady) {
                final boolean connected = isConnected;
                final String netType = networkType;
                CocosHelper.runOnGameThread(() -> {
                    String jsonStr = "{\"isConnected\":" + connected + ",\"networkType\":\"" + netType + "\"}";
                    JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_NETCHANGE, jsonStr);
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * 从下载地址 URL 中提取文件名，若无法提取或不含 .apk 后缀则返回默认文件名。
     * 例如 "https://downloads.example/app/update_v1.2.apk?ts=12345" → "update_v1.2.apk"
     */
    private static String extractFileNameFromUrl(String url) {
        if (url == null || url.isEmpty()) return DEFAULT_APK_FILE_NAME;

        // 去掉查询参数
        int qMark = url.indexOf('?');
        String path = qMark >= 0 ? url.substring(0, qMark) : url;

        // 取最后一段路径
        int slash = path.lastIndexOf('/');
        String fileName = slash >= 0 ? path.substring(slash + 1) : "";

        if (fileName.isEmpty() || !fileName.endsWith(".apk")) {
            return DEFAULT_APK_FILE_NAME;
        }
        return fileName;
    }
    // endregion
}
