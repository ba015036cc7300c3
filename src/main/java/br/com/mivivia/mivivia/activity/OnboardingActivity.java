/*
 * Runs a three-page onboarding pager with a radio-group page marker that stays in sync in both
 * directions: swiping checks the matching marker, and tapping a marker through
 * onSectionButtonClicked moves the pager. Each page is an OnboardingActivityFragment that chooses
 * its layout from the page index stored in its arguments. The enter button opens LoginActivity and
 * closes this screen.
 */
package br.com.mivivia.mivivia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import br.com.mivivia.mivivia.R;

import com.facebook.appevents.AppEventsLogger;

public class OnboardingActivity extends FragmentActivity {

    AppEventsLogger facebookLogger;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    RadioGroup mSectionMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.onboarding_content);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mSectionMarker = (RadioGroup) findViewById(R.id.section_marker);
        // Checked here because onPageSelected does not fire for the page shown first.
        mSectionMarker.check(R.id.section_0_marker);

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any position other than 1 or 2 falls back to the first marker.
                switch (position) {
                    case 0:
                        mSectionMarker.check(R.id.section_0_marker);
                        break;
                    case 1:
                        mSectionMarker.check(R.id.section_1_marker);
                        break;
                    case 2:
                        mSectionMarker.check(R.id.section_2_marker);
                        break;
                    default:
                        mSectionMarker.check(R.id.section_0_marker);
                        break;
                }
            }
        });

        // Any exception from event logging is swallowed, so onboarding still opens.
        try {
            facebookLogger = AppEventsLogger.newLogger(this);
            facebookLogger.logEvent("EVENT_NAME_ONBOARDING_SCREEN");
        }
        catch (Exception e){

        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a OnboardingActivityFragment (defined as a static inner class below).
            Fragment fragment = new OnboardingActivityFragment();
            Bundle args = new Bundle();
            // The page index travels in the arguments Bundle rather than a constructor, because
            // the framework recreates fragments through the empty constructor and restores their
            // arguments.
            args.putInt(OnboardingActivityFragment.ARG_SECTION_NUMBER, position);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Must stay in step with the three section markers and the layout switch in
         * OnboardingActivityFragment.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

    }

    /**
     * Any view id other than markers 1 and 2, marker 0 included, moves to the first page.
     */
    public void onSectionButtonClicked(View v) {
        switch (v.getId()) {
            case R.id.section_1_marker:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.section_2_marker:
                mViewPager.setCurrentItem(2);
                break;
            default:
                mViewPager.setCurrentItem(0);
                break;
        }
    }

    public void onEnterButtonClicked(View v) {
        Intent newIntent = new Intent(this, LoginActivity.class);
        startActivity(newIntent);
        // Finishing removes onboarding from the back stack, so Back from login does not return
        // here.
        finish();
    }

    /**
     * Public, static and with an empty constructor, so the framework can recreate it on its own.
     */
    public static class OnboardingActivityFragment extends Fragment {

        public static final String ARG_SECTION_NUMBER = "section_number";

        public OnboardingActivityFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            int layoutId;
            // getArguments() is expected to be set by getItem; any index other than 1 or 2 gets
            // the first section's layout.
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 1:
                    layoutId = R.layout.fragment_onboarding_section_1;
                    break;
                case 2:
                    layoutId = R.layout.fragment_onboarding_section_2;
                    break;
                default:
                    layoutId = R.layout.fragment_onboarding_section_0;
            }
            View rootView = inflater.inflate(layoutId, container, false);
            return rootView;
        }
    }
}
