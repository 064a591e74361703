// Stand-in for the InMobi SDK (an ad service that is not served here), not the real SDK: only
// the members the adapter calls. Its "ad server" answers from the request: a placement id ending
// in 0 has no fill; any other id fills with a bid of (id mod 10000) / 100 US dollars.
package com.inmobi.ads;

import org.json.JSONObject;

public final class AdMetaInfo {
    private final String creativeID;
    private final JSONObject bidInfo;

    AdMetaInfo(String creativeID, JSONObject bidInfo) {
        this.creativeID = creativeID;
        this.bidInfo = bidInfo;
    }

    public String getCreativeID() {
        return creativeID;
    }

    public JSONObject getBidInfo() {
        return bidInfo;
    }

    public double getBid() {
        return bidInfo.optDouble("bid", 0.0);
    }
}
