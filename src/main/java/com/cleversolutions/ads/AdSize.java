/*
 * Describes banner sizes in density-independent pixels: three fixed sizes, plus adaptive sizes
 * whose width is the screen's width in dp. The two factories read the display metrics to choose
 * between LEADERBOARD and BANNER. widthPixels and heightPixels convert back to pixels with the
 * same density. Equality and hashing cover width, height and the adaptive flag, so an adaptive
 * 320x50 is not equal to BANNER.
 */
package com.cleversolutions.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * A banner size in density-independent pixels; an adaptive size spans the screen's width.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50, false);
    public static final AdSize LEADERBOARD = new AdSize(728, 90, false);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, false);

    private final int width;
    private final int height;
    private final boolean adaptive;

    private AdSize(int width, int height, boolean adaptive) {
        this.width = width;
        this.height = height;
        this.adaptive = adaptive;
    }

    /** LEADERBOARD where the screen is wide enough for it, else BANNER. */
    public static AdSize getSmartBanner(Context context) {
        // Example: a 1080 px wide screen at density 2.625 is 411 dp, which is under 728, so the
        // result is BANNER. A 1536 px screen at density 2 is 768 dp and gets LEADERBOARD.
        return screenWidthDp(context) >= LEADERBOARD.width ? LEADERBOARD : BANNER;
    }

    /** The screen's whole width, with the height of the fixed size that fits that width. */
    public static AdSize getAdaptiveBannerInScreen(Context context) {
        int width = screenWidthDp(context);
        // The adaptive size keeps the exact screen width, for example 411x50, and takes only its
        // height from the fixed size that would fit.
        return new AdSize(width, width >= LEADERBOARD.width ? LEADERBOARD.height : BANNER.height, true);
    }

    private static int screenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The int cast truncates, so 1080 / 2.625 = 411.43 becomes 411.
        return (int) (metrics.widthPixels / metrics.density);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isAdaptive() {
        return adaptive;
    }

    public int widthPixels(Context context) {
        return toPixels(context, width);
    }

    public int heightPixels(Context context) {
        return toPixels(context, height);
    }

    private static int toPixels(Context context, int dp) {
        // The result is rounded to the nearest pixel: 50 dp at density 2.625 is 131.25, which
        // gives 131.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AdSize)) return false;
        AdSize size = (AdSize) other;
        return width == size.width && height == size.height && adaptive == size.adaptive;
    }

    @Override
    public int hashCode() {
        // The width and height mix is doubled and the flag is added, so two sizes that differ only
        // in adaptive always hash differently.
        return (width * 31 + height) * 2 + (adaptive ? 1 : 0);
    }

    @Override
    public String toString() {
        return (adaptive ? "Adaptive " : "") + width + "x" + height;
    }
}
