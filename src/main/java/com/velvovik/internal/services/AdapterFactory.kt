package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.impl.InvalidMediationAdapter
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo

/**
 * The network adapters: `com.cleversolutions.adapters.<net>Adapter`, found by name and made once.
 */
object AdapterFactory {
    /**
     * Null is stored too, so a missing adapter class is looked up only once.
     */
    private val adapters = HashMap<String, MediationAdapter?>()
    private val securedVendors = HashSet<String>()

    /**
     * A new adapter of the network; null when the app has no adapter class for it, an
     * [InvalidMediationAdapter] when the class fails.
     */
    fun createAdapter(net: String): MediationAdapter? {
        val clazz = try {
            Class.forName("com.cleversolutions.adapters.${net}Adapter")
        } catch (e: ClassNotFoundException) {
            return null
        } catch (e: LinkageError) {
            return null
        }
        return try {
            clazz.getDeclaredConstructor().newInstance() as MediationAdapter
        } catch (e: Throwable) {
            Log.e("CAS.AI", "[$net] Adapter create failed", e)
            // This placeholder carries the failure's text instead of null.
            InvalidMediationAdapter(net, e.toString())
        }
    }

    /** The network's adapter, made on first use. */
    @Synchronized
    fun findAdapter(net: String): MediationAdapter? {
        // containsKey, not get, since a stored null also means the network has no adapter.
        if (adapters.containsKey(net)) return adapters[net]
        return createAdapter(net).also { adapters[net] = it }
    }

    /** The networks that take part in mediation, for the consent's vendor list. */
    @Synchronized
    fun addSecuredVendor(info: MediationInfo) {
        securedVendors.add(info.net)
    }
}
