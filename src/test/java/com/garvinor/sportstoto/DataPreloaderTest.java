/*
 * Runs a full preload for the logged-in user, then checks how long the two cached entries last and
 * that clearing them works. Of the preloader's callbacks, only completion is used.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

public class DataPreloaderTest extends BackendTestBase {

    private void preload() throws InterruptedException {
        logIn("1", PHONE);
        // An array, so the anonymous listener can set the flag.
        boolean[] complete = {false};
        DataPreloader preloader = new DataPreloader(app);
        preloader.setListener(new DataPreloader.DataPreloadListener() {
            @Override public void onUserDataLoaded(String userDataJson) {}
            @Override public void onPaymentHistoryLoaded(String paymentHistoryJson) {}
            @Override public void onPreloadComplete() { complete[0] = true; }
            @Override public void onPreloadError(String error) {}
            @Override public void onUserDeleted() {}
        });
        preloader.preloadAllData();
        waitFor(() -> complete[0]);
    }

    @Test
    public void cachesStayValidForThirtySeconds() throws Exception {
        preload();
        // Moves the main looper's clock 29 seconds forward, and the app's classes read that clock
        // as the time; both entries are still there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNotNull(DataPreloader.getCachedUserData(app));
        assertNotNull(DataPreloader.getCachedPaymentHistory(app));
        assertTrue(DataPreloader.isCacheValid(app, DataPreloader.KEY_USER_DATA));

        // Two more seconds make 31 since caching, past the 30-second limit, so the getters return
        // null and isCacheValid returns false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(DataPreloader.getCachedUserData(app));
        assertNull(DataPreloader.getCachedPaymentHistory(app));
        assertFalse(DataPreloader.isCacheValid(app, DataPreloader.KEY_PAYMENT_HISTORY));
    }

    @Test
    public void clearCacheEmptiesBoth() throws Exception {
        preload();
        // Runs right after the preload with the clock not advanced, so the nulls come from
        // clearing, not from expiry.
        DataPreloader.clearCache(app);
        assertNull(DataPreloader.getCachedUserData(app));
        assertNull(DataPreloader.getCachedPaymentHistory(app));
    }
}
