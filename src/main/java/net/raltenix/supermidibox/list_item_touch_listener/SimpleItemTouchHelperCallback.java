/*
 * Configures ItemTouchHelper so that rows move by long-press drag while touch swipes stay off.
 * Each accepted move, swipe and selection change is relayed to an ItemTouchHelperAdapter. While a
 * gesture runs, it dims the moving row and highlights holders that implement
 * ItemTouchHelperViewHolder. clearView restores full opacity and the normal background once the
 * row settles.
 */
package net.raltenix.supermidibox.list_item_touch_listener;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Organize the move and swipe action of an item on the RecyclerView
 */

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Opacity of a row at rest, restored by clearView.
     */
    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grid rows can be dragged in four directions with no swipe. Other layouts drag only up
        // and down.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, 0);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | 0;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Moves between different view types are refused, and the dragged row stays put.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Adapter positions are forwarded so the adapter swaps its own entries. Returning true
        // tells the helper that the move happened.
        mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float newAlpha, float newY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = ALPHA_FULL - Math.abs(newAlpha) / (float) viewHolder.itemView.getWidth();
            // With a row width of 400 and newAlpha of 100 or -100, alpha is 1 - 100/400 = 0.75.
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(newAlpha);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {

            // A dragged row is drawn at 0.75 opacity while its vertical offset is non-zero, and at
            // full opacity at its origin.
            final float alpha = (newY != 0) ? ALPHA_FULL-0.25f : ALPHA_FULL;

            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(newAlpha);
            viewHolder.itemView.setTranslationY(newY);
        } else {
            viewHolder.itemView.setAlpha(ALPHA_FULL);

            // Other states reset opacity and use the helper's default drawing.
            super.onChildDraw(canvas, recyclerView, viewHolder, newAlpha, newY, actionState, isCurrentlyActive);

        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The row is highlighted only when a drag or swipe starts; clearView removes the
        // highlight.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        // Forwarded for every state, so the adapter's listener learns when a gesture starts.
        mAdapter.onSelectedChanged(viewHolder, actionState);

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        viewHolder.itemView.setAlpha(SimpleItemTouchHelperCallback.ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
        // The drag has settled. The adapter drops the helper's idle call (its holder is null), so it is
        // made here with this holder.
        mAdapter.onSelectedChanged(viewHolder, ItemTouchHelper.ACTION_STATE_IDLE);
    }
}
