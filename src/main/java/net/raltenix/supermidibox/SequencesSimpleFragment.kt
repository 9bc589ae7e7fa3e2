/*
 * Shows a grid of buttons for playing a project's sequences: one button per sequence, then BREAK,
 * END and STOP buttons, so the grid holds sequencesCount + 3 cells. onCreateView switches the host
 * activity into sequences playing mode. onStart then sizes the grid for the current orientation,
 * rebuilds it and refreshes the BPM menu title. Button clicks only pass requests to the bridge
 * helpers on the activity. The refresh methods later read the activity's playing, next-sequence
 * and fill state and move the selected and highlighted markers. mSequencesLayouts maps sequence
 * numbers to button views, and every refresh relies on that mapping.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.utils.BridgeProjectActivityPlayingMode
import net.raltenix.supermidibox.utils.BridgeProjectActivityRecord
import net.raltenix.supermidibox.utils.BridgeProjectActivitySequenceMode
import net.raltenix.supermidibox.utils.FilesUtils
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class SequencesSimpleFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var mRootView: ViewGroup? = null
    /**
     * The END button; mFillBreakLayout below is the BREAK button. Both stay null until
     * initSequencesLayout creates them, and refreshPlayingFillInfo skips any that are still null.
     */
    private var mFillLayout: ViewGroup? = null
    private var mFillBreakLayout: ViewGroup? = null

    internal var mMenu: Menu? = null
    private var mMenuItemBpm: MenuItem? = null

    /**
     * Index whose button was last marked, so the next refresh clears only that one. A value of -1
     * means nothing is marked yet.
     */
    private var mLastPlayingSequenceIndex: Int = 0
    private var mLastNextSequenceIndex: Int = 0

    /**
     * Grid size, recomputed by refreshRowsColsNumber before each rebuild; the 4 by 4 values are
     * only defaults.
     */
    private var mRowsNumber = 4
    private var mColumnsNumber = 4

    /**
     * Button views in placement order: each sequence at its own index, then BREAK, END and STOP.
     * Because of this order, a sequence index can be used directly as a list index by the refresh
     * methods.
     */
    private var mSequencesLayouts: MutableList<ViewGroup> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?

        mLastPlayingSequenceIndex = -1
        mLastNextSequenceIndex = -1

        // Clears both fill buttons so refreshPlayingFillInfo ignores them until a new grid is
        // built.
        mFillBreakLayout = null
        mFillLayout = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Puts the activity in sequences mode as soon as the view is created, before any button
        // can be pressed.
        BridgeProjectActivityPlayingMode.setPlayingMode(
            mActivity,
            MainActivity.PLAYING_MODE_SEQUENCES
        )

        BridgeProjectActivityRecord.setRecord(
            mActivity,
            false,
            true
        )

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true)

        refreshProjectInfo()

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_sequences_simple, container, false)
        mRootView = view as ViewGroup

        return mRootView
    }

    override fun onStart() {
        super.onStart()

        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        MainActivityLayoutUtils.showTransportControl(mActivity, true, true)

        // Rebuilt on every start so the grid follows changes in sequence count and orientation.
        initSequencesLayout()

        // Also called from onCreateOptionsMenu, since either may run first. It does nothing until
        // the BPM menu item has been found.
        refreshBpmViewsValues()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.sequences_simple, menu)
        super.onCreateOptionsMenu(menu, inflater)

        mMenu = menu
        // Kept so refreshBpmViewsValues can rewrite this item's title later.
        mMenuItemBpm = mMenu!!.findItem(R.id.action_bpm)

        refreshMenu()
        refreshBpmViewsValues()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            R.id.action_open_project -> FragmentUtils.showProjectsFragment(mActivity)
            R.id.action_soundfont -> FragmentUtils.showSoundFontsFragment(mActivity)
            // findViewById returns null if the activity has no bpmOverlay view, and that null is
            // passed on as is.
            R.id.action_bpm -> MainActivityLayoutUtils.showBpmLayout(mActivity, mActivity?.findViewById(R.id.bpmOverlay))
            R.id.action_midi -> FragmentUtils.showMidiConnectionsFragment(mActivity)
            R.id.action_program -> FragmentUtils.showChannelProgramFragment(
                mActivity,
                9
            )

            // Cycles NONE to END to BREAK and back to NONE; any other value resets to NONE.
            // refreshMenu then hides this item again.
            R.id.action_fill -> {
                val fill =
                    if (mActivity!!.playingFillType == Project.FILL_MODE_NONE) {
                        Project.FILL_MODE_END
                    } else if (mActivity!!.playingFillType == Project.FILL_MODE_END) {
                        Project.FILL_MODE_BREAK
                    } else {
                        Project.FILL_MODE_NONE
                    }

                BridgeProjectActivityPlayingMode.setPlayingFillType(mActivity, fill)
                refreshPlayingFillInfo()
                refreshMenu()
            }
            else -> {}
        }
        // Every item, handled or not, still goes to the base class, so its result is what gets
        // returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the fill action whenever a menu exists. It is called after each fill refresh, so the
     * item stays hidden even after the menu is inflated again.
     */
    internal fun refreshMenu() {
        if (mMenu != null) {
            val item = mMenu!!.findItem(R.id.action_fill)
            if (item != null) {
                item.isVisible = false
            }
        }
    }

    fun refreshProjectInfo() {
        if (mActivity == null) {
            return
        }

        val supportActionBar = mActivity!!.supportActionBar
        if (supportActionBar != null) {
            supportActionBar.title = FilesUtils.removeExtension(mActivity?.currentProjectName)
            supportActionBar.subtitle = ""
        }
    }

    private fun refreshRowsColsNumber() {
        val project = mActivity!!.mProject
        // The extra 3 cells hold the BREAK, END and STOP buttons.
        val buttonsNumber = project.sequencesCount + 3
        refreshRowsColsNumber(buttonsNumber)
    }

    private fun refreshRowsColsNumber(buttonsNumber: Int) {
        val resources = mActivity!!.resources
        val orientation = resources.configuration.orientation

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: 8 sequences give 11 buttons. 2x4 = 8 is too small, so columns grow to 5
            // (10, still short), then rows grow to 3, ending at 3 rows by 5 columns.
            if (buttonsNumber > 4) {
                mRowsNumber = 2
                mColumnsNumber = 4

                // grow columns and rows alternately until every button fits
                var incRow = false
                while (true) {
                    if (mRowsNumber * mColumnsNumber >= buttonsNumber) {
                        break
                    }

                    if (incRow) {
                        incRow = false
                        mRowsNumber++
                    } else {
                        incRow = true
                        mColumnsNumber++
                    }
                }
            } else {
                // Up to 4 buttons fit in a single row, one column each.
                mRowsNumber = 1
                mColumnsNumber = buttonsNumber
            }
        } else {
            // Portrait uses one column for up to 4 buttons, and fixed 4x2 or 5x2 grids up to 8 or
            // 10, so 5 buttons still get 4 rows of 2 with empty cells.
            if (buttonsNumber <= 4) {
                mRowsNumber = buttonsNumber
                mColumnsNumber = 1
            } else if (buttonsNumber <= 8) {
                mRowsNumber = 4
                mColumnsNumber = 2
            } else if (buttonsNumber <= 10) {
                mRowsNumber = 5
                mColumnsNumber = 2
            } else {
                // Beyond 10 buttons it grows from 5x2, columns first: 13 buttons go from 5x2 = 10
                // to 5x3 = 15.
                mRowsNumber = 5
                mColumnsNumber = 2

                var incRow = false
                while (true) {
                    if (mRowsNumber * mColumnsNumber >= buttonsNumber) {
                        break
                    }

                    if (incRow) {
                        incRow = false
                        mRowsNumber++
                    } else {
                        incRow = true
                        mColumnsNumber++
                    }
                }
            }
        }
    }

    /**
     * Updates the next-sequence highlight, then the playing selection, then the fill buttons, all
     * from the activity's current state.
     */
    fun refreshPlayingInfo() {
        refreshNextSequence()
        refreshPlayingSequence()
        refreshPlayingFillInfo()
    }

    fun initSequencesLayout() {
        // Computed before the early return below, so the stored size always matches the current
        // orientation.
        refreshRowsColsNumber()

        val inflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Without a root view or container, no grid is rebuilt, but the existing button list is
        // still refreshed.
        if (mRootView == null || requireView().findViewById<View>(R.id.sequencesLayout) == null) {
            refreshPlayingInfo()
            return
        }

        var linearLayout: ViewGroup? = requireView().findViewById(R.id.sequencesLayout)
        linearLayout?.removeAllViews()

        // All rows are inflated empty first; each button is then placed in row cellIndex /
        // mColumnsNumber.
        for (i in 0 until mRowsNumber) {
            val row = inflater.inflate(
                R.layout.fragment_sequences_simple_row,
                requireView().findViewById<View>(R.id.sequencesLayout) as ViewGroup?,
                false
            ) as ViewGroup
            (requireView().findViewById<View>(R.id.sequencesLayout) as ViewGroup?)?.addView(row)
        }

        // A new list, so views from an earlier build are not reused by index.
        mSequencesLayouts = ArrayList()

        var rowIndex = 0
        val sequencesNumber = mActivity!!.mProject!!.sequencesCount

        // Sequence i goes into row i / mColumnsNumber; for example, with 5 columns, sequence 7
        // lands in row 1.
        for (i in 0 until sequencesNumber) {
            linearLayout = requireView().findViewById(R.id.sequencesLayout)
            val rowLayout =
                linearLayout?.getChildAt(i / mColumnsNumber) as ViewGroup?

            if (rowLayout != null) {
                val layout =
                    inflater.inflate(R.layout.fragment_sequences_simple_sequence, rowLayout, false) as ViewGroup
                rowLayout.addView(layout)
                mSequencesLayouts.add(layout)

                // Copied into a val so each listener keeps its own index.
                val sequenceIndex = i
                layout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // While the clock runs, whether from the internal scheduler or as a slave,
                        // a press queues the sequence as next. Otherwise it becomes the current
                        // sequence at once.
                        if (mActivity!!.mMidiClock.isSchedulerRunning || mActivity!!.mMidiClock.isSlaveStarted) {
                            BridgeProjectActivitySequenceMode.setSequencesModeNextSequenceIndex(
                                mActivity,
                                sequenceIndex
                            )
                        } else {
                            BridgeProjectActivitySequenceMode.setSequencesModeSequenceIndex(
                                mActivity,
                                sequenceIndex
                            )
                        }
                    }
                })

                // Counts only the sequence buttons actually placed, so the three extra buttons
                // continue right after them.
                rowIndex++
            }

            // Runs after the add, when the list holds i + 1 entries, so the bounds check in
            // refreshSequenceInfo passes for a placed button.
            refreshSequenceInfo(i)
        }

        // add row with FILL/END
        linearLayout = requireView().findViewById(R.id.sequencesLayout)
        // BREAK takes the next free cell; with 8 sequences and 5 columns, that is cell 8, in row
        // 1.
        var rowLayout: ViewGroup? = linearLayout?.getChildAt(rowIndex / mColumnsNumber) as ViewGroup?

        if (rowLayout != null) {
            mFillBreakLayout =
                inflater.inflate(R.layout.fragment_sequences_simple_fill, rowLayout, false) as ViewGroup
            rowLayout.addView(mFillBreakLayout)
            if (mFillBreakLayout != null) {
                mSequencesLayouts.add(mFillBreakLayout!!)
            }

            val textView = mFillBreakLayout!!.findViewById<View>(R.id.nameTextView) as TextView
            textView.setText(R.string.break_part)

            // Toggles between BREAK and NONE, so a press while END is active switches straight to
            // BREAK. The button's look only changes when refreshPlayingFillInfo runs.
            mFillBreakLayout!!.setOnClickListener {
                val fillType = if (mActivity!!.playingFillType == Project.FILL_MODE_BREAK) {
                    Project.FILL_MODE_NONE
                } else {
                    Project.FILL_MODE_BREAK
                }

                BridgeProjectActivityPlayingMode.setPlayingFillType(mActivity, fillType)
            }
        }
        rowIndex++

        linearLayout = requireView().findViewById(R.id.sequencesLayout)
        rowLayout = linearLayout?.getChildAt(rowIndex / mColumnsNumber) as ViewGroup?

        if (rowLayout != null) {
            mFillLayout = inflater.inflate(R.layout.fragment_sequences_simple_fill, rowLayout, false) as ViewGroup
            rowLayout.addView(mFillLayout)
            if (mFillLayout != null) {
                mSequencesLayouts.add(mFillLayout!!)
            }

            val textView = mFillLayout!!.findViewById<View>(R.id.nameTextView) as TextView
            textView.setText(R.string.end_part)

            // Same toggle for END: pressing it while END is active clears the fill, and otherwise
            // it selects END.
            mFillLayout!!.setOnClickListener {
                val fillType = if (mActivity!!.playingFillType == Project.FILL_MODE_END) {
                    Project.FILL_MODE_NONE
                } else {
                    Project.FILL_MODE_END
                }

                BridgeProjectActivityPlayingMode.setPlayingFillType(mActivity, fillType)
            }
        }
        rowIndex++

        // add row with STOP
        linearLayout = requireView().findViewById(R.id.sequencesLayout)
        rowLayout = linearLayout?.getChildAt(rowIndex / mColumnsNumber) as ViewGroup?

        if (rowLayout != null) {
            val stopLayout = inflater.inflate(R.layout.fragment_sequences_simple_stop, rowLayout, false) as ViewGroup
            rowLayout.addView(stopLayout)
            mSequencesLayouts.add(stopLayout)

            val textView = stopLayout.findViewById<View>(R.id.nameTextView) as TextView
            textView.setText(R.string.stop)

            stopLayout.setOnClickListener { mActivity?.stopClock() }
        }

        refreshPlayingInfo()
    }

    /**
     * Indices outside the button list are ignored. The label is left unchanged when getSequence
     * returns null.
     */
    private fun refreshSequenceInfo(sequenceIndex: Int) {
        if (sequenceIndex < 0 || sequenceIndex >= mSequencesLayouts.size) {
            return
        }

        val linearLayout = mSequencesLayouts[sequenceIndex]
        val sequence = mActivity!!.mProject!!.getSequence(sequenceIndex)

        if (sequence != null) {
            // The fallback name uses a 1-based number, so index 0 shows as sequence 1.
            val name = sequence.getDisplayName(getString(R.string.sequence_with_number, sequenceIndex + 1))
            val textView = linearLayout.findViewById<View>(R.id.nameTextView) as TextView
            textView.text = name
        }
    }

    /**
     * Unselects the previously playing button and selects the current one. An index of -1 or an
     * out-of-range index selects nothing, but is still stored.
     */
    private fun refreshPlayingSequence() {
        if (mLastPlayingSequenceIndex >= 0 && mLastPlayingSequenceIndex < mSequencesLayouts.size) {
            val linearLayout = mSequencesLayouts[mLastPlayingSequenceIndex]
            val sequence = mActivity!!.mProject!!.getSequence(mLastPlayingSequenceIndex)
            if (sequence != null) {
                linearLayout.isSelected = false
            }
        }

        val playingSequenceIndex = mActivity!!.playingSequenceIndex
        if (playingSequenceIndex >= 0 && playingSequenceIndex < mSequencesLayouts.size) {
            val linearLayout = mSequencesLayouts[playingSequenceIndex]
            val sequence = mActivity!!.mProject!!.getSequence(playingSequenceIndex)
            if (sequence != null) {
                linearLayout.isSelected = true
            }
        }

        mLastPlayingSequenceIndex = playingSequenceIndex
    }

    /**
     * Works like refreshPlayingSequence, but toggles the nextBackground overlay of the queued
     * sequence instead of the selected state.
     */
    fun refreshNextSequence() {
        if (mLastNextSequenceIndex >= 0 && mLastNextSequenceIndex < mSequencesLayouts.size) {
            mSequencesLayouts[mLastNextSequenceIndex].findViewById<View>(R.id.nextBackground).visibility = View.GONE
        }

        val nextSequenceIndex = mActivity!!.sequencesModeNextSequenceIndex
        if (nextSequenceIndex >= 0 && nextSequenceIndex < mSequencesLayouts.size) {
            val view = mSequencesLayouts[nextSequenceIndex].findViewById<View>(R.id.nextBackground)
            view.visibility = View.VISIBLE
            view.isSelected = true
        }

        mLastNextSequenceIndex = nextSequenceIndex
    }

    /**
     * Each fill button is shown selected when its fill type is playing. Its label is enabled only
     * if the playing sequence has that fill enabled in the project.
     */
    fun refreshPlayingFillInfo() {
        if (mActivity == null) {
            return
        }

        val hasBreak =
            mActivity!!.mProject.sequenceHasFillEnable(mActivity!!.playingSequenceIndex, Project.FILL_MODE_BREAK)
        val hasFill = mActivity!!.mProject.sequenceHasFillEnable(mActivity!!.playingSequenceIndex, Project.FILL_MODE_END)

        if (mFillLayout != null) {
            mFillLayout!!.isSelected = (mActivity!!.playingFillType == Project.FILL_MODE_END)
            val textView = mFillLayout!!.findViewById<View>(R.id.nameTextView) as TextView
            textView.isEnabled = hasFill
        }

        if (mFillBreakLayout != null) {
            mFillBreakLayout!!.isSelected = (mActivity!!.playingFillType == Project.FILL_MODE_BREAK)
            val textView = mFillBreakLayout!!.findViewById<View>(R.id.nameTextView) as TextView
            textView.isEnabled = hasBreak
        }

        refreshMenu()
    }

    fun refreshBpmViewsValues() {
        if (mMenuItemBpm != null) {
            // toInt truncates, so a tempo of 120.7 shows as 120.
            val bpm = mActivity!!.mProject.bpm.toInt()
            mMenuItemBpm!!.title = getString(R.string.bpm_with_number, bpm)
        }
    }

    companion object {
        const val TAG = "sequences_simple_fragment"

        /**
         * Attaches an empty arguments bundle; nothing in this fragment reads it.
         */
        fun newInstance(): SequencesSimpleFragment {
            val fragment = SequencesSimpleFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
