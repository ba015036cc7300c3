/*
 * Checks through the PackageManager whether the Android package of a Pop is installed and records
 * INSTALLED or NOT_INSTALLED on it. The single-Pop check can also promote a CLICKED Pop to
 * INSTALLED on the server through PopServiceUtil, update its status, and log an app event. The
 * list check only records installed state.
 */
package br.com.mivivia.mivivia.util;

import android.content.Context;
import android.content.pm.PackageManager;

import br.com.mivivia.mivivia.model.Pop;

import com.facebook.appevents.AppEventsLogger;

import java.util.List;

public class AppUtil {

    /**
     * Returns true when getPackageInfo finds the package; a NameNotFoundException marks the Pop
     * NOT_INSTALLED and returns false.
     */
    public static boolean checkAndSetPopPackageInstalled(Pop aPop, Context aContext, boolean updateIfNotPopInstalledStatus)
    {
        boolean isInstalled = true;
        PackageManager pm = aContext.getPackageManager();
        try {
            pm.getPackageInfo(aPop.getAndroidPackage(), PackageManager.GET_ACTIVITIES);
            aPop.setAppPackageInstalled(Pop.PACKAGE_STATUS.INSTALLED);

            if (updateIfNotPopInstalledStatus)
            {
                // Only a Pop still at CLICKED is promoted, so an already INSTALLED Pop is not sent
                // again.
                if ((aPop.getStatus().equals("CLICKED")))
                {

                    try {

                        // Runs with runOnBackground true, so the call returns once the cloud
                        // function is started and the local status is set without waiting for the
                        // server result.
                        PopServiceUtil.updatePopStatus(aPop.getPopParseObject(), "INSTALLED",true);
                        aPop.setStatus("INSTALLED");

                        AppEventsLogger logger = AppEventsLogger.newLogger(aContext);
                        logger.logEvent("EVENT_NAME_POP_INSTALLED");

                    }catch (Exception ex)
                    {

                    }

                }
            }
        } catch (PackageManager.NameNotFoundException e){
            aPop.setAppPackageInstalled(Pop.PACKAGE_STATUS.NOT_INSTALLED);
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * Same lookup for each Pop, with one PackageManager shared by the loop and no status change or
     * event.
     */
    public static void checkAndSetPopListPackageInstalled(List<Pop> aPops, Context aContext)
    {
        PackageManager pm = aContext.getPackageManager();

        for(int i=0; i < aPops.size(); i++) {

            Pop pop = aPops.get(i);

            try {
                pm.getPackageInfo(pop.getAndroidPackage(), PackageManager.GET_ACTIVITIES);
                pop.setAppPackageInstalled(Pop.PACKAGE_STATUS.INSTALLED);
            } catch (PackageManager.NameNotFoundException e){
                pop.setAppPackageInstalled(Pop.PACKAGE_STATUS.NOT_INSTALLED);
            }
        }
    }

}
