/*
 * Watches WebView page loads. When a load points at a Play Store URL, it compares the URL's id
 * query parameter with an expected package and reports the result to a
 * HiddenWebViewClientListener. setExpectedPackageAndCallback must run first: it stores the package
 * and listener, clears the notified flag and arms a timeout on a Handler. Each report path sets
 * the flag, so the timeout reports appRedirectTimedOut only if nothing was reported in time.
 */
package br.com.mivivia.mivivia.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HiddenWebViewClient extends WebViewClient {
    private String mExpectedPkg;
    private HiddenWebViewClientListener mListener;
    private Handler mHandler;
    /**
     * Starts true so that nothing reports a timeout before setExpectedPackageAndCallback arms it.
     */
    private boolean mListenerNotified = true;

    @Override
    public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
        Log.i("WebViewClient", aUrl);
        boolean handled = false;
        // Only Play Store URLs are claimed; any other URL returns false, and the WebView loads it
        // itself.
        if (aUrl.contains("play.google.com")) {
            handled = true;

            Uri uri = Uri.parse(aUrl);
            String query = uri.getQuery();
            String pkg = uri.getQueryParameter("id");

            // A store URL with no query or no id is still claimed but reports nothing, which
            // leaves the timeout to fire.
            if (query != null && pkg != null) {
                if (pkg.equals(mExpectedPkg)) {

                    String marketUrl = "market://details?".concat(query);
                    try {
                        aView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
                    } catch (ActivityNotFoundException anfe) {
                        aView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl)));
                    }
                    mListenerNotified = true;
                    if (mListener != null) {
                        mListener.success();
                    }
                } else {
                    mListenerNotified = true;
                    if (mListener != null) {
                        mListener.invalidPackage();
                    }
                }
            }
        }

        return handled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i("WebViewClient", url);
        // Runs the same Play Store check on page start, so store URLs that reach the page without
        // passing through shouldOverrideUrlLoading are still handled.
        shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mListenerNotified = true;
        if (mListener != null) {
            mListener.error(errorCode);
        }
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mListenerNotified && mListener != null) {
                mListener.appRedirectTimedOut();
            }
        }
    };

    public void setExpectedPackageAndCallback(String aPkg, int redirectTimeOutInMillis, HiddenWebViewClientListener aListener) {
        mExpectedPkg = aPkg;
        mListener = aListener;
        mListenerNotified = false;
        // Re-arming cancels the previous timeout, so only the latest call can time out.
        if (mHandler != null) {
            mHandler.removeCallbacks(timeOutRunnable);
        }
        mHandler = new Handler();
        mHandler.postDelayed(timeOutRunnable, redirectTimeOutInMillis);
    }
}
