/*
 * Checks that the application passes its attach and create calls to the static hooks that the app
 * list declares, once per class and in list order, even though the list has duplicates and entries
 * that cannot be loaded. The hooks below append {name, argument} pairs to one static list. The
 * test labels each pair by whether its argument is the running application or its base context.
 */
package com.belsalix.app.guandan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tests' appStatic.json declares this class (twice), an absent class, {@link Late} (onCreate
 * only) and a last entry without a name; KMSApplication of each test's start calls what it finds.
 */
@RunWith(RobolectricTestRunner.class)
public class KMSApplicationTest {
    private static final List<Object[]> calls = new ArrayList<>();

    /** The first call of each start: keeps the latest start's calls only. */
    public static void attachBaseContext(Context base) {
        calls.clear();
        calls.add(new Object[]{"attachBaseContext", base});
    }

    public static void onCreate(Application app) {
        calls.add(new Object[]{"onCreate", app});
    }

    public static class Late {
        public static void onCreate(Application app) {
            calls.add(new Object[]{"Late.onCreate", app});
        }
    }

    @Test
    public void handsAttachAndCreateToEachDeclaredClassOnceInOrder() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> seen = new ArrayList<>();
        for (Object[] call : calls) {
            // Only identity checks are used here. A pair whose argument is neither object is left
            // out, so a wrong argument shows up as a missing entry.
            if (call[1] == app) seen.add(call[0] + "(app)");
            if (call[1] == app.getBaseContext()) seen.add(call[0] + "(base)");
        }
        assertEquals(Arrays.asList("attachBaseContext(base)", "onCreate(app)", "Late.onCreate(app)"), seen);
    }
}
