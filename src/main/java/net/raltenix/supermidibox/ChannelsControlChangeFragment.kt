/*
 * Shows one row per MIDI channel of the bound FluidSynth service, each with a seek bar for the
 * value of one control change number, and writes the user's changes back. newInstance packs the
 * control type and the action bar texts into the fragment arguments, and onCreate unpacks them.
 * onCreateView sets up the action bar and inflates the layout, and onStart then builds the row
 * list from the service. Moving a seek bar calls BridgeProjectActivity.setChannelCc, then
 * refreshChannelInfo re-reads that channel and redraws the list. mChannelsListItems is the list
 * that both the fragment and its adapter read and change.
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
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.raltenix.supermidibox.utils.BridgeProjectActivity

class ChannelsControlChangeFragment : Fragment() {
    /**
     * Backs the adapter and gets replaced on each createChannelsViews. Items are added for
     * channels 0, 1, 2 and so on in order, so list position equals channel index, which
     * refreshChannelInfo relies on.
     */
    private var mChannelsListItems: ArrayList<ChannelData> = arrayListOf()
    private var mRootView: ViewGroup? = null
    private var mChannelsListView: ListView? = null
    var mActivity: MainActivity? = null
    private var mChannelAdapter: ChannelAdapter? = null
    /**
     * The control number passed to getCc and setChannelCc. It is -1 when the arguments lack the
     * key and stays 0 when there are no arguments at all.
     */
    var mControlType = 0
    private var mActionBarTitle: String? = null
    private var mActionBarSubtitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cast throws ClassCastException if the host activity is not a MainActivity; a null
        // activity stays null.
        mActivity = activity as MainActivity?
        val args = arguments
        if (args != null) {
            mControlType = args.getInt(ARG_CONTROL_TYPE, -1)
            mActionBarTitle = args.getString(ARG_ACTIONBAR_TITLE, null)
            mActionBarSubtitle = args.getString(ARG_ACTIONBAR_SUBTITLE, null)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        val actionBar = if (mActivity != null) mActivity!!.supportActionBar else null
        if (actionBar != null) {
            actionBar.title = mActionBarTitle
            // When the subtitle is null the action bar keeps whatever subtitle it already showed.
            if (mActionBarSubtitle != null)
                actionBar.subtitle = mActionBarSubtitle
        }

        mRootView = inflater.inflate(R.layout.fragment_channels_control_change, container, false) as ViewGroup
        return mRootView!!
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the rows are rebuilt with fresh values from the service each
        // time the fragment becomes visible.
        mChannelsListView = mRootView?.findViewById(R.id.channelsListView) as ListView?
        createChannelsViews()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun createChannelsViews() {
        if (mRootView == null)
            return

        // Without a bound service no rows are built and the list view keeps its previous adapter,
        // if any.
        if (mActivity == null || !mActivity!!.fluidSynthServiceBound)
            return
        mChannelsListItems = ArrayList()
        var i = 0
        // With 16 channels this builds rows for indices 0 to 15, labelled 1 to 16; a null service
        // gives 0 rows.
        val nbChannels: Int = mActivity?.fluidSynthService?.settingsGetInt("synth.midi-channels") ?: 0
        while (i < nbChannels) {
            val value: Int = mActivity!!.fluidSynthService.getCc(i, mControlType)
            var presetName: String = getString(R.string.channel_with_number, i + 1)

            val dataChannel = ChannelData(i, presetName, value)
            // Fills in the preset name and the value from the service, replacing the values passed
            // to the constructor.
            refreshDataChannelInfo(dataChannel)
            mChannelsListItems.add(dataChannel)
            i++
        }
        // ChannelAdapter inflates its own row layout in getView, so the layout passed here does
        // not decide how rows look.
        mChannelAdapter = ChannelAdapter(activity!!, android.R.layout.simple_list_item_1, mChannelsListItems)
        mChannelsListView!!.adapter = mChannelAdapter
    }

    fun refreshChannelInfo(channelIndex: Int) {
        // Ignores indices outside the list, for example before the list has been built.
        if (channelIndex < 0 || channelIndex >= mChannelsListItems.size)
            return
        val data = mChannelsListItems[channelIndex]
        refreshDataChannelInfo(data)
        if (mChannelAdapter != null)
            mChannelAdapter!!.notifyDataSetChanged()
    }

    /**
     * Starts from a 1-based "channel N" label and switches to the preset name when the service
     * reports a preset for the channel. The value is read again through getCc, which needs
     * mActivity to be set.
     */
    private fun refreshDataChannelInfo(dataChannel: ChannelData) {
        dataChannel.index = dataChannel.index

        var presetName: String = getString(R.string.channel_with_number, dataChannel.index + 1)
        val value: Int = mActivity!!.fluidSynthService.getCc(dataChannel.index, mControlType)

        if (mActivity != null && mActivity!!.fluidSynthService != null) {
            val preset = mActivity!!.fluidSynthService.getChannelPreset(dataChannel.index)
            if (preset != null)
                presetName = preset.name
        }
        dataChannel.presetName = presetName
        dataChannel.value = value
    }

    inner class ChannelAdapter
        (mContext: Context, resource: Int, data: ArrayList<ChannelData>) :
        ArrayAdapter<ChannelData>(mContext, R.layout.fragment_channels_channel, data),
        View.OnClickListener {

        override fun onClick(v: View) {
            if (activity == null)
                return
            when (v.id) {
                else -> {
                }
            }

        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Get the data item for this position
            val item = getItem(position)
            val view: View
            val holder: ViewHolder
            // A new row gets its child views looked up once and cached in a ViewHolder stored as
            // the view tag; recycled rows reuse that holder.
            if (convertView == null) {
                holder = ViewHolder()
                view = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_channels_control_change_channel, parent, false)

                holder.viewChannel = view.findViewById(R.id.channelLayout)
                holder.txtChannelNumber = view.findViewById(R.id.channelNumberTextView)
                holder.txtPreset = view.findViewById(R.id.presetTextView)
                holder.valueTextView = view.findViewById(R.id.valueTextView)
                holder.seekBar = view.findViewById(R.id.seekBar)

                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }
            if (item != null) {
                holder.txtChannelNumber!!.text = (item.index + 1).toString()
                holder.txtPreset!!.text = item.presetName
                holder.valueTextView!!.text = getString(R.string.integer_to_string, item.value)
                holder.seekBar!!.progress = item.value

                // Each view is tagged with its row position.
                holder.viewChannel!!.tag = position
                holder.txtChannelNumber!!.tag = position
                holder.txtPreset!!.tag = position
                holder.valueTextView!!.tag = position
                holder.seekBar!!.tag = position
                holder.seekBar!!.progress = item.value

                // The listener is replaced on every bind, so a recycled seek bar writes to the
                // channel of the item it now shows.
                holder.seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Progress set from code, as above, arrives with fromUser false and is not
                        // written back to the synth.
                        if (mActivity!!.fluidSynthServiceBound && fromUser) {
                            BridgeProjectActivity.setChannelCc(
                                mActivity, mActivity!!.fluidSynthService,
                                mActivity!!.mProject,
                                item.index, mControlType, progress
                            )
                            // Re-reads the stored value and preset, and notifyDataSetChanged
                            // rebinds the rows so the value text matches.
                            refreshChannelInfo(item.index)
                        }
                    }
                })

            }
            return view

        }

        inner class ViewHolder {
            internal var txtChannelNumber: TextView? = null
            internal var txtPreset: TextView? = null
            internal var valueTextView: TextView? = null
            internal var seekBar: SeekBar? = null
            internal var viewChannel: View? = null
        }
    }


    /**
     * index is the 0-based channel and value is the last control change value read from the
     * service.
     */
    class ChannelData(var index: Int, presetName: String, var value: Int) {
        var presetName: String = presetName
    }

    companion object {
        private const val ARG_CONTROL_TYPE = "controlType"
        private const val ARG_ACTIONBAR_TITLE = "actionBarTitle"
        private const val ARG_ACTIONBAR_SUBTITLE = "actionBarSubtitle"
        const val TAG = "channels_control_change_fragment"

        /**
         * Framework-restored arguments carry the settings across fragment recreation, where
         * constructor parameters would not.
         */
        fun newInstance(
            controlType: Int,
            actionBarTitle: String?,
            actionBarSubtitle: String?
        ): ChannelsControlChangeFragment {
            val fragment = ChannelsControlChangeFragment()
            val args = Bundle()
            args.putInt(ARG_CONTROL_TYPE, controlType)
            args.putString(ARG_ACTIONBAR_TITLE, actionBarTitle)
            args.putString(ARG_ACTIONBAR_SUBTITLE, actionBarSubtitle)
            fragment.arguments = args
            return fragment
        }
    }
}
