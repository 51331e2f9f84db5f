package com.fenvidex.sharemyprayer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;
import java.util.List;

/** The database as the tests see it: a node by path, its value, its listeners, and the callbacks run. */
final class ServerData {

    private ServerData() {}

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    static Object read(String path) {
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** Starts a test as a new process would: an empty database that no listener watches yet. */
    static void reset() {
        registrations().clear();
        db("").removeValue();
        idle();
    }

    /** How many value listeners the database holds now. */
    static int listeners() {
        return registrations().size();
    }

    // The stand-in's own list of attached listeners.
    private static List<?> registrations() {
        try {
            Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
            registrations.setAccessible(true);
            return (List<?>) registrations.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
