/*
 * Opens NumberActivity either with a lucky number, notes and request id passed as intent extras,
 * or with none. It checks the four digit boxes, the description and the ticket image fetched from
 * the backend. The download button opens a dialog: its positive button queues a DownloadManager
 * request and its neutral button opens the ticket URL in a browser. A payment without a ticket
 * dims the image and refuses to download.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NumberActivityTest extends BackendTestBase {

    /**
     * Builds the activity with the given intent through setup, so the extras are present when
     * onCreate reads them; launch takes only a class.
     */
    private static NumberActivity open(Intent intent) {
        return Robolectric.buildActivity(NumberActivity.class, intent).setup().get();
    }

    private Intent withNumber(String number, String notes, int requestId) {
        return new Intent(app, NumberActivity.class).putExtra("lucky_number", number)
                .putExtra("admin_notes", notes).putExtra("request_id", requestId);
    }

    /**
     * Joins the four boxes' texts in order, so "4729" means each box holds its own digit in its
     * place.
     */
    private static String boxes(NumberActivity screen) {
        StringBuilder digits = new StringBuilder();
        for (int box : new int[] {R.id.btnNumber1, R.id.btnNumber2, R.id.btnNumber3, R.id.btnNumber4}) {
            digits.append(((TextView) screen.findViewById(box)).getText());
        }
        return digits.toString();
    }

    private static String description(NumberActivity screen) {
        return ((TextView) screen.findViewById(R.id.tvDescription)).getText().toString();
    }

    /**
     * The ticket counts as loaded once the image view has any drawable, because the image arrives
     * asynchronously.
     */
    private static void waitForTicket(NumberActivity screen) throws InterruptedException {
        ImageView ticket = screen.findViewById(R.id.imgTicket);
        waitFor(() -> ticket.getDrawable() != null);
    }

    private static void chooseDownloadOption(NumberActivity screen, int button) {
        screen.findViewById(R.id.btnDown).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getButton(button).performClick();
        // Idling the main looper runs whatever the chosen button posted, such as the toast or the
        // started activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void numberFromTheIntentWithItsTicketToDownloadOrOpen() throws Exception {
        NumberActivity screen = open(withNumber("4729", "Good luck", 101));
        assertEquals("4729", boxes(screen));
        assertEquals("Good luck", description(screen));
        waitForTicket(screen);

        chooseDownloadOption(screen, DialogInterface.BUTTON_POSITIVE);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The backend serves the picture at ticket_image.png with the request id as query, so
        // request 101 gives this one URL for both the download and the browser.
        String ticketUrl = backend.url() + "ticket_image.png?request_id=101";
        assertEquals(ticketUrl, shadowOf(request).getUri().toString());
        assertEquals("Downloading ticket image...", ShadowToast.getTextOfLatestToast());

        chooseDownloadOption(screen, DialogInterface.BUTTON_NEUTRAL);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ticketUrl, browser.getDataString());
    }

    @Test
    public void numberWithoutNotesSaysApprovedAndAMissingTicketIsDimmed() throws Exception {
        NumberActivity screen = open(withNumber("1234", "", 102));
        assertEquals("1234", boxes(screen));
        assertEquals("Payment approved successfully!", description(screen));

        ImageView ticket = screen.findViewById(R.id.imgTicket);
        // Request 102 has no ticket at the backend; the screen signals this by setting alpha 0.1,
        // which is polled because the lookup is asynchronous.
        waitFor(() -> ticket.getAlpha() == 0.1f);
        screen.findViewById(R.id.btnDown).performClick();
        assertEquals("No ticket image available to download", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNumberHidesTheBoxes() {
        NumberActivity screen = open(withNumber("", null, 104));
        assertEquals(View.GONE, screen.findViewById(R.id.btnNumber1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnNumber4).getVisibility());
        assertEquals("No lucky number available yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnIntentNumberTheFirstApprovedOneIsFetchedWithItsTicket() throws Exception {
        logIn("1", PHONE);
        // With no extras at all and a user logged in, the screen fetches the history itself and
        // shows request 101's number and notes.
        NumberActivity screen = open(new Intent(app, NumberActivity.class));

        waitFor(() -> boxes(screen).equals("4729"));
        assertEquals("Good luck in Sunday's draw!", description(screen));
        waitForTicket(screen);
    }
}
