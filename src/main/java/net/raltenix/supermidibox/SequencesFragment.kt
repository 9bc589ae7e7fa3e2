/*
 * Shows the project's sequences in a ListView and lets the user pick the current sequence, queue
 * the next one, toggle fills and run per-row actions from a popup. Building the view puts the
 * activity into sequences playing mode and turns recording off, then refreshSequences copies each
 * project sequence into a DataSequence and wraps the list in a SequenceAdapter. The fill state
 * lives in the activity: the floating button and the two action-view buttons in the options menu
 * only mirror it, through refreshPlayingFillInfo and refreshMenu, which must run after every fill
 * change. refreshSequenceInfo and notifyDataSetChanged need the adapter that refreshSequences
 * creates.
 */
package net.raltenix.supermidibox

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.BridgeProjectActivityEditPattern
import net.raltenix.supermidibox.utils.BridgeProjectActivityPlayingMode
import net.raltenix.supermidibox.utils.BridgeProjectActivityRecord
import net.raltenix.supermidibox.utils.BridgeProjectActivitySequenceMode
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class SequencesFragment : Fragment() {
    private var mRootView: ViewGroup? = null
    private var mSequencesListView: ListView? = null
    /**
     * List positions here are the adapter positions; refreshSequences replaces the whole list, so
     * DataSequence objects are not kept across rebuilds.
     */
    private var mSequencesListItems = ArrayList<DataSequence>()
    private var mSequenceAdapter: SequenceAdapter? = null
    private var mActivity: MainActivity? = null
    /**
     * Null until onCreateOptionsMenu runs, and refreshMenu does nothing while it is null.
     */
    internal var mMenu: Menu? = null
    private var mMenuFillBreak: MenuItem? = null
    private var mMenuFillEnd: MenuItem? = null
    /**
     * Buttons inside the action views of the two fill items; their clicks are routed to
     * onOptionsItemSelected so they share the menu's toggle path.
     */
    private var mMenuFillBreakButton: Button? = null
    private var mMenuFillEndButton: Button? = null
    /**
     * Its selected state reflects only the END fill mode, not BREAK.
     */
    private var mFillButton: FloatingActionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSequencesListItems = ArrayList()
        // The host must be a MainActivity, because this cast throws ClassCastException for any
        // other type and later code dereferences mActivity with !!.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each time the view is built, the activity is switched to sequences playing mode and
        // recording is set off before the list is filled.
        BridgeProjectActivityPlayingMode.setPlayingMode(mActivity, MainActivity.PLAYING_MODE_SEQUENCES)
        BridgeProjectActivityRecord.setRecord(mActivity, false, true)
        // Without this, onCreateOptionsMenu is not called and the fill items never appear.
        setHasOptionsMenu(true)
        mActivity?.supportActionBar?.let {
            it.setTitle(R.string.sequences)
            it.subtitle = ""
        }
        mRootView = inflater.inflate(R.layout.fragment_sequences, container, false) as ViewGroup
        mSequencesListView = mRootView!!.findViewById(R.id.listView)
        // This must follow inflation, since refreshSequences returns without doing anything while
        // mRootView is null.
        refreshSequences()
        mRootView!!.findViewById<View>(R.id.addSequenceButton).setOnClickListener {
            // The add button passes -1, while the popup's settings action passes a real sequence
            // index.
            FragmentUtils.showSequenceDialogFragment(mActivity, -1)
        }

        // floating buttons
        mFillButton = mRootView!!.findViewById(R.id.fillButton)
        mFillButton!!.isSelected = mActivity!!.getPlayingFillType() == Project.FILL_MODE_END
        mFillButton!!.setOnClickListener {
            // The toggle sends END to NONE and any other state to END, so with BREAK active a tap
            // switches straight to END.
            BridgeProjectActivityPlayingMode.setPlayingFillType(mActivity, if (mActivity!!.getPlayingFillType() == Project.FILL_MODE_END) Project.FILL_MODE_NONE else Project.FILL_MODE_END)
            refreshPlayingFillInfo()
        }
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // The two layout calls run on every start, so returning from another screen restores this
        // layout.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        MainActivityLayoutUtils.showTransportControl(mActivity, true, true)
    }

    override fun onStop() {
        super.onStop()
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sequences, menu)
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu
        mMenuFillBreak = mMenu!!.findItem(R.id.action_fill_break)
        // The menu XML is expected to give each fill item an action view containing
        // R.id.action_item_button, which shows the item title as its text.
        mMenuFillBreakButton = mMenuFillBreak!!.actionView.findViewById(R.id.action_item_button)
        if (mMenuFillBreakButton != null) {
            mMenuFillBreakButton!!.text = mMenuFillBreak!!.title
            mMenuFillBreakButton!!.setOnClickListener { onOptionsItemSelected(mMenuFillBreak!!) }
        }
        mMenuFillEnd = mMenu!!.findItem(R.id.action_fill_end)
        mMenuFillEndButton = mMenuFillEnd!!.actionView.findViewById(R.id.action_item_button)
        if (mMenuFillEndButton != null) {
            mMenuFillEndButton!!.text = mMenuFillEnd!!.title
            mMenuFillEndButton!!.setOnClickListener { onOptionsItemSelected(mMenuFillEnd!!) }
        }
        // This sets the buttons' initial selected state from the activity's current fill type.
        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The two fill items toggle separately: choosing BREAK while END is active gives BREAK,
        // and choosing BREAK again gives NONE.
        if (id == R.id.action_fill_end) {
            BridgeProjectActivityPlayingMode.setPlayingFillType(mActivity, if (mActivity!!.getPlayingFillType() == Project.FILL_MODE_END) Project.FILL_MODE_NONE else Project.FILL_MODE_END)
            refreshPlayingFillInfo()
            refreshMenu()
        } else if (id == R.id.action_fill_break) {
            BridgeProjectActivityPlayingMode.setPlayingFillType(mActivity, if (mActivity!!.getPlayingFillType() == Project.FILL_MODE_BREAK) Project.FILL_MODE_NONE else Project.FILL_MODE_BREAK)
            refreshPlayingFillInfo()
            refreshMenu()
        } else if (id == R.id.action_reorder) {
            FragmentUtils.showSequencesOrderFragment(mActivity!!)
        } else if (id == R.id.action_sequences_simple) {
            FragmentUtils.showSequencesSimpleFragment(mActivity!!)
        }
        // Every branch falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The method walks project indices 0 to sequencesCount-1 and skips null sequences, so the list
     * position can trail the project index. For example, with 3 sequences and index 1 null,
     * project sequences 0 and 2 get list positions 0 and 1.
     */
    fun refreshSequences() {
        if (mRootView != null) {
            mSequencesListItems = ArrayList()
            val project = mActivity!!.mProject
            val sequencesCount = project.sequencesCount
            var sequenceIndex: Int
            var index = 0
            sequenceIndex = 0
            while (sequenceIndex < sequencesCount) {
                val sequence = mActivity!!.mProject.getSequence(sequenceIndex)
                if (sequence != null) {
                    val id = sequence.id
                    // This provisional name is replaced straight away by refreshDataSequenceInfo.
                    val name = String.format(getString(R.string.channel_with_number), sequenceIndex + 1)
                    val numerator = sequence.timeSignatureNumerator
                    val denominator = sequence.timeSignatureDenominator
                    val numberOfBars = sequence.numberOfBars
                    val dataSequence = DataSequence(index, id, name, numerator, denominator, numberOfBars)
                    refreshDataSequenceInfo(dataSequence)
                    mSequencesListItems.add(dataSequence)
                    index++
                }
                sequenceIndex++
            }
            // A new adapter is created and attached on every rebuild instead of notifying the old
            // one.
            mSequenceAdapter = SequenceAdapter(mActivity!!, R.layout.fragment_sequences_sequence, mSequencesListItems)
            mSequencesListView!!.adapter = mSequenceAdapter
        }
    }

    /**
     * The argument is used as a position in mSequencesListItems; out-of-range values are only
     * logged.
     */
    fun refreshSequenceInfo(sequenceIndex: Int) {
        if (sequenceIndex >= 0 && sequenceIndex < mSequencesListItems.size) {
            val dataSequence = mSequencesListItems[sequenceIndex]
            refreshDataSequenceInfo(dataSequence)
            mSequenceAdapter!!.notifyDataSetChanged()
        } else {
            Log.d("LYDE", "LYDE SequencesFragment::refreshSequenceInfo in valid sequenceIndex: $sequenceIndex")
        }
    }

    fun notifyDataSetChanged() {
        // This requires refreshSequences to have created the adapter already.
        mSequenceAdapter!!.notifyDataSetChanged()
    }

    private fun refreshDataSequenceInfo(dataSequence: DataSequence) {
        // The lookup uses the stored id rather than the position, so the row follows the same
        // sequence even when project indices shift. If no sequence has that id, the fields stay as
        // they were.
        val sequence = mActivity!!.mProject.getSequenceById(dataSequence.id)
        sequence?.let {
            // A null or empty project name falls back to a numbered label built from list position
            // + 1. In the earlier example, project sequence 2 at list position 1 is labelled with
            // number 2.
            dataSequence.name = if (it.name != null && it.name.isNotEmpty()) "" + it.name else "" + getString(R.string.sequence_with_number, dataSequence.index + 1)
            dataSequence.numberOfBars = it.numberOfBars
            dataSequence.numerator = it.timeSignatureNumerator
            dataSequence.denominator = it.timeSignatureDenominator
        }
    }

    fun refreshPlayingFillInfo() {
        if (mFillButton != null) {
            mFillButton!!.isSelected = mActivity!!.getPlayingFillType() == Project.FILL_MODE_END
        }
        refreshMenu()
    }

    @SuppressLint("RestrictedApi")
    internal fun refreshMenu() {
        // The fill and simple items are forced visible on every call, and each fill button is
        // selected only while its own fill type is active.
        if (mMenu != null) {
            val itemFillBreak = mMenu!!.findItem(R.id.action_fill_break)
            val itemFillEnd = mMenu!!.findItem(R.id.action_fill_end)
            val itemReorder = mMenu!!.findItem(R.id.action_reorder)
            val itemSimple = mMenu!!.findItem(R.id.action_sequences_simple)
            if (itemFillBreak != null) {
                itemFillBreak.isVisible = true
                mMenuFillBreakButton!!.isSelected = mActivity!!.getPlayingFillType() == Project.FILL_MODE_BREAK
            }
            if (itemFillEnd != null) {
                itemFillEnd.isVisible = true
                mMenuFillEndButton!!.isSelected = mActivity!!.getPlayingFillType() == Project.FILL_MODE_END
            }
            if (itemReorder != null) {
                itemReorder.title = getString(R.string.reorder)
            }
            if (itemSimple != null) {
                itemSimple.isVisible = true
            }
        }
    }

    /**
     * As an inner class the adapter can read mActivity. It also serves as the single click
     * listener for every row, finding the row through the position stored in each view's tag.
     */
    inner class SequenceAdapter(mContext: Context, resource: Int, data: ArrayList<DataSequence>) : ArrayAdapter<DataSequence?>(mContext, resource, data), View.OnClickListener {
        /**
         * The holder caches each row's child views and is stored in the row's tag, so findViewById
         * runs only when a row is first inflated.
         */
        inner class ViewHolder {
            internal var viewSequence: View? = null
            internal var viewDragHandle: View? = null
            internal var txtName: TextView? = null
            internal var txtTimeSignature: TextView? = null
            internal var txtNumberOfBars: TextView? = null
            internal var btnNext: ImageButton? = null
            internal var btnPopup: ImageButton? = null
        }

        @SuppressLint("ClickableViewAccessibility", "RestrictedApi", "UseCompatLoadingForDrawables")
        override fun getView(position: Int, convertViewTmp: View?, parent: ViewGroup): View {
            val dataSequence = getItem(position)
            val viewHolder: ViewHolder
            val convertView: View
            if (convertViewTmp == null) {
                viewHolder = ViewHolder()
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_sequences_sequence, parent, false)
                viewHolder.viewSequence = convertView.findViewById(R.id.sequenceLayout)
                viewHolder.viewDragHandle = convertView.findViewById(R.id.drag_handle)
                viewHolder.txtName = convertView.findViewById(R.id.nameTextView)
                viewHolder.txtTimeSignature = convertView.findViewById(R.id.timeSignatureTextView)
                viewHolder.txtNumberOfBars = convertView.findViewById(R.id.numberOfBarsTextView)
                viewHolder.btnNext = convertView.findViewById(R.id.nextImageButton)
                viewHolder.btnPopup = convertView.findViewById(R.id.popupImageButton)
                convertView.tag = viewHolder
            } else {
                convertView = convertViewTmp
                viewHolder = convertView.tag as ViewHolder
            }
            dataSequence?.let {
                // Visibility and text are set on every bind because recycled rows may still hold
                // another row's state.
                viewHolder.viewDragHandle!!.visibility = View.GONE
                viewHolder.btnNext!!.visibility = View.VISIBLE
                viewHolder.txtTimeSignature!!.visibility = View.VISIBLE
                viewHolder.txtNumberOfBars!!.visibility = View.VISIBLE
                viewHolder.btnPopup!!.visibility = View.VISIBLE
                viewHolder.txtName!!.text = it.name
                viewHolder.txtTimeSignature!!.text = getString(R.string.time_signature_with_separator, it.numerator, it.denominator)
                viewHolder.txtNumberOfBars!!.text = getString(R.string.number_of_bars_short, it.numberOfBars)
                viewHolder.txtName!!.setOnClickListener(this)
                viewHolder.btnNext!!.setOnClickListener(this)
                viewHolder.btnPopup!!.setOnClickListener(this)
                viewHolder.viewSequence!!.tag = position
                viewHolder.txtName!!.tag = position
                viewHolder.txtTimeSignature!!.tag = position
                viewHolder.btnNext!!.tag = position
                viewHolder.btnPopup!!.tag = position
                // The row shows as selected when its position equals the activity's playing
                // sequence index.
                viewHolder.viewSequence!!.isSelected = position == mActivity!!.playingSequenceIndex
                val typedValue = TypedValue()
                // The queued next sequence gets an animated waiting icon and a primary-coloured
                // background. Every other row gets the static fast-forward icon and the
                // high-emphasis theme attribute.
                if (position == mActivity!!.getSequencesModeNextSequenceIndex()) {
                    val animationDrawable = ContextCompat.getDrawable(mActivity!!, R.drawable.next_sequence_waiting) as AnimationDrawable?
                    viewHolder.btnNext!!.setImageDrawable(animationDrawable)
                    animationDrawable?.start()
                    mActivity!!.theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)
                } else {
                    mActivity!!.theme.resolveAttribute(R.attr.appThemeOnWindowBackgroundColorHighEmphasis, typedValue, true)
                    viewHolder.btnNext!!.setImageResource(R.drawable.icon_fast_forward_ffffff)
                }
                // A nonzero resourceId means the attribute refers to a resource, which is then set
                // as the background.
                if (typedValue.resourceId != 0) {
                    viewHolder.btnNext!!.setBackgroundResource(typedValue.resourceId)
                } else {
                    // the attribute resolved to a plain colour value
                    viewHolder.btnNext!!.setColorFilter(typedValue.data)
                }
                // The next button's selected state tracks the queued sequence, matching the icon
                // chosen above.
                viewHolder.btnNext!!.isSelected = position == mActivity!!.getSequencesModeNextSequenceIndex()
            }
            return convertView
        }

        override fun onClick(v: View) {
            // Clicks that arrive after the fragment has left its activity are ignored.
            if (activity == null) {
                return
            }
            val position = v.tag as Int
            val dataSequence = getItem(position)
            dataSequence?.let { dataSequence ->
                val id = dataSequence.id
                // The row's id is converted back to the sequence's current project index, and
                // every action below uses that index.
                val sequenceIndex: Int = mActivity!!.mProject.getSequenceIndex(id)
                when (v.id) {
                    // Tapping the name or row sets the current sequence in sequences mode, while
                    // the next button only queues one.
                    R.id.nameTextView, R.id.sequenceLayout -> {
                        BridgeProjectActivitySequenceMode.setSequencesModeSequenceIndex(mActivity, sequenceIndex)
                    }

                    R.id.nextImageButton -> {
                        BridgeProjectActivitySequenceMode.setSequencesModeNextSequenceIndex(mActivity, sequenceIndex)
                    }

                    R.id.popupImageButton -> {
                        // The popup is anchored to the clicked popup button.
                        val popup = PopupMenu(mActivity!!, v)
                        val inflater = popup.menuInflater
                        inflater.inflate(R.menu.sequence, popup.menu)
                        popup.setOnMenuItemClickListener { menuItem ->
                            popup.dismiss()
                            when (menuItem.itemId) {
                                R.id.delete -> {
                                    // A delete is silently ignored when only one sequence is left,
                                    // so the project never ends up empty. The list is rebuilt
                                    // after a successful delete.
                                    if (mActivity!!.mProject.getSequencesCount() > 1) {
                                        BridgeProjectActivity.deleteSequence(mActivity, sequenceIndex)
                                        refreshSequences()
                                    }
                                }

                                R.id.duplicate -> {
                                    // The dialog copies the edit sequence, so this row's sequence becomes the edit sequence first.
                                    BridgeProjectActivityEditPattern.setEditSequenceIndex(mActivity, sequenceIndex, true, false)
                                    FragmentUtils.showDuplicateDialogFragment(mActivity)
                                }

                                R.id.edit_mode -> {
                                    // The row's sequence becomes the edit sequence before the pads
                                    // screen opens, so that screen edits this sequence.
                                    BridgeProjectActivityEditPattern.setEditSequenceIndex(mActivity, sequenceIndex, true, false)
                                    FragmentUtils.showPadsFragment(mActivity!!)
                                }

                                R.id.settings -> {
                                    FragmentUtils.showSequenceDialogFragment(mActivity, sequenceIndex)
                                }
                            }
                            // Returning true marks the popup click as handled.
                            true
                        }
                        popup.show()
                    }
                }
            }
        }
    }

    /**
     * A mutable display snapshot of one sequence: index is its list position and id is the key
     * used to read it back from the project.
     */
    class DataSequence(
        var index: Int,
        val id: Int,
        name: String,
        var numerator: Int,
        var denominator: Int,
        var numberOfBars: Int
    ) {
        /**
         * The getter never returns null and gives "" when the backing field has been set to null.
         */
        var name: String? = name
            get() = field ?: ""
    }

    companion object {
        /**
         * Other code can read this tag but cannot reassign it.
         */
        var TAG = "sequences_fragment"
            private set

        /**
         * The fragment gets an empty arguments bundle; nothing here reads it.
         */
        fun newInstance(): SequencesFragment {
            val fragment = SequencesFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
