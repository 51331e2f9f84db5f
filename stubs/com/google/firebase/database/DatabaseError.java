// Stand-in for Firebase Realtime Database's DatabaseError, for the in-memory database of this process.
// The in-memory database never fails, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
}
