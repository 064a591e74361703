/*
 * Holds the shared state for cross-promotion ads: a lazily built OkHttp client, the debug,
 * referrer, ready and tablet flags, an AppStore of TargetApp entries and a CacheManager. At start,
 * initialize reads a serialized list of TargetApp from the cache directory, counts another read
 * for each entry, marks apps already installed with status -2 and hands the list to the AppStore.
 * openAd tries the app's direct link for the ad type and otherwise opens a store page whose
 * referrer carries a tracking id. reportLoadError turns numeric load errors into MediationAgent
 * failure calls. setContextService should come before initialize or isAppInstalled, since both
 * return early without a context.
 */
package app.cache.download

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.velvovik.adapters.promo.views.CrossPromo
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASAnalytics
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdType
import okhttp3.OkHttpClient
import java.io.File
import java.io.FileInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.util.concurrent.TimeUnit

object HttpClients {

    /**
     * Built on the first getHttpClient call and returned by every later call.
     */
    private var httpClient: OkHttpClient? = null
    /**
     * initialize sets this to true even when loadLocalCache returned early or failed.
     */
    private var ready = false
    /**
     * When true, openStoreLink sends only the package alias, with no referrer query.
     */
    private var noReferrer = false
    private var debug = false
    private var contextService: ContextService? = null
    private var appStore = AppStore()
    private val cacheManager = CacheManager()
    private var tablet = false

    fun getAppStore(): AppStore = appStore

    fun cacheManager() = cacheManager

    /** Reads the apps of the last start and takes loads from then on. */
    fun initialize() {
        loadLocalCache()
        setReady(true)
    }

    /** Test ads: store links carry no referrer. */
    fun setDemoMode(value: Boolean) = setNoReferrer(value)

    fun setTablet(value: Boolean) {
        tablet = value
    }

    /**
     * Example: model "M", AdType.Rewarded and an empty suffix give "psv_M_R_~0"; with suffix "x"
     * the result is "psv_M_R_x".
     */
    private fun buildTrackingId(model: String, type: AdType, app: TargetApp): String {
        val adTypeCode = when (type) {
            AdType.Interstitial -> "_I"
            AdType.Rewarded -> "_R"
            AdType.Banner -> "_B"
            AdType.Native -> "_N"
            else -> "_U"
        }
        val suffix = app.suffix.ifEmpty { "~0" }
        return "psv_$model${adTypeCode}_$suffix"
    }

    /**
     * Native and other types have no direct link and go straight to the store. A direct link that
     * fails to start also falls back to the store.
     */
    fun openAd(context: Context, app: TargetApp, label: String, adType: AdType) {
        val url = when (adType) {
            AdType.Interstitial -> app.inter_url
            AdType.Rewarded -> app.reward_url
            AdType.Banner -> app.banner_url
            else -> null
        }
        if (url.isNullOrEmpty() || !openUrl(context, url)) {
            val utmContent = buildTrackingId(label, adType, app)
            openStoreLink(context, app.alias, utmContent)
        }
    }

    private fun openUrl(context: Context, url: String): Boolean {
        return try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(if (!url.startsWith("http")) "https://$url" else url)
            )
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, null)
            true
        } catch (ex: Throwable) {
            Log.e("CASTargetAds", "Catched ", ex)
            false
        }
    }

    /**
     * The utm values are percent-encoded (%3D for '=', %26 for '&') so they stay inside the single
     * referrer parameter. Example: alias "a.b", medium "psv_M_R_~0" and package "c.d" give
     * "a.b&referrer=utm_source%3DPSVTargetAd%26utm_medium%3Dpsv_M_R_~0%26utm_campaign%3Dc.d".
     */
    private fun openStoreLink(context: Context, alias: String, utmMedium: String?) {
        var src = context.applicationContext.packageName
        val query = StringBuilder(alias)
        if (!noReferrer) {
            query.append("&referrer=utm_source%3D")
            query.append("PSVTargetAd")
            if (!utmMedium.isNullOrEmpty()) {
                query.append("%26utm_medium%3D")
                query.append(utmMedium)
            }
            if (!src.isNullOrEmpty()) {
                query.append("%26utm_campaign%3D")
                query.append(src)
            }
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$query"))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, null)
        } catch (activityEx: ActivityNotFoundException) {
            openUrl(context, "https://play.google.com/store/apps/details?id=$query")
        }
    }

    fun setDebug(value: Boolean) {
        debug = value
    }

    fun isDebug() = debug

    fun isReady() = ready
    fun setReady(value: Boolean) {
        ready = value
    }

    fun setNoReferrer(value: Boolean) {
        noReferrer = value
    }

    fun setContextService(service: ContextService?) {
        contextService = service
    }

    fun getContextService() = contextService

    /**
     * First asks for the package info. On Android 10 and later it also looks for the CrossPromo
     * activity with this action and category inside that package. No context, or any error, gives
     * false.
     */
    fun isAppInstalled(bundle: String): Boolean {
        try {
            val pm = contextService?.contextOrNull?.packageManager ?: return false
            if (runCatching { pm.getPackageInfo(bundle, 0) }.getOrNull() != null) return true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val intent = Intent("com.cleversolutions.ads.CrossPromo")
                intent.addCategory(Intent.CATEGORY_INFO)
                intent.setComponent(ComponentName(bundle, CrossPromo::class.java.name))
                val resolveInfoList = pm.queryIntentActivities(intent, 0)
                if (resolveInfoList.any { it.activityInfo?.packageName == bundle })
                    return true
            }
        } catch (_: Throwable) {
        }
        return false
    }

    /**
     * Marks installed apps with status -2 in two passes. The first pass, on Android 10 and later,
     * matches the packages that answer the CrossPromo query against each alias. The second checks
     * the package info of every app whose isReady() is false. A failed lookup leaves that app
     * unchanged.
     */
    private fun skipInstalledApps(apps: ArrayList<TargetApp>) {
        if (apps.isEmpty()) return
        val pm = contextService?.contextOrNull?.packageManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val intent = Intent("com.cleversolutions.ads.CrossPromo")
                intent.addCategory(Intent.CATEGORY_INFO)
                val resolveInfoList = pm.queryIntentActivities(intent, 0)
                resolveInfoList.forEach { resolveInfo ->
                    resolveInfo.activityInfo?.let { activityInfo ->
                        val packageName = activityInfo.packageName
                        for (app in apps) {
                            if (packageName == app.alias) {
                                val appKey = app.alias + app.suffix
                                if (debug)
                                    Log.d("CASTargetAds", "App already installed and skipped: $appKey")
                                app.status = -2
                                // Only the first app in the list with this alias is marked by this
                                // pass.
                                break
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e("CASTargetAds", "Catched Query intent activities failed", e)
        }

        apps.forEach { app ->
            if (!app.isReady()) {
                try {
                    pm.getPackageInfo(app.alias, 0)
                    val appKey = app.alias + app.suffix
                    if (debug)
                        Log.d("CASTargetAds", "App already installed and skipped: $appKey")
                    app.status = -2
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Every bit of flag must be set: value 6 with flag 2 gives true, and with flag 3 gives false
     * (6 and 3 is 2). Flag 0 always gives true.
     */
    fun hasFlag(value: Int, flag: Int): Boolean {
        return (value and flag) == flag
    }

    /**
     * Codes 1004 and 6 pass a third argument of 300_000 when single is true and 30_000 otherwise.
     * Code 0 prefixes "Internal error". Code 3 without a message uses the code-only overload.
     * Unknown codes are reported as 0 with the text "code message", so 9 and "x" give "9 x".
     */
    fun reportLoadError(agent: MediationAgent, code: Int, message: String?, single: Boolean) {
        if (code == 0) {
            agent.onAdFailedToLoad("Internal error: $message", code)
            return
        }
        if (code == 1004) {
            agent.onAdFailedToLoad(message, code, if (single) 300_000 else 30_000)
            return
        }
        when (code) {
            2 -> {
                agent.onAdFailedToLoad("Network error: $message", code)
            }
            3 -> {
                if (message.isNullOrEmpty()) {
                    agent.onAdFailedToLoad(code)
                } else {
                    agent.onAdFailedToLoad(message, code)
                }
            }

            4 -> {
                // Codes 4, 5 and 7 are passed on as codes CODE_NOT_READY, 0 and 3.
                agent.onAdFailedToLoad("The Ad expired", AdError.CODE_NOT_READY, 0)
            }
            5 -> {
                agent.onAdFailedToLoad("Fail: $message", 0, 5_000)
            }
            6 -> {
                agent.onAdFailedToLoad(message, code, if (single) 300_000 else 30_000)
            }
            7 -> {
                agent.onAdFailedToLoad(message, 3, 5_000)
            }
            else -> {
                agent.onAdFailedToLoad("$code $message", 0)
            }
        }
    }

    /**
     * The content key is added only when content is non-empty. The other three keys are always
     * set.
     */
    fun logCrossPromoEvent(agent: MediationAgent, modelName: String, type: String, state: String, content: String?) {
        val param = Bundle()
        param.putString("model", modelName)
        param.putString("ad", type)
        param.putString("state", state)
        if (!content.isNullOrEmpty()) {
            param.putString("content", content)
        }
        agent.logAnalytics(CASAnalytics.eventNameForCrossPromo, param)
    }

    /**
     * The client has no response cache and 30-second read and connect timeouts. It follows
     * redirects, including ones between http and https.
     */
    fun getHttpClient(): OkHttpClient {
        val client = httpClient
        if (client != null) return client
        val builder = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .cache(null)
            .followRedirects(true)
            .followSslRedirects(true)

        val newClient = builder.build()
        httpClient = newClient
        return newClient
    }

    /**
     * Returns early when the AppStore already holds apps, when there is no context or when the
     * file is missing. Data that is not an ArrayList is ignored, and elements that are not
     * TargetApp are dropped.
     */
    fun loadLocalCache() {
        if (appStore.apps.isNotEmpty()) {
            if (debug)
                Log.d("CASTargetAds", "You call initialization when sdk ready")
            return
        }

        val cacheDir = contextService?.contextOrNull?.cacheDir ?: return
        val file = File(cacheDir, "TargetAdCacheMeta")
        try {
            if (!file.exists()) return
            val inputStream = FileInputStream(file)
            val loaded = inputStream.use { ObjectInputStream(it).readObject() } as? ArrayList<*> ?: return

            val apps: ArrayList<TargetApp> = loaded.filterIsInstanceTo(ArrayList<TargetApp>())

            // Each read increments retryCount, so an entry that survived three reads is removed on
            // the fourth (retryCount 4 > 3). A ready entry that stays has its status reset to 0.
            apps.forEach { app ->
                app.retryCount++
                app.cached = true
                when {
                    // Entries read from cache too many times are dropped
                    app.retryCount > 3 -> app.remove()
                    else -> {
                        if (app.isReady()) app.status = 0
                        val appKey = app.alias + app.suffix
                        if (debug)
                            Log.d("CASTargetAds", "Read cache of $appKey")
                    }
                }
            }

            // Runs after the status reset so that installed apps end with status -2.
            skipInstalledApps(apps)
            appStore.setApps(apps)
        } catch (ex: InvalidClassException) {
            Log.e("CASTargetAds", "Load local data ${ex.localizedMessage}")
        } catch (ex: Throwable) {
            Log.e("CASTargetAds", "Catched load local data", ex)
            file.delete()
        }
    }
}
