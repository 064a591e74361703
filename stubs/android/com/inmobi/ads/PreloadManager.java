// Stand-in for the InMobi SDK (an ad service that is not served here), not the real SDK: only
// the members the adapter calls. Its "ad server" answers from the request: a placement id ending
// in 0 has no fill; any other id fills with a bid of (id mod 10000) / 100 US dollars.
package com.inmobi.ads;

/** Bidding: [preload] fetches the bid, [load] then loads its ad. */
public interface PreloadManager {
    void preload();

    void load();
}
