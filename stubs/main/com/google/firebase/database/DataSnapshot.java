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

    public <T> T getValue(Class<T> type) {
        if (type == Double.class && value instanceof Number) {
            return type.cast(((Number) value).doubleValue());
        }
        return type.cast(value);
    }
}
