package com.garvinor.sportstoto;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Splash Activity - App entry point with data preloading functionality
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Upper bound on splash time for logged-in users, and the fixed wait for logged-out users;
     * milliseconds passed to postDelayed.
     */
    private static final int SPLASH_DELAY = 2000; // 2 seconds
    
    private SessionManager sessionManager;
    private DataPreloader dataPreloader;
    /**
     * Set by whichever path fires first: preload completion, preload error, user deletion or the
     * timeout, and navigateToNextScreen only acts once it is true.
     */
    private boolean preloadComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splash);

        // Initialize session manager
        sessionManager = new SessionManager(this);
        
        // Check if user is logged in
        if (sessionManager.isLoggedIn()) {
            // Initialize data preloader
            dataPreloader = new DataPreloader(this);

            // Set preload listener
            dataPreloader.setListener(new DataPreloader.DataPreloadListener() {
                @Override
                public void onUserDataLoaded(String userData) {
                    // Data loaded
                }

                @Override
                public void onPreloadComplete() {
                    // After the timeout has navigated this does nothing; else the flag is set
                    // before navigating so the pending timeout sees it and does not start a
                    // second screen.
                    if (preloadComplete) {
                        return;
                    }
                    preloadComplete = true;
                    // Check if user is still logged in before navigating
                    if (sessionManager.isLoggedIn()) {
                        navigateToNextScreen();
                    } else {
                        // User was logged out (deleted or invalid), go to welcome
                        Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                        // Clearing the task leaves no way back to a logged-in screen once the
                        // session is gone.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onPaymentHistoryLoaded(String history) {
                    // History loaded
                }

                @Override
                public void onPreloadError(String error) {
                    // Even if there's an error, allow navigation if user hasn't been deleted
                    if (preloadComplete) {
                        return;
                    }
                    preloadComplete = true;
                    if (sessionManager.isLoggedIn()) {
                        navigateToNextScreen();
                    } else {
                        // User was logged out (deleted), go to welcome
                        Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onUserDeleted() {
                    // User has been deleted
                    preloadComplete = true;
                }
            });
            
            // Preload all data
            dataPreloader.preloadAllData();
            
            // Set timeout for maximum splash time
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Guard so the timeout does nothing if a preload callback already navigated.
                    if (!preloadComplete) {
                        preloadComplete = true;
                        navigateToNextScreen();
                    }
                }
            }, SPLASH_DELAY);
        } else {
            // No user logged in, go to welcome screen after delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadComplete = true;
                    navigateToNextScreen();
                }
            }, SPLASH_DELAY);
        }
    }
    
    private void navigateToNextScreen() {
        // The logged-in check here is re-read at call time, so a logout during preload sends the
        // user to WelcomeActivity.
        if (preloadComplete) {
            Intent intent;
            if (sessionManager.isLoggedIn()) {
                // User is logged in, go to main activity
                intent = new Intent(this, MainActivity.class);
            } else {
                // User is not logged in, go to welcome activity
                intent = new Intent(this, WelcomeActivity.class);
            }
            
            startActivity(intent);
            finish();
        }
    }

}
