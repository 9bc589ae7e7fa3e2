/*
 * Shows the open project's MIDI channels as a list, one row per channel with its number, program
 * name and volume. `onStart` rebuilds the rows from `mActivity.mProject` through
 * `refreshChannels`, and `refreshDataChannelInfo` fills each `DataChannel`. `ChannelAdapter` draws
 * the rows and handles their clicks itself, opening other screens through `FragmentUtils`. The
 * order matters: `onCreate` stores the activity and `onCreateView` sets `mRootView`, and only then
 * can `refreshChannels` run, because it returns early without a root view and calls `view!!`.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import net.raltenix.supermidibox.enums.EnumProgram
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class ChannelsFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var mRootView: ViewGroup? = null
    private var mChannelAdapter: ChannelAdapter? = null
    /**
     * This is the same list object the adapter holds, so an item changed in place appears after
     * `notifyDataSetChanged`. `refreshChannels` swaps in a new list and builds a new adapter
     * instead of editing this one.
     */
    private var mChannelsListItems: ArrayList<DataChannel> = ArrayList()

    /**
     * Row model for one channel: `index` is the zero-based channel number, and a null program name
     * reads back as an empty string.
     */
    class DataChannel(var index: Int, private var programName: String?, var volume: Int) {

        fun setProgramName(programName: String?) {
            this.programName = programName
        }

        fun getProgramName(): String {
            return if (programName == null) "" else programName!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The `as` cast throws if the host activity is some other class; it gives null only when
        // no activity is attached.
        mActivity = getActivity() as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call the fragment's `onCreateOptionsMenu` is never invoked, so the channels
        // menu would not appear.
        setHasOptionsMenu(true)

        val actionBar = mActivity?.supportActionBar
        actionBar?.setTitle(R.string.channels)
        actionBar?.subtitle = ""

        mRootView = inflater.inflate(R.layout.fragment_channels, container, false) as ViewGroup
        return mRootView
    }

    override fun onStart() {
        super.onStart()

        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        MainActivityLayoutUtils.showTransportControl(mActivity, true, true)
        refreshChannels()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.channels, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Builds one item per project channel, with indices from 0 to `channelsCount - 1`. For
     * example, 16 channels give items 0..15 in order, so a list position equals a channel index.
     * With no project, zero items are built and the list is empty. `mActivity` must not be null
     * here.
     */
    private fun refreshChannels() {
        if (mRootView == null) {
            return
        }

        mChannelsListItems = ArrayList()

        val numChannels = if (mActivity?.mProject != null) mActivity?.mProject!!.channelsCount else 0

        for (currentChannel in 0 until numChannels) {
            val dataChannel = DataChannel(currentChannel, null, 0)

            refreshDataChannelInfo(dataChannel)

            mChannelsListItems.add(dataChannel)
        }

        mChannelAdapter = ChannelAdapter(mActivity!!, android.R.layout.simple_list_item_1, mChannelsListItems)

        val channelsListView: ListView? = view!!.findViewById(R.id.channelsList)
        channelsListView?.adapter = mChannelAdapter
    }

    /**
     * Looks the item up by list position and relies on the position equalling the channel index;
     * `refreshChannels` must already have filled the list.
     */
    fun refreshChannelInfo(channelIndex: Int) {
        val dataChannel = mChannelsListItems[channelIndex]

        refreshDataChannelInfo(dataChannel)

        mChannelAdapter?.notifyDataSetChanged()
    }

    /**
     * Copies the name and volume from the project's channel into the item; with no project or no
     * channel the item is left as it was.
     */
    private fun refreshDataChannelInfo(dataChannel: DataChannel) {
        val channelIndex = dataChannel.index

        val channel = mActivity?.mProject?.getChannel(channelIndex)

        if (channel != null) {
            dataChannel.index = channelIndex

            var programName = channel.name

            // The fallback name is chosen in order: a non-empty custom name, then "drums" for
            // index 9 (the tenth MIDI channel, which General MIDI uses for percussion), then the
            // `EnumProgram` entry whose ordinal is the program number. For example, program 0 on
            // channel 0 gives the first entry's title.
            if (programName == null || programName.isEmpty()) {
                programName = if (channelIndex == 9) {
                    getString(R.string.drums)
                } else {
                    EnumProgram.values()[channel.program].title
                }
            }

            dataChannel.setProgramName(programName)

            // MIDI controller 7 is channel volume
            dataChannel.volume = channel.getCc(7)
        }
    }

    /**
     * Acts as the click listener for every row. Each clicked view carries its row position in its
     * tag, which `getView` sets.
     */
    inner class ChannelAdapter(mContext: Context, resource: Int, dataSet: ArrayList<DataChannel>) : ArrayAdapter<DataChannel>(mContext, R.layout.fragment_channels_channel, dataSet), View.OnClickListener {
        override fun onClick(v: View) {
            // Clicks that arrive after the fragment has detached are ignored.
            if (activity == null) {
                return
            }

            val position = v.tag as Int

            val dataChannel = getItem(position)

            if (dataChannel != null) {
                val id = v.id

                when (id) {
                    R.id.channelLayout -> {
                        // A tap on the row body opens the program screen for this channel's index.
                        FragmentUtils.showChannelProgramFragment(mActivity, dataChannel.index)
                    }
                    R.id.popupImageButton -> {
                        val menu = PopupMenu(mActivity as Context, v)
                        menu.menuInflater.inflate(R.menu.channel, menu.menu)

                        // The listener returns true so the menu item is treated as handled; the
                        // settings entry passes the list position, which equals the channel index.
                        menu.setOnMenuItemClickListener { item ->
                            menu.dismiss()

                            val itemId = item.itemId

                            if (itemId == R.id.settings) {
                                FragmentUtils.showChannelFragment(mActivity, position)
                            }

                            true
                        }

                        menu.show()
                    }
                }
            }
        }

        /**
         * Caches the row's child views and is kept in the row's tag, so recycled rows skip
         * `findViewById`.
         */
        inner class ViewHolder {
            internal var viewChannel: View? = null
            internal var txtChannelNumber: TextView? = null
            internal var txtProgram: TextView? = null
            internal var txtVolume: TextView? = null
            internal var btnPopup: ImageButton? = null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Get the data item for this position
            val dataChannel = getItem(position)

            // Check if an existing view is being reused, otherwise inflate the view
            val view: View
            val viewHolder: ViewHolder

            // With no recycled view, a new row is inflated and its holder filled; otherwise the
            // recycled row's holder is reused.
            if (convertView == null) {
                viewHolder = ViewHolder()

                view = LayoutInflater.from(context).inflate(R.layout.fragment_channels_channel, parent, false)

                viewHolder.viewChannel = view.findViewById(R.id.channelLayout)
                viewHolder.txtChannelNumber = view.findViewById(R.id.channelNumberTextView)
                viewHolder.txtProgram = view.findViewById(R.id.programTextView)
                viewHolder.txtVolume = view.findViewById(R.id.volumeTextView)
                viewHolder.btnPopup = view.findViewById(R.id.popupImageButton)

                view.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
                view = convertView
            }

            // Populate the data into the template view using the data object
            if (dataChannel != null) {
                if (viewHolder.txtChannelNumber != null) {
                    // The zero-based index is shown plus one, so index 0 is displayed as channel
                    // 1.
                    viewHolder.txtChannelNumber?.text = String.format(getString(R.string.integer_2_to_string), dataChannel.index + 1)
                }

                if (viewHolder.txtProgram != null) {
                    viewHolder.txtProgram?.text = dataChannel.getProgramName()
                }

                if (viewHolder.txtVolume != null) {
                    viewHolder.txtVolume?.text = String.format(getString(R.string.volume_with_number), dataChannel.volume)
                }

                // Listeners and position tags are set again on every bind, because a recycled row
                // may now stand for a different position, and a stale tag would open the wrong
                // channel.
                viewHolder.viewChannel?.setOnClickListener(this)
                viewHolder.btnPopup?.setOnClickListener(this)

                viewHolder.viewChannel?.tag = position
                viewHolder.txtChannelNumber?.tag = position
                viewHolder.txtProgram?.tag = position
                viewHolder.txtVolume?.tag = position
                viewHolder.btnPopup?.tag = position
            }

            // Return the completed view to render on screen
            return view
        }
    }

    companion object {
        const val TAG = "channels_fragment"

        /**
         * Returns a fragment carrying an empty arguments bundle.
         */
        fun newInstance(): ChannelsFragment {
            val fragment = ChannelsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
