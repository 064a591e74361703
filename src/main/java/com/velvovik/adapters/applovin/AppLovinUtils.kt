/*
 * Extension helpers that tune an AppLovin SDK instance and translate its load error codes for a
 * mediation agent. applySdkSettings reads an internal property map by reflection and looks up
 * entries by key. It throws NullPointerException when the map or a key cannot be found.
 */
package com.velvovik.adapters.applovin

import com.applovin.impl.sdk.c.a_2
import com.applovin.impl.sdk.c.b
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent
import java.util.Locale

private var mraProperty: b<Int>? = null

@Suppress("UNCHECKED_CAST")
private fun <T> findProperty(name: String, props: Map<String, *>) =
    props[name] as? b<T> ?: throw NullPointerException("Internal AppLovin property with key [$name] not found.")

fun AppLovinSdk.applySdkSettings() {
    val props = readPropertyMap()

    mraProperty = findProperty<Int>("mra", props)

    // Disable automatic start of the AppLovin mediation debugger
    a().H().a(
        findProperty<Boolean>("auto_init_mediation_debugger", props),
        false
    )
}

val loggedMessages = mutableListOf<String>()

fun MediationAgent.handleLoadError(errorCode: Int) {
    // Listed codes share a numeric error, and any other code gets a message with 0. For example,
    // code 42 gives "UNSPECIFIED_ERROR 42".
    when (errorCode) {
        -1009, -1001 -> onAdFailedToLoad(2)

        -900, -7 -> onAdFailedToLoad(6)

        -202, -201, -200 -> {
            onAdFailedToLoad("Device memory may be out of space", 0)
        }

        204 -> onAdFailedToLoad(3)
        -800 -> onAdFailedToLoad("Invalid response or wrong OS", 0)
        -22 -> onAdFailedToLoad("Not initialized", 0)
        else -> onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode", 0)
    }
}

@Suppress("UNCHECKED_CAST")
private fun readPropertyMap(): Map<String, *> {
    val propertiesKey = a_2.V.a().lowercase(Locale.ROOT)
    val propertyMapField = b::class.java.getDeclaredField("b")
    // The static field is made accessible only for this single read, then restored.
    propertyMapField.isAccessible = true
    val value = propertyMapField.get(null)
    propertyMapField.isAccessible = false
    return value as? Map<String, *>
        ?: throw NullPointerException("Internal AppLovin properties field name mismatch")
}
