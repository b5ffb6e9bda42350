/*
 * Runs once when the app process starts. It initializes the default Firebase app, turns on offline
 * persistence for the Realtime Database, asks for a messaging token and stores itself in a static
 * field. It then initializes Mobile Ads muted, registers a second Firebase app under the name
 * "gif", logs the instance ID token when it arrives and subscribes to the "gif" topic. It also
 * holds one shared list that other code sets and reads through getInstance().
 */
package com.syvarix.gif.Utils;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

public class ApplicationControl extends Application {
    /**
     * Null until setGifMediaData is called; the setter stores the caller's list reference as is,
     * so later changes to that list show here.
     */
    private ArrayList<Object> gifMediaData;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        FirebaseInstanceId.getInstance().getToken();

        // Assigned during onCreate, so getInstance() returns null to any code that runs before
        // this line.
        mInstance = this;

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        MobileAds.setAppMuted(true);

        // Secondary Firebase app named "gif"
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                .setProjectId("gif")
                .setApiKey("YOUR_FIREBASE_API_KEY")
                .build();
        // The name "gif" keeps this app separate from the default one; the FirebaseInstanceId,
        // FirebaseDatabase and FirebaseMessaging calls without an app argument still use the
        // default app.
        FirebaseApp.initializeApp(this, options, "gif");
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the token step ends after the warning, and nothing is kept.
                        if (!task.isSuccessful()) {
                            Log.w("TAG", "getInstanceId failed", task.getException());

                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // The token is only written to the log.
                        Log.d("TAG", token);

                    }
                });

        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        FirebaseMessaging.getInstance().subscribeToTopic("gif");

    }

    public static synchronized ApplicationControl getInstance() {
        return mInstance;
    }

    private static ApplicationControl mInstance;


    public ArrayList<Object> getGifMediaData() {
        return gifMediaData;
    }

    public void setGifMediaData(ArrayList<Object> gifMediaData) {
        this.gifMediaData = gifMediaData;
    }
}
