package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (not served here): reads the tree from the JSON file named
 * by the system property firebase.database.file (default stubs/firebase-database.json) and hands
 * listeners a node's value on the main thread.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
