/*
 * Fills a grid of channel buttons, four rows of four, inside the layout this fragment inflates.
 * Each button shows its channel number and the program the project assigns to it. Clicking a
 * button makes that channel the edit channel and opens the pads fragment. The activity is stored
 * in onCreate and is read later by onCreateView, by the grid builder and by every click listener.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.supermidibox.enums.EnumProgram
import net.raltenix.supermidibox.utils.BridgeProjectActivityEditPattern
import net.raltenix.supermidibox.utils.FragmentUtils

class SelectChannelFragment : Fragment() {
    internal var mActivity: MainActivity? = null
    internal var mRootView: View? = null
    private var mChannelsLayout: LinearLayout? = null
    /**
     * Columns times rows gives the number of buttons, so 4 × 4 gives 16 channels, with indices 0
     * to 15.
     */
    private val numButtonsWith = 4
    private val numButtonsHeight = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The project, the action bar and the click handlers are all reached through this field,
        // so it has to be set before onCreateView runs.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        mActivity?.supportActionBar?.title = getString(R.string.select_channel)
        mRootView = inflater.inflate(R.layout.fragment_select_channel, container, false)
        mChannelsLayout = mRootView?.findViewById(R.id.channelsLayout)
        loadChannelsLayout()
        return mRootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun loadChannelsLayout() {
        // The container is cleared first, so calling this again does not add another set of rows.
        mChannelsLayout!!.removeAllViews()
        var buttonChannelIndex = 0
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (buttonHeightIndex in 0 until numButtonsHeight) {
            val layout = inflater.inflate(R.layout.fragment_select_channel_row, mChannelsLayout, false) as LinearLayout
            // A height of 0 with a weight of 1 gives the four rows equal shares of the container
            // height.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
            mChannelsLayout!!.addView(layout, params)
            for (buttonWithIndex in 0 until numButtonsWith) {
                val group = inflater.inflate(R.layout.fragment_select_channel_button, layout, false) as ViewGroup
                // Only the button whose index matches the project's edit channel is shown pressed.
                // If there is no project, no button is pressed.
                if (mActivity?.mProject != null && buttonChannelIndex == mActivity?.mProject!!.getEditChannelIndex()) {
                    group.isPressed = true
                }
                var textview: TextView = group.findViewById(R.id.channelNumberTextView)
                // The label is the index plus one, so index 0 shows 1 and index 15 shows 16.
                textview.text = String.format(getString(R.string.integer_to_string), buttonChannelIndex + 1)
                // If there is no activity or project, the program index falls back to 0. The index
                // is used directly as a position in EnumProgram.values().
                val program = EnumProgram.values()[mActivity?.mProject?.getChannelProgram(buttonChannelIndex) ?: 0]
                textview = group.findViewById(R.id.channelProgramTextView)
                textview.text = program.title
                // The tenth channel is shown as the drum channel
                if (buttonChannelIndex == 9) {
                    textview.text = getString(R.string.drums)
                }
                layout.addView(group)
                // A button makes its channel the edit channel, then opens the pads fragment.
                val channelIndex = buttonChannelIndex
                group.setOnClickListener {
                    BridgeProjectActivityEditPattern.setEditChannel(mActivity, channelIndex)
                    FragmentUtils.showPadsFragment(mActivity)
                }
                // The counter advances row by row, so row r, column c holds index r*4+c. For
                // example, row 2, column 1 is index 9.
                buttonChannelIndex++
            }
        }
    }

    companion object {
        const val TAG: String = "select_channel_fragment"

        fun newInstance(): SelectChannelFragment {
            val fragment = SelectChannelFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
