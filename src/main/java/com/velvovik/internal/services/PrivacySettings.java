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
    /** A consent flow status the app forces (0: none). */
    private int forcedStatus;
    /** 1: the user is treated as under the age of consent. */
    private int tagForUnderAge;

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

    public int getForcedStatus() {
        return forcedStatus;
    }

    public void setForcedStatus(int forcedStatus) {
        this.forcedStatus = forcedStatus;
    }

    public int getTagForUnderAge() {
        return tagForUnderAge;
    }

    public void setTagForUnderAge(int tagForUnderAge) {
        this.tagForUnderAge = tagForUnderAge;
    }

    /**
     * A consent platform's result as the flow's status: the dialog's accept (1) or decline (2)
     * is stored and reported as obtained (3); other results pass as they are.
     */
    public int mapStatus(int result) {
        // Only 1 and 2 change the stored consent; e.g. result 2 stores denied and returns 3.
        if (result == 1 || result == 2) {
            consentStatus = result;
            return 3;
        }
        return result;
    }

    public boolean isAppliesGDPR() {
        // Called on the constant, so a null regulation gives false.
        return GDPR.equals(regulation);
    }

    public boolean isAppliesCCPA() {
        return CCPA.equals(regulation);
    }

    /** 1 when the user decided, 0 when not asked. */
    public int getSource() {
        // Accepted and denied both count as decided.
        return consentStatus == 0 ? 0 : 1;
    }

    /** Under GDPR: the user's consent for the network, null when unknown or not applicable. */
    @Nullable
    public Boolean hasConsentGDPR(String network) {
        // Null outside GDPR and before the user answers; the network argument is not used, so
        // every network gets the same answer.
        if (!isAppliesGDPR() || consentStatus == 0) return null;
        return consentStatus == 1;
    }

    /** The IAB US privacy string under CCPA ("1YNN": opted out of sale), else "1---". */
    public String getUSPrivacy(String network) {
        // Outside CCPA the string always says the rules do not apply.
        if (!isAppliesCCPA()) return "1---";
        return consentStatus == 2 ? "1YYN" : "1YNN";
    }

    /** Null: the app did not tell whether it is directed at children. */
    @Nullable
    public Boolean isAppliesCOPPA(String network) {
        return null;
    }
}
