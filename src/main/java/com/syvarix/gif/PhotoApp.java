/*
 * Keeps the Application instance in a static field, set in onCreate, so code without a Context can
 * reach the application Context; getPhotoApp returns null until onCreate has run.
 */
package com.syvarix.gif;

import android.app.Application;
import android.content.Context;

public class PhotoApp extends Application {

    private static PhotoApp sPhotoApp;
    private static final String TAG = PhotoApp.class.getSimpleName();

    public static PhotoApp getPhotoApp(){

        return sPhotoApp;

    }

    public Context getContext() {


        return sPhotoApp.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sPhotoApp = this;

    }
}
