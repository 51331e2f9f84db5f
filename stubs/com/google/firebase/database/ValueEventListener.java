// Stand-in for Firebase Realtime Database's ValueEventListener, for the in-memory database of this process.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
