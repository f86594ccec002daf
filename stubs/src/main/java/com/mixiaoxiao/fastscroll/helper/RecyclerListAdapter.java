/*
 * Stand-in for com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter (a helper copied beside the
 * com.mixiaoxiao.fastscroll library, not served): a RecyclerView adapter over the caller's own
 * list. It installs a linear or grid layout manager, a divider and (with a Validator) drag and
 * swipe on the FastScrollRecyclerView, and hands binding, clicks, long clicks, moves and swipes to
 * the caller's Binder.
 */
package com.mixiaoxiao.fastscroll.helper;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class RecyclerListAdapter<T> extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder> {

    /** listType of the (listType, spanCount) constructor: a grid of spanCount columns. */
    private static final int LIST_TYPE_GRID = 0;
    /** listType of the (listType, spanCount) constructor: a vertical list. */
    private static final int LIST_TYPE_LINEAR = 1;

    /** The caller's own list: never copied, so the caller's changes and notify* calls show. */
    public ArrayList<T> mItems;
    public DividerItemDecoration mDividerItemDecoration;
    public LinearLayoutManager mLinearLayoutManager;
    public GridLayoutManager mGridLayoutManager;
    public FastScrollRecyclerView mView;
    /** Id of the child view in each row that starts a drag when touched; 0 for none. */
    public int handlerID;

    private int mItemLayout;
    private Binder mBinder;
    private ViewHolderListener mViewHolderListener;
    private ItemTouchHelper mItemTouchHelper;
    /** Set when a RecyclerListAdapter_SectionedGrid wraps this adapter (positions then differ). */
    RecyclerListAdapter_SectionedGrid mSectionWrapper;

    /** An inert adapter over an empty list. */
    public RecyclerListAdapter() {
        mItems = new ArrayList<>();
    }

    /** A vertical list. */
    public RecyclerListAdapter(Context c, FastScrollRecyclerView rv, int itemLayout, ArrayList<T> items, SimpleItemTouchHelperCallback.Validator v, Binder b) {
        setUp(c, rv, itemLayout, items, LIST_TYPE_LINEAR, 1, v, b, null);
    }

    /** A grid of gridColumns columns. */
    public RecyclerListAdapter(Context c, FastScrollRecyclerView rv, int itemLayout, ArrayList<T> items, int gridColumns, SimpleItemTouchHelperCallback.Validator v, Binder b) {
        setUp(c, rv, itemLayout, items, LIST_TYPE_GRID, gridColumns, v, b, null);
    }

    /** A vertical list whose rows the listener may create per view type. */
    public RecyclerListAdapter(Context c, FastScrollRecyclerView rv, int itemLayout, ArrayList<T> items, SimpleItemTouchHelperCallback.Validator v, Binder b, ViewHolderListener l) {
        setUp(c, rv, itemLayout, items, LIST_TYPE_LINEAR, 1, v, b, l);
    }

    /** listType 0: a grid of spanCount columns; 1: a vertical list. */
    public RecyclerListAdapter(Context c, FastScrollRecyclerView rv, int itemLayout, ArrayList<T> items, int listType, int spanCount, SimpleItemTouchHelperCallback.Validator v, Binder b) {
        setUp(c, rv, itemLayout, items, listType, spanCount, v, b, null);
    }

    private void setUp(Context c, FastScrollRecyclerView rv, int itemLayout, ArrayList<T> items, int listType, int spanCount,
                       SimpleItemTouchHelperCallback.Validator v, Binder b, ViewHolderListener l) {
        mItems = items;
        mItemLayout = itemLayout;
        mBinder = b;
        mViewHolderListener = l;
        mView = rv;

        if (listType == LIST_TYPE_GRID) {
            mGridLayoutManager = new GridLayoutManager(c, Math.max(1, spanCount));
        } else {
            mLinearLayoutManager = new LinearLayoutManager(c, LinearLayoutManager.VERTICAL, false);
        }
        mDividerItemDecoration = new DividerItemDecoration(c, DividerItemDecoration.VERTICAL);
        if (v != null) mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(this, v));

        if (rv == null) return;
        releaseFrom(rv.getAdapter(), rv);
        rv.setLayoutManager(mGridLayoutManager != null ? mGridLayoutManager : mLinearLayoutManager);
        rv.addItemDecoration(mDividerItemDecoration);
        if (mItemTouchHelper != null) mItemTouchHelper.attachToRecyclerView(rv);
        rv.setAdapter(this);
    }

    /** A new adapter on the same view replaces the divider and drag support of the one before. */
    private static void releaseFrom(RecyclerView.Adapter<?> previous, RecyclerView rv) {
        RecyclerListAdapter<?> old = null;
        if (previous instanceof RecyclerListAdapter) old = (RecyclerListAdapter<?>) previous;
        else if (previous instanceof RecyclerListAdapter_SectionedGrid)
            old = ((RecyclerListAdapter_SectionedGrid) previous).mBaseAdapter;
        if (old == null) return;
        if (old.mDividerItemDecoration != null) rv.removeItemDecoration(old.mDividerItemDecoration);
        if (old.mItemTouchHelper != null) old.mItemTouchHelper.attachToRecyclerView(null);
    }

    /** Clears target and fills it with the items of source; the caller notifies. */
    public void mergeLists(ArrayList<T> source, ArrayList<T> target) {
        if (target == null || source == target) return;
        target.clear();
        if (source != null) target.addAll(source);
    }

    /** The first visible position, or RecyclerView.NO_POSITION when nothing is shown. */
    public int findFirstVisibleItem() {
        if (mGridLayoutManager != null) return mGridLayoutManager.findFirstVisibleItemPosition();
        if (mLinearLayoutManager != null) return mLinearLayoutManager.findFirstVisibleItemPosition();
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemViewType(int position) {
        return mViewHolderListener != null ? mViewHolderListener.getItemViewType(position) : 0;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (mViewHolderListener != null) view = mViewHolderListener.onCreateViewHolder(parent, viewType);
        if (view == null) view = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
        ItemViewHolder holder = null;
        if (mViewHolderListener != null) holder = mViewHolderListener.onCreateItemHolder(this, view, viewType);
        if (holder == null) holder = new ItemViewHolder(view);

        final ItemViewHolder h = holder;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = itemPosition(h);
                if (position != RecyclerView.NO_POSITION && mBinder != null) mBinder.onClick(RecyclerListAdapter.this, v, position);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = itemPosition(h);
                return position != RecyclerView.NO_POSITION && mBinder != null && mBinder.onLongClick(RecyclerListAdapter.this, v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder h, int p) {
        if (handlerID != 0 && mItemTouchHelper != null) {
            View handle = h.itemView.findViewById(handlerID);
            if (handle != null) {
                handle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mItemTouchHelper != null)
                            mItemTouchHelper.startDrag(h);
                        return false;
                    }
                });
            }
        }
        if (mBinder != null) mBinder.onBindView(this, h, p);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /** The position of the holder's row in mItems, or RecyclerView.NO_POSITION. */
    int itemPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return position;
        if (mSectionWrapper != null) return mSectionWrapper.sectionedPositionToPosition(position);
        return position;
    }

    boolean isLongPressDragEnabled() {
        return handlerID == 0;
    }

    /** A drag from one row to another: the Binder decides; when it agrees the rows swap. */
    boolean onItemMove(int fromPosition, int toPosition) {
        if (mBinder == null || !mBinder.onItemMove(this, fromPosition, toPosition)) return false;
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /** A swipe: when the Binder agrees the row leaves the list, otherwise it slides back. */
    void onItemDismiss(int position) {
        if (mBinder != null && mBinder.onItemDismiss(this, position)) {
            mItems.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    public interface Binder {
        void onBindView(RecyclerListAdapter<?> adapter, ItemViewHolder holder, int position);

        void onClick(RecyclerListAdapter<?> adapter, View view, int position);

        boolean onLongClick(RecyclerListAdapter<?> adapter, View view, int position);

        boolean onItemMove(RecyclerListAdapter<?> adapter, int fromPosition, int toPosition);

        boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position);
    }

    public interface ViewHolderListener {
        int getItemViewType(int position);

        /** Returns the row view for viewType, or null to inflate the adapter's item layout. */
        View onCreateViewHolder(ViewGroup parent, int viewType);

        /** Returns the holder for view, or null for a plain ItemViewHolder. */
        ItemViewHolder onCreateItemHolder(RecyclerListAdapter<?> adapter, View view, int viewType);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mItemView;

        public ItemViewHolder(View v) {
            super(v);
            mItemView = v;
        }
    }
}
