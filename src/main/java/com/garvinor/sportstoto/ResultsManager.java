/*
 * Holds the latest draw results in one shared instance and passes them to registered listeners.
 * loadResults first tries a copy saved in SharedPreferences that is at most two minutes old.
 * Otherwise it fetches get_results.php through OkHttp, parses the JSON into a ResultsData, saves
 * it back with a fresh timestamp and notifies listeners. When the request or its parsing fails and
 * nothing is held in memory, a built-in default ResultsData is installed and announced instead.
 * The in-memory results and the isLoading flag are written on the OkHttp callback thread and read
 * on the caller's thread, and both are volatile so those writes are visible across threads.
 */
package com.garvinor.sportstoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ResultsManager {
    private static final String PREFS_NAME = "ResultsCache";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_RESULTS_DATA = "results_data";
    /**
     * Age limit for the saved copy, in milliseconds: 2 × 60 × 1000 = 120000. loadFromCache rejects
     * a copy only when it is strictly older, so a copy exactly 120000 ms old is still used.
     */
    private static final long CACHE_DURATION = 2 * 60 * 1000; // 2 minutes

    /**
     * Created lazily in getInstance, which is synchronized so two threads racing on first use
     * still get the same object.
     */
    private static ResultsManager instance;
    /**
     * Null until a cache read, an API parse or a default load fills it. Each of those assigns a
     * newly built ResultsData here rather than editing the previous object.
     */
    private volatile ResultsData cachedResults;
    /**
     * Copy-on-write list, so notifyListeners can iterate on the OkHttp callback thread while other
     * threads add or remove listeners without a ConcurrentModificationException.
     */
    private List<ResultsUpdateListener> listeners;
    /**
     * Set just before a request is enqueued and cleared at the start of either callback. While it
     * is set, further loadResults calls return at once and notify nobody.
     */
    private volatile boolean isLoading = false;

    /**
     * Plain holder for one draw. Each entry of the two number lists is a two-cell row made by
     * pairing consecutive entries of a flat JSON array, with the second cell empty when the array
     * has an odd length.
     */
    public static class ResultsData {
        public String drawDate;
        public String firstPrize;
        public String secondPrize;
        public String thirdPrize;
        public String publishedAt;
        public List<String[]> specialNumbers;
        public List<String[]> consolationNumbers;

        /**
         * Starts both lists empty so loadDefaultResults can append rows without allocating them.
         */
        public ResultsData() {
            this.specialNumbers = new ArrayList<>();
            this.consolationNumbers = new ArrayList<>();
        }
    }

    /**
     * Called on whichever thread runs notifyListeners. That is the OkHttp callback thread after a
     * network load, and the caller's own thread after a cache hit.
     */
    public interface ResultsUpdateListener {
        void onResultsUpdated(ResultsData results);
    }

    private ResultsManager() {
        listeners = new CopyOnWriteArrayList<>();
    }

    public static synchronized ResultsManager getInstance() {
        if (instance == null) {
            instance = new ResultsManager();
        }
        return instance;
    }

    /**
     * A listener already registered (by equals) is ignored, so each one is called at most once per
     * notification.
     */
    public void addListener(ResultsUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ResultsUpdateListener listener) {
        listeners.remove(listener);
    }

    public ResultsData getCachedResults() {
        return cachedResults;
    }

    public boolean hasCachedResults() {
        return cachedResults != null;
    }

    /**
     * In the network case this returns before data is ready, and results reach callers only
     * through listeners. With forceRefresh false and a fresh saved copy, listeners are notified
     * synchronously before it returns.
     */
    public void loadResults(Context context, boolean forceRefresh) {
        // A call made while a request is in flight is dropped, not queued. A listener already
        // registered still receives the result of the running request.
        if (isLoading) {
            Log.d("ResultsManager", "Already loading, skipping");
            return;
        }

        // Check cache first if not forcing refresh
        if (!forceRefresh && loadFromCache(context)) {
            Log.d("ResultsManager", "Using cached results");
            notifyListeners();
            return;
        }

        // Load from API
        Log.d("ResultsManager", "Loading results from API");
        isLoading = true;
        
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(ApiClient.getBaseUrl() + "get_results.php")
                .build();

        // enqueue runs the call on OkHttp's own threads, so both callbacks below run off the
        // caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cleared first so a later loadResults can try again after this failure.
                isLoading = false;
                // When results already exist, a failure changes nothing and listeners are not
                // notified; they keep whatever they last received.
                Log.e("ResultsManager", "API call failed", e);
                
                // Load defaults only if nothing is cached yet
                if (cachedResults == null) {
                    loadDefaultResults();
                    notifyListeners();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isLoading = false;
                
                if (response.isSuccessful()) {
                    // string() reads and closes the body; it is reached only for a 2xx status.
                    String responseBody = response.body().string();
                    Log.d("ResultsManager", "API Response: " + responseBody);
                    
                    // A missing "success" or "results" field, or a malformed body, throws here; the
                    // earlier results are kept, and the defaults stand in when there are none.
                    ResultsData previous = cachedResults;
                    // parseResultsFromJson assigns a new ResultsData to cachedResults before
                    // reading any field, so a missing key would otherwise leave a half-filled
                    // object in place. Restoring previous in the catch undoes that.
                    try {
                        Gson gson = new Gson();
                        JsonObject jsonResponse = gson.fromJson(responseBody, JsonObject.class);
                        
                        if (jsonResponse.get("success").getAsBoolean()) {
                            JsonObject results = jsonResponse.getAsJsonObject("results");
                            // Parses into cachedResults, then persists it with the current time,
                            // which restarts the two-minute window.
                            parseAndCacheResults(results, context);
                            notifyListeners();
                        } else {
                            Log.w("ResultsManager", "API returned success=false");
                            if (cachedResults == null) {
                                loadDefaultResults();
                                notifyListeners();
                            }
                        }
                    } catch (RuntimeException e) {
                        Log.e("ResultsManager", "Failed to parse results", e);
                        cachedResults = previous;
                        if (cachedResults == null) {
                            loadDefaultResults();
                            notifyListeners();
                        }
                    }
                } else {
                    Log.e("ResultsManager", "API call failed with code: " + response.code());
                    // Closes the body here because string() is not called on this path.
                    response.close();
                    if (cachedResults == null) {
                        loadDefaultResults();
                        notifyListeners();
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the saved copy is within CACHE_DURATION and parses, leaving
     * cachedResults filled. A missing timestamp reads as 0, so a first run counts as expired.
     * Example: saved at 1000000, now 1100000 gives 100000 ≤ 120000 and the copy is used; now
     * 1130000 gives 130000 and it is rejected.
     */
    private boolean loadFromCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0);
        long currentTime = System.currentTimeMillis();
        
        // Check if cache is still valid
        if (currentTime - lastUpdate > CACHE_DURATION) {
            Log.d("ResultsManager", "Cache expired");
            return false;
        }

        String cachedData = prefs.getString(KEY_RESULTS_DATA, null);
        if (cachedData == null) {
            Log.d("ResultsManager", "No cached data");
            return false;
        }

        try {
            Gson gson = new Gson();
            JsonObject jsonData = gson.fromJson(cachedData, JsonObject.class);
            // Uses the same parser as the network path, because saveToCache writes the same keys
            // and the same flat array layout.
            parseResultsFromJson(jsonData);
            Log.d("ResultsManager", "Loaded from cache successfully");
            return true;
        } catch (Exception e) {
            Log.e("ResultsManager", "Failed to parse cached data", e);
            return false;
        }
    }

    /**
     * Only the network path calls this. The cache path calls parseResultsFromJson alone, so
     * reading the saved copy does not refresh its timestamp.
     */
    private void parseAndCacheResults(JsonObject results, Context context) {
        parseResultsFromJson(results);
        saveToCache(context);
    }

    /**
     * A missing or JSON-null field throws from get(...).getAsString() or from the array loops, and
     * every caller catches that.
     */
    private void parseResultsFromJson(JsonObject results) {
        cachedResults = new ResultsData();
        
        cachedResults.drawDate = results.get("draw_date").getAsString();
        cachedResults.firstPrize = results.get("first_prize").getAsString();
        cachedResults.secondPrize = results.get("second_prize").getAsString();
        cachedResults.thirdPrize = results.get("third_prize").getAsString();
        cachedResults.publishedAt = results.get("published_at").getAsString();
        
        // Parse special numbers
        JsonArray specialArray = results.getAsJsonArray("special_numbers");
        cachedResults.specialNumbers = new ArrayList<>();
        // Walks the flat array two entries at a time. ["a","b","c"] gives the rows {"a","b"} and
        // {"c",""}, and an empty array gives no rows.
        for (int i = 0; i < specialArray.size(); i += 2) {
            String[] row = new String[2];
            row[0] = specialArray.get(i).getAsString();
            if (i + 1 < specialArray.size()) {
                row[1] = specialArray.get(i + 1).getAsString();
            } else {
                row[1] = "";
            }
            cachedResults.specialNumbers.add(row);
        }
        
        // Parse consolation numbers
        JsonArray consolationArray = results.getAsJsonArray("consolation_numbers");
        cachedResults.consolationNumbers = new ArrayList<>();
        // Same pairing and padding as for the special numbers.
        for (int i = 0; i < consolationArray.size(); i += 2) {
            String[] row = new String[2];
            row[0] = consolationArray.get(i).getAsString();
            if (i + 1 < consolationArray.size()) {
                row[1] = consolationArray.get(i + 1).getAsString();
            } else {
                row[1] = "";
            }
            cachedResults.consolationNumbers.add(row);
        }
    }

    /**
     * Writes the flat layout that parseResultsFromJson reads back, with each row stored as two
     * consecutive entries. A padded "" is therefore stored as its own element: rows
     * {"a","b"},{"c",""} become ["a","b","c",""] and read back as the same rows.
     */
    private void saveToCache(Context context) {
        if (cachedResults == null) return;

        try {
            Gson gson = new Gson();
            JsonObject jsonData = new JsonObject();
            jsonData.addProperty("draw_date", cachedResults.drawDate);
            jsonData.addProperty("first_prize", cachedResults.firstPrize);
            jsonData.addProperty("second_prize", cachedResults.secondPrize);
            jsonData.addProperty("third_prize", cachedResults.thirdPrize);
            jsonData.addProperty("published_at", cachedResults.publishedAt);
            
            // Add special numbers
            JsonArray specialArray = new JsonArray();
            for (String[] row : cachedResults.specialNumbers) {
                specialArray.add(row[0]);
                specialArray.add(row[1]);
            }
            jsonData.add("special_numbers", specialArray);
            
            // Add consolation numbers
            JsonArray consolationArray = new JsonArray();
            for (String[] row : cachedResults.consolationNumbers) {
                consolationArray.add(row[0]);
                consolationArray.add(row[1]);
            }
            jsonData.add("consolation_numbers", consolationArray);
            
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The data and its timestamp go in one edit, so they change together. apply returns
            // before the disk write finishes.
            prefs.edit()
                    .putString(KEY_RESULTS_DATA, gson.toJson(jsonData))
                    .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                    .apply();
            
            Log.d("ResultsManager", "Results cached successfully");
        } catch (Exception e) {
            Log.e("ResultsManager", "Failed to cache results", e);
        }
    }

    /**
     * Fallback used when nothing is held in memory and the network path fails. It is never written
     * to SharedPreferences, so it never counts as a fresh saved copy on a later loadResults.
     */
    private void loadDefaultResults() {
        cachedResults = new ResultsData();
        cachedResults.drawDate = "2025-09-21";
        cachedResults.firstPrize = "0000";
        cachedResults.secondPrize = "0000";
        cachedResults.thirdPrize = "0000";
        cachedResults.publishedAt = "2025-09-21 00:00:00";
        
        // Default special numbers
        cachedResults.specialNumbers.add(new String[]{"1299", "3199"});
        cachedResults.specialNumbers.add(new String[]{"9171", "9114"});
        cachedResults.specialNumbers.add(new String[]{"2510", "2544"});
        cachedResults.specialNumbers.add(new String[]{"0606", "9105"});
        cachedResults.specialNumbers.add(new String[]{"2617", "8478"});
        
        // Default consolation numbers
        cachedResults.consolationNumbers.add(new String[]{"9692", "2198"});
        cachedResults.consolationNumbers.add(new String[]{"7803", "6142"});
        cachedResults.consolationNumbers.add(new String[]{"6480", "4965"});
        cachedResults.consolationNumbers.add(new String[]{"2392", "5275"});
        cachedResults.consolationNumbers.add(new String[]{"1039", "2004"});
        
        Log.d("ResultsManager", "Default results loaded");
    }

    /**
     * Every listener is skipped while cachedResults is null, so listeners only receive a non-null
     * object.
     */
    private void notifyListeners() {
        for (ResultsUpdateListener listener : listeners) {
            if (cachedResults != null) {
                listener.onResultsUpdated(cachedResults);
            }
        }
    }

    /**
     * Same as loadResults(context, true): it bypasses the saved copy but is still dropped while a
     * request is in flight.
     */
    public void forceRefreshResults(Context context) {
        Log.d("ResultsManager", "Force refreshing results");
        loadResults(context, true);
    }
}
