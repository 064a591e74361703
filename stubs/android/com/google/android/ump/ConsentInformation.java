// Stand-in for Google User Messaging Platform (not served here), not the real SDK: only the
// members the SDK calls. Consent is required where the debug geography is the EEA or the device
// locale is in the EEA, and not elsewhere; the form is a dialog with Consent and Do not consent.
// A choice is stored (as IAB TCF keys in the default preferences) and makes the status OBTAINED.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Locale;

public final class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final String[] EEA = {"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI",
            "ES", "SE", "IS", "LI", "NO", "GB", "CH"};

    private final SharedPreferences preferences;
    private int consentStatus = ConsentStatus.UNKNOWN;

    @SuppressWarnings("deprecation")
    ConsentInformation(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (preferences.contains("IABTCF_VendorConsents")) consentStatus = ConsentStatus.OBTAINED;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return consentStatus == ConsentStatus.REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        ConsentDebugSettings debug = params.debugSettings;
        // Region comes from the device locale here; UMP judges it by the request's IP address.
        boolean inEea = debug != null && debug.geography != ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                ? debug.geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                : Arrays.asList(EEA).contains(Locale.getDefault().getCountry());
        if (!inEea) consentStatus = ConsentStatus.NOT_REQUIRED;
        else if (!preferences.contains("IABTCF_VendorConsents") || (debug != null && debug.forceTesting))
            consentStatus = ConsentStatus.REQUIRED;
        else consentStatus = ConsentStatus.OBTAINED;
        // Always succeeds; UMP calls the failure listener on errors such as no network.
        new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
    }

    /** The user chose: consent to all vendors, or to none. */
    void store(boolean consent) {
        char[] vendors = new char[755];
        Arrays.fill(vendors, consent ? '1' : '0');
        preferences.edit().putString("IABTCF_VendorConsents", new String(vendors))
                .putInt("IABTCF_gdprApplies", 1).putInt("IABTCF_CmpSdkID", 300).apply();
        consentStatus = ConsentStatus.OBTAINED;
    }
}
