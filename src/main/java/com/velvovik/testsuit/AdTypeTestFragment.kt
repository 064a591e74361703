/*
 * Builds the page of one ad type from its layout: the last ad's info view, a banner view placed on
 * the page for the Banner type only, and a RecyclerView whose adapter is units. The Load and Show
 * buttons act through TestSuit.manager and do nothing while it is null. The tab title is Inter or
 * Reward for the two full-screen types, and the type's name otherwise.
 */
package com.velvovik.testsuit

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView

/**
 * The page of one ad type: its bidding and waterfall units with their live state, the last shown
 * ad, and buttons that load and show an ad of the type (a banner is shown on the page).
 */
class AdTypeTestFragment(private val adType: AdType) :
    BaseTestFragment(if (adType == AdType.Interstitial) "Inter" else if (adType == AdType.Rewarded) "Reward" else adType.name,
        R.layout.cas_testsuit_fragment_units) {

    /**
     * The banner's ad listener; what its markLoading returns is passed with each full-screen show.
     */
    private val logger = AdInfoLogger(adType)
    private val units = MediationUnitAdapter(adType)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.attachInfoView(view.context, view.findViewById(R.id.lastAdInfo)!!)
        logger.restoreLastInfo()
        if (adType == AdType.Banner) {
            val banner = CASBannerView(view.context, TestSuit.manager)
            banner.adListener = logger
            view.findViewById<ViewGroup>(R.id.bannerContainer)!!.addView(banner)
            // Handed to the unit adapter, so load and show reach the banner later through
            // getBannerView.
            units.setBannerView(banner)
        }
        units.setEmptyView(view.findViewById(R.id.emptyUnits))
        view.findViewById<RecyclerView>(R.id.unitList)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = units
            (activity as? CASTestActivity)?.barController?.let { addOnScrollListener(it) }
        }
        view.findViewById<Button>(R.id.buttonLoad)!!.setOnClickListener { load() }
        view.findViewById<Button>(R.id.buttonShow)!!.setOnClickListener { show() }
        units.reloadUnits()
    }

    private fun load() {
        val manager = TestSuit.manager ?: return
        when (adType) {
            // A banner loads through its own view and the full-screen types load through the
            // manager. Any type other than Banner and Interstitial loads as rewarded.
            AdType.Banner -> units.getBannerView()?.loadNextAd()
            AdType.Interstitial -> manager.loadInterstitial()
            else -> manager.loadRewardedAd()
        }
    }

    private fun show() {
        val manager = TestSuit.manager ?: return
        val activity = requireActivity()
        when (adType) {
            // A full-screen show needs the hosting activity; for a banner, Show only makes the
            // view visible.
            AdType.Interstitial -> manager.showInterstitial(activity, logger.markLoading())
            AdType.Rewarded -> manager.showRewardedAd(activity, logger.markLoading())
            else -> units.getBannerView()?.visibility = View.VISIBLE
        }
    }
}
