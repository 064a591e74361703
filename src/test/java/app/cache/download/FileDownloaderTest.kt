/*
 * Checks FileDownloader against a local HttpServer under Robolectric. It covers resuming a partial
 * file with Range and If-Range, restarting when the answer's range starts at byte 0, decoding a
 * gzip body, and reporting a 404. The last test covers HttpClients' store links and load errors.
 * Before each test, a server starts on a free loopback port, and the target file and its .casMeta
 * sidecar are deleted. The test records each request's path, Range and If-Range, and each result
 * ResultTarget gets. download runs the downloader on the test thread, then calls idle before
 * anything is checked.
 */
package app.cache.download

import com.cleversolutions.adapters.FakeNetAdapter
import com.cleversolutions.ads.AdType
import com.sun.net.httpserver.HttpServer
import com.velvovik.internal.mediation.AgentInfo
import com.velvovik.internal.services.Services
import com.velvovik.testing.SdkTestSupport.app
import com.velvovik.testing.SdkTestSupport.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class FileDownloaderTest {
    /**
     * The values 0 to 250 repeat over the 5000 bytes, so a misplaced or duplicated range changes
     * the content.
     */
    private val body = ByteArray(5000) { (it % 251).toByte() }
    private val requests = ArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val results = ArrayList<String>()
    private val file = File(app.cacheDir, "creative.bin")
    private val log = object : DownloadLog {
        override fun onLog(message: String) {}
        override fun onWarning(message: String) {}
    }

    @Before
    fun startServer() {
        Services.initialize(app)
        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // "/video": byte ranges with an ETag; "/badrange": answers every range from byte 0;
        // "/gzip": a gzip body
        server.createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            val ifRange = exchange.requestHeaders.getFirst("If-Range")
            // A header that is absent shows as null in the record.
            requests.add("${exchange.requestURI.path} $range $ifRange")
            var data = body
            when (exchange.requestURI.path) {
                "/video" -> {
                    exchange.responseHeaders.set("ETag", "\"v1\"")
                    exchange.responseHeaders.set("Accept-Ranges", "bytes")
                    // A range is served only when If-Range matches the ETag; otherwise the whole
                    // body is sent with 200. Example: bytes=1000- gives Content-Range bytes
                    // 1000-4999/5000 and 4000 bytes.
                    if (range != null && ifRange == "\"v1\"") {
                        val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                        exchange.responseHeaders.set("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                        data = body.copyOfRange(from, body.size)
                        exchange.sendResponseHeaders(206, data.size.toLong())
                    } else exchange.sendResponseHeaders(200, data.size.toLong())
                }
                "/badrange" -> {
                    exchange.responseHeaders.set("Content-Range", "bytes 0-${body.size - 1}/${body.size}")
                    // Answers a range request with 206, but sends the whole body with a range that
                    // starts at 0.
                    exchange.sendResponseHeaders(if (range != null) 206 else 200, data.size.toLong())
                }
                "/gzip" -> {
                    data = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray()
                    exchange.responseHeaders.set("Content-Encoding", "gzip")
                    exchange.sendResponseHeaders(200, data.size.toLong())
                }
                else -> {
                    // A length of -1 sends no body.
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                    return@createContext
                }
            }
            exchange.responseBody.use { it.write(data) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        file.delete()
        File(file.path + ".casMeta").delete()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun download(path: String) {
        FileDownloader(base + path, file, ResultTarget(), log).run()
        idle()
    }

    /**
     * Records each result as its code, followed by the error if there is one, such as "1" or "-1
     * 404 Not Found content".
     */
    private inner class ResultTarget : CacheMetaStore(4, "Video", file, "", null) {
        override fun onResult(result: Int, error: String?, extra: Any?) {
            results.add("$result ${error.orEmpty()}".trim())
        }
    }

    private fun meta() = CacheMetaStore.metas.read(File(file.path + ".casMeta"))

    @Test
    fun resumesAPartialFileWithIfRange() {
        file.writeBytes(body.copyOfRange(0, 1000))
        // The first 1000 bytes plus a sidecar that holds the server's ETag let the downloader
        // resume from byte 1000 with If-Range.
        CacheMetaStore.metas.write(File(file.path + ".casMeta"), mapOf("ETag" to "\"v1\"", "Accept-Ranges" to "bytes"))
        download("/video")
        assertEquals(listOf("/video bytes=1000- \"v1\""), requests)
        assertEquals(listOf("1"), results)
        assertTrue(body.contentEquals(file.readBytes()))
        // A finished download marks its sidecar Complete as "1".
        assertEquals("1", meta()["Complete"])

        // A complete file is used as it is, with no request
        download("/video")
        assertEquals(1, requests.size)
    }

    @Test
    fun restartsOnAContentRangeThatDoesNotFit() {
        file.writeBytes(body.copyOfRange(0, 1000))
        download("/badrange")
        // With no sidecar, the resume request has no If-Range. The answer starting at 0 leads to
        // one more request without Range, and the file still ends whole.
        assertEquals(listOf("/badrange bytes=1000- null", "/badrange null null"), requests)
        assertTrue(body.contentEquals(file.readBytes()))
    }

    @Test
    fun gzipBodyAndMissingFile() {
        download("/gzip")
        assertTrue(body.contentEquals(file.readBytes()))
        file.delete()
        download("/missing")
        // A 404 gives result -1 with the status text in the error.
        assertEquals(listOf("1", "-1 404 Not Found content"), results)
    }

    @Test
    fun storeLinkAndLoadErrors() {
        val promo = TargetApp(com.velvovik.adapters.promo.TargetAdKit("""{"alias":"com.example.game","suffix":"v2"}"""))
        HttpClients.openAd(app, promo, "M", AdType.Interstitial)
        assertEquals(
            "market://details?id=com.example.game&referrer=utm_source%3DPSVTargetAd" +
                    "%26utm_medium%3Dpsv_M_I_v2%26utm_campaign%3D${app.packageName}",
            shadowOf(app).nextStartedActivity.dataString
        )
        promo.inter_url = "example.com/game"
        HttpClients.openAd(app, promo, "M", AdType.Interstitial)
        assertEquals("https://example.com/game", shadowOf(app).nextStartedActivity.dataString)

        val agent = FakeNetAdapter.FakeAgent(AgentInfo("FakeNet", "p"), false)
        HttpClients.reportLoadError(agent, 4, "old", false)
        idle()
        // Code 4 replaces the given message with "The Ad expired" and error code 1001.
        assertEquals("The Ad expired" to 1001, agent.error to agent.errorCode)
        HttpClients.reportLoadError(agent, 7, "No creative", true)
        idle()
        // Code 7 with true keeps the message, sets error code 3, and bars further requests for
        // now.
        assertEquals("No creative" to 3, agent.error to agent.errorCode)
        assertTrue(!agent.isRequestAllowed)
    }
}
