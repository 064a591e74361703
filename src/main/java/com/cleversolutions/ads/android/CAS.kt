/*
 * Holds the process-wide settings, the targeting options and the manager initialized last, and
 * hands out builders for new managers. Each with-method returns a ManagerBuilder, so calls can be
 * chained. One of the initialize overloads ends the chain and returns the manager.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.TargetingOptions
import com.velvovik.internal.impl.CasManagerBuilder
import com.velvovik.mediation.ContextService

/**
 * The SDK's entry point.
 */
object CAS {
    /**
     * A single instance for the whole process; other code reads it through CAS.settings, as the
     * promo agents do for the mute setting.
     */
    @JvmStatic
    val settings = AdsSettings()

    @JvmStatic
    val targetingOptions = TargetingOptions()

    /** The manager initialized last. */
    @JvmStatic
    var manager: MediationManager? = null

    /**
     * Each call creates a new builder, so builder options never carry over from one manager to the
     * next.
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder = CasManagerBuilder()

    /**
     * A fixed string, not read from any package metadata.
     */
    @JvmStatic
    fun getSDKVersion() = "3.1.2"

    /**
     * Builds and initializes a [MediationManager].
     */
    interface ManagerBuilder {
        fun withCasId(casId: String): ManagerBuilder

        fun withManagerId(managerId: String): ManagerBuilder

        fun withTestAdMode(enabled: Boolean): ManagerBuilder

        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        /**
         * The mask combines AdType.toFlag bits: for example, Banner and Rewarded give 1 | 4 = 5.
         */
        fun withEnabledAdTypes(typeMask: Int): ManagerBuilder

        fun withCompletionListener(listener: InitializationListener): ManagerBuilder

        fun withConsentFlow(flow: ConsentFlow): ManagerBuilder

        fun withFramework(name: String, version: String): ManagerBuilder

        fun withMediationExtras(key: String, value: String): ManagerBuilder

        fun withUserID(userID: String): ManagerBuilder

        fun initialize(activity: Activity): MediationManager

        fun initialize(application: Application): MediationManager

        fun initialize(contextService: ContextService): MediationManager
    }
}
