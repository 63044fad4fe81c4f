/*
 * Drives CountryCodeDialog on top of a launched SignupActivity. Typing in the search field filters
 * the list, a tapped row reports its code and flag to the listener and closes the dialog, and the
 * close button closes it with no pick.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class CountryCodeDialogTest extends BackendTestBase {
    /**
     * The listener fills it, with the code at index 0 and the flag at index 1; both stay null when
     * nothing is picked.
     */
    private final String[] picked = new String[2];

    private CountryCodeDialog open() {
        CountryCodeDialog dialog = new CountryCodeDialog(launch(SignupActivity.class), "+60", (code, flag) -> {
            picked[0] = code;
            picked[1] = flag;
        });
        dialog.show();
        return dialog;
    }

    private static RecyclerView list(CountryCodeDialog dialog) {
        return dialog.findViewById(R.id.rvCountries);
    }

    private static void search(CountryCodeDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.etSearch)).setText(text);
    }

    @Test
    public void searchFiltersByNameOrCodeAndEmptyShowsAll() {
        CountryCodeDialog dialog = open();
        assertEquals(9, list(dialog).getAdapter().getItemCount());

        // An upper-case query still matches because filter lowercases both the query and the
        // names.
        search(dialog, "MYAN");
        assertEquals(1, list(dialog).getAdapter().getItemCount());
        assertEquals("+95", ((TextView) row(list(dialog), 0).findViewById(R.id.tvCountryCode)).getText().toString());

        // A match on the code: two codes contain "+97".
        search(dialog, "+97");
        assertEquals(2, list(dialog).getAdapter().getItemCount());

        search(dialog, "");
        assertEquals(9, list(dialog).getAdapter().getItemCount());
    }

    @Test
    public void aPickReachesTheListenerAndClosesTheSheet() {
        CountryCodeDialog dialog = open();
        search(dialog, "bangla");
        // row lays the list out first, because a view holder exists only after layout.
        row(list(dialog), 0).performClick();

        assertEquals("+880", picked[0]);
        assertEquals("🇧🇩", picked[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeButtonClosesTheSheet() {
        CountryCodeDialog dialog = open();
        dialog.findViewById(R.id.ivClose).performClick();

        assertFalse(dialog.isShowing());
        // The close button never reaches the listener.
        assertEquals(null, picked[0]);
    }
}
