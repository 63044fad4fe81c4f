/*
 * Binds each PaymentHistoryItem to a row of five text fields. The adapter holds the caller's list
 * itself, not a copy, so the caller must notify it after changing that list. The context it is
 * given is the one used to start the detail screen.
 */
package com.garvinor.sportstoto;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

/**
 * Rows of payment history over the caller's own list, which the caller refills in place. A tap on
 * a row opens NumberActivity with that row's lucky number, admin notes and id.
 */
public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder> {

    private final Context context;
    /**
     * The same list object the caller passed, so item count and positions follow its contents
     * directly.
     */
    private final List<PaymentHistoryItem> items;

    public PaymentHistoryAdapter(Context context, List<PaymentHistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PaymentHistoryItem item = items.get(position);
        holder.tvPaymentMethod.setText(item.getPaymentMethod());
        holder.tvRequestType.setText(item.getRequestType());
        // Two decimals in the device locale with no digit grouping: 12.5 gives "USD 12.50", or
        // "USD 12,50" in a locale that writes a decimal comma.
        holder.tvAmount.setText(String.format(Locale.getDefault(), "USD %.2f", item.getTotalAmount()));
        holder.tvStatus.setText(item.getStatus());
        holder.tvDate.setText(item.getFormattedDate());
        // The listener captures the item bound now, so a recycled row opens the item of its latest
        // bind.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, NumberActivity.class);
            intent.putExtra("lucky_number", item.getLuckyNumber());
            intent.putExtra("admin_notes", item.getAdminNotes());
            // The id goes as an int extra; the lucky number and notes go as strings.
            intent.putExtra("request_id", item.getId());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPaymentMethod, tvRequestType, tvAmount, tvStatus, tvDate;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPaymentMethod = itemView.findViewById(R.id.tvPaymentMethod);
            tvRequestType = itemView.findViewById(R.id.tvRequestType);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDate = itemView.findViewById(R.id.tvDate);
        }
    }
}
