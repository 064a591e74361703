// Stand-in for the InMobi SDK (an ad service that is not served here), not the real SDK: only
// the members the adapter calls. Its "ad server" answers from the request: a placement id ending
// in 0 has no fill; any other id fills with a bid of (id mod 10000) / 100 US dollars.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {
    public interface SdkInitializationListener {
        /** Null on success. */
        void onInitializationComplete(Error error);
    }

    private InMobiSdk() {
    }

    /** Starts the SDK for an account id (32 letters and digits, as the real ids). */
    public static void init(Context context, String accountId, JSONObject consent,
                            SdkInitializationListener listener) {
        Error error = accountId != null && accountId.matches("[0-9a-zA-Z]{32}")
                ? null : new Error("Invalid account id: " + accountId);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(error));
    }
}
