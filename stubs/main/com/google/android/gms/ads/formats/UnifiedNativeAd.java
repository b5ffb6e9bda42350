package com.google.android.gms.ads.formats;

/** Stand-in for Google Mobile Ads (not served here): no ad ever loads. */
public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
