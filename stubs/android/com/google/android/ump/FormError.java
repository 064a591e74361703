// Stand-in for Google User Messaging Platform (not served here), not the real SDK: only the
// members the SDK calls. Consent is required where the debug geography is the EEA or the device
// locale is in the EEA, and not elsewhere; the form is a dialog with Consent and Do not consent.
// A choice is stored (as IAB TCF keys in the default preferences) and makes the status OBTAINED.
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
