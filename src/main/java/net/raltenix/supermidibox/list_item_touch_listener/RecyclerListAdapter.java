/*
 * Shows a list of strings in a RecyclerView and turns drag gestures into list changes. Touches on
 * a row's handle report drag start, stop or cancel to the RecyclerListListener. Moves, dismissals
 * and selection changes arrive from SimpleItemTouchHelperCallback. Each one is passed to the
 * listener before the local list changes and the RecyclerView is notified, so the listener sees
 * positions from before the change.
 */
package net.raltenix.supermidibox.list_item_touch_listener;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.raltenix.supermidibox.R;

public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Layout inflated for each row; it must contain views with the ids position, text and handle,
     * which ItemViewHolder looks up.
     */
    private final int mItemResource;
    private final RecyclerListListener mListener;
    /**
     * Own copy of the items, filled in the constructor, so moves and removals here leave the
     * caller's list object unchanged.
     */
    private final List<String> mItems = new ArrayList<>();
    private final boolean mShowItemPosition;

    public RecyclerListAdapter(List<String> items, int itemResource, boolean showItemPosition, RecyclerListListener listener) {
        mListener = listener;
        mItems.addAll(items);
        mItemResource = itemResource;
        mShowItemPosition = showItemPosition;
    }

    @Override
    public RecyclerListAdapter.ItemViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemResource, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.textView.setText(mItems.get(position));
        // Row numbers are shown one-based: the item at position 0 displays 1.
        holder.positionView.setText(String.valueOf(position + 1));
        holder.positionView.setVisibility(mShowItemPosition ? View.VISIBLE : View.GONE);
        // DOWN and CANCEL are consumed. UP is reported to the listener but returns false, so the
        // event is not consumed.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mListener.onStartDrag(holder);
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    mListener.onCancelDrag(holder);
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mListener.onStopDrag(holder);
                }
                else
                    Log.d("Volcano", "Volcano RecyclerListAdapter::onBindViewHolder event.getAction(): " + event.getAction());
                return false;
            }
        });
    }

    @Override
    public void onItemDismiss(int position) {
        // The listener is called before the removal, so the position still refers to the removed
        // item.
        mListener.onItemDismiss(position);
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Null holders are not forwarded, so the listener always receives a holder.
        if (viewHolder != null)
            mListener.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        mListener.onItemMove(fromPosition, toPosition);
        // Only the two entries trade places: moving 0 to 2 in [A, B, C] gives [C, B, A].
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The touch callback paints this row light gray while it is selected and resets the background
     * to colour 0, which is transparent, when the gesture ends.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        final TextView positionView;
        final TextView textView;
        final ImageView handleView;
        ItemViewHolder(View itemView) {
            super(itemView);

            this.positionView = itemView.findViewById(R.id.position);
            this.textView = itemView.findViewById(R.id.text);
            this.handleView = itemView.findViewById(R.id.handle);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }
    }
}
