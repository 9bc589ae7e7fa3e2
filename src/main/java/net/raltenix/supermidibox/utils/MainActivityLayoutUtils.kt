/*
 * Wires up and refreshes the main activity's widgets: the bottom toolbar, the transport and beat
 * indicators, the BPM overlay, the channel and sequence spinners, the quantize label and the
 * drawer header. Most functions take a nullable activity and return early when it or its project
 * is missing. They find views by id and read state from the activity's project, clock and synth
 * service. User actions are passed on to the Bridge helpers and FragmentUtils. The two spinner
 * refreshes share the activity's trigger flags with the listeners they install, so the callback
 * that follows a programmatic selection is swallowed once instead of changing the edit target.
 */
package net.raltenix.supermidibox.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.TooltipCompat

import com.google.android.material.navigation.NavigationView

import java.io.File

import net.raltenix.midiclock.MidiClock
import net.raltenix.supermidibox.MainActivity
import net.raltenix.supermidibox.R
import net.raltenix.supermidibox.SequencerFragment
import net.raltenix.supermidibox.enums.EnumProgram
import net.raltenix.supermidibox.project.ProjectSequence

object MainActivityLayoutUtils {
    /**
     * Attaches handlers to each toolbar control that the current layout contains. Missing controls
     * are skipped through safe calls, so layouts without some of these buttons still work. The
     * quantize and BPM labels get their text here once; later updates depend on callers calling
     * refreshQuantize and refreshBpm.
     */
    fun setupBottomToolbar(activity: MainActivity?) {
        if (activity == null) return

        // Metronome ImageButton
        val mMetronomeImageButton = activity.findViewById<ImageButton>(R.id.metronomeImageButton)
        // Inverts the current metronome setting. If there is no project, the elvis default of true
        // makes the new value false, e.g. metronomeClick true becomes false.
        mMetronomeImageButton?.setOnClickListener { BridgeProjectActivityMetronome.setMetronome(activity, !(activity.project?.metronomeClick ?: true), true) }
        // Returning true consumes the long press, so the short-click toggle does not also fire.
        mMetronomeImageButton?.setOnLongClickListener {
            FragmentUtils.showMetronomeFragment(activity)
            true
        }

        // Record ImageButton
        val mRecordImageButton = activity.findViewById<ImageButton>(R.id.recordImageButton)
        if (mRecordImageButton != null) {
            TooltipCompat.setTooltipText(mRecordImageButton, activity.getString(R.string.record))
        }
        mRecordImageButton?.setOnClickListener {
            // Recording can only be toggled in the remaining playing modes. Song and sequences
            // modes show a long toast and leave the record state unchanged.
            when (activity.playingMode) {
                MainActivity.PLAYING_MODE_SONG -> Toast.makeText(activity, activity.getString(R.string.record_not_available_in_song_mode), Toast.LENGTH_LONG).show()
                MainActivity.PLAYING_MODE_SEQUENCES -> Toast.makeText(activity, activity.getString(R.string.record_not_available_in_sequences_mode), Toast.LENGTH_LONG).show()
                else -> BridgeProjectActivityRecord.setRecord(activity, !activity.record, true)
            }
        }

        // Play ImageButton
        val mPlayImageButton = activity.findViewById<ImageButton>(R.id.playImageButton)
        mPlayImageButton?.setOnClickListener { activity.startClock(false) }
        // A long press calls startClock with true, unlike the short click, and consumes the event
        // so startClock(false) does not run as well.
        mPlayImageButton?.setOnLongClickListener {
            activity.startClock(true)
            true
        }

        // Stop ImageButton
        val mStopImageButton = activity.findViewById<ImageButton>(R.id.stopImageButton)
        if (mStopImageButton != null) {
            TooltipCompat.setTooltipText(mStopImageButton, activity.getString(R.string.stop))
        }
        mStopImageButton?.setOnClickListener { activity.stopClock() }

        // Quantize TextView
        val mQuantizeTextView = activity.findViewById<TextView>(R.id.quantizeTextView)
        // Called before the listener is attached so the label shows the current quantize value at
        // once. A null view is tolerated inside refreshQuantize.
        refreshQuantize(activity, mQuantizeTextView)
        if (mQuantizeTextView != null) {
            TooltipCompat.setTooltipText(mQuantizeTextView, activity.getString(R.string.quantize))
        }
        mQuantizeTextView?.setOnClickListener { FragmentUtils.showQuantizeDialogFragment(activity) }

        // Arpeggiator ImageButton
        val mArpeggiatorImageButton = activity.findViewById<ImageButton>(R.id.arpeggiatorImageButton)
        // Same inversion as the metronome: a missing project leads to disabling the arpeggiator.
        mArpeggiatorImageButton?.setOnClickListener { BridgeProjectActivityArpeggiator.setArpeggiatorEnable(activity, !(activity.project?.arpeggiatorEnable ?: true), true) }
        mArpeggiatorImageButton?.setOnLongClickListener {
            FragmentUtils.showArpeggiatorDialogFragment(activity)
            true
        }

        // BPM TextView
        val mBpmTextView = activity.findViewById<TextView>(R.id.bpmTextView)
        refreshBpm(activity, mBpmTextView)
        if (mBpmTextView != null) {
            TooltipCompat.setTooltipText(mBpmTextView, activity.getString(R.string.bpm))
        }
        mBpmTextView?.setOnClickListener {
            val bpmOverlayView = activity.findViewById<ViewGroup>(R.id.bpmOverlay)
            // Toggles the overlay. Only the GONE state opens it with animations; any other state,
            // INVISIBLE included, hides it.
            if (bpmOverlayView != null && bpmOverlayView.visibility == View.GONE) {
                showBpmLayout(activity, bpmOverlayView)
            } else bpmOverlayView?.visibility = View.GONE
        }

        // FX ImageButton
        val mFxImageButton = activity.findViewById<ImageButton>(R.id.fxImageButton)
        if (mFxImageButton != null) {
            TooltipCompat.setTooltipText(mFxImageButton, activity.getString(R.string.reverb))
        }
        mFxImageButton?.setOnClickListener { FragmentUtils.toggleReverbPagerFragment(activity) }

        // Mixer ImageButton
        val mMixerImageButton = activity.findViewById<ImageButton>(R.id.mixerImageButton)
        if (mMixerImageButton != null) {
            TooltipCompat.setTooltipText(mMixerImageButton, activity.getString(R.string.mixer))
        }
        mMixerImageButton?.setOnClickListener { FragmentUtils.toggleMixerFragment(activity) }
    }

    /**
     * Only switches a view to VISIBLE when it is not already visible, so repeated calls do no
     * extra work. The beats layout is refreshed only at the moment it becomes visible.
     */
    fun showTransportControl(activity: MainActivity?, showTransportLayout: Boolean, showBeatsLayout: Boolean) {
        if (activity == null) return

        // Transport control layout
        val mTransportControlLayout = activity.findViewById<View>(R.id.transportControlLayout)
        if (showTransportLayout) {
            if (mTransportControlLayout == null || mTransportControlLayout.visibility != View.VISIBLE) mTransportControlLayout?.setVisibility(View.VISIBLE)
        } else mTransportControlLayout?.setVisibility(View.GONE)

        // Beats layout
        val mBeatsMainLayout = activity.findViewById<LinearLayout>(R.id.beatsMainLayout)
        if (showBeatsLayout) {
            if (mBeatsMainLayout == null || mBeatsMainLayout.visibility != View.VISIBLE) {
                mBeatsMainLayout?.setVisibility(View.VISIBLE)
                // Passing -1 clears every beat highlight without selecting a new one, then updates
                // the beat and bar labels from the clock.
                refreshBeatsLayout(activity, activity.midiClock, -1, mBeatsMainLayout, activity.beatsTextView, activity.barTextView)
            }
        } else mBeatsMainLayout?.setVisibility(View.GONE)
    }

    /**
     * The pattern select layout must exist in the current layout, because its lookup result is
     * used without a null check. The fade-in runs only on a GONE-to-VISIBLE change, so repeated
     * show calls do not restart it. An INVISIBLE layout is left as it is.
     */
    fun showPatternSelectLayout(activity: MainActivity?, _show: Boolean) {
        if (activity == null) return
        if (_show) {
            val mPatternSelectLayout = activity.findViewById<View>(R.id.patternSelectLayout)
            if (mPatternSelectLayout.visibility == View.GONE) {
                mPatternSelectLayout.visibility = View.VISIBLE
                val fadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
                activity.findViewById<View>(R.id.patternSelectLayout).startAnimation(fadeInAnim)
            }
        } else {
            val mPatternSelectLayout = activity.findViewById<View>(R.id.patternSelectLayout)
            mPatternSelectLayout.visibility = View.GONE
        }
    }

    /**
     * Maps the project BPM onto a 0–100 seek bar. With bpmMin 20 and bpmMax 300, a BPM of 160
     * gives (140 / 280) × 100 = 50. The initial progress is set before the listener is attached,
     * and the listener reacts only to user changes, so opening the overlay does not write the BPM
     * back.
     */
    fun setupBpmOverlay(activity: MainActivity?, mBpmOverlay: ViewGroup?) {
        if (activity == null || mBpmOverlay == null) return

        val mProject = activity.project
        mProject?: return // just for safety

        // Background
        mBpmOverlay.setOnClickListener { mBpmOverlay.visibility = View.GONE }

        // BPM Tap button
        mBpmOverlay.findViewById<Button>(R.id.bpmTapButton).setOnClickListener {
            val result: Int = activity.tempoTap.tap()
            // Negative tap results are ignored; only a non-negative result becomes the new BPM.
            if (result >= 0) BridgeProjectActivityBpm.setBpm(activity, result.toFloat(), true)
        }

        // BPM SeekBar
        var progress: Int = ((mProject.bpm - activity.bpmMin) / (activity.bpmMax - activity.bpmMin) * 100.0f).toInt()
        val seekBar = mBpmOverlay.findViewById<SeekBar>(R.id.bpmSeekBar)
        seekBar.progress = progress
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // add progress value in % of range to min value to give the BPM value
                val bpm: Int = (activity.bpmMin + (activity.bpmMax - activity.bpmMin) / 100.0f * i).toInt()
                // Only changes made by the user's touch (b) set the BPM, so setting progress from
                // code does not feed back. This call passes false, whereas the tap button passes
                // true.
                if (b) BridgeProjectActivityBpm.setBpm(activity, bpm.toFloat(), false)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // nothing
            }
        })
    }

    /**
     * The overlay fades in while its main panel slides in from the bottom and its settings panel
     * from the right. Both bpmMainLayout and bpmSettingsLayout must exist inside the overlay.
     */
    fun showBpmLayout(activity: MainActivity?, bpmOverlayView: ViewGroup?) {
        if (activity == null || bpmOverlayView == null) return

        bpmOverlayView.visibility = View.VISIBLE
        bpmOverlayView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in))
        bpmOverlayView.findViewById<ViewGroup>(R.id.bpmMainLayout).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom))
        bpmOverlayView.findViewById<ViewGroup>(R.id.bpmSettingsLayout).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_right))
    }

    fun refreshBpm(activity: MainActivity?, bpmTextView: TextView?) {
        if (activity == null || activity.project == null || bpmTextView == null) return

        // The BPM is truncated for display, e.g. 120.7 shows as 120.
        val s = String.format(activity.getString(R.string.bpm_with_number), activity.project?.bpm?.toInt())
        bpmTextView.text = s
    }

    /**
     * Renders one indicator view per beat of the sequence, highlighting sequenceBeatIndex, where
     * -1 means no beat. The weight sum is the time-signature numerator times the bar count, e.g. 4
     * × 2 bars = 8. A relayout is requested only when that sum changes.
     */
    fun refreshBeatsLayout(
            activity: MainActivity, mMidiClock: MidiClock, sequenceBeatIndex: Int,
            mBeatsMainLayout: LinearLayout?,
            mBeatsTextView: TextView, mBarTextView: TextView) {
        // update weightSum if needed and add beat ImageViews if needed
        if (mBeatsMainLayout == null || mBeatsMainLayout.weightSum != mMidiClock.Calculator.timeSignatureNumerator * mMidiClock.Calculator.sequenceNumberOfBars.toFloat()) {
            mBeatsMainLayout?.setWeightSum(mMidiClock.Calculator.timeSignatureNumerator * mMidiClock.Calculator.sequenceNumberOfBars.toFloat())
            mBeatsMainLayout?.requestLayout()
        }

        // add needed fields
        var viewInflater: LayoutInflater? = null
        if (mBeatsMainLayout != null) {
            // Extra views left from a previous sequence with more beats are removed first.
            while (mBeatsMainLayout.childCount > mMidiClock.Calculator.SequenceNumberOfBeats) {
                mBeatsMainLayout.removeViewAt(mBeatsMainLayout.childCount - 1)
            }
            while (mBeatsMainLayout.childCount < mMidiClock.Calculator.SequenceNumberOfBeats) {
                // The inflater is fetched lazily, at most once, and only when views actually need
                // adding.
                if (viewInflater == null) viewInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                if (viewInflater != null) {
                    // Inflating with attachToRoot false gives the view its layout parameters from
                    // the beats layout, and addView then attaches it.
                    val beatRect: ImageView = viewInflater.inflate(R.layout.activity_main_beat, mBeatsMainLayout, false) as ImageView
                    mBeatsMainLayout.addView(beatRect)
                }
            }
        }

        // unselect all field if needed
        if (sequenceBeatIndex == 0 || sequenceBeatIndex == -1) {
            var i: Int = 0
            val numChildren: Int = mBeatsMainLayout?.childCount ?: 0
            while (i < numChildren) {
                mBeatsMainLayout?.getChildAt(i)?.isSelected = false
                i++
            }
        }

        // select the right field
        if (sequenceBeatIndex >= 0 && sequenceBeatIndex < (mBeatsMainLayout?.childCount ?: 0)) mBeatsMainLayout?.getChildAt(sequenceBeatIndex)?.isSelected = true

        // signature + bar
        val timeSignatureWithSeparator = activity.getString(R.string.time_signature_with_separator, mMidiClock.Calculator.BarBeatIndex +1, mMidiClock.Calculator.timeSignatureNumerator)
        mBeatsTextView.text = timeSignatureWithSeparator
        val sequenceWithSeparator = activity.getString(R.string.time_signature_with_separator, mMidiClock.Calculator.getSequenceBarIndex() + 1, mMidiClock.Calculator.sequenceNumberOfBars)
        mBarTextView.text = sequenceWithSeparator
    }

    /**
     * Shows the song-mode repeat progress for the given sequence: the activity's current repeat
     * counter against that sequence's repeat total. A missing sequence gives a total of 0.
     */
    fun refreshRepeatLayout(activity: MainActivity?, mSongModeSequencerSequenceIndex: Int) {
        if (activity == null) return

        val project0 = activity.project ?: return

        // refresh repeat layout if needed
        val sequence = project0.sequencer.getSequence(mSongModeSequencerSequenceIndex)
        val repeatCount: Int = sequence?.repeat ?: 0
        refreshRepeatLayout(activity, activity.songModeRepeatCpt, repeatCount)
    }

    private fun refreshRepeatLayout(activity: MainActivity, value: Int, total: Int) {
        // If no fragment with this tag is attached, the lookup yields null and nothing is
        // refreshed.
        val sequencerFragment = activity.supportFragmentManager.findFragmentByTag("sequencer_fragment") as SequencerFragment?
        sequencerFragment?.refreshRepeatLayout(value, total)
    }

    /**
     * The channel menu button must exist in the layout, because its lookup is used without a null
     * check.
     */
    fun initChannelsSpinnerMenuButton(activity: MainActivity?) {
        if (activity == null || activity.project == null) return

        val mChannelMenuImageButton = activity.findViewById<ImageButton>(R.id.channelMenuImageButton)
        mChannelMenuImageButton.setOnClickListener { view ->
            val popup = PopupMenu(activity,  view)
            popup.menuInflater.inflate(R.menu.toolbar_channel, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                val project0 = activity.project
                popup.dismiss()
                when (item.itemId) {
                    R.id.auto_fill -> FragmentUtils.showChannelAutoFillFragment(activity, if (project0 != null) project0.editChannelIndex else -1)
                    R.id.program -> FragmentUtils.showChannelProgramFragment(activity, if (project0 != null) project0.editChannelIndex else -1)
                    R.id.settings -> FragmentUtils.showChannelFragment(activity, if (project0 != null) project0.editChannelIndex else -1)
                }
                true
            }
            popup.show()
        }
    }

    /**
     * Builds labels for channels 0–15, shown as 1–16. A custom channel name wins. Otherwise index
     * 9 uses the drums label and the others use the EnumProgram title at the channel's program
     * number, which must be a valid index into EnumProgram values. When SoundFont names are
     * enabled and the service is bound, the preset name (or "?") replaces that default, drums
     * included.
     */
    fun refreshChannelsSpinner(activity: MainActivity?, mChannelSpinner: Spinner?, refreshListener: Boolean, triggerListener: Boolean) {
        activity ?: return
        val project = activity.project
        project ?: return // just for safety

        // When false, the next selection callback, caused by the setSelection below, only re-arms
        // the flag instead of changing the edit channel.
        activity.triggerChannelSpinner = triggerListener
        val strings: MutableList<String> = ArrayList()
        for (i in 0..15) {
            val channel = project.getChannel(i)
            channel ?: continue // just for safety

            var s: String = channel.name ?: ""
            if (s.isEmpty()) {
                s = if (i == 9) activity.getString(R.string.drums)
                else EnumProgram.values()[channel.program].title
                if (project.useSoundFontProgramNames() && activity.fluidSynthServiceBound) {
                    val instrument = activity.fluidSynthService.getChannelPreset(i)
                    s = instrument?.name ?: "?"
                }
            }
            // E.g. unnamed channel index 9 is formatted with number 10 and the drums label.
            s = String.format(activity.getString(R.string.integer_2_with_string), i + 1, s)
            strings.add(s)
        }
        val arrayAdapter = ArrayAdapter(activity, R.layout.spinner_item_dark, strings)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mChannelSpinner?.adapter = arrayAdapter
        mChannelSpinner?.setSelection(project.editChannelIndex)
        // Without refreshListener, any listener installed earlier keeps running against the new
        // adapter.
        if (refreshListener) {
            mChannelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (activity.triggerChannelSpinner) BridgeProjectActivityEditPattern.setEditChannel(activity, position)
                    else activity.triggerChannelSpinner = true
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // nothing
                }
            }
        }
    }

    /**
     * Lists every project sequence with its 1-based number and its display name. A default
     * "sequence N" label is passed in for getDisplayName to use. The spinner is selected only when
     * the requested index is within range.
     */
    fun refreshSequencesSpinner(activity: MainActivity?, mSequenceSpinner: Spinner?, selectedSequenceIndex: Int, refreshListener: Boolean, triggerListener: Boolean) {
        if (activity == null || mSequenceSpinner == null) return
        val project = activity.project
        project ?: return // just for safety

        // Same one-shot suppression as the channel spinner, using a separate flag on the activity.
        activity.triggerSequenceSpinner = triggerListener
        val strings = ArrayList<String>()
        val sequenceCount = project.sequencesCount
        for (i in 0 until sequenceCount) {
            val sequence: ProjectSequence? = project.getSequence(i)

            // sequence name
            var sequenceName: String? = null
            if (sequence != null) {
                sequenceName = sequence.getDisplayName(activity.getString(R.string.sequence_with_number, i + 1))
            }
            strings.add(activity.getString(R.string.integer_2_with_string, (i + 1), sequenceName))
        }

        val arrayAdapter = ArrayAdapter(activity, R.layout.spinner_item_dark, strings)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mSequenceSpinner.adapter = arrayAdapter

        // set select item by index
        if (selectedSequenceIndex >= 0 && selectedSequenceIndex < mSequenceSpinner.count) mSequenceSpinner.setSelection(selectedSequenceIndex)

        if (refreshListener) {
            mSequenceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Only selections made while the flag is set change the edit sequence index.
                    // Both extra arguments are passed as false.
                    if (activity.triggerSequenceSpinner) BridgeProjectActivityEditPattern.setEditSequenceIndex(activity, position, false, false)
                    else activity.triggerSequenceSpinner = true
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // nothing
                }
            }
        }
    }

    /**
     * Shows "-" in the short quantize format while quantize is disabled, and the quantize number
     * when it is enabled.
     */
    fun refreshQuantize(activity: MainActivity?, quantizeTextView: TextView?) {
        activity?: return // just for safety
        val project0 = activity.project ?: return
        quantizeTextView ?: return // just for safety

        // format string text, then update TextView.text
        var text = activity.getString(R.string.quantize_short_with_string, "-")
        if (project0.quantizeEnable) text = activity.getString(R.string.quantize_short_with_number, project0.quantize)
        quantizeTextView.text = text
    }

    /**
     * The drawer header shows the current project's file name without its last extension, or the
     * generic project label when no file path is set. The navigation view must have a header at
     * index 0.
     */
    fun refreshDrawerHeaderProjectInfo(activity: MainActivity?) {
        if (activity == null || activity.project == null) return

        val navigationView = activity.findViewById<NavigationView>(R.id.navigationView)
        if (navigationView != null) {
            val navHeaderView = navigationView.getHeaderView(0)
            var fileName: String? = null

            // get file name
            val filePath = activity.currentProjectFilePath
            // When the path has no separator, lastIndexOf returns -1, so the substring starts at 0
            // and keeps the whole path.
            if (filePath != null) fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1)

            // update text view
            val projectTextView = navHeaderView.findViewById<TextView>(R.id.projectTextView)
            if (fileName != null) {
                // The extension is removed. A name with no dot is kept whole.
                fileName = fileName.substringBeforeLast(".")
                projectTextView.text = fileName
            } else projectTextView.setText(R.string.project)
        }
    }
}
