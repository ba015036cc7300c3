package br.com.mivivia.mivivia.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.mivivia.mivivia.MiviViaApplication;
import br.com.mivivia.mivivia.R;

import com.facebook.appevents.AppEventsLogger;
import com.parse.ParseConfig;
import com.parse.ParseUser;

/**
 * Share screen activity
 */
public class ShareActivity extends ActionBarActivity {

    TextView mHeaderTextView;
    EditText mShareInput;
    Button mShareButton;
    Button mCopyButton;
    TextView mURLText;
    AppEventsLogger facebookLogger;
    /**
     * Holds the config cached on the device at the time onCreate ran. Later config changes do not
     * update the fields.
     */
    ParseConfig mShareConfig;

    // The class of the parent
    private Class<?> mParentClass = null;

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

        setContentView(R.layout.activity_share);

        mHeaderTextView = (TextView) findViewById(R.id.share_activity_header_text);
        mShareInput = (EditText) findViewById(R.id.share_activity_input_text);
        mShareButton = (Button) findViewById(R.id.share_activity_share_button);
        mCopyButton = (Button) findViewById(R.id.share_activity_copy_button);
        mURLText = (TextView) findViewById(R.id.share_activity_url_text);

        // Initialize the text of the fields
        initializeFields();

        // Retrieve the class of the parent sent by the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // try to get possible parent class
            Class<?> parent = (Class<?>) extras.get("PARENT");
            if (parent != null) {
                mParentClass = parent;
            }
        }

        // The up arrow's target is resolved in getSupportParentActivityIntent.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
        try {
            facebookLogger = AppEventsLogger.newLogger(this);
            facebookLogger.logEvent("EVENT_NAME_SHARE_SCREEN");
        } catch (Exception e) {
            // Event logging is optional, ignore failures.
        }
    }

    /**
     * Loads the Parse config info
     * the share activity config should be:
     * array with the parameters
     * shareHeaderText       String value to display
     * shareInputText        String value to display
     * shareUrlText          String value to display
     */
    private void initializeFields() {
        // getCurrentConfig reads the locally cached config and makes no network request.
        mShareConfig = ParseConfig.getCurrentConfig();
        if (mShareConfig != null) {
            // The header is overridden only by a non-empty value. The input and URL texts accept
            // an empty string from the config.
            if (mShareConfig.getString("shareHeaderText") != null && mShareConfig.getString("shareHeaderText").length() > 0) {
                mHeaderTextView.setText(mShareConfig.getString("shareHeaderText"));
            }
            if (mShareConfig.getString("shareInputText") != null) {
                mShareInput.setText(mShareConfig.getString("shareInputText"));
            }
            if (mShareConfig.getString("shareUrlText") != null) {
                // The share URL is the configured prefix plus the current user's objectId, e.g.
                // prefix "…/r/" and id "abc" give "…/r/abc". This needs a signed-in user, because
                // getCurrentUser() is dereferenced on every branch.
                mURLText.setText(mShareConfig.getString("shareUrlText") + ParseUser.getCurrentUser().getObjectId());
            } else {
                mURLText.setText(getResources().getString(R.string.default_url_activity_share) + ParseUser.getCurrentUser().getObjectId());
            }
        } else {
            mURLText.setText(getResources().getString(R.string.default_url_activity_share) + ParseUser.getCurrentUser().getObjectId());
        }
    }

    /**
     * Callback called when clicking on the ShareButton
     *
     * @param view
     */
    public void onShareButtonClicked(View view) {
        // Start a share intent if mShareInput contains a text
        // otherwist, shows an error
        if (mShareInput != null && mShareInput.getText().length() > 0) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is "<input> - <url>", taken from the fields as they are now,
            // including any user edits.
            sendIntent.putExtra(Intent.EXTRA_TEXT, mShareInput.getText().toString() + " - " + mURLText.getText().toString());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else {
            // Show the empty field message
            // We need to customize the styling of the toast on most android devices.
            // This changes the background and color
            Toast edittextToast = Toast.makeText(getApplicationContext(), getBaseContext().getString(R.string.empty_share_toast), Toast.LENGTH_LONG);
            edittextToast.setGravity(Gravity.CENTER, 0, 0);
            View view1 = edittextToast.getView();
            view1.setBackgroundResource(R.drawable.toast_drawable);
            TextView text = (TextView) view1.findViewById(android.R.id.message);
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setTextColor(getResources().getColor(R.color.white_text_color));
            edittextToast.show();
        }
    }

    /**
     * Callback called when clicking on the CopyButton
     *
     * @param view
     */
    public void onCopyButtonClicked(View view) {
        // Use the clipboard manager to copy the URL
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the URL exactly as it is displayed, prefix and objectId included.
        ClipData clip = ClipData.newPlainText("Copied Text", mURLText.getText().toString());
        clipboard.setPrimaryClip(clip);

        // Changes the layout of the button & text when copied
        mURLText.setTextColor(getResources().getColor(R.color.dark_green_button_color));
        mCopyButton.setText(R.string.share_copied_button_label);
        mCopyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_enable_darkgreen_noborder));
        ((TextView) findViewById(R.id.share_actitivy_copy_instructions)).setText(R.string.share_copied_instructions);

        // Shows a Toast with the copied message
        // We need to customize the styling of the toast on most android devices.
        // This changes the background and color
        Toast edittextToast = Toast.makeText(getApplicationContext(), getBaseContext().getString(R.string.share_copied_instructions), Toast.LENGTH_LONG);
        edittextToast.setGravity(Gravity.CENTER, 0, 0);
        View view1 = edittextToast.getView();
        view1.setBackgroundResource(R.drawable.toast_drawable);
        TextView text = (TextView) view1.findViewById(android.R.id.message);
        text.setBackgroundColor(Color.TRANSPARENT);
        text.setTextColor(getResources().getColor(R.color.white_text_color));
        edittextToast.show();
    }

    /**
     * Click callback for the share menu item; does nothing.
     *
     * @param view The View object.
     */
    public void onShareMenuItemClicked(View view) {

    }

    /**
     * Method called by the native to get parent activity instead of going back one stack step
     *
     * @return
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        // check if parent was passed on to redirect to it
        if (mParentClass != null) {
            // The parent intent carries no extras or flags. The parent class is started as a plain
            // new activity.
            return new Intent(this, mParentClass);
        } else {
            // try default behaviour
            return super.getSupportParentActivityIntent();
        }
    }

}
