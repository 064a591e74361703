package app.cache.download

import cache.CacheStateListener
import com.cleversolutions.ads.AdType
import com.velvovik.adapters.promo.TargetAdKit
import com.velvovik.sdk.base.CASHandler
import java.io.File

/**
 * A promoted app of the store, with its creatives in the cache ([load]) and the listeners bound
 * to them.
 *
 * [status]: 0 or more usable, -1 removed, -2 installed on the device (not promoted).
 */
class TargetApp(kit: TargetAdKit) : TargetAdKit(kit.settings), CacheStateListener {
    /**
     * setApps drops entries whose status is -1.
     */
    var status = 0

    /** How many times the entry was read back from the cache file. */
    var retryCount = 0

    /** Read from the cache of an earlier start. */
    @Transient
    var cached = false

    /**
     * Transient: shows, caches and listeners start fresh each session and are not read back from
     * the cache file.
     */
    @Transient
    private var shows: IntArray? = null

    @Transient
    private var caches: HashMap<Int, CacheMetaStore>? = null

    @Transient
    private var listeners: HashSet<CacheStateListener>? = null

    /** Shows left in this session, by [AdType.ordinal]. */
    val counters: IntArray
        get() = shows ?: IntArray(AdType.values().size) { limit }.also { shows = it }

    fun isReady() = status >= 0

    /**
     * Needs both state 3 and the file on disk; a file deleted elsewhere counts as not ready.
     */
    fun isReady(type: Int) = caches?.get(type)?.let { it.isActive && it.file.exists() } == true

    /** The cached creative of a type (1 icon, 2 promo, 4 video). */
    fun content(type: Int): CacheMetaStore? = caches?.get(type)

    /**
     * Binds the listener and gets the creative of the type into the cache: one already there is
     * reported to it at once, one loading reports when done.
     */
    @Synchronized
    fun <T> load(type: Int, listener: T) where T : CacheStateListener, T : DownloadLog {
        val bound = listeners ?: HashSet<CacheStateListener>().also { listeners = it }
        bound.add(listener)
        val all = caches ?: HashMap<Int, CacheMetaStore>().also { caches = it }
        val cache = all[type] ?: run {
            val url = when (type) {
                1 -> icon
                2 -> promo
                4 -> video
                else -> null
            }
            // A type other than 1, 2 or 4, or a missing address, throws; the listener stays bound.
            if (url.isNullOrEmpty()) throw DownloadException("No creative of type $type for $alias")
            val label = if (type == 1) "Icon" else if (type == 2) "Promo" else "Video"
            // Files are named alias+suffix+"."+type; remove() deletes by the same prefix.
            CacheMetaStore(type, label, File(cacheDir(), "$alias$suffix.$type"), url, this)
        }
        all[type] = cache
        // A download under way reports to every bound listener when done, so none is started
        // again.
        if (cache.state() == 1) return
        if (cache.isActive && cache.file.exists()) {
            // Posted through CASHandler rather than called here, so the listener hears after load
            // returns, as it would for a download.
            CASHandler.post { listener.onCacheStateChanged(cache, null) }
            return
        }
        // A removed, failed or offline creative is downloaded again.
        cache.load(listener)
    }

    @Synchronized
    fun unbind(listener: CacheStateListener) {
        listeners?.remove(listener)
    }

    override fun onCacheStateChanged(cache: CacheMetaStore, message: String?) {
        // The list is copied under the lock and called outside it, so a listener may unbind during
        // the call.
        val bound = synchronized(this) { listeners?.toList() } ?: return
        bound.forEach { it.onCacheStateChanged(cache, message) }
    }

    /** Takes the app out of the store and its creatives out of the cache. */
    fun remove() {
        status = -1
        val caches = synchronized(this) { caches?.values?.toList() }
        // Outside the lock, since each remove() tells the listeners.
        caches?.forEach { it.remove() }
        // Also the files of an earlier start, which have no cache object here
        runCatching { cacheDir() }.getOrNull()
            ?.listFiles { file -> file.name.startsWith("$alias$suffix.") }?.forEach { it.delete() }
    }

    private fun cacheDir(): File {
        val context = HttpClients.getContextService()?.contextOrNull
            ?: throw DownloadException("No context for the cache")
        return File(context.cacheDir, "TargetAdCache")
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}

/** The promoted apps known to the SDK. */
class AppStore {
    var apps: List<TargetApp> = emptyList()
        private set

    fun setApps(apps: List<TargetApp>) {
        // Entries marked -1 are never kept: [a 0, b -1, c -2] keeps a and c.
        this.apps = apps.filter { it.status != -1 }
    }
}
