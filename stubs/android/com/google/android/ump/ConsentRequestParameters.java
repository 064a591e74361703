// Stand-in for Google User Messaging Platform (not served here), not the real SDK: only the
// members the SDK calls. Consent is required where the debug geography is the EEA or the device
// locale is in the EEA, and not elsewhere; the form is a dialog with Consent and Do not consent.
// A choice is stored (as IAB TCF keys in the default preferences) and makes the status OBTAINED.
package com.google.android.ump;

public final class ConsentRequestParameters {
    final boolean underAge;
    final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(boolean underAge, ConsentDebugSettings debugSettings) {
        this.underAge = underAge;
        this.debugSettings = debugSettings;
    }

    public static final class Builder {
        private boolean underAge;
        private ConsentDebugSettings debugSettings;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            this.underAge = underAge;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            this.debugSettings = settings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAge, debugSettings);
        }
    }
}
