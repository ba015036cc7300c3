/*
 * Robolectric tests of the FAQ web screen and the feedback screen. The FAQ test reuses the terms
 * screen's check. The feedback tests wait until the fragment's view exists, drive its form by
 * child position, and read what the Kiwi module wrote to its "kiwi_sdk" shared preferences.
 */
package br.com.mivivia.mivivia.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.R;

import com.drabeza.android.feedback_controller_android.fragments.FeedbackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FAQAndFeedbackTest {

    @Test
    public void faqShowsItsPageAndBackWalksThePageHistoryFirst() {
        FAQWebActivity faq = Robolectric.buildActivity(FAQWebActivity.class).setup().get();
        // The same page-and-back-history check as the terms screen, run against the FAQ URL
        // resource.
        TermsTest.showsThePageAndBackWalksItsHistoryFirst(faq, faq.getString(R.string.faq_url));
    }

    @Test
    public void feedbackTextReachesTheKiwiFeedbackModuleAndAnEmptyOneIsRefused() throws Exception {
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The fragment's view is not there right after setup; waitFor runs the main looper until
        // it appears.
        Backend.waitFor("the feedback screen", () -> feedback.feedbackFragment.getView() != null);
        LinearLayout form = (LinearLayout) feedback.feedbackFragment.getView();
        // The form is read by position: child 0 is the text field and child 1 the send button.
        // Reordering the fragment's layout breaks these lookups.
        EditText text = (EditText) form.getChildAt(0);
        // The key under which the feedback module keeps sent texts in the "kiwi_sdk" preferences.
        String kept = "feedbacks";

        // Sending with an empty field must store nothing under the key and must show a toast.
        form.getChildAt(1).performClick();
        assertFalse(feedback.getSharedPreferences("kiwi_sdk", 0).contains(kept));
        assertTrue(ShadowToast.getTextOfLatestToast() != null);

        text.setText("Gostei muito das ofertas");
        form.getChildAt(1).performClick();
        assertTrue(feedback.getSharedPreferences("kiwi_sdk", 0).getString(kept, "").contains("Gostei muito das ofertas"));
        // After a send is accepted, the field is cleared for the next text.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void recreatingTheFeedbackScreenKeepsOneForm() throws Exception {
        ActivityController<FeedbackActivity> first = Robolectric.buildActivity(FeedbackActivity.class).setup();
        Bundle state = new Bundle();
        // Saves the state and then tears the first screen down. Restoring from that bundle brings
        // back the saved fragment, so the second screen must not add another FeedbackFragment on
        // top of it.
        first.saveInstanceState(state).pause().stop().destroy();
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup(state).get();
        Backend.waitFor("the feedback screen", () -> feedback.feedbackFragment.getView() != null);
        int forms = 0;
        // Counts by type, since the manager may hold other fragments besides the form.
        for (Fragment fragment : feedback.getSupportFragmentManager().getFragments()) {
            forms += fragment instanceof FeedbackFragment ? 1 : 0;
        }
        assertEquals(1, forms);
    }
}
