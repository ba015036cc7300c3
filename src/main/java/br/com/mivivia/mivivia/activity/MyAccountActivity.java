/*
 * Shows the signed-in user's earnings history and balance, and lets them redeem part of it.
 * onCreate loads the redeem amounts for the user's carrier from the Parse config into a sorted
 * array, wires the share links and starts fetchTransactions. fetchTransactions pages through the
 * user's Transaction rows and hands the whole list to queryFinished. queryFinished turns each row
 * into a PopTransaction for HistoricAdapter, sums the payouts into the balance and records in
 * maxRedeemIndex the largest amount that balance covers. onRedeemClicked offers amounts up to that
 * index, calls the "redeem" cloud function and, on success, reloads the history two seconds later.
 */
package br.com.mivivia.mivivia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.mivivia.mivivia.MiviViaApplication;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.util.PopUtils;

import com.facebook.appevents.AppEventsLogger;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAccountActivity extends ActionBarActivity {

    AppEventsLogger facebookLogger;

    /**
     * Raw Transaction rows gathered across pages; only a fetchTransactions call with clearResults
     * true empties it.
     */
    public List<ParseObject> mQueryResult = new ArrayList<ParseObject>();
    /**
     * Page size: a page that comes back with exactly this many rows may not be the last, so
     * another page is requested.
     */
    private static int RESULTS_LIMIT_PER_PAGE = 100;
    private HistoricAdapter mAdapter;
    private ProgressBar mProgress;
    private Button mRedeemButton;
    private TextView mBalance;
    private TextView mBalanceTitle;
    private TextView mLeftToRedeemText;
    private RelativeLayout mSuccessLayout;
    /**
     * Redeem amounts for the user's carrier, sorted ascending in onCreate, so index 0 is the
     * smallest amount that can be redeemed.
     */
    private double[] mRedeemValues;

    /**
     * True only when the config held a non-empty amount list for the carrier; queryFinished reads
     * mRedeemValues only while this is set.
     */
    private boolean mRedeemValuesAvailable;
    private double mBalanceDouble;
    /**
     * Highest index into mRedeemValues that the current balance covers; the redeem dialog lists
     * indices 0 through this one.
     */
    private int maxRedeemIndex;
    /**
     * Currency labels for the redeem dialog, rebuilt on every click.
     */
    private static String[] mRedeemValuesString;

    private ImageView shareImage;
    private TextView shareText;

    @Override
    protected void onStart() {
        super.onStart();
        // Each start opens an analytics session, and onStop closes it before the superclass stops
        // the activity.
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

        setContentView(R.layout.activity_my_account);

        ParseConfig config = ParseConfig.getCurrentConfig();
        JSONObject rechargeValues = config.getJSONObject("rechargeValues");
        // getCurrentUser() is dereferenced directly, so a signed-in user is a precondition for
        // this screen.
        String carrier = (String) ParseUser.getCurrentUser().get("carrier");

        // Check if recharge values are available
        mRedeemValuesAvailable = false;
        if (rechargeValues != null) {
            try {
                // getJSONArray throws when the carrier has no array under its key; the empty catch
                // then leaves mRedeemValuesAvailable false and the redeem checks in queryFinished
                // are skipped.
                JSONArray valuesArray = rechargeValues.getJSONArray(carrier);
                mRedeemValues = new double[valuesArray.length()];
                for (int i = 0; i < valuesArray.length(); i++) {
                    // Entries that are not numbers become NaN, and Arrays.sort places NaN after
                    // every number.
                    mRedeemValues[i] = valuesArray.optDouble(i);
                }
                // Ascending order lets queryFinished treat index 0 as the minimum and stop
                // scanning at the first amount the balance can't reach, e.g. a config of [20, 10,
                // 50] becomes [10, 20, 50].
                Arrays.sort(mRedeemValues);
                if (mRedeemValues.length > 0) {
                    mRedeemValuesAvailable = true;
                }

            } catch (Exception e) {
            }
        }

        shareText = (TextView) findViewById(R.id.myaccount_share_text);
        shareImage = (ImageView) findViewById(R.id.myaccount_shareicon);
        getSupportActionBar().setElevation(0);

        // The share text and the share icon both open ShareActivity, passing this class in the
        // PARENT extra.
        View.OnClickListener shareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(MyAccountActivity.this, ShareActivity.class);
                newIntent.putExtra("PARENT", MyAccountActivity.class);
                startActivity(newIntent);
            }
        };

        // The config's referrerPayout is formatted as Brazilian currency and inserted into the
        // share invitation text.
        String value = NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(ParseConfig.getCurrentConfig().getNumber("referrerPayout"));
        shareText.setText(getString(R.string.myaccount_share, value));
        shareText.setOnClickListener(shareListener);
        shareImage.setOnClickListener(shareListener);

        ListView historicListView = (ListView) findViewById(R.id.historic_list_view);
        mProgress = (ProgressBar) findViewById(R.id.myaccount_activity_progress_bar);
        mBalance = (TextView) findViewById(R.id.balance_value_text);
        mRedeemButton = (Button) findViewById(R.id.redeem_button);
        mLeftToRedeemText = (TextView) findViewById(R.id.balance_description_text);
        mSuccessLayout = (RelativeLayout) findViewById(R.id.myaccount_success_layout);
        mBalanceTitle = (TextView) findViewById(R.id.balance_text);

        mAdapter = new HistoricAdapter();
        historicListView.setAdapter(mAdapter);
        // Must run after mAdapter and mProgress are assigned, because fetchTransactions clears the
        // adapter and shows the progress bar.
        fetchTransactions(true, 0);

        try {
            // Any exception from event logging is swallowed, so the screen still opens.
            facebookLogger = AppEventsLogger.newLogger(this);
            facebookLogger.logEvent("EVENT_NAME_MYACCOUNT_SCREEN");
        } catch (Exception e) {

        }
    }

    /**
     * Loads all of the current user's Transaction rows page by page after the first skip rows,
     * appending to mQueryResult. clearResults empties both the raw results and the adapter's list
     * before a fresh load.
     */
    private void fetchTransactions(boolean clearResults, final int skip) {

        if (clearResults) {
            mQueryResult.clear();
            mAdapter.mTransactions.clear();
            mAdapter.notifyDataSetChanged();
        }

        // Hidden again only in queryFinished, after the last page or an error.
        mProgress.setVisibility(View.VISIBLE);
        ParseQuery<ParseObject> transactionsQuery = ParseQuery.getQuery("Transaction");
        transactionsQuery.whereEqualTo("user", ParseUser.getCurrentUser());
        // Loading userPop with each row lets queryFinished read its title and urlImg without a
        // separate fetch.
        transactionsQuery.include("userPop");
        transactionsQuery.setLimit(RESULTS_LIMIT_PER_PAGE);
        // A skip of zero or less is treated as starting from the first row.
        if (skip > 0) {
            transactionsQuery.setSkip(skip);
        } else {
            transactionsQuery.setSkip(0);
        }

        // Paging example: 250 rows come back as 100, 100 and 50; the short third page ends the
        // loop and queryFinished receives all 250. With exactly 200 rows, a third request returns
        // 0 rows and ends the loop the same way.
        transactionsQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                boolean fetchAgain = false;
                if (e == null) {
                    // Each page is appended before the next request, so the recursive call only
                    // needs the larger skip.
                    mQueryResult.addAll(results);
                    if (results.size() == RESULTS_LIMIT_PER_PAGE) {
                        fetchAgain = true;
                    } else {
                        fetchAgain = false;
                    }

                    if (!fetchAgain) {
                        queryFinished(mQueryResult, e);
                    } else {
                        fetchTransactions(false, skip + RESULTS_LIMIT_PER_PAGE);
                    }

                } else {
                    // On error the rows gathered so far are not passed on; queryFinished only
                    // resets the views.
                    queryFinished(null, e);
                }
            }
        });

    }

    /**
     * Builds the history rows, the balance text and the redeem state from the complete result
     * list. On error it skips all of that, but the visibility updates at the end still run.
     */
    private void queryFinished(List<ParseObject> results, ParseException e) {
        if (e == null) {

            Locale localeBR = new Locale("pt", "BR");
            // Sum of every row's payout as stored, whatever its action.
            double balance = 0.;
            // With no rows, the balance text and list keep their current content, and balance
            // stays 0 for the redeem check below.
            if (results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {

                    // An exception while building one row, such as a null action or an INSTALLED
                    // row without userPop, drops only that row's list entry. If it comes after the
                    // payout is added, that payout stays in balance.
                    try {

                        ParseObject historicParse = results.get(i);
                        Date lDate = historicParse.getCreatedAt();
                        ParseObject userPop = historicParse.getParseObject("userPop");
                        String action = (String) historicParse.get("action");
                        String name;
                        String icon;
                        DateFormat df;
                        String date;
                        // Dates use the medium Brazilian Portuguese style.
                        df = DateFormat.getDateInstance(DateFormat.MEDIUM, localeBR);
                        date = df.format(lDate);
                        // "payout" is accepted whether it is stored as a Double or as an Integer.
                        // Anything else counts as 0.
                        double payoutDouble = 0.0;
                        try {
                            payoutDouble = (Double) historicParse.get("payout");
                        } catch (Exception e2) {
                            try {
                                int payoutInt = (Integer) historicParse.get("payout");
                                payoutDouble = new Double(payoutInt);
                            } catch (Exception e3) {
                            }
                        }

                        balance += payoutDouble;
                        // The action picks label and icon: INSTALLED uses the related userPop's
                        // title and image URL, referral rows a fixed share label, REDEEMED a paid
                        // or waiting label, and any other action a blank entry.
                        if (action.equals("INSTALLED")) {
                            name = (String) userPop.get("title");
                            icon = (String) userPop.get("urlImg");
                        } else if (action.equals("REFERRERED") || action.equals("REFERRED")) {
                            name = getBaseContext().getString(R.string.historic_share);
                            icon = "";
                        } else if (action.equals("REDEEMED")) {
                            Boolean paid = Boolean.FALSE;
                            try {
                                paid = (Boolean) historicParse.get("paid");
                            } catch (Exception e4) {
                            }
                            // A missing "paid" flag counts as not paid yet
                            if (paid != null && paid) {
                                name = getBaseContext().getString(R.string.historic_redeemed);
                            } else {
                                name = getBaseContext().getString(R.string.historic_redeemed_wait);
                                // A redeem that is not yet paid shows a waiting message in place
                                // of its date.
                                date = getBaseContext().getString(R.string.historic_redeemed_wait_2);
                            }
                            icon = "";
                        } else {
                            name = "";
                            icon = "";
                        }

                        String payout = NumberFormat.getCurrencyInstance(localeBR).format(payoutDouble);
                        // The raw createdAt is kept because the shown date text may have been
                        // replaced, and ordering needs the real time.
                        mAdapter.mTransactions.add(new PopTransaction(payout, date, name, icon, action, lDate));

                        // Sorting after each add keeps the list newest first, following
                        // PopTransaction.compareTo.
                        Collections.sort(mAdapter.mTransactions);

                    } catch (Exception e1) {

                    }
                }

                mAdapter.notifyDataSetChanged();

                String text = NumberFormat.getCurrencyInstance(localeBR).format(balance);
                mBalance.setText(text);
            }

            if (mRedeemValuesAvailable) {
                // Example with amounts [10, 20, 50] and balance 35: the button is enabled, and the
                // scan sets maxRedeemIndex to 0 and then 1 and stops at 50, so the dialog offers
                // 10 and 20. With balance 8, the button is disabled and the text shows 2 left to
                // reach the minimum.
                if (balance >= mRedeemValues[0]) {
                    mRedeemButton.setEnabled(true);
                    mLeftToRedeemText.setText(getBaseContext().getString(R.string.myaccount_readytoredeem));
                    mLeftToRedeemText.setVisibility(View.VISIBLE);
                    // Reset first, because the value remains from any earlier load.
                    maxRedeemIndex = 0;
                    for (int i = 0; i < mRedeemValues.length; i++) {
                        if (balance >= mRedeemValues[i]) {
                            maxRedeemIndex = i;
                        } else {
                            break;
                        }
                    }
                } else {
                    double left = mRedeemValues[0] - balance;
                    String moneyLeft = NumberFormat.getCurrencyInstance(localeBR).format(left);
                    mRedeemButton.setEnabled(false);
                    mLeftToRedeemText.setText(getBaseContext().getString(R.string.myaccount_moneytoredeem, moneyLeft));
                    mLeftToRedeemText.setVisibility(View.VISIBLE);
                }
            }
        }
        // Runs after success and error alike. It reveals the balance views and the button and
        // hides the progress bar and the success panel, which also ends the success view shown
        // after a redeem once the reload finishes.
        mRedeemButton.setVisibility(View.VISIBLE);
        mBalance.setVisibility(View.VISIBLE);
        mBalanceTitle.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
        mSuccessLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a single-choice dialog of the amounts from index 0 to maxRedeemIndex. OK sends the
     * chosen amount and the device id to the "redeem" cloud function.
     */
    public void onRedeemClicked(View v) {
        mRedeemValuesString = new String[maxRedeemIndex + 1];
        for (int i = 0; i <= maxRedeemIndex; i++) {
            mRedeemValuesString[i] = NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(mRedeemValues[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MyAccountActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getBaseContext().getString(R.string.myaccount_selectvalue));
        // -1 leaves nothing pre-checked, and the empty listener relies on the list's own checked
        // state, which the OK handler reads.
        builder.setSingleChoiceItems(mRedeemValuesString, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog alert = (AlertDialog) dialog;
                ListView listView = alert.getListView();
                Object checkedItem = null;
                // If OK is pressed with nothing checked, no request is sent.
                if (listView.getCheckedItemPosition() >= 0) {
                    checkedItem = listView.getAdapter().getItem(listView.getCheckedItemPosition());
                }
                if (checkedItem != null) {
                    // The checked position indexes mRedeemValues directly, because the labels were
                    // built from the same indices in the same order.
                    final double value = mRedeemValues[listView.getCheckedItemPosition()];
                    // Disabled while the request runs; only a failure that isn't about a
                    // blacklisted number re-enables it.
                    mRedeemButton.setEnabled(false);
                    mProgress.setVisibility(View.VISIBLE);

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("value", value);
                    params.put("deviceId", PopUtils.getDeviceId(MyAccountActivity.this));

                    ParseCloud.callFunctionInBackground("redeem", params, new FunctionCallback() {
                        @Override
                        public void done(Object result, ParseException e) {
                            if (e == null) {

                                mRedeemButton.setVisibility(View.INVISIBLE);
                                mBalance.setVisibility(View.INVISIBLE);
                                mLeftToRedeemText.setVisibility(View.INVISIBLE);
                                mBalanceTitle.setVisibility(View.INVISIBLE);
                                mSuccessLayout.setVisibility(View.VISIBLE);
                                try {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(MyAccountActivity.this);
                                    logger.logEvent("EVENT_NAME_REDEEM_CREDITS");
                                } catch (Exception ex) {

                                }

                                // The success panel stays up for 2000 ms, then a full reload runs
                                // and queryFinished swaps the panel back for the refreshed
                                // balance.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchTransactions(true, 0);
                                    }
                                }, 2000);
                            } else {
                                Log.e("[MiviVia]", e.getMessage());
                                Toast toast = Toast.makeText(MyAccountActivity.this, getBaseContext().getString(R.string.myaccount_failed_redeem), Toast.LENGTH_LONG);

                                // Only an error message containing "blacklisted phone number" gets
                                // the blocked text, and in that case the button stays disabled;
                                // any other failure lets the user retry.
                                if (e.getMessage().contains("blacklisted phone number")) {
                                    toast.setText(R.string.myaccount_failed_redeem_blocked);
                                } else {
                                    mRedeemButton.setEnabled(true);
                                }

                                // Centers the toast, puts it on the app's drawable background and
                                // shows white text on a transparent message view.
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View view = toast.getView();
                                view.setBackgroundResource(R.drawable.toast_drawable);
                                TextView text = (TextView) view.findViewById(android.R.id.message);
                                text.setBackgroundColor(Color.TRANSPARENT);
                                text.setTextColor(getResources().getColor(R.color.white_text_color));
                                toast.show();
                                mProgress.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void done(Object result, Throwable e) {
                            if (e == null) {
                                mRedeemButton.setVisibility(View.INVISIBLE);
                                mBalance.setVisibility(View.INVISIBLE);
                                mLeftToRedeemText.setVisibility(View.INVISIBLE);
                                mBalanceTitle.setVisibility(View.INVISIBLE);
                                mSuccessLayout.setVisibility(View.VISIBLE);

                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchTransactions(true, 0);
                                    }
                                }, 2000);
                            } else {
                                Log.e("[MiviVia]", e.getMessage());
                                Toast toast = Toast.makeText(MyAccountActivity.this, getBaseContext().getString(R.string.myaccount_failed_redeem), Toast.LENGTH_LONG);

                                if (e.getMessage().contains("blacklisted phone number")) {
                                    toast.setText(R.string.myaccount_failed_redeem_blocked);
                                } else {
                                    mRedeemButton.setEnabled(true);
                                }

                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View view = toast.getView();
                                view.setBackgroundResource(R.drawable.toast_drawable);
                                TextView text = (TextView) view.findViewById(android.R.id.message);
                                text.setBackgroundColor(Color.TRANSPARENT);
                                text.setTextColor(getResources().getColor(R.color.white_text_color));
                                toast.show();
                                mProgress.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The platform title divider is looked up by resource name and made transparent only when
        // the dialog actually has one.
        int dividerId = getBaseContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = alertDialog.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * List adapter over mTransactions; queryFinished fills and sorts that list directly, then
     * calls notifyDataSetChanged.
     */
    private class HistoricAdapter extends BaseAdapter {

        public List<PopTransaction> mTransactions = new ArrayList<>();

        public HistoricAdapter() {
        }

        @Override
        public int getCount() {
            // An empty or null list gives zero rows.
            return mTransactions == null ? 0 : mTransactions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled, so every call resets text, icon and expiry visibility for its
         * position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PopTransaction popTransaction = mTransactions.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(MyAccountActivity.this).inflate(R.layout.historic_list_item, parent, false);
            }

            TextView appName = (TextView) convertView.findViewById(R.id.app_name);
            TextView appDate = (TextView) convertView.findViewById(R.id.app_date);
            TextView appPrice = (TextView) convertView.findViewById(R.id.app_price);
            ImageView appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
            TextView itemExpireDate = (TextView) convertView.findViewById(R.id.historic_item_expire);

            appName.setText(popTransaction.mAppName);
            appDate.setText(popTransaction.mDate);
            appPrice.setText(popTransaction.mPayout);
            // A recycled row may still be waiting for another transaction's icon.
            Picasso.with(parent.getContext()).cancelRequest(appIcon);
            // Referral rows show a fixed share icon, REDEEMED rows a fixed icon with the expiry
            // label hidden, and all others load mAppIconUrl through Picasso, or the placeholder
            // when it is null.
            if (popTransaction.mAction.equals("REFERRERED") || popTransaction.mAction.equals("REFERRED")) {
                appIcon.setImageResource(R.drawable.placeholder_share);
                itemExpireDate.setVisibility(View.VISIBLE);
            } else if (popTransaction.mAction.equals("REDEEMED")) {
                itemExpireDate.setVisibility(View.INVISIBLE);
                appIcon.setImageResource(R.drawable.placeholder_rec);
            } else {
                itemExpireDate.setVisibility(View.VISIBLE);
                if (popTransaction.mAppIconUrl != null)
                    Picasso.with(parent.getContext()).load(popTransaction.mAppIconUrl).placeholder(R.drawable.placeholder).error(R.drawable.errormessage).into(appIcon);
                else
                    appIcon.setImageResource(R.drawable.placeholder);
            }

            return convertView;
        }
    }

    /**
     * One history row: display strings are formatted in advance, and mCreatedAt is kept only for
     * ordering.
     */
    private class PopTransaction implements Comparable<PopTransaction> {

        public String mDate;
        public String mPayout;
        public String mAction;
        public Date mCreatedAt;

        public String mAppName = null;
        public String mAppIconUrl;

        public PopTransaction(String payout, String date, String appName, String appIconUrl, String action, Date createdAt) {
            mAction = action;
            mPayout = payout;
            mDate = date;
            mAppName = appName;
            mAppIconUrl = appIconUrl;
            mCreatedAt = createdAt;
        }

        @Override
        public int compareTo(PopTransaction other) {
            // Negating the Date comparison makes a later createdAt compare as smaller, so sorting
            // puts the newest row first.
            return this.mCreatedAt.compareTo(other.mCreatedAt) * (-1);
        }
    }

}
