package br.com.mivivia.mivivia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.mivivia.mivivia.MiviViaApplication;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.activity.feed.FeedActivity;

import com.facebook.appevents.AppEventsLogger;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

/**
 * Screen that asks the server to text a code to the phone number, then verifies the typed code and
 * signs the user in. Success opens the feed; the back key, the back arrow and reaching the attempt
 * limit all return to LoginActivity.
 */
public class PINActivity extends Activity {

    // Use this to ask the user for their phone number, to access the application.
    String mPhoneNumber = "955501234";
    /**
     * These defaults are kept only when the launching intent has no extras. If extras exist but
     * lack "DDD" or "phone", Bundle.getString returns null and that null replaces the default.
     */
    String mDDDNumber = "19";
    TextView mTextPinActivityText;
    Button mSendCodeButton;
    EditText mVerifyCode;
    Button mVerifyCodeButton;
    AppEventsLogger facebookLogger;
    /**
     * Guards only the automatic send in onCreate. It is not saved in the bundle, so a recreated
     * instance starts false again and sends again.
     */
    private boolean codeSent;

    /**
     * Start tracking the activity
     */
    @Override
    protected void onStart() {
        super.onStart();
        MiviViaApplication.kiwiSDK.analytics().startSession(this);
    }

    /**
     * Stop tracking the activity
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
        setContentView(R.layout.activity_pin);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mDDDNumber = extras.getString("DDD");
            mPhoneNumber = extras.getString("phone");
        }
        mTextPinActivityText = (TextView) findViewById(R.id.pin_activity_instructions);
        mSendCodeButton = (Button) findViewById(R.id.send_code_button);
        mTextPinActivityText.setText(getBaseContext().getString(R.string.pin_title_success_message, mDDDNumber + " " + mPhoneNumber));
        ImageView mBackButton = (ImageView) findViewById(R.id.pin_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        mVerifyCode = (EditText) findViewById(R.id.pin_verify_edit_text);
        mVerifyCodeButton = (Button) findViewById(R.id.pin_verify_button);
        // The automatic send runs at most once per instance. The resend button calls sendPinCode
        // directly, with no check.
        if (!codeSent) {
            codeSent = true;
            sendPinCode();
        }
        // Event logging is wrapped so that a failure in the logging SDK cannot stop the screen
        // from being set up.
        try {
            facebookLogger = AppEventsLogger.newLogger(this);
            facebookLogger.logEvent("EVENT_NAME_PIN_SCREEN");
        } catch (Exception e) {
            // Event logging is optional, ignore failures.
        }
        mSendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPinCode();
            }
        });
    }

    /**
     * On click callback to verify if the code is valid
     *
     * @param view
     */
    public void onVerifyButtonClicked(View view) {

        // Calls the Cloud Function passing the user Phone Number and the code entered.
        HashMap<String, Object> params = new HashMap<>();
        // The number is the area code directly followed by the phone digits, with no separator,
        // e.g. "19" + "955501234" gives "19955501234". sendPinCode builds the same string, and
        // both must match for the server to pair the code with the number.
        params.put("phoneNumber", mDDDNumber + mPhoneNumber);
        params.put("codeEntry", mVerifyCode.getText().toString());

        // The inputs stay disabled while the request is in flight, so a second tap cannot send a
        // duplicate verification. The failure paths below enable them again.
        mVerifyCode.setEnabled(false);
        mVerifyCodeButton.setEnabled(false);

        ParseCloud.callFunctionInBackground("logIn", params, new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) {
                if (e == null) {
                    Log.v("[MiviVia]", "Parse Cloud function logIn success");

                    // The string returned by the logIn function is used as the session token for
                    // becomeInBackground.
                    ParseUser.becomeInBackground(result, new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            if (e == null && parseUser != null) {
                                SharedPreferences sharedPref = PINActivity.this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                // Falls back to an empty string when no referrer code was saved,
                                // so the field is always set.
                                String referrerCode = sharedPref.getString(getString(R.string.referrer_code_parameter), "");
                                parseUser.put("referrerCode", referrerCode);
                                parseUser.saveInBackground();

                                Intent newIntent = new Intent(PINActivity.this, FeedActivity.class);
                                PINActivity.this.startActivity(newIntent);
                                PINActivity.this.finish();
                            } else if (parseUser == null) {
                                Log.v("[MiviVia]", "becomeInBackground error: " + e);
                                mVerifyCode.setEnabled(true);
                                mVerifyCodeButton.setEnabled(true);
                            }
                        }
                    });
                } else {
                    Log.v("[MiviVia]", "Parse Cloud function logIn error: " + e.toString());
                    // A server message containing "max login" is read as the attempt limit being
                    // reached. In that case invalidPin shows the limit message and leaves the
                    // screen.
                    invalidPin(e.getMessage().contains("max login"));
                    mVerifyCode.setEnabled(true);
                    mVerifyCodeButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Function to send the code to the cellphone number sent.
     * It uses the cloud code sendCode()
     */
    private void sendPinCode() {
        // The Cloud Function called to send the text message to the user
        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneNumber", mDDDNumber + mPhoneNumber);

        // The raw callback implements both done overloads with identical bodies, so either
        // callback signature the interface declares leads to the same success or failure toast.
        ParseCloud.callFunctionInBackground("sendCode", params, new FunctionCallback() {
            @Override
            public void done(Object result, ParseException e) {
                if (e == null) {
                    Log.v("[MiviVia]", "Parse Cloud function sendCode success");
                    successToSendPIN();
                } else {
                    Log.v("[MiviVia]", "Parse Cloud function sendCode error:" + e.toString());
                    failedToSendPIN();
                }
            }

            @Override
            public void done(Object result, Throwable e) {
                if (e == null) {
                    Log.v("[MiviVia]", "Parse Cloud function sendCode success");
                    successToSendPIN();
                } else {
                    Log.v("[MiviVia]", "Parse Cloud function sendCode error:" + e.toString());
                    failedToSendPIN();
                }
            }
        });
    }

    /**
     * Method called when there is an error while sending the PIN code
     */
    private void failedToSendPIN() {
        // We need to customize the styling of the toast on most android devices.
        // This changes the background and color
        Toast edittextToast = Toast.makeText(this, getBaseContext().getString(R.string.pin_title_error_message), Toast.LENGTH_LONG);
        // This styling assumes getView() returns the default toast layout, which contains
        // android.R.id.message.
        edittextToast.setGravity(Gravity.CENTER, 0, 0);
        View toastView = edittextToast.getView();
        toastView.setBackgroundResource(R.drawable.toast_drawable);
        TextView text = (TextView) toastView.findViewById(android.R.id.message);
        text.setBackgroundColor(Color.TRANSPARENT);
        text.setTextColor(getResources().getColor(R.color.white_text_color));
        edittextToast.show();
    }

    /**
     * Method called when the PIN is successfully sent
     */
    private void successToSendPIN() {
        String successMessage = getBaseContext().getString(R.string.pin_title_success_message, mDDDNumber + " " + mPhoneNumber);
        // We need to customize the styling of the toast on most android devices.
        // This changes the background and color
        Toast edittextToast = Toast.makeText(this, successMessage, Toast.LENGTH_LONG);
        edittextToast.setGravity(Gravity.CENTER, 0, 0);
        View toastView = edittextToast.getView();
        toastView.setBackgroundResource(R.drawable.toast_drawable);
        TextView text = (TextView) toastView.findViewById(android.R.id.message);
        text.setBackgroundColor(Color.TRANSPARENT);
        text.setTextColor(getResources().getColor(R.color.white_text_color));
        edittextToast.show();
    }

    /**
     * Shows an "invalid pin" toast; when the max login errors have been reached,
     * shows the limit message instead and goes back to the LoginActivity
     */
    private void invalidPin(boolean maxReached) {
        // When the limit is not reached, the user stays on this screen and can retry. When it is
        // reached, the toast is shown before back() finishes the activity.
        if (!maxReached) {
            // We need to customize the styling of the toast on most android devices.
            // This changes the background and color
            Toast edittextToast = Toast.makeText(this, R.string.pin_invalid_code, Toast.LENGTH_LONG);
            edittextToast.setGravity(Gravity.CENTER, 0, 0);
            View toastView = edittextToast.getView();
            toastView.setBackgroundResource(R.drawable.toast_drawable);
            TextView text = (TextView) toastView.findViewById(android.R.id.message);
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setTextColor(getResources().getColor(R.color.white_text_color));
            edittextToast.show();
        } else { // reached error limit
            // We need to customize the styling of the toast on most android devices.
            // This changes the background and color
            Toast edittextToast = Toast.makeText(this, getBaseContext().getString(R.string.pin_invalid_code_max), Toast.LENGTH_LONG);
            edittextToast.setGravity(Gravity.CENTER, 0, 0);
            View toastView = edittextToast.getView();
            toastView.setBackgroundResource(R.drawable.toast_drawable);
            TextView text = (TextView) toastView.findViewById(android.R.id.message);
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setTextColor(getResources().getColor(R.color.white_text_color));
            edittextToast.show();
            back();
        }
    }

    /**
     * Method called to listen to the Android back button and take him back to the LoginActivity
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) and always goes to LoginActivity rather than popping the
        // task stack.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Method called when going back to the LoginActivity
     */
    private void back() {
        // A new LoginActivity is started and this screen is finished, so pressing back there does
        // not return here.
        Intent newIntent = new Intent(PINActivity.this, LoginActivity.class);
        startActivity(newIntent);
        finish();
    }
}
