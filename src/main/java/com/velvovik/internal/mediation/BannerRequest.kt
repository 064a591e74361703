/*
 * Loads banner ads of one size and hands them to banner views that wait in a queue of weak
 * references. tryLoad prunes the queue, checks the view's size and manager, adds the view and
 * starts a request. When a load succeeds, setLoaded gives the content to the newest matching view
 * and requests again while others wait; on failure, onLoadFailed notifies matching views.
 * cloneWithQueue moves the waiting views to a new loader with new floors and releases this one.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.bidding.AdLog
import com.velvovik.internal.content.BannerContent
import com.velvovik.internal.impl.BannerView
import com.velvovik.internal.lastpagead.LastPageAdAgent
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import java.lang.ref.WeakReference

internal class BannerRequest(
    adType: AdType,
    data: RemoteConfig,
    floors: FloatArray,
    size: AdSize?
) : MediationLoader(adType, data, floors, size) {

    /**
     * Newest entries sit at the end, and setLoaded takes from the end. Entries whose view has been
     * collected are dropped at the next pruning pass.
     */
    private val loadQueue = ArrayList<WeakReference<BannerView>>()

    override fun withFloors(data: RemoteConfig, floors: FloatArray): MediationLoader {
        return cloneWithQueue(data, floors)
    }

    override fun onLoadFailed(errorCode: Int, state: Byte) {
        super.onLoadFailed(errorCode, state)
        val error = AdError(errorCode)
        // In-place compaction: i is the next slot to keep and j scans. For [A autoload, B no
        // autoload, C autoload], A stays at 0, C moves to 1, i ends at 2 and index 2 is removed.
        // Dead views and views with another manager or size are also dropped.
        var i = 0
        var l = loadQueue.size
        var j = 0
        while (j < l) {
            val banner = loadQueue[j]
            val bannerView = banner.get()
            if (bannerView != null && bannerView.getManager() == manager) {
                if (bannerView.getSize() == adSize) {
                    bannerView.onAdContentNotReady(error)
                    // Only views with autoload enabled stay in the queue
                    if (bannerView.isAutoloadEnabled) {
                        if (i != j) {
                            loadQueue[i] = banner
                        }
                        i++
                    }
                }
            }
            j++
        }
        // If every entry was kept, there is nothing to trim. Otherwise the tail is removed from
        // the last index down, so the indices still to be removed stay valid.
        if (i < loadQueue.size) l = loadQueue.lastIndex else return
        for (k in l downTo i) {
            loadQueue.removeAt(k)
        }
    }

    fun tryLoad(adView: BannerView, content: BannerContent?) {
        // The same compaction also drops adView itself, so re-adding it below moves it to the end
        // instead of duplicating it.
        var i = 0
        var l = loadQueue.size
        var j = 0
        while (j < l) {
            val banner = loadQueue[j]
            val bannerView = banner.get()
            if (bannerView != null && bannerView.getManager() == manager && bannerView != adView) {
                if (i != j) {
                    loadQueue[i] = banner
                }
                i++
            }
            j++
        }
        if (i < loadQueue.size) {
            l = loadQueue.lastIndex
            for (j in l downTo i) {
                loadQueue.removeAt(j)
            }
        }

        // A view that fails a check is left out of the queue, because the pruning pass has already
        // removed it.
        if (adView.getSize() != adSize) {
            AdLog.log(getTag(), ": Try load not match ad size", Log.WARN, "CAS.AI")
            return
        }
        val manager = manager ?: run {
            AdLog.log(getTag(), ": Try load not match mediation manager", Log.WARN, "CAS.AI")
            return
        }
        if (adView.getManager() != manager) {
            AdLog.log(getTag(), ": Try load not match mediation manager", Log.WARN, "CAS.AI")
            return
        }
        content?.onLoadRequested()
        // The view is queued before the enabled check, so a disabled banner stays queued even
        // though it gets error 1002.
        loadQueue.add(WeakReference(adView))
        if (!manager.isEnabled(AdType.Banner)) {
            adView.onAdContentNotReady(AdError(1002))
            return
        }
        val context = adView.context
        // A null view context keeps the previously stored one.
        if (context != null) weakContext = context

        resetState()
        request()
    }

    fun cloneWithQueue(data: RemoteConfig, floors: FloatArray): BannerRequest {
        val next = BannerRequest(
            adType = type,
            data = data,
            floors = floors,
            size = adSize
        ).also {
            it.manager = manager
        }
        // Draining from the end and appending to next reverses the queue order. Each tryLoad call
        // on next also starts a request there.
        while (true) {
            val banner = loadQueue.removeLastOrNull() ?: break
            val bannerView = banner.get()
            if (bannerView != null) next.tryLoad(bannerView, null)
        }
        // This loader is released only after all live views have been handed over.
        release()
        return next
    }

    override fun getTag(): String {
        return "Banner$adSize"
    }

    override fun setLoaded() {
        super.setLoaded()
        var adView: BannerView? = null
        // Pops views until one is live and matches both size and manager. Collected views are
        // skipped silently, and mismatched ones are logged and discarded.
        while (true) {
            if (loadQueue.isEmpty()) {
                if (Services.isDebugMode) {
                    AdLog.log(getTag(), ": Ad Loaded but the Ad Container is not found", Log.DEBUG, "CAS.AI")
                }
                return
            }
            adView = loadQueue.removeAt(loadQueue.lastIndex).get()
            if (adView != null) {
                if (adView.getSize() == adSize && adView.getManager() == manager) {
                    break
                }
                Log.println(
                    Log.WARN,
                    "CAS.AI",
                    getTag() + ": Invalid view removed from queue with size ${adView.getSize()} and manager ${adView.getManager()?.managerID}"
                )
                adView = null
            }
        }
        adView!!

        // With no agent from the waterfall, the manager's last-page content is wrapped as a
        // fallback agent. If there is no such content, the view is queued again, which starts a
        // new request.
        var agent = pollBestAgent()
        if (agent == null) {
            val content = manager?.lastPageAdContent
            if (content == null) {
                Log.println(Log.WARN, "CAS.AI", getTag() + ": Ad Loaded but the agent not found")
                tryLoad(adView, null)
                return
            }
            // If neither the view nor the stored context is available, this returns without
            // queuing the view again.
            agent = LastPageAdAgent(
                context = adView.context ?: weakContext ?: return,
                content = content,
                service = waterfallManager,
                info = AgentInfo(
                    "LastPage",
                    if (Services.networkState.isConnected()) "WithNet" else "NoNet",
                    level = 12
                )
            )
        }
        // If the view throws while taking the content, the error is reported against the agent and
        // the view is queued again.
        try {
            adView.onAdContentReady(agent, this)
        } catch (e: Throwable) {
            onUnitError(agent, e)
            tryLoad(adView, null)
            return
        }

        // Further waiting views get a fresh load cycle.
        if (loadQueue.isNotEmpty()) {
            resetState()
            request()
        }
    }

    override fun request() {
        // Unlike the other passes, this one does not check size and only keeps live views with the
        // current manager. The base request runs only if at least one remains.
        var i = 0
        var l = loadQueue.size
        var j = 0
        while (j < l) {
            val banner = loadQueue[j]
            val bannerView = banner.get()
            if (bannerView != null && bannerView.getManager() == manager) {
                if (i != j) {
                    loadQueue[i] = banner
                }
                i++
            }
            j++
        }
        if (i < loadQueue.size) {
            l = loadQueue.lastIndex
            for (j in l downTo i) {
                loadQueue.removeAt(j)
            }
        }
        if (loadQueue.isNotEmpty()) {
            super.request()
        }
    }

    /**
     * Retries go through the same pruning, so a retry is skipped once no view is waiting.
     */
    override fun retryRequest() {
        request()
    }
}
