// Stand-in for Google User Messaging Platform (not served here), not the real SDK: only the
// members the SDK calls. Consent is required where the debug geography is the EEA or the device
// locale is in the EEA, and not elsewhere; the form is a dialog with Consent and Do not consent.
// A choice is stored (as IAB TCF keys in the default preferences) and makes the status OBTAINED.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public final class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        if (activity.isDestroyed()) {
            listener.onConsentFormDismissed(new FormError(1, "Activity is destroyed."));
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("This app asks for your consent to use your data for personalised ads.")
                .setPositiveButton("Consent", (d, which) -> information.store(true))
                .setNegativeButton("Do not consent", (d, which) -> information.store(false))
                .setCancelable(false)
                .setOnDismissListener(d -> listener.onConsentFormDismissed(null))
                .show();
    }
}
