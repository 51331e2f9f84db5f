package com.fenvidex.sharemyprayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void clearDatabase() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launchListsPrayersNewestFirst() {
        DatabaseReference prayers = FirebaseDatabase.getInstance().getReference("prayers");
        for (String text : new String[] {"first prayer", "second prayer", "third prayer"}) {
            String key = prayers.push().getKey();
            prayers.child(key).setValue(new Prayers("someone", "Ann", text, key, 1000L));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.prayerList);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("third prayer", ((TextView) list.getChildAt(0).findViewById(R.id.prayerText)).getText().toString());
        assertEquals("first prayer", ((TextView) list.getChildAt(2).findViewById(R.id.prayerText)).getText().toString());
    }
}
