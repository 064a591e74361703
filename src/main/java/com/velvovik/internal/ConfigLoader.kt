/*
 * Fetches a manager's configuration over HTTP and hands it to the manager, falling back to a
 * stored or bundled copy when the server can't be reached. prepare has to run before run(),
 * because it fills in the manager id and the query string that request() puts into the URL. run()
 * either parses the server's body or takes the cached copy, then the shipped default. Both
 * outcomes go through manager.applyRemoteConfig, with a null reason only on success.
 */
package com.velvovik.internal

import android.content.Context
import android.util.Log
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads a manager's configuration from the config server, whose address is the app's setting
 * (manifest meta-data) `configServerUrl`: GET `<address>/<manager id>.json`.
 *
 * A refused connection reports "Connection failed" and tries again later; an answer that is no
 * configuration throws.
 */
internal class ConfigLoader(
    private val context: Context,
    private val manager: MediationManagerImpl
) : Runnable {
    private var managerId = ""
    private var query = ""

    fun prepare(context: Context, managerId: String, enabledFlags: Int, framework: String?) {
        this.managerId = managerId
        // Example: enabledFlags 5 and framework "unity" give "?flags=5&sdk=<sdk
        // version>&framework=unity". A null framework leaves out the last part.
        query = "?flags=$enabledFlags&sdk=${com.cleversolutions.ads.android.CAS.getSDKVersion()}" +
                (framework?.let { "&framework=$it" } ?: "")
    }

    override fun run() {
        // The same key looks up stored copies and is stamped onto whatever config gets parsed.
        val key = AdErrors.storageKey(manager)
        val body = try {
            request()
        } catch (e: IOException) {
            // Only an IOException lands here, which includes the missing-setting case that
            // request() throws. A non-200 answer throws IllegalStateException, and that exception,
            // like a parse error, leaves run() uncaught.
            Log.w("CAS.AI", "Initialization: config server not reached: $e")
            val fallback = RemoteConfig.loadCached(context, key) ?: RemoteConfig.loadDefault(context, key)
            // The retry re-posts this same runnable, so the fields from prepare are reused. When a
            // fallback exists, nothing is retried.
            if (fallback == null) CASHandler.post(RETRY_DELAY, this)
            manager.applyRemoteConfig(fallback, "Connection failed")
            return
        }
        manager.applyRemoteConfig(RemoteConfig.parse(body, key), null)
    }

    private fun request(): String {
        val server = Services.readSetting(SETTING)
            ?: throw IOException("No config server set ($SETTING)")
        // trimEnd stops a double slash. A setting "S/" with id "abc" becomes "S/abc.json?flags=…".
        val connection = URL(server.trimEnd('/') + "/" + managerId + ".json" + query)
            .openConnection() as HttpURLConnection
        try {
            // A timeout here comes up as an IOException, so it takes the fallback path in run().
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Config server answered $code")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs after the body has been read or after any throw.
            connection.disconnect()
        }
    }

    companion object {
        const val SETTING = "configServerUrl"
        const val RETRY_DELAY = 60000
    }
}
