// Stand-in for the InMobi SDK (an ad service that is not served here), not the real SDK: only
// the members the adapter calls. Its "ad server" answers from the request: a placement id ending
// in 0 has no fill; any other id fills with a bid of (id mod 10000) / 100 US dollars.
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

public abstract class BannerAdEventListener {
    public void onAdFetchSuccessful(InMobiBanner ad, AdMetaInfo info) {}
    public void onAdFetchFailed(InMobiBanner ad, InMobiAdRequestStatus status) {}
    public void onAdLoadSucceeded(InMobiBanner ad, AdMetaInfo info) {}
    public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {}
    public void onAdClicked(InMobiBanner ad, Map<Object, Object> params) {}
}
