/*
 * Requests new pops from the Parse cloud function fetchPop. fetch deserializes the returned JSON
 * into a Pop, appends it to the caller's list and refreshes the RecyclerView, while
 * fetchNewPopAsync only reports the outcome through a NewPopFectcherCallback. Before that request
 * it tries to learn the device's public IPv4 address through an HTTP lookup on an AsyncTask,
 * falling back to a locally pinned Parse object, and getListOfInstalledApps must run first for the
 * launcher package list to be sent as the blacklist. The IP and the package list are static, so
 * all instances share them and each is looked up only while unset.
 */
package br.com.mivivia.mivivia.fetch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import br.com.mivivia.mivivia.exceptions.DeserializerException;
import br.com.mivivia.mivivia.model.Pop;
import br.com.mivivia.mivivia.serialization.PopDeserializer;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class NewPopFetcher
{
    /**
     * Package names keyed by themselves; a non-null map means the scan already ran, so later calls
     * return at once.
     */
    private static HashMap<String, String> mInstalledApps = null;
    /**
     * JSON array text of the package names, sent as the blacklist parameter; null until a scan
     * succeeds.
     */
    private static String mInstalledAppsString = null;

    /**
     * Public IPv4 address, set by HttpGetTask or by the pinned fallback; null means it is unknown
     * and fetchNewPopAsync will look it up again.
     */
    private static String mIp = null;
    private final static String IPADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";



    /**
     * Calls fetchPop with no parameters. The two done overloads do the same work, one for the
     * ParseException form of the callback and one for the Throwable form. On success the result
     * must be a JSON string; the new pop gets the current time as its create date and is added at
     * the end of pops. Call or deserializing failures are only logged and leave the list
     * unchanged.
     */
    public void fetch(final List<Pop> pops, final RecyclerView recyclerView)
    {
        Map<String, Object> params = new HashMap<String, Object>();

        // A one-element array lets the anonymous callback replace the pop, since a captured local
        // variable must be final.
        final Pop[] pop = {new Pop()};

        ParseCloud.callFunctionInBackground("fetchPop", params, new FunctionCallback()
        {
            @Override
            public void done(Object result, ParseException e)
            {
                if (e == null)
                {
                    Log.i("[MiviVia]", result.toString());

                    try
                    {
                        pop[0] = PopDeserializer.fromJsonString((String) result);
                        pop[0].setCreateDate(new Date());
                        pops.add(pop[0]);

                        // The whole adapter is refreshed even though one item was added at the
                        // end.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    catch (DeserializerException e1)
                    {
                        Log.e("[MiviVia]", e1.getMessage());
                    }
                }
                else
                {
                    Log.e("[MiviVia]", e.getMessage());
                }
            }

            @Override
            public void done(Object result, Throwable t)
            {
                if (t == null)
                {
                    Log.i("[MiviVia]", result.toString());

                    try
                    {
                        Pop p = PopDeserializer.fromJsonString((String) result);
                        p.setCreateDate(new Date());
                        pops.add(p);

                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    catch (DeserializerException e)
                    {
                        Log.e("[MiviVia]", e.getMessage());
                    }
                }
                else
                {
                    Log.e("[MiviVia]", t.getMessage());

                }
            }
        });
    }

    private boolean validateIP(String ip)
    {
        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(ip);
        // matches requires the whole line to fit the pattern, so trailing spaces or extra text
        // fail.
        return matcher.matches();
    }

    /**
     * With askForNewPop false it reports success at once, with no network call. Otherwise, while
     * the IP is unknown, the cloud call waits until the IP lookup finishes and still runs if both
     * the lookup and the pinned fallback fail, only without the ip parameter. A known IP skips the
     * lookup.
     */
    public void fetchNewPopAsync(boolean askForNewPop, final NewPopFectcherCallback callback)
    {
        if(!askForNewPop)
        {
            callback.done(true);
        }
        else
        {
            // Filled later inside callFetchFunction; it is final so the anonymous listener can
            // capture it.
            final Map<String, Object> params = new HashMap<String, Object>();

            // Get external IP address
            if(mIp == null)
            {
                try
                {
                    new HttpGetTask(new HttpGetCompleted()
                    {
                        @Override
                        public void onTaskCompleted(String result)
                        {
                            // Fall back to the locally pinned IP
                            if (result == null)
                            {
                                // Reads an address pinned by an earlier successful lookup; only
                                // the first stored IP object is used.
                                ParseQuery<ParseObject> query = ParseQuery.getQuery("IP");
                                query.fromLocalDatastore();
                                try
                                {
                                    List<ParseObject> resultPO = query.find();
                                    if (resultPO.size() > 0)
                                    {
                                        mIp = (String) resultPO.get(0).get("ip");
                                    }
                                }
                                catch (Exception e)
                                {

                                }

                            }

                            callFetchFunction(params, callback);
                        }
                    }).execute();
                }
                catch (Exception e)
                {
                    Log.i("Fetch", e.getMessage());
                }
            }
            else
            {
                callFetchFunction(params, callback);
            }
        }
    }

    /**
     * Collects package names of apps with a launcher activity and stores them as a JSON array
     * string for the blacklist. It scans only while mInstalledApps is null, and an app with
     * several launcher activities is added once because map keys are unique: two entries from
     * package a and one from b give a two-name array. Any exception resets both fields to null so
     * the next call scans again.
     */
    public static void getListOfInstalledApps(Context context)
    {
        try
        {
            if (mInstalledApps == null)
            {
                mInstalledApps = new HashMap<String, String>();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> pkgs = context.getPackageManager().queryIntentActivities(intent, 0);
                if (pkgs != null)
                {
                    for (int i = 0; i < pkgs.size(); i++)
                    {
                        String pkgName = pkgs.get(i).activityInfo.applicationInfo.packageName;
                        if (!mInstalledApps.containsKey(pkgName))
                        {
                            mInstalledApps.put(pkgName, pkgs.get(i).activityInfo.applicationInfo.packageName);
                        }
                    }

                    JSONArray jsArray = new JSONArray(mInstalledApps.values());
                    mInstalledAppsString = jsArray.toString();
                }
            }
        }
        catch (Exception e)
        {
            mInstalledApps = null;
            mInstalledAppsString = null;
        }
    }

    /**
     * Adds ip and blacklist only when known, then calls fetchPop, ignores the returned value and
     * maps the outcome: success to done(true), an invalid session token to invalidUser, an error
     * message containing special message: to specialMessage, and anything else to done(false).
     */
    private void callFetchFunction(Map<String, Object> params, final NewPopFectcherCallback callback)
    {
        if(mIp != null)
        {
            params.put("ip", mIp);
        }

        if(mInstalledAppsString != null)
        {
            params.put("blacklist", mInstalledAppsString);
        }

        ParseCloud.callFunctionInBackground("fetchPop", params, new FunctionCallback()
        {
            @Override
            public void done(Object result, ParseException e)
            {
                if (e == null)
                {
                    Log.i("[MiviVia]", result.toString());
                    callback.done(true);
                }
                else
                {
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN)
                    {
                        Log.e("[MiviVia]", e.getMessage());
                        callback.invalidUser();
                    }
                    else
                    {
                        if(e.getMessage().contains("special message:"))
                        {
                            // The prefix special message: is 16 characters long, so for an error
                            // reading special message: Update now this yields Update now after
                            // trim.
                            String message = e.getMessage().substring(16).trim();
                            callback.specialMessage(message);
                        }
                        else
                        {
                            callback.done(false);
                        }
                    }
                }
            }

            @Override
            public void done(Object result, Throwable t)
            {
                if (t == null)
                {
                    callback.done(true);
                }
                else
                {
                    // Throwables other than ParseException carry no error code and count as plain
                    // failures.
                    if(t instanceof ParseException)
                    {
                        ParseException e = (ParseException) t;
                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN)
                        {
                            callback.invalidUser();
                        }
                        else
                        {
                            if(e.getMessage().contains("special message:"))
                            {
                                String message = e.getMessage().substring(16).trim();
                                callback.specialMessage(message);
                            }
                            else
                            {
                                callback.done(false);
                            }
                        }
                    }
                    else
                    {
                        callback.done(false);
                    }
                }
            }
        });
    }

    public interface HttpGetCompleted
    {
        void onTaskCompleted(String result);
    }

    /**
     * Fetches the public IP as plain text on a background thread and returns it only if it is a
     * valid IPv4 address, otherwise null; a valid address is also pinned locally as an IP object
     * and cached in mIp.
     */
    public class HttpGetTask extends AsyncTask<String, Void, String>
    {
        private HttpGetCompleted listener;

        public HttpGetTask(HttpGetCompleted listener)
        {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... p)
        {
            String result = null;
            try
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                URI website = new URI("http://api.ipify.org");
                request.setURI(website);
                HttpResponse response = httpclient.execute(request);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));
                // Only the first line of the body is read; a null line makes the matcher throw,
                // the catch absorbs it and result stays null.
                String line = in.readLine();
                if(validateIP(line))
                {
                    result = line;
                    // Save locally
                    ParseObject po = new ParseObject("IP");
                    po.put("ip", line);
                    // Pinning happens before mIp is set, so if pin throws, the address is still
                    // returned but mIp stays null.
                    po.pin();

                    mIp = result;
                }
            }
            catch (Exception e)
            {

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // onPostExecute runs on the main thread, so the listener, including its local
            // datastore query, runs there too.
            listener.onTaskCompleted(result);
        }
    }
}
