/*
 * Shows the reverb screen as a two-page swipe pager: a settings page and a per-channel page. The
 * action bar subtitle and a saved page index follow whichever page is selected. onCreate captures
 * the host activity, and onCreateView uses it for the preferences, the action bar, the adapter and
 * the accent colour. The adapter builds each page fragment on demand through the child fragment
 * manager. The page index is read from default shared preferences when the view is created and
 * written back on each page change, so the pager reopens on the last page chosen.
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
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class ReverbPagerFragment : Fragment() {
    private var mFragmentPagerAdapter: FragmentPagerAdapter? = null
    private var mViewPager: ViewPager? = null

    internal var mActivity: MainActivity? = null
    internal var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a MainActivity; this nullable cast throws ClassCastException for any
        // other activity type.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Take part in the options menu
        setHasOptionsMenu(true)
        val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
        // With nothing saved yet, the index defaults to 0, the settings page.
        val pager_position = defaultSharedPrefs.getInt(getString(R.string.prefs_reverb_pager_position), 0)

        val appCompatActivity = mActivity
        val actionBar = appCompatActivity?.supportActionBar
        actionBar?.setTitle(R.string.reverb)

        // Only index 1 gives the channels subtitle; 0 or any other saved value gives settings.
        actionBar?.subtitle = getString(
            when (pager_position) {
                1 -> R.string.channels
                else -> R.string.settings
            }
        )

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_reverb_pager, container, false)

        mViewPager = mRootView?.findViewById(R.id.vpPager)
        // The adapter is created only when the activity is present; otherwise the pager gets a
        // null adapter.
        mActivity?.let {
            mFragmentPagerAdapter = MyPagerAdapter(childFragmentManager, it)
        }
        mViewPager?.adapter = mFragmentPagerAdapter
        // The double-bang throws if the inflated layout has no vpPager view.
        mViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                val editor = defaultSharedPrefs.edit()
                if (editor != null) {
                    editor.putInt(getString(R.string.prefs_reverb_pager_position), position)
                    editor.apply()
                }
                // Page 0 shows the settings subtitle and any other page shows channels, matching
                // the adapter titles.
                when (position) {
                    0 -> actionBar?.subtitle = getString(R.string.settings)
                    else -> actionBar?.subtitle = getString(R.string.channels)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        val pagerTabStrip = mRootView?.findViewById<PagerTabStrip>(R.id.pager_header)
        // Full underline and a tab indicator in the theme's accent color.
        pagerTabStrip?.setDrawFullUnderline(true)
        val tv = TypedValue()
        val a = mActivity?.obtainStyledAttributes(tv.data, intArrayOf(R.attr.colorAccent))
        // Falls back to colour 0 if the theme does not define the accent attribute.
        val color = a?.getColor(0, 0)
        // The typed array is recycled only after the colour has been read from it.
        a?.recycle()
        if ((color != null) && (pagerTabStrip != null)) {
            pagerTabStrip.setTabIndicatorColor(color)
        }
        // Set after the adapter is attached, so the restored index refers to an existing page.
        mViewPager!!.currentItem = pager_position
        return mRootView
    }

    class MyPagerAdapter (fm: FragmentManager, internal var mActivity: MainActivity) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Position 1 is the channels fragment, labelled with the reverb string; every
                // other position gets a new ReverbFragment.
                1 -> ChannelsControlChangeFragment.newInstance(91, mActivity.getString(R.string.reverb), null)
                else -> ReverbFragment.newInstance()
            }
        }

        override fun getCount(): Int {
            // The two pages correspond to positions 0 and 1 in getItem and getPageTitle.
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> mActivity.getString(R.string.settings)
                1 -> mActivity.getString(R.string.channels)
                else -> "Page $position"
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        @Suppress("LocalVariableName") val R_menu_empty = R.menu.empty
        // Inflates an empty menu resource, so this screen contributes no menu items of its own.
        inflater.inflate(R_menu_empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume() {
        super.onResume()
        // Hides the pattern select layout each time this screen resumes.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
    }

    companion object {
        const val TAG = "reverb_pager_fragment"

        /*
         * Create a new instance of the ReverbPagerFragment
         */
        fun newInstance(): ReverbPagerFragment {
            val fragment = ReverbPagerFragment()
            val args = Bundle()
            // Attaches an empty arguments bundle; the fragment reads no arguments.
            fragment.arguments = args
            return fragment
        }
    }
}
