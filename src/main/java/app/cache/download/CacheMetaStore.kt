package app.cache.download

import cache.CacheStateListener
import java.io.File
import java.util.Properties

/**
 * One cached creative: its file, downloaded from [url] by a [FileDownloader], and its state.
 *
 * [state]: 0 removed, 1 loading, 2 no connection, 3 ready, -1 failed. [type]: 1 icon, 2 promo
 * image, 4 video, 8 playable.
 */
open class CacheMetaStore(
    private val type: Int,
    private val label: String,
    val file: File,
    val url: String,
    private val listener: CacheStateListener?
) {
    /**
     * Volatile, because the download's thread sets it through onResult while others read it.
     */
    @Volatile
    private var state = 0

    fun state() = state

    fun type() = type

    fun label() = label

    val isActive: Boolean
        get() = state == 3

    /** Starts the download of [url] on a thread of its own. */
    fun load(logger: DownloadLog) {
        // Set before the thread starts, so a second load sees 1 and starts no second download.
        state = 1
        Thread(FileDownloader(url, file, this, logger), "CASTargetAds").start()
    }

    /** Deletes the file with its metadata and tells the listener. */
    fun remove() {
        state = 0
        file.delete()
        File(file.path + ".casMeta").delete()
        listener?.onCacheStateChanged(this, "Cache removed")
    }

    /** The download's result: 1 done, 2 no connection, -1 failed. */
    open fun onResult(result: Int, error: String?, extra: Any?) {
        // Any other result, e.g. 0, becomes -1.
        state = if (result == 1) 3 else if (result == 2) 2 else -1
        listener?.onCacheStateChanged(this, error)
    }

    /** The ".casMeta" files kept beside the cache files: a download's response headers. */
    object Metas {
        fun read(file: File): HashMap<String, String> {
            val map = HashMap<String, String>()
            if (!file.exists()) return map
            try {
                val properties = Properties()
                file.inputStream().use { properties.load(it) }
                properties.stringPropertyNames().forEach { map[it] = properties.getProperty(it) }
            } catch (e: Exception) {
                // An unreadable file is deleted and read as empty, like a missing one.
                file.delete()
            }
            return map
        }

        /** Writes the entries that have a value. */
        fun write(file: File, meta: Map<String, String?>) {
            val properties = Properties()
            // Properties throws on a null value, so those entries are skipped.
            meta.forEach { (key, value) -> if (value != null) properties.setProperty(key, value) }
            file.outputStream().use { properties.store(it, null) }
        }
    }

    companion object {
        val metas = Metas
    }
}
