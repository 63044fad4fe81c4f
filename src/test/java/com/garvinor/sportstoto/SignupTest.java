/*
 * Walks sign-up against the backend. A name and a phone with a picked country code go from
 * SignupActivity as extras to SetPasswordActivity, which registers the user and opens MainActivity
 * with a saved session. Field validation is checked through the errors set on each EditText. Login
 * is checked for a saved session with a cleared task, for a refused password shown as a toast, and
 * for empty fields.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-up (SignupActivity, then SetPasswordActivity) and login.
 */
public class SignupTest extends BackendTestBase {

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * getError gives null when no error is set, so a caller's toString throws and fails the test
     * if validation let the input through.
     */
    private static CharSequence errorOf(Activity screen, int field) {
        return ((EditText) screen.findViewById(field)).getError();
    }

    /**
     * The extras mimic what SignupActivity sends, so the password screen can be tested on its own;
     * the click happens before returning, so callers only read the outcome.
     */
    private SetPasswordActivity setPassword(String password, String confirmation) {
        Intent intent = new Intent(app, SetPasswordActivity.class)
                .putExtra("phone", "+6591234567").putExtra("full_name", "Nur Aisyah");
        SetPasswordActivity screen = Robolectric.buildActivity(SetPasswordActivity.class, intent).setup().get();
        type(screen, R.id.etPassword, password);
        type(screen, R.id.etConfirmPassword, confirmation);
        screen.findViewById(R.id.btnSetPassword).performClick();
        return screen;
    }

    @Test
    public void signupWithAPickedCountryCodeEndsLoggedInAtHome() throws Exception {
        SignupActivity signup = launch(SignupActivity.class);
        type(signup, R.id.etFullName, "Nur Aisyah");
        type(signup, R.id.etPhoneNumber, "91234567");
        signup.findViewById(R.id.llCountryCode).performClick();
        // The picker is taken as the latest dialog shown; after the search text "singapore", row 0
        // must be the +65 entry, as the next assertion confirms.
        CountryCodeDialog picker = (CountryCodeDialog) ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.etSearch)).setText("singapore");
        row(picker.findViewById(R.id.rvCountries), 0).performClick();
        assertEquals("🇸🇬 +65", ((TextView) signup.findViewById(R.id.tvCountryCode)).getText().toString());

        signup.findViewById(R.id.btnNext).performClick();
        Intent next = nextStarted();
        assertEquals("SetPasswordActivity", screenOf(next));
        // The picked +65 and the typed 91234567 arrive joined as one international number.
        assertEquals("+6591234567", next.getStringExtra("phone"));
        assertEquals("Nur Aisyah", next.getStringExtra("full_name"));

        setPassword("hunter22", "hunter22");
        assertEquals("MainActivity", screenOf(waitForNextStarted()));
        SessionManager session = new SessionManager(app);
        assertTrue(session.isLoggedIn());
        // set_password.php numbers a new user as the user count plus one, so id 2 means one user
        // existed before this sign-up.
        assertEquals("2", session.getUserId());
        assertEquals("+6591234567", session.getPhone());
        assertEquals("Nur Aisyah", session.getFullName());
    }

    @Test
    public void signupRefusesAnEmptyNameOrPhone() {
        SignupActivity signup = launch(SignupActivity.class);
        type(signup, R.id.etPhoneNumber, "91234567");
        signup.findViewById(R.id.btnNext).performClick();
        assertEquals("Full name is required", errorOf(signup, R.id.etFullName).toString());

        type(signup, R.id.etFullName, "Nur Aisyah");
        type(signup, R.id.etPhoneNumber, "");
        signup.findViewById(R.id.btnNext).performClick();
        assertEquals("Phone number is required", errorOf(signup, R.id.etPhoneNumber).toString());
        assertNull(nextStarted());
    }

    @Test
    public void setPasswordRefusesEmptyShortAndMismatchedPasswords() {
        // Each call builds a fresh screen, so each error belongs to one case: empty, five
        // characters against the six-character minimum, and a confirmation differing only in its
        // last character.
        assertEquals("Password is required", errorOf(setPassword("", ""), R.id.etPassword).toString());
        assertEquals("Password must be at least 6 characters",
                errorOf(setPassword("abc12", "abc12"), R.id.etPassword).toString());
        assertEquals("Passwords do not match",
                errorOf(setPassword("abc123", "abc124"), R.id.etConfirmPassword).toString());
        assertNull(nextStarted());
    }

    private LoginActivity login(String phone, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.etPhone, phone);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void loginSavesTheSessionAndOpensHome() throws Exception {
        login(PHONE, "secret123");

        Intent home = waitForNextStarted();
        assertEquals("MainActivity", screenOf(home));
        // The clear-task flag keeps Back on the home screen from returning to login.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SessionManager session = new SessionManager(app);
        assertEquals("1", session.getUserId());
        assertEquals("Aina Rahman", session.getFullName());
        assertEquals("950", session.getBalance());
    }

    @Test
    public void loginRefusedByTheBackendIsShownAndStays() throws Exception {
        LoginActivity login = login(PHONE, "wrong-password");

        // The refusal comes back asynchronously, so the test waits for any toast before checking
        // its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid phone number or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(nextStarted());
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void loginRefusesEmptyFields() {
        LoginActivity login = login("", "secret123");
        assertEquals("Phone number is required", errorOf(login, R.id.etPhone).toString());

        login = login(PHONE, "");
        assertEquals("Password is required", errorOf(login, R.id.etPassword).toString());
        assertNull(nextStarted());
    }
}
