/*
 * Exercises the PIN screen, with Backend helpers supplying codes, numbers and waits. Each test
 * opens the screen with a DDD and a phone number as extras and waits for the "code sent" toast. It
 * then types codes, resends, or presses back. A wrong code re-enables the input, while three wrong
 * codes, the back key and the back arrow each lead to login. The right code signs the user in
 * under the joined number and opens the feed. Toasts are the main signal, so ShadowToast is reset
 * before each step whose toast is awaited.
 */
package br.com.mivivia.mivivia.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.activity.feed.FeedActivity;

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
public class PINTest {

    /**
     * Returns only after the success toast shows the number as DDD, a single space, then the
     * phone, e.g. "19 955501234". Each test therefore starts after the first send has been
     * answered.
     */
    private PINActivity open(String ddd, String phone) throws Exception {
        Intent intent = new Intent().putExtra("DDD", ddd).putExtra("phone", phone);
        final PINActivity pin = Robolectric.buildActivity(PINActivity.class, intent).setup().get();
        final String sent = pin.getString(R.string.pin_title_success_message, ddd + " " + phone);
        Backend.waitFor("the code sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        return pin;
    }

    /**
     * Toasts are reset first, so the wait that follows sees only the answer to this attempt. The
     * input is expected to be disabled right after the click, while the check is pending.
     */
    private void verify(final PINActivity pin, String code) {
        ShadowToast.reset();
        final EditText input = (EditText) pin.findViewById(R.id.pin_verify_edit_text);
        input.setText(code);
        pin.findViewById(R.id.pin_verify_button).performClick();
        assertTrue(!input.isEnabled());
    }

    @Test
    public void rightCodeSignsInAndOpensTheFeed() throws Exception {
        final PINActivity pin = open("19", "955501234");
        // The wrong code "0" comes first. It must bring the invalid-code toast and leave both the
        // input and the button enabled again, so the user can retry on the same screen.
        verify(pin, "0");
        Backend.waitFor("the invalid code toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(pin.getString(R.string.pin_invalid_code), ShadowToast.getTextOfLatestToast());
        assertTrue(pin.findViewById(R.id.pin_verify_edit_text).isEnabled());
        assertTrue(pin.findViewById(R.id.pin_verify_button).isEnabled());

        // Backend.codeFor takes the DDD and the number joined with no separator. The same joined
        // string is the username expected once the user is signed in.
        verify(pin, Backend.codeFor("19955501234"));
        Backend.waitFor("the feed", () -> pin.isFinishing());
        assertEquals(FeedActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertEquals("19955501234", ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void tooManyWrongCodesGoBackToLogin() throws Exception {
        // The number from Backend.newPhoneNumber is split the same way as the fixed one: its first
        // two characters become the DDD and the rest the phone.
        String phone = Backend.newPhoneNumber();
        final PINActivity pin = open(phone.substring(0, 2), phone.substring(2));
        // Each of the three attempts waits for its own toast, because verify resets toasts before
        // clicking. After the third attempt the toast must be the maximum-attempts message, not
        // the plain invalid one.
        for (int attempt = 1; attempt <= 3; attempt++) {
            verify(pin, "0");
            Backend.waitFor("the answer to attempt " + attempt, () -> ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals(pin.getString(R.string.pin_invalid_code_max), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pin.isFinishing());
    }

    @Test
    public void backKeyAndBackArrowGoToLogin() throws Exception {
        PINActivity pin = open("19", "955501234");
        // onKeyDown must return true, meaning the screen handled Back itself by starting login.
        assertTrue(pin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(LoginActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pin.isFinishing());

        // A second screen is opened because the first one is already finishing.
        pin = open("19", "955501234");
        pin.findViewById(R.id.pin_back_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pin.isFinishing());
    }

    @Test
    public void resendSendsTheCodeAgainAndAFailedSendIsToasted() throws Exception {
        PINActivity pin = open("19", "955501234");
        ShadowToast.reset();
        pin.findViewById(R.id.send_code_button).performClick();
        Backend.waitFor("the code sent again", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(pin.getString(R.string.pin_title_success_message, "19 955501234"), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A phone of only "55" must make the first send fail, so this screen shows the error toast
        // instead of the success one.
        Intent shortNumber = new Intent().putExtra("DDD", "19").putExtra("phone", "55");
        final PINActivity refused = Robolectric.buildActivity(PINActivity.class, shortNumber).setup().get();
        Backend.waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(refused.getString(R.string.pin_title_error_message), ShadowToast.getTextOfLatestToast());
    }
}
