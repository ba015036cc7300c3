/*
 * Drives the onboarding screen under Robolectric. It checks that the radio-group page markers and
 * the ViewPager stay in step in both directions. It also checks that the enter button starts the
 * login screen and finishes onboarding.
 */
package br.com.mivivia.mivivia.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import br.com.mivivia.mivivia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void markersFollowThePagesAndEnterLeadsToLogin() {
        // setup() runs the create, start and resume steps, so the pager and markers exist and the
        // first marker is already checked before the first assertion.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.onboarding_content);
        RadioGroup markers = (RadioGroup) onboarding.findViewById(R.id.section_marker);
        assertEquals(R.id.section_0_marker, markers.getCheckedRadioButtonId());

        // Moving the pager directly must move the checked marker. The marker clicks after it test
        // the reverse direction, from a clicked marker to the shown page.
        pager.setCurrentItem(2);
        assertEquals(R.id.section_2_marker, markers.getCheckedRadioButtonId());

        onboarding.findViewById(R.id.section_1_marker).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.section_1_marker, markers.getCheckedRadioButtonId());

        onboarding.findViewById(R.id.section_0_marker).performClick();
        assertEquals(0, pager.getCurrentItem());

        onboarding.findViewById(R.id.onboarding_enter_button).performClick();
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Onboarding is expected to be finishing, so it does not stay on the back stack under
        // login.
        assertTrue(onboarding.isFinishing());
    }
}
