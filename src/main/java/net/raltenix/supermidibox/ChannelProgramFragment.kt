/*
 * Lets the user pick the instrument program for one MIDI channel and try notes on it. Channel
 * index 9, the General MIDI percussion channel, gets a grid of bank-128 SoundFont presets. Other
 * channels show either General MIDI groups with a program grid, or a flat SoundFont preset list
 * filtered by SoundFont and bank checkboxes; a project flag, toggled from two menu checkboxes,
 * picks which. Program button clicks pass the choice to
 * BridgeProjectActivityChannels.setChannelProgram, then refreshProgramSelection recolors every
 * selection view from the project's channel state. onStart rebuilds the SoundFont, group, bank,
 * program and note views in that order, and selection lists kept in fields decide what each list
 * shows.
 */
package net.raltenix.supermidibox

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.fluidsynth.Preset
import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.enums.EnumProgram
import net.raltenix.supermidibox.utils.BridgeProjectActivityChannels
import net.raltenix.supermidibox.utils.FilesUtils
import net.raltenix.supermidibox.utils.MainActivityFluidSynthUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils

// Enum with the programs,
// linear layout with groups when channel != 9
// programms scrollview selected programm at middle
class ChannelProgramFragment : Fragment() {

    /**
     * Host activity, cast in onCreate; the project, the FluidSynth service, the theme and the
     * layout inflater are all reached through it.
     */
    internal var mActivity: MainActivity? = null
    /**
     * Zero-based channel index read from the arguments; the action bar shows it plus one, and the
     * value 9 switches the fragment to the drum layout.
     */
    private var mChannel = 0
    /**
     * Kept from onCreateOptionsMenu so refreshMenu can update the two naming-mode items later;
     * while it is still null, refreshMenu only logs.
     */
    internal var mMenu: Menu? = null
    /**
     * Root view inflated in onCreateView; the SoundFont checkbox methods look their children up
     * through it rather than through requireView().
     */
    internal var mRootView: View? = null
    /**
     * Title of the General MIDI group whose programs the grid shows. It can differ from the group
     * of the channel's current program, and setSelectedGmGroup colors the two differently.
     */
    private var mTmpSelectedGmGroupTitle: String? = null

    /**
     * Indices of the checked SoundFont checkboxes, kept parallel to mSelectedSoundFontIds: the
     * same position in both lists refers to the same SoundFont, so removal looks up the position
     * first and removes from both.
     */
    private val mSelectedSoundFonts = ArrayList<Int>()
    /**
     * SoundFont ids of the checked SoundFonts. An empty list means no SoundFont filter, so presets
     * of every SoundFont are shown.
     */
    private val mSelectedSoundFontIds = ArrayList<Int>()
    /**
     * Bank numbers of the checked bank checkboxes, where empty means no bank filter. It is
     * replaced by an empty list whenever a SoundFont is unchecked.
     */
    private var mSelectedSoundFontBankNumbers = ArrayList<Int>()
    /**
     * Buttons per row in the General MIDI and drum grids. setSelectedGmProgram derives row and
     * column from it, so it must match the value used when the grid was built.
     */
    private var numProgramsWith = 4

    /**
     * Drum preset buttons in the order their bank-128 presets appear in the preset array;
     * highLightSoundfontDrumProgram pairs buttons with presets by that order alone.
     */
    private var mSoundfontDrumProgramsLayouts = ArrayList<Button>()
    /**
     * Preset table indexed as [SoundFont index][bank 0..138][program 0..127], filled in
     * onCreateView. Only its size is read, by initDrumProgramsLayout, which builds nothing while
     * it is empty.
     */
    private var mSoundFontsPresets = ArrayList<ArrayList<ArrayList<Preset?>>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing activity gives null here, but a host that is not a MainActivity makes the cast
        // throw.
        mActivity = activity as MainActivity?
        if (arguments != null) {
            // The channel stays 0 when the fragment has no arguments; newInstance supplies them.
            mChannel = arguments!!.getInt(ARG_CHANNEL_NUMBER)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Needed so onCreateOptionsMenu is called and the naming-mode checkboxes appear in the
        // action bar.
        setHasOptionsMenu(true)

        // Seeds the browsed group from the channel's current program, so the grid opens on it; the
        // recoloring inside this call has no group buttons to act on yet.
        resetSelectedGmGroupTitle()
        // A group chosen on the group selection screen is browsed first.
        arguments?.getString(ARG_GROUP)?.let { mTmpSelectedGmGroupTitle = it }

        // Four buttons per row on the drum channel, the same as the default, so both paths end up
        // with four columns.
        if (mChannel == 9) {
            numProgramsWith = 4
        }

        // The table is built only when presets are available; otherwise mSoundFontsPresets keeps
        // its previous contents, empty on first creation.
        val progs = MainActivityFluidSynthUtils.getFluidSynthPresets(mActivity)
        if (progs != null) {
            mSoundFontsPresets = ArrayList()
            // One top-level entry per loaded SoundFont; a count of zero leaves the table empty as
            // well.
            val count = MainActivityFluidSynthUtils.getSoundFontCount(mActivity)

            for (i in 0 until count) {
                mSoundFontsPresets.add(ArrayList())
                // Every bank slot 0 to 138 and program slot 0 to 127 is first filled with null, so
                // any preset can then be written by direct indexing.
                for (j in 0..138) {
                    mSoundFontsPresets[i].add(ArrayList())
                    for (k in 0..127) {
                        mSoundFontsPresets[i][j].add(null)
                    }
                }
                // Each preset goes into the slot for its bank and program number. A bank number of
                // 139 or more does not fit; that preset is reported to Crashlytics with its
                // identifying fields instead and left out of the table.
                for (prog in progs) {
                    if (prog.banknum < mSoundFontsPresets[i].size) {
                        mSoundFontsPresets[i][prog.banknum][prog.num] = prog
                    } else {
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.setCustomKey("preset banknum", prog.banknum)
                        crashlytics.setCustomKey("preset num", prog.num)
                        crashlytics.setCustomKey("preset soundfontId", prog.soundfontId)
                        crashlytics.setCustomKey("preset name", prog.name)
                        crashlytics.log("W/TAG: ChannelProgramFragment::onCreateView preset banknum is to big")
                        // Records a non-fatal event, so the oversized bank appears in crash
                        // reporting while the loop goes on with the next preset.
                        FirebaseCrashlytics.getInstance()
                            .recordException(Throwable("Warning"))
                    }
                }
            }
        }

        val actionBar = mActivity?.supportActionBar
        if (actionBar != null) {
            // Shows the one-based channel number, so index 9 is titled as channel 10.
            actionBar.title = getString(R.string.channel_with_number, mChannel + 1)
            actionBar.subtitle = getString(R.string.program)
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_channel_program, container, false)

        // Emptied so a recreated view starts without buttons left over from an earlier one.
        mSoundfontDrumProgramsLayouts = ArrayList()

        return mRootView
    }

    override fun onStart() {
        super.onStart()

        val pitchOctaveDownButton =
            requireView().findViewById<AppCompatImageButton>(R.id.pitchOctaveDownButton)
        // Transposes every note event of this channel down 12 semitones, one octave, when a
        // project exists, then sends a MIDI panic on the channel to silence notes still sounding
        // at the old pitch.
        pitchOctaveDownButton?.setOnClickListener {
            if (mActivity != null && mActivity?.mProject != null) {
                mActivity?.mProject!!.pitchChannelNotesEvents(mChannel, -12)
            }
            MainActivityMidiSendUtils.sendMidiPanic(mActivity, mChannel)
        }

        val pitchOctaveUpButton =
            requireView().findViewById<AppCompatImageButton>(R.id.pitchOctaveUpButton)
        // Same as the down button, with +12 semitones.
        pitchOctaveUpButton?.setOnClickListener {
            if (mActivity != null && mActivity?.mProject != null) {
                mActivity?.mProject!!.pitchChannelNotesEvents(mChannel, 12)
            }
            MainActivityMidiSendUtils.sendMidiPanic(mActivity, mChannel)
        }

        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)

        // On the drum channel the group column is hidden, and the program scroll view takes its
        // space through width 0 and weight 4, the way LinearLayout shares space by weight. The
        // cast requires the scroll view's parent to be a LinearLayout.
        if (mChannel == 9) {
            val vScrollView = requireView().findViewById<ScrollView>(R.id.gmGroupsScrollView)
            vScrollView?.visibility = View.GONE

            val linearLayout =
                requireView().findViewById<ScrollView?>(R.id.gmProgramsScrollView)?.layoutParams
            val spars = linearLayout as LinearLayout.LayoutParams
            spars.width = 0
            spars.weight = 4f
            requireView().findViewById<ScrollView?>(R.id.gmProgramsScrollView)?.layoutParams = spars
        }

        // SoundFont checkboxes are rebuilt first and re-checked from mSelectedSoundFonts, whose
        // ids the bank and preset filters read; groups, banks and programs follow, and the notes
        // row comes last.
        initSoundFontsLayout()
        loadGMGroupsLayout()
        initSoundFontBanksLayout()
        loadProgramsLayout()
        loadNotesLayout()
    }

    override fun onResume() {
        super.onResume()
        // Hides the transport controls while this fragment is resumed; onStop shows them again.
        MainActivityLayoutUtils.showTransportControl(mActivity, false, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.channel_program, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Stored before refreshMenu runs, so that refreshMenu can find the items.
        mMenu = menu

        // Each naming-mode item shows a checkbox as its action view. Tapping the checkbox is sent
        // to onOptionsItemSelected with that item, so menu taps and checkbox taps run the same
        // code. actionView!! throws if the item has no action view.
        val label_general_midi = menu.findItem(R.id.action_label_type_general_midi)
        val checkbox_general_midi: CheckBox? =
            label_general_midi.actionView!!.findViewById(R.id.action_item_checkbox)
        if (checkbox_general_midi != null) {
            checkbox_general_midi.text = label_general_midi.title
            checkbox_general_midi.setOnClickListener { onOptionsItemSelected(label_general_midi) }
        }

        val label_soundfont = menu.findItem(R.id.action_label_type_soundfont)
        val checkbox_soundfont: CheckBox? =
            label_soundfont.actionView!!.findViewById(R.id.action_item_checkbox)
        if (checkbox_soundfont != null) {
            checkbox_soundfont.text = label_soundfont.title
            checkbox_soundfont.setOnClickListener { onOptionsItemSelected(label_soundfont) }
        }

        // Sets visibility and checked state from the project's current naming mode.
        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Set by either naming-mode item; the channel spinner is refreshed only when it is true.
        var projectUpdated = false
        val id = item.itemId

        // General MIDI names: clears the project flag and rebuilds the program area, which now
        // shows the grid of the browsed group.
        if (id == R.id.action_label_type_general_midi) {
            mActivity?.mProject?.setUseSoundFontProgramNames(false)
            projectUpdated = true
            loadProgramsLayout()
            refreshMenu()
        } else if (id == R.id.action_label_type_soundfont) {
            mActivity?.mProject?.setUseSoundFontProgramNames(true)
            projectUpdated = true
            resetSelectedGmGroupTitle()
            loadProgramsLayout()
            refreshMenu()
        }

        if (projectUpdated) {
            // The project's naming mode changed, so the activity's channel spinner is rebuilt from
            // it.
            MainActivityLayoutUtils.refreshChannelsSpinner(
                mActivity,
                mActivity?.channelSpinner,
                false,
                false
            )
        }

        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps the menu item and the checkbox in its action view in step. A null item is ignored, but
     * a non-null item without an action view throws.
     */
    private fun setActionBarCheckboxChecked(it: MenuItem?, checked: Boolean) {
        it ?: return
        it.isChecked = checked
        val checkbox: CheckBox? = it.actionView!!.findViewById(R.id.action_item_checkbox)
        if (checkbox != null) {
            checkbox.isChecked = checked
        }
    }

    /**
     * Both items are hidden on channel 9. With no project both comparisons are false, so neither
     * checkbox is checked; with a project, exactly one is.
     */
    private fun refreshMenu() {
        if (mMenu != null) {
            val menuGeneralMidi = mMenu!!.findItem(R.id.action_label_type_general_midi)
            val menuSoundfont = mMenu!!.findItem(R.id.action_label_type_soundfont)
            if (menuGeneralMidi != null) {
                menuGeneralMidi.isVisible = mChannel != 9
                val generalMidi = mActivity?.mProject?.useSoundFontProgramNames() == false
                setActionBarCheckboxChecked(menuGeneralMidi, generalMidi)
            }
            if (menuSoundfont != null) {
                menuSoundfont.isVisible = mChannel != 9
                val soundFont = mActivity?.mProject?.useSoundFontProgramNames() == true
                setActionBarCheckboxChecked(menuSoundfont, soundFont)
            }
        } else {
            Log.d("Volcano", "Volcano ChannelProgramFragment::refreshMenu mMenu is null")
        }
    }

    /**
     * Shows the transport controls again, undoing the hiding done in onResume.
     */
    override fun onStop() {
        super.onStop()
        MainActivityLayoutUtils.showTransportControl(mActivity, true, true)
    }

    /**
     * Rebuilds the program area: the drum grid on channel 9, otherwise the SoundFont preset list
     * or the grid of the browsed General MIDI group, depending on the project flag. A missing
     * project counts as General MIDI.
     */
    private fun loadProgramsLayout() {
        if (mChannel == 9) {
            initDrumProgramsLayout()
        } else {
            val useSoundFontProgramNames =
                mActivity?.mProject?.useSoundFontProgramNames() == true
            if (useSoundFontProgramNames) {
                initSoundFontProgramsLayout()
            } else {
                loadGMProgramsLayout()
            }
        }
    }

    /**
     * Lighter version used after a SoundFont or bank checkbox changes. In SoundFont mode it only
     * re-filters the existing preset buttons; on channel 9 it rebuilds the drum grid; in General
     * MIDI mode it does nothing.
     */
    private fun refreshProgramsLayout() {
        if (mChannel == 9) {
            initDrumProgramsLayout()
        } else {
            val useSoundFontProgramNames =
                mActivity?.mProject?.useSoundFontProgramNames() == true
            if (useSoundFontProgramNames) {
                refreshSoundFontProgramsLayout()
            }
        }
    }

    /**
     * Rebuilds one button per EnumProgram group. Clicking one makes it the browsed group, rebuilds
     * the program grid for it and recolors the group buttons.
     */
    private fun loadGMGroupsLayout() {
        val groups = EnumProgram.getGroups()

        val layoutGmGroups =
            requireView().findViewById<LinearLayout>(R.id.gmGroupsLayout)
        if (layoutGmGroups != null) {
            layoutGmGroups.removeAllViews()
        }

        val inflater = mActivity?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        // add dynamic groups buttons here
        var cpt = 0
        val count = groups.size
        while (cpt < count) {
            val buttonView = inflater.inflate(
                R.layout.fragment_channel_program_group,
                requireView().findViewById(R.id.gmGroupsLayout),
                false
            )
            val button = buttonView as Button
            // Captured in each iteration, so every listener keeps its own title.
            val groupTitle = groups[cpt]
            button.text = groupTitle
            if (layoutGmGroups != null) {
                layoutGmGroups.addView(button)
            }
            button.setOnClickListener {
                mTmpSelectedGmGroupTitle = groupTitle
                loadProgramsLayout()
                setSelectedGmGroup()
            }
            cpt++
        }

        // Colors the group buttons once all of them have been added.
        setSelectedGmGroup()
    }

    /**
     * Colors the group buttons from two states. The group of the current program gets colorPrimary
     * and is the only one selected; the browsed group, when different, gets colorAccent; the rest
     * use the default text color. The channel program number, 0 without a project, indexes
     * EnumProgram.values().
     */
    private fun setSelectedGmGroup() {
        // the view does not exist yet when called from onCreateView
        if (view?.findViewById<LinearLayout>(R.id.gmGroupsLayout) == null) {
            return
        }
        val programs = EnumProgram.values()
        val programNum = mActivity?.mProject?.getChannelProgram(mChannel) ?: 0
        val program = programs[programNum]
        val groupsLayoutChildCount =
            requireView().findViewById<LinearLayout>(R.id.gmGroupsLayout)?.childCount ?: 0

        var cpt2 = 0
        while (cpt2 < groupsLayoutChildCount) {
            val view =
                requireView().findViewById<LinearLayout>(R.id.gmGroupsLayout)
                    ?.getChildAt(cpt2)
            val button = view as Button
            val typedValue = TypedValue()
            // When the browsed group is also the program's group, this first branch wins and the
            // button shows colorPrimary.
            if (button.text == program.group) {
                mActivity?.theme?.resolveAttribute(R.attr.colorPrimary, typedValue, true)
            } else if (button.text == mTmpSelectedGmGroupTitle) {
                mActivity?.theme?.resolveAttribute(R.attr.colorAccent, typedValue, true)
            } else {
                mActivity?.theme?.resolveAttribute(
                    R.attr.appThemeOnWindowBackgroundColorHighEmphasis,
                    typedValue,
                    true
                )
            }
            button.setTextColor(typedValue.data)
            button.isSelected = button.text == program.group
            cpt2++
        }
    }

    /**
     * Points the browsed group back at the channel's current program group, or at null when there
     * is no channel, then recolors the group buttons.
     */
    private fun resetSelectedGmGroupTitle() {
        mTmpSelectedGmGroupTitle = null
        val channel = mActivity?.mProject?.getChannel(mChannel)
        if (channel != null) {
            mTmpSelectedGmGroupTitle =
                EnumProgram.values()[channel.program].group
        }

        setSelectedGmGroup()
    }

    /**
     * Shows the General MIDI area and builds the grid for the browsed group only. cpt counts
     * buttons within the group and starts a new row every numProgramsWith buttons, while cpt2 is
     * the program's index across all of EnumProgram.
     */
    private fun loadGMProgramsLayout() {
        requireView().findViewById<LinearLayout>(R.id.gmLayout)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.soundFontLayout)?.visibility = View.GONE
        val programsStrings = resources.getStringArray(R.array.gm_programs)
        val programs = EnumProgram.values()
        val programNum = mActivity?.mProject?.getChannelProgram(mChannel) ?: 0
        val program = programs[programNum]

        requireView().findViewById<LinearLayout>(R.id.gmProgramsLayout)?.removeAllViews()
        val inflater = mActivity?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        // Placeholder until the first matching program creates a real row, which always happens
        // first because 0 % n is 0.
        var layout = LinearLayout(activity)
        var cpt = 0
        var cpt2 = 0
        val count = EnumProgram.values().size
        while (cpt2 < count) {
            val p = EnumProgram.values()[cpt2]
            if (p.group == mTmpSelectedGmGroupTitle) {
                if (cpt % numProgramsWith == 0) {
                    val buttonView = inflater.inflate(
                        R.layout.fragment_channel_program_gm_program_row,
                        requireView().findViewById(R.id.gmProgramsLayout),
                        false
                    )
                    layout = buttonView as LinearLayout
                    // Height 0 with weight 1 shares the available height equally among the rows.
                    val param = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0, 1f
                    )
                    requireView().findViewById<LinearLayout>(R.id.gmProgramsLayout)
                        ?.addView(layout, param)
                }

                val buttonView = inflater.inflate(
                    R.layout.fragment_channel_program_gm_program,
                    layout, false
                )
                val button = buttonView as Button
                // The label is the one-based overall index with the enum title, replaced by the
                // localized name from gm_programs when the array has an entry at that index; for
                // example, index 40 is shown as 41.
                var action = getString(
                    R.string.integer_with_dot_and_string,
                    cpt2 + 1,
                    p.title
                )
                if (cpt2 < programsStrings.size) {
                    action = getString(
                        R.string.integer_with_dot_and_string,
                        cpt2 + 1,
                        programsStrings[cpt2]
                    )
                }
                button.text = action
                layout.addView(button)
                // A click sets a plain General MIDI program: no SoundFont path, SoundFont id -1,
                // bank 0, and the enum's value as program number; then all selection views are
                // recolored.
                val finalCpt = p.value
                button.setOnClickListener {
                    BridgeProjectActivityChannels.setChannelProgram(
                        mActivity,
                        mChannel,
                        null,
                        -1,
                        0,
                        finalCpt,
                        true
                    )
                    refreshProgramSelection(finalCpt)
                }
                cpt++
            }
            cpt2++
        }
        // Highlights the channel's current program when it belongs to the browsed group.
        setSelectedGmProgram(program.value)
    }

    /**
     * Clears the selected state of every grid button first. Then it walks EnumProgram again with
     * the same group filter, so the k-th group member is found at row k / numProgramsWith and
     * column k % numProgramsWith, as loadGMProgramsLayout placed it. With four per row, the sixth
     * member (k = 5) is at row 1, column 1.
     */
    private fun setSelectedGmProgram(programNumber: Int) {
        val channel = mActivity?.mProject?.getChannel(mChannel)

        val layoutProgramsChildCount =
            requireView().findViewById<LinearLayout>(R.id.gmProgramsLayout)?.childCount ?: 0
        var i3 = 0
        while (i3 < layoutProgramsChildCount) {
            val view =
                requireView().findViewById<LinearLayout>(R.id.gmProgramsLayout)
                    ?.getChildAt(i3)
            val row = view as LinearLayout?
            if (row != null) {
                val rowChildCount = row.childCount
                var cpt2 = 0
                while (cpt2 < rowChildCount) {
                    val programView = row.getChildAt(cpt2)
                    val programButton = programView as Button
                    programButton.isSelected =
                        false // set not selected all buttons before
                    cpt2++
                }
            }
            i3++
        }

        var cpt = 0
        val count = EnumProgram.values().size
        var i = 0
        while (i < count) {
            val p = EnumProgram.values()[i]
            if (p.group == mTmpSelectedGmGroupTitle) {
                val rowNum = cpt / numProgramsWith

                val view =
                    requireView().findViewById<LinearLayout>(R.id.gmProgramsLayout)
                        ?.getChildAt(rowNum)
                val row = view as LinearLayout?
                if (row != null) {
                    val programView = row.getChildAt(cpt % numProgramsWith) as Button?

                    if (programView != null) {
                        val typedValue = TypedValue()
                        // The current program gets colorPrimary when the channel uses bank 0, and
                        // colorAccent when it uses another bank, such as the same number in bank
                        // 8. A missing channel also takes the accent branch.
                        if (channel != null && channel.programBanknum == 0 && i == programNumber) {
                            mActivity?.theme?.resolveAttribute(
                                R.attr.colorPrimary,
                                typedValue,
                                true
                            )
                        } else if (i == programNumber) {
                            mActivity?.theme?.resolveAttribute(
                                R.attr.colorAccent,
                                typedValue,
                                true
                            )
                        } else {
                            mActivity?.theme?.resolveAttribute(
                                R.attr.appThemeOnWindowBackgroundColorHighEmphasis,
                                typedValue,
                                true
                            )
                        }

                        programView.setTextColor(typedValue.data)

                        programView.isSelected =
                            p.value == programNumber
                    }
                }

                cpt++
            }
            i++
        }
    }

    /**
     * Needs the bound FluidSynth service; without it the SoundFont checkboxes are left untouched.
     * The checkbox area is hidden when one SoundFont or none is loaded.
     */
    private fun initSoundFontsLayout() {
        val inflater = mActivity?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val service = if (mActivity?.fluidSynthServiceBound == true)
            mActivity?.fluidSynthService else null
        if (service == null) {
            return
        }
        val layout = mRootView?.findViewById<ViewGroup>(R.id.soundFontsLayout)
        layout?.removeAllViews()
        val mainLayout = mRootView?.findViewById<ViewGroup>(R.id.soundFontsMainLayout)
        mainLayout?.visibility =
            if (service.soundFontCount <= 1) View.GONE else View.VISIBLE
        val count = service.soundFontCount
        var cpt = 0
        while (cpt < count) {
            val soundFont = service.getSoundFont(cpt)
            val buttonView = inflater.inflate(
                R.layout.fragment_channel_program_soundfont,
                layout, false
            )
            // The label is the file name, without extension, taken from the SoundFont's name.
            val check = buttonView as CheckBox
            check.text = FilesUtils.removeExtension(
                FilesUtils.getFileName(soundFont.name)
            )
            layout?.addView(check)

            val fSoundFontId = soundFont.id
            // Checking adds the index and the id to the parallel lists once. Unchecking removes
            // both at the same position and drops the bank filter. Either way the visible banks
            // and the SoundFont preset list are refreshed.
            val finalCpt = cpt
            check.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    if (!mSelectedSoundFonts.contains(finalCpt)) {
                        mSelectedSoundFonts.add(finalCpt)
                        mSelectedSoundFontIds.add(fSoundFontId)
                    }
                } else {
                    if (mSelectedSoundFonts.contains(finalCpt)) {
                        val removeIndex = mSelectedSoundFonts.indexOf(finalCpt)
                        mSelectedSoundFontIds.removeAt(removeIndex)
                        mSelectedSoundFonts.remove(finalCpt)

                        mSelectedSoundFontBankNumbers = ArrayList()
                    }
                }

                refreshSoundFontBanksValues()
                refreshProgramsLayout()
            }

            cpt++
        }

        // Restores the checked state from mSelectedSoundFonts. A state change here fires the
        // listener above, which finds the lists already up to date and only refreshes.
        refreshSoundFontsLayoutValues()
        highLightChannelSoundFont()
    }

    /**
     * The checkbox at child position i stands for SoundFont index i, the order in which
     * initSoundFontsLayout added them.
     */
    private fun refreshSoundFontsLayoutValues() {
        val soundFontsLayout =
            mRootView?.findViewById<ViewGroup>(R.id.soundFontsLayout)
        val count = mActivity?.fluidSynthService?.soundFontCount ?: 0
        var cpt = 0
        while (cpt < count) {
            val view = soundFontsLayout?.getChildAt(cpt)

            val chk = view as CheckBox
            chk.isChecked = mSelectedSoundFonts.contains(cpt)

            cpt++
        }
    }

    /**
     * Marks the SoundFont the channel's program comes from. Its name is compared with the
     * channel's stored SoundFont path, and the match gets accent color, bold text and the selected
     * state, while the others go back to normal.
     */
    private fun highLightChannelSoundFont() {
        if (mRootView == null) {
            return
        }

        val soundFontsLayout = mRootView!!.findViewById<ViewGroup>(R.id.soundFontsLayout)

        if (soundFontsLayout == null) {
            return
        }

        val channel = mActivity?.mProject?.getChannel(mChannel)
        val count = mActivity?.fluidSynthService?.soundFontCount ?: 0
        var cpt2 = 0
        while (cpt2 < count) {
            val soundFont = mActivity?.fluidSynthService?.getSoundFont(cpt2)
            val view = soundFontsLayout.getChildAt(cpt2)
            val chk = view as CheckBox?
            if (chk != null) {
                val typedValue = TypedValue()
                if (channel != null && soundFont?.name == channel.programSoundFontPath) {
                    mActivity?.theme?.resolveAttribute(R.attr.colorAccent, typedValue, true)
                } else {
                    mActivity?.theme?.resolveAttribute(
                        R.attr.appThemeOnWindowBackgroundColorHighEmphasis,
                        typedValue,
                        true
                    )
                }
                chk.setTextColor(typedValue.data)
                chk.isSelected =
                    channel != null && soundFont?.name == channel.programSoundFontPath

                if (channel != null && soundFont?.name == channel.programSoundFontPath) {
                    chk.setTypeface(null, Typeface.BOLD)
                } else {
                    chk.setTypeface(null, Typeface.NORMAL)
                }
            }
            cpt2++
        }
    }

    /**
     * One checkbox per FluidSynth bank, labelled one-based, so bank 0 shows as 1. Toggling edits
     * mSelectedSoundFontBankNumbers without duplicates, re-marks the channel's bank and re-filters
     * the preset list.
     */
    private fun initSoundFontBanksLayout() {
        val inflater = mActivity?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        val banksLayout =
            requireView().findViewById<LinearLayout>(R.id.soundFontBanksLayout)
        banksLayout?.removeAllViews()
        val banks = MainActivityFluidSynthUtils.getFluidSynthBanks(mActivity)
        for (bank in banks) {
            val buttonView = inflater.inflate(
                R.layout.fragment_channel_program_bank,
                requireView().findViewById(R.id.soundFontBanksLayout), false
            )
            val check = buttonView as CheckBox
            check.text = getString(R.string.integer_to_string, bank.number + 1)
            requireView().findViewById<LinearLayout>(R.id.soundFontBanksLayout)
                ?.addView(check)
            val fBankNum = bank.number
            check.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    if (!mSelectedSoundFontBankNumbers.contains(fBankNum)) {
                        mSelectedSoundFontBankNumbers.add(fBankNum)
                    }
                } else {
                    mSelectedSoundFontBankNumbers.remove(fBankNum)
                }

                highLightChannelSoundFontBank()

                refreshProgramsLayout()
            }
            check.setOnClickListener { }
        }

        // Applies the checked state and visibility, then marks the channel's bank.
        refreshSoundFontBanksValues()
        highLightChannelSoundFontBank()
    }

    /**
     * First hides every bank checkbox and brings its checked state in line with
     * mSelectedSoundFontBankNumbers. Then it shows only the banks found in the checked SoundFonts.
     * Child i is taken to be bank i of getFluidSynthBanks.
     */
    private fun refreshSoundFontBanksValues() {
        if (requireView().findViewById<LinearLayout>(R.id.soundFontBanksLayout)
            == null
        ) {
            return
        }

        val banks = MainActivityFluidSynthUtils.getFluidSynthBanks(mActivity)
        val count =
            requireView().findViewById<LinearLayout>(R.id.soundFontBanksLayout)?.childCount ?: 0

        for (i in 0 until count) {
            if (i < banks.size) {
                val bank = banks[i]
                val view = requireView().findViewById<LinearLayout>(R.id.soundFontBanksLayout)
                    ?.getChildAt(i)
                val chk = view as CheckBox?
                if (chk != null) {
                    chk.visibility = View.GONE
                    val isChecked = mSelectedSoundFontBankNumbers.contains(bank.number)
                    if (isChecked) {
                        if (!chk.isChecked) {
                            chk.isChecked = true
                        }
                    } else {
                        if (chk.isChecked) {
                            chk.isChecked = false
                        }
                    }
                }
            }
        }

        // Bank numbers present in the checked SoundFonts; a null result is treated as an empty
        // list.
        var bankNumbers =
            MainActivityFluidSynthUtils.getFluidSynthBankNumbers(
                mActivity,
                mSelectedSoundFontIds
            )

        if (bankNumbers == null) {
            bankNumbers = ArrayList()
        }

        val count2 = banks.size
        var cpt2 = 0
        while (cpt2 < count2) {
            val view = requireView().findViewById<LinearLayout>(R.id.soundFontBanksLayout)
                ?.getChildAt(cpt2)
            val chk = view as CheckBox?
            if (chk != null) {
                val bank = banks[cpt2]
                // An empty list shows every bank. For example, a checked SoundFont offering only
                // banks 0 and 128 leaves just those two checkboxes visible.
                if (bankNumbers.size == 0 || bankNumbers.contains(bank.number)) {
                    chk.visibility = View.VISIBLE
                }
            }

            cpt2++
        }
    }

    /**
     * Accent color, bold text and the selected state for the bank the channel's program uses; the
     * other banks go back to the default look.
     */
    private fun highLightChannelSoundFontBank() {
        if (requireView().findViewById<LinearLayout>(R.id.soundFontBanksLayout)
            == null
        ) {
            return
        }

        val banks = MainActivityFluidSynthUtils.getFluidSynthBanks(mActivity)
        val channel = mActivity?.mProject?.getChannel(mChannel)

        val count = banks.size
        var cpt = 0
        while (cpt < count) {
            val bank = banks[cpt]

            val view = requireView().findViewById<LinearLayout>(R.id.soundFontBanksLayout)
                ?.getChildAt(cpt)
            val chk = view as CheckBox?
            if (chk != null) {
                val typedValue = TypedValue()
                if (channel != null && bank.number == channel.programBanknum) {
                    mActivity?.theme?.resolveAttribute(R.attr.colorAccent, typedValue, true)
                } else {
                    mActivity?.theme?.resolveAttribute(
                        R.attr.appThemeOnWindowBackgroundColorHighEmphasis,
                        typedValue,
                        true
                    )
                }
                chk.setTextColor(typedValue.data)
                chk.isSelected =
                    channel != null && bank.number == channel.programBanknum
                if (channel != null && bank.number == channel.programBanknum) {
                    chk.setTypeface(null, Typeface.BOLD)
                } else {
                    chk.setTypeface(null, Typeface.NORMAL)
                }
            }
            cpt++
        }
    }

    /**
     * Shows the SoundFont area and builds the flat preset list: one button per non-null preset
     * whose program number is below the EnumProgram count, labelled with the one-based number and
     * the name trimmed of spaces and control characters. Filtering and highlighting later look up
     * the button at the preset's position in the array.
     */
    private fun initSoundFontProgramsLayout() {
        requireView().findViewById<LinearLayout>(R.id.gmLayout)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.soundFontLayout)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.soundfontProgramsLayout)?.removeAllViews()

        val inflater = mActivity?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val progs = MainActivityFluidSynthUtils.getFluidSynthPresets(mActivity)
        if (progs != null) {
            for (prog in progs) {
                if (prog != null) {
                    if (prog.num < EnumProgram.values().size) {
                        val layout =
                            inflater.inflate(
                                R.layout.fragment_channel_program_program_button,
                                requireView().findViewById(R.id.soundfontProgramsLayout),
                                false
                            ) as Button
                        val action = getString(
                            R.string.integer_with_dot_and_string,
                            prog.num + 1, prog.name.trim { it <= ' ' }
                        )

                        layout.text = action

                        // When a preset's number equals the channel's program, every selection
                        // view is recolored.
                        if (prog.num == (mActivity?.mProject?.getChannelProgram(mChannel) ?: -1)) {
                            refreshProgramSelection(prog.num)
                        }
                        requireView().findViewById<LinearLayout>(R.id.soundfontProgramsLayout)
                            ?.addView(layout)
                        val fSoundfontId = prog.soundfontId
                        val fProgramNumber = prog.num
                        val fBankNum = prog.banknum
                        // A click stores the full selection, with the path looked up from the
                        // SoundFont id, the id, the bank and the number, then re-marks the
                        // SoundFont, bank and preset views.
                        layout.setOnClickListener {
                            val soundFontPath =
                                getSoundFontPath(fSoundfontId)
                            BridgeProjectActivityChannels.setChannelProgram(
                                mActivity, mChannel, soundFontPath, fSoundfontId, fBankNum,
                                fProgramNumber, true
                            )

                            highLightChannelSoundFont()
                            highLightChannelSoundFontBank()
                            refreshProgramSelection(fProgramNumber)
                        }
                    }
                }
            }
        }

        // Applies the SoundFont and bank filters, then highlights the channel's preset and scrolls
        // to it.
        refreshSoundFontProgramsLayout()
        setSelectedSoundFontProgram()
    }

    /**
     * Hides every preset button, then shows those whose SoundFont id and bank pass the filters,
     * where an empty filter lets everything through. For example, ids [2] with no bank checked
     * show every preset of SoundFont 2. Button i is paired with preset i of the array, and a
     * missing button is logged.
     */
    private fun refreshSoundFontProgramsLayout() {
        if (requireView().findViewById<LinearLayout>(R.id.soundfontProgramsLayout)
            == null
        ) {
            return
        }

        val count =
            requireView().findViewById<LinearLayout>(R.id.soundfontProgramsLayout)?.childCount ?: 0
        for (i in 0 until count) {
            val view = requireView().findViewById<LinearLayout>(R.id.soundfontProgramsLayout)
                ?.getChildAt(i)

            view?.visibility = View.GONE
        }

        val fluidSynthPresets =
            MainActivityFluidSynthUtils.getFluidSynthPresets(mActivity)

        for (i in fluidSynthPresets.indices) {
            val preset = fluidSynthPresets[i]
            if (preset != null) {
                if (mSelectedSoundFontIds.contains(preset.soundfontId) || mSelectedSoundFontIds.size == 0) {
                    if (mSelectedSoundFontBankNumbers.contains(preset.banknum) || mSelectedSoundFontBankNumbers.size == 0) {
                        val view = requireView().findViewById<LinearLayout>(R.id.soundfontProgramsLayout)
                            ?.getChildAt(i) as Button?
                        if (view != null) {
                            view.visibility = View.VISIBLE
                        } else {
                            Log.e(
                                "Volcano",
                                "Volcano ChannelProgramFragment::refreshSoundFontBanksValues VISIBLE preset soundfontId: " + preset.soundfontId + ", banknum: " + preset.banknum + " VIEW NOT EXISTS"
                            )
                        }
                    }
                }
            }
        }

        scrollToSelectedSoundFontProgram()
    }

    /**
     * Colors the channel's preset. The SoundFont id comes from the channel's stored path, and a
     * match needs id, bank and number to agree. A negative id, as set when there is no channel,
     * lets the number alone decide.
     */
    private fun setSelectedSoundFontProgram() {
        val channel = mActivity?.mProject?.getChannel(mChannel)
        val programSoundfontId: Int
        val programBanknum: Int
        val programNumber: Int
        if (channel != null) {
            val programSoundFontPath = channel.programSoundFontPath
            programSoundfontId =
                MainActivityFluidSynthUtils.getSoundFontId(mActivity, programSoundFontPath)
            programBanknum = channel.programBanknum
            programNumber = channel.program
        } else {
            programNumber = -1
            programSoundfontId = -1
            programBanknum = -1
        }

        val fluidSynthPresets =
            MainActivityFluidSynthUtils.getFluidSynthPresets(mActivity)
        // only the first matching preset is highlighted
        var found = false
        for (i in fluidSynthPresets.indices) {
            val preset = fluidSynthPresets[i]
            if (preset != null) {
                var iFound =
                    preset.soundfontId == programSoundfontId && preset.banknum == programBanknum && preset.num == programNumber
                if (programSoundfontId < 0) {
                    iFound = preset.num == programNumber
                }

                if (!found && iFound) {
                    found = true
                } else {
                    iFound = false
                }

                val textView = requireView().findViewById<LinearLayout>(R.id.soundfontProgramsLayout)
                    ?.getChildAt(i) as Button?
                if (textView != null) {
                    val typedValue = TypedValue()
                    if (iFound) {
                        mActivity?.theme?.resolveAttribute(R.attr.colorAccent, typedValue, true)
                    } else {
                        mActivity?.theme?.resolveAttribute(
                            R.attr.appThemeOnWindowBackgroundColorHighEmphasis,
                            typedValue,
                            true
                        )
                    }

                    textView.setTextColor(typedValue.data)
                }
            }
        }

        scrollToSelectedSoundFontProgram()
    }

    /**
     * Finds the array position of the first preset that matches the channel by the same rule as
     * setSelectedSoundFontProgram, then scrolls the list to it. Without a channel nothing happens;
     * without a match the position stays -1 and the overload ignores it.
     */
    private fun scrollToSelectedSoundFontProgram() {
        val channel = mActivity?.mProject?.getChannel(mChannel)
        if (channel != null) {
            val programSoundfontId: Int
            val programBanknum: Int
            val programNumber: Int
            val programSoundFontPath = channel.programSoundFontPath
            programSoundfontId =
                MainActivityFluidSynthUtils.getSoundFontId(mActivity, programSoundFontPath)
            programBanknum = channel.programBanknum
            programNumber = channel.program

            val fluidSynthPresets =
                MainActivityFluidSynthUtils.getFluidSynthPresets(mActivity)
            var pos = -1
            var i = 0
            while (i < fluidSynthPresets.size && pos < 0) {
                val preset = fluidSynthPresets[i]
                if (preset != null) {
                    var iFound =
                        preset.soundfontId == programSoundfontId && preset.banknum == programBanknum && preset.num == programNumber
                    if (programSoundfontId < 0) {
                        iFound = preset.num == programNumber
                    }

                    if (iFound) {
                        pos = i
                    }
                }
                i++
            }

            scrollToSelectedSoundFontProgram(
                requireView().findViewById(R.id.soundfontProgramsScrollView),
                requireView().findViewById(R.id.soundfontProgramsLayout),
                pos
            )
        }
    }

    /**
     * Scrolls so the child at the given position sits in the vertical middle of the scroll view.
     * Negative or too large positions are ignored, and the container must not be null.
     */
    private fun scrollToSelectedSoundFontProgram(
        scrollView: ScrollView?,
        container: ViewGroup?,
        position: Int
    ) {
        if (position < 0) {
            return
        }

        if (position >= container!!.childCount) {
            return
        }

        val child: View = container.getChildAt(position)
        // post() runs code after current view is drawn as scrollView.getHeight() is
        // not call before draw
        val handler = Handler()
        handler.post {
            val scroll = scrollView!!
            // The target is the child's vertical center minus half the viewport height. A child
            // with bottom 500 and height 100 in a 400-pixel viewport gives 500 - 50 - 200 = 250,
            // so the child's center at 450 lands mid-screen.
            val childTop = child.bottom
            val halfChildHeight = child.height / 2
            val halfScrollViewHeight = scroll.height / 2

            val childWindowPosition = childTop - halfChildHeight - halfScrollViewHeight
            scroll.smoothScrollTo(0, childWindowPosition)
        }
    }

    /**
     * Builds the drum grid from presets in bank 128, the bank SoundFonts use for percussion kits,
     * in rows of numProgramsWith buttons sized to their content. Each button is recorded in order
     * for later highlighting.
     */
    private fun initDrumProgramsLayout() {
        // Return if no SoundFont presets are loaded
        if (mSoundFontsPresets.size == 0) {
            return
        }

        requireView().findViewById<ScrollView>(R.id.drumProgramsScrollView)?.visibility =
            View.VISIBLE
        // Shows the drum preset list together with the notes row.
        requireView().findViewById<LinearLayout>(R.id.notesLayout)?.visibility = View.VISIBLE

        requireView().findViewById<LinearLayout>(R.id.soundfontDrumProgramsLayout)
            ?.removeAllViews()
        mSoundfontDrumProgramsLayouts = ArrayList()

        val inflater = mActivity?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        // Placeholder until the first bank-128 preset creates a real row.
        var layout = LinearLayout(activity)

        val progs = MainActivityFluidSynthUtils.getFluidSynthPresets(mActivity)
            ?: emptyArray()
        var cpt = 0
        for (prog in progs) {
            if (prog != null) {
                if (prog.banknum == 128) {
                    if (cpt % numProgramsWith == 0) {
                        val buttonView = inflater.inflate(
                            R.layout.fragment_channel_program_row,
                            requireView().findViewById(R.id.soundfontDrumProgramsLayout),
                            false
                        )
                        layout = buttonView as LinearLayout
                        val param = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        requireView().findViewById<LinearLayout>(R.id.soundfontDrumProgramsLayout)
                            ?.addView(layout, param)
                    }
                    val fButton = loadDrumProgramLayout(prog, layout)
                    mSoundfontDrumProgramsLayouts.add(fButton)

                    cpt++
                }
            }
        }

        highLightSoundfontDrumProgram()
    }

    /**
     * Adds one drum preset button to the row. A non-null preset gets a one-based label and a click
     * that stores the SoundFont path, id, bank and number for the channel, then recolors the
     * selection. A null preset leaves a blank button without a click handler.
     */
    private fun loadDrumProgramLayout(prog: Preset?, layout: ViewGroup): Button {
        val inflater = mActivity?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val layoutDrumProgramButton = inflater.inflate(
            R.layout.fragment_channel_program_drum_program_button,
            layout, false
        ) as Button
        layout.addView(layoutDrumProgramButton)

        if (prog != null) {
            val action = String.format(
                getString(R.string.integer_with_dot_and_string),
                prog.num + 1, prog.name
            )
            layoutDrumProgramButton.text = action

            val fSoundFontId = prog.soundfontId
            val fBankNumber = prog.banknum
            val fProgramNumber = prog.num
            layoutDrumProgramButton.setOnClickListener {
                val soundFontPath = getSoundFontPath(fSoundFontId)
                Log.d(
                    "Volcano",
                    "Volcano ChannelProgramFragment::loadDrumProgramLayout fSoundFontId: $fSoundFontId, soundFontPath: $soundFontPath"
                )
                BridgeProjectActivityChannels.setChannelProgram(
                    mActivity,
                    mChannel,
                    soundFontPath,
                    fSoundFontId,
                    fBankNumber,
                    fProgramNumber,
                    true
                )

                refreshProgramSelection(fProgramNumber)
            }
        }
        return layoutDrumProgramButton
    }

    /**
     * Walks the presets with the same filter as initDrumProgramsLayout, so the k-th bank-128
     * preset pairs with the k-th stored button. The button whose SoundFont id and number match the
     * channel gets colorPrimary and the selected state; the bank is not compared. Presets beyond
     * the stored buttons are logged.
     */
    private fun highLightSoundfontDrumProgram() {
        if (mSoundfontDrumProgramsLayouts.size == 0) { // SoundFont drum programs are not loaded yet
            return
        }

        val channel = mActivity?.mProject?.getChannel(mChannel)
        if (channel != null) {
            var viewsCpt = 0
            val soundFontId = MainActivityFluidSynthUtils.getSoundFontId(
                mActivity,
                channel.programSoundFontPath
            )

            val progs = MainActivityFluidSynthUtils.getFluidSynthPresets(mActivity)
                ?: emptyArray()
            for (prog in progs) {
                if (prog != null) {
                    if (prog.banknum == 128) {
                        if (viewsCpt < mSoundfontDrumProgramsLayouts.size) {
                            val button = mSoundfontDrumProgramsLayouts[viewsCpt]
                            val typedValue = TypedValue()
                            if (prog.soundfontId == soundFontId && prog.num == channel.program) {
                                button.isSelected = true
                                mActivity?.theme?.resolveAttribute(
                                    R.attr.colorPrimary,
                                    typedValue,
                                    true
                                )
                            } else {
                                button.isSelected = false
                                mActivity?.theme?.resolveAttribute(
                                    R.attr.appThemeOnWindowBackgroundColorHighEmphasis,
                                    typedValue,
                                    true
                                )
                            }
                            button.setTextColor(typedValue.data)
                        } else {
                            Log.d(
                                "Volcano",
                                "Volcano ChannelProgramFragment::setSelectedSoundfontDrumProgram viewsCpt: $viewsCpt, bigger than mSoundfontDrumProgramsLayouts: " + mSoundfontDrumProgramsLayouts.size
                            )
                        }
                        viewsCpt++
                    }
                }
            }
        }
    }

    /**
     * Recolors every selection view from the project. Group buttons are recolored only for a valid
     * EnumProgram index, 0 to size - 1. The General MIDI grid uses the argument, while the
     * SoundFont and drum views read the channel's own state.
     */
    private fun refreshProgramSelection(programNumber: Int) {
        if (programNumber >= 0 && programNumber < EnumProgram.values().size) {
            setSelectedGmGroup()
        }

        setSelectedGmProgram(programNumber)
        setSelectedSoundFontProgram()
        highLightSoundfontDrumProgram()
    }

    /**
     * Fills the row of buttons used to try notes on the channel, one button per note in
     * displayedNotes.
     */
    private fun loadNotesLayout() {
        val layout = requireView().findViewById<LinearLayout>(R.id.notesLayout)
        layout?.removeAllViews()

        val inflater = mActivity?.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        var displayedNotes = ArrayList<Int>()

        val channel = mActivity?.mProject?.getChannel(mChannel)
        if (channel != null) {
            // Channels of type 1 start from the project's drum note list, then add each note used
            // by any drum pad, pad by pad in row order, without duplicates.
            if (channel.type == 1) {
                displayedNotes =
                    mActivity?.mProject?.getDrumNotesToDisplayArrayList() ?: ArrayList()

                // add the drum pads notes not already in the list
                val height = mActivity?.mProject?.getDrumPadsMap()?.getPadsHeight() ?: 1
                for (i in 0 until height) {
                    val width = mActivity?.mProject?.getDrumPadsMap()?.getPadsWidth() ?: 1
                    for (i2 in 0 until width) {
                        val pad = mActivity?.mProject?.getDrumPadsMap()?.getEntry(i, i2)
                        val count = pad?.getNotesCount() ?: 0
                        for (j in 0 until count) {
                            val drumPadMidiNote = pad!!.getNote(j)
                            val noteValue = drumPadMidiNote.NoteValue
                            if (!displayedNotes.contains(noteValue)) {
                                displayedNotes.add(noteValue)
                            }
                        }
                    }
                }
            } else {
                // Other channels get the scale tonic in each octave from tonic + 24 up to below
                // 92. Tonic 0 gives 24, 36, 48, 60, 72 and 84; tonic 11 gives 35 to 83, five
                // notes.
                val scaleTonic = mActivity?.mProject?.getScaleTonic() ?: 0
                // one tonic note per octave
                var midiNoteValue = scaleTonic + 24
                while (midiNoteValue < 92) {
                    displayedNotes.add(midiNoteValue)
                    midiNoteValue += 12
                }
            }
        }

        var cpt = 0
        val count = displayedNotes.size
        while (cpt < count) {
            val noteValue = displayedNotes[cpt]
            val buttonView = inflater.inflate(
                R.layout.fragment_channel_program_note,
                requireView().findViewById(R.id.notesLayout), false
            )
            val button = buttonView as Button
            // Drum channels label each button with the short drum name for its note, or ? when
            // none is known. Other channels show the note name chosen by noteValue % 12 and an
            // octave equal to noteValue divided by the note enum's size.
            if (channel != null && channel.type == 1) {
                val enumMidiByMidiNote = EnumMidiDrum.getEnumMidiByMidiNote(noteValue)
                if (enumMidiByMidiNote != null) {
                    button.text = enumMidiByMidiNote.DrumTitleShort
                } else {
                    button.text = "?"
                }
            } else {
                button.text = getString(
                    R.string.note_with_octave_number,
                    MusicScaleToolEnumNote.values()[noteValue % 12].title,
                    noteValue / MusicScaleToolEnumNote.values().size
                )
            }
            requireView().findViewById<LinearLayout>(R.id.notesLayout)?.addView(button)
            // Plays the note while the button is held. Down sends note-on at velocity 127, up or
            // cancel sends note-off, and the arpeggiator setting is read again at each event.
            // Returning true on down is what makes the button receive the matching up event.
            button.setOnTouchListener(@SuppressLint("ClickableViewAccessibility")
            object : View.OnTouchListener {
                override fun onTouch(
                    v: View,
                    event: MotionEvent
                ): Boolean {
                    val arpeggio = mActivity?.mProject?.getArpeggiatorEnable() == true
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        MainActivityMidiSendUtils.sendMidiNoteOnMessage(
                            mActivity,
                            noteValue, mChannel, 127, false, arpeggio, false
                        )
                        v.isPressed = true
                        return true
                    } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                        MainActivityMidiSendUtils.sendMidiNoteOffMessage(
                            mActivity,
                            noteValue, mChannel, arpeggio, false
                        )
                        v.isPressed = false
                        return true
                    }
                    return false
                }
            })
            cpt++
        }
    }

    /**
     * The SoundFont's name serves as its path; the result is null when the lookup finds no
     * SoundFont for the id.
     */
    private fun getSoundFontPath(sfID: Int): String? {
        val soundFont = MainActivityFluidSynthUtils.getSoundFontById(mActivity, sfID)
        return soundFont?.name
    }

    companion object {
        const val TAG = "channel_program_fragment"
        private const val ARG_CHANNEL_NUMBER = "channel_number"
        private const val ARG_GROUP = "group"

        /**
         * Creates the fragment with its channel index and an optional group title to browse first;
         * a null group leaves the group of the channel's current program.
         */
        fun newInstance(channel: Int, group: String?): ChannelProgramFragment {
            val fragment = ChannelProgramFragment()
            val args = Bundle()
            args.putInt(ARG_CHANNEL_NUMBER, channel)
            args.putString(ARG_GROUP, group)
            fragment.arguments = args
            return fragment
        }
    }
}
