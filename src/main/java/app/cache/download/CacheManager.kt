package app.cache.download

import android.util.Log
import com.cleversolutions.ads.AdType
import com.velvovik.adapters.promo.TargetAdKit
import java.io.File
import java.io.ObjectOutputStream

/** Which promoted app a load gets, which apps are held by an ad, and what the cache keeps. */
class CacheManager {
    /** The app for a load, or null with the error's code and message. */
    class Result(val app: TargetApp?, val code: Int, val message: String?)

    /**
     * Apps held by a loaded ad; cleanup keeps their files even once installed.
     */
    private val inUse = HashSet<TargetApp>()
    /**
     * Round robin over usable apps for "any": with 3 apps, loads take indexes 0, 1, 2, 0.
     */
    private var cursor = 0

    /** The store's app of the kit, added to the store when it is new ("any" has none). */
    @Synchronized
    fun prepare(kit: TargetAdKit, type: AdType): TargetApp? {
        if (kit.alias == "any") return null
        val store = HttpClients.getAppStore()
        // An app is known by alias plus suffix.
        val known = store.apps.firstOrNull { it.alias == kit.alias && it.suffix == kit.suffix }
        if (known != null) {
            known.retryCount = 0
            return known
        }
        val app = TargetApp(kit)
        // An installed app stays in the store but isReady() is false, so load answers code 3.
        if (HttpClients.isAppInstalled(app.alias)) app.status = -2
        if (HttpClients.isDebug()) Log.d("CASTargetAds", "Prepare ${type.name} of ${app.alias}${app.suffix}")
        // setApps drops entries marked -1; the new app goes last.
        store.setApps(store.apps + app)
        return app
    }

    /**
     * The kit's app, or for "any" the next usable app with a creative for the format (those
     * loads use no shows of the app); a repeat of "any" answers no fill (code 3).
     */
    @Synchronized
    fun load(kit: TargetAdKit, adType: AdType, flags: Int, listener: DownloadLog): Result {
        if (!HttpClients.isReady()) return Result(null, 5, "Promo ads are not initialized")
        val app = prepare(kit, adType)
        if (app == null) {
            // Loads for "any" take nothing from the app's counters.
            val apps = HttpClients.getAppStore().apps.filter { it.isReady() && fits(it, adType) }
            if (apps.isEmpty()) return Result(null, 3, "No promoted app")
            return take(apps[cursor++ % apps.size], flags, listener)
        }
        if (!app.isReady()) return Result(null, 3, "The app is installed")
        // Counters start at the app's limit for each format.
        if (app.counters[adType.ordinal] <= 0) return Result(null, 6, "Show limit of the app")
        return take(app, flags, listener)
    }

    private fun take(app: TargetApp, flags: Int, listener: DownloadLog): Result {
        listener.onLog("Load ${app.alias}${app.suffix} creatives ${flags.toString(2)}")
        inUse.add(app)
        return Result(app, 3, "Every promoted app was tried")
    }

    private fun fits(app: TargetApp, adType: AdType) = when (adType) {
        AdType.Banner -> !app.icon.isNullOrEmpty()
        AdType.Rewarded -> !app.video.isNullOrEmpty()
        else -> !app.video.isNullOrEmpty() || !app.promo.isNullOrEmpty()
    }

    /** The ad no longer holds the app. */
    @Synchronized
    fun release(app: TargetApp) {
        inUse.remove(app)
    }

    /** Drops the creatives of installed apps no ad holds and saves the store for the next start. */
    @Synchronized
    fun cleanup() {
        val store = HttpClients.getAppStore()
        // An installed app still held by an ad stays until it is released and a later cleanup
        // runs.
        store.apps.filter { it.status == -2 && it !in inUse }.forEach { it.remove() }
        // setApps again drops the entries that remove() marked -1.
        store.setApps(store.apps)
        // Without a context the store is cleaned only in memory.
        val cacheDir = HttpClients.getContextService()?.contextOrNull?.cacheDir ?: return
        try {
            ObjectOutputStream(File(cacheDir, "TargetAdCacheMeta").outputStream()).use {
                // Copied to an ArrayList so the list written is Serializable; @Transient fields
                // are not written.
                it.writeObject(ArrayList(store.apps))
            }
        } catch (e: Throwable) {
            Log.e("CASTargetAds", "Catched save local data", e)
        }
    }
}
