package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.view.Window
import com.velvovik.sdk.android.R

/** The consent dialog on this activity, with its layout; only its buttons close it. */
internal fun Activity.createDialog(): Dialog = Dialog(this).apply {
    // Must come before setContentView, or the window feature request throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.cas_consent_dialog)
    setCancelable(false)
}
