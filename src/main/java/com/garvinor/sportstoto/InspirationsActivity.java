/*
 * Shows the inspirations layout, and its back button finishes the activity, returning to whichever
 * screen started it.
 */
package com.garvinor.sportstoto;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class InspirationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspirations);

        // Back button
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }
}
