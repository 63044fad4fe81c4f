/*
 * Stores the signed-in user's session in a private SharedPreferences file: a login flag, user id,
 * phone, full name, balance, profile picture and verification flag. A single Editor is created per
 * instance and reused by every setter. Each setter writes with commit, so its changes are on disk
 * when it returns.
 */
package com.garvinor.sportstoto;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private Context context;

    private static final String PREF_NAME = "SportsTotoPrefs";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_BALANCE = "balance";
    private static final String KEY_PROFILE_PICTURE = "profile_picture";
    private static final String KEY_IS_VERIFIED = "is_verified";

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // This one Editor is shared by all setters of the instance, so each commit also writes any
        // edits other setters put on it.
        editor = pref.edit();
    }

    /**
     * Overwrites all five login fields in one commit and leaves the profile picture and the
     * verification flag as they were.
     */
    public void setLogin(boolean isLoggedIn, String userId, String phone, String fullName, String balance) {
        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        editor.putString(KEY_USER_ID, userId);
        editor.putString(KEY_PHONE, phone);
        editor.putString(KEY_FULL_NAME, fullName);
        editor.putString(KEY_BALANCE, balance);
        editor.commit();
    }

    /**
     * Defaults to false, so a fresh install or a cleared file reads as signed out.
     */
    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public String getUserId() {
        return pref.getString(KEY_USER_ID, "");
    }

    public String getPhone() {
        return pref.getString(KEY_PHONE, "");
    }

    public String getFullName() {
        return pref.getString(KEY_FULL_NAME, "");
    }

    /**
     * Balance is kept as a string, and "0.00" is returned when none was saved.
     */
    public String getBalance() {
        return pref.getString(KEY_BALANCE, "0.00");
    }

    public boolean canUserSubmitVerification() {
        return true;
    }

    public String getProfilePicture() {
        return pref.getString(KEY_PROFILE_PICTURE, "");
    }

    public void setProfilePicture(String profilePicture) {
        editor.putString(KEY_PROFILE_PICTURE, profilePicture);
        editor.commit();
    }

    public boolean isAccountVerified() {
        return pref.getBoolean(KEY_IS_VERIFIED, false);
    }

    public void setAccountVerified(boolean isVerified) {
        editor.putBoolean(KEY_IS_VERIFIED, isVerified);
        editor.commit();
    }

    public void setFullName(String fullName) {
        editor.putString(KEY_FULL_NAME, fullName);
        editor.commit();
    }

    /**
     * clear removes every key in this file, the profile picture and verification flag included,
     * not just the login fields.
     */
    public void logout() {
        editor.clear();
        editor.commit();
    }
}
