/*
 * Backs the country picker with two lists: the full list given to the constructor and a shown
 * subset that filter rebuilds and that binding, item count and clicks all read. A tap on a row
 * hands its Country to the listener; the adapter keeps no selection of its own.
 */
package com.garvinor.sportstoto;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the country code picker; filter keeps the countries whose name or code holds the text.
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.ViewHolder> {

    public interface OnCountryClickListener {
        void onCountryClick(Country country);
    }

    private final List<Country> countries;
    /**
     * Starts as a copy of every country, so the list is full before any filter call; filter clears
     * and refills it in place.
     */
    private final List<Country> shown;
    private final OnCountryClickListener listener;

    public CountryAdapter(List<Country> countries, OnCountryClickListener listener) {
        this.countries = countries;
        this.shown = new ArrayList<>(countries);
        this.listener = listener;
    }

    /**
     * Case aside; an empty text shows every country.
     */
    public void filter(String text) {
        // Only the query is trimmed and lowercased; codes are matched as given, so "+97" matches
        // any code containing those characters. An empty query is contained in every string, so
        // every country comes back.
        String query = text.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Country country : countries) {
            if (country.getName().toLowerCase(Locale.ROOT).contains(query) || country.getCode().contains(query)) {
                shown.add(country);
            }
        }
        // Any number of rows may have changed, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_code_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Country country = shown.get(position);
        holder.tvCountryName.setText(country.getFlag() + "  " + country.getName());
        holder.tvCountryCode.setText(country.getCode());
        // The lambda captures the Country bound now, so a recycled row reports the country of its
        // latest bind.
        holder.itemView.setOnClickListener(v -> listener.onCountryClick(country));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCountryName, tvCountryCode;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCountryName = itemView.findViewById(R.id.tvCountryName);
            tvCountryCode = itemView.findViewById(R.id.tvCountryCode);
        }
    }
}
