/*
 * Shows a four-character lucky number one character per box, taken from the launch intent's extras
 * or, failing that, from the first approved entry in the user's payment history fetched by phone
 * number. Once a valid number is shown, it asks the server for a ticket image, keyed by request ID
 * when the intent carried one or by phone otherwise, decodes it on a background thread and dims
 * the image view on any failure. The image URL is kept in a field shared with the download button,
 * which offers a browser view or a DownloadManager save. On Android versions before 10 the save
 * first requests storage permission, and onRequestPermissionsResult resumes the download.
 */
package com.garvinor.sportstoto;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberActivity extends AppCompatActivity {

    private TextView tvNumber1, tvNumber2, tvNumber3, tvNumber4, tvDescription;
    private TextView btnDown;
    private ImageView imgTicket;
    private SessionManager sessionManager;
    private String userPhone;
    /**
     * getIntExtra also returns -1 when the extra is absent, and the value stays -1 on the API
     * path, so loadTicketImage falls back to the phone number in both cases.
     */
    private int requestId = -1; // -1 when no request ID was passed
    /**
     * Set only after a successful ticket-image response and before the bitmap is fetched, so the
     * download options work even if decoding later fails.
     */
    private String currentTicketImageUrl = null; // Store current ticket image URL

    // Permission request code
    private static final int STORAGE_PERMISSION_CODE = 1001;

    /**
     * Views are bound and the session phone is read before either display path runs, because both
     * paths write to these views and may read userPhone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number);

        // Initialize views
        tvNumber1 = findViewById(R.id.btnNumber1);
        tvNumber2 = findViewById(R.id.btnNumber2);
        tvNumber3 = findViewById(R.id.btnNumber3);
        tvNumber4 = findViewById(R.id.btnNumber4);
        tvDescription = findViewById(R.id.tvDescription);
        btnDown = findViewById(R.id.btnDown);
        imgTicket = findViewById(R.id.imgTicket);

        // userPhone may be null or empty; loadLuckyNumber then stops with a toast, while
        // loadTicketImage can still work from a request ID.
        sessionManager = new SessionManager(this);
        userPhone = sessionManager.getPhone();

        // Check if lucky number was passed from intent
        Intent intent = getIntent();
        // Only the key's presence picks this branch, so an intent carrying an empty or null
        // lucky_number shows the no-number state and never calls the API.
        if (intent != null && intent.hasExtra("lucky_number")) {
            String luckyNumber = intent.getStringExtra("lucky_number");
            String adminNotes = intent.getStringExtra("admin_notes");
            requestId = intent.getIntExtra("request_id", -1); // Get request ID
            
            System.out.println("NumberActivity: Received intent data - lucky_number: " + luckyNumber + ", admin_notes: " + adminNotes + ", request_id: " + requestId);
            
            if (luckyNumber != null && !luckyNumber.isEmpty()) {
                displayLuckyNumber(luckyNumber, adminNotes);
            } else {
                displayNoLuckyNumber();
            }
        } else {
            // Fallback: Load lucky number from API
            loadLuckyNumber();
        }

        // Download button functionality
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so a tap before the ticket response arrives, or after it
                // failed, only shows the toast.
                if (currentTicketImageUrl != null && !currentTicketImageUrl.isEmpty()) {
                    showDownloadOptions();
                } else {
                    Toast.makeText(NumberActivity.this, "No ticket image available to download", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the phone number and expects a JSON body with status, and on success
     * data.payment_history as an array of payment objects.
     */
    private void loadLuckyNumber() {
        if (userPhone == null || userPhone.isEmpty()) {
            Toast.makeText(this, "User session not found", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("user_phone", userPhone);

        ApiClient.postRequest("get_user_payment_history.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A missing status, data or payment_history key throws JSONException, which
                    // lands in the catch below as a parse error rather than a server error.
                    if (jsonResponse.getString("status").equals("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        JSONArray paymentHistory = data.getJSONArray("payment_history");
                        
                        String latestLuckyNumber = null;
                        String adminNotes = "";
                        
                        // Find the first approved payment with a lucky number
                        for (int i = 0; i < paymentHistory.length(); i++) {
                            JSONObject payment = paymentHistory.getJSONObject(i);
                            // The has and isNull checks run before getString, so entries without a
                            // number or with JSON null are skipped. Example: [pending "1234",
                            // approved "5678", approved "9012"] picks "5678", because the loop
                            // breaks on the first match in array order. An entry missing status
                            // throws and aborts the whole parse.
                            if ("approved".equals(payment.getString("status")) && 
                                payment.has("lucky_number") && 
                                !payment.isNull("lucky_number") &&
                                !payment.getString("lucky_number").isEmpty()) {
                                latestLuckyNumber = payment.getString("lucky_number");
                                // A missing admin_notes gives "", which makes displayLuckyNumber
                                // use its default description.
                                adminNotes = payment.optString("admin_notes", "");
                                break;
                            }
                        }
                        
                        if (latestLuckyNumber != null) {
                            displayLuckyNumber(latestLuckyNumber, adminNotes);
                        } else {
                            displayNoLuckyNumber();
                        }
                    } else {
                        Toast.makeText(NumberActivity.this, "Error: " + jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(NumberActivity.this, "Error parsing response", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(NumberActivity.this, "Error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Accepts only strings of exactly four characters: "0427" fills the boxes with 0, 4, 2 and 7,
     * while "427" or "12345" falls to the no-number state. The characters are not checked to be
     * digits.
     */
    private void displayLuckyNumber(String luckyNumber, String adminNotes) {
        System.out.println("NumberActivity: Displaying lucky number: " + luckyNumber + ", admin notes: " + adminNotes);
        
        if (luckyNumber != null && luckyNumber.length() == 4) {
            // Display each digit in separate boxes
            tvNumber1.setText(String.valueOf(luckyNumber.charAt(0)));
            tvNumber2.setText(String.valueOf(luckyNumber.charAt(1)));
            tvNumber3.setText(String.valueOf(luckyNumber.charAt(2)));
            tvNumber4.setText(String.valueOf(luckyNumber.charAt(3)));
            
            // Make sure boxes are visible
            tvNumber1.setVisibility(View.VISIBLE);
            tvNumber2.setVisibility(View.VISIBLE);
            tvNumber3.setVisibility(View.VISIBLE);
            tvNumber4.setVisibility(View.VISIBLE);
            
            // Set description with admin notes or default message
            if (adminNotes != null && !adminNotes.trim().isEmpty()) {
                tvDescription.setText(adminNotes);
                System.out.println("NumberActivity: Set description to admin notes: " + adminNotes);
            } else {
                tvDescription.setText("Payment approved successfully!");
                System.out.println("NumberActivity: Set description to default message");
            }
            
            // Load ticket image if available
            loadTicketImage();
        } else {
            System.out.println("NumberActivity: Invalid lucky number: " + luckyNumber);
            displayNoLuckyNumber();
        }
    }

    /**
     * Only hides the four boxes; the description and ticket image keep whatever the layout gave
     * them.
     */
    private void displayNoLuckyNumber() {
        // Hide number boxes when no lucky number
        tvNumber1.setVisibility(View.GONE);
        tvNumber2.setVisibility(View.GONE);
        tvNumber3.setVisibility(View.GONE);
        tvNumber4.setVisibility(View.GONE);
        
        Toast.makeText(this, "No lucky number available yet", Toast.LENGTH_SHORT).show();
    }

    /**
     * A request ID takes precedence over the phone; with neither, no request is made and the image
     * keeps its layout state.
     */
    private void loadTicketImage() {
        Map<String, String> params = new HashMap<>();
        
        // Use request ID if available, otherwise use phone number
        if (requestId != -1) {
            params.put("request_id", String.valueOf(requestId));
            System.out.println("NumberActivity: Loading ticket image for request_id: " + requestId);
        } else if (userPhone != null && !userPhone.isEmpty()) {
            params.put("user_phone", userPhone);
            System.out.println("NumberActivity: Loading ticket image for phone: " + userPhone);
        } else {
            System.out.println("NumberActivity: No request ID or user phone available for loading ticket image");
            return;
        }
        
        ApiClient.getRequest("get_ticket_image.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The callback body is posted to the UI thread because it touches imgTicket and
                // the URL field read by the click handler.
                runOnUiThread(() -> {
                    try {
                        System.out.println("NumberActivity: Ticket image response: " + response);
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getString("status").equals("success")) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            // A missing ticket_image_url throws and is handled by the catch, which
                            // dims the image. The URL is stored before the fetch, so it is kept
                            // even if the fetch fails.
                            String ticketImageUrl = data.getString("ticket_image_url");
                            
                            // Store the URL for download functionality
                            currentTicketImageUrl = ticketImageUrl;
                            
                            loadImageFromUrl(ticketImageUrl);
                        } else {
                            System.out.println("NumberActivity: Failed to load ticket image: " + jsonResponse.getString("message"));
                            // Dim the ticket image
                            imgTicket.setAlpha(0.1f);
                        }
                    } catch (JSONException e) {
                        System.out.println("NumberActivity: JSON Parse Error loading ticket image: " + e.getMessage());
                        imgTicket.setAlpha(0.1f);
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    System.out.println("NumberActivity: Ticket image API Error: " + error);
                    // Dim the ticket image
                    imgTicket.setAlpha(0.1f);
                });
            }
        });
    }

    /**
     * Fetches on a new thread because Android does not allow network access on the main thread.
     * Each call starts its own thread, which is never cancelled, and only view updates go back to
     * the UI thread.
     */
    private void loadImageFromUrl(String imageUrl) {
        new Thread(() -> {
            try {
                URL url = new URL(imageUrl);
                Bitmap bitmap;
                // try-with-resources closes the stream even if decoding throws; decodeStream
                // returns null for data it cannot decode, which is handled below.
                try (InputStream in = url.openConnection().getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                
                runOnUiThread(() -> {
                    if (bitmap != null) {
                        imgTicket.setImageBitmap(bitmap);
                        imgTicket.setAlpha(1.0f);
                        System.out.println("NumberActivity: Ticket image loaded successfully");
                    } else {
                        imgTicket.setAlpha(0.1f);
                        System.out.println("NumberActivity: Failed to decode ticket image");
                    }
                });
            } catch (Exception e) {
                System.out.println("NumberActivity: Error loading ticket image: " + e.getMessage());
                runOnUiThread(() -> imgTicket.setAlpha(0.1f));
            }
        }).start();
    }
    
    /**
     * The Cancel button has no listener, so it only dismisses the dialog.
     */
    private void showDownloadOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ticket Image Options");
        builder.setMessage("Choose how you want to access the ticket image:");
        
        builder.setPositiveButton("Download", (dialog, which) -> {
            downloadTicketImage();
        });
        
        builder.setNeutralButton("Open in Browser", (dialog, which) -> {
            openInBrowser();
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    /**
     * Hands the URL to whatever app handles ACTION_VIEW; the catch covers the case where the
     * launch fails, such as when no app can open it.
     */
    private void openInBrowser() {
        if (currentTicketImageUrl == null) {
            Log.e("NumberActivity", "No ticket image URL available for browser");
            Toast.makeText(this, "No ticket image available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentTicketImageUrl));
            startActivity(intent);
            Log.d("NumberActivity", "Opened ticket image in browser: " + currentTicketImageUrl);
        } catch (Exception e) {
            Log.e("NumberActivity", "Browser open error: " + e.getMessage());
            Toast.makeText(this, "Failed to open image in browser", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Repeats the URL check because the dialog can outlive the click that opened it, and the
     * activity state is checked first so no toast or request follows a finishing screen.
     */
    private void downloadTicketImage() {
        Log.d("NumberActivity", "downloadTicketImage called, Android version: " + Build.VERSION.SDK_INT);
        
        // Check if activity is still valid
        if (isFinishing() || isDestroyed()) {
            Log.e("NumberActivity", "Activity is finishing or destroyed, cannot download");
            Toast.makeText(this, "Unable to download - activity not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (currentTicketImageUrl == null || currentTicketImageUrl.isEmpty()) {
            Log.e("NumberActivity", "No ticket image URL available");
            Toast.makeText(this, "No ticket image available to download", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // For Android 10+ (API 29+), we don't need write permission for DownloadManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d("NumberActivity", "Android 10+ detected, no permission needed");
            startDownload();
        } else {
            // For older versions, check permissions
            Log.d("NumberActivity", "Android 6-9 detected, checking permission");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("NumberActivity", "Permission not granted, requesting permission");
                // Permission not granted, request it
                try {
                    // The request is asynchronous, so this method returns at once; the download
                    // resumes in onRequestPermissionsResult when the result comes back with
                    // STORAGE_PERMISSION_CODE.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_CODE);
                } catch (Exception e) {
                    Log.e("NumberActivity", "Error requesting permission: " + e.getMessage());
                    showPermissionDeniedDialog();
                }
                return;
            }
            Log.d("NumberActivity", "Permission already granted");
            startDownload();
        }
    }
    
    /**
     * Assumes currentTicketImageUrl is set, which both callers ensure. The file name always ends
     * in .jpg and is made unique by the current time in milliseconds, such as
     * SportsToto_Ticket_1700000000000.jpg.
     */
    private void startDownload() {
        try {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Toast.makeText(this, "Download manager not available", Toast.LENGTH_SHORT).show();
                return;
            }
            
            Uri uri = Uri.parse(currentTicketImageUrl);
            String fileName = "SportsToto_Ticket_" + System.currentTimeMillis() + ".jpg";
            
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("Sports Toto Ticket");
            request.setDescription("Downloading your lottery ticket image");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves the file to the shared public Downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // Allows Wi-Fi or mobile data, but together with the next line the download will not
            // run while roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            
            // The returned ID is only logged; completion is reported by the system notification
            // set above, not tracked here.
            long downloadId = downloadManager.enqueue(request);
            Toast.makeText(this, "Downloading ticket image...", Toast.LENGTH_SHORT).show();
            Log.d("NumberActivity", "Started download for: " + currentTicketImageUrl + " with ID: " + downloadId);
        } catch (SecurityException e) {
            Log.e("NumberActivity", "Security error during download: " + e.getMessage());
            Toast.makeText(this, "Permission denied. Please check app permissions in settings.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("NumberActivity", "Download error: " + e.getMessage());
            Toast.makeText(this, "Failed to download ticket image: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Only the first result is read because only one permission is ever requested. An empty result
     * array, as when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("NumberActivity", "Permission result received: requestCode=" + requestCode + ", results=" + (grantResults.length > 0 ? grantResults[0] : "none"));
        
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("NumberActivity", "Permission granted, starting download");
                startDownload();
            } else {
                Log.d("NumberActivity", "Permission denied");
                showPermissionDeniedDialog();
            }
        }
    }
    
    /**
     * Returns early on a finishing or destroyed activity, since the dialog needs a live window.
     */
    private void showPermissionDeniedDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Storage Permission Required");
        builder.setMessage("To download the ticket image, please grant storage permission in app settings.");
        builder.setPositiveButton("Open Settings", (dialog, which) -> {
            try {
                // Opens this app's own details page in system settings, where the user can grant
                // the permission by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) {
                Log.e("NumberActivity", "Error opening settings: " + e.getMessage());
                Toast.makeText(this, "Please enable storage permission in app settings manually", Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
