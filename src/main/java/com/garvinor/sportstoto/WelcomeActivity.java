/*
 * Shows a swipeable banner pager with a row of five page dots, a depth-style page transition and
 * buttons that open signup, login or the main screen as a guest. One second after creation, an
 * auto-slide loop starts that advances the pager every three seconds and wraps around through the
 * banners. The loop is a self-reposting Runnable on autoSlideHandler. onPause removes it, onResume
 * posts it again, and onDestroy removes it. currentPage is written by the pager's page callback
 * and read by the loop, so manual swipes and auto-slides continue from the same page.
 */
package com.garvinor.sportstoto;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

public class WelcomeActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private ImageView dot1, dot2, dot3, dot4, dot5;
    private TextView btnSignup, btnLogin, tvGuest;

    /**
     * Kept in step with the pager through onPageSelected; the auto-slide loop computes the next
     * page from it.
     */
    private int currentPage = 0;
    private Handler autoSlideHandler;
    /**
     * Reposts itself every three seconds; it is null, and autoSlideHandler is null, until the
     * first delayed start has run.
     */
    private Runnable autoSlideRunnable;
    
    // Welcome screen data
    private final WelcomeScreen[] welcomeScreens = {
            new WelcomeScreen(R.drawable.welcome_banner1),
            new WelcomeScreen(R.drawable.welcome_banner2)
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set status bar transparent and content to edge-to-edge
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
        // FLAG_LAYOUT_NO_LIMITS lets the window draw under the status bar, and the transparent
        // status bar color lets the banner show through it.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        
        setContentView(R.layout.activity_welcome);

        // initViews must run first because the other setup calls use the view fields;
        // updateDots(0) marks the first dot directly.
        initViews();
        setupViewPager();
        setupClickListeners();
        updateDots(0);
        
        // Start auto-slide after a delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // After this call, autoSlideHandler and autoSlideRunnable exist, so later onResume
                // calls can post the loop.
                startAutoSlide();
                // Paused or finished within the first second: the loop is left for onResume to
                // post.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    autoSlideHandler.removeCallbacks(autoSlideRunnable);
                }
            }
        }, 1000);
    }


    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        dot4 = findViewById(R.id.dot4);
        dot5 = findViewById(R.id.dot5);
        btnSignup = findViewById(R.id.btnSignup);
        btnLogin = findViewById(R.id.btnLogin);
        tvGuest = findViewById(R.id.tvGuest);

        // Set up cancel button
        ImageView ivCancel = findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel app
                finishAffinity();
                // finishAffinity closes this task's activities, and System.exit then ends the
                // process.
                System.exit(0);
            }
        });
    }

    private void setupViewPager() {
        WelcomePagerAdapter adapter = new WelcomePagerAdapter(welcomeScreens);
        viewPager.setAdapter(adapter);
        viewPager.setUserInputEnabled(true); // Enable user swiping
        
        // Add professional page transitions
        viewPager.setPageTransformer(new DepthPageTransformer());
        
        // Add page change listener
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Called for both swipes and auto-slide moves, so the next auto-slide step starts
                // from the page the user is actually on.
                currentPage = position;
                System.out.println("ViewPager Page Changed to: " + position);
                updateDots(position);
            }
        });
    }

    /**
     * There are five dots but only as many pages as welcomeScreens has; a position outside 0..4
     * leaves every dot inactive.
     */
    private void updateDots(int position) {
        // Reset all dots to inactive
        dot1.setImageResource(R.drawable.dot_inactive);
        dot2.setImageResource(R.drawable.dot_inactive);
        dot3.setImageResource(R.drawable.dot_inactive);
        dot4.setImageResource(R.drawable.dot_inactive);
        dot5.setImageResource(R.drawable.dot_inactive);

        // Set active dot based on position
        switch (position) {
            case 0:
                dot1.setImageResource(R.drawable.dot_active);
                break;
            case 1:
                dot2.setImageResource(R.drawable.dot_active);
                break;
            case 2:
                dot3.setImageResource(R.drawable.dot_active);
                break;
            case 3:
                dot4.setImageResource(R.drawable.dot_active);
                break;
            case 4:
                dot5.setImageResource(R.drawable.dot_active);
                break;
        }
    }

    private void setupClickListeners() {
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);

                startActivity(intent);
            }
        });

        tvGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }
    

    
    private void startAutoSlide() {
        autoSlideHandler = new Handler();
        autoSlideRunnable = new Runnable() {
            @Override
            public void run() {
                // Wraps to the first page after the last; with two banners, page 1 gives (1 + 1) %
                // 2 = 0.
                int nextPage = (currentPage + 1) % welcomeScreens.length;
                System.out.println("Auto-slide: Current=" + currentPage + ", Next=" + nextPage);
                viewPager.setCurrentItem(nextPage, true);
                // Reposting from inside run keeps the loop going until removeCallbacks is called
                // for this runnable.
                autoSlideHandler.postDelayed(this, 3000); // 3 seconds delay
            }
        };
        // The first step comes three seconds after start, on top of the one-second delay in
        // onCreate.
        autoSlideHandler.postDelayed(autoSlideRunnable, 3000); // Start after 3 seconds
    }

    

    
    @Override
    protected void onPause() {
        super.onPause();
        // autoSlideHandler is still null if the app is paused before the delayed start has run.
        if (autoSlideHandler != null) {
            autoSlideHandler.removeCallbacks(autoSlideRunnable);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (autoSlideHandler != null) {
            // Each resume waits a full three seconds before the next slide; the time elapsed
            // before the pause is not carried over.
            autoSlideHandler.postDelayed(autoSlideRunnable, 3000);
        }
    }
    
    private void pauseAutoSlide() {
        if (autoSlideHandler != null && autoSlideRunnable != null) {
            autoSlideHandler.removeCallbacks(autoSlideRunnable);
            System.out.println("Auto-slide paused due to user interaction");
        }
    }
    
    private void resumeAutoSlideAfterDelay() {
        // Resume auto-slide after 5 seconds of no user interaction
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAutoSlide();
                System.out.println("Auto-slide resumed after user interaction");
            }
        }, 5000);
    }
    

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending step so the loop does not post to the pager after the activity is
        // destroyed.
        if (autoSlideHandler != null) {
            autoSlideHandler.removeCallbacks(autoSlideRunnable);
        }
    }
    
    // Inner classes for welcome screen functionality
    public static class WelcomeScreen {
        /**
         * A drawable resource id that WelcomePagerAdapter sets as the page image.
         */
        public final int backgroundImage;
        
        public WelcomeScreen(int backgroundImage) {
            this.backgroundImage = backgroundImage;
        }
    }
    
    // Professional page transformer for pull-to-next effect
    private static class DepthPageTransformer implements ViewPager2.PageTransformer {
        /**
         * A page never shrinks below 95% scale or fades below 80% alpha while it is in view.
         */
        private static final float MIN_SCALE = 0.95f;
        private static final float MIN_ALPHA = 0.8f;
        
        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();
            
            // Pages more than one width to the left or right are fully hidden.
            if (position < -1) { // [-Infinity,-1)
                page.setAlpha(0f);
            } else if (position <= 1) { // [-1,1]
                // Calculate scale and alpha based on position
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageWidth * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                
                if (position < 0) {
                    // Both margins are equal; for a page 1000 px wide at scale 0.95 each margin is
                    // 25, so the page shifts 12.5 px toward the center, right when it is left of
                    // center and left when it is to the right.
                    page.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    page.setTranslationX(-horzMargin + vertMargin / 2);
                }
                
                // Scale down (pull-back effect)
                page.setScaleX(scaleFactor);
                // The alpha set next maps scale 0.95..1 linearly onto alpha 0.8..1; for example, a
                // scale of 0.98 gives 0.8 + 0.6 × 0.2 = 0.92.
                page.setScaleY(scaleFactor);
                
                // Fade effect
                page.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            } else { // (1,+Infinity]
                page.setAlpha(0f);
            }
        }
    }
    
}
