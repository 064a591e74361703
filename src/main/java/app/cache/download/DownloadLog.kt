package app.cache.download

/** Where a download writes its log lines. */
interface DownloadLog {
    /**
     * One line per call, such as the creatives a load asks for.
     */
    fun onLog(message: String)

    fun onWarning(message: String)
}

/** A download that cannot go on (a bad answer of the server, or the cache file gone). */
class DownloadException(message: String) : java.io.IOException(message)
