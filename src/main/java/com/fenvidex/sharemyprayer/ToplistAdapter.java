/*
 * RecyclerView adapter that shows each ToplistItem as a row with rank, username and score.
 * onCreateViewHolder inflates the row and fetches the analytics instance. onBindViewHolder fills
 * in the text and stores the row's user ID in the username view's tag, which the holder's click
 * listener reads to log an event and open ShowProfileActivity for that user.
 */
package com.fenvidex.sharemyprayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ToplistAdapter  extends  RecyclerView.Adapter<ToplistAdapter.ViewHolder> {

    // Member Variables
    private List<ToplistItem> mToplistItem;
    private Context mContext;
    /**
     * Assigned in onCreateViewHolder and read by ViewHolder click listeners. Because a holder
     * exists only after that method runs, the field is set before any click can happen.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    // Pass in the topList array into the constructor
    public ToplistAdapter(Context context, List<ToplistItem> toplistItem) {
        mToplistItem = toplistItem;
        mContext = context;
    }

    // Easy access to the context object in the recyclerview
    private Context getContext() {
        return mContext;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

    // attachToRoot is false because RecyclerView attaches the row itself.
    View view = inflater.inflate(R.layout.top_list_row, viewGroup, false);


    return new ViewHolder(view);
}

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // Get the data model based on position
        ToplistItem toplistItem = mToplistItem.get(position);

        // Text views for each row
        TextView toplistRank = viewHolder.toplistrank;
        TextView usernameView = viewHolder.username;
        TextView toplistScoreView = viewHolder.toplistscore;

        // Set item views based on your views and data model
        toplistRank.setText(toplistItem.getRank() + ".");
        usernameView.setText(toplistItem.getUsername());
        // Prefixing with an empty string turns the int into text; setText with a bare int would be
        // taken as a string resource id.
        toplistScoreView.setText(""+ toplistItem.getScore());

        // Set the tag to hold the user ID

        List<String> idTag = new ArrayList<>();
        // A one-element list holding the user ID becomes the tag, and the click listener reads
        // element 0.
        idTag.add(toplistItem.getUserId());

        // Holders are reused for other rows, so the tag is reset on every bind and a click opens
        // the user currently shown in that row.
        viewHolder.username.setTag(idTag);
    }



    @Override
    public int getItemCount() {
        // Row count follows the list passed to the constructor.
        return mToplistItem.size();
}

    /**
     * Inner (non-static) class, so its listener can reach the adapter's mFirebaseAnalytics.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {


        // Set up member variables
        public TextView toplistrank;
        public TextView username;
        public TextView toplistscore;


        public ViewHolder(View itemView) {

        super(itemView);

        toplistrank = itemView.findViewById(R.id.toplistrank);
        username = itemView.findViewById(R.id.username);
        toplistscore = itemView.findViewById(R.id.toplistscore);

            // The listener is attached once per holder at creation and reads the user ID from the
            // tag at click time, not at bind time.
            username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfile");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfile");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                   // Uses the row's own context to start the profile screen, passing the user ID
                   // as the USER_ID extra.
                   Intent intent = new Intent(itemView.getContext(),ShowProfileActivity.class);
                    intent.putExtra("USER_ID", ((List<String>)username.getTag()).get(0));
                    itemView.getContext().startActivity(intent);
                }
            });

    }



}
}
