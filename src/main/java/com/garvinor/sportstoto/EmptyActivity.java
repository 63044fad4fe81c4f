/*
 * Shows a two-tab screen, Available and Redeemed, with a back button. Tapping a tab calls
 * setActiveTab, which highlights that tab's indicator and label and shows only its content panel;
 * the Available tab is selected when the screen opens.
 */
package com.garvinor.sportstoto;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {

    private LinearLayout tabAvailable;
    private LinearLayout tabRedeemed;
    private LinearLayout contentAvailable;
    private LinearLayout contentRedeemed;
    private View availableIndicator;
    private View redeemedIndicator;
    private ImageView btnBack;
    private TextView tvAvailable;
    private TextView tvRedeemed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_empty);

        // Views must be looked up before listeners are attached and before setActiveTab touches
        // them, or those calls would hit null fields.
        initializeViews();
        setupTabListeners();
        setupBackButton();
        
        // Set initial state - Available tab active
        setActiveTab(0);
    }

    private void initializeViews() {
        tabAvailable = findViewById(R.id.tabAvailable);
        tabRedeemed = findViewById(R.id.tabRedeemed);
        contentAvailable = findViewById(R.id.contentAvailable);
        contentRedeemed = findViewById(R.id.contentRedeemed);
        availableIndicator = findViewById(R.id.availableIndicator);
        redeemedIndicator = findViewById(R.id.redeemedIndicator);
        btnBack = findViewById(R.id.btnBack);
        
        // These labels are resolved by android.R.id.text1 inside each tab, whereas setActiveTab
        // reaches the labels through getChildAt(0) instead.
        tvAvailable = tabAvailable.findViewById(android.R.id.text1);
        tvRedeemed = tabRedeemed.findViewById(android.R.id.text1);
    }

    private void setupTabListeners() {
        tabAvailable.setOnClickListener(v -> setActiveTab(0));
        tabRedeemed.setOnClickListener(v -> setActiveTab(1));
    }

    private void setupBackButton() {
        // Delegates to the system back handling, so the button behaves like the device back key.
        btnBack.setOnClickListener(v -> onBackPressed());
    }

    /**
     * Index 0 selects Available and any other value selects Redeemed. Both branches set
     * indicators, panels and label colours for both tabs, so the result does not depend on the
     * previous state.
     */
    private void setActiveTab(int tabIndex) {
        if (tabIndex == 0) {
            // Available tab is active
            availableIndicator.setBackgroundColor(getResources().getColor(R.color.primary_color));
            redeemedIndicator.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            contentAvailable.setVisibility(View.VISIBLE);
            contentRedeemed.setVisibility(View.GONE);
            
            // Update text colors
            TextView tvAvailableText = (TextView) tabAvailable.getChildAt(0);
            // Assumes each tab's first child is a TextView; any other first child would make these
            // casts throw ClassCastException.
            TextView tvRedeemedText = (TextView) tabRedeemed.getChildAt(0);
            tvAvailableText.setTextColor(getResources().getColor(R.color.black));
            tvRedeemedText.setTextColor(getResources().getColor(R.color.text_secondary));
        } else {
            // Redeemed tab is active
            redeemedIndicator.setBackgroundColor(getResources().getColor(R.color.primary_color));
            availableIndicator.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            contentAvailable.setVisibility(View.GONE);
            contentRedeemed.setVisibility(View.VISIBLE);
            
            // Update text colors
            TextView tvAvailableText = (TextView) tabAvailable.getChildAt(0);
            TextView tvRedeemedText = (TextView) tabRedeemed.getChildAt(0);
            tvAvailableText.setTextColor(getResources().getColor(R.color.text_secondary));
            tvRedeemedText.setTextColor(getResources().getColor(R.color.black));
        }
    }
}
