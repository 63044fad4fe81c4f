/*
 * Exercises the ResultsManager singleton through its listener. A first load fetches from the
 * backend, and a plain load inside the two-minute window keeps the old first prize even after the
 * backend's state changes. A forced refresh fetches again. A stopped backend or a reply without
 * results gives defaults with first prize 0000.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class ResultsManagerTest extends BackendTestBase {
    private ResultsManager results;
    /**
     * volatile so that a value the listener writes is seen by waitFor's reads on the test thread.
     */
    private volatile ResultsManager.ResultsData told;

    @Before
    public void freshManager() throws Exception {
        resetResultsManager();
        results = ResultsManager.getInstance();
        results.addListener(data -> told = data);
    }

    /**
     * Clears the last reported data first, so the wait below can only end on a report caused by
     * this call.
     */
    private String load(boolean forceRefresh) throws InterruptedException {
        told = null;
        if (forceRefresh) {
            results.forceRefreshResults(app);
        } else {
            results.loadResults(app, false);
        }
        waitFor(() -> told != null);
        return told.firstPrize;
    }

    @Test
    public void freshResultsAreCachedReusedForTwoMinutesAndForcedAgain() throws Exception {
        assertEquals("4729", load(false));
        assertEquals(5, told.specialNumbers.size());
        assertEquals("7781", told.specialNumbers.get(0)[1]);

        backend.state().getAsJsonObject("results").addProperty("first_prize", "1111");
        assertEquals("4729", load(false));
        assertEquals("1111", load(true));

        backend.state().getAsJsonObject("results").addProperty("first_prize", "2222");
        // Advancing the main looper's clock three minutes passes the two-minute reuse window, so
        // the plain load that follows refetches and sees 2222.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("2222", load(false));
    }

    @Test
    public void failedCallGivesTheDefaultResults() throws Exception {
        backend.stop();
        assertEquals("0000", load(false));
        assertEquals("2025-09-21", told.drawDate);
    }

    @Test
    public void replyWithoutResultsGivesTheDefaultResults() throws Exception {
        backend.state().remove("results");
        assertEquals("0000", load(false));
    }
}
