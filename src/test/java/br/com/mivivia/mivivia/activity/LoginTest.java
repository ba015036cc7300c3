/*
 * Robolectric tests of the login form: the area-code field, the phone field, the terms checkbox
 * and the button. An accepted number starts PINActivity with the two parts as "DDD" and "phone"
 * extras and finishes the login screen. An unticked box or a wrong length leaves the user on the
 * screen, with no activity started.
 */
package br.com.mivivia.mivivia.activity;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import br.com.mivivia.mivivia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;
    private EditText ddd;
    private EditText phone;

    /**
     * A new activity for each test, so its queue of started activities begins empty.
     */
    @Before
    public void openLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ddd = (EditText) login.findViewById(R.id.ddd_input);
        phone = (EditText) login.findViewById(R.id.phone_input);
    }

    /**
     * Fills both fields and sets the box, then clicks the button, taking the same path as a user.
     */
    private void submit(String areaCode, String number, boolean termsTicked) {
        ddd.setText(areaCode);
        phone.setText(number);
        ((CheckBox) login.findViewById(R.id.terms_checkbox)).setChecked(termsTicked);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void validNumberWithTermsTickedGoesToPin() {
        // A 2-digit area code with a 9-digit number is accepted.
        submit("19", "955501234", true);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PINActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("19", next.getStringExtra("DDD"));
        assertEquals("955501234", next.getStringExtra("phone"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void termsNotTickedShowsTheTermsToast() {
        submit("19", "955501234", false);

        assertEquals(login.getString(R.string.terms_activity_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongLengthsStayOnLogin() {
        submit("1", "955501234", true);
        submit("19", "9555012", true);

        // One null check covers both submits, since neither queued an intent.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void keyboardDoneSubmitsAndTwoDigitsMoveToThePhone() {
        ddd.requestFocus();
        // Typing the second digit of the area code moves focus to the phone field on its own.
        ddd.setText("19");
        assertTrue(phone.hasFocus());

        phone.setText("55501234");
        ((CheckBox) login.findViewById(R.id.terms_checkbox)).setChecked(true);
        // The keyboard's done action submits just as the button does; the 8-digit number is
        // accepted here.
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(PINActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsLinkOpensTheTerms() {
        login.findViewById(R.id.terms_button).performClick();
        assertEquals(TermsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
