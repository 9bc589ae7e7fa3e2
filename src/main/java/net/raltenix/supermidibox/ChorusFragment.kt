/*
 * Shows and edits the chorus settings of the synth service that MainActivity holds: an enable
 * checkbox, a button that switches between two chorus types, and four seekbar rows for voices,
 * level, speed and depth. Each row maps progress 0 to 100 linearly onto a range from the companion
 * constants. On a user drag, the row reads all current settings and replaces its own value, and
 * setChorus writes all five back and applies them to the service. refreshUI goes the other way,
 * turning the stored settings into value texts and, when asked, seekbar positions. onCreateView
 * finds the row container before onStart rebuilds the rows in it.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.supermidibox.utils.FragmentUtils

class ChorusFragment : Fragment() {

    /**
     * Host activity, cast in onCreate; most methods dereference it with !!, so they assume the
     * fragment is attached to a MainActivity.
     */
    private var mActivity: MainActivity? = null

    /*
     * Views
     */
    private var mRootView: View? = null
    /**
     * Holds the four rows; refreshUI finds each row by child index, so index 0 to 3 must match the
     * branch order used in loadViews.
     */
    private var mSeekbarsLayout: ViewGroup? = null
    private var mEnableCheckBox: CheckBox? = null
    private var mTypeButton: Button? = null

    /*
     * Lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null activity that is not a MainActivity makes this cast throw; a null activity
        // leaves the field null.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        mActivity!!.supportActionBar

        mRootView = inflater.inflate(R.layout.fragment_chorus, container, false)

        // Both views are looked up here, before onStart, because loadViews and refreshUI
        // dereference the container and checkbox with !!.
        mEnableCheckBox = mRootView!!.findViewById<View>(R.id.enableCheckBox) as CheckBox
        mSeekbarsLayout = mRootView!!.findViewById<View>(R.id.seekbarsLayout) as ViewGroup
        if (mActivity!!.fluidSynthService != null) {
            // The checkbox is set before its listener is attached below, so this initial state
            // does not write the setting back to the service.
            mEnableCheckBox!!.isChecked = mActivity!!.fluidSynthService!!.settingsGetInt("synth.chorus.active") == 1
        }
        // Unchecking stores 0 and checking stores 1; refreshUI(false) then updates only the texts,
        // such as the checkbox label.
        mEnableCheckBox!!.setOnCheckedChangeListener { button, isChecked ->
            if (mActivity?.fluidSynthService != null) {
                mActivity?.fluidSynthService?.settingsSetInt("synth.chorus.active", if (isChecked) 1 else 0)
                refreshUI(false)
            }
        }
        mTypeButton = mRootView!!.findViewById<View>(R.id.typeButton) as Button
        mTypeButton!!.setOnClickListener(View.OnClickListener {
            if (mActivity?.fluidSynthService == null) return@OnClickListener
            // Toggles the stored type: a stored 0 becomes 1, and any other value becomes 0.
            mActivity!!.fluidSynthService!!.settingsSetInt(
                    "synth.chorus.type",
                    if (mActivity!!.fluidSynthService!!.settingsGetInt("synth.chorus.type") == 0) 1 else 0)

            val nr = mActivity!!.fluidSynthService!!.settingsGetInt("synth.chorus.nr")
            val level = mActivity!!.fluidSynthService!!.settingsGetNum("synth.chorus.level")
            val speed = mActivity!!.fluidSynthService!!.settingsGetNum("synth.chorus.speed")
            val depth = mActivity!!.fluidSynthService!!.settingsGetNum("synth.chorus.depth")
            val type = mActivity!!.fluidSynthService!!.chorusType

            // Applies the current voices, level, speed and depth with a type of 1 when chorusType
            // reads 0 and 0 otherwise.
            mActivity!!.fluidSynthService!!.setChorus(
                    nr,
                    level,
                    speed, depth, if (type == 0) 1 else 0)
            refreshUI(false)
        })

        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // The rows are rebuilt on each start, so their values follow whatever the service holds at
        // that moment.
        loadViews()
    }


    /*
     * Menu
     */

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.chorus, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action buttons
        when (item.itemId) {
            // Opens the channel control change screen with the number 93 and two null arguments.
            R.id.action_channels_cc -> FragmentUtils.showChannelsControlChangeFragment(
                    mActivity!!,
                    93,
                    null,
                    null)
        }
        // The result of super is returned in every case, including after the action above has been
        // handled.
        return super.onOptionsItemSelected(item)
    }

    /*
     * Methods
     */

    /**
     * Dynamically load the views
     */
    private fun loadViews() {
        val inflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mSeekbarsLayout!!.removeAllViews()
        // This runs on every onStart, and each run replaces the rows in mSeekbarsLayout with four
        // new ones, so the rows read back later are the first four children.
        for (i in 0..<NUMBER_OF_SEEKBAR.toInt()) {
            val embeddedSeekbarLayout = inflater.inflate(
                    R.layout.fragment_chorus_seekbar,
                    mSeekbarsLayout, false) as ViewGroup
            mSeekbarsLayout!!.addView(embeddedSeekbarLayout)
            var title: String? = null
            val titleTextView = embeddedSeekbarLayout.findViewById<View>(R.id.titleTextView) as TextView
            when (i) {
                0 -> title = getString(R.string.chorus_voices)
                1 -> title = getString(R.string.level)
                2 -> title = getString(R.string.speed)
                3 -> title = getString(R.string.chorus_depth)
            }
            titleTextView.text = title
            val seekBar = embeddedSeekbarLayout.findViewById<View>(R.id.seekBar) as SeekBar
            if (mActivity!!.fluidSynthServiceBound) {
                // Every row starts at the chorus level as an integer; when the service is present,
                // refreshUI(true) at the end of this method replaces these positions with each
                // row's own value.
                seekBar.progress = mActivity!!.fluidSynthService!!.chorusLevel.toInt()
            }
            // The listener captures i, so each row edits only its own parameter.
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only drags by the user write settings; programmatic progress changes and a
                    // missing service end here.
                    if (!fromUser || mActivity?.fluidSynthService == null) return
                    // All four values are read first so that the three untouched ones are written
                    // back unchanged by setChorus.
                    var nr = mActivity!!.fluidSynthService!!.settingsGetInt("synth.chorus.nr")
                    var level = mActivity!!.fluidSynthService!!.settingsGetNum("synth.chorus.level")
                    var speed = mActivity!!.fluidSynthService!!.settingsGetNum("synth.chorus.speed")
                    var depth = mActivity!!.fluidSynthService!!.settingsGetNum("synth.chorus.depth")
                    val type = mActivity!!.fluidSynthService!!.chorusType

                    when (i) {
                        0 -> {
                            // For example, progress 50 gives 50 * 99 / 100 = 49.5, which rounds to
                            // 50 voices.
                            nr = Math.round(
                                    CHORUS_NR_MIN + progress * (CHORUS_NR_MAX - CHORUS_NR_MIN) / 100.0f)
                        }

                        1 -> {

                            level = CHORUS_LEVEL_MIN + progress * (CHORUS_LEVEL_MAX - CHORUS_LEVEL_MIN) / 100.0f
                        }

                        2 -> {

                            // For example, progress 50 gives 0.29 + 50 * 4.71 / 100 = 2.645.
                            speed = CHORUS_SPEED_MIN + progress * (CHORUS_SPEED_MAX - CHORUS_SPEED_MIN) / 100.0f
                        }

                        3 -> {

                            depth = CHORUS_DEPTH_MIN + progress * (CHORUS_DEPTH_MAX - CHORUS_DEPTH_MIN) / 100.0f
                        }
                    }

                    // type!! throws if chorusType is null, even though only a seekbar value
                    // changed.
                    setChorus(nr, level, speed, depth, type!!)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
        // Setting a SeekBar's progress calls its listener even when the change is not from the
        // user, and the listener ignores such calls, so this refresh writes nothing back.
        refreshUI(true)
    }

    /**
     * Requires a non-null service; the only caller checks this first. All five settings are stored
     * before the same values are applied through the service.
     */
    private fun setChorus(nr: Int, level: Double, speed: Double, depth: Double, type: Int) {
        mActivity!!.fluidSynthService!!.settingsSetInt("synth.chorus.nr", nr)
        mActivity!!.fluidSynthService!!.settingsSetNum("synth.chorus.level", level)
        mActivity!!.fluidSynthService!!.settingsSetNum("synth.chorus.speed", speed)
        mActivity!!.fluidSynthService!!.settingsSetNum("synth.chorus.depth", depth)
        mActivity!!.fluidSynthService!!.settingsSetInt("synth.chorus.type", type)
        mActivity!!.fluidSynthService!!.setChorus(
                nr, level, speed, depth, type)
        // false leaves the seekbars alone, so a row the user is dragging is not moved back by
        // rounding.
        refreshUI(false)
    }

    /**
     * When true, the seekbars are also moved; otherwise only the value texts and button labels are
     * refreshed. Nothing happens without an activity or a service.
     */
    private fun refreshUI(refreshSeaekbar: Boolean) {
        if (mActivity == null) {
            return
        }
        if (mActivity!!.fluidSynthService != null) {
            val active = mActivity!!.fluidSynthService!!.settingsGetInt("synth.chorus.active")
            val nr = mActivity!!.fluidSynthService!!.settingsGetInt("synth.chorus.nr")
            val level = mActivity!!.fluidSynthService!!.settingsGetNum("synth.chorus.level")
            val speed = mActivity!!.fluidSynthService!!.settingsGetNum("synth.chorus.speed")
            val depth = mActivity!!.fluidSynthService!!.settingsGetNum("synth.chorus.depth")
            val type = mActivity!!.fluidSynthService!!.chorusType
            for (i in 0..<NUMBER_OF_SEEKBAR.toInt()) {
                var valueTextString = ""
                var progress = 0
                // A missing row, such as before loadViews has run, is skipped.
                val embeddedSeekbarLayout = mSeekbarsLayout?.getChildAt(i) as ViewGroup?
                if (embeddedSeekbarLayout != null) {
                    when (i) {
                        0 -> {
                            valueTextString = String.format("%d", nr)
                            // The reverse mapping rounds, so nr 50 gives 100 * 50 / 99 = 50.5,
                            // which becomes 51 rather than the 50 that set it.
                            progress = Math.round(
                                    100.0f * (nr - CHORUS_NR_MIN) / (CHORUS_NR_MAX - CHORUS_NR_MIN))
                        }

                        1 -> {
                            valueTextString = String.format("%.2f", level)
                            // toInt() truncates, so a level of 2.57 gives 25.7 and shows as 25.
                            progress =
                                    (100.0f * (level - CHORUS_LEVEL_MIN) / (CHORUS_LEVEL_MAX - CHORUS_LEVEL_MIN)).toInt()
                        }

                        2 -> {
                            valueTextString = String.format("%.2f", speed)
                            progress =
                                    (100.0f * (speed - CHORUS_SPEED_MIN) / (CHORUS_SPEED_MAX - CHORUS_SPEED_MIN)).toInt()
                        }

                        3 -> {
                            valueTextString = String.format("%.2f", depth)
                            progress =
                                    (100.0f * (depth - CHORUS_DEPTH_MIN) / (CHORUS_DEPTH_MAX - CHORUS_DEPTH_MIN)).toInt()
                        }
                    }
                    if (refreshSeaekbar) {
                        val seekBar = embeddedSeekbarLayout.findViewById<View>(R.id.seekBar) as SeekBar
                        seekBar.progress = progress
                    }
                    val valueTextView = embeddedSeekbarLayout.findViewById<View>(R.id.valueTextView) as TextView
                    valueTextView.text = valueTextString
                }
            }

            // The checkbox label follows the stored active flag, not the checkbox's own checked
            // state.
            mEnableCheckBox!!.setText(if (active == 1) R.string.enable else R.string.disable)
            // A stored type of 0 is shown as sine, and any other value as triangle.
            mTypeButton!!.text = "Type: " + (if (type == 0) "sine" else "triangle")
        }
    }

    companion object {
        /*
     * Constants
     */
        const val TAG: String = "chorus_fragment"

        /**
         * Count of seekbar rows, used by both loadViews and refreshUI.
         */
        private const val NUMBER_OF_SEEKBAR = 4.0

        private const val CHORUS_NR_MIN = 0
        private const val CHORUS_NR_MAX = 99

        private const val CHORUS_LEVEL_MIN = 0.0
        private const val CHORUS_LEVEL_MAX = 10.0

        /**
         * Speed is the only range with a nonzero minimum, so progress 0 maps to 0.29 rather than
         * 0.
         */
        private const val CHORUS_SPEED_MIN = 0.29
        private const val CHORUS_SPEED_MAX = 5.0

        private const val CHORUS_DEPTH_MIN = 0.0
        private const val CHORUS_DEPTH_MAX = 21.0


        fun newInstance(): ChorusFragment {
            val fragment = ChorusFragment()
            val args = Bundle()
            // The arguments bundle is empty; the fragment reads all of its state from the service.
            fragment.arguments = args
            return fragment
        }
    }
}
