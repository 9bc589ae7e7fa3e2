/*
 * Builds a mixer screen with one vertical fader per drum note the project uses. It gathers notes
 * from three sources: the project's display list, every note on the pad grid, and
 * getUsedNotes(true). It removes duplicates by marking a boolean slot per EnumMidiDrum position.
 * Each fader writes volume and mute straight into the project's drum object.
 * mDisplayedEnumNotesValues lists the MIDI notes in the same order as the children of
 * mFadersLayout, so setSelectedNote and setNoteMute can turn a note into a child index.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class MixerPercussionFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var mFadersLayout: LinearLayout? = null
    /**
     * MIDI notes of the shown faders, with list index equal to child index in mFadersLayout;
     * rebuilt on every loadFaders call.
     */
    private var mDisplayedEnumNotesValues: MutableList<Int>? = null
    internal var mMenu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_mixer_percussions, container, false)
        mFadersLayout = view.findViewById(R.id.fadersLayout)
        // Must run after mFadersLayout is found, or loadFaders returns without building anything.
        this.loadFaders()

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val menuRes = R.menu.mixer_percussions
        inflater.inflate(menuRes, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // The inflated menu is kept so it can be reached after creation.
        mMenu = menu
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, passing false each time.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
    }

    //region UI

    private fun loadFaders() {
        if (mFadersLayout == null)
            return

        // Clearing first keeps a second load from adding a duplicate set of faders.
        mFadersLayout!!.removeAllViews()

        // Collect all used notes : show them so we can edit from here
        //  use a structure to avoid duplicated
        val usedNotes = BooleanArray(EnumMidiDrum.values().size)
        val drumNotesToDisplay = mActivity?.mProject?.drumNotesToDisplay?.size ?: 0
        for (i in 0 until drumNotesToDisplay) {
            val noteValue = mActivity!!.mProject!!.drumNotesToDisplay!![i]
            val notePos = EnumMidiDrum.getEnumMidiPositionByMidiNote(noteValue)
            usedNotes[notePos] = true
        }

        // used notes on grid
        val rows = mActivity?.mProject?.drumPadsMap?.padsHeight ?: 0
        for (j in 0 until rows) {
            val cols = mActivity?.mProject?.drumPadsMap?.padsWidth ?: 0
            for (k in 0 until cols) {
                val gridEntry = mActivity!!.mProject!!.drumPadsMap!!.getEntry(j, k)
                // note values
                val nEntryNotes = gridEntry.notesCount
                for (l in 0 until nEntryNotes) {
                    val noteData = gridEntry.getNote(l)
                    // A missing note becomes -1 and is skipped by the check below.
                    val noteValue = noteData?.NoteValue ?: -1
                    if (noteValue >= 0) {
                        val notePos = EnumMidiDrum.getEnumMidiPositionByMidiNote(noteValue)
                        // A position outside the array, such as a negative one, is ignored instead
                        // of indexing out of range.
                        if (notePos in 0 until usedNotes.size)
                            usedNotes[notePos] = true
                    }
                }
            }
        }
        // Third source of notes; the true argument is passed through unchanged.
        val nUsedNotes = mActivity!!.mProject!!.getUsedNotes(true)

        // Collect all used notes : show them so we can edit from here
        //  use a structure to avoid duplicated
        for (i in nUsedNotes.indices) {
            val noteValue = nUsedNotes[i]
            val notePos = EnumMidiDrum.getEnumMidiPositionByMidiNote(noteValue)
            if (notePos in 0 until usedNotes.size)
                usedNotes[notePos] = true
        }

        // Record displayed indexes (positions in fader layout)
        mDisplayedEnumNotesValues = ArrayList()
        for (i in usedNotes.indices) {
            if (usedNotes[i]) {
                val noteEnum = EnumMidiDrum.values()[i]
                mDisplayedEnumNotesValues!!.add(noteEnum.MidiNote)
            }
        }

        // Instanciate faders
        val inflatter = this.mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (i in usedNotes.indices) {
            if (usedNotes[i] && i < EnumMidiDrum.values().size) {
                val noteEnum = EnumMidiDrum.values()[i]
                // Inflated without attaching so it can be set up before addView.
                val percu = inflatter.inflate(R.layout.fragment_mixer_percussions_percussion, mFadersLayout, false) as LinearLayout

                // percussion name
                val txtNoteTitle = percu.findViewById<TextView>(R.id.noteTitleTextView)
                txtNoteTitle?.text = noteEnum.DrumTitleShort

                // Drum Icon
                val imgIcon = percu.findViewById<ImageView>(R.id.iconImageView)
                val drawableRessId = mActivity?.getDrawable(noteEnum.IconRessId)
                if (drawableRessId != null && imgIcon != null)
                    imgIcon.setImageDrawable(drawableRessId)

                // seekbar stuff
                val midiVolumePercent: Int
                val projectDrum = mActivity?.mProject?.getDrum(noteEnum.MidiNote)
                val fNoteValue = noteEnum.MidiNote
                val seekBar = percu.findViewById<VerticalSeekBar>(R.id.expressionSeekbar)
                // 100 is used when the project has no drum object for this note; the fader still
                // shows but changes go nowhere.
                midiVolumePercent = projectDrum?.volumePercent ?: 100
                // Progress is set before the listener is attached, so the initial value is not
                // written back to the drum.
                seekBar?.progress = midiVolumePercent
                seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                    override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
                        // Every change is stored, whether or not it came from the user.
                        projectDrum?.volumePercent = progressValue
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })

                // mute button
                val pbMute = percu.findViewById<Button>(R.id.muteButton)

                // The mute flag toggles on ACTION_DOWN only, so one touch flips it once. Returning
                // true for every action consumes the touch, so the button's normal click handling
                // does not run.
                pbMute.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (projectDrum != null) {
                                val bNewSelect = !projectDrum.mute
                                projectDrum.mute = bNewSelect
                                setNoteMute(fNoteValue, bNewSelect)
                            }
                            true
                        }

                        MotionEvent.ACTION_UP -> true
                    }
                    true
                }

                // Add the fader to the layout
                mFadersLayout?.addView(percu)

                // Set properties
                if (projectDrum != null)
                    // Called after addView so the child at this note's index exists when
                    // setNoteMute looks it up.
                    this.setNoteMute(fNoteValue, projectDrum.mute)
            }
        }
    }

    /**
     * Sets the selected state of the title of the fader for noteValue. It does nothing if the note
     * has no fader or the layout has fewer children than its index.
     */
    fun setSelectedNote(noteValue: Int, enable: Boolean) {
        val idxNote = mDisplayedEnumNotesValues?.indexOf(noteValue) ?: -1
        if (idxNote >= 0) {
            if (mFadersLayout != null && idxNote < mFadersLayout!!.childCount) {
                val chld = mFadersLayout!!.getChildAt(idxNote)
                val vw = chld as ViewGroup
                val fmpv = vw.findViewById<View>(R.id.noteTitleTextView)
                fmpv.isSelected = enable
            }
        }
    }

    /**
     * Shows the mute state as the mute button's selected state, using the same note-to-child
     * lookup as setSelectedNote.
     */
    private fun setNoteMute(noteValue: Int, select: Boolean) {
        val idxNote = mDisplayedEnumNotesValues?.indexOf(noteValue) ?: -1
        if (idxNote >= 0) {
            if (mFadersLayout != null && idxNote < mFadersLayout!!.childCount) {
                val childPercu = if (mFadersLayout != null)
                    mFadersLayout!!.getChildAt(idxNote)
                else
                    null
                val btnMute = childPercu?.findViewById<View>(R.id.muteButton)
                btnMute?.isSelected = select
            }
        }
    }

    //endregion

    companion object {
        const val TAG = "mixer_percussion_fragment"

        /**
         * Returns a fragment with an empty arguments bundle; loadFaders reads all its data from
         * the activity's project.
         */
        fun newInstance(): MixerPercussionFragment {

            val args = Bundle()

            val fragment = MixerPercussionFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
