// Stand-in for Google Mobile Ads (an ad service that is not served here), not the real SDK: only
// the app-open members the AdMob adapter calls. A unit id of the form "ca-app-pub-<digits>/<digits>"
// fills, any other is an invalid request; an impression pays (the unit number mod 10000) * 100
// micros of a US dollar.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError error) {}
    public void onAdClicked() {}
    public void onAdImpression() {}
    public void onAdDismissedFullScreenContent() {}
}
