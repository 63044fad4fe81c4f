/*
 * Builds the home screen: onCreate copies user id, phone, name and balance from the fragment
 * arguments, and onCreateView wires the banner slider, the quick-action tiles and the menu button,
 * then fills a recent-activity list. The list is drawn first from the DataPreloader cache and
 * fetched again from get_user_payment_history.php when that cache is not valid. Both sources go
 * through parseAndDisplayPaymentHistory, which clears and refills the one paymentHistoryList the
 * adapter reads. On every resume get_user.php is also asked about the user id, and an error whose
 * message contains "not found" logs the user out, clears the cache and restarts at
 * WelcomeActivity.
 */
package com.garvinor.sportstoto;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; arguments set this way stay
     * with the fragment when the system recreates it, which plain constructor fields would not.
     */
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_PHONE = "phone";
    private static final String ARG_FULL_NAME = "full_name";
    private static final String ARG_BALANCE = "balance";

    private ImageButton btnMenu;
    private View llScanAction;
    private View llTicketsAction;
    private View llResultsAction;
    private View llinspirations;
    private String userId;
    private String phone;
    private String fullName;
    private String balance;
    private RecyclerView rvRecentActivity;
    private PaymentHistoryAdapter paymentHistoryAdapter;
    /**
     * The very list object handed to the adapter in onCreateView; it is cleared and refilled in
     * place, so assigning a new list here would leave the adapter drawing the old one.
     */
    private List<PaymentHistoryItem> paymentHistoryList;
    private View llNoActivity;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private static final long REFRESH_INTERVAL = 10000; // 10 seconds
    private boolean isRefreshing = false;

    /**
     * The system recreates fragments through this no-argument constructor, which is why data
     * arrives only through newInstance and getArguments.
     */
    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Any of the four values may be null; onCreate then stores null, and loadPaymentHistory and
     * checkUserAccountStatus skip their requests when phone or userId is null or empty.
     */
    public static HomeFragment newInstance(String userId, String phone, String fullName, String balance) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_FULL_NAME, fullName);
        args.putString(ARG_BALANCE, balance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor; the four
        // fields then stay null.
        if (getArguments() != null) {
            userId = getArguments().getString(ARG_USER_ID);
            phone = getArguments().getString(ARG_PHONE);
            fullName = getArguments().getString(ARG_FULL_NAME);
            balance = getArguments().getString(ARG_BALANCE);
            System.out.println("HomeFragment Arguments - UserID: " + userId + ", Phone: " + phone + ", Name: " + fullName + ", Balance: " + balance);
        } else {
            System.out.println("HomeFragment: No arguments received");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Initialize views
        btnMenu = view.findViewById(R.id.btnMenu);
        llScanAction = view.findViewById(R.id.llScanAction);
        llTicketsAction = view.findViewById(R.id.llTicketsAction);
        llResultsAction = view.findViewById(R.id.llResultsAction);
        llinspirations = view.findViewById(R.id.llinspirations);
        rvRecentActivity = view.findViewById(R.id.rvRecentActivity);
        llNoActivity = view.findViewById(R.id.llNoActivity);
        
        // Initialize payment history
        paymentHistoryList = new ArrayList<>();
        // The adapter keeps a reference to paymentHistoryList, so later changes to that list show
        // after notifyDataSetChanged.
        paymentHistoryAdapter = new PaymentHistoryAdapter(getContext(), paymentHistoryList);
        rvRecentActivity.setLayoutManager(new LinearLayoutManager(getContext()));
        rvRecentActivity.setAdapter(paymentHistoryAdapter);
    
        // imageSlider must be assigned before bannerSlider runs, since that method calls
        // setImageList on it.
        imageSlider = view.findViewById(R.id.image_slider);
        bannerSlider();

        // Set up quick actions
        setupQuickActions();

        // Set up menu button
        setupMenuButton();

        // Balance refresh (disabled, only logs)
        startBalanceRefresh();

        // Load payment history with cache
        loadPaymentHistoryWithCache();

        // Started last, after the payment history load, so both network loads begin while the view
        // is being created.
        loadResultsInBackground();

        return view;
    }

    private void loadResultsInBackground() {
        // What the false flag selects is decided inside ResultsManager; this method only hands
        // over the context.
        Log.d("HomeFragment", "Loading results in background for caching");

        // Pre-load results in the background
        ResultsManager.getInstance().loadResults(getContext(), false);
    }

    /**
     * Every listener checks getActivity first because a click can arrive after the fragment has
     * been detached, when getActivity returns null and an Intent or launch built on it would fail.
     */
    private void setupQuickActions() {
        // Scan Ticket - Navigate to EmptyActivity
        llScanAction.setOnClickListener(v -> {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), EmptyActivity.class);
                startActivity(intent);
            }
        });

        // History Tickets - Navigate to TicketsActivity
        llTicketsAction.setOnClickListener(v -> {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), TicketsActivity.class);
                startActivity(intent);
            }
        });

        // Check Results - Opens webpage in Chrome Custom Tab
        llResultsAction.setOnClickListener(v -> {
            if (getActivity() != null) {
                String url = "https://www.sportstoto.com.my/happenings_events_promotions.asp";
                // The builder sets toolbar and navigation bar colours, shows the page title and
                // adds the default share item; launchUrl then opens the page with those options.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(Color.parseColor("#E71F29")); // Red theme
                builder.setNavigationBarColor(Color.parseColor("#E71F29")); // Red navigation bar
                builder.setShowTitle(true);
                builder.addDefaultShareMenuItem();
                
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
            }
        });

        // Inspirations - Navigate to InspirationsActivity
        llinspirations.setOnClickListener(v -> {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), InspirationsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stop automatic refresh when fragment is destroyed
        if (refreshHandler != null) {
            // Runs in onDestroyView so that nothing posted on the handler is left pointing at
            // views that have just been torn down.
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Automatic balance refresh is disabled; only logs that fact
     */
    private void startBalanceRefresh() {
        System.out.println("Balance refresh system disabled - balance shown on demand only");
    }

    /**
     * No-op: automatic balance refresh is disabled
     */
    public void refreshBalanceOnTabSwitch() {
    }

    /**
     * No-op: automatic balance refresh is disabled
     */
    public void refreshBalanceWithLoading(TextView tvUserBalance) {
    }

    /**
     * No-op: automatic balance refresh is disabled
     */
    public void refreshBalanceSilently(TextView tvUserBalance) {
    }

    private void setupMenuButton() {
        btnMenu.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Navigate to DashboardActivity
                Intent intent = new Intent(getActivity(), DashboardActivity.class);
                startActivity(intent);
                // overridePendingTransition must follow startActivity directly to apply the slide
                // animations to that transition.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * Shows a LoadingDialog, sends user_id, or failing that the phone with a leading plus, to
     * get_user.php, and on success puts the returned full_name in tvUserName and the session; the
     * dialog is dismissed before the early return and at the start of each UI-thread callback.
     */
    private void fetchUserData(TextView tvUserName,
            TextView tvUserPhone) {
        LoadingDialog loadingDialog = new LoadingDialog(getContext(), "Loading", "");
        loadingDialog.show();

        Map<String, String> params = new HashMap<>();
        
        // Clean phone number
        String cleanPhone = phone != null ? phone.trim() : "";
        // Both forms start from the trimmed phone: " 60123 " gives "+60123" and "60123", and
        // "+60123" gives the same pair.
        String phoneWithPlus = cleanPhone;
        String phoneWithoutPlus = cleanPhone;
        
        // Compute both formats
        if (cleanPhone.startsWith("+")) {
            phoneWithoutPlus = cleanPhone.substring(1); // Remove +
        } else {
            phoneWithPlus = "+" + cleanPhone; // Add +
        }
        
        // Prefer user_id, fall back to phone
        if (userId != null && !userId.isEmpty()) {
            params.put("user_id", userId);
            System.out.println("Using user_id for user data fetch: " + userId);
        } else if (cleanPhone != null && !cleanPhone.isEmpty()) {
            params.put("phone", phoneWithPlus);
            System.out.println("Using phone for user data fetch: " + phoneWithPlus);
        } else {
            if (getContext() != null) {
                Toast.makeText(getContext(), "No phone or user ID available",
                        Toast.LENGTH_SHORT).show();
            }
            loadingDialog.dismiss();
            return;
        }
        
        System.out.println("Fetching user data for phone: " + phone);
        System.out.println("Clean phone: " + cleanPhone);
        System.out.println("Phone with +: " + phoneWithPlus);
        System.out.println("Phone without +: " + phoneWithoutPlus);
        System.out.println("User ID: " + userId);

        ApiClient.postRequest("get_user.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The reply can arrive after the fragment has been detached, when there is no
                // activity to post the UI work to.
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(() -> {
                    loadingDialog.dismiss();

                    try {
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(response, JsonObject.class);

                        // A body that is not a JSON object, or a missing or non-string field,
                        // lands in the catch below and is only printed.
                        if (json.has("status") && json.get("status").getAsString().equals("success")) {
                            // Use full name from backend, or keep existing value
                            String newFullName;
                            if (json.has("full_name")) {
                                newFullName = json.get("full_name").getAsString();
                            } else {
                                newFullName = fullName;
                            }
                            // An empty name leaves the text view unchanged, yet the session is
                            // still written with it: full_name "" stores "" as the name.
                            if (newFullName != null && !newFullName.isEmpty()) {
                                tvUserName.setText(newFullName);
                            }

                            // Update session
                            SessionManager sm = new SessionManager(getContext());
                            // Only the name can change here; id, phone and balance are written
                            // back exactly as received in the arguments.
                            sm.setLogin(true, userId, phone, newFullName != null ? newFullName : fullName, balance);

                        } else if (json.has("status") && json.get("status").getAsString().equals("error")) {
                            // Check if response suggests user is deleted
                            String message = json.has("message") ? json.get("message").getAsString() : "";
                            // The second test alone matches everything the first does, since "User
                            // not found" contains "not found"; both are case-sensitive, so "Not
                            // Found" does not match.
                            if (message.contains("User not found") || message.contains("not found")) {
                                handleUserDeleted();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Error parsing user data: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(() -> {
                    loadingDialog.dismiss();

                    // Check if error suggests user is deleted
                    try {
                        Gson gson = new Gson();
                        // The error text is tried as JSON; plain text throws, is ignored, and
                        // execution falls through to the print below.
                        JsonObject json = gson.fromJson(error, JsonObject.class);
                        if (json.has("status") && json.get("status").getAsString().equals("error")) {
                            String message = json.has("message") ? json.get("message").getAsString() : "";
                            if (message.contains("User not found") || message.contains("not found")) {
                                handleUserDeleted();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // If we can't parse the error, continue with normal error handling
                    }

                    System.out.println("Error fetching user data: " + error);
                });
            }
        });
    }

    /**
     * Picks a form by size, with separators from the default locale: 7 gives "7.00", 12345.6 gives
     * "12,345.60" in an English locale, 2500000 gives "2.50M" and 1500000000 gives "1.50B"; text
     * that does not parse as a number is returned unchanged.
     */
    private String formatBalance(String balance) {
        try {
            double amount = Double.parseDouble(balance);
            if (amount >= 1000000) {
                if (amount >= 1000000000) {
                    return String.format(Locale.getDefault(), "%.2fB", amount / 1000000000);
                } else {
                    return String.format(Locale.getDefault(), "%.2fM", amount / 1000000);
                }
            } else if (amount >= 1000) {
                DecimalFormat df = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.getDefault()));
                return df.format(amount);
            } else {
                DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.getDefault()));
                return df.format(amount);
            }
        } catch (NumberFormatException e) {
            System.out.println("Error formatting balance: " + e.getMessage());
            return balance;
        }
    
    }

    /**
     * Assigned in onCreateView and used only by bannerSlider.
     */
    ImageSlider imageSlider;
    private void bannerSlider(){
        // Three drawables, shown in this order and centre-cropped to fill each slide.
        ArrayList<SlideModel> imageList = new ArrayList<>();
        imageList.add(new SlideModel(R.drawable.banner1, ScaleTypes.CENTER_CROP));
        imageList.add(new SlideModel(R.drawable.banner2, ScaleTypes.CENTER_CROP));
        imageList.add(new SlideModel(R.drawable.banner3, ScaleTypes.CENTER_CROP));

        imageSlider.setImageList(imageList);
    }

    /**
     * The cached copy, when present, is drawn straight away; if the cache is no longer valid a
     * network load follows, and its reply rebuilds the same list, replacing the cached items.
     */
    private void loadPaymentHistoryWithCache() {
        // First, try to load from cache
        String cachedHistory = DataPreloader.getCachedPaymentHistory(getContext());
        if (cachedHistory != null) {
            System.out.println("HomeFragment: Loading payment history from cache");
            parseAndDisplayPaymentHistory(cachedHistory);
        }
        
        // Then load fresh data if the cache is stale
        if (!DataPreloader.isCacheValid(getContext(), "cached_payment_history")) {
            loadPaymentHistory();
        }
    }

    private void loadPaymentHistory() {
        // Without a phone nothing is requested and the list and empty-state views keep whatever
        // they show.
        if (phone == null || phone.isEmpty()) {
            System.out.println("HomeFragment: Phone is null or empty, cannot load payment history");
            return;
        }
        
        System.out.println("HomeFragment: Loading payment history for phone: " + phone);
        System.out.println("HomeFragment: Phone length: " + phone.length());
        System.out.println("HomeFragment: Phone starts with +: " + phone.startsWith("+"));
        
        Map<String, String> params = new HashMap<>();
        // The phone is sent as stored, with or without a leading plus, unlike fetchUserData which
        // adds one.
        params.put("user_phone", phone);
        
        System.out.println("HomeFragment: API params: " + params.toString());
        
        ApiClient.postRequest("get_user_payment_history.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                System.out.println("HomeFragment: API response received: " + response);
                // ApiClient delivers this on the UI thread, so the list is parsed and refilled
                // there.
                parseAndDisplayPaymentHistory(response);
            }
            
            @Override
            public void onError(String error) {
                System.out.println("HomeFragment: API error: " + error);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // A failed request switches to the empty state even if cached items were
                        // on screen.
                        rvRecentActivity.setVisibility(View.GONE);
                        llNoActivity.setVisibility(View.VISIBLE);
                    });
                }
            }
        });
    }
    
    /**
     * Expects a body shaped as status "success" with data.payment_history as an array; any other
     * status leaves the list and views alone, and a missing key throws JSONException into the
     * catch below.
     */
    private void parseAndDisplayPaymentHistory(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            
            if (jsonResponse.getString("status").equals("success")) {
                JSONArray historyArray = jsonResponse.getJSONObject("data")
                        .getJSONArray("payment_history");
                
                System.out.println("HomeFragment: Found " + historyArray.length() + " payment history items");
                
                // Cleared before the loop, so a reply with three items leaves exactly three in the
                // list.
                paymentHistoryList.clear();
                
                for (int i = 0; i < historyArray.length(); i++) {
                    JSONObject payment = historyArray.getJSONObject(i);
                    
                    // Debug: Log the lucky_number and admin_notes values for each item
                    String paymentMethod = payment.getString("payment_method");
                    // lucky_number, admin_notes and request_type are optional, while the other
                    // fields use getters that throw; one malformed item aborts the parse, and
                    // the list keeps the items read before it.
                    String luckyNumber = payment.optString("lucky_number", "");
                    String adminNotes = payment.optString("admin_notes", "");
                    String status = payment.getString("status");
                    
                    System.out.println("HomeFragment: Payment " + i + ", payment_method: " + paymentMethod + ", status: " + status + ", lucky_number: " + luckyNumber + ", admin_notes: " + adminNotes);
                    
                    // request_type falls back to "payment", and lucky_number and admin_notes fall
                    // back to an empty string.
                    String requestType = payment.optString("request_type", "payment");
                    // The argument order must match the PaymentHistoryItem constructor;
                    // payment_method is read again here rather than reusing paymentMethod.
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
                    
                    paymentHistoryList.add(item);
                }
                
                // The visibility switch is posted to the UI thread; when the fragment is detached
                // the list is still refilled but the views are not touched.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Both branches notify the adapter; they differ only in which of the list
                        // and the empty-state view is visible.
                        if (paymentHistoryList.isEmpty()) {
                            rvRecentActivity.setVisibility(View.GONE);
                            llNoActivity.setVisibility(View.VISIBLE);
                            paymentHistoryAdapter.notifyDataSetChanged();
                        } else {
                            rvRecentActivity.setVisibility(View.VISIBLE);
                            llNoActivity.setVisibility(View.GONE);
                            paymentHistoryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The list may have been cleared and partly refilled; the adapter is told so.
            paymentHistoryAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Check cache first, then refresh if needed
        if (!DataPreloader.isCacheValid(getContext(), "cached_payment_history")) {
            loadPaymentHistory();
        }
        
        // Check if user's account still exists
        checkUserAccountStatus();
    }
    
    /**
     * Check if the user's account still exists
     */
    private void checkUserAccountStatus() {
        // Sessions known only by phone are never checked here.
        if (userId == null || userId.isEmpty()) {
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        
        ApiClient.postRequest("get_user.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (getActivity() == null) return;
                
                getActivity().runOnUiThread(() -> {
                    try {
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(response, JsonObject.class);
                        
                        // Only status "error" with a message containing "not found" logs the user
                        // out; success and any other error leave the session as it is.
                        if (json.has("status") && json.get("status").getAsString().equals("error")) {
                            String message = json.has("message") ? json.get("message").getAsString() : "";
                            if (message.contains("User not found") || message.contains("not found")) {
                                handleUserDeleted();
                            }
                        }
                    } catch (Exception e) {
                        // If we can't parse the response, assume account is fine
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                
                getActivity().runOnUiThread(() -> {
                    try {
                        Gson gson = new Gson();
                        // The error text is parsed the same way as a success body, so a server
                        // error sent as JSON can still log the user out.
                        JsonObject json = gson.fromJson(error, JsonObject.class);
                        
                        if (json.has("status") && json.get("status").getAsString().equals("error")) {
                            String message = json.has("message") ? json.get("message").getAsString() : "";
                            if (message.contains("User not found") || message.contains("not found")) {
                                handleUserDeleted();
                            }
                        }
                    } catch (Exception e) {
                        // If we can't parse the error, assume account is fine
                    }
                });
            }
        });
    }
    
    /**
     * Handle deleted user account - logout and navigate to WelcomeActivity
     */
    private void handleUserDeleted() {
        // Clear session and logout
        SessionManager sm = new SessionManager(getContext());
        // The session is ended and the cache cleared before navigating, so the next screen finds
        // no stored login or data.
        sm.logout();
        
        // Clear all cached data
        DataPreloader.clearCache(getContext());
        
        // Show notification and navigate to WelcomeActivity
        Toast.makeText(getContext(), 
            "Welcome to Sports Toto.", 
            Toast.LENGTH_LONG).show();
        
        // Navigate to WelcomeActivity
        Intent intent = new Intent(getContext(), WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK starts WelcomeActivity as the root of a fresh task and removes
        // the activities already in it, so back cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        
        // Finish current activity
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
