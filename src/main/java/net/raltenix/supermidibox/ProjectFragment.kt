/*
 * Shows a project settings screen with tonic, scale, time signature, bar count and BPM controls,
 * used either to edit the current project live or to gather values for a new one. The host must be
 * a MainActivity whose mProject is set, since both modes read it. newInstance stores the mode
 * flag, onCreate reads it, onCreateView inflates the layout, and onStart wires every control
 * through setupInputs. In edit mode each spinner listener and BPM step writes straight into
 * mActivity.mProject and refreshes the activity's beat display. In new-project mode values stay in
 * the spinners and mNewProjectBpm until the create button passes them to
 * BridgeProjectActivity.createNewProject. Holding a BPM button starts a Handler loop that steps
 * the value until the touch ends.
 */
package net.raltenix.supermidibox

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.Arrays

import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.supermidibox.enums.EnumScale
import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.BridgeProjectActivityBpm
import net.raltenix.supermidibox.utils.FilesUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class ProjectFragment : Fragment() {
    internal lateinit var mActivity: MainActivity
    internal lateinit var mMenu: Menu
    internal lateinit var mRootView: ViewGroup
    /**
     * Selects between editing the live project (false) and collecting values for a new project
     * (true); it stays false when the fragment has no arguments.
     */
    private var mNewProject = false
    /**
     * BPM for a new project; only the new-project branches of incrementBpm and decrementBpm change
     * it.
     */
    private var mNewProjectBpm: Int = 0
    /**
     * Spinner positions map to numerator values through this list, which the create button reads;
     * it is filled in setupTimeSignatureSpinners.
     */
    private var mNumeratorArray: MutableList<Int>? = null
    /**
     * Holds the denominator values in the same order as the denominator spinner's entries, so a
     * spinner position indexes the matching value.
     */
    private var mDenominatorArray: MutableList<Int>? = null
    /**
     * Set by a long press and cleared on touch release or cancel; RptUpdater keeps stepping while
     * it is true.
     */
    private var mAutoIncrement: Boolean = false
    private var mAutoDecrement: Boolean = false
    /**
     * The no-argument Handler binds to the Looper of the thread creating the fragment, so
     * RptUpdater runs on that thread.
     */
    private val repeatUpdateHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null)
            mNewProject = args.getBoolean(ARG_NEW_PROJECT)
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mActivity = activity as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reset on each view creation, so a recreated view starts the new-project BPM at 120
        // again.
        mNewProjectBpm = 120
        setHasOptionsMenu(true)

        val actionBar = mActivity.supportActionBar
        if (actionBar != null) {
            if (mNewProject) {
                actionBar.setTitle(R.string.new_project)
                actionBar.subtitle = null
            } else {
                actionBar.setTitle(R.string.project_settings)
                actionBar.subtitle = FilesUtils.removeExtension(mActivity.currentProjectName)
            }
        }

        // Inflated without a parent; this becomes the view that requireView() returns in the setup
        // methods.
        mRootView = View.inflate(activity, R.layout.fragment_project, null) as ViewGroup
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        // Runs on each start, so adapters, selections and listeners are rebuilt whenever the
        // fragment returns to the foreground.
        setupInputs()

        var debugInfoText: String? = ""
        debugInfoText += "Version: " + mActivity.mProject!!.version.toString() + "\n"
        debugInfoText += "Resolution: " + mActivity.mProject!!.resolution.toString() + "\n"

        val txtView = requireView().findViewById<View>(R.id.debugTextView) as TextView
        txtView.text = debugInfoText
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu before the empty menu resource is
        // inflated.
        menu.clear()
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu
    }

    private fun setupInputs() {
        setupScaleSpinners()
        setupTimeSignatureSpinners()
        setupBarsSpinner()
        setupBpmInputs()
        setupButtons()
    }

    private fun setupScaleSpinners() {
        // Tonic
        val tonicSpinnerArray = ArrayList<String>()
        // Spinner positions match enum ordinals, which the listener and the create button rely on
        // when storing the position as the tonic.
        for (e in MusicScaleToolEnumNote.values().indices)
            tonicSpinnerArray.add(MusicScaleToolEnumNote.values()[e].title)

        val tonicSpinnerAdapter = ArrayAdapter(mActivity, android.R.layout.simple_spinner_item, tonicSpinnerArray)
        tonicSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<Spinner>(R.id.scaleTonicSpinner)?.setAdapter(tonicSpinnerAdapter)
        // The remainder keeps the selection within the list; with 12 entries a stored tonic of 14
        // would select position 2.
        requireView().findViewById<Spinner>(R.id.scaleTonicSpinner)?.setSelection(mActivity.mProject!!.scaleTonic.rem(MusicScaleToolEnumNote.values().size))
        // Without a listener in new-project mode, changing the spinner leaves the project alone;
        // the create button reads the selection later.
        if (!mNewProject)
            requireView().findViewById<Spinner>(R.id.scaleTonicSpinner)?.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    mActivity.mProject!!.scaleTonic = position
                    refreshPads()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Do nothing.
                }
            }

        // Scale
        val scaleSpinnerArray = ArrayList<String>()
        // Entries are added in ordinal order, so position N is EnumScale.values()[N]; chord scales
        // only get a text prefix.
        for (e in EnumScale.values().indices)
            if (EnumScale.values()[e].isChord)
                scaleSpinnerArray.add("Chord: " + EnumScale.values()[e].title)
            else
                scaleSpinnerArray.add(EnumScale.values()[e].title)

        val scaleSpinnerAdapter = ArrayAdapter(mActivity, android.R.layout.simple_spinner_item, scaleSpinnerArray)
        scaleSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // get project scale and convert interval array to index for spinner
        requireView().findViewById<Spinner>(R.id.scaleSpinner)?.setAdapter(scaleSpinnerAdapter)
        // The lookup result is forced non-null, so a project whose intervals match no EnumScale
        // entry throws here.
        requireView().findViewById<Spinner>(R.id.scaleSpinner)?.setSelection(EnumScale.getScaleIndexByIntervals(mActivity.mProject!!.scaleIntervals)!!)
        if (!mNewProject)
            requireView().findViewById<Spinner>(R.id.scaleSpinner)?.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Maps the position back through ordinal order to the scale's interval set.
                    mActivity.mProject!!.scaleIntervals = EnumScale.values()[position].intervals
                    refreshPads()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Do nothing.
                }
            }
    }
    private fun setupTimeSignatureSpinners() {
        // Numerator
        mNumeratorArray = ArrayList()
        val timeSigNumeratorArray = ArrayList<String>()
        // Positions 0 to 15 hold numerators 1 to 16, hence the -1 when selecting and the +1 when
        // storing.
        for (n in 1..16) {
            mNumeratorArray!!.add(n)
            val numStr = getString(R.string.integer_to_string, n)
            timeSigNumeratorArray.add(numStr)
        }
        val numeratorAdapter = ArrayAdapter(mActivity, android.R.layout.simple_spinner_item, timeSigNumeratorArray)
        numeratorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.numeratorSpinner)?.setAdapter(numeratorAdapter)
        if (!mNewProject) {
            // A numerator of 7, for example, selects position 6.
            requireView().findViewById<Spinner>(R.id.numeratorSpinner)?.setSelection(mActivity.mProject!!.timeSignatureNumerator - 1)
            requireView().findViewById<Spinner>(R.id.numeratorSpinner)?.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    mActivity.mProject!!.timeSignatureNumerator = position + 1
                    MainActivityLayoutUtils.refreshBeatsLayout(mActivity, mActivity.midiClock, -1, mActivity.mBeatsMainLayout, mActivity.mBeatsTextView, mActivity.mBarTextView)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Do nothing.
                }
            }
        } else {
            // Position 3 is numerator 4, the default offered for a new project.
            requireView().findViewById<Spinner>(R.id.numeratorSpinner)?.setSelection(3)
        }

        // Denominator
        val denominatorPossibleValuesInt = resources.getIntArray(R.array.denominators_array)

        // Arrays.toString gives text such as "[2, 4, 8]"; splitting on the brackets yields ["",
        // "2, 4, 8"] once the trailing empty piece is dropped, and index 1 split on ", " gives
        // ["2", "4", "8"]. An empty resource array leaves no index 1 and throws.
        val denominatorPossibleValuesStringFull = Arrays.toString(denominatorPossibleValuesInt)
        val denominatorPossibleValuesString = denominatorPossibleValuesStringFull.split(Regex("[\\[\\]]"))
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()[1].split(", ")
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // Copies the values in resource order so positions line up with the string entries.
        mDenominatorArray = ArrayList()
        for (aDenominatorPossibleValuesInt in denominatorPossibleValuesInt)
            mDenominatorArray!!.add(aDenominatorPossibleValuesInt)

        val denominatorSpinnerTempAdapter = ArrayAdapter(mActivity, android.R.layout.simple_spinner_item, denominatorPossibleValuesString)
        denominatorSpinnerTempAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.denominatorSpinner)?.setAdapter(denominatorSpinnerTempAdapter)
        if (!mNewProject) {
            // getIndexOf yields -1 when the project's denominator is not in the resource array.
            val selection = getIndexOf(denominatorPossibleValuesInt, mActivity.mProject!!.timeSignatureDenominator)
            requireView().findViewById<Spinner>(R.id.denominatorSpinner)?.setSelection(selection)
            requireView().findViewById<Spinner>(R.id.denominatorSpinner)?.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Indexes the captured int array, whose order matches the spinner's entries.
                    val newTempSignatureDenominator = denominatorPossibleValuesInt[position]
                    mActivity.mProject!!.timeSignatureDenominator = newTempSignatureDenominator
                    MainActivityLayoutUtils.refreshBeatsLayout(mActivity, mActivity.midiClock, -1, mActivity.mBeatsMainLayout, mActivity.mBeatsTextView, mActivity.mBarTextView)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Do nothing.
                }
            }
        } else {
            // Position 2 of the denominator resource is the default offered for a new project.
            requireView().findViewById<Spinner>(R.id.denominatorSpinner)?.setSelection(2)
        }
    }

    private fun setupBarsSpinner() {
        val barsSpinnerArray = ArrayList<String>()
        // Offers bar counts from 1 up to the configured maximum, one entry per position.
        for (i in 0 until resources.getInteger(R.integer.sequence_max_number_of_bar)) {
            val numStr = String.format(getString(R.string.integer_to_string), i + 1)
            barsSpinnerArray.add(numStr)
        }

        val barsSpinnerAdapter = ArrayAdapter(mActivity, android.R.layout.simple_spinner_item, barsSpinnerArray)
        barsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.barsSpinner)?.setAdapter(barsSpinnerAdapter)

        // The stored bar count is 1-based while spinner positions are 0-based.
        requireView().findViewById<Spinner>(R.id.barsSpinner)?.setSelection(mActivity.mProject!!.defaultNumberOfBars - 1)
        if (!mNewProject)
            requireView().findViewById<Spinner>(R.id.barsSpinner)?.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    mActivity.mProject!!.defaultNumberOfBars = position + 1
                    MainActivityLayoutUtils.refreshBeatsLayout(mActivity, mActivity.midiClock, -1, mActivity.mBeatsMainLayout, mActivity.mBeatsTextView, mActivity.mBarTextView)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Do nothing.
                }
            }
    }

    private fun setupBpmInputs() {
        // Decrement
        requireView().findViewById<ImageButton>(R.id.bpmMinusButton).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                decrementBpm()
            }
        })
        requireView().findViewById<ImageButton>(R.id.bpmMinusButton).setOnLongClickListener(object : OnLongClickListener {
            // Returning false leaves the long press unconsumed, so the platform also delivers a
            // click when the finger lifts, adding one more step.
            override fun onLongClick(v: View): Boolean {
                mAutoDecrement = true
                // Starts the repeat loop at once; each RptUpdater run queues the next one.
                repeatUpdateHandler.post(RptUpdater())
                return false
            }
        })
        requireView().findViewById<ImageButton>(R.id.bpmMinusButton).setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Clearing the flag on release or cancel stops the loop at its next tick;
                // returning false lets the button's own click and long-click handling proceed.
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    if (mAutoDecrement) mAutoDecrement = false
                }
                return false
            }
        })

        // Increment
        requireView().findViewById<ImageButton>(R.id.bpmPlusButton).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                incrementBpm()
            }
        })
        requireView().findViewById<ImageButton>(R.id.bpmPlusButton).setOnLongClickListener(object : OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                mAutoIncrement = true
                repeatUpdateHandler.post(RptUpdater())
                return false
            }
        })
        requireView().findViewById<ImageButton>(R.id.bpmPlusButton).setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    if (mAutoIncrement) mAutoIncrement = false
                }
                return false
            }
        })

        // Shows the starting value: the project's BPM when editing, otherwise mNewProjectBpm.
        refreshBpmTextView(mNewProject)
    }

    private fun setupButtons() {
        if (!mNewProject)
            // The create and close buttons are only for new-project mode.
            requireView().findViewById<LinearLayout>(R.id.newProjectButtonsLayout).visibility = View.GONE

        requireView().findViewById<Button>(R.id.closeButton).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                mActivity.supportFragmentManager.popBackStack()
            }
        })

        requireView().findViewById<Button>(R.id.createButton).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                // Each spinner position is turned into a value: numerator and denominator through
                // their lists, scale through the enum ordinal, bars by adding 1, and the tonic
                // passed as the position itself.
                BridgeProjectActivity.createNewProject(mActivity,
                        mNumeratorArray!![requireView().findViewById<Spinner>(R.id.numeratorSpinner)?.selectedItemPosition!!],
                        mDenominatorArray!![requireView().findViewById<Spinner>(R.id.denominatorSpinner)?.selectedItemPosition!!],
                        null,
                        mNewProjectBpm,
                        requireView().findViewById<Spinner>(R.id.scaleTonicSpinner)?.selectedItemPosition!!,
                        EnumScale.values()[requireView().findViewById<Spinner>(R.id.scaleSpinner)?.selectedItemPosition!!].intervals,
                        requireView().findViewById<Spinner>(R.id.barsSpinner)?.selectedItemPosition!! + 1,
                        "",
                        "")
                // Leaves the screen once the project has been created.
                mActivity.supportFragmentManager.popBackStack()
            }
        })
    }

    private fun refreshPads() {
    }

    private fun refreshBpmTextView(_newProject: Boolean) {
        if (!_newProject)
            // In edit mode the text is re-read from the project, so it shows whatever value setBpm
            // stored.
            requireView().findViewById<TextView>(R.id.bpmTextView)?.text = mActivity.mProject!!.bpm.toString()
        else
            requireView().findViewById<TextView>(R.id.bpmTextView)?.text = mNewProjectBpm.toString()
    }

    /**
     * In edit mode the step goes through BridgeProjectActivityBpm.setBpm with the incremented
     * value as a float, and the label is refreshed afterwards.
     */
    private fun incrementBpm() {
        if (mNewProject)
            mNewProjectBpm++
        else
            BridgeProjectActivityBpm.setBpm(mActivity, (mActivity.mProject!!.bpm + 1).toFloat(), true)
        refreshBpmTextView(mNewProject)
    }

    /**
     * Mirrors incrementBpm, stepping down by 1 in the same two modes.
     */
    private fun decrementBpm() {
        if (mNewProject)
            mNewProjectBpm--
        else
            BridgeProjectActivityBpm.setBpm(mActivity, (mActivity.mProject!!.bpm - 1).toFloat(), true)
        refreshBpmTextView(mNewProject)
    }

    /**
     * Linear search that returns the position of the first match, or -1 if absent; searching [2,
     * 4, 8] for 4 returns 1.
     */
    private fun getIndexOf(arr: IntArray, value: Int): Int {
        var k = 0
        for (i in arr) {
            if (i == value)
                return k
            k++
        }
        return -1
    }

    /**
     * Each run performs one step and queues a fresh instance after REP_DELAY; once both flags are
     * false the chain ends. Increment is checked first if both are set.
     */
    private inner class RptUpdater : Runnable {
        override fun run() {
            if (mAutoIncrement) {
                incrementBpm()
                repeatUpdateHandler.postDelayed(RptUpdater(), REP_DELAY.toLong())
            } else if (mAutoDecrement) {
                decrementBpm()
                repeatUpdateHandler.postDelayed(RptUpdater(), REP_DELAY.toLong())
            }
        }
    }

    companion object {
        const val TAG = "project_dialog_fragment"
        private const val ARG_NEW_PROJECT = "new_project"
        /**
         * Milliseconds between repeated steps, as postDelayed expects, giving up to 20 steps per
         * second.
         */
        private const val REP_DELAY = 50

        /**
         * The flag travels in the arguments bundle, which onCreate reads, so it survives the
         * fragment being recreated.
         */
        fun newInstance(_newProject: Boolean): ProjectFragment {
            val dialog = ProjectFragment()
            val args = Bundle()
            args.putBoolean(ARG_NEW_PROJECT, _newProject)
            dialog.arguments = args
            return dialog
        }
    }
}
