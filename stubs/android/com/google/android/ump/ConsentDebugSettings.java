// Stand-in for Google User Messaging Platform (not served here), not the real SDK: only the
// members the SDK calls. Consent is required where the debug geography is the EEA or the device
// locale is in the EEA, and not elsewhere; the form is a dialog with Consent and Do not consent.
// A choice is stored (as IAB TCF keys in the default preferences) and makes the status OBTAINED.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class ConsentDebugSettings {
    public static final class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
        public static final int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    final int geography;
    final boolean forceTesting;

    private ConsentDebugSettings(int geography, boolean forceTesting) {
        this.geography = geography;
        this.forceTesting = forceTesting;
    }

    public static final class Builder {
        private int geography;
        private boolean forceTesting;
        private final List<String> testDevices = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Ids are kept but never read; UMP applies debug geography only to test devices.
         */
        public Builder setDebugGeography(int geography) {
            this.geography = geography;
            return this;
        }

        public Builder setForceTesting(boolean forceTesting) {
            this.forceTesting = forceTesting;
            return this;
        }

        public Builder addTestDeviceHashedId(String id) {
            testDevices.add(id);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(geography, forceTesting);
        }
    }
}
