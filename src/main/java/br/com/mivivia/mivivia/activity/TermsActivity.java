package br.com.mivivia.mivivia.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.mivivia.mivivia.MiviViaApplication;
import br.com.mivivia.mivivia.R;

/**
 * Shows the terms page from R.string.terms_url in a WebView, with back navigating the page history
 * first.
 */
public class TermsActivity extends ActionBarActivity {
    private WebView mWebView;

    /**
     * Start session for analytics
     */
    @Override
    protected void onStart() {
        super.onStart();
        MiviViaApplication.kiwiSDK.analytics().startSession(this);
    }

    /**
     * Stop session for analytics
     */
    @Override
    protected void onStop() {
        MiviViaApplication.kiwiSDK.analytics().stopSession(this);
        super.onStop();
    }

    /**
     * Entry point of the activity
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.blue_bg_color));

        //Load the webview
        mWebView = new WebView(this);

        //Load the URL with the terms (url defined in string.xml)
        mWebView.loadUrl(getResources().getString(R.string.terms_url));
        // Loading every link in this same WebView and returning true keeps navigation inside the
        // app, which is what builds the history used by the back key.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // The WebView itself becomes the whole content view, so no layout file is used.
        setContentView(mWebView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
}
