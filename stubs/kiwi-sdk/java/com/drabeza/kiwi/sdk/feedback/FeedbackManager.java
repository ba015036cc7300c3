/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.kiwi.sdk.api.model.Feedback;
import com.drabeza.kiwi.sdk.util.log.KLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each feedback (text and time) in the SDK's preferences.
 */
public class FeedbackManager {

    private static FeedbackManager instance;

    private final Context context;

    private FeedbackManager(Context context) {
        this.context = context;
    }

    public static synchronized FeedbackManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FeedbackManager(app);
        }
        return instance;
    }

    public synchronized void track(Feedback feedback) {
        SharedPreferences preferences = context.getSharedPreferences("kiwi_sdk", Context.MODE_PRIVATE);
        try {
            JSONArray feedbacks = new JSONArray(preferences.getString("feedbacks", "[]"));
            feedbacks.put(new JSONObject()
                    .put("text", feedback.getText())
                    .put("time", System.currentTimeMillis()));
            preferences.edit().putString("feedbacks", feedbacks.toString()).apply();
        } catch (JSONException e) {
            KLog.e(this, "KIWI_SDK", "Could not keep the feedback.", e);
        }
    }
}
