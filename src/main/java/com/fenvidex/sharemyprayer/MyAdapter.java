/*
 * Binds a list of PrayerListItem entries into RecyclerView rows showing the author, the prayer
 * text and a relative posting time with a view count. For a signed-in user each bind registers a
 * database listener on count_taps/<uniqueId> through the holder's viewCountListeners, and that
 * listener rewrites the date line whenever the stored count changes. Six prayer fields are packed
 * into a list on the share view's tag for the share action to read back. Only the very first row
 * bound fades in.
 */
package com.fenvidex.sharemyprayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class MyAdapter extends RecyclerView.Adapter<MyViewHolder>{
    private List<PrayerListItem> mDataset;
    /**
     * Starts at -1 and is set to the first bound position, after which it is never reset, so the
     * fade runs once per adapter.
     */
    int lastPosition = -1;
    int mExpandedPosition = -1;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MyAdapter(List<PrayerListItem> myDataset) {
        mDataset = myDataset;
    }

    /**
     * Turns on stable ids; no dataset is assigned by this constructor.
     */
    public MyAdapter() {
        setHasStableIds(true);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_layout, parent, false);

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final long createdTimestampLong = mDataset.get(position).getCreatedTimestampLong();

        PrettyTime p = new PrettyTime();
        // PrettyTime phrases the creation time relative to the current time, such as a few hours
        // ago.
        final String humanTime = p.format(new Date(createdTimestampLong));

        // Keeps RecyclerView from handing this holder to another position while it is bound.
        holder.setIsRecyclable(false);

        holder.username.setText(mDataset.get(position).getUsername());
        holder.prayerText.setText(mDataset.get(position).getPrayer());
        // The zero count stays shown for signed-out users and whenever the count node does not
        // exist.
        holder.date.setText("Posted " + humanTime + ", 0 views.");

        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null) {
            final FirebaseDatabase db = FirebaseDatabase.getInstance();
            holder.viewCountListeners.add(db.getReference("count_taps").child(mDataset.get(position).getUniqueId()), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Exactly one view gets the singular form: taps 1 gives "1 view.", taps 2
                        // gives "2 views.".
                        long taps = dataSnapshot.getValue(long.class);
                        if (taps == 1) {
                            holder.date.setText("Posted " + humanTime + ", " + String.valueOf(taps) + " view.");
                        } else {
                            holder.date.setText("Posted " + humanTime + ", " + String.valueOf(taps) + " views.");
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }



        // The order is fixed: unique id, user id, prayer, username, creation time as a decimal
        // string, testimony; whoever reads the tag depends on these positions.
        List<String> prayerData = new ArrayList<String>();
        prayerData.add(mDataset.get(position).getUniqueId());
        prayerData.add(mDataset.get(position).getUserId());
        prayerData.add(mDataset.get(position).getPrayer());
        prayerData.add(mDataset.get(position).getUsername());
        prayerData.add(Long.toString(mDataset.get(position).getCreatedTimestampLong()));
        prayerData.add(mDataset.get(position).getTestimony());
        holder.share.setTag(prayerData);

        // Fade in only the first bound item
        if (lastPosition < 0) {
            Animation animation = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.fade_in);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
