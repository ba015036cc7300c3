/*
 * Tests how each pop card is drawn and how its buttons act. cards waits until the RecyclerView's
 * attached children, keyed by their pop's status or "anchor", reach the expected count, then
 * returns those ViewHolders. Tests seed pops on the server and open the feed from it. They check
 * each status's sections, labels and circle tags, the download, open and reject actions, and the
 * first pop's flipped info and deadline. They also cover the bottom info fade and expiry when the
 * countdown ends.
 */
package br.com.mivivia.mivivia.activity.feed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.model.Pop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h6000dp")
public class PopCardTest {

    /** The cards of the feed, once drawn, by their pop's status. */
    static Map<String, PopAdapter.ViewHolder> cards(final FeedActivity feed, final int count) throws Exception {
        final RecyclerView list = (RecyclerView) feed.findViewById(R.id.feed_activity_recycler);
        final Map<String, PopAdapter.ViewHolder> cards = new HashMap<String, PopAdapter.ViewHolder>();
        Backend.waitFor("the cards", () -> {
            cards.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                PopAdapter.ViewHolder card = (PopAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
                // getAdapterPosition maps each child back to its pop, so keys follow the data and
                // not the children's order on screen.
                Pop pop = feed.pops.get(card.getAdapterPosition());
                cards.put(pop.anchorPop ? "anchor" : pop.getStatus(), card);
            }
            return cards.size() == count;
        });
        return cards;
    }

    static int visibility(PopAdapter.ViewHolder card, int id) {
        return card.itemView.findViewById(id).getVisibility();
    }

    @Test
    public void everyStatusIsDrawnWithItsSections() throws Exception {
        Backend.signIn();
        // Seven statuses, each with its own package, plus INSTALLED_USED below give eight cards. A
        // count of eight means no anchor card is expected here.
        for (String status : new String[]{"CREATED", "CLICKED", "INSTALLED", "FINISHED", "EXPIRED", "REJECTED", "FAILED"}) {
            Backend.addUserPop(status, "com.exemplo." + status.toLowerCase(), null);
        }
        // INSTALLED_USED is seeded with activityOpened set to OPENED and must show the waiting
        // section.
        Backend.addUserPop("INSTALLED_USED", "com.exemplo.used", new JSONObject().put("activityOpened", "OPENED"));
        FeedActivity feed = FeedTest.openFeed(true);
        Map<String, PopAdapter.ViewHolder> cards = cards(feed, 8);

        // After one second a countdown that starts at ten minutes reads 9:5x, for example 9:59.
        // The pattern leaves room for a few extra seconds.
        Backend.advance(1000);
        PopAdapter.ViewHolder created = cards.get("CREATED");
        assertEquals(View.VISIBLE, created.countdownSection.getVisibility());
        assertTrue(created.countdownText.getText().toString().matches("9:5\\d"));
        assertEquals(View.VISIBLE, created.rejectButton.getVisibility());
        assertEquals(feed.getString(R.string.download_button), created.downloadButton.getText().toString());
        // The circle tags record the fill state: null is unfilled and "fill" is filled. CREATED
        // fills no use circle, INSTALLED fills use but not win, and FINISHED fills win.
        assertNull(created.useCircle.getTag());

        PopAdapter.ViewHolder clicked = cards.get("CLICKED");
        assertEquals(View.VISIBLE, clicked.rejectButton.getVisibility());
        assertEquals(View.INVISIBLE, clicked.countdownSection.getVisibility());

        PopAdapter.ViewHolder installed = cards.get("INSTALLED");
        assertEquals(View.INVISIBLE, installed.rejectButton.getVisibility());
        assertEquals("fill", installed.useCircle.getTag());
        assertNull(installed.winCircle.getTag());

        PopAdapter.ViewHolder used = cards.get("INSTALLED_USED");
        assertEquals(View.VISIBLE, used.mWaitSection.getVisibility());
        assertEquals(feed.getString(R.string.waiting), used.expiredLabel.getText().toString());

        PopAdapter.ViewHolder finished = cards.get("FINISHED");
        assertEquals(View.VISIBLE, finished.mFinishedSection.getVisibility());
        // The reward line is the reward string holding the amount formatted as "R$ 2,50" with a
        // non-breaking space.
        assertEquals(feed.getString(R.string.reward, "R$\u00a02,50"), finished.mFinishedRewardText.getText().toString());
        assertEquals("fill", finished.winCircle.getTag());
        assertEquals(View.INVISIBLE, finished.downloadButton.getVisibility());

        assertEquals(feed.getString(R.string.expired), cards.get("EXPIRED").expiredLabel.getText().toString());
        assertEquals(View.VISIBLE, cards.get("EXPIRED").mBottomPopInfoButton.getVisibility());
        assertEquals(feed.getString(R.string.rejected), cards.get("REJECTED").expiredLabel.getText().toString());
        assertEquals(feed.getString(R.string.pop_failed), cards.get("FAILED").mWaitShortText.getText().toString());
        assertEquals(View.VISIBLE, cards.get("FAILED").mWaitSection.getVisibility());
    }

    @Test
    public void downloadMarksTheOfferClickedAndOpensIt() throws Exception {
        Backend.signIn();
        final String id = Backend.addUserPop("CREATED", "com.exemplo.a", null);
        FeedActivity feed = FeedTest.openFeed(true);

        // Download on a CREATED card must open the package's Play Store page and mark the pop
        // CLICKED on the server and locally. Afterwards an anchor card is expected at index 0,
        // with the pop at index 1.
        cards(feed, 1).get("CREATED").downloadButton.performClick();
        Intent offer = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.exemplo.a", offer.getDataString());
        Backend.waitFor("the server's status", () -> FeedTest.serverStatus(id).equals("CLICKED"));
        assertEquals("CLICKED", feed.pops.get(1).getStatus());
        assertTrue(feed.pops.get(0).anchorPop);
    }

    @Test
    public void downloadOnAnInstalledAppOpensTheApp() throws Exception {
        Backend.signIn();
        Backend.installApp("com.exemplo.a");
        Backend.addUserPop("INSTALLED", "com.exemplo.a", null);
        FeedActivity feed = FeedTest.openFeed(true);

        PopAdapter.ViewHolder card = cards(feed, 2).get("INSTALLED");
        // When the app is installed, the button reads open and must start the app's launcher
        // class, here the package name plus ".MainActivity".
        assertEquals(feed.getString(R.string.open_button), card.downloadButton.getText().toString());
        card.downloadButton.performClick();
        assertEquals("com.exemplo.a.MainActivity", shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectMarksTheOfferRejected() throws Exception {
        Backend.signIn();
        final String id = Backend.addUserPop("CREATED", "com.exemplo.a", null);
        FeedActivity feed = FeedTest.openFeed(true);

        // Reject must mark the pop REJECTED on the server, and the local pop then sits at index 1,
        // after the anchor.
        cards(feed, 1).get("CREATED").rejectButton.performClick();
        Backend.waitFor("the server's status", () -> FeedTest.serverStatus(id).equals("REJECTED"));
        assertEquals("REJECTED", feed.pops.get(1).getStatus());
    }

    @Test
    public void firstPopStartsFlippedAndGetsItsDeadlineWhenClosed() throws Exception {
        Backend.signIn();
        FeedActivity feed = FeedTest.openFeed(false);
        // A pop fetched by swipe on an empty feed starts flipped to its full info, with download
        // disabled until that info is closed.
        NewPopTest.swipe(feed);
        PopAdapter.ViewHolder card = cards(feed, 1).get("CREATED");
        Pop pop = feed.pops.get(0);
        assertTrue(pop.startFlipped);
        assertFalse(card.downloadButton.isEnabled());
        assertEquals(View.VISIBLE, card.mFullPopInfoCloseButton.getVisibility());

        card.mFullPopInfoCloseButton.performClick();
        // Closing the info sets the deadline to now plus 600000 ms, ten minutes, within one
        // second. It writes the same value into the ParseObject's time_to_expire.
        long deadline = System.currentTimeMillis() + 600000;
        assertFalse(pop.startFlipped);
        assertTrue(Math.abs(pop.getTimeToExpire() - deadline) < 1000);
        assertEquals(pop.getTimeToExpire(), pop.getPopParseObject().getLong("time_to_expire"));
        assertTrue(card.downloadButton.isEnabled());

        // Reopening the info disables download again, and the X button must close it as the close
        // button does.
        card.mFullPopInfoButton.performClick();
        assertFalse(card.downloadButton.isEnabled());
        assertTrue(card.mFullPopInfoCloseButton.isEnabled());
        card.mFullPopInfoCloseXButton.performClick();
        assertTrue(card.downloadButton.isEnabled());
    }

    @Test
    public void withoutAnExpirationSettingTheDeadlineIsFiveMinutes() throws Exception {
        Backend.signIn();
        // With expirationTimeInSeconds passed to withoutConfig, closing the info must set the
        // deadline to now plus 300000 ms, five minutes.
        Backend.withoutConfig(() -> {
            FeedActivity feed = FeedTest.openFeed(false);
            NewPopTest.swipe(feed);
            cards(feed, 1).get("CREATED").mFullPopInfoCloseButton.performClick();
            assertTrue(Math.abs(feed.pops.get(0).getTimeToExpire() - System.currentTimeMillis() - 300000) < 1000);
        }, "expirationTimeInSeconds");
    }

    @Test
    public void bottomInfoFadesOutAndBackIn() throws Exception {
        Backend.signIn();
        Backend.addUserPop("EXPIRED", "com.exemplo.a", null);
        FeedActivity feed = FeedTest.openFeed(true);
        PopAdapter.ViewHolder card = cards(feed, 2).get("EXPIRED");
        assertEquals(feed.getString(R.string.pop_expired_info), card.mBottomInfoText.getText().toString());

        // The info button must fade the bottom front section to alpha 0 within 400 ms and hide
        // itself. Closing shows the button at once and fades the front back to 1 over a further
        // 400 ms.
        card.mBottomPopInfoButton.performClick();
        Backend.advance(400);
        assertEquals(0f, card.mBottomSectionFront.getAlpha(), 0.01);
        assertEquals(View.INVISIBLE, card.mBottomPopInfoButton.getVisibility());
        assertTrue(card.mBottomPopInfoCloseButton.isEnabled());

        card.mBottomPopInfoCloseButton.performClick();
        assertEquals(View.VISIBLE, card.mBottomPopInfoButton.getVisibility());
        Backend.advance(400);
        assertEquals(1f, card.mBottomSectionFront.getAlpha(), 0.01);
    }

    @Test
    public void countdownEndExpiresThePop() throws Exception {
        Backend.signIn();
        // The deadline is set five seconds ahead, so advancing six seconds takes the countdown
        // past zero. The pop must then turn EXPIRED at index 1, its countdown must be hidden, and
        // the server must follow.
        final String id = Backend.addUserPop("CREATED", "com.exemplo.a",
                new JSONObject().put("time_to_expire", System.currentTimeMillis() + 5000));
        FeedActivity feed = FeedTest.openFeed(true);
        PopAdapter.ViewHolder card = cards(feed, 1).get("CREATED");

        Backend.advance(6000);
        assertEquals("EXPIRED", feed.pops.get(1).getStatus());
        assertEquals(View.INVISIBLE, card.countdownSection.getVisibility());
        Backend.waitFor("the server's status", () -> FeedTest.serverStatus(id).equals("EXPIRED"));
    }
}
