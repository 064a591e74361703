/*
 * Downloads an ad unit's assets and reports a cache result when the download finishes. loadAd
 * starts the download, and the wrapped completion callback passes the success flag to
 * handleCacheResult, which either fails at once or calls cacheAssets before notifying the
 * asset-downloaded callback.
 */
package com.chartboost.sdk.impl

import android.os.Handler
import com.chartboost.sdk.Mediation
import java.util.concurrent.atomic.AtomicInteger

class AssetCacheLoader(
    val downloader: AssetDownloader,
    val timeSource: TimeSource,
    val videoRepository: VideoRepository,
    var uiHandler: Handler,
    var adType: AdType2,
    val mediation: Mediation?
) : AdCacheLoader {
    override fun loadAd(
        appRequest: AppRequest,
        adTypeTraitsName: String,
        assetDownloadedCallback: AssetDownloadedCallback,
        adUnitLoaderCallback: AdUnitLoaderCallback
    ) {
        // A request without an ad unit returns here before any download starts, so neither
        // callback is called for it.
        val adUnit = appRequest.adUnit ?: return
        downloader.prepare()
        downloader.downloadAssets(
            DownloadPriority.NORMAL,
            adUnit.assets,
            AtomicInteger(),
            CallbackExecutor.instance().wrap { success ->
                handleCacheResult(appRequest, adUnit, adUnitLoaderCallback, assetDownloadedCallback, success)
            },
            adTypeTraitsName
        )
    }

    private fun handleCacheResult(
        appRequest: AppRequest,
        adUnit: AdUnit,
        adUnitLoaderCallback: AdUnitLoaderCallback,
        assetDownloadedCallback: AssetDownloadedCallback,
        success: Boolean
    ) {
        // A failed download skips cacheAssets, so no cache_finish_success event is tracked and
        // FAILURE is reported.
        val finalCacheResult =
            if (success) cacheAssets(appRequest, adUnit, adUnitLoaderCallback) else CacheResult.FAILURE
        assetDownloadedCallback.onAssetDownloaded(appRequest, finalCacheResult)
    }

    fun cacheAssets(
        appRequest: AppRequest,
        adUnit: AdUnit,
        adUnitLoaderCallback: AdUnitLoaderCallback
    ): CacheResult {
        adUnitLoaderCallback.trackEvent(appRequest, "cache_finish_success")
        // For example, a unit without video yields READY_TO_SHOW, while a video unit yields
        // SUCCESS.
        return if (adUnit.hasVideo) {
            cacheVideoAsset(adUnit)
        } else {
            CacheResult.READY_TO_SHOW
        }
    }

    private fun cacheVideoAsset(adUnit: AdUnit): CacheResult {
        // Download the video only when it is not cached yet
        if (!videoRepository.isCached(adUnit.videoFilename)) {
            videoRepository.downloadVideo(adUnit.videoUrl, adUnit.videoFilename, false, null)
        }
        // SUCCESS does not depend on whether the video download started here or how it turns out.
        return CacheResult.SUCCESS
    }
}
