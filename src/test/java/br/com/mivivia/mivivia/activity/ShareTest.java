/*
 * Checks the share screen for a signed-in user. The header and link texts come from ParseConfig
 * keys and fall back to string resources when those keys are left out; the link ends with the
 * user's object id. Share sends an ACTION_SEND intent whose text is the input text and the link
 * joined by " - ". When that text is empty it only shows a toast. Copy puts the link on the
 * clipboard and restyles the screen, and up navigation follows the PARENT extra or defaults to the
 * feed.
 */
package br.com.mivivia.mivivia.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.activity.feed.FeedActivity;

import com.parse.ParseConfig;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Returns a TextView's text as a String, so assertions compare plain strings rather than
     * CharSequence values.
     */
    private static String text(ShareActivity share, int id) {
        return ((TextView) share.findViewById(id)).getText().toString();
    }

    @Test
    public void textsComeFromTheConfigAndShareSendsTextAndLink() throws Exception {
        String user = Backend.signIn().getObjectId();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        ParseConfig config = ParseConfig.getCurrentConfig();
        assertEquals(config.getString("shareHeaderText"), text(share, R.id.share_activity_header_text));
        // The link shown is the config's shareUrlText with the object id appended directly, with
        // no separator.
        String link = config.getString("shareUrlText") + user;
        assertEquals(link, text(share, R.id.share_activity_url_text));

        share.findViewById(R.id.share_activity_share_button).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is shareInputText, then " - ", then the same link shown on screen.
        assertEquals(config.getString("shareInputText") + " - " + link, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutTheConfigTheDefaultsShowAndAnEmptyTextIsRefused() throws Exception {
        String user = Backend.signIn().getObjectId();
        // With the three share keys passed to Backend.withoutConfig, the header and the link
        // prefix must show their resource defaults instead.
        Backend.withoutConfig(() -> {
            ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
            assertEquals(share.getString(R.string.share_header), text(share, R.id.share_activity_header_text));
            assertEquals(share.getString(R.string.default_url_activity_share) + user, text(share, R.id.share_activity_url_text));

            // In this setup the click must only toast the empty-text message. A null from
            // getNextStartedActivity shows that no share intent was started.
            share.findViewById(R.id.share_activity_share_button).performClick();
            assertEquals(share.getString(R.string.empty_share_toast), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(share).getNextStartedActivity());
        }, "shareHeaderText", "shareInputText", "shareUrlText");
    }

    @Test
    public void copyPutsTheLinkOnTheClipboard() throws Exception {
        Backend.signIn();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();

        // One copy click is expected to do five things: put the shown link on the clipboard,
        // relabel the button, change the instructions, turn the link text dark green, and toast
        // the same instructions.
        share.findViewById(R.id.share_activity_copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(share, R.id.share_activity_url_text), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(share.getString(R.string.share_copied_button_label), ((Button) share.findViewById(R.id.share_activity_copy_button)).getText().toString());
        assertEquals(share.getString(R.string.share_copied_instructions), text(share, R.id.share_actitivy_copy_instructions));
        assertEquals(share.getResources().getColor(R.color.dark_green_button_color),
                ((TextView) share.findViewById(R.id.share_activity_url_text)).getCurrentTextColor());
        assertEquals(share.getString(R.string.share_copied_instructions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheParentPassedInOrToTheFeed() throws Exception {
        Backend.signIn();
        // PARENT carries a Class extra, and the up intent must point at that class. The second
        // screen, opened without the extra, must point up to FeedActivity.
        Intent fromAccount = new Intent().putExtra("PARENT", MyAccountActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, fromAccount).setup().get();
        assertTrue(share.onSupportNavigateUp());
        assertEquals(MyAccountActivity.class.getName(), share.getSupportParentActivityIntent().getComponent().getClassName());

        share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertTrue(share.onSupportNavigateUp());
        assertEquals(FeedActivity.class.getName(), share.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
