package br.com.mivivia.mivivia.activity;

import android.view.KeyEvent;
import android.webkit.WebView;

import br.com.mivivia.mivivia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    @Test
    public void showsTheTermsAndBackWalksThePageHistoryFirst() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        WebView webView = findWebView(terms);
        ShadowWebView page = shadowOf(webView);
        assertEquals(terms.getString(R.string.terms_url), page.getLastLoadedUrl());
        page.pushEntryToHistory(page.getLastLoadedUrl());

        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1337/faq.html"));
        assertEquals("http://127.0.0.1:1337/faq.html", page.getLastLoadedUrl());
        page.pushEntryToHistory(page.getLastLoadedUrl());

        assertTrue(terms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(terms.isFinishing());
    }

    static WebView findWebView(android.app.Activity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
