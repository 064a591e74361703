package cache

import app.cache.download.CacheMetaStore

/** Told when a cached creative changes state ([CacheMetaStore.state]). */
interface CacheStateListener {
    /**
     * message is null when a creative already cached is reported; otherwise it is a download's
     * error text or "Cache removed".
     */
    fun onCacheStateChanged(cache: CacheMetaStore, message: String?)
}
