/*
 * Changes the status of the current user's UserPops records, both in the local datastore and on
 * the server through the changeUserPopState cloud function. The query overload finds matching
 * records, trying the local datastore first and then the server, and passes each to the object
 * overload. That overload checks the previous status against allowed transitions, writes
 * status_local, pins the object, then calls the cloud function either blocking or in the
 * background. A failed blocking call queues saveEventually. Outcomes are reported through
 * UPDATE_STATUS_RETURN.
 */
package br.com.mivivia.mivivia.util;

import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopServiceUtil {

    public enum UPDATE_STATUS_RETURN {
        SUCCESS,
        NETWORK_FAILED_SAVE_ASYNC,
        ALREADY_UPDATED,
        USER_NOT_LOGGED,
        ASYNC_RUN
    }

    /**
     * Finds records whose aQueryField equals aValue for the logged-in user. When nothing matches,
     * SUCCESS is returned. When several match, each is updated and the result of the last one is
     * returned.
     */
    public static UPDATE_STATUS_RETURN updatePopStatus(String aQueryField, Object aValue, String aNewValue, boolean runOnBackground)
    {
        UPDATE_STATUS_RETURN aReturn = UPDATE_STATUS_RETURN.SUCCESS;
        boolean foundLocaly = false;

        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated()) {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("UserPops");
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.whereEqualTo(aQueryField, aValue);
            // This first query reads only pinned objects.
            query.fromLocalDatastore();

            List<ParseObject> lFoundPops = null;

            try
            {
                lFoundPops = query.find();

                // An exception from find leaves foundLocaly false, so the server query below still
                // runs.
                if (lFoundPops.size() > 0)
                    foundLocaly = true;

            }catch(Exception ex)
            {

            }

            // Not in the local datastore: query the server instead
            if (!foundLocaly)
            {
                // A new query without fromLocalDatastore, so this search goes to the server.
                query = ParseQuery.getQuery("UserPops");
                query.whereEqualTo("user", ParseUser.getCurrentUser());
                query.whereEqualTo(aQueryField, aValue);
                lFoundPops = null;

                try
                {
                    lFoundPops = query.find();
                }catch(Exception ex)
                {

                }
            }

            // lFoundPops is still null here when the server find threw.
            if (lFoundPops != null && lFoundPops.size() > 0) {

                for (int i = 0; i < lFoundPops.size(); i++) {
                    ParseObject lFoundObject = lFoundPops.get(i);

                    aReturn = updatePopStatus(lFoundObject, aNewValue, runOnBackground);
                }
            }

        }else {
            aReturn = UPDATE_STATUS_RETURN.USER_NOT_LOGGED;
        }

        return aReturn;
    }
    /**
     * The transition check uses the server-side status field, not status_local. INSTALLED is
     * allowed only from CLICKED or CREATED, and CLICKED only from CREATED. EXPIRED is refused when
     * the previous status contains INSTALLED. Any other new value is not checked. For example, new
     * INSTALLED over previous CLICKED proceeds, while new CLICKED over INSTALLED returns
     * ALREADY_UPDATED.
     */
    public static UPDATE_STATUS_RETURN updatePopStatus(ParseObject aParseObject, String aNewValue, boolean runOnBackground)
    {
        boolean cancelChangeState = false;
        boolean success=true;
        UPDATE_STATUS_RETURN aReturn  = UPDATE_STATUS_RETURN.SUCCESS;
        String lPreviousValue = (String) aParseObject.get("status");
        String lPreviousValueLocal = (String) aParseObject.get("status_local");

        if (aNewValue.equalsIgnoreCase("INSTALLED"))
        {
            if (!lPreviousValue.equalsIgnoreCase("CLICKED") && !lPreviousValue.equalsIgnoreCase("CREATED"))
            {
                cancelChangeState = true;
            }

        }else if (aNewValue.equalsIgnoreCase("CLICKED"))
        {
            if (!lPreviousValue.equalsIgnoreCase("CREATED"))
            {
                cancelChangeState = true;
            }

        }else if (aNewValue.equalsIgnoreCase("EXPIRED"))
        {

            if (lPreviousValueLocal != null) {

                if (lPreviousValue.contains("INSTALLED") || lPreviousValue.equalsIgnoreCase("FINSIHED")) {
                    cancelChangeState = true;
                }
            }else
            {
                if (lPreviousValue.contains("INSTALLED") || lPreviousValue.equalsIgnoreCase("FINSIHED")) {
                    cancelChangeState = true;
                }
            }

        }

        // status_local is written and pinned before the cloud call, so the local copy shows the
        // new value whatever the server outcome.
        if (!cancelChangeState) {
            aParseObject.put("status_local", aNewValue);
            aParseObject.pinInBackground();

            try {

                String popId = aParseObject.getObjectId();

                Map params = new HashMap<String, Object>();
                params.put("userpopid", popId);
                params.put("newstate", aNewValue);

                // A blocking call that does not throw leaves the result at SUCCESS.
                if (!runOnBackground) {
                    ParseCloud.callFunction("changeUserPopState", params);
                } else {
                    // ASYNC_RUN is returned at once, and failures are only logged later by the
                    // callback.
                    aReturn = UPDATE_STATUS_RETURN.ASYNC_RUN;

                    ParseCloud.callFunctionInBackground("changeUserPopState", params, new FunctionCallback() {
                        @Override
                        public void done(Object response, ParseException e) {

                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            if (throwable != null)
                            {
                                Log.e("[MiviVia]",throwable.getMessage());
                            }
                        }
                    });
                }

            }catch(Exception ex)
            {
                success=false;
            }

            // Reached when building or running the call threw. The object, which carries the new
            // status_local, is queued for a later save, and NETWORK_FAILED_SAVE_ASYNC is returned.
            if (!success) {

                try {
                    aReturn = UPDATE_STATUS_RETURN.NETWORK_FAILED_SAVE_ASYNC;
                    aParseObject.saveEventually();
                } catch (Exception ex2) {

                }

            }
        }else
        {
            aReturn = UPDATE_STATUS_RETURN.ALREADY_UPDATED;
        }

        return aReturn;
    }
}
