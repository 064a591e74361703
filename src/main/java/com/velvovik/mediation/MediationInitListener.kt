package com.velvovik.mediation

/**
 * A fun interface, so a Kotlin lambda can serve as the listener.
 */
fun interface MediationInitListener {
    /** The adapter's initialization ended; [MediationAdapter.isInitialized] tells how. */
    fun onMediationInitialized(adapter: MediationAdapter)
}
