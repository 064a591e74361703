// Stand-in for Google Mobile Ads (an ad service that is not served here), not the real SDK: only
// the app-open members the AdMob adapter calls. A unit id of the form "ca-app-pub-<digits>/<digits>"
// fills, any other is an invalid request; an impression pays (the unit number mod 10000) * 100
// micros of a US dollar.
package com.google.android.gms.ads;

/** Codes: 0 internal, 1 invalid request, 2 network, 3 no fill. */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
