/*
 * Checks the phone and password fields, posts them to login.php and reads the JSON reply. On
 * status "success" the user fields are stored through SessionManager and MainActivity opens as the
 * only screen of a new task; any other status shows the reply's message, or a fallback, as a
 * toast. ApiClient runs both callbacks on the main thread, so the toasts and the screen change run
 * there.
 */
package com.garvinor.sportstoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in with phone and password through login.php, saves the session and opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etPhone, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etPhone = findViewById(R.id.etPhone);
        etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
    }

    private void login() {
        // Both inputs are trimmed before checking and sending, so a field of only spaces counts as
        // empty.
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Checks stop at the first empty field, which alone gets the error and the focus.
        if (TextUtils.isEmpty(phone)) {
            etPhone.setError("Phone number is required");
            etPhone.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            etPassword.setError("Password is required");
            etPassword.requestFocus();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);

        ApiClient.postRequest("login.php", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = new Gson().fromJson(response, JsonObject.class);
                    if (json.has("status") && json.get("status").getAsString().equals("success")) {
                        // Missing fields fall back: no user_id or full_name gives an empty string,
                        // no phone keeps the phone as typed, and no balance gives "0.00".
                        String userId = json.has("user_id") ? json.get("user_id").getAsString() : "";
                        String phoneVal = json.has("phone") ? json.get("phone").getAsString() : phone;
                        String fullName = json.has("full_name") ? json.get("full_name").getAsString() : "";
                        String balance = json.has("balance") ? json.get("balance").getAsString() : "0.00";

                        new SessionManager(LoginActivity.this).setLogin(true, userId, phoneVal, fullName, balance);

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // Clearing the task removes this screen and any below it, so back from
                        // MainActivity does not return here; finish closes this instance as well.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        String message = json.has("message") ? json.get("message").getAsString() : "Login failed";
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Any exception while reading the reply, such as a body that is not a JSON
                    // object, ends here with one generic toast, and the user stays on this screen.
                    Toast.makeText(LoginActivity.this, "Error parsing response", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                // The error is either the body of a non-2xx reply or the message of a failed
                // connection.
                Toast.makeText(LoginActivity.this, "Login failed: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
