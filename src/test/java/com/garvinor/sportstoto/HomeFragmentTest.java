/*
 * Checks the home screen hosted by MainActivity against the backend. It covers the recent-activity
 * list filled from a logged-in user's payment history, the empty state for a user with none, and
 * history read from shared preferences while the backend is stopped. It also covers the
 * quick-action and menu targets, and the logout of a user the backend does not know. Each test
 * sets up a session, launches the activity and polls with waitFor until the asynchronous loads
 * have reached the views.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class HomeFragmentTest extends BackendTestBase {

    /**
     * Looks the list up afresh on each call, so lambdas polled by waitFor read the current adapter
     * and not a value taken before loading.
     */
    private static RecyclerView history(MainActivity main) {
        return main.findViewById(R.id.rvRecentActivity);
    }

    @Test
    public void homeListsTheUsersHistoryFromTheBackendAndPreloadsResults() throws Exception {
        resetResultsManager();
        logIn("1", PHONE);
        MainActivity main = launch(MainActivity.class);

        // One polled condition covers both the adapter reaching four rows and ResultsManager
        // holding results, so the assertions below run only after both loads have landed.
        waitFor(() -> history(main).getAdapter().getItemCount() == 4 && ResultsManager.getInstance().hasCachedResults());
        assertEquals(View.VISIBLE, history(main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llNoActivity).getVisibility());
        // Index 3 is the fourth and last row; tapping this same row opens request 101 with number
        // 4729 in rowTapOpensItsLuckyNumber.
        View last = row(history(main), 3);
        assertEquals("Maybank", ((TextView) last.findViewById(R.id.tvPaymentMethod)).getText().toString());
        assertEquals("USD 10.00", ((TextView) last.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals("approved", ((TextView) last.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("4729", ResultsManager.getInstance().getCachedResults().firstPrize);
    }

    @Test
    public void rowTapOpensItsLuckyNumber() throws Exception {
        logIn("1", PHONE);
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> history(main).getAdapter().getItemCount() == 4);

        row(history(main), 3).performClick();
        Intent number = nextStarted();
        assertEquals("NumberActivity", screenOf(number));
        assertEquals("4729", number.getStringExtra("lucky_number"));
        assertEquals("Good luck in Sunday's draw!", number.getStringExtra("admin_notes"));
        // -1 is only getIntExtra's fallback, so a missing request_id extra fails here instead of
        // passing as some default.
        assertEquals(101, number.getIntExtra("request_id", -1));
    }

    @Test
    public void userWithNoHistorySeesTheEmptyState() throws Exception {
        logIn("1", OTHER_PHONE);
        MainActivity main = launch(MainActivity.class);

        waitFor(() -> main.findViewById(R.id.llNoActivity).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history(main).getVisibility());
    }

    @Test
    public void cachedHistoryIsShownWithoutTheBackend() throws Exception {
        logIn("1", PHONE);
        String cached = "{\"status\":\"success\",\"data\":{\"payment_history\":[{\"id\":7,\"payment_method\":\"Cash\","
                + "\"status\":\"approved\",\"total_amount\":5,\"big_amount\":5,\"small_amount\":0,\"transaction_id\":\"T7\","
                + "\"sender_address\":\"-\",\"formatted_date\":\"today\",\"updated_at\":\"today\"}]}}";
        // Mode 0 is Context.MODE_PRIVATE, and commit writes synchronously, so the entry and its
        // current-time timestamp exist before the activity launches and reads them.
        app.getSharedPreferences("app_data_cache", 0).edit()
                .putString(DataPreloader.KEY_PAYMENT_HISTORY, cached)
                .putLong("payment_history_cache_time", System.currentTimeMillis()).commit();
        // With the backend stopped before launch, the single Cash row can only come from the
        // cached entry written above.
        backend.stop();
        MainActivity main = launch(MainActivity.class);

        waitFor(() -> history(main).getAdapter().getItemCount() == 1);
        assertEquals("Cash", ((TextView) row(history(main), 0).findViewById(R.id.tvPaymentMethod)).getText().toString());
    }

    @Test
    public void quickActionsAndMenuOpenTheirScreens() {
        MainActivity main = launch(MainActivity.class);

        main.findViewById(R.id.llScanAction).performClick();
        assertEquals("EmptyActivity", screenOf(nextStarted()));
        main.findViewById(R.id.llTicketsAction).performClick();
        assertEquals("TicketsActivity", screenOf(nextStarted()));
        main.findViewById(R.id.llResultsAction).performClick();
        Intent results = nextStarted();
        assertEquals(Intent.ACTION_VIEW, results.getAction());
        // Results open as an ACTION_VIEW web intent; only the end of the path is checked, so the
        // host is not pinned by this test.
        assertTrue(results.getDataString().endsWith("/happenings_events_promotions.asp"));
        main.findViewById(R.id.llinspirations).performClick();
        assertEquals("InspirationsActivity", screenOf(nextStarted()));
        main.findViewById(R.id.btnMenu).performClick();
        assertEquals("DashboardActivity", screenOf(nextStarted()));
    }

    @Test
    public void accountCheckOnResumeLogsOutADeletedUser() throws Exception {
        logIn("99", OTHER_PHONE);
        MainActivity main = launch(MainActivity.class);

        Intent welcome = waitForNextStarted();
        assertEquals("WelcomeActivity", screenOf(welcome));
        // The clear-task flag makes the welcome screen replace the whole back stack, so Back
        // cannot return to the home screen after logout.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(new SessionManager(app).isLoggedIn());
        assertTrue(main.isFinishing());
    }
}
