/*
 * Hosts a banner ad and lays out only its first child, placed by gravity; with no visible child it
 * measures itself from the chosen AdSize. Loads go through tryLoadAd, which posts a task to the
 * MediationManagerImpl. Results return through onAdContentReady or onAdContentNotReady and are
 * applied on the main handler by ContentResultTask. That task swaps the current BannerContent,
 * clears the loading and pending flags, notifies adListener and calls refreshAdState.
 * refreshAdState attaches the content while both the window and the view are shown, or hides it
 * otherwise, and starts an autoload when nothing is loaded.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.internal.content.BannerContent
import com.velvovik.internal.lastpagead.LastPageAdAgent
import com.velvovik.internal.mediation.MediationLoader
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

open class BannerView : ViewGroup {

    /**
     * Filled lazily by getManager; a manager that is not a MediationManagerImpl is stored as null.
     */
    private var manager: MediationManagerImpl? = null
    private var size: AdSize? = null
    /**
     * Installed only by ContentResultTask and cleared by destroy and destroyAdViewAndCallError.
     */
    private var adContent: BannerContent? = null

    /**
     * Set by tryLoadAd and cleared when a result is handled or on destroy; loadAd checks it so it
     * does not post a second request.
     */
    private var loadingAd = false
    /**
     * Updated by onWindowVisibilityChanged and combined with isShown in refreshAdState.
     */
    private var windowVisible = true

    // Negative value means the interval from the global settings is used
    @Volatile
    open var refreshInterval: Int = -1
        get() = if (field < 0) {
            CAS.settings.bannerRefreshInterval
        } else field
        set(value) {
            // Any value under 5, negatives included, stores 0, so 3 stores 0 and 30 stores 30;
            // after any assignment the getter no longer reads the global setting.
            field = if (value < 5) 0 else value
        }

    var gravity = Gravity.CENTER
        set(value) {
            field = value
            // onLayout reads gravity, so a change must trigger a new layout pass.
            requestLayout()
        }

    /**
     * Set when an agent delivers an ad and cleared once ContentResultTask installs content;
     * isAdReady counts it, so a result still waiting for the main thread counts as ready.
     */
    private var adPending = AtomicBoolean(false)
    open var adListener: AdViewListener? = null
    /**
     * Defaults to true unless CAS.settings.loadingMode equals 5; every automatic load in this
     * class checks it.
     */
    open var isAutoloadEnabled = CAS.settings.loadingMode != 5

    /**
     * Delegates with no attributes, so size stays null and getSize reports BANNER until setSize is
     * called.
     */
    constructor(context: Context, manager: MediationManager?) : this(context, null, 0) {
        this.manager = manager as? MediationManagerImpl
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        if (attrs != null) {
            val attr = context.obtainStyledAttributes(
                attrs, R.styleable.CASBannerView, defStyleAttr, 0
            )
            // A missing attribute reads as 0 and leaves size null; codes 1 to 5 map to the sizes
            // below and any other code gives null.
            val sizeId = attr.getInt(R.styleable.CASBannerView_bannerSize, 0)

            attr.recycle()
            if (sizeId != 0) {
                size = when (sizeId) {
                    1 -> AdSize.getSmartBanner(context)
                    2 -> AdSize.BANNER
                    3 -> if (isInEditMode()) {
                        AdSize.BANNER
                    } else {
                        AdSize.getAdaptiveBannerInScreen(context)
                    }
                    4 -> AdSize.LEADERBOARD
                    5 -> AdSize.MEDIUM_RECTANGLE
                    else -> null
                }
            }
        }
        // In the layout editor a colored placeholder TextView stands in for the ad; adaptive sizes
        // take the full display width.
        if (isInEditMode()) {
            val dummy = TextView(context).apply {
                setBackgroundColor(Color.rgb(0, 196, 147))
                setTextColor(Color.BLACK)
                setText("CAS Banner View")
                setGravity(Gravity.CENTER)
            }
            val adSize = size ?: AdSize.BANNER
            addView(
                dummy,
                if (adSize.isAdaptive) context.resources.displayMetrics.widthPixels
                else adSize.widthPixels(context),
                adSize.heightPixels(context)
            )
        }
    }

    /**
     * super is not called, so this setter never changes the view's alpha.
     */
    override fun setAlpha(alpha: Float) {
        Log.w("CAS.AI", "The Banner Ad View does not support changing alpha")
    }

    open fun getSize(): AdSize {
        return size ?: AdSize.BANNER
    }

    open fun setSize(newSize: AdSize) {
        // Compared before the new size is stored; a real change discards the current ad with error
        // CODE_NOT_READY and reloads only when autoload is on.
        val changing = getSize() != newSize
        size = newSize

        when {
            changing -> {
                destroyAdViewAndCallError(
                    AdError.CODE_NOT_READY, isAutoloadEnabled
                )
            }
            // The size is unchanged, so a load starts only when nothing is loaded or pending.
            !isAdReady() && isAutoloadEnabled -> {
                verbose { "Try load ad after Size changed" }
                loadAd()
            }
        }
    }

    final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        refreshAdState()
    }

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        windowVisible = visibility == VISIBLE
        refreshAdState()
    }

    open fun getManager(): MediationManager? {
        // A value that is not a MediationManagerImpl leaves the field null, so the next call looks
        // up CAS.manager again.
        if (manager == null) manager = CAS.manager as? MediationManagerImpl
        return manager
    }

    open fun setManager(manager: MediationManager?) {
        val changed = this.manager != manager
        if (changed) {
            // Once an ad is loaded or pending, the swap is refused: an Error with its stack trace
            // is logged and the old manager stays.
            if (this.manager != null && isAdReady()) {
                val e = Error(
                    "Changing the Mediation Manager" +
                            " after the ad has been loaded is not allowed"
                )
                Log.e("CAS.AI", "BannerView: " + e.javaClass.name, e)
                return
            }
            this.manager = manager as? MediationManagerImpl

            if (this.manager != null && !isAdReady() && isAutoloadEnabled) {
                verbose { "Try load ad after Mediation manager changed" }
                loadAd()
            }
        }
    }

    open fun isAdReady(): Boolean {
        // Counts both installed content and a delivered result not yet applied on the main thread.
        return adContent != null || adPending.get()
    }

    open fun loadNextAd() {
        // tryLoadAd returns -1 when a request was posted and otherwise an error code, 1002 when no
        // MediationManagerImpl is available, which goes to onAdContentNotReady.
        val errorCode = tryLoadAd()
        if (errorCode > -1) {
            if (errorCode == 1002) {
                Log.w(
                    "CAS.AI",
                    "BannerView Load ad ignored because CAS are not initialized yet"
                )
            }
            onAdContentNotReady(AdError(errorCode))
        }
    }

    final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val child = getChildAt(0)
        if (child == null || child.visibility == GONE) return

        val width = child.measuredWidth
        val height = child.measuredHeight
        var childLeft: Int
        var childTop: Int
        // For example, with b - t = 100, a child height of 50 and paddingTop 8, CENTER_VERTICAL
        // gives childTop 25 + 8 = 33.
        when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            // Bottom gravity places the child so its bottom edge meets the container bottom,
            // inside the bottom padding.
            Gravity.BOTTOM -> childTop = b - t - paddingBottom - height
            Gravity.CENTER_VERTICAL ->
                childTop = Math.max(0, b - t - height) / 2 + paddingTop
            else -> childTop = paddingTop
        }
        childLeft = paddingLeft
        when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            // For example, with a width of 320, no padding and a child width of 300, childLeft =
            // (320 - 300) / 2 = 10; left gravity keeps paddingLeft.
            Gravity.CENTER_HORIZONTAL -> childLeft +=
                Math.max(0, r - l - childLeft - paddingRight - width) / 2
            Gravity.RIGHT -> childLeft = r - l - width
        }
        child.layout(childLeft, childTop, childLeft + width, childTop + height)
    }

    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var measureWidth: Int
        var measureHeight: Int
        val child = getChildAt(0)
        // A visible child sets the size; otherwise the AdSize pixels are reserved, so the view
        // keeps its space before an ad arrives.
        if (child != null && child.visibility != GONE) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            measureWidth = child.measuredWidth
            measureHeight = child.measuredHeight
        } else {
            val context = getContext()
            val adSize = getSize()
            measureWidth = adSize.widthPixels(context)
            measureHeight = adSize.heightPixels(context)
        }

        measureWidth = max(measureWidth, getSuggestedMinimumWidth())
        measureHeight = max(measureHeight, getSuggestedMinimumHeight())
        // resolveSize keeps the result within an EXACTLY or AT_MOST constraint from the parent.
        setMeasuredDimension(
            resolveSize(measureWidth, widthMeasureSpec),
            resolveSize(measureHeight, heightMeasureSpec)
        )
    }

    private fun refreshAdState() {
        val adContent = adContent
        if (windowVisible && isShown()) {
            val currentManager = getManager()
            // When banners are disabled, the content is neither attached nor hidden; with
            // autoload, tryLoadAd is called directly and skips loadAd's in-flight check.
            if (currentManager != null && !currentManager.isEnabled(AdType.Banner)) {
                if (isAutoloadEnabled) tryLoadAd()
                return
            }
            if (adContent != null) {
                adContent.attachContainer(this)
            } else if (isAutoloadEnabled) {
                verbose { "Try load ad after container view presented but Ad not ready" }
                loadAd()
            }
        } else {
            // A hidden window or view hides the content but keeps it assigned.
            adContent?.hideAd(this)
        }
    }

    open fun destroy() {
        verbose { "Destroy View" }
        // Setting GONE first runs onVisibilityChanged, so refreshAdState hides the content while
        // it is still assigned, before it is detached and dropped.
        visibility = GONE
        loadingAd = false
        adContent?.detachContainer(this)
        adContent = null
    }

    internal fun onAdContentNotReady(error: AdError) {
        loadingAd = false
        // While content is shown, a failed load keeps the current ad and is not reported; only the
        // loading flag is cleared.
        if (adContent == null) {
            CASHandler.main(ContentResultTask(error = error))
        }
    }

    @Throws(Exception::class)
    internal fun onAdContentReady(
        agent: MediationAgent,
        controller: MediationLoader
    ) {
        // The checks throw, so the caller must handle a wrong agent type or a missing view.
        val agentView = (agent as? MediationBannerAgent)
            ?: throw Exception("Loaded Agent is not Banner")
        if (agentView.getView() == null) throw Exception("Ad View is Null")

        // getAndSet marks a result as pending; if one was already pending and this agent is a
        // LastPageAdAgent, the result is dropped, while other agents go on to replace it.
        if (adPending.getAndSet(true) && agent is LastPageAdAgent) return

        val adContent = BannerContent(agent as MediationBannerAgent, controller)
        adContent.container = this
        // The content is built here but installed on the main thread, which keeps adContent
        // changes in ContentResultTask.
        CASHandler.main(ContentResultTask(newContent = adContent))
    }

    internal val isLoadingAd: Boolean
        get() = loadingAd

    internal fun destroyAdViewAndCallError(
        errorCode: Int,
        reloadAd: Boolean
    ) {
        // With content present, the field is cleared at once and the task detaches the content,
        // then reloads or reports the error; with no content, no error is reported and only a
        // requested reload runs.
        val content = adContent
        if (content != null) {
            adContent = null
            CASHandler.main(
                ContentResultTask(content, error = AdError(errorCode), retry = reloadAd)
            )
        } else if (reloadAd) {
            verbose { "Try load ad after current ad destroyed" }
            loadAd()
        }
    }

    internal fun tryLoadAd(): Int {
        val currentManager = getManager() as? MediationManagerImpl
            ?: return 1002
        loadingAd = true
        verbose { "Load next ad" }
        // The request carries the current content, which may be null.
        CASHandler.post(currentManager.ManagerTask(11, this, adContent))
        return -1
    }

    private fun loadAd() {
        // Unlike tryLoadAd and loadNextAd, this path skips the request when one is already in
        // flight.
        if (loadingAd) {
            verbose { "Already loading" }
        } else {
            tryLoadAd()
        }
    }

    /**
     * Being inline, the message lambda runs only in debug mode, so no string is built otherwise.
     */
    internal inline fun verbose(message: () -> String) {
        if (Services.isDebugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "BannerView${getSize()}: ${message()}")
        }
    }

    /**
     * Runs on the main handler and takes one of three paths: an error with retry, an error passed
     * to adListener, or new content installed.
     */
    private inner class ContentResultTask(
        private val content: BannerContent? = null,
        private val error: AdError? = null,
        private val retry: Boolean = false,
        private val newContent: BannerContent? = null
    ) : Runnable {
        override fun run() {
            // Detach the previous content from this view
            content?.detachContainer(this@BannerView)

            if (error != null) {
                if (retry) {
                    // The retry posts a new request without the loadingAd check.
                    tryLoadAd()
                } else {
                    adListener?.onAdViewFailed(this@BannerView as CASBannerView, error)
                }
                return
            }

            // Without newContent the already installed content is completed again; if neither
            // exists, nothing happens.
            val content = newContent ?: adContent
            if (content == null) return

            adPending.set(false)
            if (adContent != content) {
                // Detach the replaced content from this view
                adContent?.detachContainer(this@BannerView)
                adContent = content
            }
            loadingAd = false
            content.completeImpression()

            try {
                // Listener exceptions are logged, so refreshAdState below still runs.
                adListener?.onAdViewLoaded(this@BannerView as CASBannerView)
            } catch (t: Throwable) {
                Log.e("CAS.AI", "BannerView On Banner ready: " + t.javaClass.name, t)
            }
            // Sync the content state with the current visibility after the callback
            refreshAdState()
        }
    }

}
