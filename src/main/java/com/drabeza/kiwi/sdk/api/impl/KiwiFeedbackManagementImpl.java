/*
 * Passes feedback to the FeedbackManager instance for the context after a null check.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.KiwiFeedbackManagement;
import com.drabeza.kiwi.sdk.api.model.Feedback;
import com.drabeza.kiwi.sdk.feedback.FeedbackManager;
import com.drabeza.kiwi.sdk.util.log.KLog;

public class KiwiFeedbackManagementImpl implements KiwiFeedbackManagement {

    private final FeedbackManager feedbackManager;

    public KiwiFeedbackManagementImpl(Context context) {
        this.feedbackManager = FeedbackManager.getInstance(context);
    }

    @Override
    public void track(Feedback feedback) {
        // A null feedback is logged as an error and dropped. No exception is thrown, so the caller
        // is not told that it failed.
        if (feedback == null) {
            KLog.e(this, "KIWI_SDK", "Feedback can not be tracked as null object");
            return;
        }

        feedbackManager.track(feedback);
    }
}
