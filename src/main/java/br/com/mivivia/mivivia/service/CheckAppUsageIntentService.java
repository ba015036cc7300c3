package br.com.mivivia.mivivia.service;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import br.com.mivivia.mivivia.activity.feed.FeedActivity;
import br.com.mivivia.mivivia.util.PopServiceUtil;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Hashtable;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CheckAppUsageIntentService extends IntentService {


    public CheckAppUsageIntentService() {
        super("CheckAppUsageIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CheckUsedApps(this);
    }

    /**
     * Looks up the current user's installed pops in the local datastore and
     * checks which of them have been used.
     */

    static public boolean CheckUsedApps(Context context) {
        List<ParseObject> lFoundPops;
        boolean success = true;

        // Candidates are the current user's pops with local status INSTALLED, read only from the
        // local datastore.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserPops");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("status_local", "INSTALLED");
        query.fromLocalDatastore();

        try {
            lFoundPops = query.find();
            if (lFoundPops.size() > 0) {
                appRecentlyUsedLollipop(lFoundPops, context);
            }
        } catch (Exception e) {
        }

        // The result is always true: query errors and a missing usage permission are not reported
        // here.
        return success;
    }


    /**
     * Marks each candidate pop whose package shows recent use as opened and INSTALLED_USED.
     * Broadcasts a feed refresh if any pop changed. Returns false only when usage access is not
     * granted.
     */
    static public boolean appRecentlyUsedLollipop(List<ParseObject> aAppsParseObject, Context context) {

        boolean success = true;
        boolean newAppsUsed = false; // If we found and updated any new used App, then we are going to refresh the feed
        int i;

        if (hasPermissionForUsageStats(context)) {

            Hashtable<String, ParseObject> packageToParseObject = new Hashtable<String, ParseObject>();

            for (i = 0; i < aAppsParseObject.size(); i++) {
                // Keyed by package name, so if two pops share a package only the last one is kept.
                packageToParseObject.put((String) aAppsParseObject.get(i).get("androidPackage"), aAppsParseObject.get(i));
            }

            // API 21 and later read usage stats; older releases scan recent tasks instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //use a different mechanism for API 21 +
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

                long currentTime = System.currentTimeMillis();

                // Back off 5 minutes to only get the freshest usage stats

                long startTime = currentTime - InstalledAppsService.USAGE_INTERVAL;

                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, currentTime);
                if (stats != null) {
                    for (i = 0; i < stats.size(); i++) {

                        String packageName = stats.get(i).getPackageName();

                        ParseObject po = packageToParseObject.get(packageName);

                        if (po != null) {

                            // Just set App Usage for apps not already used
                            if (po.get("activityOpened") == null) {
                                // The activityOpened check means each pop is marked and counted at
                                // most once across runs.
                                newAppsUsed = true;
                                po.put("activityOpened", "OPENED");

                                //Mark that we found a used App and updated the PopApp status.
                                PopServiceUtil.updatePopStatus(po, "INSTALLED_USED", false);

                            }
                        }
                    }
                }
            } else {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Integer.MAX_VALUE asks for every recent task the platform will return.
                List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(Integer.MAX_VALUE, 0);


                ParseObject po;
                for (i = 0; i < recentTasks.size(); i++) {
                    ActivityManager.RecentTaskInfo recentTaskInfo = recentTasks.get(i);
                    String packageName = recentTaskInfo.baseIntent.getComponent().getPackageName();

                    po = packageToParseObject.get(packageName);

                    if (po != null) {
                        // Just set App Usage for apps not already used
                        if (po.get("activityOpened") == null) {
                            newAppsUsed = true;
                            po.put("activityOpened", "OPENED");

                            //Mark that we found a used App and updated the PopApp status.
                            PopServiceUtil.updatePopStatus(po, "INSTALLED_USED", false);
                        }
                    }
                }
            }
        } else {
            success = false;
        }
        // Refresh the feed if any new used app was found

        if (newAppsUsed) {
            Intent refreshBroadcast = new Intent(FeedActivity.ACTION_REFRESH);
            context.sendBroadcast(refreshBroadcast);
        }
        return success;
    }

    /**
     * Below API 21 there is no usage-access check, so permission is assumed.
     */
    public static boolean hasPermissionForUsageStats(Context context) {
        boolean hasUsageStats = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);

            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());


            // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as not granted.
            if (mode != AppOpsManager.MODE_ALLOWED)
                hasUsageStats = false;
        }
        return hasUsageStats;
    }
}
