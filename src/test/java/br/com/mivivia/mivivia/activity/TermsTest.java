/*
 * Provides a check for screens whose whole content is a WebView. The URL given must be loaded
 * first, links must load inside the same WebView, and Back must step back through its history
 * instead of finishing. The check is package-private and static so other tests in the package can
 * call it. Its own test applies it to the terms screen with the terms_url resource.
 */
package br.com.mivivia.mivivia.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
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

    /** The page's WebView loads the setting's URL, keeps links in it, and Back walks its history. */
    static void showsThePageAndBackWalksItsHistoryFirst(Activity screen, String url) {
        // The WebView is taken as the first child of android.R.id.content, so the screen must set
        // it as its whole content view.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        assertEquals(url, page.getLastLoadedUrl());
        // History is filled by hand with pushEntryToHistory. With the link pushed below there are
        // two entries, so Back has a page to return to.
        page.pushEntryToHistory(url);

        // shouldOverrideUrlLoading must return true, and the link must become the last loaded URL,
        // so the WebView loads the link itself.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1337/img/jogo.png"));
        assertEquals("http://127.0.0.1:1337/img/jogo.png", page.getLastLoadedUrl());
        page.pushEntryToHistory(page.getLastLoadedUrl());

        // Back must be handled, call goBack exactly once, and leave the activity running.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void showsTheTermsAndBackWalksThePageHistoryFirst() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        showsThePageAndBackWalksItsHistoryFirst(terms, terms.getString(R.string.terms_url));
    }
}
