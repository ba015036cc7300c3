/*
 * Lets the Parse push receiver handle each push first, then broadcasts
 * FeedActivity.ACTION_REFRESH_REMOTE so listeners can refresh the feed after a remote
 * notification.
 */
package br.com.mivivia.mivivia.service;

import android.content.Context;
import android.content.Intent;

import br.com.mivivia.mivivia.activity.feed.FeedActivity;

import com.parse.ParsePushBroadcastReceiver;

public class CustomParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        Intent refreshBroadcast = new Intent(FeedActivity.ACTION_REFRESH_REMOTE);
        context.sendBroadcast(refreshBroadcast);
    }
}
