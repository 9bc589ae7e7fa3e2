/*
 * Shows FluidSynth reverb controls: an enable checkbox and four seek bars (room size, damp, width,
 * level), each with a value label. Views are bound in onCreateView, and setupViews runs in
 * onStart, which depends on that binding already having happened. setupViews reads the current
 * settings from the host activity's fluidSynthService, attaches listeners, and positions the bars.
 * A user drag maps the bar's 0..100 progress onto that parameter's range and writes all four
 * values through BridgeProjectActivity, reusing the service's current values for the other three.
 * Service reads and writes are skipped while fluidSynthService is null.
 */
package net.raltenix.supermidibox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.FragmentUtils

class ReverbFragment : Fragment() {

    /**
     * Set in onCreate from the host activity. It supplies both the fluidSynthService and the
     * mProject that every reverb write passes to BridgeProjectActivity.
     */
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    /**
     * These view fields stay null until onCreateView binds them. Because all uses go through safe
     * calls, a view missing from the layout is silently skipped.
     */
    private var mReverbEnableCheckBox: CheckBox? = null
    private var mRoomSizeValueTextView: TextView? = null
    private var mRoomSizeSeekBar: SeekBar? = null
    private var mDampValueTextView: TextView? = null
    private var mDampSeekBar: SeekBar? = null
    private var mWidthValueTextView: TextView? = null
    private var mWidthSeekBar: SeekBar? = null
    private var mLevelValueTextView: TextView? = null
    private var mLevelSeekBar: SeekBar? = null

    /*
     * LIFECYCLE
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed so the fragment's onCreateOptionsMenu is called and the reverb menu gets added.
        setHasOptionsMenu(true)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_reverb, container, false)
        mReverbEnableCheckBox = mRootView?.findViewById(R.id.reverbEnableCheckBox)
        mRoomSizeValueTextView = mRootView?.findViewById(R.id.roomSizeValueTextView)
        mRoomSizeSeekBar = mRootView?.findViewById(R.id.roomSizeSeekBar)
        mDampValueTextView = mRootView?.findViewById(R.id.dampValueTextView)
        mDampSeekBar = mRootView?.findViewById(R.id.dampSeekBar)
        mWidthValueTextView = mRootView?.findViewById(R.id.widthValueTextView)
        mWidthSeekBar = mRootView?.findViewById(R.id.widthSeekBar)
        mLevelValueTextView = mRootView?.findViewById(R.id.levelValueTextView)
        mLevelSeekBar = mRootView?.findViewById(R.id.levelSeekBar)
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the checkbox and bars are re-read from the service each time the
        // fragment becomes visible again.
        setupViews()
    }

    /*
     * MENU
     */

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.reverb, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens the channel control-change screen with the value 91 and the channels and reverb
        // titles. Any other item is left to the superclass.
        if (item.itemId == R.id.action_channels_cc) {
            FragmentUtils.showChannelsControlChangeFragment(
                mActivity,
                91,
                getString(R.string.channels),
                getString(R.string.reverb)
            )
        }
        // The superclass result is returned in every case, including after the channels item has
        // been handled above.
        return super.onOptionsItemSelected(item)
    }

    /*
     * SETUP
     */

    private fun setupViews() {
        // Swallow clicks on the root view
        mRootView?.setOnClickListener { }

        // UI
        if (mActivity?.fluidSynthService != null) {
            // The box is checked only when the integer setting equals exactly 1. This assignment
            // happens before the listener below is attached, so setting it does not write back to
            // the synth.
            mReverbEnableCheckBox?.isChecked =
                mActivity?.fluidSynthService?.settingsGetInt("synth.reverb.active") == 1
        }

        // Listeners
        mReverbEnableCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (mActivity?.fluidSynthService != null) {
                // The new state goes through the bridge with both the service and the project.
                // refreshUI(false) then updates the enabled/disabled label without moving the
                // bars.
                BridgeProjectActivity.setFluidSynthReverbActive(
                    mActivity?.fluidSynthService,
                    mActivity?.mProject,
                    isChecked
                )
                refreshUI(false)
            }
        }
        mRoomSizeSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // The fromUser check keeps the progress values assigned by refreshUI(true) from
                // being sent back as writes. For example, progress 37 gives 0.0 + 37 * (1.0 / 100)
                // = 0.37.
                if ((mActivity?.fluidSynthService != null) && fromUser) {
                    // Only room size comes from the bar. Damp, width and level are re-read from
                    // the service, so setReverb writes them back unchanged.
                    setReverb(
                        REVERB_ROOM_SIZE_MIN + progress.toDouble() * ((REVERB_ROOM_SIZE_MAX - REVERB_ROOM_SIZE_MIN) / 100),
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.damp"),
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.width"),
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.level")
                    )
                }
            }
        })
        mDampSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                if ((mActivity?.fluidSynthService != null) && fromUser) {
                    // Progress 60 on this bar gives a damp of 0.0 + 60 * (1.0 / 100) = 0.6. The
                    // other three values are read back from the service.
                    setReverb(
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.room-size"),
                        REVERB_DAMP_MIN + progress.toDouble() * ((REVERB_DAMP_MAX - REVERB_DAMP_MIN) / 100),
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.width"),
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.level")
                    )
                }
            }
        })
        mWidthSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                if ((mActivity?.fluidSynthService != null) && fromUser) {
                    // Width has a 0..10 range, so each step is 0.1. For example, progress 50 gives
                    // 0.0 + 50 * (10.0 / 100) = 5.0.
                    setReverb(
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.room-size"),
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.damp"),
                        REVERB_WIDTH_MIN + progress.toDouble() * ((REVERB_WIDTH_MAX - REVERB_WIDTH_MIN) / 100),
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.level")
                    )
                }
            }
        })
        mLevelSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                if ((mActivity?.fluidSynthService != null) && fromUser) {
                    // Progress 80 gives a level of 0.0 + 80 * (1.0 / 100) = 0.8.
                    setReverb(
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.room-size"),
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.damp"),
                        mActivity?.fluidSynthService?.settingsGetNum("synth.reverb.width"),
                        REVERB_LEVEL_MIN + progress.toDouble() * ((REVERB_LEVEL_MAX - REVERB_LEVEL_MIN) / 100)
                    )
                }
            }
        })
        // Sets the labels and also the bar positions. It runs after the listeners exist, but the
        // fromUser guard stops those programmatic changes from triggering writes.
        refreshUI(true)
    }

    // FluidSynth

    private fun setReverb(
        roomSize: Double?,
        damp: Double?,
        width: Double?,
        level: Double?
    ) {
        // A value is null only when the activity or the service was missing during the read, and
        // in that case 0.0 is written. The four parameters are written one after another in the
        // order room size, damp, width, level.
        BridgeProjectActivity.setFluidSynthReverbRoomSize(
            mActivity?.fluidSynthService, mActivity?.mProject,
            roomSize ?: 0.0
        )
        BridgeProjectActivity.setFluidSynthReverbDamp(
            mActivity?.fluidSynthService, mActivity?.mProject,
            damp ?: 0.0
        )
        BridgeProjectActivity.setFluidSynthReverbWidth(
            mActivity?.fluidSynthService, mActivity?.mProject,
            width ?: 0.0
        )
        BridgeProjectActivity.setFluidSynthReverbLevel(
            mActivity?.fluidSynthService, mActivity?.mProject,
            level ?: 0.0
        )
        // Passing false refreshes the labels but leaves the seek bars alone, so the bar the user
        // is dragging is not repositioned mid-gesture.
        refreshUI(false)
    }

    /**
     * Reads all five settings fresh from the service on each call. Labels are always updated,
     * while the seek bars are updated only when refreshSeekbar is true.
     */
    private fun refreshUI(refreshSeekbar: Boolean) {
        val fluidSynthService = mActivity?.fluidSynthService
        if (fluidSynthService != null) {
            val reverbActive: Int = fluidSynthService.settingsGetInt(
                "synth.reverb.active"
            )
            val roomSize: Double = fluidSynthService.settingsGetNum(
                "synth.reverb.room-size"
            )
            val damp: Double = fluidSynthService.settingsGetNum(
                "synth.reverb.damp"
            )
            val width: Double = fluidSynthService.settingsGetNum(
                "synth.reverb.width"
            )
            val level: Double = fluidSynthService.settingsGetNum(
                "synth.reverb.level"
            )

            // UI
            mReverbEnableCheckBox?.text =
                getString(if (reverbActive == 1) R.string.enabled else R.string.disabled)
            // float_2_decimal is given the raw Double, so the label shows the value formatted to
            // two decimals rather than the bar's integer step.
            mRoomSizeValueTextView?.text =
                getString(R.string.float_2_decimal, roomSize)
            mDampValueTextView?.text =
                getString(R.string.float_2_decimal, damp)
            mWidthValueTextView?.text =
                getString(R.string.float_2_decimal, width)
            mLevelValueTextView?.text =
                getString(R.string.float_2_decimal, level)
            // The inverse of the listener mapping, truncated by toInt. For example, a width of
            // 2.57 gives (2.57 - 0) / 10 * 100 = 25.7, which becomes progress 25.
            if (refreshSeekbar) {
                mRoomSizeSeekBar?.progress =
                    ((roomSize - REVERB_ROOM_SIZE_MIN) / (REVERB_ROOM_SIZE_MAX - REVERB_ROOM_SIZE_MIN) * 100.0).toInt()
                mDampSeekBar?.progress =
                    ((damp - REVERB_DAMP_MIN) / (REVERB_DAMP_MAX - REVERB_DAMP_MIN) * 100.0).toInt()
                mWidthSeekBar?.progress =
                    ((width - REVERB_WIDTH_MIN) / (REVERB_WIDTH_MAX - REVERB_WIDTH_MIN) * 100.0).toInt()
                mLevelSeekBar?.progress =
                    ((level - REVERB_LEVEL_MIN) / (REVERB_LEVEL_MAX - REVERB_LEVEL_MIN) * 100.0).toInt()
            }
        }
    }

    /*
     * STATIC
     */
    companion object {
        /**
         * A public tag string that identifies this fragment.
         */
        const val TAG = "reverb_fragment"
        /**
         * These bounds set the range each bar's 0..100 progress covers. Width spans 0..10 and the
         * others span 0..1, so both the listeners and refreshUI must use the same pair for a
         * parameter.
         */
        private const val REVERB_ROOM_SIZE_MIN = 0.00
        private const val REVERB_ROOM_SIZE_MAX = 1.00
        private const val REVERB_DAMP_MIN = 0.00
        private const val REVERB_DAMP_MAX = 1.00
        private const val REVERB_WIDTH_MIN = 0.0
        private const val REVERB_WIDTH_MAX = 10.0
        private const val REVERB_LEVEL_MIN = 0.0
        private const val REVERB_LEVEL_MAX = 1.0

        /**
         * Attaches an empty arguments Bundle. None of the shown code reads from it.
         */
        fun newInstance(): ReverbFragment {
            val fragment = ReverbFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
