/*
 * Hosts a two-page ViewPager with reverb at position 0 and chorus at position 1, and sets the
 * action bar subtitle to the visible page. The selected page is saved in the default shared
 * preferences on every page change and read back when the view is created, so the pager reopens on
 * the last page viewed. The options menu inflates an empty menu, and onResume hides the activity's
 * pattern-select layout.
 */
package net.raltenix.supermidibox

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager

import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class FxPagerFragment : Fragment() {

    private var mMenu: Menu? = null
    private var mActivity: MainActivity? = null
    private var mViewPager: ViewPager? = null
    private var mRootView: View? = null
    private var mFragmentPagerAdapter: FragmentPagerAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        // Preferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
        // Gives 0 (reverb) when nothing has been stored yet; it is null only if mActivity is null,
        // which the !! below relies on not happening.
        val initialShownPage = prefs?.getInt(getString(R.string.prefs_mixer_pager_position), 0)

        val ab = mActivity?.supportActionBar
        ab?.setTitle(R.string.effects)
        // Any stored value other than 1 is shown as reverb, matching getItem's fallback.
        ab?.subtitle = if (initialShownPage == 1) getString(R.string.chorus) else getString(R.string.reverb)

        val root = inflater.inflate(R.layout.fragment_fx_pager, container, false)
        mRootView = root
        mViewPager = root.findViewById<ViewPager>(R.id.vpPager)
        // Uses childFragmentManager because the pages are nested inside this fragment.
        mFragmentPagerAdapter = mActivity?.let { MyPagerAdapter(childFragmentManager, it) }
        mViewPager?.adapter = mFragmentPagerAdapter
        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Store current position in preferences
                val editor = prefs?.edit()
                editor?.putInt(getString(R.string.prefs_mixer_pager_position), position)
                editor?.apply()

                if (position == 0)
                    ab?.subtitle = getString(R.string.reverb)
                else
                    ab?.subtitle = getString(R.string.chorus)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        val pagerTabStrip = root.findViewById<PagerTabStrip>(R.id.pager_header)
        pagerTabStrip?.setDrawFullUnderline(true)

        // A new TypedValue has data 0, so no style resource is passed and colorAccent is resolved
        // from the activity theme, falling back to 0 when it is not defined.
        val typedValue = TypedValue()
        val attrs = intArrayOf(R.attr.colorAccent)
        val typedArray = mActivity?.obtainStyledAttributes(typedValue.data, attrs)
        val colorAccent = typedArray?.getColor(0, 0)
        typedArray?.recycle()

        // colorAccent is null only when mActivity is null, and then the indicator keeps its
        // default color.
        if (colorAccent != null)
            pagerTabStrip?.setTabIndicatorColor(colorAccent)

        // Set after the adapter is attached, so the restored page index is within its two pages.
        mViewPager?.currentItem = initialShownPage!!

        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu
        refreshMenu()
    }

    /**
     * Has no body; it only runs after the empty menu is inflated.
     */
    internal fun refreshMenu() {
    }

    override fun onResume() {
        super.onResume()
        // Hides the pattern-select layout each time this screen comes back into view.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
    }

    class MyPagerAdapter(fm: androidx.fragment.app.FragmentManager, internal var mActivity: MainActivity) : androidx.fragment.app.FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return 2
        }

        /**
         * Any position other than 1 gives a reverb page.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                1 -> ChorusFragment.newInstance()
                else -> ReverbFragment.newInstance()
            }
        }

        /**
         * Positions 0 and 1 have localized titles; any other value gets a generic "Page n" label.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> mActivity.getString(R.string.reverb)
                1 -> mActivity.getString(R.string.chorus)
                else -> {
                    "Page " + position
                }
            }
        }
    }

    companion object {
        const val TAG = "fx_pager_fragment"

        fun newInstance(): FxPagerFragment {
            val fragment = FxPagerFragment()
            val args = android.os.Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
