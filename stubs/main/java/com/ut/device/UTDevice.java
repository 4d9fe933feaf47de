package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the device-id library's UTDevice: an id made on first use and kept in the app's
 * preferences, so it lasts as long as the install.
 */
public class UTDevice {
    public static synchronized String getUtdid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("utdevice", Context.MODE_PRIVATE);
        String utdid = preferences.getString("utdid", null);
        if (utdid == null) {
            utdid = UUID.randomUUID().toString();
            preferences.edit().putString("utdid", utdid).commit();
        }
        return utdid;
    }
}
