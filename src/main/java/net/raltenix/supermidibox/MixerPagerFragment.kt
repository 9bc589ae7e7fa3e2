/*
 * Shows a two-page mixer, channels and percussions, in a ViewPager with a tab strip, and passes
 * channel updates from the activity down to the channels page. onCreateView reads the last page
 * from default shared preferences, sets the action bar title and subtitle, attaches the adapter
 * and a listener that saves the page and changes the subtitle, then opens that page. The public
 * refresh and set methods work only after onCreateView has built the adapter; before that, the
 * page count is 0 (or the adapter is null) and they do nothing.
 */
package net.raltenix.supermidibox

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager

class MixerPagerFragment : Fragment() {

    /**
     * Assigned in onCreate. The cast throws if the host activity is not a MainActivity.
     */
    private var mActivity: MainActivity? = null

    private var mRootView: View? = null

    private var mViewPager: ViewPager? = null
    private var mFragmentPagerAdapter: FragmentPagerAdapter? = null

    companion object {
        const val TAG = "mixer_pager_fragment"

        fun newInstance(): MixerPagerFragment {
            val fragment = MixerPagerFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(true)
        val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
        // Defaults to 0, the channels page, when nothing has been saved yet.
        val position = defaultSharedPrefs.getInt(getString(R.string.prefs_mixer_pager_position), 0)

        val actionBar: ActionBar? = mActivity?.supportActionBar
        actionBar?.setTitle(R.string.mixer)
        // Position 1 gives percussions and any other value gives channels. The listener below uses
        // the same split, since getCount allows only 0 and 1.
        actionBar?.setSubtitle(getString(if(position == 1) R.string.percussions else R.string.channels))

        // inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_mixer_pager, container, false)

        // get ViewPager from layout
        mViewPager = mRootView?.findViewById(R.id.vpPager)

        // set the adapter for ViewPager
        if (mActivity != null) mFragmentPagerAdapter = MyPagerAdapter(childFragmentManager, mActivity!!)
        // The adapter is built on childFragmentManager, so the pages are nested fragments, and the
        // later lookups must use that manager.
        mViewPager?.adapter = mFragmentPagerAdapter

        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {

                // Saving the page here lets the next onCreateView reopen the same page.
                val editor = defaultSharedPrefs.edit()
                editor?.putInt(getString(R.string.prefs_mixer_pager_position), position)
                editor?.apply()

                if (position != 0) actionBar?.setSubtitle(R.string.percussions)
                else actionBar?.setSubtitle(R.string.channels)

            }
        })

        // PagerTabStrip
        val pagerTabStrip: PagerTabStrip? = mRootView?.findViewById(R.id.pager_header)
        pagerTabStrip?.setDrawFullUnderline(true)
        val typedValue = TypedValue()
        // Reads colorAccent from the activity theme. getColor falls back to 0 if the attribute is
        // absent, and recycle releases the array once the value is read.
        val typedArray = mActivity?.obtainStyledAttributes(typedValue.data, intArrayOf(R.attr.colorAccent))
        val color = typedArray?.getColor(0, 0)
        typedArray?.recycle()
        if (color != null && pagerTabStrip != null) {
            pagerTabStrip.tabIndicatorColor = color
        }

        // Opens the restored page after the adapter and the listener are in place.
        mViewPager?.currentItem = position

        return mRootView
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment with the page's tag exists yet, so
     * a new instance is made only the first time a page is needed.
     */
    class MyPagerAdapter(fragmentManager: FragmentManager, internal var mActivity: MainActivity?) : FragmentPagerAdapter(fragmentManager) {

        // returns the fragment to display for a particular page
        override fun getItem(position: Int): Fragment {
            return when (position) {
                1 -> MixerPercussionFragment.newInstance()
                else -> MixerFragment.newInstance()
            }
        }

        // Returns the page title for the top indicator
        override fun getPageTitle(position: Int): CharSequence? {
            // getCount is 2, so in practice only positions 0 and 1 reach this method.
            return when (position) {
                0 -> mActivity?.getString(R.string.channels)
                1 -> mActivity?.getString(R.string.percussions)
                else -> "Page " + position
            }
        }

        // returns the number of pages to display
        override fun getCount(): Int {
            return 2
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Looks up the channels page by the tag FragmentPagerAdapter gives it,
     * "android:switcher:<pager id>:<item id>". With the default getItemId, which returns the
     * position, page 0 becomes "android:switcher:<id>:0". Only i == 0 is acted on, so the
     * percussions page never gets the update. If page 0 has not been created, the lookup returns
     * null and the call is skipped.
     */
    fun refreshVolumeSeekbar(channel: Int, percent: Float) {
        if (mFragmentPagerAdapter != null) {
            val pageCount = mFragmentPagerAdapter!!.count
            for (i in 0 until pageCount) {
                if (i == 0) {
                    val fragment = childFragmentManager.findFragmentByTag("android:switcher:${mViewPager?.id}:${mFragmentPagerAdapter?.getItemId(i)}") as MixerFragment?
                    fragment?.refreshVolumeSeekbar(channel, percent)
                }
            }
        }
    }

    /**
     * Same lookup as refreshVolumeSeekbar. The page count falls back to 0 when there is no
     * adapter, so the loop does nothing.
     */
    fun refreshExpressionSeekbar(trackIndex: Int, percent: Float) {
        val pageCount = mFragmentPagerAdapter?.count ?: 0
        for (i in 0 until pageCount) {
            if (i == 0) {
                val fragment = childFragmentManager.findFragmentByTag("android:switcher:${mViewPager?.id}:${mFragmentPagerAdapter?.getItemId(i)}") as MixerFragment?
                fragment?.refreshExpressionSeekbar(trackIndex, percent)
            }
        }
    }

    /**
     * Forwards the selection state to the channels page only, and does nothing if that page does
     * not exist.
     */
    fun setSelectedChannel(channel: Int, enable: Boolean) {
        val pageCount = mFragmentPagerAdapter?.count ?: 0
        for (i in 0 until pageCount) {
            if (i == 0) {
                val fragment = childFragmentManager.findFragmentByTag("android:switcher:${mViewPager?.id}:${mFragmentPagerAdapter?.getItemId(i)}") as MixerFragment?
                fragment?.setSelectedChannel(channel, enable)
            }
        }
    }

    /**
     * Forwards the mute state to the channels page only, using the same tag lookup.
     */
    fun setChannelMute(channel: Int, mute: Boolean) {
        val pageCount = mFragmentPagerAdapter?.count ?: 0
        for (i in 0 until pageCount) {
            if (i == 0) {
                val fragment = childFragmentManager.findFragmentByTag("android:switcher:${mViewPager?.id}:${mFragmentPagerAdapter?.getItemId(i)}") as MixerFragment?
                fragment?.setChannelMute(channel, mute)
            }
        }
    }
}
