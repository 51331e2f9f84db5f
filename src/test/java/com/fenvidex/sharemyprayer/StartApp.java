/*
 * A launcher rather than a check: it builds MainActivity, runs pending callbacks, and prints the
 * action bar title, the two tab labels, the name and text of each row laid out, the list's item
 * count and, if one shows, the latest dialog's message. It asserts nothing, so it fails only when
 * the screen cannot be built or a view it reads is missing.
 */
package com.fenvidex.sharemyprayer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: boots MainActivity in Robolectric, lets it settle and prints the main screen.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        System.out.println("[" + text(activity.findViewById(R.id.active_prayers)) + "] ["
                + text(activity.findViewById(R.id.answered_prayers)) + "]");
        RecyclerView list = activity.findViewById(R.id.prayerList);
        // getChildCount() covers rows laid out, which can be fewer than the item count printed
        // after.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row.findViewById(R.id.username)) + ": " + text(row.findViewById(R.id.prayerText)));
        }
        System.out.println(list.getAdapter().getItemCount() + " prayers listed");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog may have been shown at all, so null is checked first.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + text(dialog.findViewById(android.R.id.message)));
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
