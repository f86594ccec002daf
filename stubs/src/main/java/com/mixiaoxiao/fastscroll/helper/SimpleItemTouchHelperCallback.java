/*
 * Stand-in for com.mixiaoxiao.fastscroll.helper.SimpleItemTouchHelperCallback (a helper copied
 * beside the com.mixiaoxiao.fastscroll library, not served): the ItemTouchHelper callback of a
 * RecyclerListAdapter. The caller's Validator decides per row whether it may be dragged or swiped;
 * drags go to the adapter's Binder.onItemMove and swipes to Binder.onItemDismiss.
 */
package com.mixiaoxiao.fastscroll.helper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public interface Validator {
        boolean isMovable(int position);

        boolean isSwipable(int position);
    }

    private final RecyclerListAdapter<?> mAdapter;
    private final Validator mValidator;

    SimpleItemTouchHelperCallback(RecyclerListAdapter<?> adapter, Validator validator) {
        mAdapter = adapter;
        mValidator = validator;
    }

    /** Rows are dragged by a long press unless the adapter names a drag handle (handlerID). */
    @Override
    public boolean isLongPressDragEnabled() {
        return mAdapter.isLongPressDragEnabled();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = mAdapter.itemPosition(viewHolder);
        if (position == RecyclerView.NO_POSITION || position >= mAdapter.getItemCount()) return 0;
        boolean grid = recyclerView.getLayoutManager() instanceof GridLayoutManager;
        int dragFlags = 0;
        if (mValidator.isMovable(position)) {
            dragFlags = grid ? ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                    : ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        int swipeFlags = (!grid && mValidator.isSwipable(position)) ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (source.getItemViewType() != target.getItemViewType()) return false;
        int from = mAdapter.itemPosition(source);
        int to = mAdapter.itemPosition(target);
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false;
        return mAdapter.onItemMove(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = mAdapter.itemPosition(viewHolder);
        if (position != RecyclerView.NO_POSITION) mAdapter.onItemDismiss(position);
    }
}
