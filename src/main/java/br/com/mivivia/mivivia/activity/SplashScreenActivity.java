package br.com.mivivia.mivivia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import br.com.mivivia.mivivia.MiviViaApplication;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.activity.feed.FeedActivity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.parse.ParseAnalytics;
import com.parse.ParseUser;

/**
 * Entry screen. After a short delay it routes to the feed when a signed-in user exists, and to
 * onboarding, which leads on to login, otherwise.
 */
public class SplashScreenActivity extends Activity {

    /**
     * Delay in milliseconds before routing.
     */
    private final int SPLASH_DISPLAY_LENGTH = 500;

    /**
     * Start session for analytics
     */
    @Override
    protected void onStart() {
        super.onStart();
        MiviViaApplication.kiwiSDK.analytics().startSession(this);
    }

    /**
     * Stop session for analytics
     */
    @Override
    protected void onStop() {
        MiviViaApplication.kiwiSDK.analytics().stopSession(this);
        super.onStop();
    }

    /**
     * Entry point of the activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        // Treat push (if any) to redirect to correct activity
        // Get parse notification intent
        String pushedData = null;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Payload of an opened Parse push. It is forwarded only to the feed, so it is dropped
            // when the user is not signed in.
            pushedData = extras.getString("com.parse.Data");
        }
        if (pushedData != null) {
            Log.i("SPLASH", "PUSH data: " + pushedData);
        }

        final String pushed = pushedData;

        // The runnable runs on the main looper after the delay and finishes the splash, so back
        // never returns to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent newIntent;
                // Both checks are needed: a cached user object may exist without being
                // authenticated.
                if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated()) {
                    // get the notification data to be sent to next activity
                    newIntent = new Intent(SplashScreenActivity.this, FeedActivity.class);

                    // if there is a notification data, put it on the intent
                    if (pushed != null) {
                        newIntent.putExtra("com.parse.Data", pushed);
                    }
                } else {
                    newIntent = new Intent(SplashScreenActivity.this, OnboardingActivity.class);
                }

                startActivity(newIntent);
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);

        // Track analytics on app opened
        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        // Initialize facebook sdk
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume always follows onCreate, so the SDK is initialized by this call. This pairs
        // with deactivateApp in onPause.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }
}
