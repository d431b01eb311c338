/*
 * Runs the app's start once as a program and prints what comes back, for a quick look rather than
 * a check.
 */
package com.belsalix.app.guandan;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): the launcher activity from the manifest, under
 * KMSApplication, and the script's kms_get_device_info call with what the app answers. The start
 * command puts target/start first on the class path, so Robolectric runs it on the shipped
 * resource apk (target/resources.ap_) and not on the tests' one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // Exit code 0 only when the test passed and 1 otherwise, so scripts can test the result.
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Script script = Script.start();
        System.out.println("started " + script.activity().getClass().getName()
                + " under " + script.activity().getApplication().getClass().getName());
        // Nothing is asserted, so this test fails only if a step throws.
        script.send("kms_get_device_info", "");
        System.out.println("kms_get_device_info -> " + script.await("kms_get_device_info", 5000));
    }
}
