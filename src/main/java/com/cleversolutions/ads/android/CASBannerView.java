/*
 * Exposes the internal banner view under the public class name, with constructors for code and for
 * layout inflation. Every override only forwards to BannerView and adds nullness annotations. As a
 * result, Kotlin sees the size as a non-null property and the manager as a nullable one.
 */
package com.cleversolutions.ads.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.MediationManager;
import com.velvovik.internal.impl.BannerView;

/**
 * The banner view of the public API, from code or from a layout (attribute {@code bannerSize}).
 * Its size and manager read as properties in Kotlin.
 */
public class CASBannerView extends BannerView {
    public CASBannerView(@NonNull Context context) {
        // The cast tells the compiler to use the superclass constructor that takes a manager for
        // this null argument.
        super(context, (MediationManager) null);
    }

    public CASBannerView(@NonNull Context context, @Nullable MediationManager manager) {
        super(context, manager);
    }

    public CASBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // A default style attribute of 0 is passed, the same as calling the three-argument form
        // with no style.
        super(context, attrs, 0);
    }

    public CASBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @NonNull
    @Override
    public AdSize getSize() {
        return super.getSize();
    }

    @Override
    public void setSize(@NonNull AdSize newSize) {
        super.setSize(newSize);
    }

    @Nullable
    @Override
    public MediationManager getManager() {
        return super.getManager();
    }

    @Override
    public void setManager(@Nullable MediationManager manager) {
        super.setManager(manager);
    }
}
