/*
 * Collects a two-digit area code and a phone number and requires the terms checkbox. It then opens
 * PINActivity with the values as the DDD and phone extras and finishes itself. onCreate wires the
 * views: the terms text opens TermsActivity, a full area code moves focus to the phone field, and
 * the keyboard Done action on the phone field presses submit and hides the keyboard. onCreate also
 * logs a login-screen event to the Facebook logger.
 */
package br.com.mivivia.mivivia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.mivivia.mivivia.MiviViaApplication;
import br.com.mivivia.mivivia.R;

import com.facebook.appevents.AppEventsLogger;

public class LoginActivity extends Activity {

    Button mLoginSubmit;
    EditText mDDDInput, mPhoneInput;
    CheckBox mTermsCheck;
    TextView mTermsTextView;
    AppEventsLogger facebookLogger;

    @Override
    protected void onStart() {
        super.onStart();
        MiviViaApplication.kiwiSDK.analytics().startSession(this);
    }

    @Override
    protected void onStop() {
        MiviViaApplication.kiwiSDK.analytics().stopSession(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoginSubmit = (Button) findViewById(R.id.login_button);
        mDDDInput = (EditText) findViewById(R.id.ddd_input);
        mPhoneInput = (EditText) findViewById(R.id.phone_input);
        mTermsCheck = (CheckBox) findViewById(R.id.terms_checkbox);
        mTermsTextView = (TextView) findViewById(R.id.terms_button);

        mTermsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newIntent = new Intent(LoginActivity.this, TermsActivity.class);
                LoginActivity.this.startActivity(newIntent);
            }
        });

        mDDDInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit. When the area code reaches exactly 2 characters, for
                // example on typing the second digit of "11", focus jumps to the phone field;
                // deleting from 3 characters back to 2 also moves focus.
                if (mDDDInput.getText().toString().length()==2) {
                    mPhoneInput.requestFocus();
                }
            }
        });

        mPhoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Simulates a tap on the submit button, so Done follows the same path as
                    // tapping it.
                    mLoginSubmit.performClick();
                    handled = true;
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false for other actions leaves them to the default handling.
                return handled;
            }
        });
        //FACEBOOK
        try {
            facebookLogger = AppEventsLogger.newLogger(this);
            facebookLogger.logEvent("EVENT_NAME_LOGIN_SCREEN");
        } catch (Exception e) {
        }
    }

    public void onSubmitButtonClicked(View view) {
        if (mTermsCheck.isChecked()) {
            Log.v("[MiviVia]", "Telefone: (" + mDDDInput.getText().toString() + ") " + mPhoneInput.getText().toString());
            Log.v("[MiviVia]", "mDDDInput.getText().length(): " + mDDDInput.getText().length());
            Log.v("[MiviVia]", "mPhoneInput.getText().length(): " + mPhoneInput.getText().length());
            // Requires exactly 2 area-code characters and 8 or 9 phone characters: "11" with
            // "912345678" passes, while a 7-character number such as "1234567" fails, and then
            // nothing happens and no message is shown.
            if (mDDDInput.getText().length() == 2 && mPhoneInput.getText().length() >= 8 && mPhoneInput.getText().length() <= 9) {
                Intent newIntent = new Intent(this, PINActivity.class);
                newIntent.putExtra("DDD", mDDDInput.getText().toString());
                newIntent.putExtra("phone", mPhoneInput.getText().toString());
                startActivity(newIntent);
                // Finishing removes the login screen from the back stack, so going back from
                // PINActivity does not return here.
                this.finish();
            }
        } else {
            // Reached only when the terms box is unchecked. The toast's default view gets a custom
            // background and white text on a transparent background.
            Toast toast = Toast.makeText(this, getBaseContext().getString(R.string.terms_activity_toast), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            View lView = toast.getView();
            lView.setBackgroundResource(R.drawable.toast_drawable);
            TextView text = (TextView) lView.findViewById(android.R.id.message);
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setTextColor(getResources().getColor(R.color.white_text_color));
            toast.show();
        }
    }

}
