/*
 * Downloads one URL into a cache file and keeps a sidecar ".casMeta" map with the response's
 * validator and encoding headers. When that map shows the server allows byte ranges and sent
 * unencoded content, the download resumes from the file's current length. run creates the parent
 * directory and then calls download, which loops: it checks connectivity and the completed-cache
 * marker, sends the request, validates the status and Content-Range, and streams the body into the
 * file. Only after the file is flushed does it write Complete=1 into the metadata. Results go
 * through postResult, which posts deliverResult to the CAS handler; that sets finished and
 * notifies the target.
 */
package app.cache.download

import com.velvovik.sdk.base.CASHandler
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.Call
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpHeaders
import okhttp3.internal.http.RealResponseBody
import okio.BufferedSink
import okio.BufferedSource
import okio.GzipSource
import okio.Okio

/**
 * Downloads a single URL into a cache file, resuming a partial download when the
 * stored metadata allows it, and reports the result to the target on the CAS handler.
 */
class FileDownloader(private val url: String,
                     private val cacheFile: File,
                     private val target: CacheMetaStore,
                     private val logger: DownloadLog) : Runnable {

    /**
     * Set only inside deliverResult, so it turns true on the handler's thread after a result is
     * posted, not when download returns.
     */
    private var finished = false
    /**
     * Absent headers are stored as null; the unchecked cast changes only the static type, so
     * readers can still meet null values. The map is written without the Complete key and returned
     * so download can add it once the body is fully written.
     */
    private fun storeHeaders(headers: Headers): HashMap<String, String> {
        val meta = HashMap<String, String?>()
        meta["ETag"] = headers["ETag"]
        meta["Last-Modified"] = headers["Last-Modified"]
        meta["Content-Encoding"] = headers["Content-Encoding"]
        meta["Accept-Ranges"] = headers["Accept-Ranges"]
        @Suppress("UNCHECKED_CAST")
        val stored = meta as HashMap<String, String>
        CacheMetaStore.metas.write(File(cacheFile.path + ".casMeta"), stored)
        return stored
    }

    /**
     * The request asks for identity encoding, but a gzip response that has a body is still
     * unwrapped through GzipSource. Its length is given as -1 because the decompressed size is
     * unknown. Any other case returns the raw body, asserted non-null.
     */
    private fun decodeBody(networkResponse: Response): ResponseBody {
        return if ("gzip".equals(networkResponse.header("Content-Encoding"), true)
            && HttpHeaders.hasBody(networkResponse)
            && networkResponse.body() != null) {
            val gzipSource = GzipSource(networkResponse.body()!!.source())
            RealResponseBody(networkResponse.header("Content-Type"), -1L, Okio.buffer(gzipSource))
        } else {
            networkResponse.body()!!
        }
    }

    private fun download() {
        // Shared by restarts and socket-timeout retries across loop iterations, so both kinds draw
        // on the same count.
        var retryCount = 0
        val metaFile = File(cacheFile.path + ".casMeta")
        while (true) {
            // Reset on each pass so the finally block closes only this attempt's resources.
            var response: Response? = null
            var call: Call? = null
            var sink: BufferedSink? = null
            var source: BufferedSource? = null
            try {
                if (!CASHandler.isNetworkConnected()) {
                    postResult(2, "Bad internet connection")
                    return
                }
                val defaultClient = HttpClients.getHttpClient()
                // The bytes already on disk are the resume point; for example, a 4096-byte file
                // leads to "Range: bytes=4096-".
                var currentOffset = if (cacheFile.exists()) cacheFile.length() else 0L
                val headers = CacheMetaStore.metas.read(metaFile)
                // A non-empty file whose metadata says Complete=1 is reported as success without
                // any network request.
                if (currentOffset > 0L && headers["Complete"] == "1") {
                    logger.onLog("Download > Using cache dispatch existing file")
                    postResult(1, "")
                    return
                }
                logger.onLog("Download > Connect begin")
                val builder = Request.Builder().url(url)
                addResumeHeaders(currentOffset, builder, headers)
                val request = builder.build()
                call = defaultClient.newCall(request)
                response = call.execute()
                val code = response.code()
                logger.onLog("Download > Connect done with code: $code, Start download from bytes: $currentOffset")
                if (code == 404) {
                    postResult(-1, "404 Not Found content")
                    try { response.body()?.close() } catch (ignored: Throwable) {}
                    try { call.cancel() } catch (ignored: Throwable) {}
                    return
                }
                if (shouldRestart(currentOffset, code, response)) {
                    retryCount++
                    if (retryCount <= 5) {
                        logger.onWarning("Download > Wrong response retry download #$retryCount")
                        cacheFile.delete()
                        metaFile.delete()
                        try { response.body()?.close() } catch (ignored: Throwable) {}
                        try { call.cancel() } catch (ignored: Throwable) {}
                        // The file and metadata were deleted above, so the next pass computes
                        // offset 0 and sends no Range.
                        continue
                    }
                    throw DownloadException("Wrong response Code: $code")
                }
                if (!response.isSuccessful()) {
                    throw DownloadException("Response not Successful Code: $code")
                }
                // A 200 means the server sent the whole entity, for example because If-Range no
                // longer matched. The partial file is discarded so the body is written from byte
                // 0.
                if (code != 206) {
                    cacheFile.delete()
                    currentOffset = 0L
                }
                // Old metadata is dropped before storeHeaders writes fresh metadata without
                // Complete, so an interrupted download is never taken for a finished one.
                metaFile.delete()
                val responseHeaders = response.headers()
                val contentEncoding = responseHeaders["Content-Encoding"]
                // Only gzip or identity can be decoded; anything else clears the cache and fails
                // this attempt.
                if (contentEncoding != null
                    && !"gzip".equals(contentEncoding, true)
                    && !"identity".equals(contentEncoding, true)) {
                    cacheFile.delete()
                    metaFile.delete()
                    throw IOException("Unknown Content Encoding: $contentEncoding")
                }
                val meta = storeHeaders(responseHeaders)
                if (!HttpHeaders.hasBody(response)) {
                    throw IOException("Response body is null")
                }
                val responseBody: ResponseBody = decodeBody(response)
                source = responseBody.source()
                logger.onLog("Download > final offset = $currentOffset")
                // Appending happens only for a validated 206 with a nonzero offset; otherwise the
                // file is truncated by Okio.sink.
                val appending = currentOffset != 0L
                sink = Okio.buffer(if (appending) Okio.appendingSink(cacheFile) else Okio.sink(cacheFile))
                var bytesLoaded = currentOffset
                var byteCount = 0L
                val sinkBuffer = sink.buffer()
                // Each read moves up to 2048 bytes into the sink's own buffer, and emit pushes
                // them to the file. If the file is deleted from outside, the next chunk aborts the
                // download.
                while (source.read(sinkBuffer, 2048L).also { byteCount = it } != -1L) {
                    if (!cacheFile.exists()) throw DownloadException("Cache file removed")
                    sink.emit()
                    bytesLoaded += byteCount
                }
                sink.flush()
                logger.onLog("Download > Complete $bytesLoaded byte $url")
                // Completion is recorded only after flush, which is what lets a later run take the
                // cache shortcut.
                meta["Complete"] = "1"
                CacheMetaStore.metas.write(metaFile, meta)
                postResult(1, "")
                try { response.body()?.close() } catch (ignored: Throwable) {}
                try { call.cancel() } catch (ignored: Throwable) {}
                try { sink.close() } catch (ignored: Throwable) {}
                try { source.close() } catch (ignored: Throwable) {}
                return
            } catch (e: Throwable) {
                var shouldRetry = false
                try {
                    // The post-increment compares before adding, so timeouts retry while the count
                    // is 0 through 4. After two restarts, only three timeout retries remain.
                    if (e is SocketTimeoutException && retryCount++ < 5) {
                        logger.onWarning("Download > SocketTimeoutException retry download #$retryCount")
                        shouldRetry = true
                    }
                    if (!shouldRetry) {
                        // An I/O failure while offline is reported as code 2 rather than as a
                        // generic failure.
                        if (e is IOException && !CASHandler.isNetworkConnected()) {
                            postResult(2, "Bad internet connection")
                            return
                        }
                        logger.onWarning("Download > ${e.javaClass.getName()} ${e.localizedMessage}")
                        postResult(-1, e.localizedMessage)
                        return
                    }
                } finally {
                    // Runs both before the return paths and before a retry, so the next pass never
                    // reuses an open call, sink or source.
                    try { response?.body()?.close() } catch (ignored: Throwable) {}
                    try { call?.cancel() } catch (ignored: Throwable) {}
                    try { sink?.close() } catch (ignored: Throwable) {}
                    try { source?.close() } catch (ignored: Throwable) {}
                }
                if (shouldRetry) continue else return
            }
        }
    }

    /**
     * In this file, 1 means success, 2 means no network and -1 means any other failure.
     */
    private fun postResult(result: Int, error: String?) {
        CASHandler.post { deliverResult(this, result, error) }
    }

    private fun addResumeHeaders(offset: Long,
                                 requestBuilder: Request.Builder,
                                 metaMap: HashMap<String, String>) {
        // Identity encoding keeps the file's byte offsets equal to the server's byte positions.
        requestBuilder.addHeader("Accept-Encoding", "identity")
        if (!cacheFile.exists()) return
        val acceptRange = metaMap["Accept-Ranges"]
        // A missing Accept-Ranges header still permits resuming; an explicit value other than
        // bytes, or a stored non-identity encoding, stops before Range is added.
        if (acceptRange != null && !"bytes".equals(acceptRange, true)) return
        val contentEncoding = metaMap["Content-Encoding"]
        if (contentEncoding != null && !"identity".equals(contentEncoding, true)) return
        if (offset > 0L) requestBuilder.addHeader("Range", "bytes=$offset-")
        // The ETag is preferred as the If-Range validator, with Last-Modified as the fallback;
        // with neither, the Range is sent unconditionally.
        var etag: String? = metaMap["ETag"]
        if (etag == null || etag.isEmpty()) {
            etag = metaMap["Last-Modified"]
            if (etag == null || etag.isEmpty()) return
        }
        requestBuilder.addHeader("If-Range", etag)
    }

    /**
     * A 416 means the offset lies beyond the resource; a 206 starting elsewhere would corrupt an
     * append. Both cases restart from scratch.
     */
    private fun shouldRestart(offset: Long, code: Int, response: Response): Boolean {
        return (code == 206 && !isResumeValid(response, offset)) || code == 416
    }

    /**
     * With an offset of 4096, "bytes 4096-9999/10000" is valid, while "bytes 0-9999/10000" forces
     * a restart.
     */
    private fun isResumeValid(response: Response, bytesLoaded: Long): Boolean {
        val contentRange = ContentRange(response.headers().get("Content-Range"))
        return response.code() == 206
                && "bytes".equals(contentRange.unit, true)
                && contentRange.start >= 0L
                && bytesLoaded == contentRange.start
    }

    fun isFinished(): Boolean {
        return finished
    }

    override fun run() {
        logger.onLog("Download > Init $url\nto: $cacheFile")
        try {
            // mkdirs reports failure by returning false, so only a thrown exception reaches the
            // catch; a false result falls through to download.
            cacheFile.getParentFile()?.mkdirs()
        } catch (throwable: Throwable) {
            logger.onWarning("Create cache: $url failed: $throwable")
            postResult(-1, "Create cache" + throwable.localizedMessage)
            return
        }
        download()
    }

    companion object {
        /**
         * Called from the posted lambda, so finished and onResult run on the handler's thread; the
         * third argument is always null here.
         */
        private fun deliverResult(downloader: FileDownloader,
                                  result: Int,
                                  error: String?) {
            downloader.finished = true
            downloader.target.onResult(result, error, null)
        }
    }

    private class ContentRange(header: String?) {
        val start: Long
        val end: Long
        val total: Long
        val unit: String?

        init {
            var parsedStart = -1L
            var parsedEnd = -1L
            var parsedTotal = -1L
            var parsedUnit: String? = null
            if (!header.isNullOrEmpty()) {
                val parts = header.trim().split(Regex("\\s+")).toTypedArray()
                // A header with fewer than two whitespace-separated tokens leaves every field at
                // its default, including unit.
                if (parts.size >= 2) {
                    if (parts.isNotEmpty()) parsedUnit = parts[0]
                    if (parts.size > 1 && parts[1].isNotEmpty()) {
                        val rangeAndTotal = parts[1].split("/").toTypedArray()
                        if (rangeAndTotal.size == 2) {
                            if (rangeAndTotal[0].isNotEmpty()) {
                                val rangeParts = rangeAndTotal[0].split("-").toTypedArray()
                                if (rangeParts.size == 2 && rangeParts[0].isNotEmpty() && rangeParts[1].isNotEmpty()) {
                                    try { parsedStart = rangeParts[0].toLong() } catch (ignored: Throwable) {}
                                    try { parsedEnd = rangeParts[1].toLong() } catch (ignored: Throwable) {}
                                }
                            }
                            if (rangeAndTotal[1].isNotEmpty()) {
                                try { parsedTotal = rangeAndTotal[1].toLong() } catch (ignored: Throwable) {}
                            }
                        }
                    }
                }
            }
            start = parsedStart
            end = parsedEnd
            total = parsedTotal
            unit = parsedUnit
        }
    }
}
