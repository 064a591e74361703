// Stand-in for the InMobi SDK (an ad service that is not served here), not the real SDK: only
// the members the adapter calls. Its "ad server" answers from the request: a placement id ending
// in 0 has no fill; any other id fills with a bid of (id mod 10000) / 100 US dollars.
package com.inmobi.ads;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in's ad server: answers a placement on the main thread, as the SDK does. */
final class AdServer {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Answer {
        void onAnswer(AdMetaInfo info, InMobiAdRequestStatus status);
    }

    private AdServer() {
    }

    static void request(long placementId, Answer answer) {
        MAIN.post(() -> {
            double bid = (placementId % 10000) / 100.0;
            if (placementId <= 0 || placementId % 10 == 0) {
                answer.onAnswer(null, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
                return;
            }
            try {
                JSONObject bidInfo = new JSONObject().put("bid", bid).put("adSourceName", "InMobi");
                answer.onAnswer(new AdMetaInfo("creative-" + placementId, bidInfo),
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR));
            } catch (JSONException e) {
                answer.onAnswer(null, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR));
            }
        });
    }
}
