/*
 * Tests the feed list and provides helpers that other feed tests call. openFeed builds
 * FeedActivity and returns once the progress bar is no longer visible. titles flattens feed.pops
 * into titles, naming the anchor card "anchor". The tests seed UserPops and a transaction through
 * Backend. They then check the list order, the anchor card when no pop is active, expiry of
 * overdue pops both locally and on the server, and local versus server reloads triggered by
 * refresh broadcasts. They also cover the usage-access dialog shown when a local load finds no
 * pops.
 */
package br.com.mivivia.mivivia.activity.feed;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.model.Pop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /** Opens the feed as the launcher does, from the server when the push data asks for it. */
    public static FeedActivity openFeed(boolean forceRefresh) throws Exception {
        // Without the com.parse.Data extra the first load is expected to be local. A forceRefresh
        // of true inside that JSON makes it load from the server.
        Intent intent = new Intent();
        if (forceRefresh) {
            intent.putExtra("com.parse.Data", "{\"forceRefresh\":true}");
        }
        final FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
        // The first load counts as done once the progress bar is anything other than VISIBLE,
        // whether GONE or INVISIBLE.
        Backend.waitFor("the first load", () -> feed.findViewById(R.id.feed_activity_progress_bar).getVisibility() != View.VISIBLE);
        return feed;
    }

    public static List<String> titles(FeedActivity feed) {
        List<String> titles = new ArrayList<String>();
        for (Pop pop : feed.pops) {
            // Anchor cards are named "anchor" rather than by title, so tests can find them by
            // position.
            titles.add(pop.anchorPop ? "anchor" : pop.getTitle());
        }
        return titles;
    }

    @Test
    public void serverPopsAreListedCreatedFirstThenComeBackFromTheLocalDatastore() throws Exception {
        Backend.signIn();
        Backend.addUserPop("REJECTED", "com.exemplo.a", null);
        Backend.addUserPop("CREATED", "com.exemplo.b", null);
        Backend.addUserPop("FINISHED", "com.exemplo.c", null);
        // The amount 2.5 must show in the balance as "2,50".
        Backend.addTransaction("INSTALLED", 2.5, null);

        final FeedActivity feed = openFeed(true);
        List<String> fromServer = titles(feed);
        // The CREATED pop comes first. There are three titles for the three seeded pops, so no
        // anchor card is expected while a pop is active.
        assertEquals("Oferta CREATED", fromServer.get(0));
        assertEquals(3, fromServer.size());
        final TextView balance = (TextView) feed.findViewById(R.id.balance_value);
        Backend.waitFor("the balance", () -> balance.getText().toString().contains("2,50"));

        // A CLICKED pop added on the server after the first load must not appear on a local
        // refresh: after pops is cleared and ACTION_REFRESH is sent, the list must equal the
        // earlier server list. Only ACTION_REFRESH_REMOTE may bring the new pop in.
        Backend.addUserPop("CLICKED", "com.exemplo.d", null);
        feed.pops.clear();
        feed.sendBroadcast(new Intent(FeedActivity.ACTION_REFRESH));
        Backend.waitFor("the local load", () -> !feed.pops.isEmpty());
        assertEquals(fromServer, titles(feed));

        feed.sendBroadcast(new Intent(FeedActivity.ACTION_REFRESH_REMOTE));
        Backend.waitFor("the server load", () -> titles(feed).contains("Oferta CLICKED"));
    }

    @Test
    public void anchorCardWhenNoPopIsActive() throws Exception {
        Backend.signIn();
        Backend.addUserPop("REJECTED", "com.exemplo.a", null);

        FeedActivity feed = openFeed(true);
        assertEquals("anchor", titles(feed).get(0));
        // With only a REJECTED pop, the list is the anchor at index 0 plus that single pop.
        assertEquals(1, feed.pops.size() - 1);
    }

    @Test
    public void overdueCreatedPopExpiresHereAndOnTheServer() throws Exception {
        Backend.signIn();
        // time_to_expire is an epoch-millisecond value one second in the past. Opening the feed
        // must therefore mark the pop EXPIRED locally, at index 1 after the anchor, and on the
        // server.
        final String id = Backend.addUserPop("CREATED", "com.exemplo.a",
                new JSONObject().put("time_to_expire", System.currentTimeMillis() - 1000));

        FeedActivity feed = openFeed(true);
        assertEquals("EXPIRED", feed.pops.get(1).getStatus());
        Backend.waitFor("the server's status", () -> serverStatus(id).equals("EXPIRED"));
    }

    /** Grants or takes back the app's usage access, as the system settings do. */
    public static void usageAccess(int mode) {
        // Sets the mode of the GET_USAGE_STATS app-op on Robolectric's shadow AppOpsManager, for
        // this process's uid and the app's package.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    public static String serverStatus(String userPopId) throws Exception {
        // Reads the status field of the server's UserPops object rather than the local pop, so a
        // test can confirm that a change reached the server.
        return Backend.get("UserPops", userPopId).getString("status");
    }

    @Test
    public void localLoadWithoutPopsShowsTheSwipeHintAndTheUsageAccessDialog() throws Exception {
        Backend.signIn();
        usageAccess(AppOpsManager.MODE_DEFAULT);
        FeedActivity feed = openFeed(false);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.feed_activity_empty_state).getVisibility());
        assertTrue(feed.findViewById(R.id.swipe_circle).getAnimation() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Go-to-settings must open the system usage-access settings and dismiss the dialog. Cancel
        // must only dismiss it and start nothing.
        dialog.findViewById(R.id.auth_gosettings_button).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(feed).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        // showGrantUsageStatsDialog is called directly to get a fresh dialog for the cancel path,
        // because the first one was dismissed.
        feed.showGrantUsageStatsDialog();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.auth_cancel_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(feed).getNextStartedActivity());
    }
}
