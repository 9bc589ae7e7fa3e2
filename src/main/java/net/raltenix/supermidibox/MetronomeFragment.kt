/*
 * Edits the project's metronome. Each beat gets a row where the user cycles the beat's drum note
 * through a short fixed list and sets its velocity with a vertical slider. The metronome lives in
 * the host MainActivity's project, is reached through mActivity, and all edits are written
 * straight into it. On every start the rows are rebuilt from the metronome's beat count.
 * refreshBeatInfo redraws one row's label, icon and short title from the stored note; it finds
 * rows by child index, so it relies on them being added in beat order.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import java.util.Collections
import net.raltenix.supermidibox.enums.EnumMidiDrum
import net.raltenix.supermidibox.project.ProjectMetronome
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class MetronomeFragment : Fragment() {
    /**
     * Order matters: the click handlers move a beat to the next entry and wrap around after the
     * last one.
     */
    private var mAllowedNotes: ArrayList<Int> = ArrayList()

    companion object {
        const val TAG = "metronome_fragment"

        fun newInstance(): MetronomeFragment {
            val fragment = MetronomeFragment()
            val args = Bundle()

            fragment.arguments = args

            return fragment
        }
    }

    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mAllowedNotes = ArrayList()
        Collections.addAll(mAllowedNotes, 31, 32, 33, 34) // drum notes a beat can cycle through
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val actionBar: androidx.appcompat.app.ActionBar? = mActivity?.supportActionBar
        actionBar?.setTitle(R.string.metronome)
        actionBar?.setSubtitle("")

        return inflater.inflate(R.layout.fragment_metronome, container, false)
    }

    override fun onStart() {
        super.onStart()

        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        this.loadBeatsLayout()
    }

    /**
     * Clears and rebuilds every row, so calling it again after the beat count changes leaves no
     * stale rows.
     */
    private fun loadBeatsLayout(): Unit {
        requireView().findViewById<LinearLayout>(R.id.beatsLayout)?.removeAllViews()

        val projectInflater: LayoutInflater? = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val metronome: ProjectMetronome? = mActivity?.mProject?.metronome

        var i = 0
        // With no activity, project or metronome, n is 0 and the layout stays empty.
        val n: Int = metronome?.notesValuesCount ?: 0
        while (i < n) {
            val projectMetronome: ProjectMetronome? = metronome

            val beatLayout: LinearLayout? = projectInflater?.inflate(
                    R.layout.fragment_metronome_beat,
                    requireView().findViewById<LinearLayout>(R.id.beatsLayout),
                    false
            ) as LinearLayout
            // Fixed copy of the loop counter that the handlers capture, so each row edits its own
            // beat; capturing the var i would see its later values.
            val beatIndex: Int = i

            beatLayout?.findViewById<ImageButton>(R.id.beatNoteImageButton)?.setOnClickListener {
                // The icon and the text button both run this step. Example: note 33 is at index 2,
                // so index becomes 3 and the beat becomes 34. From 34 the index wraps to 0, giving
                // 31. A note not in the list gives indexOf -1 and also lands on 31.
                val index = (mAllowedNotes.indexOf(projectMetronome?.getNoteValue(beatIndex)) + 1) % mAllowedNotes.size

                projectMetronome?.setNoteValue(beatIndex, mAllowedNotes[index])
                this.refreshBeatInfo(beatIndex)
            }

            beatLayout?.findViewById<Button>(R.id.beatNoteButton)?.setOnClickListener {
                val index = (mAllowedNotes.indexOf(projectMetronome?.getNoteValue(beatIndex)) + 1) % mAllowedNotes.size

                projectMetronome?.setNoteValue(beatIndex, mAllowedNotes[index])
                this.refreshBeatInfo(beatIndex)
            }

            val seekbar: VerticalSeekBar? = beatLayout?.findViewById<VerticalSeekBar>(R.id.velocitySeekbar)
            // Maps velocity 0..127 onto progress 0..100; for example, velocity 64 gives 50.39,
            // which is truncated to 50.
            val seekBarValue: Int = ((metronome?.getNoteVelocity(i) ?: 0) / 127.0f * 100.0f).toInt()

            // Progress is set before the listener is attached, so loading the stored value does
            // not write it back.
            seekbar?.progress = seekBarValue
            seekbar?.setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                    // Reverse mapping with truncation: progress 50 gives 63.5, stored as 63, and
                    // progress 100 gives 127.
                    val velocity: Int = (i * 1.27f).toInt()

                    mActivity?.mProject?.metronome?.setNoteVelocity(beatIndex, velocity)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            // The row must be added before refreshBeatInfo, which looks it up by index.
            requireView().findViewById<LinearLayout>(R.id.beatsLayout)?.addView(beatLayout)
            this.refreshBeatInfo(i)
            ++i
        }
    }

    private fun refreshBeatInfo(beatIndex: Int): Unit {
        val metronome: ProjectMetronome? = mActivity?.mProject?.metronome
        val beatView: ViewGroup? = requireView().findViewById<LinearLayout>(R.id.beatsLayout)?.getChildAt(beatIndex) as ViewGroup

        // Only beats 0 to 4 get a label; later beats keep whatever text the row layout has.
        when(beatIndex) {
            0 -> {
                beatView?.findViewById<TextView>(R.id.beatNameTextView)?.setText(R.string.first_beat)
            }
            1 -> beatView?.findViewById<TextView>(R.id.beatNameTextView)?.setText(R.string.odd)
            2 -> beatView?.findViewById<TextView>(R.id.beatNameTextView)?.setText(R.string.even)
            3 -> beatView?.findViewById<TextView>(R.id.beatNameTextView)?.setText(R.string.odd)
            4 -> beatView?.findViewById<TextView>(R.id.beatNameTextView)?.setText(R.string.even)
        }

        // -1 is passed when no metronome can be reached.
        val enumDrum: EnumMidiDrum? = EnumMidiDrum.getEnumMidiByMidiNote(
                metronome?.getNoteValue(beatIndex) ?: -1
        )

        // The icon is left unchanged when no drum matches the note.
        beatView?.findViewById<ImageButton>(R.id.beatNoteImageButton)?.let {
            if(null != enumDrum) {
                it.setImageResource(enumDrum.IconRessId)
            }
        }

        val beatButtonView: Button? = beatView?.findViewById<Button>(R.id.beatNoteButton)
        val drumTitle: String = enumDrum!!.DrumTitleShort


        beatButtonView?.text = drumTitle
        beatButtonView?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                mActivity?.getDrawable(enumDrum.IconRessId),
                null,
                null
        )
    }
}
