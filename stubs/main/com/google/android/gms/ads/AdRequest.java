package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (not served here): no ad ever loads. */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Tells the listener, once the caller's code has run, that nothing loaded. */
    static void fail(final AdListener listener) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
