package com.velvovik.internal.services;

import androidx.annotation.Nullable;

/**
 * The user's privacy state: the regulation that applies in the user's region (from the
 * configuration) and the consent the user gave.
 */
public class PrivacySettings {
    public static final String GDPR = "gdpr";
    public static final String CCPA = "ccpa";

    @Nullable
    private String regulation;
    /** 0 unknown, 1 accepted, 2 denied. */
    private int consentStatus;

    /** "gdpr", "ccpa", or null where none applies. */
    @Nullable
    public String getRegulation() {
        return regulation;
    }

    public void setRegulation(@Nullable String regulation) {
        this.regulation = regulation;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(int consentStatus) {
        this.consentStatus = consentStatus;
    }

    public boolean isAppliesGDPR() {
        return GDPR.equals(regulation);
    }

    public boolean isAppliesCCPA() {
        return CCPA.equals(regulation);
    }

    /** 1 when the user decided, 0 when not asked. */
    public int getSource() {
        return consentStatus == 0 ? 0 : 1;
    }

    /** Under GDPR: the user's consent for the network, null when unknown or not applicable. */
    @Nullable
    public Boolean hasConsentGDPR(String network) {
        if (!isAppliesGDPR() || consentStatus == 0) return null;
        return consentStatus == 1;
    }

    /** The IAB US privacy string under CCPA ("1YNN": opted out of sale), else "1---". */
    public String getUSPrivacy(String network) {
        if (!isAppliesCCPA()) return "1---";
        return consentStatus == 2 ? "1YYN" : "1YNN";
    }

    /** Null: the app did not tell whether it is directed at children. */
    @Nullable
    public Boolean isAppliesCOPPA(String network) {
        return null;
    }
}
