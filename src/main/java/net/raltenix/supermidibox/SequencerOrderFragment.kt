/*
 * Lets the user reorder the sequencer's slots by dragging rows in a list. When the view is
 * created, it builds one label per slot, named after the project sequence that the slot's id
 * points to. The labels go to a RecyclerListAdapter that an ItemTouchHelper drives. Moves come
 * back through onItemMove and are passed to the sequencer's moveSequence. When a drag settles, the
 * position numbers of the visible rows are rewritten.
 */
package net.raltenix.supermidibox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.supermidibox.list_item_touch_listener.RecyclerListAdapter
import net.raltenix.supermidibox.list_item_touch_listener.RecyclerListListener
import net.raltenix.supermidibox.list_item_touch_listener.SimpleItemTouchHelperCallback

class SequencerOrderFragment : Fragment(), RecyclerListListener {
    /**
     * Set in onCreate by casting the host, so this fragment must be hosted by MainActivity;
     * onCreateView and onViewCreated read it afterwards.
     */
    private lateinit var mActivity: MainActivity
    /**
     * Stays null until onViewCreated builds it, so the !! in onStartDrag needs the view to exist
     * first.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mActivity.supportActionBar?.apply {
            setTitle(R.string.song_mode)
            setSubtitle(R.string.order_sequences)
        }
        return inflater.inflate(R.layout.fragment_sequencer_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // One label per slot in slot order, so list position i is sequencer index i. The number
        // shown comes from the sequence's place in the project, not from the slot: a slot pointing
        // at the project's sequence at index 2 is labelled with 3 wherever the slot sits.
        val items = mutableListOf<String>()
        (0..<mActivity.mProject.sequencer.sequencesCount).forEach { i ->
            mActivity.mProject.sequencer.getSequence(i)?.also { sequencerSequence ->
                mActivity.mProject.getSequenceById(sequencerSequence.sequenceId)?.also { sequence ->
                    items.add(
                        sequence.getDisplayName(
                            getString(
                                R.string.sequence_with_number,
                                mActivity.mProject.getSequenceIndex(sequencerSequence.sequenceId) + 1
                            )
                        )
                    )
                } ?: items.add("...")
            } ?: run {
                // An empty slot still gets a placeholder so the indices stay aligned, as does a
                // slot whose id matches no project sequence.
                items.add("...")
            }
        }

        val adapter = RecyclerListAdapter(
            items,
            R.layout.fragment_sequences_order_item,
            true,
            this
        )

        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).apply {
            addItemDecoration(DividerItemDecoration(mActivity,DividerItemDecoration.VERTICAL))
            setHasFixedSize(true)
            this.adapter = adapter
            layoutManager = LinearLayoutManager(activity)
        }

        val callback = SimpleItemTouchHelperCallback(adapter)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper!!.attachToRecyclerView(requireView().findViewById(R.id.sequencesRecyclerView))
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        mItemTouchHelper!!.startDrag(viewHolder)
    }

    override fun onStopDrag(viewHolder: RecyclerView.ViewHolder) {

    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder, actionState: Int) {
        // On release the rows are renumbered by their child index within the RecyclerView, so the
        // first row on screen shows 1 and the second shows 2; the label text itself is not
        // rebuilt.
        if(actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            // find the position text of each visible row and set the correct idx

            for (i in 0..<requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).childCount) {
                val view = requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).getChildAt(i)
                view.findViewById<TextView>(R.id.position).text = (i + 1).toString()
            }
        }
    }

    override fun onCancelDrag(viewHolder: RecyclerView.ViewHolder) {

    }

    override fun onItemDismiss(position: Int) {
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Adapter positions are used directly as sequencer slot indices, which works because the
        // items were built one per slot in the same order.
        mActivity.mProject.sequencer.moveSequence(fromPosition, toPosition)
    }

    companion object {
        const val TAG = "sequencer_order_fragment"

        fun newInstance() = SequencerOrderFragment().apply {
            arguments = Bundle()
        }
    }
}
