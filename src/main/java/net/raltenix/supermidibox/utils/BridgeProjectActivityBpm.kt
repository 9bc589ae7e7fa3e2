package net.raltenix.supermidibox.utils

import android.widget.TextView

import kotlin.jvm.JvmStatic

import net.raltenix.supermidibox.MainActivity
import net.raltenix.supermidibox.R
import net.raltenix.supermidibox.SequencesSimpleFragment

object BridgeProjectActivityBpm {

    /**
     * Bridge object that link the MainActivity to the project
     * @param activity an instance of MainActivity
     * @param bpm the BPM value
     * @param refreshSeekbar refresh also Seekbar?
     */
    @JvmStatic
    fun setBpm(activity: MainActivity?, bpm: Float, refreshSeekbar: Boolean) {

        if (activity != null) {
            val project = activity.project ?: return // safety check

            var _bpm = bpm
            // A BPM of zero or below is clamped to 1 so the project and the MIDI clock never
            // receive a non-positive tempo.
            if (_bpm <= 0) {
                _bpm = 1f
            }

            // Project and clock get the same clamped value so the stored tempo matches playback.
            project.bpm = _bpm

            activity.midiClock.bpm = _bpm

            // refresh ui
            val bpmView = activity.findViewById<TextView>(R.id.bpm_view)
            MainActivityLayoutUtils.refreshBpm(activity, bpmView)
            MainActivityLayoutUtils.refreshBpm(activity, activity.findViewById<android.view.View>(R.id.transportControlLayout)?.findViewById(R.id.bpmTextView))

            if (refreshSeekbar) {
                // Maps the BPM linearly onto a 0..100 seekbar, e.g. min 20, max 300, bpm 160 gives
                // (140 / 280) * 100 = 50; a bpm outside the range gives progress outside 0..100.
                val bpmSeek = ((project.bpm - activity.bpmMin) / (activity.bpmMax - activity.bpmMin) * 100f).toInt()
                activity.bpmSeekBar.progress = bpmSeek
            }

            // Lookup by tag returns null when the fragment is not attached, hence the nullable
            // cast and safe call.
            val f = activity.supportFragmentManager.findFragmentByTag("sequences_simple_fragment") as SequencesSimpleFragment?
            f?.refreshBpmViewsValues() // the fragment may not be present
        }

    }

}
