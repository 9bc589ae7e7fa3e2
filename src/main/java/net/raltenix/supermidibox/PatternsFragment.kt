/*
 * Builds the patterns screen from the project held by the hosting MainActivity: a list of channel
 * rows, then one block per sequence holding one pattern cell per channel. onCreate caches the
 * activity, onCreateView sets the action bar title and inflates the root view, and onStart
 * rebuilds both lists, so changes made on other screens appear on return. Both builders look up
 * containers inside mRootView, so they rely on onCreateView having run first. Tapping a channel
 * row opens that channel's screen; tapping a pattern cell opens a settings dialog for its
 * sequence, channel and pattern index.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.supermidibox.enums.EnumProgram
import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class PatternsFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cached so later lifecycle calls can reach the project and the fragment manager; the cast
        // throws if the host is a different activity type.
        mActivity = getActivity() as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val actionBar = mActivity?.supportActionBar
        actionBar?.setTitle(R.string.patterns)
        actionBar?.subtitle = ""
        mRootView = inflater.inflate(R.layout.fragment_patterns, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // Passing false hides the activity's pattern selection layout while this screen is shown.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        createChannelsLayout()
        createSequenceLayout()
    }

    private fun createChannelsLayout() {
        Log.d("Volcano","Volcano PatternsFragment::createChannelsLayout getChannelsCount: ${mActivity?.mProject?.channelsCount}")
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val channelsLayout = mRootView?.findViewById<ViewGroup>(R.id.channelsLayout)
        // onStart runs again each time the fragment returns, so old rows are cleared first;
        // without this every return would append a duplicate set.
        channelsLayout?.removeAllViews()
        // A missing activity or project gives a count of 0 and an empty list.
        for (i in 0 until (mActivity?.mProject?.channelsCount ?: 0)) {
            val channelView = inflater.inflate(R.layout.fragment_patterns_channel, channelsLayout, false) as ViewGroup
            channelsLayout?.addView(channelView)
            val channel = mActivity?.mProject?.getChannel(i)
            val channelNumberTextView = channelView.findViewById<TextView>(R.id.channelNumberTextView)
            // Labels are 1-based, so index 0 is shown as channel 1.
            channelNumberTextView.text = getString(R.string.integer_2_to_string, i + 1)
            val channelTextView = channelView.findViewById<TextView>(R.id.channelTextView)
            channelTextView.text = if (channel != null) {
                var channelName = channel.name
                if (channelName.isNullOrEmpty()) {
                    // Unnamed channels show their program, channel 10 is the drum channel
                    channelName = if (i != 9) EnumProgram.values()[channel.program].title else getString(R.string.drums)
                }
                "$channelName [${channel.program}]"
            } else ""
            channelView.setOnClickListener {
                // i is a fresh value per iteration, so each row's listener opens its own channel.
                FragmentUtils.showChannelFragment(mActivity, i)
            }
        }
    }

    private fun createSequenceLayout() {
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val sequenceLayout = mRootView?.findViewById<ViewGroup>(R.id.sequenceLayout)
        // Cleared for the same reason as the channel list, since the whole grid is rebuilt on
        // every start.
        sequenceLayout?.removeAllViews()
        for (sequenceIndex in 0 until (mActivity?.mProject?.sequencesCount ?: 0)) {
            val sequenceView = inflater.inflate(R.layout.fragment_patterns_sequence, sequenceLayout, false) as ViewGroup
            sequenceLayout?.addView(sequenceView)
            val sequence = mActivity?.mProject?.getSequence(sequenceIndex)
            // A null sequence leaves its inflated block in place but empty, with no title and no
            // cells.
            if (sequence != null) {
                var sequenceName = sequence.name
                if (sequenceName.isNullOrEmpty())
                    // For example, index 0 gets the numbered default text with 1.
                    sequenceName = getString(R.string.sequence_with_number, sequenceIndex + 1)
                val titleTextView = sequenceView.findViewById<TextView>(R.id.titleTextView)
                titleTextView.text = sequenceName
                val list = sequenceView.findViewById<ViewGroup>(R.id.patternsLayout)
                for (channelIndex in 0 until (mActivity?.mProject?.channelsCount ?: 0)) {
                    val patternView = inflater.inflate(R.layout.fragment_patterns_pattern, list, false) as ViewGroup
                    list.addView(patternView)

                    val pattern = mActivity?.mProject?.getPatternById(sequence.getPatternId(channelIndex))
                    // Resolved once per cell with FILL_MODE_NONE, falling back to -1, and captured
                    // for the dialog below.
                    val currentPatternIndex = mActivity?.mProject?.getPatternIndex(sequenceIndex, channelIndex, Project.FILL_MODE_NONE) ?: -1
                    val patternTitleTextView = patternView.findViewById<TextView>(R.id.titleTextView)
                    var patternName = ""
                    if (pattern != null) {
                        // A non-negative referencePatternId points at another pattern whose name
                        // is shown instead of this one's.
                        if (pattern.referencePatternId >= 0) {
                            // A reference pattern is named after its source: its name, else its sequence, else its id
                            val referencePattern = mActivity?.mProject?.getPatternById(pattern.referencePatternId)
                            if (referencePattern != null) {
                                if (!referencePattern.name.isNullOrEmpty())
                                    patternName = referencePattern.name
                                if (patternName.isNullOrEmpty()) {
                                    // This shadows the outer sequence and means the sequence that
                                    // owns the referenced pattern.
                                    val sequence = mActivity?.mProject?.getSequenceByPatternId(referencePattern.id)
                                    if (sequence != null) {
                                        // With a found index of 2, the fallback label passed to
                                        // getDisplayName carries the number 3; a missing index
                                        // gives -1 and so the number 0.
                                        val patId = mActivity?.mProject?.getSequenceIndex(sequence.id)?: -1
                                        patternName = sequence.getDisplayName(getString(R.string.sequence_short_with_number, patId + 1))
                                    }
                                }
                                if (patternName.isNullOrEmpty())
                                    // The last fallback shows the raw pattern id, not a 1-based
                                    // number.
                                    patternName = getString(R.string.integer_2_to_string, referencePattern.id)
                            }
                            // Reference cells are styled bold italic even when the lookup fails
                            // and the name stays empty; cells are inflated fresh on each rebuild,
                            // so the style never carries over to a plain pattern.
                            patternTitleTextView.setTypeface(null, Typeface.BOLD_ITALIC);
                        } else {
                            if (!pattern.name.isNullOrEmpty())
                                patternName = pattern.name
                        }
                    }
                    // An unnamed plain pattern or a missing pattern shows empty text.
                    patternTitleTextView.text = patternName
                    patternView.setOnClickListener {
                        // The dialog receives the indices captured for this cell, so each cell
                        // edits its own sequence and channel.
                        val dialogFragment = PatternSettingsDialogFragment.newInstance(sequenceIndex, channelIndex, currentPatternIndex)
                        if (mActivity != null)
                            dialogFragment.show(mActivity!!.supportFragmentManager, "pattern_settings_dialog_fragment")
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "patterns_fragment"

        /**
         * Attaches an empty argument bundle; the fragment reads all its data from the activity's
         * project instead.
         */
        fun newInstance(): PatternsFragment {
            val patternListFragment = PatternsFragment()
            val args = Bundle()
            patternListFragment.arguments = args
            return patternListFragment
        }
    }
}
