/*
 * Checks that the welcome screen's banner pager advances by itself and moves the active dot with
 * it. It also checks that the three buttons open sign-up, login and home as a guest.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;

import java.time.Duration;

public class WelcomeActivityTest extends BackendTestBase {

    private static int drawableOf(WelcomeActivity welcome, int dot) {
        // Compares the resource id each dot's drawable was created from, since two loaded
        // drawables cannot be compared directly for equality.
        return shadowOf(((ImageView) welcome.findViewById(dot)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bannerPagesSlideByThemselvesWithTheirDot() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        assertEquals(R.drawable.dot_active, drawableOf(welcome, R.id.dot1));
        assertEquals(R.drawable.dot_inactive, drawableOf(welcome, R.id.dot2));

        // After four seconds of main-looper time the pager must have slid exactly once, from page
        // 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, ((ViewPager2) welcome.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(R.drawable.dot_inactive, drawableOf(welcome, R.id.dot1));
        assertEquals(R.drawable.dot_active, drawableOf(welcome, R.id.dot2));
    }

    @Test
    public void buttonsOpenSignupLoginAndGuestHome() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);

        welcome.findViewById(R.id.btnSignup).performClick();
        assertEquals("SignupActivity", screenOf(nextStarted()));
        welcome.findViewById(R.id.btnLogin).performClick();
        assertEquals("LoginActivity", screenOf(nextStarted()));
        welcome.findViewById(R.id.tvGuest).performClick();
        assertEquals("MainActivity", screenOf(nextStarted()));
    }
}
