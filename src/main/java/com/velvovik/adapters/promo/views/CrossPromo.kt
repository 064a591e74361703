package com.velvovik.adapters.promo.views

import android.app.Activity
import android.os.Bundle

/**
 * The info activity that an app with the SDK declares for the intent action
 * "com.cleversolutions.ads.CrossPromo": other apps find it to learn the app is installed.
 */
class CrossPromo : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes at once, since being declared and found is all it is for.
        finish()
    }
}
