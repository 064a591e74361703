/*
 * Lists the mediation units of one ad type in a RecyclerView as two sections, each under a header:
 * bidding units first, then waterfall units. reloadUnits fetches both lists from the manager when
 * it implements MediationInternalEvents, registers this adapter as that type's event handler, and
 * swaps the lists in on the main thread. onEvent maps a changed unit to its row and refreshes only
 * that row, reloading everything when the unit is unknown. Banner size changes arrive through
 * invoke, which drops the registration for the old size and reloads for the current banner size.
 */
package com.velvovik.testsuit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView

class MediationUnitAdapter(type: AdType) :
    RecyclerView.Adapter<UnitViewHolder>(), MediationInternalEvents.Handler,
    Function2<AdSize, AdSize, Unit> {

    private var bannerView: CASBannerView? = null
    private var emptyView: View? = null

    private var adType: AdType = type
    private var biddingUnits = emptyList<MediationUnit>()
    private var waterfallUnits = emptyList<MediationUnit>()

    /**
     * Null when there is no manager or it lacks MediationInternalEvents; reloadUnits then keeps
     * the current lists.
     */
    private val internalEvents: MediationInternalEvents?
        get() = TestSuit.manager as? MediationInternalEvents

    fun getAdType(): AdType = adType

    override fun getItemCount(): Int {
        // Both headers are always present, so an empty adapter still has 2 rows; 3 bidding and 4
        // waterfall units give 9.
        return biddingUnits.size + waterfallUnits.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // View type 1 is a header and 0 is a unit; with 3 bidding units the headers sit at
            // rows 0 and 4.
            0, biddingUnits.size + 1 -> 1
            else -> 0
        }
    }

    fun getBannerView(): CASBannerView? {
        return bannerView
    }

    fun setBannerView(bannerView: CASBannerView?) {
        this.bannerView = bannerView
    }

    fun setEmptyView(view: View?) {
        emptyView = view
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitViewHolder {
        val layout = if (viewType == 0) R.layout.cas_testsuit_list_item
        else R.layout.cas_testsuit_list_header

        val itemView = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return UnitViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: UnitViewHolder, position: Int) {
        when (position) {
            0 -> holder.bindHeader("Bidding AdUnits")
            biddingUnits.size + 1 -> holder.bindHeader("Waterfall AdUnits")
            else -> if (position < biddingUnits.size + 1) {
                // Subtracting 1 skips the first header.
                holder.bindUnit(biddingUnits, position - 1)
            } else {
                // Subtracts both headers and the bidding rows; with 3 bidding units, row 5 is
                // waterfall index 0.
                holder.bindUnit(waterfallUnits, position - 2 - biddingUnits.size)
            }
        }
    }

    fun onAdSizeChanged(newSize: AdSize, prevSize: AdSize) {
        // Unregisters the handler for the previous size, then reloads, which registers again with
        // the banner view's current size.
        CASHandler.post {
            internalEvents?.setHandler(null, adType, prevSize)
            reloadUnits()
        }
    }

    override fun invoke(newSize: AdSize, prevSize: AdSize) {
        onAdSizeChanged(newSize, prevSize)
    }

    fun reloadUnits() {
        // Starting from the current lists means a missing manager just reposts the same data.
        var waterfall = waterfallUnits
        var bidding = biddingUnits
        internalEvents?.let { events ->
            val data = bannerView?.size
            // Null results become empty lists; data is the banner size, or null without a banner
            // view.
            waterfall = events.getData(adType, false, data) ?: emptyList()
            bidding = events.getData(adType, true, data) ?: emptyList()
            events.setHandler(this, adType, data)
        }
        // The lists, the empty view and the change notification are updated on the main thread.
        CASHandler.main {
            waterfallUnits = waterfall
            biddingUnits = bidding
            refreshEmptyState()
        }
    }

    private fun refreshEmptyState() {
        emptyView?.visibility = if (hasNoUnits()) View.VISIBLE else View.GONE
        // A full refresh is used because either section may change length.
        notifyDataSetChanged()
    }

    private fun hasNoUnits(): Boolean {
        return biddingUnits.isEmpty() && waterfallUnits.isEmpty()
    }

    override fun onEvent(unit: MediationUnit, eventType: Int) {
        // 1: bidding unit, 2: waterfall unit
        val units = when (eventType) {
            1 -> biddingUnits
            2 -> waterfallUnits
            else -> return
        }
        // A unit not in the current list means the lists are out of date, so everything is fetched
        // again.
        val index = units.indexOf(unit)
        if (index < 0) {
            reloadUnits()
            return
        }
        // The event type doubles as the header offset: bidding index i sits at row i + 1, and
        // waterfall index i sits at row i + 2 plus the bidding count, so with 3 bidding units
        // waterfall index 1 is row 6.
        val position = index + eventType
        val changeAt = if (eventType == 2) {
            position + biddingUnits.size
        } else position

        CASHandler.main {
            notifyItemChanged(changeAt)
        }
    }
}
