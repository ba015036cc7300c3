/*
 * Shows one FeedbackFragment full-screen under a flat blue action bar, and opens and closes an
 * analytics session around the activity's visible lifetime. onCreate builds a FrameLayout that
 * carries the content id. It then reuses any fragment the fragment manager restored into that id,
 * or adds a new one, so recreating the activity never stacks two forms.
 */
package br.com.mivivia.mivivia.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.widget.FrameLayout;

import br.com.mivivia.mivivia.MiviViaApplication;
import br.com.mivivia.mivivia.R;

import com.drabeza.android.feedback_controller_android.fragments.FeedbackFragment;

public class FeedbackActivity extends ActionBarActivity {
    public FeedbackFragment feedbackFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.blue_bg_color));
        // The frame takes android.R.id.content so that the fragment lookup and the add below both
        // target this container.
        frame.setId(android.R.id.content);
        setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // On a recreation the fragment manager has already restored the form.
        feedbackFragment = (FeedbackFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (feedbackFragment == null) {
            feedbackFragment = new FeedbackFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, feedbackFragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopSession in onStop, so each session spans the time the activity is
        // started.
        MiviViaApplication.kiwiSDK.analytics().startSession(this);
    }

    @Override
    protected void onStop() {
        MiviViaApplication.kiwiSDK.analytics().stopSession(this);
        super.onStop();
    }

}
