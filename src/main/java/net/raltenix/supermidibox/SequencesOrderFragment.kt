/*
 * Lets the user reorder the project's sequences by dragging rows in a list. When the view is
 * created, it builds one label per project sequence, in index order. The labels go to a
 * RecyclerListAdapter that an ItemTouchHelper drives. Each move reported back through onItemMove
 * is passed to the project's moveSequence; the other drag callbacks do nothing here.
 */
package net.raltenix.supermidibox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.supermidibox.list_item_touch_listener.RecyclerListAdapter
import net.raltenix.supermidibox.list_item_touch_listener.RecyclerListListener
import net.raltenix.supermidibox.list_item_touch_listener.SimpleItemTouchHelperCallback

class SequencesOrderFragment : Fragment(), RecyclerListListener {
    /**
     * Set in onCreate by casting the host, so this fragment must be hosted by MainActivity.
     */
    private lateinit var mActivity: MainActivity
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
            setTitle(R.string.order_sequences)
            subtitle = ""
        }
        return inflater.inflate(R.layout.fragment_sequences_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Label i uses the number i + 1, its position in the project list when the view is built;
        // for example, the sequence at index 2 is labelled with 3. An index with no sequence still
        // gets a placeholder, so list positions keep matching project indices.
        val items = mutableListOf<String>()
        (0..<mActivity.mProject.sequencesCount).forEach { i ->
            mActivity.mProject.getSequence(i)?.also { sequence ->
                items.add(sequence.getDisplayName(getString(R.string.sequence_with_number, (i + 1))))
            } ?: run {
                items.add("...")
            }
        }

        val adapter = RecyclerListAdapter(
            items,
            R.layout.fragment_sequences_order_item,
            false,
            this
        )

        requireView().findViewById<RecyclerView>(R.id.sequencesRecyclerView).apply {
            addItemDecoration(DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL))
            setHasFixedSize(true)
            this.adapter = adapter
            layoutManager = LinearLayoutManager(activity)
        }

        val callback = SimpleItemTouchHelperCallback(adapter)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper!!.attachToRecyclerView(requireView().findViewById(R.id.sequencesRecyclerView))
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        // Requires onViewCreated to have run, since mItemTouchHelper is null before that.
        mItemTouchHelper!!.startDrag(viewHolder)
    }

    override fun onStopDrag(viewHolder: RecyclerView.ViewHolder) {

    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder, actionState: Int) {
    }

    override fun onCancelDrag(viewHolder: RecyclerView.ViewHolder) {

    }

    override fun onItemDismiss(position: Int) {
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Adapter positions map straight onto project indices, because the items were built one
        // per index in the same order.
        mActivity.mProject.moveSequence(fromPosition, toPosition)
    }

    companion object {
        const val TAG = "sequences_order_fragment"

        fun newInstance() = SequencesOrderFragment().apply {
            arguments = Bundle()
        }
    }
}
