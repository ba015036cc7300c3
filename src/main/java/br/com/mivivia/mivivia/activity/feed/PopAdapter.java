/*
 * Feeds a RecyclerView with a list of Pop cards, showing ordinary pops with the full card layout
 * and a pop flagged as anchorPop with a separate coin-swipe card. getItemViewType maps each pop to
 * type 0 or 1, onCreateViewHolder inflates the matching layout, and the ViewHolder looks up card
 * widgets only for type 0. Binding a type-0 card is handed to that holder's own PopController. The
 * list is shared with the caller, and refreshItemOrAll inserts one anchor card at the top once no
 * pop has status CREATED, recording that in includeAnchor.
 */
package br.com.mivivia.mivivia.activity.feed;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.mivivia.mivivia.R;
import br.com.mivivia.mivivia.model.Pop;

import java.util.List;

public class PopAdapter extends RecyclerView.Adapter<PopAdapter.ViewHolder>
{
    /**
     * Set once the anchor card has been inserted and never cleared here, so after that
     * refreshItemOrAll only redraws single items and never adds a second anchor.
     */
    public boolean includeAnchor = false;

    /**
     * The constructor stores the caller's list reference without copying it, so pops the caller
     * adds show up after a notify call; refreshItemOrAll also inserts into this same list.
     */
    private List<Pop> pops;

    public FeedActivity feedActivity;

    public PopAdapter(List<Pop> pops, FeedActivity feedActivity)
    {
        this.pops = pops;
        this.feedActivity = feedActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View v;

        // Type 0 comes from getItemViewType for ordinary pops; any other value, which
        // getItemViewType produces only as 1 for anchor pops, gets the coin-swipe layout.
        if(viewType == 0)
        {
            // Pop card View
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.pop_recharge, viewGroup, false);
        }
        else
        {
            // Coin Swipe card View
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.pop_coin_swipe, viewGroup, false);
        }

        // The view type is passed on so the holder knows whether to look up the card widgets.
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // Anchor cards are left unbound because their holder fields are all null; only type 0
        // reaches the controller.
        if(viewHolder.getItemViewType() == 0)
        {
            // The adapter is stored as the image view's tag, so code holding only that view can
            // reach the adapter through getTag.
            viewHolder.imageView.setTag(this);

            // The controller receives the holder, the pop at this position, the position and this
            // adapter, and fills the card widgets from them.
            viewHolder.controller.bindPopToView(viewHolder, pops.get(position), 0, position, this);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // Example: a list of [anchor, pop A] yields view types 1 and 0.
        boolean anchorPop = pops.get(position).anchorPop;
        if(!anchorPop) return 0;
        else return 1;
    }

    /**
     * Call after the pop at index item changes. While no anchor exists it scans every pop; if none
     * has status CREATED it inserts an anchor at index 0 and refreshes everything, because every
     * existing index moves down by one and item would point at the wrong card. Example: three pops
     * with other statuses become four entries with the anchor first. An empty list also gets the
     * anchor. Otherwise only item is redrawn.
     */
    public void refreshItemOrAll(int item)
    {
        // Check if there is valid pop in the view, if there is no, then add a Coins Swipe card
        if(!includeAnchor)
        {
            boolean hasValidPop = false;
            for(int i = 0; i < pops.size(); i++)
            {
                // An exact, case-sensitive match; any other status text does not count as valid.
                if(pops.get(i).getStatus().equals("CREATED"))
                {
                    hasValidPop = true;
                }
            }

            if(!hasValidPop)
            {
                Pop p = new Pop();
                p.anchorPop = true;
                // Set together with the insert so later calls skip the scan and cannot add a
                // second anchor.
                includeAnchor = true;
                pops.add(0, p);
                notifyDataSetChanged();
            }
            else
            {
                notifyItemChanged(item);
            }
        }
        else
        {
            // Anchor card already included, only refresh the item.
            notifyItemChanged(item);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty instead of failing.
        return pops == null ? 0 : pops.size();
    }

    /**
     * Holds widget references for one card. For type 0 every card widget, the context and a new
     * PopController are looked up once here; for any other type every field stays null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        // Cards elements
        public TextView textView;
        public TextView popDescription;
        public ImageView imageView;

        public Button downloadButton;
        public Button rejectButton;

        public TextView winDescriptionView;
        public TextView popValue;

        public View leftLine;
        public View rightLine;

        // Card top status
        public LinearLayout statusLinearLayout;
        public RelativeLayout popCardTopLayout;

        public RelativeLayout expiredSection;
        public TextView expiredLabel;
        public RelativeLayout expiredSplitLine;

        public RelativeLayout statusLabelsLinearLayout;
        public CircleView useCircle;
        public CircleView winCircle;

        // Countdown Section
        public TextView countdownText;
        public RelativeLayout countdownSection;

        // Used Card
        public RelativeLayout mFinishedSection;
        public TextView mFinishedRewardText;

        // Wait Card
        public RelativeLayout mWaitSection;
        public TextView mWaitShortText;

        // Full Card Layout
        public RelativeLayout fullCardLayout;
        public RelativeLayout mInfoLayoutFull;
        public RelativeLayout mFullPopInfoButton;
        public Button mFullPopInfoCloseButton;
        public RelativeLayout mFullPopInfoCloseXButton;

        public RelativeLayout mBottomPopInfoButton;
        public RelativeLayout mBottomPopInfoCloseButton;
        public RelativeLayout mBottomInfoLayout;
        public TextView mBottomInfoText;

        public RelativeLayout mBottomSectionFront;

        // MISC
        public Context context;
        /**
         * Each holder owns a separate controller, created in its constructor.
         */
        public PopController controller;

        // Other
        public CountDownTimer mCountDownTimer;

        public ViewHolder(View view, int viewType)
        {
            super(view);

            // Only the pop card layout is looked up for these ids, so the lookups run for type 0
            // alone and the coin-swipe holder keeps none of them.
            if(viewType == 0)
            {
                // Pop Card Template
                textView = (TextView) view.findViewById(R.id.pop_recharge_name);
                imageView = (ImageView) view.findViewById(R.id.pop_recharge_image);

                downloadButton = (Button) view.findViewById(R.id.download_button);
                rejectButton = (Button) view.findViewById(R.id.refuse_button);

                winDescriptionView = (TextView) view.findViewById(R.id.win_description_text);
                popDescription = (TextView) view.findViewById(R.id.pop_recharge_description);
                popValue = (TextView) view.findViewById(R.id.win_value_text);

                leftLine = view.findViewById(R.id.pop_recharge_left_line);
                rightLine = view.findViewById(R.id.pop_recharge_right_line);

                // Pop Card Status
                statusLinearLayout = (LinearLayout) view.findViewById(R.id.pop_recharge_status_line_layout);
                popCardTopLayout = (RelativeLayout) view.findViewById(R.id.pop_card_top_section);

                expiredSection = (RelativeLayout) view.findViewById(R.id.pop_recharge_status_expired_section);
                expiredLabel = (TextView) view.findViewById(R.id.pop_status_expired_label);
                expiredSplitLine = (RelativeLayout) view.findViewById(R.id.pop_recharge_expired_linesplit_layout);

                statusLabelsLinearLayout = (RelativeLayout) view.findViewById(R.id.pop_status_labels);
                useCircle = (CircleView) view.findViewById(R.id.use_circle);
                winCircle = (CircleView) view.findViewById(R.id.win_circle);

                // Countdown Section
                countdownText = (TextView) view.findViewById(R.id.pop_card_countdown_text);
                countdownSection = (RelativeLayout) view.findViewById(R.id.pop_card_countdown_relative_layout);

                // Finished Section
                mFinishedSection = (RelativeLayout) view.findViewById(R.id.finished_section);
                mFinishedRewardText = (TextView) view.findViewById(R.id.pop_finished_reward_text);

                // Wait Section
                mWaitSection = (RelativeLayout) view.findViewById(R.id.pop_wait_section);
                mWaitShortText = (TextView) view.findViewById(R.id.pop_wait_short_text);

                // Full Card Template
                fullCardLayout = (RelativeLayout) view.findViewById(R.id.fullcard_linearlayout);

                // Pop Full Information Section
                mInfoLayoutFull = (RelativeLayout) view.findViewById(R.id.info_section_full);
                mFullPopInfoButton = (RelativeLayout) view.findViewById(R.id.pop_full_info_button);
                mFullPopInfoCloseButton = (Button) view.findViewById(R.id.pop_full_close_info_button);
                mFullPopInfoCloseXButton = (RelativeLayout) view.findViewById(R.id.pop_full_close_button);

                mBottomPopInfoButton = (RelativeLayout) view.findViewById(R.id.pop_bottom_info_open_button);
                mBottomPopInfoCloseButton = (RelativeLayout) view.findViewById(R.id.pop_bottom_info_close_button);
                mBottomInfoLayout = (RelativeLayout) view.findViewById(R.id.pop_card_bottom_info);
                mBottomInfoText = (TextView) view.findViewById(R.id.pop_bottom_info_text);

                // Pop Card Template - Front
                mBottomSectionFront = (RelativeLayout) view.findViewById(R.id.pop_card_bottom_section);

                // MISC
                context = view.getContext();

                // Pop Controller
                controller = new PopController();
            }
        }
    }

}
