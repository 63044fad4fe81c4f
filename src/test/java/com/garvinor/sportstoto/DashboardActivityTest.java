/*
 * Launches DashboardActivity against the backend. The session's phone shows at once; the name and
 * a formatted balance then come from the backend, which also updates the stored balance. A fresh
 * cache is shown with the backend down, each button starts its screen, Home finishes, and the
 * plain screens close on back.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;

public class DashboardActivityTest extends BackendTestBase {

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    @Test
    public void showsNameAndPhoneThenTheBackendsFormattedBalance() throws Exception {
        logIn("1", PHONE);
        JsonObject user = backend.state().getAsJsonArray("users").get(0).getAsJsonObject();
        // Pairs of raw balance and shown text: 950 gives "USD 950.00", 12345.6 gives "USD
        // 12,345.60" with grouping, 2500000 gives "USD 2.50M", and 3000000000 gives "USD 3.00B".
        String[][] balances = {
            {"950", "USD 950.00"}, {"12345.6", "USD 12,345.60"}, {"2500000", "USD 2.50M"}, {"3000000000", "USD 3.00B"}};
        for (String[] balance : balances) {
            // Changes the seeded user's balance in the backend state before each launch, so each
            // new dashboard fetches the new value.
            user.addProperty("balance", balance[0]);
            DashboardActivity dashboard = launch(DashboardActivity.class);
            assertEquals(PHONE, text(dashboard, R.id.tvUserPhone));

            // The balance text changes only after the reply arrives, so the wait polls until the
            // expected string appears.
            waitFor(() -> text(dashboard, R.id.tvBalance).equals(balance[1]));
            assertEquals("Aina Rahman", text(dashboard, R.id.tvUserName));
            // The session keeps the raw value, not the formatted text.
            assertEquals(balance[0], new SessionManager(app).getBalance());
        }
    }

    @Test
    public void cachedUserDataIsShownWithoutTheBackend() {
        logIn("1", PHONE);
        // Writes a user entry stamped with the current time into the preferences the preloader
        // reads, so it counts as fresh.
        app.getSharedPreferences("app_data_cache", 0).edit()
                .putString(DataPreloader.KEY_USER_DATA, "{\"status\":\"success\",\"full_name\":\"Cached Name\",\"balance\":\"1500\"}")
                .putLong("user_data_cache_time", System.currentTimeMillis()).commit();
        // With the backend stopped, the values shown can only come from the cache.
        backend.stop();
        DashboardActivity dashboard = launch(DashboardActivity.class);

        assertEquals("Cached Name", text(dashboard, R.id.tvUserName));
        assertEquals("USD 1,500.00", text(dashboard, R.id.tvBalance));
    }

    @Test
    public void buttonsOpenTheirScreensAndHomeCloses() {
        DashboardActivity dashboard = launch(DashboardActivity.class);

        dashboard.findViewById(R.id.llBuy4D).performClick();
        // Each call takes the next recorded intent off the queue, so each assertion sees only the
        // intent from the click just before it.
        assertEquals("TicketsActivity", screenOf(nextStarted()));
        dashboard.findViewById(R.id.llWithdrawals).performClick();
        assertEquals("WithdrawActivity", screenOf(nextStarted()));
        dashboard.findViewById(R.id.llDeposit).performClick();
        assertEquals("DepositActivity", screenOf(nextStarted()));
        dashboard.findViewById(R.id.llTransactionHistory).performClick();
        assertEquals("TransactionActivity", screenOf(nextStarted()));

        dashboard.findViewById(R.id.llHome).performClick();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void plainScreensOpenAndTheirBackButtonCloses() {
        for (Class<? extends Activity> screen : Arrays.asList(TicketsActivity.class, WithdrawActivity.class,
                DepositActivity.class, InspirationsActivity.class)) {
            // Each plain screen needs only a back button that finishes it.
            Activity opened = launch(screen);
            opened.findViewById(R.id.btnBack).performClick();
            assertTrue(screen.getSimpleName(), opened.isFinishing());
        }
    }
}
