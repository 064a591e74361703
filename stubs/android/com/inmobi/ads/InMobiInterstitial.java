// Stand-in for the InMobi SDK (an ad service that is not served here), not the real SDK: only
// the members the adapter calls. Its "ad server" answers from the request: a placement id ending
// in 0 has no fill; any other id fills with a bid of (id mod 10000) / 100 US dollars.
package com.inmobi.ads;

import android.app.AlertDialog;
import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Collections;
import java.util.Map;

/** A full-screen ad: shown as a dialog whose text is the ad (a tap is a click) and a Close button. */
public final class InMobiInterstitial {
    private final Context context;
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private AdMetaInfo fetched;
    private AdMetaInfo loaded;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
    }

    public PreloadManager getPreloadManager() {
        return new PreloadManager() {
            @Override
            public void preload() {
                AdServer.request(placementId, (info, status) -> {
                    fetched = info;
                    if (info != null) listener.onAdFetchSuccessful(InMobiInterstitial.this, info);
                    else listener.onAdFetchFailed(InMobiInterstitial.this, status);
                });
            }

            @Override
            public void load() {
                if (fetched == null) {
                    listener.onAdLoadFailed(InMobiInterstitial.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID));
                    return;
                }
                loaded = fetched;
                listener.onAdLoadSucceeded(InMobiInterstitial.this, loaded);
            }
        };
    }

    public void load() {
        AdServer.request(placementId, (info, status) -> {
            loaded = info;
            if (info != null) listener.onAdLoadSucceeded(this, info);
            else listener.onAdLoadFailed(this, status);
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void show() {
        AdMetaInfo info = loaded;
        if (info == null) return;
        loaded = null;
        Map<Object, Object> none = Collections.emptyMap();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage("InMobi ad " + info.getCreativeID())
                .setPositiveButton("Close", (d, which) -> d.dismiss())
                .setOnDismissListener(d -> {
                    // Rewards are reported on every dismissal here; InMobi reports them only for
                    // rewarded placements.
                    listener.onRewardsUnlocked(this, none);
                    listener.onAdDismissed(this);
                })
                .create();
        dialog.show();
        dialog.findViewById(android.R.id.message).setOnClickListener(v -> listener.onAdClicked(this, none));
        listener.onAdDisplayed(this, info);
    }
}
