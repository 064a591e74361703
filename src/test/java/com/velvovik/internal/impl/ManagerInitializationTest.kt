/*
 * Checks where a manager's mediation config comes from and how each outcome reaches the completion
 * listener. In test mode the meta-data config is applied at once; a cached preferences entry
 * marked complete is applied without a request; a resource file covers a bundled id; otherwise a
 * local stub server named in meta-data is queried and its answer saved. Every listener result is
 * appended to one list, so tests assert on counts and order, and failures arrive as fixed strings
 * in the error field.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.ConfigLoader
import stubserver.StubServer
import com.velvovik.testing.SdkTestSupport.app
import com.velvovik.testing.SdkTestSupport.idle
import com.velvovik.testing.SdkTestSupport.setMetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ManagerInitializationTest {
    /**
     * Started only by tests that call serve(), and stopped after each test.
     */
    private var server: StubServer? = null
    private val results = ArrayList<InitialConfiguration>()

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun serve(vararg files: Pair<String, String>) {
        // createTempFile gives a unique name; deleting it and making a directory there yields a
        // folder whose <id>.json files the server returns.
        val folder = File.createTempFile("cas", "").apply { delete(); mkdirs() }
        files.forEach { File(folder, it.first).writeText(it.second) }
        // Port 0 lets the system choose a free port, and the server's URL becomes the loader's
        // setting, so managers initialized afterwards query it.
        server = StubServer.start(folder, 0).also {
            setMetaData(ConfigLoader.SETTING to it.url)
        }
    }

    private fun initialize(id: String, testMode: Boolean = false) =
        CAS.buildManager().withCasId(id).withTestAdMode(testMode)
            .withCompletionListener { results.add(it) }
            .initialize(activity())

    /**
     * The region given here is what the tests read back as countryCode.
     */
    private fun config(region: String) =
        """{"providers":[{"net":"PSVTarget","label":"","settings":"{}"}],"inter":[1.5],"region":"$region"}"""

    @Test
    fun testAdModeAppliesDemoProvidersAtOnce() {
        setMetaData("testMediationData" to config("eu"))
        val manager = initialize("demo1", testMode = true)
        idle()
        val result = results.single()
        assertNull(result.error)
        assertSame(manager, result.manager)
        assertSame(manager, CAS.manager)
        assertTrue(manager.isDemoAdMode)
        assertNotNull(manager.lastPageAdContent)
        assertEquals("eu", result.countryCode)
        assertTrue(result.isConsentRequired)
    }

    @Test
    fun cachedCompleteConfigIsAppliedWithoutRequest() {
        app.getSharedPreferences("cas_config", Context.MODE_PRIVATE).edit()
            .putString("config_cached.id", config("us").dropLast(1) + ""","complete":true}""").commit()
        initialize("cached.id")
        idle()
        assertNull(results.single().error)
        assertEquals("us", results.single().countryCode)
    }

    @Test
    fun defaultConfigShippedWithTheApp() {
        // src/test/resources/cas/shipped.id.json
        initialize("shipped.id")
        idle()
        assertNull(results.single().error)
        assertEquals("shipped", results.single().countryCode)
    }

    @Test
    fun remoteConfigIsLoadedAndSavedForTheNextStart() {
        serve("remote.id.json" to config("other"))
        initialize("remote.id")
        idle()
        assertNull(results.single().error)
        assertEquals("other", results.single().countryCode)
        val saved = app.getSharedPreferences("cas_config", Context.MODE_PRIVATE)
            .getString("config_remote.id", null)!!
        // The saved copy gains the complete flag, which the cached-config test shows is enough for
        // a start that skips the request.
        assertTrue(saved.contains("\"complete\":true"))
    }

    @Test
    fun configServerErrors() {
        // Both unparseable JSON and an id with no file on the server end as "Verification failed".
        serve("bad.id.json" to "not json")
        initialize("bad.id")
        initialize("unknown.id")
        idle()
        assertEquals(listOf("Verification failed", "Verification failed"), results.map { it.error })

        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // request is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        setMetaData(ConfigLoader.SETTING to "http://127.0.0.1:$closedPort")
        results.clear()
        val manager = initialize("refused.id")
        idle()
        assertEquals("Connection failed", results.single().error)
        assertTrue(!(manager as MediationManagerImpl).isInitialized)
    }

    @Test
    fun builderRules() {
        try {
            // With no id and no test mode, the builder throws at once instead of reporting through
            // a listener.
            CAS.buildManager().initialize(activity())
            fail("An empty id without test mode throws")
        } catch (expected: RuntimeException) {
        }
        // An empty id returns a manager named "Invalid" and reports its error before any idle(),
        // so the result is already there.
        val invalid = initialize("")
        assertEquals("Not registered ID", results.single().error)
        assertEquals("Invalid", invalid.managerID)

        setMetaData("testMediationData" to config("eu"))
        val first = initialize("same", testMode = true)
        // The same id returns the same instance, yet the listener fires for both calls; with the
        // invalid result that makes three.
        assertSame(first, initialize("same", testMode = true))
        idle()
        assertEquals(3, results.size)

        // Under a process name other than the package name, initialization yields a
        // DemoMediationManager; the name is restored for later tests.
        ShadowApplication.setProcessName(app.packageName + ":second")
        val second = initialize("other.process")
        assertTrue(second is DemoMediationManager)
        ShadowApplication.setProcessName(app.packageName)
    }
}
