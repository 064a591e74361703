// Stand-in for Google Mobile Ads (an ad service that is not served here), not the real SDK: only
// the app-open members the AdMob adapter calls. A unit id of the form "ca-app-pub-<digits>/<digits>"
// fills, any other is an invalid request; an impression pays (the unit number mod 10000) * 100
// micros of a US dollar.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;

/** An app-open ad: shown as a dialog whose text is the ad (a tap is a click) and a Close button. */
public final class AppOpenAd {
    public interface OnPaidEventListener {
        void onPaidEvent(AdValue value);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {}
        public void onAdFailedToLoad(AdError error) {}
    }

    private final String adUnitId;
    private FullScreenContentCallback contentCallback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignores context and takes no AdRequest, unlike the real load.
     */
    public static void load(Context context, String adUnitId, AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
                callback.onAdLoaded(new AppOpenAd(adUnitId));
            } else {
                callback.onAdFailedToLoad(new AdError(1, "Invalid ad unit: " + adUnitId));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void show(Activity activity) {
        if (shown) {
            contentCallback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown"));
            return;
        }
        shown = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("App open ad " + adUnitId)
                .setPositiveButton("Close", (d, which) -> d.dismiss())
                .setOnDismissListener(d -> contentCallback.onAdDismissedFullScreenContent())
                .create();
        dialog.show();
        dialog.findViewById(android.R.id.message).setOnClickListener(v -> contentCallback.onAdClicked());
        contentCallback.onAdShowedFullScreenContent();
        contentCallback.onAdImpression();
        String number = adUnitId.substring(adUnitId.indexOf('/') + 1);
        // Pays from the id's last four digits: "ca-app-pub-2/12345" gives 2345 * 100 = 234500
        // micros.
        long micros = Long.parseLong(number.substring(Math.max(0, number.length() - 4))) * 100;
        if (paidListener != null) paidListener.onPaidEvent(new AdValue(micros, 2));
    }
}
