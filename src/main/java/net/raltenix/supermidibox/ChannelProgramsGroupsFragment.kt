/*
 * Shows a channel's program groups as a grid of buttons, four per row. onCreateView titles the
 * action bar from the channel index in the arguments and calls loadGroupsLayout, which marks the
 * group holding the channel's current program. Tapping a group opens the program screen for that
 * channel, browsing that group. The transport control is hidden while this screen is resumed and
 * shown again when it stops.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.graphics.Typeface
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
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class ChannelProgramsGroupsFragment : Fragment() {
    /**
     * Number of group cells per row; a new row starts whenever the group index is a multiple of
     * it.
     */
    private val numGroupsWith = 4
    /**
     * Zero-based channel index, or -1 when the fragment has no arguments; titles show it plus one.
     */
    private var mChannel: Int = 0
    internal var mActivity: MainActivity? = null
    internal var mRootView: View? = null
    private var mGroupsLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        mChannel = if (arguments != null) arguments!!.getInt(CHANNEL_NUMBER) else -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Registers for options menu callbacks, so onCreateOptionsMenu below inflates the empty
        // menu for this screen.
        setHasOptionsMenu(true)
        if (mActivity?.getSupportActionBar() != null) {
            mActivity?.getSupportActionBar()?.setTitle(getString(R.string.channel_with_number, mChannel + 1))
            mActivity?.getSupportActionBar()?.setSubtitle(getString(R.string.program))
        }

        mRootView = inflater.inflate(R.layout.fragment_channel_programs_group, container, false)
        mGroupsLayout = mRootView?.findViewById(R.id.groupsLayout)

        loadGroupsLayout()

        return mRootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume() {
        super.onResume()
        MainActivityLayoutUtils.showTransportControl(mActivity, false, false)
    }

    override fun onStop() {
        super.onStop()
        // Restores the transport control that onResume hid.
        MainActivityLayoutUtils.showTransportControl(mActivity, true, true)
    }

    private fun loadGroupsLayout() {

        val allPrograms = EnumProgram.values()
        // The channel's program number indexes EnumProgram by ordinal; a missing activity or
        // project falls back to ordinal 0.
        val currentProgram = allPrograms[mActivity?.mProject?.getChannelProgram(mChannel) ?: 0]
        val allGroups = EnumProgram.getGroups()

        // Delete all subviews if any
        mGroupsLayout?.removeAllViews()

        // Layout inflater
        val layoutInflater =
                activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Placeholder only: index 0 is a multiple of four, so the first loop pass always replaces
        // it with an inflated row before any cell is added.
        var rowLayout = LinearLayout(activity)
        // Create groups views
        val numGroups = allGroups.size
        for (i in 0 until numGroups) {
            // Check if create a new row of groups
            if (i % numGroupsWith == 0) {
                rowLayout = layoutInflater.inflate(R.layout.fragment_channel_programs_group_row, mGroupsLayout, false) as LinearLayout
                // Height 0 with weight 1 makes all rows share the vertical space equally. With 10
                // groups, rows start at indexes 0, 4 and 8, giving three rows, and the last row
                // holds two cells.
                val rowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                mGroupsLayout?.addView(rowLayout, rowParams)
            }
            // Create group view
            // The group cell is a single button, which is also its own groupTextView.
            val groupView = layoutInflater.inflate(R.layout.fragment_channel_program_group, rowLayout, false)
            val groupTextView = groupView.findViewById<TextView>(R.id.groupTextView)
            groupTextView.setText(allGroups[i])
            // check if selected (current program)
            if (allGroups[i] == currentProgram.group) {
                groupView.setPressed(true)
                groupTextView.setTypeface(groupTextView.typeface, Typeface.BOLD)
            }
            rowLayout.addView(groupView)
            // Every group opens the program screen for this channel, browsing the tapped group.
            groupView.setOnClickListener { FragmentUtils.showChannelProgramFragment(mActivity, mChannel, allGroups[i]) }
        }
    }

    companion object {

        const val CHANNEL_NUMBER = "channel_number"

        fun newInstance(_channel: Int): ChannelProgramsGroupsFragment {
            val fragment = ChannelProgramsGroupsFragment()
            val args = Bundle()
            args.putInt(CHANNEL_NUMBER, _channel)
            fragment.arguments = args
            return fragment
        }

        const val TAG = "channel_programs_groups_fragment"
    }
}
