package com.garvinor.sportstoto;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Deposit screen: its title and a back button.
 */
public class DepositActivity extends AppCompatActivity {

    /**
     * Back only finishes this screen, returning to whichever screen opened it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);

        // Back button
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }
}
