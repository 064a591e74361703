// Stand-in for the InMobi SDK (an ad service that is not served here), not the real SDK: only
// the members the adapter calls. Its "ad server" answers from the request: a placement id ending
// in 0 has no fill; any other id fills with a bid of (id mod 10000) / 100 US dollars.
package com.inmobi.ads;

public final class InMobiAdRequestStatus {
    public enum StatusCode { NO_ERROR, NO_FILL, NETWORK_UNREACHABLE, REQUEST_INVALID, INTERNAL_ERROR }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return statusCode == StatusCode.NO_ERROR ? null : statusCode.name().replace('_', ' ');
    }
}
