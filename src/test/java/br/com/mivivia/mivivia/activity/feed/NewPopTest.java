/*
 * Tests the pull-to-refresh request for a new pop and how its failures are answered. swipe calls
 * the SwipeRefreshLayout's registered listener directly, as a finished pull would. The tests check
 * four outcomes. A new CREATED pop skips an app already installed, and running out of offers
 * toasts and reloads the list. An invalid session signs the user out to login, and a server
 * message for a blocked number is toasted verbatim.
 */
package br.com.mivivia.mivivia.activity.feed;

import android.support.v4.widget.SwipeRefreshLayout;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.activity.LoginActivity;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewPopTest {

    /** The user pulls the list down. */
    static void swipe(FeedActivity feed) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) feed.findViewById(R.id.feed_activity_swipe_to_refresh_layout);
        // The listener is read by reflection from the private mListener field, so this helper
        // depends on the support library keeping that field name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    @Test
    public void swipeGetsANewPopLeavingOutInstalledApps() throws Exception {
        Backend.signIn();
        // With the news app installed, the new pop must be the recipes offer. The server must then
        // hold exactly one UserPop for this user, for that package.
        Backend.installApp("com.exemplo.noticias");
        final FeedActivity feed = FeedTest.openFeed(false);

        swipe(feed);
        Backend.waitFor("the new pop", () -> FeedTest.titles(feed).contains("Receitas da Vó"));
        assertEquals("CREATED", feed.pops.get(0).getStatus());
        JSONArray held = Backend.find("UserPops", new JSONObject().put("user",
                Backend.pointer("_User", ParseUser.getCurrentUser().getObjectId())));
        assertEquals(1, held.length());
        assertEquals("com.exemplo.receitas", held.getJSONObject(0).getString("androidPackage"));
    }

    @Test
    public void noOfferLeftIsToasted() throws Exception {
        Backend.signIn();
        // Four fetchPop calls are made, and each fetched pop is rejected before the feed opens.
        // The call's result field is itself a JSON string, parsed again to read the objectId.
        for (int i = 0; i < 4; i++) {
            String pop = new JSONObject(Backend.call("fetchPop", new JSONObject()).getString("result")).getString("objectId");
            Backend.call("changeUserPopState", new JSONObject().put("userpopid", pop).put("newstate", "REJECTED"));
        }
        final FeedActivity feed = FeedTest.openFeed(false);

        ShadowToast.reset();
        swipe(feed);
        Backend.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(feed.getString(R.string.feed_activity_no_new_pop), ShadowToast.getTextOfLatestToast());
        // After the toast the list must reload to five entries, which is consistent with the four
        // rejected pops plus an anchor card.
        Backend.waitFor("the server's pops", () -> feed.pops.size() == 5);
    }

    @Test
    public void invalidSessionSignsOutToLogin() throws Exception {
        Backend.signIn();
        final FeedActivity feed = FeedTest.openFeed(false);
        // The session ends after the feed has opened, so the swipe's request is the one that meets
        // it. The screen must then toast, start login, finish and leave no current user.
        Backend.endSession();

        swipe(feed);
        Backend.waitFor("the sign-out", () -> feed.isFinishing());
        assertEquals(feed.getString(R.string.user_session_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void specialMessageIsToasted() throws Exception {
        // Signing in with this fixed number must make the swipe answer with the message that the
        // toast shows verbatim.
        Backend.signIn("11900000000");
        final FeedActivity feed = FeedTest.openFeed(false);

        ShadowToast.reset();
        swipe(feed);
        Backend.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Seu número está bloqueado. Fale conosco para saber mais.", ShadowToast.getTextOfLatestToast());
    }
}
