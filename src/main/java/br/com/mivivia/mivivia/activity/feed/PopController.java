/*
 * Renders one Pop on a recycler card and handles the card's interactions. bindPopToView stores the
 * pop, adapter and index in fields, refreshes the pop's install status, and fills in text, payout
 * and image. It then sets connector colours, circle tags and section visibility from the status
 * string, and calls setListeners. setListeners starts an expiry countdown for fresh CREATED pops
 * and installs click handlers; these push status changes through PopServiceUtil, update the pop
 * locally and ask the PopAdapter to redraw the item. flipShowInfo and flipHideInfo rotate between
 * the front card and its info face. The handlers read mPop when clicked, so they act on whichever
 * pop was bound last.
 */
package br.com.mivivia.mivivia.activity.feed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.activity.HiddenWebViewClientListener;
import br.com.mivivia.mivivia.model.Pop;
import br.com.mivivia.mivivia.util.AppUtil;
import br.com.mivivia.mivivia.util.PopServiceUtil;

import com.facebook.appevents.AppEventsLogger;
import com.parse.ParseConfig;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Locale;

public class PopController {
    /**
     * Chooses how the download handler opens the pop URL. When true, it loads the URL in the feed
     * activity's web view and reacts through HiddenWebViewClientListener callbacks. When false, it
     * fires an ACTION_VIEW intent.
     */
    private static boolean USE_HIDDEN_WEBVIEW = false;
    /**
     * Passed together with the expected package to setExpectedPackageAndCallback. The web view
     * client uses it to decide when the app redirect has timed out.
     */
    private static int APP_REDIRECT_TIMEOUT = 10000;
    /**
     * Kept so that flipHideInfo, which only receives a holder, can re-run setListeners with the
     * same adapter.
     */
    RecyclerView.Adapter<PopAdapter.ViewHolder> mAdapter;
    /**
     * Read by every listener and flip method when they run, not when they are installed.
     */
    private Pop mPop;
    private int mType;
    private int mIndex;

    /**
     * Must run on the main thread, because it touches views and may start a CountDownTimer. Every
     * visibility, alpha, rotation and enabled flag is set explicitly here because the holder may
     * be recycled from another pop that was in a different state.
     */
    public void bindPopToView(final PopAdapter.ViewHolder aPopViewHolder, Pop aPop, int aType, int index, final RecyclerView.Adapter<PopAdapter.ViewHolder> aAdapter){
        mPop = aPop;
        mType = aType;
        mAdapter = aAdapter;
        mIndex = index;

        // An UNKNOWN status always triggers a check. A NOT_INSTALLED status is rechecked only when
        // the pop's status is INSTALLED, so the open/download label below can pick up a fresh
        // install.
        if (aPop.isAppPackageInstalled() == Pop.PACKAGE_STATUS.UNKNOWN){
            AppUtil.checkAndSetPopPackageInstalled(aPop, aPopViewHolder.context, true);
        }
        else{
            if (aPop.isAppPackageInstalled() == Pop.PACKAGE_STATUS.NOT_INSTALLED){
                //double check in case they just installed it
                if (aPop.getStatus().equals("INSTALLED")){
                    AppUtil.checkAndSetPopPackageInstalled(aPop, aPopViewHolder.context, false);
                }
            }
        }

        // Bottom info buttons start disabled and hidden. Only the EXPIRED, FINISHED, FAILED and
        // waiting branches below turn the info button back on.
        aPopViewHolder.mBottomPopInfoButton.setEnabled(false);
        aPopViewHolder.mBottomPopInfoCloseButton.setEnabled(false);
        aPopViewHolder.mBottomPopInfoButton.setVisibility(View.INVISIBLE);

        // The bottom-info handlers fade this section to 0, so a reused holder must be restored to
        // fully opaque.
        aPopViewHolder.mBottomSectionFront.setAlpha(1);

        // The payout is formatted with Brazilian currency rules, which use a comma as the decimal
        // separator. The same string feeds the win line, the value label and the finished texts.
        Locale brLocale = new Locale("pt", "BR");

        aPopViewHolder.textView.setText(aPop.getTitle());

        //Now I set the pop description.
        String value = NumberFormat.getCurrencyInstance(brLocale).format(aPop.getPayout());

        String textToShow = aPopViewHolder.context.getString(R.string.pop_win_substring, value);

        aPopViewHolder.winDescriptionView.setText(textToShow);
        aPopViewHolder.popDescription.setText(aPop.getDesc());
        aPopViewHolder.popValue.setText(value);

        // Clears rotation left over from flipShowInfo or flipHideInfo, so both faces start
        // unrotated before the alpha choice below.
        aPopViewHolder.fullCardLayout.setRotationY(0);
        aPopViewHolder.mInfoLayoutFull.setRotationY(0);

        aPopViewHolder.fullCardLayout.setAlpha(1);

        //If a pop is at status Created, Clicked, Expired or Rejected it must not paint the
        // lines or circles
        switch (aPop.getStatus()){
            // These statuses grey both lines and clear both circle tags. Invalidating makes the
            // circles redraw with the new tag. Statuses not listed in this switch, such as
            // INSTALLED_USED and FAILED, keep whatever line colours and tags the holder already
            // had.
            case "CLICKED":
            case "CREATED":
            case "REJECTED":
            case "EXPIRED":
                aPopViewHolder.rightLine.setBackgroundColor(aPopViewHolder.context.getResources().getColor(R.color.gray_line_color));
                aPopViewHolder.leftLine.setBackgroundColor(aPopViewHolder.context.getResources().getColor(R.color.gray_line_color));
                aPopViewHolder.useCircle.setTag(null);
                aPopViewHolder.winCircle.setTag(null);
                aPopViewHolder.useCircle.invalidate();
                aPopViewHolder.winCircle.invalidate();
                break;
            // INSTALLED paints only the left line blue and fills the first circle. For example, a
            // pop that was CLICKED becomes INSTALLED, and its next bind lands here.
            case "INSTALLED":
                aPopViewHolder.rightLine.setBackgroundColor(aPopViewHolder.context.getResources().getColor(R.color.gray_line_color));
                aPopViewHolder.leftLine.setBackgroundColor(aPopViewHolder.context.getResources().getColor(R.color.blue_line_color));
                aPopViewHolder.useCircle.setTag("fill");
                aPopViewHolder.winCircle.setTag(null);
                aPopViewHolder.useCircle.invalidate();
                aPopViewHolder.winCircle.invalidate();
                break;
            // FINISHED fills both circles but greys both lines.
            case "FINISHED":
                aPopViewHolder.rightLine.setBackgroundColor(aPopViewHolder.context.getResources().getColor(R.color.gray_line_color));
                aPopViewHolder.leftLine.setBackgroundColor(aPopViewHolder.context.getResources().getColor(R.color.gray_line_color));
                aPopViewHolder.useCircle.setTag("fill");
                aPopViewHolder.winCircle.setTag("fill");
                aPopViewHolder.useCircle.invalidate();
                aPopViewHolder.winCircle.invalidate();
                break;
        }

        switch (aPop.getStatus()){
            // These terminal statuses collapse the top area and the info face, then show the
            // expired section with a status label. The nested switch below picks the label and
            // bottom text.
            case "EXPIRED":
            case "REJECTED":
            case "FINISHED":
                aPopViewHolder.statusLinearLayout.setVisibility(View.INVISIBLE);
                aPopViewHolder.statusLabelsLinearLayout.setVisibility(View.INVISIBLE);
                aPopViewHolder.rejectButton.setVisibility(View.INVISIBLE);
                aPopViewHolder.downloadButton.setVisibility(View.VISIBLE);
                aPopViewHolder.popCardTopLayout.setVisibility(View.GONE);
                aPopViewHolder.mInfoLayoutFull.setVisibility(View.GONE);

                aPopViewHolder.expiredSection.setVisibility(View.VISIBLE);
                aPopViewHolder.popDescription.setVisibility(View.VISIBLE);

                aPopViewHolder.expiredSplitLine.setVisibility(View.VISIBLE);
                aPopViewHolder.mFinishedSection.setVisibility(View.INVISIBLE);

                aPopViewHolder.mWaitSection.setVisibility(View.GONE);

                switch (aPop.getStatus()){
                    case "EXPIRED":
                        // Only EXPIRED and FINISHED enable the bottom info button in this branch;
                        // REJECTED leaves it disabled from the reset above.
                        aPopViewHolder.mBottomInfoText.setText(R.string.pop_expired_info);
                        aPopViewHolder.mBottomPopInfoButton.setEnabled(true);
                        aPopViewHolder.mBottomPopInfoButton.setVisibility(View.VISIBLE);
                        aPopViewHolder.expiredLabel.setText(aPopViewHolder.context.getString(R.string.expired));
                        break;
                    case "REJECTED":
                        aPopViewHolder.expiredLabel.setText(aPopViewHolder.context.getString(R.string.rejected));
                        break;
                    case "FINISHED":
                        // FINISHED swaps the download button for the finished section and reuses
                        // the formatted payout in both the bottom text and the reward line.
                        aPopViewHolder.mBottomInfoText.setText(aPopViewHolder.context.getString(R.string.pop_finished_indo, value));
                        aPopViewHolder.mBottomPopInfoButton.setEnabled(true);
                        aPopViewHolder.mBottomPopInfoButton.setVisibility(View.VISIBLE);

                        aPopViewHolder.expiredLabel.setText(aPopViewHolder.context.getString(R.string.finished));
                        aPopViewHolder.downloadButton.setVisibility(View.INVISIBLE);
                        aPopViewHolder.mFinishedSection.setVisibility(View.VISIBLE);
                        //Now I set the FinishedSection Description
                        String rewardText = aPopViewHolder.context.getString(R.string.reward, value);
                        aPopViewHolder.mFinishedRewardText.setText(rewardText);
                        break;
                    default:
                        aPopViewHolder.expiredLabel.setText(aPopViewHolder.context.getString(R.string.expired));
                        break;
                }
                break;
            // FAILED shows the grey wait section as clickable. Its click listener is attached in
            // setListeners only while the status is FAILED.
            case "FAILED":
                aPopViewHolder.statusLinearLayout.setVisibility(View.INVISIBLE);
                aPopViewHolder.statusLabelsLinearLayout.setVisibility(View.INVISIBLE);
                aPopViewHolder.rejectButton.setVisibility(View.INVISIBLE);
                aPopViewHolder.downloadButton.setVisibility(View.INVISIBLE);
                aPopViewHolder.popCardTopLayout.setVisibility(View.GONE);
                aPopViewHolder.mInfoLayoutFull.setVisibility(View.GONE);

                aPopViewHolder.expiredSection.setVisibility(View.VISIBLE);
                aPopViewHolder.popDescription.setVisibility(View.GONE);

                aPopViewHolder.expiredSplitLine.setVisibility(View.INVISIBLE);
                aPopViewHolder.mFinishedSection.setVisibility(View.INVISIBLE);

                aPopViewHolder.mWaitSection.setVisibility(View.VISIBLE);
                aPopViewHolder.mWaitSection.setClickable(true);
                aPopViewHolder.mWaitShortText.setText(R.string.pop_failed);
                aPopViewHolder.mWaitSection.setBackgroundResource(R.color.gray_pop_failed);

                aPopViewHolder.expiredLabel.setText(R.string.failed);

                aPopViewHolder.mBottomInfoText.setText(R.string.pop_failed_info);

                aPopViewHolder.mBottomPopInfoButton.setEnabled(true);
                aPopViewHolder.mBottomPopInfoButton.setVisibility(View.VISIBLE);

                break;
            case "INSTALLED":
            case "INSTALLED_USED":

                // An installed pop that has already been opened shows the yellow, non-clickable
                // waiting strip instead of the normal card.
                if (aPop.isAlreadyOpened()){
                    aPopViewHolder.statusLinearLayout.setVisibility(View.INVISIBLE);
                    aPopViewHolder.statusLabelsLinearLayout.setVisibility(View.INVISIBLE);
                    aPopViewHolder.rejectButton.setVisibility(View.INVISIBLE);
                    aPopViewHolder.downloadButton.setVisibility(View.INVISIBLE);
                    aPopViewHolder.popCardTopLayout.setVisibility(View.GONE);
                    aPopViewHolder.mInfoLayoutFull.setVisibility(View.GONE);

                    aPopViewHolder.expiredSection.setVisibility(View.VISIBLE);
                    aPopViewHolder.popDescription.setVisibility(View.GONE);

                    aPopViewHolder.expiredSplitLine.setVisibility(View.INVISIBLE);
                    aPopViewHolder.mFinishedSection.setVisibility(View.INVISIBLE);

                    aPopViewHolder.mWaitSection.setVisibility(View.VISIBLE);
                    aPopViewHolder.mWaitShortText.setText(R.string.pop_wait);
                    aPopViewHolder.mWaitSection.setBackgroundResource(R.color.yellow_dialog);
                    aPopViewHolder.mWaitSection.setClickable(false);

                    aPopViewHolder.expiredLabel.setText(R.string.waiting);

                    aPopViewHolder.mBottomInfoText.setText(R.string.pop_wait_info);

                    aPopViewHolder.mBottomPopInfoButton.setEnabled(true);
                    aPopViewHolder.mBottomPopInfoButton.setVisibility(View.VISIBLE);

                }
                else{
                    // An installed pop that has not been opened yet keeps the full card, hides the
                    // reject button and the countdown, and leaves download enabled so the user can
                    // open the app.
                    aPopViewHolder.rejectButton.setVisibility(View.INVISIBLE);
                    aPopViewHolder.downloadButton.setVisibility(View.VISIBLE);

                    aPopViewHolder.statusLinearLayout.setVisibility(View.VISIBLE);
                    aPopViewHolder.statusLabelsLinearLayout.setVisibility(View.VISIBLE);
                    aPopViewHolder.popCardTopLayout.setVisibility(View.VISIBLE);
                    aPopViewHolder.mInfoLayoutFull.setVisibility(View.VISIBLE);
                    aPopViewHolder.expiredSplitLine.setVisibility(View.INVISIBLE);

                    aPopViewHolder.expiredSection.setVisibility(View.INVISIBLE);
                    aPopViewHolder.popDescription.setVisibility(View.VISIBLE);
                    aPopViewHolder.countdownSection.setVisibility(View.INVISIBLE);
                    aPopViewHolder.mFinishedSection.setVisibility(View.INVISIBLE);
                    aPopViewHolder.mWaitSection.setVisibility(View.GONE);
                }

                break;
            // CLICKED matches CREATED except that the countdown stays hidden, because the click
            // cancelled the timer.
            case "CLICKED":
                aPopViewHolder.statusLinearLayout.setVisibility(View.VISIBLE);
                aPopViewHolder.statusLabelsLinearLayout.setVisibility(View.VISIBLE);
                aPopViewHolder.rejectButton.setVisibility(View.VISIBLE);
                aPopViewHolder.downloadButton.setVisibility(View.VISIBLE);
                aPopViewHolder.popCardTopLayout.setVisibility(View.VISIBLE);
                aPopViewHolder.mInfoLayoutFull.setVisibility(View.VISIBLE);
                aPopViewHolder.expiredSplitLine.setVisibility(View.INVISIBLE);

                aPopViewHolder.expiredSection.setVisibility(View.INVISIBLE);
                aPopViewHolder.popDescription.setVisibility(View.VISIBLE);
                aPopViewHolder.countdownSection.setVisibility(View.INVISIBLE);
                aPopViewHolder.mFinishedSection.setVisibility(View.INVISIBLE);
                aPopViewHolder.mWaitSection.setVisibility(View.GONE);

                break;
            case "CREATED":
                aPopViewHolder.statusLinearLayout.setVisibility(View.VISIBLE);
                aPopViewHolder.statusLabelsLinearLayout.setVisibility(View.VISIBLE);
                aPopViewHolder.rejectButton.setVisibility(View.VISIBLE);
                aPopViewHolder.downloadButton.setVisibility(View.VISIBLE);
                aPopViewHolder.popCardTopLayout.setVisibility(View.VISIBLE);
                aPopViewHolder.mInfoLayoutFull.setVisibility(View.VISIBLE);
                aPopViewHolder.expiredSplitLine.setVisibility(View.INVISIBLE);

                aPopViewHolder.expiredSection.setVisibility(View.INVISIBLE);
                aPopViewHolder.popDescription.setVisibility(View.VISIBLE);
                // Only CREATED shows the countdown, which setListeners fills in every second.
                aPopViewHolder.countdownSection.setVisibility(View.VISIBLE);
                aPopViewHolder.mFinishedSection.setVisibility(View.INVISIBLE);
                aPopViewHolder.mWaitSection.setVisibility(View.GONE);

                break;
            default:
                //in case there is a pop not well seen
                aPopViewHolder.statusLinearLayout.setVisibility(View.VISIBLE);
                aPopViewHolder.statusLabelsLinearLayout.setVisibility(View.VISIBLE);
                aPopViewHolder.rejectButton.setVisibility(View.VISIBLE);
                aPopViewHolder.downloadButton.setVisibility(View.VISIBLE);
                aPopViewHolder.popCardTopLayout.setVisibility(View.VISIBLE);
                aPopViewHolder.mInfoLayoutFull.setVisibility(View.VISIBLE);
                aPopViewHolder.expiredSplitLine.setVisibility(View.INVISIBLE);

                aPopViewHolder.expiredSection.setVisibility(View.INVISIBLE);
                aPopViewHolder.popDescription.setVisibility(View.VISIBLE);
                aPopViewHolder.countdownSection.setVisibility(View.INVISIBLE);
                aPopViewHolder.mFinishedSection.setVisibility(View.INVISIBLE);
                aPopViewHolder.mWaitSection.setVisibility(View.GONE);
                break;
        }

        //Check the application Installation status
        switch (aPop.isAppPackageInstalled()) {
            // The label reflects the status after the checks at the top of this method. The
            // download handler uses the same status to decide between launching the app and
            // following the link.
            case INSTALLED:
                aPopViewHolder.downloadButton.setText(aPopViewHolder.context.getString(R.string.open_button));
                break;
            case NOT_INSTALLED:
            case UNKNOWN:
                aPopViewHolder.downloadButton.setText(aPopViewHolder.context.getString(R.string.download_button));
                break;
        }

        // Stops a timer left by a previous bind of this holder, so it cannot tick or expire a
        // different pop. setListeners may start a new one.
        if (aPopViewHolder.mCountDownTimer != null){
            aPopViewHolder.mCountDownTimer.cancel();
        }

        // The image loads asynchronously. The placeholder shows meanwhile, and the error drawable
        // shows if the load fails.
        Picasso.with(aPopViewHolder.context).load(aPop.getUrlImg()).
                placeholder(R.drawable.placeholder).
                error(R.drawable.errormessage).
                into(aPopViewHolder.imageView);

        //Now I check if this card must start the card flipped or not
        if (aPop.getStatus().equals("CREATED") && mPop.startFlipped){
            // the statement above is true if the card was just created and needs to start flipped
            aPopViewHolder.downloadButton.setEnabled(false);
            aPopViewHolder.rejectButton.setEnabled(false);

            // A card that starts flipped shows the wide close button instead of the X. Only the
            // close path through flipHideInfo clears startFlipped and grants a new expiry.
            aPopViewHolder.mFullPopInfoCloseButton.setVisibility(View.VISIBLE);
            aPopViewHolder.mFullPopInfoCloseXButton.setVisibility(View.INVISIBLE);
            aPopViewHolder.mFullPopInfoCloseButton.setEnabled(true);
            aPopViewHolder.mFullPopInfoButton.setEnabled(false);

            // The front is hidden and the info face shown without animation; the rotations were
            // already reset to 0 above.
            aPopViewHolder.fullCardLayout.setAlpha(0);
            aPopViewHolder.mInfoLayoutFull.setAlpha(1);
        }
        else {
            // A normal bind enables the action buttons and the info button, and shows the front
            // face.
            aPopViewHolder.downloadButton.setEnabled(true);
            aPopViewHolder.rejectButton.setEnabled(true);

            aPopViewHolder.mFullPopInfoCloseButton.setEnabled(false);
            aPopViewHolder.mFullPopInfoCloseXButton.setClickable(true);
            aPopViewHolder.mFullPopInfoCloseButton.setVisibility(View.INVISIBLE);
            aPopViewHolder.mFullPopInfoCloseXButton.setVisibility(View.VISIBLE);
            aPopViewHolder.mFullPopInfoButton.setEnabled(true);

            aPopViewHolder.fullCardLayout.setAlpha(1);
            aPopViewHolder.mInfoLayoutFull.setAlpha(0);
        }

        // Runs last because it reads the status and startFlipped set above, and may call expirePop
        // immediately, which changes the status and refreshes the item.
        setListeners(aPopViewHolder, aAdapter);
    }

    /**
     * Installs every listener for the bound holder. The download and reject buttons carry the
     * adapter in their tag, which their handlers read back. It is called again from flipHideInfo
     * after a flipped pop gets a new expiry.
     */
    private void setListeners(final PopAdapter.ViewHolder aPopViewHolder, final RecyclerView.Adapter<PopAdapter.ViewHolder> aAdapter){
        //If the pop was just created it will have a timeToExpire tag and I will set the listener
        // for expiration
        if (mPop.getStatus().equals("CREATED") && !mPop.startFlipped){
            // The timer runs only for CREATED pops that are not showing the info face first.
            // Flipped pops get their deadline when the info face is closed.
            long now = System.currentTimeMillis();
            long expires = mPop.getTimeToExpire();
            if (expires > now){
                // For example, if the pop expires 90,000 ms from now, the timer runs 90,000 ms and
                // ticks about once per second.
                long countDown = expires - now;
                // The timer is stored on the holder so the next bind or a download click can
                // cancel it.
                aPopViewHolder.mCountDownTimer = new CountDownTimer(countDown, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Converts the remaining time to m:ss. For example, 125,500 ms gives 125
                        // seconds, which is 2 minutes and 5 seconds, shown as 2:05.
                        int seconds = (int) (millisUntilFinished / 1000);
                        int minutes = seconds / 60;
                        seconds = seconds % 60;
                        aPopViewHolder.countdownText.setText(String.format("%d:%02d", minutes, seconds));
                    }

                    @Override
                    public void onFinish() {
                        // Natural expiry hides the countdown and logs the expired event.
                        aPopViewHolder.countdownSection.setVisibility(View.INVISIBLE);
                        expirePop(aPopViewHolder, aAdapter, true);
                    }
                }.start();
            }
            else{
                // A deadline already in the past expires the pop at once without logging, for
                // example when a stale CREATED pop is rebound.
                aPopViewHolder.countdownSection.setVisibility(View.INVISIBLE);
                expirePop(aPopViewHolder, aAdapter, false);
            }
        }

        aPopViewHolder.downloadButton.setTag(aAdapter);
        aPopViewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stays true unless a launch intent for the package is found and started.
                boolean goToLink = true;
                //If the Application is already installed I open it directly
                if (mPop.isAppPackageInstalled() == Pop.PACKAGE_STATUS.INSTALLED) {
                    // getLaunchIntentForPackage returns null when the package has no launchable
                    // activity. In that case the handler falls through to opening the link.
                    Intent intent = aPopViewHolder.context.getPackageManager().getLaunchIntentForPackage(mPop.getAndroidPackage());
                    if (intent != null) {
                        // If an Intent is returned, then the app is installed
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The new-task flag lets startActivity work even when the holder's context
                        // is not an Activity.
                        aPopViewHolder.context.startActivity(intent);
                        goToLink = false;
                    }
                }

                if(goToLink) {
                    //open the link on the browser to download app, buy it ...
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The same URL is used for the ACTION_VIEW intent and for the hidden web view.
                    i.setData(Uri.parse(mPop.getUrlApp()));

                    //If the pop CTA  is clicked and is in status created, the pop must go to status
                    // clicked.
                    if (mPop.getStatus().equalsIgnoreCase("CREATED")) {
                        // Only a CREATED pop moves to CLICKED. Its countdown is hidden and
                        // cancelled first so onFinish cannot expire it after the click.
                        aPopViewHolder.countdownSection.setVisibility(View.INVISIBLE);

                        if (aPopViewHolder.mCountDownTimer != null) {
                            aPopViewHolder.mCountDownTimer.cancel();
                        }

                        // Analytics failures are swallowed, so the status change and navigation
                        // still happen.
                        try {
                            AppEventsLogger.newLogger(aPopViewHolder.context).logEvent("EVENT_NAME_POP_CLICKED");
                        } catch (Exception e) {
                        }
                        // The status is sent to the service before the local copy changes. The
                        // refresh then redraws the card using the CLICKED layout.
                        PopServiceUtil.updatePopStatus(mPop.getPopParseObject(), "CLICKED", true);
                        mPop.setStatus("CLICKED");

                        //Now I will refresh this view. So the lines paint properly
                        RecyclerView.Adapter<PopAdapter.ViewHolder> adapter = (RecyclerView.Adapter<PopAdapter.ViewHolder>) v.getTag();
                        if (adapter != null) {
                            ((PopAdapter) adapter).refreshItemOrAll(aPopViewHolder.getAdapterPosition());
                        }
                    }

                    // Assumes the adapter passed to bindPopToView is a PopAdapter; any other
                    // adapter type makes this cast throw.
                    final PopAdapter pa = (PopAdapter) aAdapter;

                    if (USE_HIDDEN_WEBVIEW) {
                        // The callback must be registered with the expected package before the URL
                        // loads, so the client can tell a redirect to that package from an error
                        // or a timeout.
                        pa.feedActivity.mWebViewClient.setExpectedPackageAndCallback(mPop.getAndroidPackage(), APP_REDIRECT_TIMEOUT, new HiddenWebViewClientListener() {

                            @Override
                            public void error(int code) {
                                pa.feedActivity.setProgressBarVisibility(View.INVISIBLE);
                                // Connection, timeout and host-lookup errors only show a
                                // retry-style toast and leave the pop as it is. Any other error
                                // code is treated as an expired offer and expires the pop.
                                switch (code) {
                                    case WebViewClient.ERROR_CONNECT:
                                    case WebViewClient.ERROR_TIMEOUT:
                                    case WebViewClient.ERROR_HOST_LOOKUP:
                                        failedDownloadPopToast(aPopViewHolder.context, R.string.pop_download_failed);

                                        break;
                                    default:

                                        failedDownloadPopToast(aPopViewHolder.context, R.string.pop_download_Expired);
                                        expirePop(aPopViewHolder, aAdapter, true);
                                        break;
                                }
                            }

                            @Override
                            public void invalidPackage() {
                                // A redirect to a different package expires the pop and clears the
                                // progress bar.
                                failedDownloadPopToast(aPopViewHolder.context, R.string.pop_download_Expired);
                                expirePop(aPopViewHolder, aAdapter, true);
                                pa.feedActivity.setProgressBarVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void success() {
                                pa.feedActivity.setProgressBarVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void appRedirectTimedOut() {
                                // No redirect within APP_REDIRECT_TIMEOUT is handled the same way
                                // as an invalid package.
                                failedDownloadPopToast(aPopViewHolder.context, R.string.pop_download_Expired);
                                expirePop(aPopViewHolder, aAdapter, true);
                                pa.feedActivity.setProgressBarVisibility(View.INVISIBLE);
                            }
                        });

                        // The progress bar stays visible until one of the four callbacks hides it.
                        pa.feedActivity.setProgressBarVisibility(View.VISIBLE);

                        pa.feedActivity.mWebView.loadUrl(mPop.getUrlApp());
                    } else {
                        // Without the hidden web view, the link is simply handed to whatever
                        // activity handles ACTION_VIEW for it.
                        aPopViewHolder.context.startActivity(i);
                    }
                }
            }
        });

        aPopViewHolder.rejectButton.setTag(aAdapter);
        aPopViewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejection always sets the local status and refreshes. The service update is
                // skipped when there is no parse object.
                if (mPop.getPopParseObject() != null) {
                    PopServiceUtil.updatePopStatus(mPop.getPopParseObject(), "REJECTED", true);
                }
                try {
                    AppEventsLogger.newLogger(aPopViewHolder.context).logEvent("EVENT_NAME_POP_REJECTED");
                } catch (Exception e) {
                }
                mPop.setStatus("REJECTED");

                //Now I will refresh this view. So the lines paint properly
                RecyclerView.Adapter<PopAdapter.ViewHolder> adapter = (RecyclerView.Adapter<PopAdapter.ViewHolder>) v.getTag();
                if (adapter != null) {
                    ((PopAdapter) adapter).refreshItemOrAll(aPopViewHolder.getAdapterPosition());
                }
            }
        });

        //Now check if the pop is in state failed.
        //If yes then I will add an ClickListener to show the message to user.
        if (mPop.getStatus().equals("FAILED")) {
            // Only FAILED cards get this listener. Tapping the grey strip reveals the bottom info
            // text the same way the info button does.
            aPopViewHolder.mWaitSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fades the bottom front from opaque to transparent over 300 ms, uncovering
                    // the info text underneath.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(aPopViewHolder.mBottomSectionFront, "alpha", 1f, 0f);
                    animation.setDuration(300);
                    animation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Buttons are swapped only when the fade ends. Until then a second tap
                            // restarts the fade, while the close button stays disabled.
                            aPopViewHolder.mWaitSection.setClickable(false);
                            aPopViewHolder.mBottomPopInfoButton.setEnabled(false);
                            aPopViewHolder.mBottomPopInfoButton.setVisibility(View.INVISIBLE);
                            aPopViewHolder.mBottomPopInfoCloseButton.setEnabled(true);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animation.start();
                }
            });
        }

        // The info button and both close buttons only flip. Which of them is enabled was decided
        // by bindPopToView or by the last flip.
        aPopViewHolder.mFullPopInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipShowInfo(aPopViewHolder);
            }
        });

        aPopViewHolder.mFullPopInfoCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipHideInfo(aPopViewHolder);
            }
        });

        aPopViewHolder.mFullPopInfoCloseXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipHideInfo(aPopViewHolder);
            }
        });

        // Performs the same fade-out and button swap as the FAILED strip listener.
        aPopViewHolder.mBottomPopInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjectAnimator animation = ObjectAnimator.ofFloat(aPopViewHolder.mBottomSectionFront, "alpha", 1f, 0f);
                animation.setDuration(300);
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        aPopViewHolder.mWaitSection.setClickable(false);
                        aPopViewHolder.mBottomPopInfoButton.setEnabled(false);
                        aPopViewHolder.mBottomPopInfoButton.setVisibility(View.INVISIBLE);
                        aPopViewHolder.mBottomPopInfoCloseButton.setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animation.start();
            }
        });

        aPopViewHolder.mBottomPopInfoCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fades the bottom front back in. Unlike the fade-out, the button state is
                // restored before the animation starts.
                ObjectAnimator animation = ObjectAnimator.ofFloat(aPopViewHolder.mBottomSectionFront, "alpha", 0f, 1f);
                animation.setDuration(300);
                aPopViewHolder.mWaitSection.setClickable(true);
                aPopViewHolder.mBottomPopInfoButton.setEnabled(true);
                aPopViewHolder.mBottomPopInfoButton.setVisibility(View.VISIBLE);
                aPopViewHolder.mBottomPopInfoCloseButton.setEnabled(false);
                animation.start();
            }
        });
    }


    /**
     * Flips from the front to the info face. The front turns 0 to -180 degrees while the info face
     * turns 180 to 0, both linear over 300 ms. Their alphas swap in 1 ms at the 150 ms midpoint,
     * when both faces are edge-on, so only one face is ever seen.
     */
    public void flipShowInfo(final PopAdapter.ViewHolder vh){
        // Sets the starting alphas explicitly so the flip looks right even if an earlier flip was
        // interrupted.
        vh.mInfoLayoutFull.setAlpha(0);
        vh.fullCardLayout.setAlpha(1);

        vh.fullCardLayout.setVisibility(View.VISIBLE);
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(vh.fullCardLayout, "rotationY", 0f, -180f);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(vh.mInfoLayoutFull, "rotationY", 180f, 0f);
        ObjectAnimator oa3 = ObjectAnimator.ofFloat(vh.fullCardLayout, "alpha", 1f, 0f);
        ObjectAnimator oa4 = ObjectAnimator.ofFloat(vh.mInfoLayoutFull, "alpha", 0f, 1f);

        oa1.setDuration(300);
        oa2.setDuration(300);

        // Delayed to the midpoint of the 300 ms rotation. A 1 ms duration makes the swap
        // effectively instant.
        oa3.setStartDelay(150); //Start at 150ms
        oa3.setDuration(1);
        oa4.setStartDelay(150);
        oa4.setDuration(1);

        oa1.setInterpolator(new LinearInterpolator());
        oa2.setInterpolator(new LinearInterpolator());

        ObjectAnimator [] objectAnimators = {oa1, oa2, oa3, oa4};

        //Now set all Objects together in a set
        AnimatorSet animSetXY = new AnimatorSet();

        // playTogether starts all four animators at the same moment; the start delays alone set
        // the 150 ms offset.
        animSetXY.playTogether(objectAnimators);

        //Buttons cant be clickable yet.
        vh.downloadButton.setEnabled(false);
        // The front buttons stay disabled while the info face is up. Only the close buttons are
        // active.
        vh.rejectButton.setEnabled(false);

        vh.mFullPopInfoCloseButton.setEnabled(true);
        vh.mFullPopInfoCloseXButton.setClickable(true);
        vh.mFullPopInfoButton.setEnabled(false);

        animSetXY.start();
    }

    /**
     * Reverses flipShowInfo. The front continues from -180 to -360 degrees, which looks the same
     * as 0, while the info face turns from 0 to -180. The alphas swap again at the 150 ms
     * midpoint.
     */
    public void flipHideInfo(final PopAdapter.ViewHolder vh){
        vh.mInfoLayoutFull.setAlpha(1);
        vh.mInfoLayoutFull.setVisibility(View.VISIBLE);
        vh.fullCardLayout.setAlpha(0);

        ObjectAnimator oa1 = ObjectAnimator.ofFloat(vh.fullCardLayout, "rotationY", -180f, -360f);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(vh.mInfoLayoutFull, "rotationY", 0f, -180f );
        ObjectAnimator oa3 = ObjectAnimator.ofFloat(vh.fullCardLayout, "alpha", 0f, 1f);
        ObjectAnimator oa4 = ObjectAnimator.ofFloat(vh.mInfoLayoutFull, "alpha", 1f, 0f);

        oa1.setDuration(300);
        oa2.setDuration(300);

        oa3.setStartDelay(150);
        oa3.setDuration(1);
        oa4.setStartDelay(150);
        oa4.setDuration(1);

        //Buttons should be clickable again.
        vh.downloadButton.setEnabled(true);
        // Re-enabled immediately, while the animation is still running.
        vh.rejectButton.setEnabled(true);

        vh.mFullPopInfoCloseButton.setEnabled(false);
        vh.mFullPopInfoCloseXButton.setClickable(false);
        vh.mFullPopInfoButton.setEnabled(true);

        oa1.setInterpolator(new LinearInterpolator());
        oa2.setInterpolator(new LinearInterpolator());

        ObjectAnimator [] objectAnimators = {oa1, oa2, oa3, oa4};

        //Now set all Objects together in a set
        AnimatorSet animSetXY = new AnimatorSet();

        animSetXY.playTogether(objectAnimators);

        animSetXY.start();

        // A card that started flipped gets its expiry only now, when the user closes the info
        // face. startFlipped is cleared first so that setListeners starts the countdown.
        if (mPop.startFlipped){
            //This pop has just been opened and needs a new expiration date
            mPop.startFlipped = false;
            // The config value is in seconds. For example, 600 gives 600,000 ms, while a value of
            // 0 falls back to 300,000 ms, which is five minutes.
            long extraTime = (ParseConfig.getCurrentConfig().getInt("expirationTimeInSeconds"))*1000;
            if (extraTime == 0){
                extraTime = 300000;
            }
            long timeNow = System.currentTimeMillis() + extraTime;
            // The deadline is written to the parse object under time_to_expire and mirrored
            // locally, because the countdown in setListeners reads getTimeToExpire.
            mPop.getPopParseObject().put("time_to_expire", timeNow);
            mPop.setTimeToExpire(timeNow);
            // Re-running setListeners starts the countdown and re-installs every click handler on
            // this holder, using the adapter saved in mAdapter.
            setListeners(vh, mAdapter);
        }
    }

    /**
     * Marks the current pop EXPIRED once. If there is a parse object whose status already contains
     * EXPIRED, nothing is sent, logged or refreshed. If there is no parse object, the local status
     * is still set and the item refreshed. The event is logged only when logEvent is true and an
     * update happened.
     */
    private void expirePop(PopAdapter.ViewHolder aPopViewHolder, RecyclerView.Adapter<PopAdapter.ViewHolder> aAdapter, boolean logEvent){
        boolean popUpdate = true;
        if (mPop.getPopParseObject() != null){
            // contains, rather than equals, matches any status string that includes EXPIRED.
            if (!mPop.getStatus().contains("EXPIRED")) {
                PopServiceUtil.updatePopStatus(mPop.getPopParseObject(), "EXPIRED", true);
            }
            else{
                popUpdate = false;
            }
        }
        if (logEvent && popUpdate) {
            try {
                AppEventsLogger.newLogger(aPopViewHolder.context).logEvent("EVENT_NAME_POP_EXPIRED");
            } catch (Exception e) {
            }
        }

        if (popUpdate){
            // The local status changes before the refresh so that the rebind takes the EXPIRED
            // layout.
            mPop.setStatus("EXPIRED");
            ((PopAdapter)aAdapter).refreshItemOrAll(aPopViewHolder.getAdapterPosition());
        }
    }

    /**
     * Shows a short toast centred on screen with the given string resource.
     */
    private void failedDownloadPopToast(Context aContext, int msgId){
        Toast toast = Toast.makeText(aContext, aContext.getString(msgId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Restyles the default toast view: it gets the app's background drawable, and its standard
        // message TextView is made transparent with white text.
        View view = toast.getView();
        view.setBackgroundResource(R.drawable.toast_drawable);
        TextView text = (TextView) view.findViewById(android.R.id.message);
        text.setBackgroundColor(Color.TRANSPARENT);
        text.setTextColor(aContext.getResources().getColor(R.color.white_text_color));
        toast.show();
    }


}
