package com.lt.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps whether the user agreed to the agreement and privacy policy, and answers JS with a code.
 */
public class PrivacyPrefs {
    private static final String NAME = "privacy";
    private static final String AGREED = "agreed";

    private static SharedPreferences prefs(Context context) {
        // Every caller reads and writes one private file, so any Context of the app sees the same
        // flag.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAgreed(Context context) {
        // This stays false until setAgreed has run.
        return prefs(context).getBoolean(AGREED, false);
    }

    public static void setAgreed(Context context, boolean agreed) {
        // apply() writes to disk later, but isAgreed sees the new value at once.
        prefs(context).edit().putBoolean(AGREED, agreed).apply();
    }

    /**
     * Answers JS with {"code": code, "message": message}.
     */
    public static void sendResult(int code, String message, JsCallback callback) {
        try {
            callback.call(new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            // put with a non-null key and an int or String does not throw, so a failure here is
            // unexpected.
            throw new IllegalStateException(e);
        }
    }
}
