/*
 * Callbacks through which a drag helper tells a list adapter that rows moved, were dismissed or
 * changed selection state.
 */
package net.raltenix.supermidibox.list_item_touch_listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Interface to use the callback of ItemTouchHelper.Callback
 */
public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);

    void onItemDismiss(int position);

}
