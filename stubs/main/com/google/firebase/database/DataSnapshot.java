package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (not served here): reads the tree from the JSON file named
 * by the system property firebase.database.file (default stubs/firebase-database.json) and hands
 * listeners a node's value on the main thread.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The node's value as the JSON file holds it (a Number, String, Boolean or JSONObject), or null if absent. */
    public Object getValue() {
        return value;
    }
}
