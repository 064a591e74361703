package app.cache.download

import java.io.Serializable

/**
 * A promoted app: its package (alias) with the creative suffix, and the addresses its ads open.
 *
 * [status]: 0 or more usable, -1 removed, -2 installed on the device (not promoted).
 */
class TargetApp(val alias: String, val suffix: String) : Serializable {
    var inter_url: String? = null
    var reward_url: String? = null
    var banner_url: String? = null
    var status = 0

    /** How many times the entry was read back from the cache file. */
    var retryCount = 0

    /** Read from the cache of an earlier start. */
    @Transient
    var cached = false

    fun isReady() = status >= 0

    fun remove() {
        status = -1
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
        this.apps = apps.filter { it.status != -1 }
    }
}
