/*
 * Receives the adapter's drag-handle touches and its item move, dismiss and selection events, so
 * the owner can mirror list changes in its own data.
 */
package net.raltenix.supermidibox.list_item_touch_listener;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerListListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
    void onStopDrag(RecyclerView.ViewHolder viewHolder);
    void onCancelDrag(RecyclerView.ViewHolder viewHolder);

    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);

    void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);
}
