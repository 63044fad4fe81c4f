/*
 * Adds HomeFragment to the container, built from the stored session's user id, phone, full name
 * and balance.
 */
package com.garvinor.sportstoto;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts HomeFragment with the session's user; a guest has an empty session.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the fragment it already holds, so adding
        // only when there is no saved state keeps a second copy out of the container.
        if (savedInstanceState == null) {
            SessionManager sessionManager = new SessionManager(this);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, HomeFragment.newInstance(sessionManager.getUserId(),
                            sessionManager.getPhone(), sessionManager.getFullName(), sessionManager.getBalance()))
                    .commit();
        }
    }
}
