/*
 * Gives a ViewPager four test pages that are made once in the constructor, each labelled by its
 * own title. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed.
 */
package pages

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cleversolutions.ads.AdType
import com.velvovik.testsuit.AdTypeTestFragment
import com.velvovik.testsuit.BaseTestFragment
import com.velvovik.testsuit.GeneralTestFragment

/** The test suite's pages for a ViewPager: General, Banner, Inter and Reward. */
class SectionsPagerAdapter(manager: FragmentManager) :
    FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The list order is the page order, and getItem returns these same instances on every call.
     */
    private val pages: List<BaseTestFragment> = listOf(
        GeneralTestFragment(),
        AdTypeTestFragment(AdType.Banner),
        AdTypeTestFragment(AdType.Interstitial),
        AdTypeTestFragment(AdType.Rewarded)
    )

    override fun getCount() = pages.size

    override fun getItem(position: Int): Fragment = pages[position]

    override fun getPageTitle(position: Int): CharSequence = pages[position].title
}
