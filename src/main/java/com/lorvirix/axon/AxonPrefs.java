package com.lorvirix.axon;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * The SDK's stored settings: the public user token that survives app restarts.
 */
public class AxonPrefs {

    public final SharedPreferences preferences;

    public AxonPrefs(Context context) {
        preferences = context.getSharedPreferences("axon_prefs", Context.MODE_PRIVATE);
    }

    /**
     * @return the stored public user id, "" when there is none
     */
    @NonNull
    public String getPublicUserId() {
        return preferences.getString("public_user_id", "");
    }

    public void updatePublicUserId(String publicUserId) {
        preferences.edit().putString("public_user_id", publicUserId).apply();
    }
}
