/*
 * Shows the contents of a MIDI file and lets the user copy chosen tracks, starting at a chosen
 * bar, into the project pattern being edited. The path comes from the newInstance arguments or
 * from a refreshControls call, and falls back to the last path kept in default shared preferences.
 * refreshControls builds a MyMidiParser, then runs the refresh methods that fill the track list
 * and the timeline rows. All timeline rows share one horizontal scale of 40 pixels per mResolution
 * ticks, so time signatures, lyrics, texts, markers and bar buttons line up. Tapping track rows
 * fills mSelectedTrackIndexes, and tapping a bar button imports those tracks with the current
 * speed and pitch.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.io.File

import net.raltenix.supermidibox.enums.EnumProgram
import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.project.ProjectPattern
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils
import net.raltenix.supermidibox.utils.MyMidiParser

/**
 * Fragment to import a pattern from a Midi file.
 */
class ImportMidiFragment : Fragment() {

    /**
     * Root view inflated in onCreateView; every view lookup in onStart goes through it, so it must
     * exist before onStart runs.
     */
    private var mRootView: View? = null
    private var mActivity: MainActivity? = null
    /**
     * Null whenever no readable file is loaded; each refresh method returns at once in that case.
     */
    private var mMidiParser: MyMidiParser? = null
    /**
     * Path of the loaded file, reused as the source when a bar button imports into the pattern.
     */
    private var mFilePath: String? = null

    /**
     * Positions in the parser's mTracks list, kept in tap order; refreshControls empties it, so a
     * new file starts with no selection.
     */
    private var mSelectedTrackIndexes: ArrayList<Int>

    /**
     * Timeline containers found in onStart; each refresh method empties its container before
     * refilling it, so repeated refreshes do not stack rows.
     */
    private var mTracksLayout: LinearLayout? = null
    private var mTimeSignaturesLayout: RelativeLayout? = null
    private var mLyricsLayout: RelativeLayout? = null
    private var mTextualMetaEventsLayout: RelativeLayout? = null
    private var mMarkersLayout: RelativeLayout? = null
    private var mBarsLayout: RelativeLayout? = null

    /**
     * Speed factor handed to the import; the button steps keep it between 0.125 and 16.
     */
    private var mSpeed: Float = 0.toFloat()
    /**
     * Pitch offset handed to the import; the button steps keep it between -24 and 24.
     */
    private var mPitch: Int = 0
    private var mSpeedTextView: TextView? = null
    private var mPitchTextView: TextView? = null

    /**
     * Menu captured in onCreateOptionsMenu.
     */
    internal var mMenu: Menu? = null

    init {
        mSelectedTrackIndexes = ArrayList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Value stored by newInstance; it may be null, in which case refreshControls uses the
        // stored last path.
        mFilePath = arguments?.getString(FILE_PATH)
        // The host must be a MainActivity (or absent); any other activity type makes this cast
        // throw ClassCastException.
        mActivity = activity as MainActivity?
        mSelectedTrackIndexes = ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
        mRootView = inflater.inflate(R.layout.fragment_import_midi, container, false)
        return mRootView
    }

    /**
     * Runs on every start, so views are looked up again and speed and pitch reset to 1 and 0 each
     * time the fragment becomes visible, before the file is reloaded.
     */
    override fun onStart() {
        super.onStart()

        mTracksLayout = mRootView?.findViewById(R.id.tracksLayout)
        mTimeSignaturesLayout = mRootView?.findViewById(R.id.timeSignaturesLayout)
        mLyricsLayout = mRootView?.findViewById(R.id.lyricsLayout)
        mTextualMetaEventsLayout = mRootView?.findViewById(R.id.textualMetaEventsLayout)
        mMarkersLayout = mRootView?.findViewById(R.id.markersLayout)
        mBarsLayout = mRootView?.findViewById(R.id.barsLayout)

        mSpeed = 1F
        mPitch = 0

        mSpeedTextView = mRootView?.findViewById(R.id.speedTextView)
        mSpeedTextView?.run { text = String.format(getString(R.string.float_to_string), mSpeed) }

        mRootView?.findViewById<ImageButton>(R.id.speedMinusButton)?.run {
            setOnClickListener {
                // Below 1 the speed halves and above 1 it drops by one: 3 gives 2, then 1, 0.5,
                // 0.25, 0.125, and at 0.125 nothing changes.
                when {
                    mSpeed <= 1F && mSpeed > 0.125F -> mSpeed /= 2
                    mSpeed > 1F -> mSpeed -= 1F
                }
                mSpeedTextView?.run { text = String.format(getString(R.string.float_to_string), mSpeed) }
            }
        }
        mRootView?.findViewById<ImageButton>(R.id.speedPlusButton)?.run {
            setOnClickListener {
                // Below 1 the speed doubles, otherwise it grows by one until 16: 0.25 gives 0.5,
                // then 1, 2, 3, and at 16 nothing changes.
                when {
                    mSpeed < 1 -> mSpeed *= 2
                    mSpeed < 16 -> mSpeed += 1F
                }
                mSpeedTextView?.run { text = String.format(getString(R.string.float_to_string), mSpeed) }
            }
        }

        mPitchTextView = mRootView?.findViewById(R.id.pitchTextView)
        mPitchTextView?.run { text = String.format(getString(R.string.integer_to_string), mPitch) }

        mRootView?.findViewById<ImageButton>(R.id.pitchMinusButton)?.run {
            setOnClickListener {
                // A tap lowers by one down to -24.
                if (mPitch > -24)
                    mPitch--
                mPitchTextView?.run { text = String.format(getString(R.string.integer_to_string), mPitch) }
            }
            // A long press lowers by 12 only when the result stays at or above -24: -12 gives -24,
            // while -13 stays unchanged.
            setOnLongClickListener {
                if (mPitch >= -12)
                    mPitch -= 12
                mPitchTextView?.run { text = String.format(getString(R.string.integer_to_string), mPitch) }
                true
            }
        }
        mRootView?.findViewById<ImageButton>(R.id.pitchPlusButton)?.run {
            setOnClickListener {
                // A tap raises by one up to 24.
                if (mPitch < 24)
                    mPitch++
                mPitchTextView?.run { text = String.format(getString(R.string.integer_to_string), mPitch) }
            }
            setOnLongClickListener {
                // A long press raises by 12 only when the result stays at or below 24: 12 gives
                // 24, while 13 stays unchanged.
                if (mPitch <= 12)
                    mPitch += 12
                mPitchTextView?.run { text = String.format(getString(R.string.integer_to_string), mPitch) }
                true
            }
        }

        // Only visible when no file is loaded; refreshControls toggles it against the header and
        // controls.
        requireView().findViewById<Button>(R.id.openFileButton)?.run {
            setOnClickListener { FragmentUtils.showImportMidiSelectFileDialogFragment(mActivity) }
        }

        // mFilePath may be null here, so refreshControls falls back to the stored path; no toast
        // on a plain start.
        refreshControls(mFilePath, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.import_midi, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.mMenu = menu
    }

    /**
     * Both actions only open dialogs through FragmentUtils; the result of the superclass call is
     * returned in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_clear -> {
                FragmentUtils.showClearPatternDialogFragment(mActivity)
            }
            R.id.action_open_file -> {
                FragmentUtils.showImportMidiSelectFileDialogFragment(mActivity)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Loads midiFilePath, or the last stored path when it is null, rebuilds every row and updates
     * the header; requireView means it needs the view to exist, and the timeline containers are
     * only set after onStart.
     */
    internal fun refreshControls(midiFilePath: String?, showToast: Boolean) {
        mFilePath = midiFilePath
        mSelectedTrackIndexes = ArrayList()

        // if no file is passed as argument, use the last MIDI file
        if (mFilePath == null) {
            mFilePath = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(getString(R.string.prefs_last_import_midi_file_path), null)
        }
        mMidiParser = null
        if (mFilePath != null) {
            val midiFile = File(mFilePath)
            // A parser is built only for a file that exists and can be read; otherwise mMidiParser
            // stays null and the open-file button is shown instead of the controls.
            if (midiFile.exists() && midiFile.canRead()) {
                mMidiParser = MyMidiParser(mFilePath)
            }
        }

        var fileName = ""
        var bpm = ""
        var fileParsed = false
        // consider no midi file is parsed if object is null
        if (mMidiParser == null) {
            requireView().findViewById<RelativeLayout>(R.id.headerLayout)?.run { visibility = View.GONE }
            requireView().findViewById<ScrollView>(R.id.controlsLayout)?.run { visibility = View.GONE }
            requireView().findViewById<Button>(R.id.openFileButton)?.run { visibility = View.VISIBLE }
        } else {
            // save the path for next use
            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString(getString(R.string.prefs_last_import_midi_file_path), mFilePath).apply()

            // A loaded file swaps the open-file button for the header and controls.
            requireView().findViewById<RelativeLayout>(R.id.headerLayout)?.run { visibility = View.VISIBLE }
            requireView().findViewById<ScrollView>(R.id.controlsLayout)?.run { visibility = View.VISIBLE }
            requireView().findViewById<Button>(R.id.openFileButton)?.run { visibility = View.GONE }

            // Set before the rows are rebuilt, so the toast reports success even if the file
            // disappears between the two existence checks.
            fileParsed = true
            val midiFile = File(mFilePath)
            // If the file is gone by now, fileName stays empty and the rows are not rebuilt.
            if (midiFile.exists()) {
                fileName = midiFile.name
                refreshTracks()
                refreshTimeSignatures()
                refreshLyrics()
                refreshTexts()
                refreshMarkers()
                refreshBars()
            }
            // The header shows the first tempo's bpm as an integer, with 60 used only when that
            // chain yields null; an empty tempo list shows the text "0".
            if (mMidiParser?.mTempos != null) {
                val size = mMidiParser?.mTempos?.size ?: 0
                if (size > 0) {
                    bpm = getString(R.string.bpm_with_number, mMidiParser?.mTempos?.get(0)?.bpm?.toInt() ?: 60)
                } else {
                    bpm = "" + (mMidiParser?.mTempos?.size ?: 0)
                }
            }
        }

        requireView().findViewById<TextView>(R.id.fileNameTextView)?.run { text = fileName }
        requireView().findViewById<TextView>(R.id.bpmTextView)?.run { text = bpm }

        if (showToast) {
            if (fileParsed) {
                Toast.makeText(mActivity, getString(R.string.file_loaded), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(mActivity, getString(R.string.file_not_loaded), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Lists one row per track that has note-on events, marking rows whose index is already
     * selected; mActivity must be set or the inflater cast fails.
     */
    private fun refreshTracks() {
        if (mMidiParser == null) return
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val tracksLayout = mTracksLayout
        tracksLayout?.removeAllViews()

        val tracks = mMidiParser?.mTracks
        if (tracks != null)
            for (trackIndex in 0 until tracks.size) {
                val track: MyMidiParser.MyMidiParserTrack = tracks.get(trackIndex)
                // Tracks with no note-ons are skipped but keep their parser index, so if track 0
                // is empty the first row is index 1, labelled "track 2".
                if (track.NotesOnCount > 0) {
                    val trackLayout = inflater.inflate(R.layout.dialog_fragment_import_midi_track, tracksLayout, false) as RelativeLayout
                    val trackNameTextView = trackLayout.findViewById<TextView>(R.id.trackName)
                    // Naming precedence: a non-empty Title wins, then the EnumProgram title for a
                    // program number of 0 or more, then this generic label.
                    var name = "track ${trackIndex + 1} pgm ${track.ProgramNumber}"
                    if (track.ProgramNumber >= 0) {
                        name = EnumProgram.values()[track.ProgramNumber].title
                    }
                    val trackTitle = track.Title
                    if (trackTitle != null && trackTitle.isNotEmpty()) {
                        name = trackTitle
                    }
                    trackNameTextView.text = name
                    val trackNotesOnTextView = trackLayout.findViewById<TextView>(R.id.notesOnTextView)
                    trackNotesOnTextView.text = resources.getQuantityString(R.plurals.notes_with_number, track.NotesOnCount, track.NotesOnCount)

                    if (mSelectedTrackIndexes.contains(trackIndex)) {
                        trackNameTextView.isSelected = true
                    }

                    // Each tap toggles the index in mSelectedTrackIndexes and the row's selected
                    // state.
                    trackLayout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            if (mSelectedTrackIndexes.contains(trackIndex)) {
                                mSelectedTrackIndexes.remove(trackIndex)
                                trackLayout.isSelected = false
                            } else {
                                mSelectedTrackIndexes.add(trackIndex)
                                trackLayout.isSelected = true
                            }
                        }
                    })

                    tracksLayout?.addView(trackLayout)
                }
            }
    }

    /**
     * Places one label per time signature at a left margin of tick times the zoom factor.
     */
    private fun refreshTimeSignatures() {
        if (mMidiParser == null) return
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val timeSignaturesLayout = mTimeSignaturesLayout
        timeSignaturesLayout?.removeAllViews()

        // With a resolution of 480 the factor is 1/12, so a signature at tick 960 sits 80 pixels
        // from the left.
        val zoomMultiplier = 40f / mMidiParser!!.mResolution
        val timeSignatures = mMidiParser!!.mTimeSignatures
        for (index in 0 until timeSignatures.size) {
            val timeSignature = mMidiParser!!.mTimeSignatures[index]
            val tick = timeSignature.Tick
            val view = inflater.inflate(R.layout.dialog_fragment_import_midi_time_signature, timeSignaturesLayout, false) as TextView
            view.text = getString(R.string.time_signature_with_separator, timeSignature.Numerator, timeSignature.RealDenominator)
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins((tick * zoomMultiplier).toInt(), 0, 0, 0)
            timeSignaturesLayout?.addView(view, layoutParams)
        }
    }

    /**
     * Places each lyrics sentence at its start tick, sized to its length in ticks.
     */
    private fun refreshLyrics() {
        if (mMidiParser == null) return
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val lyricsLayout = mLyricsLayout
        lyricsLayout?.removeAllViews()

        val zoomMultiplier = 40f / mMidiParser!!.mResolution
        val lyricsSentences = mMidiParser!!.mLyricsSentences
        for (index in 0 until lyricsSentences.size) {
            val lyricsSentence = mMidiParser!!.mLyricsSentences[index]
            val tick = lyricsSentence.Tick
            val view = inflater.inflate(R.layout.dialog_fragment_import_midi_lyrics, lyricsLayout, false) as TextView
            view.text = lyricsSentence.Text
            // Width is the sentence length scaled and reduced by 2 pixels: from tick 960 to 1920
            // at resolution 480 gives 80 - 2 = 78 pixels.
            val width = ((lyricsSentence.TickEnd - lyricsSentence.Tick).toInt() * zoomMultiplier).toInt() - 2
            val layoutParams = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins((tick * zoomMultiplier).toInt(), 0, 0, 0)
            lyricsLayout?.addView(view, layoutParams)
        }
    }

    /**
     * Same placement as the lyrics, using the lyrics item layout, but each text keeps its natural
     * width.
     */
    private fun refreshTexts() {
        if (mMidiParser == null) return
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val textualMetaEventsLayout = mTextualMetaEventsLayout
        textualMetaEventsLayout?.removeAllViews()

        val zoomMultiplier = 40f / mMidiParser!!.mResolution
        val textualMetaEvents = mMidiParser!!.mTextualMetaEvents
        for (index in 0 until textualMetaEvents.size) {
            val metaEvent = mMidiParser!!.mTextualMetaEvents[index]
            val tick = metaEvent.Tick
            val view = inflater.inflate(R.layout.dialog_fragment_import_midi_lyrics, textualMetaEventsLayout, false) as TextView
            view.text = metaEvent.Text
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins((tick * zoomMultiplier).toInt(), 0, 0, 0)
            textualMetaEventsLayout?.addView(view, layoutParams)
        }
    }

    /**
     * Places each marker at its start tick, sized to its full length with no gap subtracted.
     */
    private fun refreshMarkers() {
        if (mMidiParser == null) return
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val markersLayout = mMarkersLayout
        markersLayout?.removeAllViews()

        val zoomMultiplier = 40f / mMidiParser!!.mResolution
        val markers = mMidiParser!!.mMarkers
        for (index in 0 until markers.size) {
            val marker = mMidiParser!!.mMarkers[index]
            val tick = marker.Tick
            val view = inflater.inflate(R.layout.fragment_import_midi_marker, markersLayout, false) as TextView
            view.text = marker.Text
            val width = ((marker.TickEnd - marker.Tick).toInt() * zoomMultiplier).toInt()
            val layoutParams = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins((tick * zoomMultiplier).toInt(), 0, 0, 0)
            markersLayout?.addView(view, layoutParams)
        }
    }

    /**
     * Builds one button per whole bar for every time signature section; a tap imports the selected
     * tracks into the current pattern starting at that bar's tick.
     */
    private fun refreshBars() {
        if (mMidiParser == null) return
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val barsLayout = mBarsLayout
        barsLayout?.removeAllViews()

        Log.d("LYDE", "LYDE ImportMidiFragment::refreshBars resolution=${mMidiParser!!.mResolution}")
        Log.d("LYDE", "LYDE ImportMidiFragment::refreshBars lengthInTicks=${mMidiParser!!.mLengthInTicks}")

        val zoomMultiplier = 40f / mMidiParser!!.mResolution
        var barsCpt = 0
        val timeSignatures = mMidiParser!!.mTimeSignatures
        for (index in 0 until timeSignatures.size) {
            val timeSignature = mMidiParser!!.mTimeSignatures[index]
            var tick = timeSignature.Tick
            // Ticks per bar is resolution times 4 over the denominator times the numerator: at
            // 480, 3/4 gives 1440 and 6/8 gives 1440 as well.
            val ticksPerBar = (mMidiParser!!.mResolution.toFloat() * 4 / timeSignature.RealDenominator * timeSignature.Numerator).toInt()
            // Integer division drops a trailing partial bar: a 3000-tick section of 1440-tick bars
            // gives 2 buttons.
            val barCount = (timeSignature.TickDuration / ticksPerBar.toLong()).toInt()

            // The button is 5 ticks wider than a bar: (1440 + 5) / 12 gives 120 pixels at
            // resolution 480.
            val width = ((ticksPerBar + 5) * zoomMultiplier).toInt()
            for (bar in 0 until barCount) {
                val view = inflater.inflate(R.layout.dialog_fragment_import_midi_bar, barsLayout, false) as Button
                // The label restarts at 0 in each time signature section, while barsCpt keeps
                // counting across sections.
                view.text = String.format(getString(R.string.integer_to_string), bar)
                val layoutParams = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins((tick * zoomMultiplier).toInt(), 0, 0, 0)
                barsLayout?.addView(view, layoutParams)

                // Copies are captured because tick and barsCpt keep changing after this iteration;
                // the listener needs this bar's values.
                val fBarTick: Long = tick
                val fBarsCpt = barsCpt
                view.setOnClickListener {
                    // No import happens until at least one track is selected; otherwise only a
                    // message is shown.
                    if (mSelectedTrackIndexes.size > 0) {
                        // The bounds check lets the old selection be cleared safely even after the
                        // bar row was rebuilt with fewer children.
                        if (mSelectedBarIndex >= 0 && mSelectedBarIndex < mBarsLayout!!.childCount) {
                            val child = mBarsLayout!!.getChildAt(mSelectedBarIndex)
                            child.isSelected = false
                        }

                        // Uses the project's current edit sequence, channel and fill mode, with -1
                        // and FILL_MODE_NONE when the project is missing; a null pattern skips the
                        // import and its toast.
                        val pattern: ProjectPattern? = mActivity?.mProject?.getPattern(
                                mActivity?.mProject?.editSequenceIndex ?: -1,
                                mActivity?.mProject?.editChannelIndex ?: -1,
                                mActivity?.mProject?.editModeFillType ?: Project.FILL_MODE_NONE)
                        if (pattern != null) {
                            // Passes the file, selected tracks, this bar's start tick, the project
                            // resolution and the current speed and pitch settings.
                            pattern.importFromMidiFile(mFilePath, mSelectedTrackIndexes, fBarTick, mActivity!!.mProject.resolution, mSpeed, mPitch, true, false)
                            Toast.makeText(mActivity, getString(R.string.pattern_imported), Toast.LENGTH_SHORT).show()
                        }

                        // Runs after every import attempt, even when no pattern was found.
                        MainActivityMidiSendUtils.sendMidiPanic(mActivity, mActivity?.mProject?.editChannelIndex ?: -1)

                        // barsCpt matches the child index because bar buttons are added to
                        // mBarsLayout in the same order they are counted.
                        mSelectedBarIndex = fBarsCpt
                        val newChild = mBarsLayout?.getChildAt(mSelectedBarIndex)
                        newChild?.isSelected = true
                    } else {
                        Toast.makeText(mActivity, R.string.message_select_at_least_one_track, Toast.LENGTH_SHORT).show()
                    }
                }
                // The next bar starts one full bar later: 0, 1440, 2880 for 3/4 at resolution 480.
                tick += ticksPerBar.toLong()
                barsCpt++
            }
        }
    }

    /**
     * Child index in mBarsLayout of the bar last tapped; refreshBars does not reset it.
     */
    private var mSelectedBarIndex: Int = 0

    companion object {

        const val TAG = "import_midi_fragment"
        private val FILE_PATH = "filePath"

        /**
         * Stores the path, which may be null, under FILE_PATH so onCreate can read it back.
         */
        fun newInstance(filePath: String?): ImportMidiFragment {
            val fragment = ImportMidiFragment()
            val args = Bundle()
            args.putString(FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }
}
