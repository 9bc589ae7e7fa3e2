/*
 * Builds a mixer screen with one column per project channel, each holding a vertical level slider,
 * a pan slider and a mute button, and sends MIDI controller changes as the user moves them. The
 * level slider shows either volume (controller 7) or expression (controller 11). That choice is
 * stored in default shared preferences, read in onCreate and changed through two checkable
 * action-bar items. createFaders rebuilds every column from mActivity.mProject on each onStart and
 * on each mode change. The public refresh and setter methods then find a column by its child index
 * in fadersLayout, taken as the channel number, and they need the fragment to have a view because
 * requireView throws otherwise.
 */
package net.raltenix.supermidibox

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import net.raltenix.supermidibox.enums.EnumProgram
import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.BridgeProjectActivityChannels
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils
import net.raltenix.supermidibox.utils.MainActivityMidiSendUtils
import net.raltenix.supermidibox.utils.MidiTools

class MixerFragment : Fragment() {

    /**
     * Set in onCreate; every project read and every MIDI send goes through this activity.
     */
    private var mActivity: MainActivity? = null
    private var mMenu: Menu? = null

    /**
     * Holds 7 or 11. It decides which controller the fader shows when it is built, which
     * controller a drag writes, and which refresh method does anything.
     */
    private var mDisplayMode: Int = DISPLAY_MODE_VOLUME
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        mDisplayMode = PreferenceManager.getDefaultSharedPreferences(mActivity).getInt(
                getString(R.string.prefs_mixer_display_mode), DISPLAY_MODE_VOLUME)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_mixer, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The columns are rebuilt each time the fragment starts, so channel changes made while it
        // was stopped show up.
        createFaders()
    }

    override fun onResume() {
        super.onResume()
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.mixer, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Kept so onOptionsItemSelected can re-sync both checkboxes after a mode change.
        mMenu = menu

        val displayMode = PreferenceManager.getDefaultSharedPreferences(mActivity).getInt(
                getString(R.string.prefs_mixer_display_mode), DISPLAY_MODE_VOLUME)

        // Volume checkbox item
        val volumeItem = menu.findItem(R.id.action_mixer_volume)
        setActionBarCheckboxChecked(volumeItem,
                displayMode == DISPLAY_MODE_VOLUME)
        val volumeCheckbox = volumeItem.actionView.findViewById<CheckBox>(R.id.action_item_checkbox)
        volumeCheckbox?.text = volumeItem.title
        // The checkbox lives in the item's action view, so this listener forwards its click as a
        // selection of the item itself.
        volumeCheckbox?.setOnClickListener {
            onOptionsItemSelected(volumeItem)
        }

        // Expression checkbox item
        val expressionItem = menu.findItem(R.id.action_mixer_expression)
        setActionBarCheckboxChecked(expressionItem,
                displayMode == DISPLAY_MODE_EXPRESSION)
        val expressionCheckbox = expressionItem.actionView.findViewById<CheckBox>(R.id.action_item_checkbox)
        expressionCheckbox?.text = expressionItem.title
        expressionCheckbox?.setOnClickListener {
            onOptionsItemSelected(expressionItem)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var refreshMenu = false
        when (item.itemId) {
            R.id.action_mixer_percussions -> {
                // Pops the current back-stack entry, then shows the mixer fragment again with the
                // flag set.
                mActivity?.supportFragmentManager?.popBackStack()
                FragmentUtils.showMixerFragment(mActivity, true)
            }

            R.id.action_mixer_volume -> {
                refreshMenu = true
                // The mode is also written under the preference key, so the next onCreate starts
                // in volume mode.
                mDisplayMode = DISPLAY_MODE_VOLUME
                val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
                val editor = prefs.edit()
                editor?.putInt(mActivity?.getString(R.string.prefs_mixer_display_mode), DISPLAY_MODE_VOLUME)
                editor?.apply()
            }

            R.id.action_mixer_expression -> {
                refreshMenu = true
                mDisplayMode = DISPLAY_MODE_EXPRESSION
                val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
                val editor = prefs.edit()
                editor?.putInt(mActivity?.getString(R.string.prefs_mixer_display_mode), DISPLAY_MODE_EXPRESSION)
                editor?.apply()
            }

        }
        // Both checkboxes are re-synced so only the chosen mode shows as checked. The columns are
        // then rebuilt, because each fader's starting progress and its listener branch depend on
        // mDisplayMode.
        if (refreshMenu) {
            if (mMenu != null) {
                setActionBarCheckboxChecked(mMenu!!.findItem(R.id.action_mixer_volume),
                        mDisplayMode == DISPLAY_MODE_VOLUME)
                setActionBarCheckboxChecked(mMenu!!.findItem(R.id.action_mixer_expression),
                        mDisplayMode == DISPLAY_MODE_EXPRESSION)
            }
            createFaders()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Updates both the menu item's checked flag and the checkbox in its action view. A null item
     * is ignored.
     */
    private fun setActionBarCheckboxChecked(menuItem: MenuItem?, checked: Boolean) {
        if (menuItem == null) return

        menuItem.isChecked = checked

        val checkBox = menuItem.actionView.findViewById<CheckBox>(R.id.action_item_checkbox)
        checkBox?.isChecked = checked
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createFaders() {
        // Clears the old columns first, so repeated calls do not stack duplicates.
        requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.removeAllViews()
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With no activity or project the count is 0, and the layout is left empty.
        val count = mActivity?.mProject?.channelsCount ?: 0
        for (i in 0 until count) {
            val pos = i

            // A channel that comes back null is skipped, and no column is added for it.
            val channel = mActivity?.mProject?.getChannel(pos) ?: continue

            val faderLayout = inflater
                    .inflate(R.layout.fragment_mixer_channel,
                            requireView().findViewById(R.id.fadersLayout), false) as LinearLayout

            val channelNumberTextView = faderLayout.findViewById<TextView>(R.id.channelNumberTextView)
            var channelName = getString(R.string.integer_to_string, pos + 1)
            // Numbers are shown one-based. For example, index 2 redirected to output 4 appends ">
            // 5".
            if (channel.redirectOutputChannelNumber >= 0) {
                // Channel name based of redirect channel number
                channelName = "$channelName > ${channel.redirectOutputChannelNumber + 1}"
            }
            channelNumberTextView.text = channelName

            val channelTitleTextView = faderLayout.findViewById<TextView>(R.id.channelTitleTextView)
            var channelTitle = String.format(getString(R.string.channel_with_number), pos + 1)
            // Index 9 is the tenth channel and is always titled as drums. Other channels use their
            // program title when the program number is a valid EnumProgram index, and otherwise
            // keep the numbered title.
            if (pos == 9) {
                channelTitle = getString(R.string.drums)
            } else {
                val programN = channel.program
                if (programN >= 0 && programN < EnumProgram.values().size) {
                    channelTitle = EnumProgram.values()[programN].title
                }
            }
            channelTitleTextView.text = channelTitle

            // Seek bars run from 0 to 100, controller values from 0 to 127
            val faderSeekbar = faderLayout.findViewById<VerticalSeekBar>(R.id.faderSeekbar)
            faderSeekbar?.contentDescription = getString(R.string.channel_with_number, pos + 1)
            // Expression is read first and replaced by volume in volume mode. For example, a
            // controller value of 64 gives 64 / 127 * 100 = 50.39, so the progress is 50.
            var progress = (channel.getCc(11) / 127.0f * 100.0f).toInt()
            if (mDisplayMode == DISPLAY_MODE_VOLUME) {
                progress = (channel.getCc(7) / 127.0f * 100.0f).toInt()
            }
            faderSeekbar?.progress = progress
            // Redirected channels get a fader that cannot be dragged.
            if (channel.redirectOutputChannelNumber >= 0) {
                faderSeekbar?.isEnabled = false
            }

            faderSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // The fromUser check keeps progress set in code, here or in the refresh
                    // methods, from being sent back out as a controller message.
                    if (fromUser) {
                        if (mDisplayMode == DISPLAY_MODE_VOLUME) {
                            // Progress is scaled back to 0–127: 100 gives 127, and 50 gives 63.5,
                            // truncated to 63. So a value of 64 read in as 50 comes back as 63.
                            val controllerValue = (progress * 1.27f).toInt()
                            // Volume goes through the project bridge, together with the synth
                            // service and the project. Expression instead sends the controller
                            // message directly and then stores it on the channel.
                            BridgeProjectActivity.setChannelCc(mActivity, mActivity?.fluidSynthService,
                                    mActivity?.mProject, pos,
                                    7, controllerValue)
                        } else {
                            val controllerValue = (progress * 1.27f).toInt()
                            MainActivityMidiSendUtils.sendMidiControllerMessage(mActivity, pos,
                                    MidiTools.CONTROL_EXPRESSION_CONTROLLER, controllerValue,
                                    false)
                            channel.setCc(11, controllerValue)
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            val panSeekbar = faderLayout.findViewById<SeekBar>(R.id.panSeekbar)
            // The listener is attached after this initial progress is set, so building the column
            // sends nothing. Because the listener has no fromUser check, any later progress change
            // sends controller 10, using the same 0–100 to 0–127 scaling as the fader.
            panSeekbar.progress = (channel.getCc(10) / 127.0f * 100).toInt()
            panSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    val controllerValue = (progress * 1.27f).toInt()
                    channel.setCc(10, controllerValue)
                    MainActivityMidiSendUtils.sendMidiControllerMessage(mActivity, pos,
                            MidiTools.CONTROL_PAN, controllerValue, false)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            val muteButton = faderLayout.findViewById<Button>(R.id.muteButton)
            // Mute toggles on ACTION_DOWN instead of on a click. The listener returns true for
            // every event, so the button never receives a normal click. It does not change the
            // button's selected look itself; setChannelMute does that.
            muteButton.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (channel != null) {
                            BridgeProjectActivityChannels.setChannelMute(mActivity, pos,
                                    !channel.mute)
                        }
                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_UP -> return@setOnTouchListener true
                }
                true
            }

            requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.addView(faderLayout)

            // This runs after addView, so the index check in setChannelMute finds the column that
            // was just added.
            setChannelMute(pos, channel.mute)
        }
    }

    /**
     * percent is used as slider progress as it is, so callers pass 0–100. The call does nothing
     * outside volume mode or when no column exists at that index.
     */
    fun refreshVolumeSeekbar(channel: Int, percent: Float) {
        if (mDisplayMode != DISPLAY_MODE_VOLUME || channel < 0) {
            return
        }
        if (channel < requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.childCount ?: 0) {
            val faderLayout = requireView().findViewById<LinearLayout>(R.id.fadersLayout)
                    ?.getChildAt(channel) as ViewGroup
            val faderSeekbar = faderLayout.findViewById<VerticalSeekBar>(R.id.faderSeekbar)
            faderSeekbar.progress = percent.toInt()
        }
    }

    /**
     * Works like refreshVolumeSeekbar, but only in expression mode.
     */
    fun refreshExpressionSeekbar(trackIndex: Int, percent: Float) {
        if (mDisplayMode != DISPLAY_MODE_EXPRESSION || trackIndex < 0) {
            return
        }
        if (trackIndex < requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.childCount ?: 0) {
            val faderLayout = requireView().findViewById<LinearLayout>(R.id.fadersLayout)
                    ?.getChildAt(trackIndex) as ViewGroup
            val faderSeekbar = faderLayout.findViewById<VerticalSeekBar>(R.id.faderSeekbar)
            faderSeekbar.progress = percent.toInt()
        }
    }

    /**
     * Highlights the channel's number label by setting its selected state. Indexes that are
     * negative or past the last column are ignored.
     */
    fun setSelectedChannel(channel: Int, enable: Boolean) {
        if (channel < 0) return
        if (channel < requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.childCount ?: 0) {
            requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.getChildAt(channel)
                    ?.findViewById<View>(R.id.channelNumberTextView)?.isSelected = enable
        }
    }

    /**
     * Shows the mute state as the mute button's selected state, without sending anything. Indexes
     * outside the columns are ignored.
     */
    fun setChannelMute(channel: Int, mute: Boolean) {
        if (channel < 0) return
        if (channel < requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.childCount ?: 0) {
            requireView().findViewById<LinearLayout>(R.id.fadersLayout)?.getChildAt(channel)
                    ?.findViewById<View>(R.id.muteButton)?.isSelected = mute
        }
    }

    companion object {
        const val TAG = "mixer_fragment"

        // Display modes match the controller numbers shown on the faders
        private const val DISPLAY_MODE_VOLUME = 7
        private const val DISPLAY_MODE_EXPRESSION = 11

        fun newInstance(): MixerFragment {
            return MixerFragment()
        }
    }
}
