// Stand-in for Google Mobile Ads (an ad service that is not served here), not the real SDK: only
// the app-open members the AdMob adapter calls. A unit id of the form "ca-app-pub-<digits>/<digits>"
// fills, any other is an invalid request; an impression pays (the unit number mod 10000) * 100
// micros of a US dollar.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Context ignored; real listener also receives InitializationStatus.
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }
}
