package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for Google Mobile Ads (not served here): no ad ever loads. */
public class MobileAds {
    public static void initialize(Context context, String appId) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
