/*
 * Shows a leaderboard read once from the toplist node of the Firebase Realtime Database. The query
 * returns up to 100 entries with the highest score; each becomes a ToplistItem with a rank, the
 * list is reversed so rank 1 comes first, and it is handed to a ToplistAdapter in the
 * RecyclerView.
 */
package com.fenvidex.sharemyprayer;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;

public class ToplistActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toplist);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        final RecyclerView rvToplistItems = findViewById(R.id.rvToplist);
        final ArrayList<ToplistItem> toplistItems = new ArrayList<>();

        FirebaseDatabase database = FirebaseDatabase.getInstance();

        DatabaseReference myRef = database.getReference("toplist");

        // orderByChild plus limitToLast keeps the highest scores but delivers them in ascending
        // score order. A single-value listener reads them once, so later changes do not refresh
        // the list.
        myRef.orderByChild("score").limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Ranks count down from the number of children, so the lowest score gets the
                // largest rank. For example, three children with scores 5, 8 and 12 get ranks 3, 2
                // and 1.
                int count = (int) dataSnapshot.getChildrenCount();
                for (DataSnapshot d : dataSnapshot.getChildren()) {

                    TopItem topItem = d.getValue(TopItem.class);
                    toplistItems.add(new ToplistItem(topItem.getUsername(), topItem.getScore(), count, topItem.getUserId()));
                    --count;
                }

            //Progress Bar
            ProgressBar progressBar = findViewById(R.id.progressBar4);
            // The progress bar is hidden only in this success path; onCancelled leaves it visible
            // and the list empty.
            progressBar.setVisibility(View.INVISIBLE);

                // Reversing puts rank 1, the highest score, at the top of the list.
                Collections.reverse(toplistItems);
                ToplistAdapter adapter = new ToplistAdapter(getApplicationContext(), toplistItems);
                rvToplistItems.setAdapter(adapter);
                rvToplistItems.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //Any options item closes this screen
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

}
