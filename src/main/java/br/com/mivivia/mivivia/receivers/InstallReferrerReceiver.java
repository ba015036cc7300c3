/*
 * Receives the Play Store install referrer broadcast and parses its query-style referrer string
 * into key/value pairs. When the pair named by the referrer_code_parameter string resource is
 * present, its value is saved in private shared preferences under that same key.
 */
package br.com.mivivia.mivivia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import br.com.mivivia.mivivia.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Broadcast receiver for Play Store Application Install Referrer
 *
 * It's used to capture the referrer code and store it at Shared Preferences.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Any other action, or a broadcast without extras, is ignored.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER") && extras != null) {
            Map<String, String> referralParams = new HashMap<>();

            String referrer = extras.getString("referrer");

            Log.v("[MiviVia]", "InstallReferrerReceiver: referrer: " + referrer);

            if (referrer != null && referrer.length() > 0) {
                String referrerCodeParam = context.getString(R.string.referrer_code_parameter);

                // For "a=1&b=2" this gives a→1 and b→2. A repeated key keeps its last value, and
                // "c=x=y" stores only x because just pair[1] is kept.
                String[] params = referrer.split("&");

                for (String s : params)
                {
                    String[] pair = s.split("=");
                    // Skip parameters without a value
                    if (pair.length > 1) {
                        referralParams.put(pair[0], pair[1]);
                    }
                }

                if (referralParams.containsKey(referrerCodeParam)) {
                    Log.v("[MiviVia]", "InstallReferrerReceiver: rcode: " + referralParams.get(referrerCodeParam));

                    SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString(referrerCodeParam, referralParams.get(referrerCodeParam));

                    // commit writes synchronously, so the code is stored before onReceive returns.
                    editor.commit();
                }
            }

        }
    }
}
