/*
 * Reads the signed-in user's phone from SessionManager and posts it to the payment history
 * endpoint. Each deposit or withdrawal entry in the reply goes into allTransactions, and every
 * other request type is dropped. filterTransactions then copies the entries of one type into
 * filteredTransactions, which the RecyclerView adapter shows, and updateUI switches between the
 * list and the empty-state layout. currentFilter is shared by the two toggle buttons and the
 * response handler, so a reply that arrives late is filtered by whichever tab is selected at that
 * time. onCreate must create the views and lists before loading starts, because the callbacks
 * write to them.
 */
package com.garvinor.sportstoto;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionActivity extends AppCompatActivity {
    
    private RecyclerView rvTransactionHistory;
    private LinearLayout llNoTransactions;
    private LinearLayout toggleGroup;
    private TextView btnDeposits, btnWithdrawals;
    private PaymentHistoryAdapter transactionAdapter;
    /**
     * Every parsed deposit and withdrawal entry is kept here, and each filter pass reads from it,
     * so switching tabs never needs another request.
     */
    private List<PaymentHistoryItem> allTransactions;
    /**
     * This list is cleared and refilled in place and never reassigned, so the list reference
     * passed to the adapter in initializeViews is the one that changes.
     */
    private List<PaymentHistoryItem> filteredTransactions;
    private SessionManager sessionManager;
    private String userPhone;
    /**
     * Matched case-insensitively against each item's requestType; any value other than "deposit"
     * or "withdrawal" would filter everything out.
     */
    private String currentFilter = "deposit"; // default filter

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_transaction);
        
        // With EdgeToEdge on, the root view is padded by the system bar insets so the content does
        // not sit under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // initializeViews must run first: the click listeners use the button fields, and loading
        // writes to the lists and adapter it creates.
        initializeViews();
        setupClickListeners();
        loadTransactionHistory();
    }

    private void initializeViews() {
        sessionManager = new SessionManager(this);
        // Read once here; loadTransactionHistory relies on this value and skips the request when
        // it is null or empty.
        userPhone = sessionManager.getPhone();
        
        rvTransactionHistory = findViewById(R.id.rvTransactionHistory);
        llNoTransactions = findViewById(R.id.llNoTransactions);
        toggleGroup = findViewById(R.id.toggleGroup);
        btnDeposits = findViewById(R.id.btnDeposits);
        btnWithdrawals = findViewById(R.id.btnWithdrawals);

        allTransactions = new ArrayList<>();
        filteredTransactions = new ArrayList<>();
        transactionAdapter = new PaymentHistoryAdapter(this, filteredTransactions);
        rvTransactionHistory.setLayoutManager(new LinearLayoutManager(this));
        rvTransactionHistory.setAdapter(transactionAdapter);
    }

    private void setupClickListeners() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        
        btnDeposits.setOnClickListener(v -> {
            currentFilter = "deposit";
            updateToggleButtonStyles(true, false);
            filterTransactions("deposit");
        });
        
        btnWithdrawals.setOnClickListener(v -> {
            currentFilter = "withdrawal";
            updateToggleButtonStyles(false, true);
            filterTransactions("withdrawal");
        });

        // Set initial state (Deposits active)
        updateToggleButtonStyles(true, false);
    }

    /**
     * Rebuilds the visible list from allTransactions; for example, with entries of type "Deposit",
     * "withdrawal" and "deposit", the filter "deposit" keeps the first and third.
     */
    private void filterTransactions(String filterType) {
        filteredTransactions.clear();
        for (PaymentHistoryItem item : allTransactions) {
            String requestType = item.getRequestType();
            // Items with no request type match neither tab and are skipped rather than throwing.
            if (requestType != null && requestType.equalsIgnoreCase(filterType)) {
                filteredTransactions.add(item);
            }
        }
        updateUI();
    }

    private void updateUI() {
        // When nothing matches, the list is hidden and the empty-state layout is shown; the
        // adapter is only notified in the non-empty branch.
        if (filteredTransactions.isEmpty()) {
            rvTransactionHistory.setVisibility(View.GONE);
            llNoTransactions.setVisibility(View.VISIBLE);
        } else {
            rvTransactionHistory.setVisibility(View.VISIBLE);
            llNoTransactions.setVisibility(View.GONE);
            transactionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only depositsSelected chooses the branch: true styles Deposits as active and Withdrawals as
     * inactive, and false does the reverse.
     */
    private void updateToggleButtonStyles(boolean depositsSelected, boolean withdrawalsSelected) {
        if (depositsSelected) {
            // Deposits selected - active style
            btnDeposits.setBackground(ContextCompat.getDrawable(this, R.drawable.toggle_button_active));
            btnDeposits.setTextColor(Color.WHITE);
            // The active button is raised to elevation 2 and the inactive one sits at 0, so the
            // selected tab stands above the other.
            btnDeposits.setElevation(2);
            
            // Withdrawals unselected - inactive style
            btnWithdrawals.setBackground(ContextCompat.getDrawable(this, R.drawable.toggle_button_inactive));
            btnWithdrawals.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
            btnWithdrawals.setElevation(0);
        } else {
            // Deposits unselected - inactive style
            btnDeposits.setBackground(ContextCompat.getDrawable(this, R.drawable.toggle_button_inactive));
            btnDeposits.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
            btnDeposits.setElevation(0);
            
            // Withdrawals selected - active style
            btnWithdrawals.setBackground(ContextCompat.getDrawable(this, R.drawable.toggle_button_active));
            btnWithdrawals.setTextColor(Color.WHITE);
            btnWithdrawals.setElevation(2);
        }
    }

    private void loadTransactionHistory() {
        // With no phone there is nothing to request; updateUI then shows the empty state because
        // both lists are still empty.
        if (userPhone == null || userPhone.isEmpty()) {
            System.out.println("TransactionActivity: Phone is null or empty");
            updateUI();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("user_phone", userPhone);

        ApiClient.postRequest("get_user_payment_history.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // ApiClient delivers this on the UI thread, so the lists are changed there.
                System.out.println("TransactionActivity: API response received: " + response);
                
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    
                    // getString throws JSONException when "status" is missing, which leads to the
                    // catch block; any status other than "success" leaves the lists and views as
                    // they were.
                    if (jsonResponse.getString("status").equals("success")) {
                        JSONArray historyArray = jsonResponse.getJSONObject("data").getJSONArray("payment_history");
                        
                        // Cleared before refilling so a repeated response does not duplicate
                        // entries.
                        allTransactions.clear();
                        for (int i = 0; i < historyArray.length(); i++) {
                            JSONObject payment = historyArray.getJSONObject(i);
                            payment.getString("payment_method");
                            String luckyNumber = payment.optString("lucky_number", "");
                            String adminNotes = payment.optString("admin_notes", "");
                            String status = payment.getString("status");
                            // Entries without a request_type default to "payment" and are excluded
                            // by the check below.
                            String requestType = payment.optString("request_type", "payment");
                            
                            // Only include deposit and withdrawal transactions
                            if ("deposit".equalsIgnoreCase(requestType) || "withdrawal".equalsIgnoreCase(requestType)) {
                                // The getInt, getDouble and getString calls throw when a key is
                                // missing or has the wrong type, ending the loop; lucky_number and
                                // admin_notes default to "" instead.
                                PaymentHistoryItem item = new PaymentHistoryItem(
                                    payment.getInt("id"),
                                    payment.getString("payment_method"),
                                    requestType,
                                    payment.getDouble("total_amount"),
                                    payment.getDouble("big_amount"),
                                    payment.getDouble("small_amount"),
                                    payment.getString("transaction_id"),
                                    payment.getString("sender_address"),
                                    status,
                                    adminNotes,
                                    luckyNumber,
                                    payment.getString("formatted_date"),
                                    payment.getString("updated_at")
                                );
                                allTransactions.add(item);
                            }
                        }
                        
                        // runOnUiThread runs the filter at once when it is already called on the
                        // UI thread, and it applies currentFilter, the tab selected at this point.
                        runOnUiThread(() -> filterTransactions(currentFilter));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed entry aborts parsing; items added before it are still filtered
                    // into view.
                    runOnUiThread(() -> filterTransactions(currentFilter));
                }
            }

            @Override
            public void onError(String error) {
                System.out.println("TransactionActivity: Error loading history: " + error);
                // Nothing is cleared on error, so the view shows whatever filteredTransactions
                // holds; on a first load that is the empty state.
                runOnUiThread(() -> updateUI());
            }
        });
    }
}
