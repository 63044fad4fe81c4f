/*
 * Checks the transaction history screen for a logged-in user. The list first shows deposits, and
 * the withdrawals toggle swaps it to withdrawals and turns that button's text white. A user
 * without transactions sees the empty panel instead of the list.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class TransactionActivityTest extends BackendTestBase {

    private static String requestTypeOfFirstRow(TransactionActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rvTransactionHistory);
        return ((TextView) row(list, 0).findViewById(R.id.tvRequestType)).getText().toString();
    }

    @Test
    public void depositsAreListedAndTheToggleSwitchesToWithdrawals() throws Exception {
        logIn("1", PHONE);
        TransactionActivity screen = launch(TransactionActivity.class);
        RecyclerView list = screen.findViewById(R.id.rvTransactionHistory);

        // Waiting for the list to become visible stands for waiting until the deposits have
        // loaded.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("deposit", requestTypeOfFirstRow(screen));

        screen.findViewById(R.id.btnWithdrawals).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("withdrawal", requestTypeOfFirstRow(screen));
        // 0xFFFFFFFF is opaque white as an ARGB int, marking the selected toggle.
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.btnWithdrawals)).getCurrentTextColor());

        screen.findViewById(R.id.btnBack).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noTransactionsShowsTheEmptyState() throws Exception {
        logIn("1", OTHER_PHONE);
        TransactionActivity screen = launch(TransactionActivity.class);

        waitFor(() -> screen.findViewById(R.id.llNoTransactions).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.rvTransactionHistory).getVisibility());
    }
}
