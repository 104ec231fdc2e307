/*
 * waitFor is the shared polling loop. storeRemoteConfig uses it to block until its fetch listener
 * has run, and the SMS tests use it to wait for lists that are filled by background work.
 */
package com.lorbetix.mobilecarriers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for work that runs on background threads and posts back to the paused main looper; fetches
 * the remote config.
 */
final class TestUtil {
    private TestUtil() {
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds. Each round first drains the main looper, so callbacks posted
        // from other threads can run, then checks the condition, then sleeps 20 ms. Any exception
        // the condition throws propagates at once.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Fetches the remote config and copies it into "PREFERENCE" the way ActivityMainDrawer does. */
    static void storeRemoteConfig(final Activity activity) throws Exception {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        final AtomicInteger done = new AtomicInteger();
        // fetch(0) allows no cached result older than zero seconds, so the values come from a
        // fresh fetch. A listener bound to the activity runs on the main thread, which is why
        // waitFor's looper draining lets it complete.
        config.fetch(0).addOnCompleteListener(activity, task -> {
            // Runs even when the fetch failed. Activating before reading makes the getters below
            // return the fetched values; each is stored under the same key it has in the config.
            config.activateFetched();
            SharedPreferences.Editor editor = activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();
            for (int key : new int[]{R.string.ENABLED_OBLETIA, R.string.ENABLED_MEGAFON, R.string.ENABLED_MEDIA24}) {
                editor.putBoolean(activity.getString(key), config.getBoolean(activity.getString(key)));
            }
            for (int key : new int[]{R.string.SECRET, R.string.CARRIER_MAPPING, R.string.UID, R.string.SLA}) {
                editor.putString(activity.getString(key), config.getString(activity.getString(key)));
            }
            editor.apply();
            // 0 means still pending, 1 a successful fetch, 2 a failure; the assertion below turns
            // a failed fetch into a test failure.
            done.set(task.isSuccessful() ? 1 : 2);
        });
        waitFor(() -> done.get() != 0);
        assertEquals(1, done.get());
    }
}
