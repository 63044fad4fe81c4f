/*
 * Collects a full name and a local number and lets CountryCodeDialog replace the default code. It
 * then puts the chosen code in front of the number and starts SetPasswordActivity, while this
 * screen stays on the back stack underneath.
 */
package com.garvinor.sportstoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First step of sign-up: full name, country code and phone number, handed on to
 * SetPasswordActivity as "full_name" and "phone" (code + number).
 */
public class SignupActivity extends AppCompatActivity {

    private EditText etFullName, etPhoneNumber;
    private TextView tvCountryCode;
    /**
     * The starting code, which is also the code the dialog opens with; the label set in onCreate
     * pairs it with a fixed flag.
     */
    private String countryCode = "+60";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        etFullName = findViewById(R.id.etFullName);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        tvCountryCode = findViewById(R.id.tvCountryCode);
        tvCountryCode.setText("🇲🇾 " + countryCode);

        findViewById(R.id.llCountryCode).setOnClickListener(v ->
                new CountryCodeDialog(this, countryCode, (code, flag) -> {
                    countryCode = code;
                    tvCountryCode.setText(flag + " " + code);
                }).show());

        findViewById(R.id.btnNext).setOnClickListener(v -> next());
    }

    private void next() {
        String fullName = etFullName.getText().toString().trim();
        String phone = etPhoneNumber.getText().toString().trim();

        // Checks stop at the first empty field, which alone gets the error and the focus.
        if (TextUtils.isEmpty(fullName)) {
            etFullName.setError("Full name is required");
            etFullName.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(phone)) {
            etPhoneNumber.setError("Phone number is required");
            etPhoneNumber.requestFocus();
            return;
        }

        Intent intent = new Intent(this, SetPasswordActivity.class);
        // Plain concatenation with no separator: "+60" and "123456789" give "+60123456789", and
        // the number is used exactly as typed.
        intent.putExtra("phone", countryCode + phone);
        intent.putExtra("full_name", fullName);
        startActivity(intent);
    }
}
