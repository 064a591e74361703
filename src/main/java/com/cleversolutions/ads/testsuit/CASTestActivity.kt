/*
 * Provides a tabbed debugging screen for a MediationManager. openDebugger stores the manager in
 * the companion and starts the activity. onCreate records the banner view and attaches the pager
 * adapter to the tabs. The companion holds only weak references, so manager and bannerView return
 * null once those objects are collected or before the screen has opened.
 */
package com.cleversolutions.ads.testsuit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CASBannerView
import com.google.android.material.tabs.TabLayout
import pages.SectionsPagerAdapter
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class CASTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_castest)

        // Every onCreate replaces the stored reference, so bannerView points at the most recently
        // created layout.
        bannerViewRef = WeakReference(findViewById(R.id.bannerView))
        val sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.view_pager)!!.apply {
            adapter = sectionsPagerAdapter
            this@CASTestActivity.findViewById<TabLayout>(R.id.tabs)!!.setupWithViewPager(this)
        }
    }

    companion object {
        /**
         * Weak references keep this static state from holding the manager or a destroyed
         * activity's views alive.
         */
        private var managerRef: WeakReference<MediationManager>? = null
        private var bannerViewRef: WeakReference<CASBannerView>? = null

        val manager: MediationManager?
            get() = managerRef?.get()

        val bannerView: CASBannerView?
            get() = bannerViewRef?.get()

        /**
         * Falls back to AdSize.BANNER whenever no banner view is available.
         */
        val bannerSize: AdSize
            get() = bannerView?.size ?: AdSize.BANNER

        /**
         * Locale.ENGLISH keeps the decimal separator a dot. For example, formatValue(0.123456)
         * gives "0.1235" and formatValue(1.0) gives "1".
         */
        private val decimalFormat =
            DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).apply {
                maximumFractionDigits = 4
            }

        fun formatValue(value: Double): String {
            return decimalFormat.format(value)
        }

        @JvmStatic
        fun openDebugger(activity: Activity, manager: MediationManager) {
            val intent = Intent(activity, CASTestActivity::class.java)
            // Stored before the activity starts, so the manager is already readable when the
            // screen is created.
            managerRef = WeakReference(manager)
            activity.startActivity(intent)
        }
    }
}
