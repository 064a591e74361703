// Stand-in for the InMobi SDK (an ad service that is not served here), not the real SDK: only
// the members the adapter calls. Its "ad server" answers from the request: a placement id ending
// in 0 has no fill; any other id fills with a bid of (id mod 10000) / 100 US dollars.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Collections;
import java.util.Map;

/** A banner: its view shows the ad's creative id; a tap is a click. */
public final class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF, ROTATE_HORIZONTAL_AXIS, ANIMATION_ALPHA }

    private final long placementId;
    private BannerAdEventListener listener;
    private AdMetaInfo fetched;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        setOnClickListener(v -> {
            Map<Object, Object> none = Collections.emptyMap();
            if (this.listener != null) this.listener.onAdClicked(this, none);
        });
    }

    public void setExtras(Map<String, String> extras) {
    }

    /**
     * Ignored: this banner never refreshes, while the InMobi banner refreshes by itself unless
     * this is set false.
     */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setAnimationType(AnimationType type) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public PreloadManager getPreloadManager() {
        return new PreloadManager() {
            @Override
            public void preload() {
                AdServer.request(placementId, (info, status) -> {
                    fetched = info;
                    if (info != null) listener.onAdFetchSuccessful(InMobiBanner.this, info);
                    else listener.onAdFetchFailed(InMobiBanner.this, status);
                });
            }

            @Override
            public void load() {
                if (fetched == null) {
                    listener.onAdLoadFailed(InMobiBanner.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID));
                    return;
                }
                show(fetched);
            }
        };
    }

    public void load() {
        AdServer.request(placementId, (info, status) -> {
            if (info != null) show(info);
            else listener.onAdLoadFailed(this, status);
        });
    }

    private void show(AdMetaInfo info) {
        removeAllViews();
        TextView text = new TextView(getContext());
        text.setText("InMobi ad " + info.getCreativeID());
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(40, 60, 140));
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listener.onAdLoadSucceeded(this, info);
    }

    public void destroy() {
        removeAllViews();
        listener = null;
    }
}
