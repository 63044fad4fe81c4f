/*
 * Fetches the logged-in user's profile and payment history from the server in parallel. Each raw
 * JSON response is stored with a write timestamp in a private SharedPreferences file, and progress
 * is reported through a DataPreloadListener. preloadAllData reads the user id and phone from
 * SessionManager, starts both requests, and counts their completions under a lock, so
 * onPreloadComplete fires once both have finished. When the server reports the user as not found,
 * the session and cache are wiped, the listener is told, and the app returns to WelcomeActivity
 * instead of completing. Static getters let screens read either cached response for 30 seconds
 * after it was written.
 */
package com.garvinor.sportstoto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Preloads user data and payment history and caches them for quick display
 */
public class DataPreloader {
    private static final String TAG = "DataPreloader";
    
    // Cache keys for SharedPreferences
    public static final String KEY_USER_DATA = "cached_user_data";
    /**
     * The two public keys also act as selectors for isCacheValid, where any key other than
     * KEY_USER_DATA is treated as the payment history key.
     */
    public static final String KEY_PAYMENT_HISTORY = "cached_payment_history";
    private static final String PREFS_CACHE = "app_data_cache";
    private static final String KEY_USER_DATA_TIME = "user_data_cache_time";
    private static final String KEY_PAYMENT_HISTORY_TIME = "payment_history_cache_time";
    /**
     * Freshness window shared by both getters and isCacheValid: data written at time t is returned
     * up to t + 29999 ms and counts as stale from t + 30000 ms.
     */
    private static final long CACHE_VALIDITY_MS = 30000; // 30 seconds
    
    /**
     * Used both for SharedPreferences access and for launching WelcomeActivity, so it must stay
     * usable while requests are in flight.
     */
    private Context context;
    private SessionManager sessionManager;
    /**
     * May be null, and every callback checks it first; it is read only when a response arrives, so
     * a listener set after preloadAllData still receives later events.
     */
    private DataPreloadListener listener;
    
    /**
     * In a run where the server reports the user missing, onUserDeleted is sent and
     * onPreloadComplete is not, because that path returns before the completion runnable runs.
     */
    public interface DataPreloadListener {
        void onUserDataLoaded(String userDataJson);
        void onPaymentHistoryLoaded(String paymentHistoryJson);
        void onPreloadComplete();
        void onPreloadError(String error);
        void onUserDeleted();
    }
    
    public DataPreloader(Context context) {
        this.context = context;
        this.sessionManager = new SessionManager(context);
    }
    
    public void setListener(DataPreloadListener listener) {
        this.listener = listener;
    }
    
    /**
     * Preload all user data and payment history
     */
    public void preloadAllData() {
        // A logged-out or id-less session still gets onPreloadComplete, so callers waiting on it
        // are not left hanging, but nothing is fetched or cached.
        if (!sessionManager.isLoggedIn()) {
            if (listener != null) {
                listener.onPreloadComplete();
            }
            return;
        }
        
        String userId = sessionManager.getUserId();
        String phone = sessionManager.getPhone();
        
        if (userId == null || userId.isEmpty()) {
            if (listener != null) {
                listener.onPreloadComplete();
            }
            return;
        }
        
        // Single-element arrays give the lambdas mutable shared state, since captured locals must
        // be effectively final; the counter array also serves as the lock object.
        final int[] completedTasks = {0};
        final int totalTasks = 2; // user data + payment history
        final boolean[] hasError = {false};
        
        // Preload user data
        preloadUserData(userId, phone, () -> {
            // The two requests may finish on different threads; the lock makes the increment and
            // the check one step, so only the callback that brings the count to 2 fires
            // onPreloadComplete.
            synchronized (completedTasks) {
                completedTasks[0]++;
                if (completedTasks[0] >= totalTasks && !hasError[0]) {
                    if (listener != null) {
                        listener.onPreloadComplete();
                    }
                }
            }
        });
        
        // Preload payment history
        preloadPaymentHistory(phone, () -> {
            synchronized (completedTasks) {
                completedTasks[0]++;
                if (completedTasks[0] >= totalTasks && !hasError[0]) {
                    if (listener != null) {
                        listener.onPreloadComplete();
                    }
                }
            }
        });
    }
    
    /**
     * Preload user data
     */
    private void preloadUserData(String userId, String phone, Runnable onComplete) {
        // Lookup prefers the user id and falls back to the phone; with neither, no request is
        // sent, but onComplete still runs so the shared counter advances.
        Map<String, String> params = new HashMap<>();
        if (userId != null && !userId.isEmpty()) {
            params.put("user_id", userId);
        } else if (phone != null && !phone.isEmpty()) {
            // The phone is normalised to a leading plus: "123" is sent as "+123", while "+123" is
            // sent unchanged.
            String phoneWithPlus = phone.startsWith("+") ? phone : "+" + phone;
            params.put("phone", phoneWithPlus);
        } else {
            onComplete.run();
            return;
        }
        
        ApiClient.postRequest("get_user.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    com.google.gson.JsonObject json = gson.fromJson(response, com.google.gson.JsonObject.class);
                    
                    // Check if user is deleted or not found
                    if (json.has("status")) {
                        String status = json.get("status").getAsString();
                        if (status.equals("success")) {
                            // Cache user data
                            cacheUserData(response);
                            
                            // Update session manager
                            if (json.has("full_name") && json.has("balance")) {
                                String fullName = json.get("full_name").getAsString();
                                String balance = json.get("balance").getAsString();
                                sessionManager.setLogin(true, userId, phone, fullName, balance);
                            }
                            
                            if (listener != null) {
                                listener.onUserDataLoaded(response);
                            }
                        } else if (status.equals("error")) {
                            String message = json.has("message") ? json.get("message").getAsString() : "";
                            // Any error message containing "not found" counts as a deleted user;
                            // the early return skips onComplete, so this run never reports
                            // onPreloadComplete.
                            if (message.contains("User not found") || message.contains("not found")) {
                                handleUserDeleted();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing user data: " + e.getMessage());
                }
                onComplete.run();
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "Error preloading user data: " + error);
                try {
                    Gson gson = new Gson();
                    // Error strings are also tried as JSON, so a "not found" error delivered
                    // through onError triggers the same deletion handling as one in onSuccess.
                    com.google.gson.JsonObject json = gson.fromJson(error, com.google.gson.JsonObject.class);
                    if (json.has("status") && json.get("status").getAsString().equals("error")) {
                        String message = json.has("message") ? json.get("message").getAsString() : "";
                        if (message.contains("User not found") || message.contains("not found")) {
                            handleUserDeleted();
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Error body is not JSON; continue
                }
                onComplete.run();
            }
        });
    }
    
    /**
     * Preload payment history
     */
    private void preloadPaymentHistory(String phone, Runnable onComplete) {
        if (phone == null || phone.isEmpty()) {
            onComplete.run();
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        String phoneWithPlus = phone.startsWith("+") ? phone : "+" + phone;
        params.put("phone", phoneWithPlus);
        
        ApiClient.getRequest("get_user_payment_history.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    org.json.JSONObject jsonResponse = new org.json.JSONObject(response);
                    // Only a response whose status is "success" is cached and passed on; any other
                    // status just counts as a finished task.
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equals("success")) {
                        // Cache payment history
                        cachePaymentHistory(response);
                        
                        if (listener != null) {
                            listener.onPaymentHistoryLoaded(response);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing payment history: " + e.getMessage());
                }
                onComplete.run();
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "Error preloading payment history: " + error);
                onComplete.run();
            }
        });
    }
    
    /**
     * Cache user data to SharedPreferences
     */
    private void cacheUserData(String userDataJson) {
        // The data and its timestamp go in one edit, so they change together; apply() updates the
        // in-memory preferences at once and writes to disk in the background, so a getter called
        // right after sees the new value.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        prefs.edit()
            .putString(KEY_USER_DATA, userDataJson)
            .putLong(KEY_USER_DATA_TIME, System.currentTimeMillis())
            .apply();
    }
    
    /**
     * Cache payment history to SharedPreferences
     */
    private void cachePaymentHistory(String historyJson) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        prefs.edit()
            .putString(KEY_PAYMENT_HISTORY, historyJson)
            .putLong(KEY_PAYMENT_HISTORY_TIME, System.currentTimeMillis())
            .apply();
    }
    
    /**
     * Get cached user data if still valid
     */
    public static String getCachedUserData(Context context) {
        // With nothing cached, the stored time defaults to 0, so the age is the full epoch time
        // and the method returns null.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        long cacheTime = prefs.getLong(KEY_USER_DATA_TIME, 0);
        long currentTime = System.currentTimeMillis();
        
        if (currentTime - cacheTime < CACHE_VALIDITY_MS) {
            return prefs.getString(KEY_USER_DATA, null);
        }
        return null;
    }
    
    /**
     * Get cached payment history if still valid
     */
    public static String getCachedPaymentHistory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        long cacheTime = prefs.getLong(KEY_PAYMENT_HISTORY_TIME, 0);
        long currentTime = System.currentTimeMillis();
        
        if (currentTime - cacheTime < CACHE_VALIDITY_MS) {
            return prefs.getString(KEY_PAYMENT_HISTORY, null);
        }
        return null;
    }
    
    /**
     * Check if the cache timestamp for the given key is still valid
     */
    public static boolean isCacheValid(Context context, String cacheKey) {
        // Checks only the timestamp, not whether data exists; after clearCache both times read as
        // 0 and this returns false.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        long cacheTime;
        if (cacheKey.equals(KEY_USER_DATA)) {
            cacheTime = prefs.getLong(KEY_USER_DATA_TIME, 0);
        } else {
            cacheTime = prefs.getLong(KEY_PAYMENT_HISTORY_TIME, 0);
        }
        long currentTime = System.currentTimeMillis();
        return (currentTime - cacheTime) < CACHE_VALIDITY_MS;
    }
    
    /**
     * Clear all cached data
     */
    public static void clearCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        // Removes every entry in the cache file, timestamps included, so both getters return null
        // until the next successful preload.
        prefs.edit().clear().apply();
    }
    
    /**
     * Handle user deletion
     */
    private void handleUserDeleted() {
        // Clear session
        sessionManager.logout();
        
        // Clear cache
        clearCache(context);
        
        // Notify listener
        if (listener != null) {
            // The listener hears about the deletion on the calling thread, before the toast and
            // redirect; those are posted to the main looper so they run on the UI thread whatever
            // thread delivered the response.
            listener.onUserDeleted();
        }
        
        // Show toast and redirect
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            Toast.makeText(context, "Welcome to Sports Toto.", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(context, WelcomeActivity.class);
            // NEW_TASK allows starting from a non-Activity context, and CLEAR_TASK removes the
            // existing back stack so the user cannot navigate back into the logged-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        });
    }
}
