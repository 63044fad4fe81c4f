/*
 * Checks where the splash screen leads. A logged-out user reaches welcome after a two-second
 * delay, and a logged-in user has profile and payment history cached before home opens. A user
 * unknown to the backend is logged out to welcome. A backend slower than the timeout still leads
 * to home exactly once.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

public class SplashActivityTest extends BackendTestBase {

    @Test
    public void loggedOutUserSeesWelcomeAfterTheDelay() {
        launch(SplashActivity.class);
        // 1900 ms and then 100 ms more bracket the two-second delay: nothing has started just
        // before it, and welcome starts at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("WelcomeActivity", screenOf(nextStarted()));
    }

    @Test
    public void loggedInUserHasDataPreloadedThenSeesHome() throws Exception {
        logIn("1", PHONE);
        launch(SplashActivity.class);

        assertEquals("MainActivity", screenOf(waitForNextStarted()));
        assertNotNull(DataPreloader.getCachedUserData(app));
        assertNotNull(DataPreloader.getCachedPaymentHistory(app));
        SessionManager session = new SessionManager(app);
        assertEquals("Aina Rahman", session.getFullName());
        assertEquals("950", session.getBalance());
    }

    @Test
    public void userTheBackendNoLongerKnowsIsLoggedOutToWelcome() throws Exception {
        logIn("99", "+60999000111");
        launch(SplashActivity.class);

        assertEquals("WelcomeActivity", screenOf(waitForNextStarted()));
        assertFalse(new SessionManager(app).isLoggedIn());
        assertNull(DataPreloader.getCachedUserData(app));
    }

    @Test
    public void preloadSlowerThanTheTimeoutOpensHomeOnce() throws Exception {
        logIn("1", PHONE);
        synchronized (backend) { // holds the backend's replies
            launch(SplashActivity.class);
            // handle is a synchronized method on this same object, so while this block runs no
            // reply can leave and home must open from the timeout alone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("MainActivity", screenOf(nextStarted()));
        }
        waitFor(() -> DataPreloader.getCachedUserData(app) != null && DataPreloader.getCachedPaymentHistory(app) != null);
        // Once replies resume and the preload completes, no second start of home may follow.
        assertNull(nextStarted());
    }
}
