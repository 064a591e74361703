/*
 * Reports ad callbacks for one ad type through logcat and toasts, and shows the network, price and
 * creative id of the last shown ad in a TextView, also saving it in shared preferences per ad
 * type. For fullscreen ads, state enforces callback order: markLoading moves 0 to 1, onShown moves
 * 1 to 2, and onClosed or onShowFailed returns to 0. Any out-of-order callback throws through
 * check. Banner callbacks skip the state checks. attachInfoView supplies the context and view that
 * the display and storage steps need.
 */
package com.velvovik.testsuit

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import android.widget.Toast
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView

class AdInfoLogger(private val adType: AdType) : AdCallback, AdViewListener {

    private var context: Context? = null
    private var infoView: TextView? = null
    /**
     * 0 idle, 1 loading, 2 shown.
     */
    private var state = 0

    init {
        restoreLastInfo()
    }

    private fun showAdInfo(ad: AdStatusHandler) {
        val builder = StringBuilder()
        builder.append(ad.network)
        // 0: floor price, 1: bid price
        when (ad.priceAccuracy) {
            // For example, a cpm of 1.23456 with accuracy 1 appends "(bid:$1.2346)", because
            // PriceFormat keeps at most four decimals.
            0 -> builder.append("(floor:$")
                .append(PriceFormat.format.format(ad.cpm)).append(")")
            1 -> builder.append("(bid:$")
                .append(PriceFormat.format.format(ad.cpm)).append(")")
            else -> builder.append("(unknown $)")
        }

        ad.creativeIdentifier?.let {
            builder.append(" Id:").append(it)
        }
        val info = builder.toString()
        // Saved under "ad_" plus the type flag, so each ad type keeps only its latest line;
        // nothing is saved before a context is attached.
        context?.getSharedPreferences("casTestSuitLastInfo", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("ad_" + adType.toFlag(), info)
            ?.apply()
        infoView?.text = info
    }

    private fun logAndToast(message: String, isLong: Boolean) {
        Log.w("CAS", "[Debugger] $message")
        Toast.makeText(context, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
            .show()
    }

    private fun requireState(validate: Boolean) {
        // check throws IllegalStateException with this message when the order is broken.
        check(validate) { "Ad Callback miss order" }
    }

    /**
     * Returns itself so it can be chained; fails if a previous load or show is still in progress.
     */
    fun markLoading(): AdInfoLogger {
        requireState(state == 0)
        state = 1
        return this
    }

    fun attachInfoView(context: Context, infoParent: ViewGroup) {
        this.context = context
        val view = TextView(context)
        infoView = view
        view.gravity = Gravity.CENTER_HORIZONTAL
        view.setTextIsSelectable(true)
        infoParent.addView(view, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    fun restoreLastInfo() {
        // Shows "Not found" when this ad type has nothing stored yet; does nothing until
        // attachInfoView has run.
        infoView?.text = context?.getSharedPreferences("casTestSuitLastInfo", Context.MODE_PRIVATE)
            ?.getString("ad_" + adType.toFlag(), "Not found")
    }

    override fun onAdViewClicked(view: CASBannerView) {
        logAndToast("AdView Clicked", false)
    }

    override fun onAdViewFailed(view: CASBannerView, error: AdError) {
        logAndToast("AdView Failed: " + error.message, true)
    }

    override fun onAdViewLoaded(view: CASBannerView) {
        logAndToast("AdView Loaded", false)
    }

    /**
     * Banner presentations update the info line without any state check.
     */
    override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
        showAdInfo(info)
        logAndToast("AdView Shown " + info.network, false)
    }

    override fun onClicked() {
        requireState(state == 2)
        logAndToast(adType.name + " Ad Clicked", false)
    }

    override fun onClosed() {
        requireState(state == 2)
        state = 0
        logAndToast(adType.name + " Ad Closed", false)
    }

    override fun onComplete() {
        requireState(state == 2)
        logAndToast(adType.name + " Ad Completed", false)
    }

    override fun onShowFailed(message: String) {
        // Accepts both the loading and shown states, since showing can fail at either point.
        requireState(state > 0)
        state = 0
        logAndToast(adType.name + " Show failed: " + message, true)
    }

    override fun onShown(ad: AdStatusHandler) {
        requireState(state == 1)
        state = 2
        showAdInfo(ad)
        logAndToast(adType.name + " Ad Shown " + ad.network, false)
    }
}
