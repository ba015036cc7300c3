/*
 * Shows the signed-in user's pops as a sorted card feed, with a navigation drawer that holds their
 * balance and links to other screens. Every load goes through getPopsInBackground, which asks a
 * Parse cloud function for the balance and then either reads UserPops from the Parse local
 * datastore or asks NewPopFetcher for a new pop and re-reads UserPops from the server, pinning
 * them locally. Both paths rebuild the shared pops list in place, set expiration times, add an
 * anchor placeholder when no pop is active, sort with PopComparator and notify the adapter. Loads
 * start from a swipe, from two broadcast actions, from a push extra at creation and from resuming
 * after a pause.
 */
package br.com.mivivia.mivivia.activity.feed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.mivivia.mivivia.MiviViaApplication;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.activity.FAQWebActivity;
import br.com.mivivia.mivivia.activity.FeedbackActivity;
import br.com.mivivia.mivivia.activity.HiddenWebViewClient;
import br.com.mivivia.mivivia.activity.LoginActivity;
import br.com.mivivia.mivivia.activity.MyAccountActivity;
import br.com.mivivia.mivivia.activity.ShareActivity;
import br.com.mivivia.mivivia.binders.PopBinder;
import br.com.mivivia.mivivia.exceptions.BinderException;
import br.com.mivivia.mivivia.fetch.NewPopFectcherCallback;
import br.com.mivivia.mivivia.fetch.NewPopFetcher;
import br.com.mivivia.mivivia.model.Pop;
import br.com.mivivia.mivivia.service.CheckAppUsageIntentService;
import br.com.mivivia.mivivia.util.PopServiceUtil;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class FeedActivity extends ActionBarActivity {

    /**
     * Backing list handed to PopAdapter. Every load clears and refills this same instance and then
     * calls notifyDataSetChanged, so it must not be replaced. After a load it may begin with an
     * anchor placeholder whose anchorPop is true.
     */
    public List<Pop> pops;

    SwipeRefreshLayout mSwipeToRefreshLayout;

    ProgressBar mProgressBar;

    RelativeLayout mEmptyState;

    WebView mWebView;

    HiddenWebViewClient mWebViewClient;

    private RecyclerView mRecyclerView;

    private PopAdapter mAdapter;

    /**
     * Null until onCreateOptionsMenu runs, and updateShareValue does nothing while it is null.
     */
    Menu mMenu = null;

    private Toolbar toolbar;

    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;

    private TextView mDrawerBalance;

    /**
     * Holds -1 until the calculateBalance cloud function first returns a usable number. The drawer
     * listener and updateBalanceInDrawer both treat -1 as no balance yet and leave the text
     * unchanged.
     */
    private double mLastBalance = -1;

    AppEventsLogger facebookLogger;

    private Gson gson;

    /**
     * Recomputed on every load. hasInstalledApps turns true when any pop is INSTALLED, and
     * hasActivePop when a CREATED pop has not yet expired. hasActivePop decides whether the anchor
     * placeholder is inserted.
     */
    public boolean hasInstalledApps = false;

    public boolean hasActivePop = false;

    /**
     * Broadcasting ACTION_REFRESH reloads the feed from the local datastore, and
     * ACTION_REFRESH_REMOTE reloads it from the server.
     */
    public static String ACTION_REFRESH = "br.com.mivivia.mivivia.REFRESH";
    public static String ACTION_REFRESH_REMOTE = "br.com.mivivia.mivivia.REFRESHREMOTE";

    /**
     * Registered from onCreate or onResume until onStop, so refresh broadcasts sent while the
     * activity is stopped are not received.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both branches show the swipe spinner first, and it stays visible until the load
            // callback clears it.
            if(intent.getAction().equals(ACTION_REFRESH)) {
                mSwipeToRefreshLayout.setRefreshing(true);

                mForceRefreshOnResume = true;
                getPopsInBackground(true , false);
            } else if (intent.getAction().equals(ACTION_REFRESH_REMOTE)) {
                mSwipeToRefreshLayout.setRefreshing(true);

                mForceRefreshOnResume = true;
                getPopsInBackground(false , false);
            }
        }
    };
    /**
     * Set by onPause so that onResume reloads from the local datastore; getPopsInBackground clears
     * it at the start of every load.
     */
    private boolean mForceRefreshOnResume = false;
    /**
     * Static, so it is shared by all instances. It is set when the local datastore holds no pops
     * and consumed by the next server load that finds an active pop, which then starts a lone pop
     * flipped.
     */
    public static boolean mFirstPopFlipped = false;
    /**
     * Guards registerReceiver, so onCreate followed by onResume registers the receiver only once;
     * onStop clears it.
     */
    private boolean mReceiverRegistered = false;

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session spans onStart to onStop.
        MiviViaApplication.kiwiSDK.analytics().startSession(this);
    }

    @Override
    protected void onStop() {
        MiviViaApplication.kiwiSDK.analytics().stopSession(this);
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so that failure is ignored and the flag is reset either way.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {

        }
        mReceiverRegistered = false;
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mForceRefreshOnResume = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        mProgressBar = (ProgressBar) findViewById(R.id.feed_activity_progress_bar);
        mWebView = (WebView) findViewById(R.id.feed_webview);
        mEmptyState = (RelativeLayout) findViewById(R.id.feed_activity_empty_state);
        mSwipeToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.feed_activity_swipe_to_refresh_layout);
        // The embedded WebView gets HiddenWebViewClient for its page callbacks, with JavaScript
        // and DOM storage enabled.
        mWebViewClient = new HiddenWebViewClient();
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        gson = new Gson();
        pops = new ArrayList<Pop>();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Links this device's installation to the current user before any loading starts.
        intializeParseInstallation();

        initializeRecyclerView();

        setSwipeToRefresh();

        // A JSON string under com.parse.Data whose forceRefresh is true selects a server load. A
        // missing extra, a missing key or unparseable JSON all leave getPopsLocal true, so the
        // first load reads the local datastore.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String jsonData = null;
        boolean getPopsLocal = true;
        if (extras != null) {
            jsonData = extras.getString("com.parse.Data");
        }
        if (jsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                boolean refresh = jsonObject.getBoolean("forceRefresh");
                if (refresh) {
                    getPopsLocal = false;
                }
            } catch (Exception e) {

            }
        }
        // The receiver is registered here as well as in onResume, and the flag keeps it from being
        // registered twice.
        if(!mReceiverRegistered) {
            mReceiverRegistered = true;
            IntentFilter iff = new IntentFilter();
            iff.addAction(ACTION_REFRESH);
            iff.addAction(ACTION_REFRESH_REMOTE);
            registerReceiver(mBroadcastReceiver, iff);
        }
        getInitialPops(getPopsLocal);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerBalance = (TextView) mDrawerLayout.findViewById(R.id.balance_value);

        // The toggle is built without a Toolbar. onPostCreate syncs its indicator, and
        // onOptionsItemSelected routes Home clicks to it.
        mDrawerToggle = new ActionBarDrawerToggle(this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                null,  /* no Toolbar */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
               getSupportActionBar().setTitle(R.string.app_name);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The balance text is refreshed only once a value has arrived; until then the
                // layout's own text stays.
                if(mLastBalance != -1) {
                    updateBalanceInDrawer();
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Logging failures are swallowed so an analytics error does not abort onCreate.
        try {
            facebookLogger = AppEventsLogger.newLogger(this);
            facebookLogger.logEvent("EVENT_NAME_FEED_SCREEN");
        } catch(Exception e) {

        }
    }

    /**
     * The public void method taking the clicked View is the signature that layout onClick
     * attributes require. Each of these drawer handlers starts one screen.
     */
    public void onShareMenuItemClicked(View view) {
        Intent newIntent = new Intent(this, ShareActivity.class);
        startActivity(newIntent);
    }

    public void onAccountMenuItemClicked(View view) {
        Intent newIntent = new Intent(this, MyAccountActivity.class);
        startActivity(newIntent);
    }

    public void onFeedbackMenuItemClicked(View view) {
        Intent newIntent = new Intent(this, FeedbackActivity.class);
        startActivity(newIntent);
    }

    public void onFaqMenuItemClicked(View view) {
        Intent newIntent = new Intent(this, FAQWebActivity.class);
        startActivity(newIntent);
    }

    public void onRateMenuItemClicked(View view) {
        // Opens the store listing through a market URI built from the play_store_package_id
        // string, then broadcasts a feedback-completed action. The broadcast goes out as soon as
        // the store is started, not after the user rates.
        Intent rateApp = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.play_store_package_id)));
        startActivity(rateApp);
        sendBroadcast(new Intent("com.drabeza.android.feedback_controller_android.FEEDBACK_COMPLETED"));
    }

    public void onAppsMenuItemClicked(View view) {
        // Closes the drawer, leaving the feed visible.
        mDrawerLayout.closeDrawers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the activity has restored its state, so it matches
        // whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes on so the toggle can update its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void intializeParseInstallation() {
        // Stores the current user on this device's installation and saves it asynchronously. The
        // result of the save is not checked.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        installation.saveInBackground();
    }

    private void initializeRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.feed_activity_recycler);
        // Vertical list with default add and remove animations.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the pops list itself, and loads change it in place.
        mAdapter = new PopAdapter(pops, this);
        mRecyclerView.setAdapter(mAdapter);

    }

    private void getInitialPops(boolean local) {
        // The initial load never counts as user interaction, so a server load started from here
        // passes false as newPop to NewPopFetcher.
        getPopsInBackground(local, false);
    }

    private void setSwipeToRefresh() {
        mSwipeToRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A manual refresh from the empty state swaps the empty view for the
                        // progress bar while the server load runs.
                        if(mEmptyState.getVisibility() == View.VISIBLE) {
                            mEmptyState.setVisibility(View.INVISIBLE);
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                        // Swipe is the only caller that passes userInteraction true. That lets a
                        // server load ask for a new pop when the feed is empty or shows the
                        // anchor.
                        getPopsInBackground(false, true);
                    }
                }
        );
    }

    public void setProgressBarVisibility(int visibility) {
        mProgressBar.setVisibility(visibility);
    }

    /**
     * Starts an asynchronous balance request and an asynchronous pop load, then returns at once.
     * With local true it reads UserPops pinned in the local datastore; with local false it asks
     * NewPopFetcher for a new pop and then reads UserPops from the server. All results are applied
     * in callbacks, which rebuild pops, toggle the progress bar, spinner and empty state, and may
     * show the usage-access dialog.
     */
    private void getPopsInBackground(final boolean local, final boolean userInteraction) {
        mForceRefreshOnResume = false;
        // The result of this permission check is not used here; the callbacks check again when
        // deciding whether to show the dialog.
        CheckAppUsageIntentService.hasPermissionForUsageStats(this);

        // Cleared before loading because the callbacks only ever set these to true while scanning
        // pops.
        hasActivePop = false;
        hasInstalledApps = false;
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The calculateBalance result updates the drawer on its own, apart from the pop load, so
        // the two can finish in either order.
        ParseCloud.callFunctionInBackground("calculateBalance", params, new FunctionCallback() {
            @Override
            public void done(Object object, ParseException e) {
                // The value may arrive as a Double or an Integer. The first cast unboxes a Double,
                // and on ClassCastException the second unboxes an Integer. Any other type leaves
                // mLastBalance unchanged, and updateBalanceInDrawer then does nothing while it is
                // still -1.
                if(e == null) {
                    try {
                        mLastBalance = (double) object;

                    } catch (Exception ex) {
                        try {
                            int x = (int) object;
                            mLastBalance = new Double(x);
                        } catch (Exception eex) {

                        }
                    }
                    updateBalanceInDrawer();
                } else {
                    Log.e("[MiviVia]", e.getMessage());
                }
            }

            // The Throwable-based overload of the callback handles the result the same way.
            @Override
            public void done(Object object, Throwable throwable) {
                if(throwable == null) {
                    try {
                        mLastBalance = (double) object;

                    } catch (Exception ex) {
                        try {
                            int x = (int) object;
                            mLastBalance = new Double(x);
                        } catch (Exception eex) {

                        }
                    }
                    updateBalanceInDrawer();
                } else {
                    Log.e("[MiviVia]", throwable.getMessage());
                }
            }
        });

        if(local) {
            // Local path: reads the current user's UserPops pinned by earlier server loads, with
            // no network request.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("UserPops");
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.fromLocalDatastore();
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> userPops, ParseException e) {
                    if (e == null) {
                        Log.v("[MiviVia]", "Retrieved userPops from local datastore. Size: " + userPops.size());
                        // The list is cleared only after a successful query, so a failed read
                        // keeps the feed as it was.
                        FeedActivity.this.pops.clear();

                        if (userPops.size() > 0) {
                            for (int i = 0; i < userPops.size(); i++) {
                                try {
                                    ParseObject popParseObject = userPops.get(i);

                                    Pop remotePop = PopBinder.fromUserPopParseObject(popParseObject);

                                    remotePop.setCreateDate(popParseObject.getCreatedAt());

                                    FeedActivity.this.pops.add(remotePop);

                                    // A status_local stored on the object overrides the status
                                    // bound by PopBinder.
                                    String localStatus = (String) popParseObject.get("status_local");
                                    if (localStatus != null) {
                                        remotePop.setStatus(localStatus);
                                    }
                                    // CREATED pops get an expiration time the first time they are
                                    // seen and are marked EXPIRED once past it. Only unexpired
                                    // CREATED pops count as active.
                                    if (remotePop.getStatus().equals("CREATED")) {
                                        long timeToExpire = popParseObject.getLong("time_to_expire");

                                        // A stored time_to_expire of 0 means no deadline has been
                                        // set yet. The deadline becomes now plus
                                        // expirationTimeInSeconds from the current config,
                                        // converted to milliseconds, or 300000 ms when that value
                                        // is 0. Example: a config of 600 gives 600000 ms, so a pop
                                        // first seen at t expires at t + 600000.
                                        if (timeToExpire == 0) {
                                            long timeToAdd = ParseConfig.getCurrentConfig().getInt("expirationTimeInSeconds") * 1000;
                                            if (timeToAdd == 0) {
                                                timeToAdd = 300 * 1000;
                                            }
                                            timeToExpire = System.currentTimeMillis() + timeToAdd;
                                            // The deadline is set on both the ParseObject and the
                                            // Pop, so code reading either one sees the same value.
                                            popParseObject.put("time_to_expire", timeToExpire);
                                            remotePop.setTimeToExpire(timeToExpire);
                                            hasActivePop = true;
                                        } else {
                                            remotePop.setTimeToExpire(timeToExpire);
                                            // Past the deadline, the Pop is shown as EXPIRED and
                                            // PopServiceUtil records the new status on the object.
                                            if (System.currentTimeMillis() > timeToExpire) {
                                                remotePop.setStatus("EXPIRED");
                                                PopServiceUtil.updatePopStatus(popParseObject, "EXPIRED", true);
                                            } else {
                                                hasActivePop = true;
                                            }
                                        }
                                    } else if (remotePop.getStatus().equals("INSTALLED")) {
                                        hasInstalledApps = true;
                                    }
                                } catch (BinderException be) {
                                    Log.e("[MiviVia]", be.getMessage());
                                } catch (IndexOutOfBoundsException e2e) {
                                    try {
                                        FeedActivity.this.pops.add(i, PopBinder.fromUserPopParseObject(userPops.get(i)));
                                    } catch (BinderException be) {
                                        be.printStackTrace();
                                    }
                                }
                            }
                            // With no active pop, a placeholder Pop flagged anchorPop goes in at
                            // index 0 and the adapter is told to include it; PopComparator keeps
                            // it first after sorting. This local path adds it only when at least
                            // one pop was read.
                            if(!hasActivePop) {
                                Pop p = new Pop();
                                p.anchorPop = true;
                                FeedActivity.this.pops.add(0, p);
                                mAdapter.includeAnchor = true;
                            } else {
                                mAdapter.includeAnchor = false;
                            }
                            mEmptyState.setVisibility(View.INVISIBLE);
                        } else {
                            // An empty local datastore arms the static flag, so the next server
                            // load that finds an active pop can start it flipped.
                            mFirstPopFlipped = true;
                            if(!local) {
                                NewPopFetcher fetcher = new NewPopFetcher();
                                fetcher.fetch(FeedActivity.this.pops, mRecyclerView);
                                mEmptyState.setVisibility(View.INVISIBLE);
                                final ImageView swipeImage = (ImageView) findViewById(R.id.swipe_circle);
                                swipeImage.clearAnimation();
                            } else {
                                // Shows the empty state and starts the swipe hint animation.
                                mEmptyState.setVisibility(View.VISIBLE);
                                final ImageView swipeImage = (ImageView) findViewById(R.id.swipe_circle);
                                Animation swipeVertAnim = AnimationUtils.loadAnimation(FeedActivity.this, R.anim.swipe_vert_anim);
                                swipeImage.startAnimation(swipeVertAnim);
                                swipeVertAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    // Each time the animation ends, a fresh copy is loaded and
                                    // this listener is attached again, so the hint repeats until
                                    // the view's animation is cleared.
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        Animation anim = AnimationUtils.loadAnimation(FeedActivity.this, R.anim.swipe_vert_anim);
                                        anim.setAnimationListener(this);
                                        swipeImage.startAnimation(anim);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        }
                        // Both loading indicators stop before the list is sorted and redrawn.
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mSwipeToRefreshLayout.setRefreshing(false);
                        Log.v("[MiviVia]", "Finished processing pops");

                        // Sorting has to follow the anchor insertion so the comparator can put the
                        // anchor first; notifyDataSetChanged then redraws the whole list.
                        sortPops();

                        mAdapter.notifyDataSetChanged();
                        // Usage-access settings exist from Lollipop on. On this path
                        // usageDialogShown limits the request to once per activity instance.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            boolean hasGrantedAccessToUsageStats = CheckAppUsageIntentService.hasPermissionForUsageStats(FeedActivity.this);
                            if (!hasGrantedAccessToUsageStats && !usageDialogShown) {
                                showGrantUsageStatsDialog();
                            }
                        }
                    } else {
                        // On a query error only the spinner is stopped; the list and progress bar
                        // keep their state.
                        mSwipeToRefreshLayout.setRefreshing(false);
                        Log.v("[MiviVia]", "Error retriving userpops from localdatastore: " + e.getMessage());
                    }
                }
            });
        } else {
            // Server path: collects the installed-app list through NewPopFetcher, then requests a
            // new pop. The UserPops query starts only once that request reports back.
            NewPopFetcher.getListOfInstalledApps(FeedActivity.this);
            // A new pop is requested only for a swipe while the feed is empty or shows the anchor.
            // Example: a swipe with 3 pops and no anchor gives newPop false, while a swipe with
            // only the anchor gives newPop true.
            boolean newPop = userInteraction;
            if(pops.size() > 0 && !mAdapter.includeAnchor) {
                newPop = false;
            }
            NewPopFetcher fetcher = new NewPopFetcher();
            fetcher.fetchNewPopAsync(newPop, new NewPopFectcherCallback() {
                @Override
                public void done(boolean success) {
                    // The query runs whether or not the fetch succeeded, so the feed is re-read
                    // from the server even after a failed fetch.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("UserPops");
                    query.whereEqualTo("user", ParseUser.getCurrentUser());
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> userPops, ParseException e) {
                            if (e == null) {
                                // Pins the fresh results under the UserPops label so the local
                                // path can read them later without the network.
                                ParseObject.pinAllInBackground("UserPops", userPops);

                                Log.v("[MiviVia]", "Finished getting pops");
                                FeedActivity.this.pops.clear();

                                if (userPops.size() > 0) {
                                    for (int i = 0; i < userPops.size(); i++) {
                                        try {
                                            ParseObject popParseObject = userPops.get(i);

                                            Pop remotePop = PopBinder.fromUserPopParseObject(popParseObject);

                                            remotePop.setCreateDate(popParseObject.getCreatedAt());

                                            FeedActivity.this.pops.add(remotePop);

                                            // A pop whose server status is now FINISHED but whose
                                            // previous status_local was something else has just
                                            // finished, so the finish event is logged. A null
                                            // status_local logs nothing.
                                            if (remotePop.getStatus().equals("FINISHED")) {
                                                String l_PreviousLocalStatus = (String) popParseObject.get("status_local");
                                                if (l_PreviousLocalStatus != null && !l_PreviousLocalStatus.equals("FINISHED")) {
                                                    try {
                                                        AppEventsLogger.newLogger(FeedActivity.this).logEvent("EVENT_NAME_POP_FINISHED");
                                                    } catch (Exception e2) {

                                                    }
                                                }
                                            }
                                            // Copies the server status into status_local, which
                                            // the local path then uses in place of the bound
                                            // status.
                                            popParseObject.put("status_local", popParseObject.get("status"));
                                            if (remotePop.getStatus().equals("CREATED")) {
                                                long timeToExpire = popParseObject.getLong("time_to_expire");

                                                if (timeToExpire == 0) {
                                                    long timeToAdd = ParseConfig.getCurrentConfig().getInt("expirationTimeInSeconds") * 1000;
                                                    if (timeToAdd == 0) {
                                                        timeToAdd = 300 * 1000;
                                                    }
                                                    timeToExpire = System.currentTimeMillis() + timeToAdd;
                                                    popParseObject.put("time_to_expire", timeToExpire);
                                                    remotePop.setTimeToExpire(timeToExpire);
                                                    hasActivePop = true;
                                                } else {
                                                    remotePop.setTimeToExpire(timeToExpire);
                                                    if (System.currentTimeMillis() > timeToExpire) {
                                                        remotePop.setStatus("EXPIRED");
                                                        PopServiceUtil.updatePopStatus(popParseObject, "EXPIRED", true);
                                                    } else {
                                                        hasActivePop = true;
                                                    }
                                                }
                                            } else if (remotePop.getStatus().equals("INSTALLED")) {
                                                hasInstalledApps = true;
                                            }
                                        } catch (BinderException be) {
                                            Log.e("[MiviVia]", be.getMessage());
                                        } catch (IndexOutOfBoundsException e2e) {
                                            try {
                                                FeedActivity.this.pops.add(i, PopBinder.fromUserPopParseObject(userPops.get(i)));
                                            } catch (BinderException be) {
                                                be.printStackTrace();
                                            }
                                        }
                                    }
                                    // The anchor check below runs even when the server returned no
                                    // pops, so an empty result still shows the anchor, unlike the
                                    // local path.
                                    mEmptyState.setVisibility(View.INVISIBLE);
                                }
                                if(!hasActivePop) {
                                    Pop p = new Pop();
                                    p.anchorPop = true;
                                    FeedActivity.this.pops.add(0, p);
                                    mAdapter.includeAnchor = true;
                                } else {
                                    mAdapter.includeAnchor = false;
                                }
                                mProgressBar.setVisibility(View.INVISIBLE);
                                mSwipeToRefreshLayout.setRefreshing(false);
                                Log.v("[MiviVia]", "Finished processing pops");

                                sortPops();

                                // Consumes the flag set by an empty local datastore. Once an
                                // active pop appears the flag is cleared, and when the server
                                // returned exactly one UserPop the first entry after sorting
                                // starts flipped.
                                if(mFirstPopFlipped) {
                                    if (hasActivePop) {
                                        mFirstPopFlipped = false;
                                        if (userPops.size() == 1) {
                                            FeedActivity.this.pops.get(0).startFlipped = true;
                                        }
                                    }
                                }

                                mAdapter.notifyDataSetChanged();
                                // On this path the usage-access dialog is offered only when some
                                // pop is INSTALLED, and usageDialogShown is not consulted.
                                if(hasInstalledApps) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        boolean hasGrantedAccessToUsageStats = CheckAppUsageIntentService.hasPermissionForUsageStats(FeedActivity.this);
                                        if (!hasGrantedAccessToUsageStats) {
                                            showGrantUsageStatsDialog();
                                        }
                                    }
                                }
                            } else {
                                // On a query error both indicators stop and the list stays as it
                                // was.
                                mSwipeToRefreshLayout.setRefreshing(false);
                                mProgressBar.setVisibility(View.INVISIBLE);
                                Log.v("[MiviVia]", "Error retriving userpops from localdatastore: " + e.getMessage());
                            }
                        }
                    });
                    // This check runs right after the query is started, not after it finishes. The
                    // no-new-pop toast and the indicator reset therefore happen while the query is
                    // still pending.
                    if (!success) {
                        noNewPopToast();
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mSwipeToRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void invalidUser() {
                    // An invalid session logs the user out, shows a centered toast styled with
                    // toast_drawable, and replaces this screen with LoginActivity.
                    ParseUser.logOut();
                    final Toast toast = Toast.makeText(FeedActivity.this, FeedActivity.this.getBaseContext().getString(R.string.user_session_invalid), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    View view = toast.getView();
                    view.setBackgroundResource(R.drawable.toast_drawable);
                    TextView text = (TextView) view.findViewById(android.R.id.message);
                    text.setBackgroundColor(Color.TRANSPARENT);
                    text.setTextColor(getResources().getColor(R.color.white_text_color));
                    toast.show();
                    Intent newIntent = new Intent(FeedActivity.this, LoginActivity.class);
                    startActivity(newIntent);
                    finish();
                }

                @Override
                public void specialMessage(String message) {
                    // Shows the server's message in the same styled toast and stops loading. The
                    // empty state appears only if the feed has no entries.
                    final Toast toast = Toast.makeText(FeedActivity.this, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    View view = toast.getView();
                    view.setBackgroundResource(R.drawable.toast_drawable);
                    TextView text = (TextView) view.findViewById(android.R.id.message);
                    text.setBackgroundColor(Color.TRANSPARENT);
                    text.setTextColor(getResources().getColor(R.color.white_text_color));
                    toast.show();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mSwipeToRefreshLayout.setRefreshing(false);
                    if(pops == null || pops.size() == 0) {
                        mEmptyState.setVisibility(View.VISIBLE);
                    }
                }

                // The toast's view is replaced with the toast_nopops layout, which supplies what
                // is shown.
                public void noNewPopToast() {
                    Toast toast = Toast.makeText(FeedActivity.this, FeedActivity.this.getBaseContext().getString(R.string.feed_activity_no_new_pop), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setView(getLayoutInflater().inflate(R.layout.toast_nopops, null));
                    toast.show();
                }

            });

        }

        Log.v("[MiviVia]", "Getting pops");
    }

    private boolean usageDialogShown = false;

    /**
     * Marks the dialog as shown, then builds it from the dialog_auth_usage layout with its own
     * cancel and go-to-settings buttons.
     */
    public void showGrantUsageStatsDialog() {
        usageDialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(FeedActivity.this, R.style.AppCompatAlertDialogStyle);

        View dView = getLayoutInflater().inflate(R.layout.dialog_auth_usage, null);
        builder.setView(dView);

        final AlertDialog levelDialog = builder.create();

        dView.findViewById(R.id.auth_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                levelDialog.dismiss();
            }
        });

        dView.findViewById(R.id.auth_gosettings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries usage-access settings first, then security settings, then the general
                // settings screen, moving on whenever starting an activity throws, for example
                // when a device has no activity for that action.
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                }
                levelDialog.dismiss();
            }
        });

        levelDialog.show();

    }

    /**
     * Asks the changeUserPopState cloud function to move the given user pop to CLICKED. The
     * outcome is only logged, and both callback overloads behave the same.
     */
    private void setClicked(String userPopId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userpopid", userPopId);
        params.put("newstate", "CLICKED");
        ParseCloud.callFunctionInBackground("changeUserPopState", params, new FunctionCallback() {
            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    Log.i("[MiviVia]", "updated to clicked: " + object.toString());
                } else {
                    Log.e("[MiviVia]", e.getMessage());
                }
            }

            @Override
            public void done(Object object, Throwable throwable) {
                if(throwable == null) {
                    Log.i("[MiviVia]", "updated to clicked: " + object.toString());
                } else {
                    Log.e("[MiviVia]", throwable.getMessage());
                }
            }
        });
    }

    /**
     * Sorts in place; the adapter sees the new order after notifyDataSetChanged.
     */
    private void sortPops() {
        Collections.sort(pops, new PopComparator());
    }

    /**
     * Orders the feed with the anchor first, then pops whose status is CREATED, CLICKED or
     * INSTALLED ahead of all others. Within the same group, CREATED comes before other statuses
     * and the rest are ordered newest first by create date. Example: a CLICKED pop from yesterday
     * comes before a FINISHED pop from today, and two CLICKED pops are ordered newer first.
     */
    public class PopComparator implements Comparator<Pop> {

        @Override
        public int compare(Pop pop, Pop pop2) {
            // The anchor tests come before any status read, so getStatus is never called when
            // either argument is the anchor.
            if(pop.anchorPop) {
                return -1;
            } else if(pop2.anchorPop) {
                return 1;
            } else {
                boolean bindLeftToTop = false;
                boolean bindRightToTop = false;
                if (pop.getStatus().equals("CREATED") || pop.getStatus().equals("CLICKED") || pop.getStatus().equals("INSTALLED")) {
                    bindLeftToTop = true;
                } else {
                    bindLeftToTop = false;
                }

                if (pop2.getStatus().equals("CREATED") || pop2.getStatus().equals("CLICKED") || pop2.getStatus().equals("INSTALLED")) {
                    bindRightToTop = true;
                } else {
                    bindRightToTop = false;
                }

                // Same group: CREATED wins against any other status. Otherwise the newer
                // createDate comes first, because pop2's date is compared against pop's.
                if (bindLeftToTop == bindRightToTop) {
                    if (pop.getStatus().equals("CREATED")) {
                        if (!pop2.getStatus().equals("CREATED")) {
                            return -1;
                        }
                    } else if (pop2.getStatus().equals("CREATED")) {
                        if (!pop.getStatus().equals("CREATED")) {
                            return 1;
                        }
                    }
                    return pop2.getCreateDate().compareTo(pop.getCreateDate());
                } else {
                    // Different groups: the pop in the active group sorts first.
                    if (bindLeftToTop) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            }
        }
    }

    /**
     * Formats the balance with pt-BR currency rules but a blank currency symbol, giving comma
     * decimals and dot grouping without a symbol; trim strips surrounding whitespace. Example:
     * 1234.5 reads 1.234,50.
     */
    private void updateBalanceInDrawer() {
        if(mLastBalance != -1) {
            Locale localeBR = new Locale("pt", "BR");
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(localeBR);

            DecimalFormatSymbols decimalFormatSymbols = ((DecimalFormat) currencyFormatter).getDecimalFormatSymbols();
            decimalFormatSymbols.setCurrencySymbol("");
            ((DecimalFormat) currencyFormatter).setDecimalFormatSymbols(decimalFormatSymbols);
            mDrawerBalance.setText(currencyFormatter.format(mLastBalance).trim());
        }
    }

    private void updateShareValue() {
        if (mMenu != null) {
            try {
                TextView shareView = (TextView) mMenu.findItem(R.id.action_share).getActionView();
                // The share item shows referrerPayout from the current config as pt-BR currency,
                // symbol included. Any failure, such as a missing config value or action view,
                // leaves the text untouched.
                Locale localeBR = new Locale("pt", "BR");
                NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(localeBR);
                shareView.setText(currencyFormatter.format(ParseConfig.getCurrentConfig().getNumber("referrerPayout")));
            } catch(Exception e) {

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feed, menu);

        // Kept so updateShareValue can reach the share item later, for example from onResume.
        mMenu = menu;
        final MenuItem item = menu.findItem(R.id.action_share);
        // Taps on an item's custom action view do not reach onOptionsItemSelected by themselves,
        // so the view's click is forwarded there.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onOptionsItemSelected(item);
            }
        });
        updateShareValue();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the Home/Up button.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Share opens ShareActivity; other items fall through to the default handling.
        int id = item.getItemId();

        if (id == R.id.action_share) {
            Intent newIntent = new Intent(this, ShareActivity.class);
            startActivity(newIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the receiver again after onStop unregistered it.
        if(!mReceiverRegistered) {
            mReceiverRegistered = true;
            IntentFilter iff = new IntentFilter();
            iff.addAction(ACTION_REFRESH);
            iff.addAction(ACTION_REFRESH_REMOTE);
            registerReceiver(mBroadcastReceiver, iff);
        }
        // The config refresh is requested before updateShareValue reads from the current config.
        MiviViaApplication.updateParseConfig();

        // onPause sets this flag, so each return to the feed after a pause reloads pops from the
        // local datastore.
        if(mForceRefreshOnResume) {
            mForceRefreshOnResume = false;
            getInitialPops(true);
        }

        // Facebook app-activation tracking, paired with deactivateApp in onPause.
        AppEventsLogger.activateApp(this);

        updateShareValue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Requests a local reload on the next onResume.
        mForceRefreshOnResume = true;
        AppEventsLogger.deactivateApp(this);
    }
}
