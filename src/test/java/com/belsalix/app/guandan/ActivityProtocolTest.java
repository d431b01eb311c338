/*
 * Checks that the launcher passes each lifecycle step and an activity result to an
 * ActivityProtocol observer, in Android's order, and that ActivityProtocol hands back the started
 * activity.
 */
package com.belsalix.app.guandan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.belsalix.xsdk.xprotocol.ActivityProtocol;
import com.belsalix.xsdk.xprotocol.ILifecycleObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityProtocolTest {

    @Test
    public void handsTheActivityLifecycleAndResultsToObservers() throws Exception {
        List<String> seen = new ArrayList<>();
        Intent data = new Intent("result");
        // Each callback records a word, so the final list shows both which steps arrived and their
        // order.
        ILifecycleObserver observer = new ILifecycleObserver() {
            public void onCreate(Bundle b) { seen.add("create"); }
            public void onStart() { seen.add("start"); }
            public void onRestart() { seen.add("restart"); }
            public void onResume() { seen.add("resume"); }
            public void onPause() { seen.add("pause"); }
            public void onStop() { seen.add("stop"); }
            public void onDestroy() { seen.add("destroy"); }
            public void onActivityResult(int request, int result, Intent d) {
                // d == data checks that the very Intent passed in reaches the observer, not a
                // copy.
                seen.add("result " + request + " " + result + " " + (d == data));
            }
        };
        ActivityProtocol.getInstance().addObserver(observer);
        try {
            Script script = Script.start();
            assertSame(script.activity(), ActivityProtocol.getInstance().getActivity());
            // restart() brings restart followed by start, as the expected list shows.
            script.controller.pause().stop().restart().resume();
            // Request 7 with result -1 (RESULT_OK) gives the entry "result 7 -1 true".
            shadowOf(script.activity()).callOnActivityResult(7, -1, data);
            script.controller.pause().stop().destroy();
        } finally {
            // Removed even on failure, so the observer stops recording on the instance getInstance
            // returns to other tests.
            ActivityProtocol.getInstance().removeObserver(observer);
        }
        assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop", "restart", "start",
                "resume", "result 7 -1 true", "pause", "stop", "destroy"), seen);
    }
}
