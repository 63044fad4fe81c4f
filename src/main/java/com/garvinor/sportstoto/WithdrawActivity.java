package com.garvinor.sportstoto;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Withdraw screen: its title and a back button.
 */
public class WithdrawActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        // Back button
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }
}
