/*
 * Shows the signed-in user's name, phone and balance, and links to the ticket, deposit, withdrawal
 * and transaction screens. Values are layered: SessionManager's stored values are shown first,
 * then fields from DataPreloader's cached get_user JSON overwrite them. When DataPreloader reports
 * the "cached_user_data" entry as stale, get_user.php is requested, and the reply updates the
 * labels. Each fresher value is also written back into SessionManager, so other screens read the
 * same name and balance. onResume repeats the network refresh whenever the cache is stale.
 */
package com.garvinor.sportstoto;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Locale;

public class DashboardActivity extends AppCompatActivity {
    
    private TextView tvBalance, tvUserName, tvUserPhone;
    private ImageButton btnBack;
    private LinearLayout llHome, llBuy4D, llWithdrawals, llDeposit, llTransactionHistory;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Pads the root view by the system bar insets so that content is not drawn under the
        // status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);

        // The views must be bound before the listeners and loaders run, because both write to
        // these fields.
        initializeViews();
        setupClickListeners();
        loadUserDataWithCache();
        loadBalanceWithCache();
    }

    private void initializeViews() {
        tvBalance = findViewById(R.id.tvBalance);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserPhone = findViewById(R.id.tvUserPhone);
        
        btnBack = findViewById(R.id.btnBack);
        llHome = findViewById(R.id.llHome);
        llBuy4D = findViewById(R.id.llBuy4D);
        llWithdrawals = findViewById(R.id.llWithdrawals);
        llDeposit = findViewById(R.id.llDeposit);
        llTransactionHistory = findViewById(R.id.llTransactionHistory);
    }

    private void setupClickListeners() {
        // Back and Home both just finish this activity to return to the one beneath it. The
        // left-slide animation runs in reverse of the right-slide used when moving forward.
        btnBack.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        llHome.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // The forward screens are stacked on top of this one, so coming back runs onResume and may
        // trigger a refresh.
        llBuy4D.setOnClickListener(v -> {
            Intent intent = new Intent(DashboardActivity.this, TicketsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        llWithdrawals.setOnClickListener(v -> {
            Intent intent = new Intent(DashboardActivity.this, WithdrawActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        llDeposit.setOnClickListener(v -> {
            Intent intent = new Intent(DashboardActivity.this, DepositActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        llTransactionHistory.setOnClickListener(v -> {
            Intent intent = new Intent(DashboardActivity.this, TransactionActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    /**
     * Gives the system back gesture the same reverse slide as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Three sources are applied in turn, each overwriting the last: the session balance, then the
     * cached JSON balance, then a network fetch if the cache is stale.
     */
    private void loadBalanceWithCache() {
        String cachedBalance = sessionManager.getBalance();
        // A null or empty stored balance is shown as "USD 0.00" rather than being formatted.
        if (cachedBalance != null && !cachedBalance.isEmpty()) {
            String formattedBalance = formatBalance(cachedBalance);
            tvBalance.setText("USD " + formattedBalance);
        } else {
            tvBalance.setText("USD 0.00");
        }
        
        String cachedUserData = DataPreloader.getCachedUserData(this);
        if (cachedUserData != null) {
            try {
                JsonObject json = new Gson().fromJson(cachedUserData, JsonObject.class);
                // The cached balance is used only when the JSON has status "success". On a parse
                // or type error, the catch leaves the session value on screen.
                if (json.has("status") && json.get("status").getAsString().equals("success")) {
                    if (json.has("balance")) {
                        String balance = json.get("balance").getAsString();
                        String formattedBalance = formatBalance(balance);
                        tvBalance.setText("USD " + formattedBalance);
                        String userId = sessionManager.getUserId();
                        String phone = sessionManager.getPhone();
                        String fullName = sessionManager.getFullName();
                        // setLogin rewrites the whole session, so the current id, phone and name
                        // are read back and passed in unchanged. Only the balance changes.
                        sessionManager.setLogin(true, userId, phone, fullName, balance);
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("DashboardActivity", "Error parsing cached user data: " + e.getMessage());
            }
        }

        // Both loaders check the same cache key, so a stale cache sends two get_user.php requests,
        // one for the name and one for the balance.
        if (!DataPreloader.isCacheValid(this, "cached_user_data")) {
            fetchLatestBalance();
        }
    }

    private void loadUserDataWithCache() {
        // The phone label is only ever set from the session here. The cached JSON is consulted for
        // the name alone.
        tvUserName.setText(sessionManager.getFullName());
        tvUserPhone.setText(sessionManager.getPhone());
        String cachedUserData = DataPreloader.getCachedUserData(this);
        if (cachedUserData != null) {
            try {
                JsonObject json = new Gson().fromJson(cachedUserData, JsonObject.class);
                if (json.has("status") && json.get("status").getAsString().equals("success")) {
                    if (json.has("full_name")) {
                        String fullName = json.get("full_name").getAsString();
                        tvUserName.setText(fullName);
                        // Update session with latest full name from cache
                        sessionManager.setFullName(fullName);
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("DashboardActivity", "Error parsing cached user data: " + e.getMessage());
            }
        }
        if (!DataPreloader.isCacheValid(this, "cached_user_data")) {
            loadUserData();
        }
    }

    /**
     * Refreshes only the name label and the session name. It quietly does nothing when there is
     * neither a user id nor a phone.
     */
    private void loadUserData() {
        String userId = sessionManager.getUserId();
        String phone = sessionManager.getPhone();
        
        if (userId == null || userId.isEmpty()) {
            if (phone == null || phone.isEmpty()) {
                return;
            }
        }

        java.util.Map<String, String> params = new java.util.HashMap<>();
        // Exactly one identifier is sent: user_id if present, otherwise phone. For example, id
        // "42" with phone "+60123" sends only user_id=42.
        if (userId != null && !userId.isEmpty()) {
            params.put("user_id", userId);
        } else if (phone != null && !phone.isEmpty()) {
            params.put("phone", phone);
        }

        ApiClient.postRequest("get_user.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The view and session updates are posted with runOnUiThread, so they run on the
                // main thread whatever thread ApiClient uses for the callback.
                runOnUiThread(() -> {
                    try {
                        JsonObject json = new Gson().fromJson(response, JsonObject.class);
                        if (json.has("status") && json.get("status").getAsString().equals("success")) {
                            if (json.has("full_name")) {
                                String fullName = json.get("full_name").getAsString();
                                tvUserName.setText(fullName);
                                sessionManager.setFullName(fullName);
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.e("DashboardActivity", "Error parsing user data: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Errors are only logged, so the labels keep the session or cached values already
                // shown.
                android.util.Log.e("DashboardActivity", "Error fetching user data: " + error);
            }
        });
    }

    /**
     * Same identifier rule as loadUserData, but a missing identifier is logged before returning.
     */
    private void fetchLatestBalance() {
        String userId = sessionManager.getUserId();
        String phone = sessionManager.getPhone();
        
        if (userId == null || userId.isEmpty()) {
            if (phone == null || phone.isEmpty()) {
                android.util.Log.e("DashboardActivity", "No user ID or phone available");
                return;
            }
        }

        java.util.Map<String, String> params = new java.util.HashMap<>();
        if (userId != null && !userId.isEmpty()) {
            params.put("user_id", userId);
        } else if (phone != null && !phone.isEmpty()) {
            params.put("phone", phone);
        }

        android.util.Log.d("DashboardActivity", "Fetching latest balance for user: " + 
            (userId != null ? userId : phone));

        ApiClient.postRequest("get_user.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(() -> {
                    try {
                        android.util.Log.d("DashboardActivity", "Balance API Response: " + response);
                        
                        JsonObject json = new Gson().fromJson(response, JsonObject.class);
                        if (json.has("status") && json.get("status").getAsString().equals("success")) {
                            // A success reply without a balance field is treated as "0.00", so it
                            // resets both the label and the stored balance to zero.
                            String latestBalance = json.has("balance") ? json.get("balance").getAsString() : "0.00";
                            android.util.Log.d("DashboardActivity", "Latest balance from API: " + latestBalance);

                            String fullName = sessionManager.getFullName();
                            // userId and phone are the values captured before the request, so the
                            // session keeps the identifiers that were used to ask.
                            sessionManager.setLogin(true, userId, phone, fullName, latestBalance);

                            String formattedBalance = formatBalance(latestBalance);

                            tvBalance.setText("USD " + formattedBalance);
                        } else {
                            android.util.Log.e("DashboardActivity", "API returned error status");
                        }
                    } catch (Exception e) {
                        android.util.Log.e("DashboardActivity", "Error parsing balance response: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onError(String error) {
                android.util.Log.e("DashboardActivity", "Error fetching balance: " + error);
            }
        });
    }  

    /**
     * Parses the string and picks a format by size, using the device locale's symbols. 2500000000
     * gives "2.50B", 1500000 gives "1.50M", 12345.6 gives "12,345.60" with grouping, and 5 gives
     * "5.00". Negative amounts skip the grouped branch, so -1500 gives "-1500.00". Text that does
     * not parse as a number is returned unchanged.
     */
    private String formatBalance(String balance) {
        try {
            double amount = Double.parseDouble(balance);
            if (amount >= 1000000) {
                if (amount >= 1000000000) {
                    // The B and M branches go through String.format with two decimals. A locale
                    // that uses a comma decimal separator shows "1,50M".
                    return String.format(Locale.getDefault(), "%.2fB", amount / 1000000000.0);
                } else {
                    return String.format(Locale.getDefault(), "%.2fM", amount / 1000000.0);
                }
            }
            if (amount >= 1000) {
                java.text.DecimalFormat df = new java.text.DecimalFormat("#,##0.00", 
                                            new java.text.DecimalFormatSymbols(Locale.getDefault()));
                return df.format(amount);
            }
            java.text.DecimalFormat df = new java.text.DecimalFormat("0.00", 
                                        new java.text.DecimalFormatSymbols(Locale.getDefault()));
            return df.format(amount);
        } catch (NumberFormatException e) {
            return balance;
        }
    }

    /**
     * Updates the name and phone labels only with non-empty reply values. However, it saves the
     * reply's full_name into the session even when that is empty, keeping the stored balance and
     * the original identifiers.
     */
    private void fetchUserData() {
        String userId = sessionManager.getUserId();
        String phone = sessionManager.getPhone();
        if (userId == null || userId.isEmpty()) {
            if (phone == null || phone.isEmpty()) {
                android.util.Log.e("DashboardActivity", "No user ID or phone available");
                return;
            }
        }
        java.util.Map<String, String> params = new java.util.HashMap<>();
        if (userId != null && !userId.isEmpty()) {
            params.put("user_id", userId);
        } else if (phone != null && !phone.isEmpty()) {
            params.put("phone", phone);
        }
        android.util.Log.d("DashboardActivity", "Fetching user data for: " + 
            (userId != null ? userId : phone));
        ApiClient.postRequest("get_user.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(() -> {
                    try {
                        android.util.Log.d("DashboardActivity", "User Data API Response: " + response);
                        JsonObject json = new Gson().fromJson(response, JsonObject.class);
                        if (json.has("status") && json.get("status").getAsString().equals("success")) {
                            String fullName = json.has("full_name") ? json.get("full_name").getAsString() : "";
                            String phoneNumber = json.has("phone") ? json.get("phone").getAsString() : "";
                            if (fullName != null && !fullName.isEmpty()) {
                                tvUserName.setText(fullName);
                            }
                            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                                tvUserPhone.setText(phoneNumber);
                            }
                            String balance = sessionManager.getBalance();
                            sessionManager.setLogin(true, userId, phone, fullName, balance);
                        }
                    } catch (Exception e) {
                        android.util.Log.e("DashboardActivity", "Error parsing user data response: " + e.getMessage());
                    }
                });
            }
            @Override
            public void onError(String error) {
                android.util.Log.e("DashboardActivity", "Error fetching user data: " + error);
            }
        });
    }  

    /**
     * onResume also runs right after onCreate, so on first display with a stale cache each refresh
     * is requested from both places. When the cache is still valid, returning here refreshes
     * nothing and the labels keep what onCreate set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!DataPreloader.isCacheValid(this, "cached_user_data")) {
            loadUserData();  
            fetchLatestBalance();
        }
    }   
}
