/*
 * A mediation agent with no network behind it. Its content is always at hand, so isAdCached is
 * true and requestAd reports loaded at once. A full-screen show is handed to LastPageActivity. As
 * a banner it builds a small text layout once and keeps it until disposeAd. The constructor
 * without a context gives an agent whose getView returns null.
 */
package com.velvovik.internal.lastpagead

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.velvovik.internal.mediation.AgentInfo
import com.velvovik.internal.mediation.AgentManager
import com.velvovik.mediation.MediationBannerAgent

/**
 * The app's own ad ([LastPageAdContent]), shown when no network has an ad: full screen in
 * [LastPageActivity], or as a banner. A click opens the content's destination URL.
 */
open class LastPageAdAgent(
    context: Context?,
    val content: LastPageAdContent,
    service: AgentManager,
    info: AgentInfo
) : MediationBannerAgent(info.getLabel(), false) {
    private val viewContext = context
    private var view: View? = null

    constructor(content: LastPageAdContent, service: AgentManager, info: AgentInfo) :
            this(null, content, service, info)

    init {
        // Registered with its manager at a price of 0.0.
        initManager(service, 0.0, info)
        priceAccuracy = 2
    }

    override fun isAdCached() = true

    /**
     * Loading completes synchronously, inside the request.
     */
    override fun requestAd() = onAdLoaded()

    override fun getView(): View? {
        // The same view comes back on each call until disposeAd clears it.
        view?.let { return it }
        val context = viewContext ?: return null
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            setOnClickListener { openDestination(it.context) }
            addView(TextView(context).apply {
                text = content.title
                setTextColor(Color.BLACK)
                textSize = 16f
            })
            addView(TextView(context).apply {
                text = content.contentText
                setTextColor(Color.DKGRAY)
                maxLines = 2
            })
        }
        // Layout params come from the base banner agent.
        layout.layoutParams = createLayoutParams()
        view = layout
        return layout
    }

    override fun showAd(activity: Activity) {
        LastPageActivity.show(activity, this)
    }

    /** Opens the content's destination URL, and counts the click. */
    fun openDestination(context: Context) {
        // The click is counted even when there is no URL or the launch fails.
        onAdClicked()
        val url = content.destinationURL ?: return
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            warning("Open $url failed: $e")
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        // Dropping the view makes the next getView build a new one.
        view = null
    }
}
