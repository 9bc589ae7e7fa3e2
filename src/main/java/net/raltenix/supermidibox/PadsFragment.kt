/*
 * Shows playing pads for the project's currently edited channel, with a drum layout for channel
 * type 1 and a piano layout for any other type, plus an options menu that opens pattern, CC,
 * velocity, fill, clear, import and settings dialogs. onStart switches the activity to edit
 * playing mode and calls loadPadsLayout, which swaps the root view's child for a freshly built
 * layout and then calls refreshMenu. mDrumEditMode is shared between the menu and the drum layout:
 * the assign and close items toggle it and rebuild the layout while keeping it, and onStart resets
 * it to false. refreshMenu has no effect until onCreateOptionsMenu has stored mMenu.
 */
package net.raltenix.supermidibox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.navigation.NavigationView

import net.raltenix.supermidibox.project.ProjectPattern
import net.raltenix.supermidibox.utils.BridgeProjectActivityPlayingMode
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class PadsFragment : Fragment() {
    private var mRootView: ViewGroup? = null
    private var mMenu: Menu? = null
    private var mPadsFragmentLayout: PadsFragmentLayout? = null
    private var mActivity: MainActivity? = null
    /**
     * True while the drum pads are in assign mode. It hides the pattern and drum menu items and
     * shows only the close-edit-mode item. onCreate and loadPadsLayout(true) reset it to false.
     */
    private var mDrumEditMode = false

    companion object {
        const val TAG = "pads_fragment"
        /**
         * The bundle is empty, so the fragment reads the sequence, channel and pattern indices
         * from the activity's project rather than from its arguments.
         */
        fun newInstance(): PadsFragment {
            val fragment = PadsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

        /**
         * Chosen from the channel type in refreshMenu and loadPadsLayout: type 1 maps to
         * PADS_TYPE_DRUM and every other type maps to PADS_TYPE_PIANO.
         */
        const val PADS_TYPE_DRUM = 0
        const val PADS_TYPE_PIANO = 1

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDrumEditMode = false
        // A null activity gives null here, but a host that is not a MainActivity throws
        // ClassCastException.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu is never called, so mMenu stays null and
        // refreshMenu never changes anything.
        setHasOptionsMenu(true)
        val rootView = inflater.inflate(R.layout.fragment_pads, container, false)
        // The root must be a ViewGroup because loadPadsLayout removes its children and adds the
        // new pad layout to it.
        mRootView = rootView as ViewGroup
        val actionBar = mActivity?.supportActionBar
        actionBar?.title = ""
        actionBar?.subtitle = ""

        val navigationView: NavigationView? = mActivity?.findViewById<NavigationView>(R.id.navigationView)
        navigationView?.menu?.findItem(R.id.nav_notes_pads)?.isChecked = true


        return mRootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.pads, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Stored so later layout loads and edit-mode toggles can change item visibility. If
        // onStart ran before the menu existed, its refreshMenu call did nothing, so the call below
        // applies the visibility.
        mMenu = menu
        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var pattern: ProjectPattern? = null
        when (item.itemId) {
            R.id.action_drum_pads_settings -> {
                FragmentUtils.showDrumPadsDialogFragment(mActivity)
            }
            R.id.action_drum_pads_assign -> {
                // refreshLayout passes false, so the toggled flag survives the rebuild, and
                // refreshMenu then swaps the assign item for the close item. With a piano layout
                // only the flag changes.
                mDrumEditMode = !mDrumEditMode
                if (mPadsFragmentLayout is PadsFragmentLayoutDrum)
                    refreshLayout()
            }
            R.id.action_drum_pads_close_edit_mode -> {
                mDrumEditMode = !mDrumEditMode
                if (mPadsFragmentLayout is PadsFragmentLayoutDrum)
                    refreshLayout()
            }
            R.id.action_piano_settings -> {
                val pianoSettingsDialogFragment = PianoSettingsDialogFragment.newInstance()
                if (mActivity != null)
                    pianoSettingsDialogFragment.show(mActivity!!.supportFragmentManager, "piano_settings_dialog_fragment")
            }
            R.id.action_pattern -> {
                FragmentUtils.showPatternFragment(mActivity)
            }
            R.id.action_cc ->
            {
                // A missing project gives pattern index -1 and a null fill type. A null pattern
                // opens no dialog.
                pattern = mActivity?.mProject?.getPattern(
                    mActivity?.mProject?.editPatternIndex ?: -1,
                        mActivity?.mProject?.editModeFillType

                )
                if (pattern != null) {
                    // The tick range covers the whole pattern. For example, a pattern with 96
                    // ticks gives 0..95. The !! on mProject is reached only after getPattern
                    // returned a pattern, which needs a non-null project.
                    val patternCcDialogFragment = PatternCcDialogFragment.newInstance(
                        mActivity?.mProject?.editSequenceIndex ?: -1,
                        mActivity?.mProject?.editChannelIndex ?: -1,
                        mActivity?.mProject?.editPatternIndex ?: -1,
                        mActivity!!.mProject!!.editModeFillType,
                        -1,
                        0,
                        pattern.ticksCount - 1


                    )
                    if (mActivity != null)
                        patternCcDialogFragment.show(mActivity!!.supportFragmentManager, "pattern_cc_dialog_fragment")

                }
            }

            R.id.action_velocity -> {
                pattern = mActivity?.mProject?.getPattern(
                    mActivity?.mProject?.editPatternIndex ?: -1,
                    mActivity?.mProject?.editModeFillType

                )
                if (pattern != null) {
                    // Unlike the CC dialog, this one gets no pattern index or fill type, only the
                    // sequence and channel indices and the full tick range.
                    val patternVelocityDialogFragment = PatternVelocityDialogFragment.newInstance(
                        mActivity?.mProject?.editSequenceIndex ?: -1,
                        mActivity?.mProject?.editChannelIndex ?: -1,
                        -1,
                        0,
                        pattern.ticksCount - 1


                    )

                    if (mActivity != null)
                        patternVelocityDialogFragment.show(mActivity!!.supportFragmentManager, "pattern_velocity_dialog_fragment")

                }

            }


            R.id.action_pattern_settings -> {
                val dialogFragment = PatternSettingsDialogFragment.newInstance(
                        mActivity?.mProject?.editSequenceIndex ?: -1,
                        mActivity?.mProject?.editChannelIndex ?: -1,
                        mActivity?.mProject?.editPatternIndex ?: -1)
                if (mActivity != null)
                    dialogFragment.show(mActivity!!.supportFragmentManager, "pattern_settings_dialog_fragment")
            }
            R.id.action_fill_drum_pattern -> {
                FragmentUtils.showFillPatternDialogFragment(mActivity)
            }
            R.id.action_clear -> {
                FragmentUtils.showClearPatternDialogFragment(mActivity)
            }
            R.id.action_import -> {
                FragmentUtils.showImportMidiFragment(mActivity)
            }
        }
        // The item is handled above, but the value returned is always the superclass's result.
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // The activity is put into edit playing mode before the pads are built. Passing true
        // resets drum assign mode each time the fragment starts.
        BridgeProjectActivityPlayingMode.setPlayingMode(mActivity, MainActivity.PLAYING_MODE_EDIT)
        loadPadsLayout(true)

    }

    override fun onResume() {
        super.onResume()
        // Each resume shows the pattern selector and the transport controls again.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, true)
        MainActivityLayoutUtils.showTransportControl(mActivity, true, true)
    }

    internal fun refreshMenu() {
        // Throws NullPointerException if the activity, the project or the edited channel is null.
        mMenu?.let { menu ->
            val channel = mActivity?.mProject?.getChannel(mActivity!!.mProject!!.editChannelIndex)
                    ?: throw NullPointerException()
            // channel type 1 uses the drum pads, any other type the piano
            val channelType = if (channel.type == 1) PADS_TYPE_DRUM else PADS_TYPE_PIANO
            val clearMenuItem = menu.findItem(R.id.action_clear)
            val velocityMenuItem = menu.findItem(R.id.action_velocity)
            val patternMenuItem = menu.findItem(R.id.action_pattern)
            val patternSettingsMenuItem = menu.findItem(R.id.action_pattern_settings)
            val drumPadsSettingsMenuItem = menu.findItem(R.id.action_drum_pads_settings)
            val drumPadsAssignMenuItem = menu.findItem(R.id.action_drum_pads_assign)
            val fillDrumPatternMenuItem = menu.findItem(R.id.action_fill_drum_pattern)
            val drumPadsCloseEditModeMenuItem = menu.findItem(R.id.action_drum_pads_close_edit_mode)
            val pianoSettingsMenuItem = menu.findItem(R.id.action_piano_settings)

            // With drum pads in assign mode, only the close-edit-mode item among these stays
            // visible. Outside assign mode, every drum and pattern item except close is visible.
            // Piano settings is always hidden here.
            if (channelType == PADS_TYPE_DRUM) {
                clearMenuItem?.isVisible = !mDrumEditMode
                velocityMenuItem?.isVisible = !mDrumEditMode
                patternMenuItem?.isVisible = !mDrumEditMode
                patternSettingsMenuItem?.isVisible = !mDrumEditMode

                drumPadsSettingsMenuItem?.isVisible = !mDrumEditMode
                drumPadsAssignMenuItem?.isVisible = !mDrumEditMode
                fillDrumPatternMenuItem?.isVisible = !mDrumEditMode
                drumPadsCloseEditModeMenuItem?.isVisible = mDrumEditMode

                pianoSettingsMenuItem?.isVisible = false
            } else {
                // Piano channels show the pattern items and piano settings and hide every
                // drum-only item.
                clearMenuItem?.isVisible = true
                velocityMenuItem?.isVisible = true
                patternMenuItem?.isVisible = true
                patternSettingsMenuItem?.isVisible = true

                drumPadsSettingsMenuItem?.isVisible = false
                drumPadsAssignMenuItem?.isVisible = false
                fillDrumPatternMenuItem?.isVisible = false
                drumPadsCloseEditModeMenuItem?.isVisible = false

                pianoSettingsMenuItem?.isVisible = true
            }


        }
    }

    internal fun refreshLayout() {
        // Rebuilds the pads without resetting mDrumEditMode.
        loadPadsLayout(false)
    }

    /**
     * Builds a new layout object on every call, so the previous layout and its state are dropped.
     * Throws NullPointerException when there is no edited channel.
     */
    fun loadPadsLayout(disableDrumEditMode: Boolean) {
        val channel = mActivity?.mProject?.getChannel(mActivity?.mProject?.editChannelIndex ?: -1)
                ?: throw NullPointerException()
        val channelType = if (channel.type == 1) PADS_TYPE_DRUM else PADS_TYPE_PIANO
        var view: View? = null

        if (disableDrumEditMode)
            mDrumEditMode = false
        // Clearing first keeps only one pad layout inside the root at a time.
        mRootView?.removeAllViews()

        when (channelType) {
            PADS_TYPE_DRUM -> {
                mPadsFragmentLayout = PadsFragmentLayoutDrum(mActivity,
                        mRootView,
                        mActivity?.mProject?.editSequenceIndex ?: -1,
                        mActivity?.mProject?.editChannelIndex ?: -1

                )
                (mPadsFragmentLayout as PadsFragmentLayoutDrum).setEditMode(mDrumEditMode)
            }
            PADS_TYPE_PIANO -> {
                mPadsFragmentLayout = PadsFragmentLayoutPiano(mActivity,
                        mRootView,
                        mActivity?.mProject?.editSequenceIndex ?: -1,
                        mActivity?.mProject?.editChannelIndex ?: -1)

            }

        }
        mPadsFragmentLayout?.let { padsFragmentLayout ->
            view = padsFragmentLayout.loadLayout(
                    mActivity?.mProject?.editSequenceIndex ?: -1,
                    mActivity?.mProject?.editChannelIndex ?: -1

            )
        }

        // The menu is refreshed after each load, so item visibility follows the channel type and
        // edit mode in force now.
        mRootView?.addView(view)
        refreshMenu()

    }

    /**
     * Forwards to the current layout and is ignored before any layout is loaded. The base
     * PadsFragmentLayout implementation does nothing.
     */
    fun setSelectedNote(channel: Int, note: Int, enable: Boolean) {
        if(mPadsFragmentLayout!=null)
            mPadsFragmentLayout?.let { padsFragmentLayout ->
                padsFragmentLayout.setSelectedNote(channel, note, enable)
            }


    }

}
