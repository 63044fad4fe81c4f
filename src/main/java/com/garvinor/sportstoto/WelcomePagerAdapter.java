/*
 * Supplies the pages for the welcome ViewPager2, one page per WelcomeScreen entry. Each page is
 * inflated from a layout holding one ImageView and bound to that entry's drawable id. The page
 * count is the array's length, so the pager has exactly one page per banner.
 */
package com.garvinor.sportstoto;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class WelcomePagerAdapter extends RecyclerView.Adapter<WelcomePagerAdapter.WelcomeViewHolder> {

    private final WelcomeActivity.WelcomeScreen[] welcomeScreens;

    public WelcomePagerAdapter(WelcomeActivity.WelcomeScreen[] welcomeScreens) {
        this.welcomeScreens = welcomeScreens;
        System.out.println("WelcomePagerAdapter created with " + welcomeScreens.length + " screens");
    }

    @NonNull
    @Override
    public WelcomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the page the parent's layout params without
        // adding it to the parent; ViewPager2 attaches it later.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_welcome_screen, parent, false);
        // The value logged is viewType, which stays 0 here because this adapter does not override
        // getItemViewType.
        System.out.println("Creating ViewHolder for position: " + viewType);
        return new WelcomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WelcomeViewHolder holder, int position) {
        // The pager asks only for positions below getItemCount, so the index stays inside the
        // array.
        WelcomeActivity.WelcomeScreen screen = welcomeScreens[position];
        System.out.println("Adapter Binding: Position=" + position + ", Image=" + screen.backgroundImage);
        holder.ivBackground.setImageResource(screen.backgroundImage);
    }

    @Override
    public int getItemCount() {
        return welcomeScreens.length;
    }

    static class WelcomeViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBackground;

        WelcomeViewHolder(@NonNull View itemView) {
            super(itemView);
            ivBackground = itemView.findViewById(R.id.ivBackground);
        }
    }
}
