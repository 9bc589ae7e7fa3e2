package net.raltenix.supermidibox.list_item_touch_listener;

/**
 * Interface to notify an item ViewHolder  of relevant callbacks from the helper ItemTouchHelper
 */
public interface ItemTouchHelperViewHolder {
    /**
     * Called when a drag or swipe starts on this item; onItemClear undoes it when the interaction
     * ends.
     */
    void onItemSelected();
    void onItemClear();
}
