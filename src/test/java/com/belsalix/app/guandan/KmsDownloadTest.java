/*
 * Drives the apk download and install events from the script side and checks what native sends
 * back. Each test starts a fresh activity through Script and sends a start event. It then takes
 * the queued request from Robolectric's shadow DownloadManager, using the id that Kms keeps in a
 * static field. Progress, completion and failure are staged by setting the shadow request's sizes
 * and status and then idling the main looper.
 */
package com.belsalix.app.guandan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.rentatro.bridge.Kms;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KmsDownloadTest {
    private Script script;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        script = Script.start();
        activity = script.activity();
    }

    /** Starts a download from the script and answers the queued request's shadow. */
    private ShadowDownloadManager.ShadowRequest download(String url) {
        script.send("kms_start_download_apk", url);
        // This is read straight after the send, so it is the id of the request that this event
        // just queued.
        long id = ReflectionHelpers.getStaticField(Kms.class, "currentDownloadId");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    private void complete(ShadowDownloadManager.ShadowRequest request, int status) {
        // The status is set before the broadcast so that it is already in place when the broadcast
        // is handled.
        request.setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        // The broadcast is delivered on the main looper, which must be idled before anything is
        // asserted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsWithProgressThenInstallsThroughFileProvider() throws Exception {
        ShadowDownloadManager.ShadowRequest request = download("http://127.0.0.1/dl/update_v2.apk?ts=1");
        // The expected name is the URL's last path segment with the query dropped, placed in the
        // app's external files dir.
        File apk = new File(activity.getExternalFilesDir(null), "update_v2.apk");
        assertEquals(apk.toURI().getPath(), request.getDestination().getPath());
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        ShadowLooper.idleMainLooper();
        // 50 of 200 bytes gives 25 percent, and this first report arrives without advancing the
        // clock.
        assertEquals(25, new JSONObject(script.last("kms_download_progress")).getInt("percentage"));
        request.setBytesSoFar(150);
        // 150 of 200 gives 75, and it is reported only after the clock moves 500 ms, so progress
        // is polled on a timer.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(75, new JSONObject(script.last("kms_download_progress")).getInt("percentage"));

        // The file is created before completion is signalled, as a finished download would leave
        // it.
        apk.createNewFile();
        complete(request, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1, script.count("kms_download_complete"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two more seconds add no report beyond the two above, so polling stops once the download
        // completes.
        assertEquals(2, script.count("kms_download_progress"));

        script.send("kms_install_apk", "");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent carries a URI from the app's FileProvider authority and its
        // external_files path name, not a file URI.
        assertEquals("content://com.belsalix.app.guandan.fileprovider/external_files/update_v2.apk",
                install.getDataString());
        // The read grant lets the installer open that content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void fallsBackToTheDefaultNameAndReportsFailures() throws Exception {
        // A bare directory path and a non-apk name both fall back to the default file name.
        assertEquals("kms_update.apk", download("http://127.0.0.1/dl/").getDestination().getLastPathSegment());
        assertEquals("kms_update.apk", download("http://127.0.0.1/dl/page.html").getDestination().getLastPathSegment());

        script.send("kms_start_download_apk", "");
        // An empty URL fails at once with code -1, before any request is queued.
        assertEquals(-1, new JSONObject(script.last("kms_download_failed")).getInt("code"));

        // A failed status is noticed by polling, with no completion broadcast, and is reported
        // with code 0.
        download("http://127.0.0.1/dl/a.apk").setStatus(DownloadManager.STATUS_FAILED);
        ShadowLooper.idleMainLooper();
        assertEquals("{\"code\":0,\"msg\":\"下载失败\"}", script.last("kms_download_failed"));

        // A completion broadcast for a request that has not succeeded is reported with code -1 and
        // the other message.
        complete(download("http://127.0.0.1/dl/b.apk"), DownloadManager.STATUS_RUNNING);
        assertEquals("{\"code\":-1,\"msg\":\"下载文件不可用\"}", script.last("kms_download_failed"));
        // Three failures so far: the empty URL, the failed status and the unsuccessful completion.
        assertEquals(3, script.count("kms_download_failed"));

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A request removed from the download manager is noticed by polling within two seconds and
        // reported like an unavailable file.
        dm.remove(download("http://127.0.0.1/dl/c.apk").getId());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("{\"code\":-1,\"msg\":\"下载文件不可用\"}", script.last("kms_download_failed"));
        assertEquals(4, script.count("kms_download_failed"));
        // None of the downloads in this test counted as complete.
        assertEquals(0, script.count("kms_download_complete"));
    }
}
