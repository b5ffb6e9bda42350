package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Realtime Database (not served here): reads the tree from the JSON file named
 * by the system property firebase.database.file (default stubs/firebase-database.json) and hands
 * listeners a node's value on the main thread.
 */
public class DatabaseReference {
    private final String path;
    private final Set<ValueEventListener> listeners = new HashSet<>();

    DatabaseReference(String path) {
        this.path = path;
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        listeners.add(listener);
        // Delivers a single value, read when the post runs; a real listener also fires again on
        // every later change.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    return;
                }
                Object value;
                try {
                    String file = System.getProperty("firebase.database.file", "stubs/firebase-database.json");
                    Object node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                    for (String key : path.split("/")) {
                        node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
                    }
                    value = node == JSONObject.NULL ? null : node;
                } catch (Exception e) {
                    listener.onCancelled(new DatabaseError(e.toString()));
                    return;
                }
                listener.onDataChange(new DataSnapshot(value));
            }
        });
        return listener;
    }

    /** After this the listener gets no further value, including one not yet handed on. */
    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }
}
