/*
 * Final step of account setup: the user picks a password for a phone number and full name passed
 * in the launching intent, and the password is posted to set_password.php. On success the same
 * phone and password are posted to login.php to sign in automatically. A successful login stores
 * the user through SessionManager and opens MainActivity as a fresh task. A failed or unreadable
 * login sends the user to LoginActivity instead. Both replies arrive through ApiClient callbacks
 * and are moved to the UI thread with runOnUiThread before any view or Toast is touched.
 */
package com.garvinor.sportstoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class SetPasswordActivity extends AppCompatActivity {

    private EditText etPassword, etConfirmPassword;
    private Button btnSetPassword;
    private TextView tvPhone;
    /**
     * Read once from the intent in onCreate. onCreate finishes the activity when either value is
     * missing, so the methods that run afterwards can rely on both being non-null.
     */
    private String phoneNumber;
    private String fullName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        // Get phone number and full name from intent
        phoneNumber = getIntent().getStringExtra("phone");
        fullName = getIntent().getStringExtra("full_name");
        
        // Check if required data exists
        if (phoneNumber == null) {
            Toast.makeText(this, "Phone number not found", Toast.LENGTH_SHORT).show();
            // finish followed by return stops onCreate before initViews, so no views are bound and
            // no listeners are attached for a closing activity.
            finish();
            return;
        }
        
        if (fullName == null) {
            Toast.makeText(this, "Full name not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        setupClickListeners();
    }

    private void initViews() {
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnSetPassword = findViewById(R.id.btnSetPassword);
        tvPhone = findViewById(R.id.tvPhone);

        if (phoneNumber != null) {
            tvPhone.setText("Phone: " + phoneNumber);
        }

        // Setup password visibility toggles
        setupPasswordToggles();
    }
    
    /**
     * Each eye icon flips its field between the hidden and visible password input types. The check
     * compares against the exact combined hidden type, so any other type the field starts with
     * counts as visible and is switched to hidden on the first tap.
     */
    private void setupPasswordToggles() {
        // Password toggle
        ImageView ivPasswordToggle = findViewById(R.id.ivPasswordToggle);
        ivPasswordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivPasswordToggle.setImageResource(R.drawable.ic_eye);
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivPasswordToggle.setImageResource(R.drawable.ic_eye_off);
                }
                // setInputType can move the cursor; this puts it back at the end so typing
                // continues after the existing text.
                etPassword.setSelection(etPassword.getText().length());
            }
        });
        
        // Confirm password toggle
        ImageView ivConfirmPasswordToggle = findViewById(R.id.ivConfirmPasswordToggle);
        ivConfirmPasswordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etConfirmPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    etConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivConfirmPasswordToggle.setImageResource(R.drawable.ic_eye);
                } else {
                    etConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivConfirmPasswordToggle.setImageResource(R.drawable.ic_eye_off);
                }
                // Same cursor restore for the confirmation field.
                etConfirmPassword.setSelection(etConfirmPassword.getText().length());
            }
        });
    }

    private void setupClickListeners() {
        btnSetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPassword();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, putting the error and focus on the field
     * at fault: empty password, fewer than 6 characters, empty confirmation, then mismatch. Both
     * values are trimmed first, so "  abc  " counts as 3 characters and fails the length check.
     */
    private void setPassword() {
        String password = etPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        // Validation
        if (TextUtils.isEmpty(password)) {
            etPassword.setError("Password is required");
            etPassword.requestFocus();
            return;
        }

        if (password.length() < 6) {
            etPassword.setError("Password must be at least 6 characters");
            etPassword.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            etConfirmPassword.setError("Confirm password is required");
            etConfirmPassword.requestFocus();
            return;
        }

        if (!password.equals(confirmPassword)) {
            etConfirmPassword.setError("Passwords do not match");
            etConfirmPassword.requestFocus();
            return;
        }

        // Show loading state
        btnSetPassword.setEnabled(false);
        // The disabled button blocks a second submit until one of the callbacks below enables it
        // again.
        btnSetPassword.setText("Setting Password...");

        // Make API call
        Map<String, String> params = new HashMap<>();
        // The trimmed password is sent here and reused unchanged for the automatic login.
        params.put("phone", phoneNumber);
        params.put("password", password);
        params.put("full_name", fullName);

        ApiClient.postRequest("set_password.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset button state
                        btnSetPassword.setEnabled(true);
                        btnSetPassword.setText("Set Password");
                        
                        // Malformed JSON or a status that is not a string makes Gson throw, which
                        // lands in the catch and shows a generic parse error.
                        try {
                            System.out.println("Set Password Response: " + response);
                            JsonObject json = new Gson().fromJson(response, JsonObject.class);
                            // Success requires a status field equal to "success". Any other reply
                            // shows the raw response text in a Toast.
                            if (json.has("status") && json.get("status").getAsString().equals("success")) {
                                // Get the full name from JSON response
                                String fullName = json.has("full_name") ? json.get("full_name").getAsString() : SetPasswordActivity.this.fullName;
                                System.out.println("Set Password - Full Name: " + fullName);
                                // Password set successfully, auto-login
                                autoLogin(phoneNumber, password, fullName);
                            } else {
                                Toast.makeText(SetPasswordActivity.this, 
                                    "Failed to set password: " + response, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            System.out.println("Set Password Error: " + e.getMessage());
                            Toast.makeText(SetPasswordActivity.this, 
                                "Error parsing response", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset button state
                        btnSetPassword.setEnabled(true);
                        btnSetPassword.setText("Set Password");
                        
                        Toast.makeText(SetPasswordActivity.this, 
                            "Failed to set password: " + error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Reuses the phone, password and name from the set_password.php step. Every outcome finishes
     * this activity: success opens MainActivity, and a non-success status, a parse error or a
     * network error opens LoginActivity.
     */
    private void autoLogin(String phone, String password, String fullName) {
        // Use the existing login endpoint to get user data
        Map<String, String> loginParams = new HashMap<>();
        loginParams.put("phone", phone);
        loginParams.put("password", password);
        
        ApiClient.postRequest("login.php", loginParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            System.out.println("AutoLogin Response: " + response);
                            JsonObject json = new Gson().fromJson(response, JsonObject.class);
                            if (json.has("status") && json.get("status").getAsString().equals("success")) {
                                // Login successful, get user data
                                String userId = json.has("user_id") ? json.get("user_id").getAsString() : "";
                                String phoneVal = json.has("phone") ? json.get("phone").getAsString() : phone;
                                String balance = json.has("balance") ? json.get("balance").getAsString() : "0.00";
                                
                                System.out.println("AutoLogin Parsed Data - UserID: " + userId + 
                                    ", Phone: " + phoneVal + ", Name: " + fullName + ", Balance: " + balance);
                                
                                // Save to session manager
                                SessionManager sessionManager = new SessionManager(SetPasswordActivity.this);
                                // setLogin commits synchronously, so the session is stored before
                                // MainActivity starts.
                                sessionManager.setLogin(true, userId, phoneVal, fullName, balance);
                                
                                // Start main activity
                                Intent intent = new Intent(SetPasswordActivity.this, MainActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes every activity in the
                                // current task, so Back from MainActivity does not return to this
                                // screen or earlier ones.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                // Login failed, redirect to login page
                                Toast.makeText(SetPasswordActivity.this, 
                                    "Account created but auto-login failed. Please login manually.", Toast.LENGTH_LONG).show();
                                // Started without the clear-task flags used on the success path,
                                // so finish removes only this activity from the back stack.
                                Intent intent = new Intent(SetPasswordActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } catch (Exception e) {
                            System.out.println("AutoLogin Error: " + e.getMessage());
                            Toast.makeText(SetPasswordActivity.this, 
                                "Error during auto-login: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            // Redirect to login page on error
                            Intent intent = new Intent(SetPasswordActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetPasswordActivity.this, 
                            "Account created but auto-login failed: " + error, Toast.LENGTH_LONG).show();
                        // Redirect to login page on error
                        Intent intent = new Intent(SetPasswordActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }
}
