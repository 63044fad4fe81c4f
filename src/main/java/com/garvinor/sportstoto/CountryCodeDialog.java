/*
 * Shows a bottom-sheet list of a fixed set of countries and lets the user pick one. Each keystroke
 * in the search field is passed to the adapter's filter. Tapping a row reports that country's
 * dialling code and flag to the caller's listener and then closes the sheet. The view lookups, the
 * search hookup and the adapter are all set up in onCreate, so the sheet has to be shown before
 * any of them exist.
 */
package com.garvinor.sportstoto;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeDialog extends BottomSheetDialog {
    private Context context;
    private OnCountrySelectedListener listener;
    private String selectedCountryCode;
    /**
     * Stays null until onCreate builds it, and the search watcher reads it, so it is a field
     * rather than a local.
     */
    private CountryAdapter adapter;

    public interface OnCountrySelectedListener {
        void onCountrySelected(String code, String flag);
    }

    public CountryCodeDialog(Context context, String selectedCountryCode, OnCountrySelectedListener listener) {
        super(context);
        this.context = context;
        this.selectedCountryCode = selectedCountryCode;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_country_code);

        ImageView ivClose = findViewById(R.id.ivClose);
        EditText etSearch = findViewById(R.id.etSearch);
        RecyclerView rvCountries = findViewById(R.id.rvCountries);

        // Close button
        ivClose.setOnClickListener(v -> dismiss());

        // Search functionality
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is registered before the adapter is assigned further down in
                // onCreate, so a text change in that gap would otherwise dereference null.
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Setup RecyclerView
        rvCountries.setLayoutManager(new LinearLayoutManager(context));
        
        List<Country> countries = createCountryList();
        adapter = new CountryAdapter(countries, new CountryAdapter.OnCountryClickListener() {
            @Override
            public void onCountryClick(Country country) {
                // A null listener is allowed: the choice is then dropped, but the sheet still
                // closes.
                if (listener != null) {
                    listener.onCountrySelected(country.getCode(), country.getFlag());
                }
                dismiss();
            }
        });
        rvCountries.setAdapter(adapter);
    }

    /**
     * The list is rebuilt on every onCreate, and the adapter receives it in the order written
     * here, so rows and search results draw from these entries alone.
     */
    private List<Country> createCountryList() {
        List<Country> countries = new ArrayList<>();
        countries.add(new Country("Malaysia", "+60", "🇲🇾"));
        countries.add(new Country("Singapore", "+65", "🇸🇬"));
        countries.add(new Country("United States", "+1", "🇺🇸"));
        countries.add(new Country("Bangladesh", "+880", "🇧🇩"));
        countries.add(new Country("Indonesia", "+62", "🇮🇩"));
        countries.add(new Country("Nepal", "+977", "🇳🇵"));
        countries.add(new Country("Myanmar", "+95", "🇲🇲"));
        countries.add(new Country("UAE (Dubai)", "+971", "🇦🇪"));
        countries.add(new Country("India", "+91", "🇮🇳"));
        return countries;
    }
}
