/*
 * Shows the song-mode list of the project's sequencer entries and lets the user select, edit,
 * delete, reorder, export or clear them. The host MainActivity is cached in onCreate, and the
 * project, sequencer, clock and song-mode index are reached through it. Each start rebuilds the
 * list: loadSequencesAdapter turns every sequencer entry into a DataSequence by looking up its
 * project sequence by id, then hands the list to SequenceAdapter. Row taps and popup actions in
 * the adapter write back to the sequencer and redraw the list. refreshRepeatLayout fills a repeat
 * counter in the action bar.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment

import net.raltenix.supermidibox.project.ProjectSequencerSequence
import net.raltenix.supermidibox.utils.BridgeProjectActivityPlayingMode
import net.raltenix.supermidibox.utils.BridgeProjectActivityRecord
import net.raltenix.supermidibox.utils.BridgeProjectActivitySongMode
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

/**
 * SequencerFragment displays a list of sequences to the user.
 */
class SequencerFragment : Fragment(), AdapterView.OnItemClickListener {

    private var mRootView: ViewGroup? = null
    /**
     * Set in onCreate by casting the host activity; most later calls go through it and become
     * no-ops while it is null.
     */
    internal var mActivity: MainActivity? = null
    private var mSequencesAdapter: SequenceAdapter? = null
    /**
     * Replaced by a new list on each load, so list positions match the sequencer's order of
     * entries.
     */
    private var mSequencesListItems = ArrayList<DataSequence>()
    private var mMenu: Menu? = null
    /**
     * Stays null until the options menu exists, and refreshRepeatLayout changes nothing before
     * then.
     */
    private var mMenuItemRepeatTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onCreateView, so mActivity is already set for the bridge calls made
        // there.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        // Opening this screen puts the activity in song playing mode and passes false to the
        // record bridge.
        BridgeProjectActivityPlayingMode.setPlayingMode(mActivity, MainActivity.PLAYING_MODE_SONG)
        BridgeProjectActivityRecord.setRecord(mActivity, false, true)

        val actionBar = mActivity?.supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.song_mode)
            actionBar.subtitle = ""
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.fragment_sequencer, container, false) as ViewGroup
        return mRootView
    }

    override fun onStart() {
        super.onStart()

        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        MainActivityLayoutUtils.showTransportControl(mActivity, true, true)

        // Rebuilt on every start, so edits made on the order or sequence screens show when the
        // user comes back.
        createSequencesLayout()

        val addSequenceButton = mRootView?.findViewById<View>(R.id.addSequenceButton)
        addSequenceButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Passes -1 rather than a row position, unlike the popup's settings item, which
                // passes the tapped row's position.
                FragmentUtils.showSequencerSequenceFragment(mActivity, -1)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sequencer, menu)
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu

        // repeat menu item
        val menuItemRepeat = mMenu?.findItem(R.id.action_repeat)
        // The repeat item draws its own action view, and its text view shows the counter in place
        // of a plain title.
        mMenuItemRepeatTextView = menuItemRepeat?.actionView?.findViewById(R.id.action_item_text_view)
        mMenuItemRepeatTextView?.text = menuItemRepeat?.title

        var sequencerSequence: ProjectSequencerSequence? = null
        if (mActivity != null &&
            mActivity?.mProject != null &&
            mActivity?.mProject?.sequencer != null) {
            // With no stored song-mode index, the counter shows the repeat of sequencer entry 0.
            val selectedSequenceIndex = mActivity?.mSongModeSequencerSequenceIndex ?: 0
            sequencerSequence = mActivity?.mProject?.sequencer?.getSequence(selectedSequenceIndex)
        }
        // The counter is zero-based, so counter 0 with a repeat of 4 passes 1 and 4 to the format
        // string.
        refreshRepeatLayout(mActivity?.songModeRepeatCpt ?: 0,
            sequencerSequence?.repeat ?: 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_order -> {
                FragmentUtils.showSequencerOrderFragment(mActivity)
            }
            R.id.action_export -> {
                if (mActivity != null) {
                    val fragmentManager = mActivity?.supportFragmentManager
                    val fragment = ExportDialogFragment.newInstance()
                    fragment.show(fragmentManager!!, "export_song_dialog_fragment")
                }
            }
            R.id.action_clear_sequencer -> {
                // Deletes from the last index down, so each index stays valid while the list
                // shrinks; with 3 entries it deletes 2, then 1, then 0.
                var cpt = mActivity?.mProject?.sequencer?.sequencesCount ?: 0
                while (cpt > 0) {
                    mActivity?.mProject?.sequencer?.deleteSequence(cpt - 1)
                    cpt -= 1
                }
                createSequencesLayout()
            }
        }

        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item)
    }

    fun createSequencesLayout() {
        // Before onCreateView there is no root view to fill, so nothing is loaded.
        if (mRootView == null) {
            return
        }

        loadSequencesAdapter()
    }

    private fun loadSequencesAdapter() {
        if (mActivity == null ||
            mActivity?.mProject == null ||
            mActivity?.mProject?.sequencer == null) {
            return
        }

        val sequences = mActivity?.mProject?.sequencer?.getSequences()
        mSequencesListItems = ArrayList()
        if (sequences != null && sequences.size > 0) {
            var cpt = 0
            for (sequence in sequences) {
                // "???" and id -1 remain when an entry's sequence id matches no project sequence.
                var name: String? = "???"
                var id = -1
                val projectSequence = mActivity?.mProject?.getSequenceById(sequence.getSequenceId())
                val projectSequenceIndex = mActivity?.mProject?.getSequenceIndex(sequence.getSequenceId()) ?: -1
                if (projectSequence != null) {
                    id = projectSequence.getId()
                    name = projectSequence.getName()
                    // Unnamed sequences are numbered by project index, so one at index 2 shows the
                    // number 3.
                    if (name == null || name.isEmpty()) {
                        name = String.format(getString(R.string.sequence_with_number),
                            (projectSequenceIndex + 1))
                    }
                }
                // cpt is the position in the sequencer list, which can differ from the project
                // sequence index used in the default name.
                mSequencesListItems.add(DataSequence(id, cpt,
                    name, sequence.getRepeat()))
                cpt += 1
            }
        }

        mSequencesAdapter = mActivity?.let { SequenceAdapter(it, mSequencesListItems) }
        // requireView throws when the fragment has no view, which is why createSequencesLayout
        // checks mRootView before calling here.
        val listView = requireView().findViewById<View>(R.id.sequencesListView) as ListView?
        listView?.adapter = mSequencesAdapter
    }

    fun refreshSelectedSequenceIndex() {
        // view is null while another screen covers this one (its order screen is on the back stack).
        val listView = view?.findViewById<View>(R.id.sequencesListView) as ListView?
        if (listView == null) {
            return
        }
        // Only redraws the existing rows so the selection highlight moves; the data list is not
        // reloaded.
        mSequencesAdapter?.notifyDataSetChanged()
    }

    internal fun refreshList() {
        // Rebuilds rows and adapter from the sequencer, used after a delete changes the entries.
        loadSequencesAdapter()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, l: Long) {
        // Shows the clicked position in a toast and changes no state.
        Toast.makeText(
            activity, String.format(
                getString(R.string.project_loaded), "" + position
            ),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Binds DataSequence rows and handles their taps; the fragment's list and the adapter share
     * one ArrayList.
     */
    inner class SequenceAdapter(mContext: Context, data: ArrayList<DataSequence>) :
        ArrayAdapter<DataSequence>(mContext, R.layout.fragment_sequencer_sequence, data),
        View.OnClickListener {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View?
            val viewHolder: ViewHolder

            val dataModel = getItem(position)
            // A new row looks up its children once and stores them in a ViewHolder tag; recycled
            // rows reuse that holder.
            if (convertView == null) {
                viewHolder = ViewHolder()
                val inflater = LayoutInflater.from(context)
                view = inflater.inflate(R.layout.fragment_sequencer_sequence, parent, false)

                viewHolder.sequenceLayout = view.findViewById(R.id.sequenceLayout)
                viewHolder.numberTextView = view.findViewById(R.id.numberTextView)
                viewHolder.txtName = view.findViewById(R.id.name)
                viewHolder.txtRepeat = view.findViewById(R.id.repeat)
                viewHolder.btnPopup = view.findViewById(R.id.popup)

                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = convertView.tag as ViewHolder
            }

            if (dataModel != null) {
                viewHolder.numberTextView?.text = (position + 1).toString()
                viewHolder.txtName?.text = dataModel.getName()
                viewHolder.txtRepeat?.text = getString(R.string.repeat_short_with_number, dataModel.repeat)

                // repeat
                if (dataModel.repeat <= 1) {
                    viewHolder.txtRepeat?.visibility = View.GONE
                }
                else {
                    viewHolder.txtRepeat?.visibility = View.VISIBLE
                }
            }

            // Listeners and position tags are reset on every bind because a recycled row can now
            // stand for a different position.
            viewHolder.sequenceLayout?.setOnClickListener(this)
            viewHolder.btnPopup?.setOnClickListener(this)
            viewHolder.sequenceLayout?.tag = position
            viewHolder.numberTextView?.tag = position
            viewHolder.txtName?.tag = position
            viewHolder.txtRepeat?.tag = position
            viewHolder.btnPopup?.tag = position
            // Highlights the row whose position equals the activity's song-mode sequencer index.
            viewHolder.sequenceLayout?.isSelected = mActivity != null && position == mActivity!!.songModeSequencerSequenceIndex

            return view
        }

        override fun onClick(v: View) {
            // The tag is the row position set in getView, which is also the sequencer index.
            val intValue = v.tag as Int

            when (v.id) {
                R.id.sequenceLayout -> {
                    // Selecting a row starts the clock if its scheduler is stopped, so a tap both
                    // picks and plays the sequence.
                    BridgeProjectActivitySongMode.setSongModeSequencerSequenceIndex(mActivity, intValue)
                    if (!mActivity!!.mMidiClock.isSchedulerRunning()) {
                        mActivity?.startClock(true)
                    }
                    // Redraws the highlight for the newly selected row.
                    refreshSelectedSequenceIndex()
                }
                R.id.popup -> {
                    val activity = mActivity
                    val menu = PopupMenu(activity!!, v)
                    menu.menuInflater.inflate(R.menu.sequencer_sequence, menu.menu)
                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            menu.dismiss()

                            when (item.itemId) {
                                R.id.settings -> {
                                    FragmentUtils.showSequencerSequenceFragment(mActivity, intValue)
                                }
                                R.id.delete -> {
                                    if (mActivity != null) {
                                        // Deletes by row position, which equals the sequencer
                                        // index because rows are built in sequencer order.
                                        mActivity?.mProject?.sequencer?.deleteSequence(intValue)
                                    }
                                    refreshList()
                                }
                            }
                            return true
                        }
                    })
                    menu.show()
                }
            }
        }

        private inner class ViewHolder {
            /**
             * Child views found once per inflated row; each can be null if the layout lacks that
             * id.
             */
            var numberTextView: TextView? = null
            var txtName: TextView? = null
            var txtRepeat: TextView? = null
            var btnPopup: ImageButton? = null
            var sequenceLayout: ViewGroup? = null
        }
    }

    /**
     * value is the zero-based repeat counter and total is the sequence's repeat; one is added to
     * value before formatting.
     */
    fun refreshRepeatLayout(value: Int, total: Int) {
        mMenuItemRepeatTextView?.text = mActivity?.getString(R.string.repeat_slash_separator,
            (value + 1), total)
    }


    /**
     * One list row: id is the project sequence id or -1, index is the sequencer position, repeat
     * is the entry's repeat count.
     */
    inner class DataSequence (internal var id : Int,
                              internal var index: Int,
                              internal var name: String?,
                              internal var repeat : Int) {

        /**
         * A null name shows as an empty string in the row.
         */
        fun getName(): String {
            return name ?: ""
        }
    }

    companion object {

        /**
         * Tag string for this fragment.
         */
        const val TAG = "sequencer_fragment"

        /**
         * Creates the fragment with an empty arguments bundle; no parameters are passed in.
         */
        fun newInstance(): SequencerFragment {
            val fragment = SequencerFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
