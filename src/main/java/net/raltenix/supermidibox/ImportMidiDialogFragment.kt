/*
 * Previews a MIDI file whose path comes in the fragment arguments, then imports chosen tracks from
 * it into a pattern of the open project. onCreate reads the path and the host activity.
 * onCreateDialog inflates the view, wires the speed and pitch steppers and the destination channel
 * spinner, builds a MyMidiParser on the same path, then fills four rows through the refresh
 * methods. Time signatures, lyrics and bars are all placed horizontally at 40 pixels per
 * resolution ticks, so they line up on one timeline. Clicking a bar imports the selected tracks
 * from that bar's tick, using the current speed, pitch and spinner choice.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import java.io.File
import java.util.ArrayList
import net.raltenix.supermidibox.enums.EnumProgram
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils
import net.raltenix.supermidibox.utils.MyMidiParser

class ImportMidiDialogFragment : AppCompatDialogFragment() {

    /**
     * Set in onCreate by casting the host activity, so the dialog only works when shown from a
     * MainActivity.
     */
    private lateinit var mActivity: MainActivity
    private lateinit var mFilePath: String
    /**
     * Holds indexes into the parser's full track list, not row positions in mTracksLayout, because
     * rows are only created for tracks with notes; the list is passed as-is to importFromMidiFile.
     */
    private lateinit var mSelectedTrackIndexes: MutableList<Int>
    /**
     * Child position in mBarsLayout of the last clicked bar, counted across all time signatures.
     */
    private var mSelectedBarIndex: Int = 0
    private var mDestinationTrackSpinner: Spinner? = null
    /**
     * Spinner position to project channel index; only non-null channels are added, so positions
     * can skip channel indexes.
     */
    private val mChannelIndexes = ArrayList<Int>()
    private var mSpeedTextView: TextView? = null
    private var mPitchTextView: TextView? = null
    private var mTracksLayout: LinearLayout? = null
    private var mTimeSignaturesLayout: RelativeLayout? = null
    private var mLyricsLayout: RelativeLayout? = null
    private var mBarsLayout: RelativeLayout? = null
    private var mMidiParser: MyMidiParser? = null
    /**
     * Speed factor handed to the import; reset to 1 each time the dialog is built and kept between
     * 0.125 and 16 by the buttons.
     */
    private var mSpeed: Float = 0.toFloat()
    /**
     * Transpose in semitones handed to the import, kept within -24..24 by the buttons.
     */
    private var mPitch: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        // Both the bundle and the key must be present or this throws; newInstance provides them.
        mFilePath = bundle!!.getString("filePath")!!
        mActivity = activity as MainActivity
        mSelectedTrackIndexes = ArrayList()
        // Style 0 is STYLE_NORMAL and theme 0 keeps the default theme.
        setStyle(0, 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(mActivity)
        val rootView = View.inflate(activity, R.layout.dialog_fragment_import_midi, null)
        builder.setView(rootView)
        val dialog = builder.create()
        val file = File(mFilePath)
        mSpeed = 1f
        mPitch = 0
        val titleTextView = rootView.findViewById<TextView>(R.id.dialogTitleTextView)
        // The title falls back to the layout's text when the file is missing, but the parser below
        // is still built from the path.
        if (file.exists()) titleTextView.text = file.name
        mTracksLayout = rootView.findViewById(R.id.tracksLayout)
        mTimeSignaturesLayout = rootView.findViewById(R.id.timeSignaturesLayout)
        mLyricsLayout = rootView.findViewById(R.id.lyricsLayout)
        mBarsLayout = rootView.findViewById(R.id.barsLayout)
        mMidiParser = MyMidiParser(mFilePath)
        val closeButton = rootView.findViewById<View>(R.id.closeButton)
        closeButton.setOnClickListener {
            this@ImportMidiDialogFragment.dismiss()
        }
        mSpeedTextView = rootView.findViewById(R.id.speedTextView)
        mSpeedTextView!!.text = String.format(getString(R.string.float_to_string), mSpeed)
        val speedMinusButton = rootView.findViewById<ImageButton>(R.id.speedMinusButton)
        speedMinusButton.setOnClickListener {
            // Below or at 1 the speed halves, stopping at 0.125 (1 → 0.5 → 0.25 → 0.125); above 1
            // it drops by whole steps, e.g. 3 → 2 → 1.
            if (mSpeed <= 1) {
                if (mSpeed > 0.125f) mSpeed /= 2
            } else {
                if (mSpeed > 1) mSpeed -= 1f
            }
            mSpeedTextView!!.text = String.format(getString(R.string.float_to_string), mSpeed)
        }
        val speedPlusButton = rootView.findViewById<ImageButton>(R.id.speedPlusButton)
        speedPlusButton.setOnClickListener {
            // Mirrors the minus button: below 1 it doubles back up (0.125 → 0.25 → 0.5 → 1), from
            // 1 it adds 1 up to 16.
            if (mSpeed < 1) {
                mSpeed *= 2
            } else {
                if (mSpeed < 16) mSpeed += 1f
            }
            mSpeedTextView!!.text = String.format(getString(R.string.float_to_string), mSpeed)
        }
        mPitchTextView = rootView.findViewById(R.id.pitchTextView)
        mPitchTextView!!.text = String.format(getString(R.string.integer_to_string), mPitch)
        val pitchMinusButton = rootView.findViewById<ImageButton>(R.id.pitchMinusButton)
        pitchMinusButton.setOnClickListener {
            if (mPitch > -24) mPitch--
            mPitchTextView!!.text = String.format(getString(R.string.integer_to_string), mPitch)
        }
        pitchMinusButton.setOnLongClickListener {
            // A long press moves a whole octave only if the result stays within -24: from -12 it
            // goes to -24, from -13 it does not move.
            if (mPitch >= -12) mPitch -= 12
            mPitchTextView!!.text = String.format(getString(R.string.integer_to_string), mPitch)
            true
        }
        val pitchPlusButton = rootView.findViewById<ImageButton>(R.id.pitchPlusButton)
        pitchPlusButton.setOnClickListener {
            if (mPitch < 24) mPitch++
            mPitchTextView!!.text = String.format(getString(R.string.integer_to_string), mPitch)
        }
        pitchPlusButton.setOnLongClickListener {
            // Same octave jump upward: from 12 it reaches 24, from 13 it stays.
            if (mPitch <= 12) mPitch += 12
            mPitchTextView!!.text = String.format(getString(R.string.integer_to_string), mPitch)
            true
        }
        mDestinationTrackSpinner = rootView.findViewById(R.id.destinationTrackSpinner)
        val list = ArrayList<String>()
        val channels = mActivity.mProject!!.channelsCount
        // Spinner positions are mapped to channel indexes through mChannelIndexes. The
        // selection set from editChannelIndex and the index read back on click both use it.
        mChannelIndexes.clear()
        for (i in 0 until channels) {
            val channel = mActivity.mProject!!.getChannel(i)
            if (channel != null) {
                // Channels are always listed by their number
                val name = String.format(getString(R.string.channel_with_number), i + 1)
                list.add(name)
                mChannelIndexes.add(i)
            }
        }
        val adapter = ArrayAdapter(mActivity, android.R.layout.simple_spinner_item, list)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mDestinationTrackSpinner!!.adapter = adapter
        // Starts the spinner on the row of the channel currently being edited, found through
        // mChannelIndexes.
        mDestinationTrackSpinner!!.setSelection(mChannelIndexes.indexOf(mActivity.mProject!!.editChannelIndex))
        // Nothing happens on selection; the chosen position is only read when a bar is clicked.
        mDestinationTrackSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }

            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            }
        }
        // These run last because they need mMidiParser and the four layouts assigned above.
        refreshTracks()
        refreshTimeSignatures()
        refreshLyrics()
        refreshBars()
        return dialog
    }

    private fun refreshTracks() {
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mTracksLayout!!.removeAllViews()
        // Only tracks with at least one note-on get a row, but each row keeps the track's original
        // index for selection.
        if (mMidiParser!!.mTracks != null) {
            val tracksCount = mMidiParser!!.mTracks.size
            for (track in 0 until tracksCount) {
                val internalTrack = mMidiParser!!.mTracks[track]
                if (internalTrack.NotesOnCount > 0) {
                    val trackLayout = inflater.inflate(R.layout.dialog_fragment_import_midi_track, mTracksLayout, false) as RelativeLayout
                    val trackNameTextView = trackLayout.findViewById<TextView>(R.id.trackName)
                    // Name priority is title, then program name, then this fallback; e.g. track
                    // index 2 with program -1 and no title shows "track 3 pgm -1".
                    var trackName = "track " + (track + 1) + " pgm " + internalTrack.ProgramNumber
                    // ProgramNumber is used directly as a position in EnumProgram's declared
                    // order.
                    if (internalTrack.ProgramNumber >= 0) trackName = EnumProgram.values()[internalTrack.ProgramNumber].title
                    if (internalTrack.Title != null && internalTrack.Title.length > 0) trackName = internalTrack.Title
                    trackNameTextView.text = trackName
                    val notesOnTextView = trackLayout.findViewById<TextView>(R.id.notesOnTextView)
                    notesOnTextView.text = resources.getQuantityString(R.plurals.notes_with_number, internalTrack.NotesOnCount, internalTrack.NotesOnCount)
                    // Restores the selection look for tracks already chosen when the list is
                    // rebuilt.
                    if (mSelectedTrackIndexes.contains(track)) trackNameTextView.isSelected = true
                    val trackIndex = track
                    // Each click toggles the track in or out of mSelectedTrackIndexes and mirrors
                    // that on the row.
                    trackLayout.setOnClickListener {
                        if (mSelectedTrackIndexes.contains(trackIndex)) {
                            // Boxing makes this remove the value trackIndex rather than the
                            // element at that position.
                            mSelectedTrackIndexes.remove(Integer.valueOf(trackIndex))
                            trackLayout.isSelected = false
                        } else {
                            mSelectedTrackIndexes.add(trackIndex)
                            trackLayout.isSelected = true
                        }
                    }
                    mTracksLayout!!.addView(trackLayout)
                }
            }
        }
    }

    private fun refreshTimeSignatures() {
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mTimeSignaturesLayout!!.removeAllViews()
        // k converts ticks to pixels: with resolution 480, k = 1/12, so a time signature at tick
        // 1920 is placed 160 px from the left.
        val k = 40f / mMidiParser!!.mResolution
        val timeSignaturesCount = mMidiParser!!.mTimeSignatures.size
        for (timeSignature in 0 until timeSignaturesCount) {
            val currentTimeSignature = mMidiParser!!.mTimeSignatures[timeSignature]
            val startTick = currentTimeSignature.Tick
            val timeSignatureTextView = inflater.inflate(R.layout.dialog_fragment_import_midi_time_signature, mTimeSignaturesLayout, false) as Button
            // Shown as numerator over real denominator, e.g. 6/8.
            timeSignatureTextView.text = currentTimeSignature.Numerator.toString() + "/" + currentTimeSignature.RealDenominator
            val lparams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            lparams.setMargins((startTick * k).toInt(), 0, 0, 0)
            mTimeSignaturesLayout!!.addView(timeSignatureTextView, lparams)
        }
    }

    private fun refreshLyrics() {
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mLyricsLayout!!.removeAllViews()
        val k = 40f / mMidiParser!!.mResolution
        val sentencesCount = mMidiParser!!.mLyricsSentences.size
        for (sentence in 0 until sentencesCount) {
            val currentSentence = mMidiParser!!.mLyricsSentences[sentence]
            val startTick = currentSentence.Tick
            val sentenceTextView = inflater.inflate(R.layout.dialog_fragment_import_midi_lyrics, mLyricsLayout, false) as TextView
            sentenceTextView.text = currentSentence.Text
            // lyrics
            val width = (((currentSentence.TickEnd - currentSentence.Tick).toInt() * k).toInt()) - 2
            val lparams = RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT)
            lparams.setMargins((startTick * k).toInt(), 0, 0, 0)
            mLyricsLayout!!.addView(sentenceTextView, lparams)
        }
    }

    private fun refreshBars() {
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mBarsLayout!!.removeAllViews()
        Log.d("QUAX", "QUAX  refreshBars resolution=" + mMidiParser!!.mResolution)
        Log.d("QUAX", "QUAX  refreshBars lengthInTicks=" + mMidiParser!!.mLengthInTicks)
        // Same scale as the time signature and lyrics rows, so a bar sits under the time signature
        // that starts it.
        val k = 40f / mMidiParser!!.mResolution
        val timeSignaturesCount = mMidiParser!!.mTimeSignatures.size
        var barsCpt = 0
        for (timeSignature in 0 until timeSignaturesCount) {
            val currentTimeSignature = mMidiParser!!.mTimeSignatures[timeSignature]
            var startTick = currentTimeSignature.Tick
            // Bar length is resolution × 4 / denominator × numerator; at resolution 480, 3/4 gives
            // 1440 ticks and 6/8 also gives 240 × 6 = 1440.
            val barTickDuration = ((mMidiParser!!.mResolution.toFloat() * 4 / currentTimeSignature.RealDenominator) * currentTimeSignature.Numerator).toInt()
            Log.d("QUAX", "QUAX  refreshBars barTickDuration=" + barTickDuration)
            val timeSignatureTickDuration = currentTimeSignature.TickDuration
            // Only whole bars fit; a time signature span of 4000 ticks with 1440-tick bars gives 2
            // bars and the rest is not drawn.
            val barCount = (timeSignatureTickDuration / barTickDuration).toInt();
            Log.d("QUAX", "QUAX  refreshBars barCount=" + barCount)
            // Every bar of this time signature has the same width, e.g. 1440 ticks × 1/12 - 2 =
            // 118 px.
            val width = ((barTickDuration * k).toInt()) - 2
            for (barIndex in 0 until barCount) {
                val barButton = inflater.inflate(R.layout.dialog_fragment_import_midi_bar, mBarsLayout, false) as Button
                // The label restarts at 0 for each time signature, while barsCpt keeps counting
                // across all of them.
                barButton.text = String.format(getString(R.string.integer_to_string), barIndex)
                val lparams = RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT)
                lparams.setMargins((startTick * k).toInt(), 0, 0, 0)
                mBarsLayout!!.addView(barButton, lparams)
                // Per-bar copies for the click handler, since startTick and barsCpt keep changing
                // as the loop runs.
                val barTick = startTick
                val fBarsCpt = barsCpt
                barButton.setOnClickListener {
                    // Clears the highlight of the previously clicked bar before this one becomes
                    // current.
                    if (mSelectedBarIndex >= 0) {
                        mBarsLayout!!.getChildAt(mSelectedBarIndex).isSelected = false
                    }
                    val selectedPosition = mDestinationTrackSpinner!!.selectedItemPosition
                    // The spinner position is turned back into a channel index; a position outside
                    // the map is used unchanged.
                    val selectedTrackIndex = mChannelIndexes.getOrElse(selectedPosition) { selectedPosition }
                    val project = mActivity.mProject
                    // The target pattern is picked by the project's edit sequence, the chosen
                    // channel and the edit mode fill type.
                    val pattern = project.getPattern(mActivity.mProject!!.editSequenceIndex, selectedTrackIndex, mActivity.mProject!!.editModeFillType)
                    if (pattern != null) {
                        // Imports the tracks selected above, starting at this bar's tick, at the
                        // project's resolution, with the current speed and pitch.
                        pattern.importFromMidiFile(mFilePath, mSelectedTrackIndexes, barTick, mActivity.mProject!!.resolution, mSpeed, mPitch, true, false)
                    }
                    // Sent to the chosen channel after every click, whether or not a pattern was
                    // found.
                    MainActivityMidiSendUtils.sendMidiPanic(mActivity, selectedTrackIndex)
                    // barsCpt matches the child position because bar buttons are the only children
                    // of mBarsLayout and are added in the same order.
                    mSelectedBarIndex = fBarsCpt
                    mBarsLayout!!.getChildAt(mSelectedBarIndex).isSelected = true
                }
                barsCpt++
                startTick += barTickDuration
            }
        }
    }

    companion object {

        const val TAG = "import_midi_dialog_fragment"

        /**
         * Stores the path under the "filePath" key that onCreate reads back, so the fragment
         * should be created through here.
         */
        internal fun newInstance(_filePath: String): ImportMidiDialogFragment {
            val importMidiDialogFragment = ImportMidiDialogFragment()
            val args = Bundle()
            args.putString("filePath", _filePath)
            importMidiDialogFragment.arguments = args
            return importMidiDialogFragment
        }
    }
}
