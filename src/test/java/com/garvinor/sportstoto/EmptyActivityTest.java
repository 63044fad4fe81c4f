/*
 * Drives the screen's two tabs by clicking them and checks that only one of the available and
 * redeemed panels is visible at a time, starting on available. It then checks that the back button
 * finishes the activity.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class EmptyActivityTest extends BackendTestBase {

    @Test
    public void tabsShowOnePanelAtATimeAndBackCloses() {
        EmptyActivity screen = launch(EmptyActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.contentAvailable).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.contentRedeemed).getVisibility());

        screen.findViewById(R.id.tabRedeemed).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.contentAvailable).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.contentRedeemed).getVisibility());

        screen.findViewById(R.id.tabAvailable).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.contentAvailable).getVisibility());

        screen.findViewById(R.id.btnBack).performClick();
        assertTrue(screen.isFinishing());
    }
}
