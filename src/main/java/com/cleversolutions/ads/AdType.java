package com.cleversolutions.ads;

/**
 * Ad formats; {@link #toFlag()} is the format's bit in masks of enabled formats and unit keys.
 */
public enum AdType {
    Banner(1),
    Interstitial(2),
    Rewarded(4),
    Native(8),
    /**
     * AppOpen is 64, not 16: the flags skip the bits 16 and 32.
     */
    AppOpen(64);

    private final int flag;

    AdType(int flag) {
        this.flag = flag;
    }

    public int toFlag() {
        return flag;
    }
}
