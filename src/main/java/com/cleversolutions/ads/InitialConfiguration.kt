package com.cleversolutions.ads

/**
 * The result of a manager's initialization: an error (null on success), the manager, the region
 * of the configuration and whether a consent regulation applies to the user.
 */
class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val isConsentRequired: Boolean
)

/**
 * A fun interface, so a lambda can stand for the listener in Kotlin.
 */
fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}
