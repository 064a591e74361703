// Stand-in for Google Mobile Ads (an ad service that is not served here), not the real SDK: only
// the app-open members the AdMob adapter calls. A unit id of the form "ca-app-pub-<digits>/<digits>"
// fills, any other is an invalid request; an impression pays (the unit number mod 10000) * 100
// micros of a US dollar.
package com.google.android.gms.ads;

/** A paid impression's value; precision 0 estimated, 1 publisher provided, 2 precise. */
public final class AdValue {
    private final long valueMicros;
    private final int precisionType;

    public AdValue(long valueMicros, int precisionType) {
        this.valueMicros = valueMicros;
        this.precisionType = precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    /**
     * Fixed here; real AdValue gives the paid currency.
     */
    public String getCurrencyCode() {
        return "USD";
    }
}
