/*
 * Checks the feed's navigation for a signed-in user. The toolbar share action shows the referral
 * payout and opens the share screen. Each drawer item, found by its label, opens its screen or the
 * store page, or closes the drawer. Items are located among the drawer panel's children by their
 * text, so these tests depend on labels rather than on ids.
 */
package br.com.mivivia.mivivia.activity.feed;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.activity.FAQWebActivity;
import br.com.mivivia.mivivia.activity.FeedbackActivity;
import br.com.mivivia.mivivia.activity.MyAccountActivity;
import br.com.mivivia.mivivia.activity.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Returns the class name of the next activity the given one started. Each call takes one
     * intent off Robolectric's queue of started activities, so consecutive calls see consecutive
     * starts.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void shareItemShowsTheReferralPayoutAndOpensShare() throws Exception {
        Backend.signIn();
        final FeedActivity feed = FeedTest.openFeed(false);
        // mMenu can still be null when openFeed returns, so it is awaited before the share action
        // is read.
        Backend.waitFor("the menu", () -> feed.mMenu != null);

        TextView share = (TextView) feed.mMenu.findItem(R.id.action_share).getActionView();
        // The payout uses a non-breaking space after R$ and a comma as the decimal separator.
        assertEquals("R$\u00a02,50", share.getText().toString());
        share.performClick();
        assertEquals(ShareActivity.class.getName(), next(feed));
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        Backend.signIn();
        FeedActivity feed = FeedTest.openFeed(false);
        DrawerLayout drawer = (DrawerLayout) feed.findViewById(R.id.drawer_layout);
        // Child 1 of the DrawerLayout is taken as the panel that holds the drawer items.
        ViewGroup menu = (ViewGroup) drawer.getChildAt(1);

        item(menu, R.string.drawer_account).performClick();
        assertEquals(MyAccountActivity.class.getName(), next(feed));
        item(menu, R.string.drawer_share).performClick();
        assertEquals(ShareActivity.class.getName(), next(feed));
        item(menu, R.string.drawer_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), next(feed));
        item(menu, R.string.drawer_faq).performClick();
        assertEquals(FAQWebActivity.class.getName(), next(feed));

        // Rate opens the app's own store page through a market URI. It must also send the
        // feedback-completed broadcast, checked as the last broadcast sent.
        item(menu, R.string.drawer_rate).performClick();
        assertEquals("market://details?id=br.com.mivivia.mivivia", shadowOf(feed).getNextStartedActivity().getDataString());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.drabeza.android.feedback_controller_android.FEEDBACK_COMPLETED",
                broadcasts.get(broadcasts.size() - 1).getAction());

        // The drawer is opened and advanced 500 ms first, so the apps item is clicked on an open
        // drawer and its closing can be observed.
        drawer.openDrawer(GravityCompat.START);
        Backend.advance(500);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        item(menu, R.string.drawer_apps).performClick();
        // Forty frames of 16 ms, 640 ms in all. Each frame calls computeScroll, which steps the
        // drawer's closing slide.
        for (int frame = 0; frame < 40; frame++) {
            drawer.computeScroll(); // as each drawn frame does on a device
            Backend.advance(16);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Searches the panel's direct children in order for a TextView whose text equals the string
     * resource, and the first match wins. If none matches, it throws an AssertionError naming the
     * label.
     */
    private static TextView item(ViewGroup menu, int text) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof TextView
                    && ((TextView) menu.getChildAt(i)).getText().toString().equals(menu.getContext().getString(text))) {
                return (TextView) menu.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer item " + menu.getContext().getString(text));
    }
}
