/*
 * Holds the extras stored at registration as a JSON object, parsed once by initialize and handed
 * back to callers.
 */
package com.valdelin;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Holds the extras JSON that the server sent at registration; adCheck sends it back.
 */
class ExtrasManager {
    private static JSONObject sExtras;

    static void initialize(Context context) {
        JSONObject extras = new JSONObject();
        String stored = TapSettings.getExtras();
        if (!TextUtils.isEmpty(stored)) {
            try {
                extras = new JSONObject(stored);
            } catch (Exception e) {
                ValdeLinSDK.logE("Failed to read extras", e);
            }
        }
        sExtras = extras;
    }

    static JSONObject getExtrasJson() {
        // Callers always get an object, even before initialize, so they can read it without a null
        // check.
        return sExtras == null ? new JSONObject() : sExtras;
    }
}
