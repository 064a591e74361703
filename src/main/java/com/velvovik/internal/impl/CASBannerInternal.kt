package com.velvovik.internal.impl

/** The banner view of the SDK under its other name; the public CASBannerView extends it. */
typealias CASBannerInternal = BannerView
