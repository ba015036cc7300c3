/*
 * Robolectric tests that hand the app's manifest receivers the broadcasts the system would send
 * (install referrer, Parse push, package added, boot), then check what follows: stored
 * preferences, notifications, sent broadcasts, service starts and server records. broadcast
 * delivers to the matching receivers. startedService picks the service start a receiver made, and
 * run executes it on the test thread, so each receiver-to-service chain is driven one step at a
 * time. broadcastSent and transactions read the results back from the host and from the server's
 * Transaction class.
 */
package br.com.mivivia.mivivia.service;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.activity.PINActivity;
import br.com.mivivia.mivivia.activity.SplashScreenActivity;
import br.com.mivivia.mivivia.activity.feed.FeedActivity;
import br.com.mivivia.mivivia.activity.feed.FeedTest;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delivers a broadcast to the receivers the manifest declares for it, as the system does (the
     * host's own delivery drops the package: data of PACKAGE_ADDED).
     */
    private void broadcast(Intent intent) {
        // Calling onReceive directly, on the test thread, means the receivers' synchronous work is
        // done when the loop ends, and the incoming intent is never recorded among the broadcast
        // intents that broadcastSent scans.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            receiver.onReceive(app, intent);
        }
    }

    /** The last service the app started of that class, if any since the last call. */
    private Intent startedService(Class<?> service) {
        List<Intent> started = Backend.startedServices(service);
        // Takes the latest start, so a service started twice yields its second intent; null when
        // none was recorded.
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    /** Runs an IntentService the app started, as the system does. */
    private <T extends IntentService> void run(Class<T> service, Intent intent) {
        // create() then handleIntent() runs onHandleIntent synchronously, so its effects can be
        // asserted on the next line.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    private boolean broadcastSent(String action) {
        // Only broadcasts the app sent through the context are recorded, and only until
        // clearBroadcastIntents; the action must match exactly.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray transactions(String userId, String action) throws Exception {
        // Matches rows whose action equals the given one and whose user points at that _User id;
        // callers use length() as the count.
        return Backend.find("Transaction", new JSONObject().put("action", action).put("user", Backend.pointer("_User", userId)));
    }

    @Test
    public void referrerCodeIsStoredAndReachesTheServerAtSignIn() throws Exception {
        String sharer = Backend.signIn().getObjectId();
        // After logging out, no user is signed in when the referral arrives; the receiver must
        // pick rcode out of the referrer query string and keep it in the app's preference file.
        ParseUser.logOut();
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a&rcode=" + sharer));
        assertEquals(sharer, app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).getString("rcode", null));

        String phone = Backend.newPhoneNumber();
        // Splits the number after its first two characters: for 11987654321, DDD gets 11 and phone
        // gets 987654321.
        Intent number = new Intent().putExtra("DDD", phone.substring(0, 2)).putExtra("phone", phone.substring(2));
        final PINActivity pin = Robolectric.buildActivity(PINActivity.class, number).setup().get();
        // The code is typed once the server has one and is submitted as a user would; the activity
        // finishing marks a completed sign-in.
        Backend.waitFor("the code", () -> Backend.codeFor(phone) != null);
        ((EditText) pin.findViewById(R.id.pin_verify_edit_text)).setText(Backend.codeFor(phone));
        pin.findViewById(R.id.pin_verify_button).performClick();
        Backend.waitFor("the sign-in", pin::isFinishing);

        final String newUser = ParseUser.getCurrentUser().getObjectId();
        // The stored rcode must reach the server with the sign-in: the new user gets one REFERRED
        // transaction and the sharer a REFERRERED one paying 2.5.
        Backend.waitFor("the referral credit", () -> transactions(newUser, "REFERRED").length() == 1);
        assertEquals(2.5, transactions(sharer, "REFERRERED").getJSONObject(0).getDouble("payout"), 0);
    }

    @Test
    public void referrerWithoutTheCodeOrExtrasStoresNothing() {
        // Neither a referrer without rcode nor an intent with no extras may store anything; a
        // receiver that threw on the missing extra would fail here.
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a&utm_medium=b"));
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        assertFalse(app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).contains("rcode"));
    }

    @Test
    public void pushShowsItsNotificationAndOpeningItLoadsTheFeedFromTheServer() throws Exception {
        Backend.signIn();
        Backend.addUserPop("CREATED", "com.exemplo.a", null);
        String data = "{\"alert\":\"Nova oferta para você\",\"forceRefresh\":true}";
        // With forceRefresh true, the push must make the app send ACTION_REFRESH_REMOTE and post
        // exactly one notification.
        broadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data));
        assertTrue(broadcastSent(FeedActivity.ACTION_REFRESH_REMOTE));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());

        // Tapping the notification broadcasts OPEN; Parse then starts the launcher with the push's
        // extras through a TaskStackBuilder, whose start the host does not record.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("com.parse.push.intent.OPEN", open.getAction());
        broadcast(open);
        // The launch intent with the push's extras added takes the place of the start the host
        // does not record, and it must resolve to SplashScreenActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(open.getExtras());
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // After Backend.advance(500), the splash's next started activity must carry the push's
        // data string unchanged; opening it must then show the pop added for this user.
        Backend.advance(500);
        Intent feed = shadowOf(splash).getNextStartedActivity();
        assertEquals(data, feed.getStringExtra("com.parse.Data"));
        final FeedActivity opened = Robolectric.buildActivity(FeedActivity.class, feed).setup().get();
        Backend.waitFor("the server's pops", () -> FeedTest.titles(opened).contains("Oferta CREATED"));
    }

    @Test
    public void installedOfferAppMarksThePopInstalledAndRefreshes() throws Exception {
        Backend.signIn();
        final String id = Backend.addUserPop("CLICKED", "com.exemplo.a", null);
        // The pop is CLICKED for com.exemplo.a and the broadcast names that package in its
        // package: URI, so the receiver must start MiviViaInstalledService.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.exemplo.a")));

        run(MiviViaInstalledService.class, startedService(MiviViaInstalledService.class));
        assertEquals("INSTALLED", FeedTest.serverStatus(id));
        assertTrue(broadcastSent(FeedActivity.ACTION_REFRESH));

        // Clearing first leaves only what the second run sends: started without package data, it
        // must not send ACTION_REFRESH.
        shadowOf(app).clearBroadcastIntents();
        run(MiviViaInstalledService.class, new Intent(app, MiviViaInstalledService.class));
        assertFalse(broadcastSent(FeedActivity.ACTION_REFRESH));
    }

    @Test
    public void usageAlarmTickMarksAUsedInstalledAppAndTheServerCreditsIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Runs whatever start of InstalledAppsService is on record, or null, before boot; after
        // the boot broadcast the service must be started again, with a repeating alarm at
        // USAGE_INTERVAL.
        Robolectric.buildService(InstalledAppsService.class, startedService(InstalledAppsService.class)).create().startCommand(0, 1);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(startedService(InstalledAppsService.class) != null);
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals(InstalledAppsService.USAGE_INTERVAL, tick.getIntervalMs());

        String user = Backend.signIn().getObjectId();
        final String id = Backend.addUserPop("INSTALLED", "com.exemplo.a", null);
        ParseObject pop = FeedTest.openFeed(true).pops.get(1).getPopParseObject();
        // With usage access ignored, a tick and the check service it starts must leave the server
        // status INSTALLED.
        FeedTest.usageAccess(AppOpsManager.MODE_IGNORED);
        alarms.fireAlarm(tick);
        Backend.advance(16);
        run(CheckAppUsageIntentService.class, startedService(CheckAppUsageIntentService.class));
        assertEquals("INSTALLED", FeedTest.serverStatus(id));

        // Once access is allowed and a daily stat shows com.exemplo.a used within the last 60000
        // ms, the next tick must mark the pop used locally, finish it on the server and credit one
        // INSTALLED transaction.
        FeedTest.usageAccess(AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.exemplo.a")
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Backend.advance(16);
        run(CheckAppUsageIntentService.class, startedService(CheckAppUsageIntentService.class));
        assertEquals("INSTALLED_USED", pop.getString("status_local"));
        assertEquals("OPENED", pop.getString("activityOpened"));
        assertEquals("FINISHED", FeedTest.serverStatus(id));
        assertEquals(1, transactions(user, "INSTALLED").length());
        assertTrue(broadcastSent(FeedActivity.ACTION_REFRESH));
    }
}
