/*
 * Stand-in for com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter_SectionedGrid (a helper copied
 * beside the com.mixiaoxiao.fastscroll library, not served): wraps a RecyclerListAdapter and puts
 * a full-width header row (inflated from sectionLayout, bound by the SectionBinder) before the
 * first item of each Section. It installs itself on the view in place of the wrapped adapter.
 */
package com.mixiaoxiao.fastscroll.helper;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RecyclerListAdapter_SectionedGrid extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** View type of the header rows; the wrapped adapter's own types pass through unchanged. */
    private static final int SECTION_TYPE = Integer.MIN_VALUE + 7;

    /** The sections in order of their first position; the SectionBinder gets indexes into it. */
    public final List<Section> mSections = new ArrayList<>();

    final RecyclerListAdapter<?> mBaseAdapter;
    private final int mSectionLayout;
    private final SectionBinder mSectionBinder;

    public RecyclerListAdapter_SectionedGrid(Context c, int sectionLayout, FastScrollRecyclerView rv, RecyclerListAdapter<?> base, SectionBinder b) {
        mSectionLayout = sectionLayout;
        mBaseAdapter = base;
        mSectionBinder = b;
        base.mSectionWrapper = this;

        base.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });

        if (rv != null) {
            final RecyclerView.LayoutManager lm = rv.getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                ((GridLayoutManager) lm).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return isSectionHeaderPosition(position) ? ((GridLayoutManager) lm).getSpanCount() : 1;
                    }
                });
            }
            rv.setAdapter(this);
        }
    }

    /** Replaces the sections. Each section's header goes before the item at its firstPosition. */
    public void setSections(Section[] sections) {
        mSections.clear();
        if (sections != null) {
            Section[] sorted = sections.clone();
            Arrays.sort(sorted, new Comparator<Section>() {
                @Override
                public int compare(Section a, Section b) {
                    return Integer.compare(a.firstPosition, b.firstPosition);
                }
            });
            int offset = 0;
            for (Section section : sorted) {
                section.sectionedPosition = section.firstPosition + offset;
                mSections.add(section);
                offset++;
            }
        }
        notifyDataSetChanged();
    }

    /** Index into mSections of the header at position, or -1 when position is an item. */
    private int sectionIndexAt(int sectionedPosition) {
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.get(i).sectionedPosition == sectionedPosition) return i;
        }
        return -1;
    }

    public boolean isSectionHeaderPosition(int position) {
        return sectionIndexAt(position) >= 0;
    }

    /** The wrapped adapter's position for a position in this adapter; NO_POSITION for a header. */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) return RecyclerView.NO_POSITION;
        int offset = 0;
        for (Section section : mSections) {
            if (section.sectionedPosition > sectionedPosition) break;
            offset--;
        }
        return sectionedPosition + offset;
    }

    /** The position in this adapter of the wrapped adapter's position. */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (Section section : mSections) {
            if (section.firstPosition > position) break;
            offset++;
        }
        return position + offset;
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) return SECTION_TYPE;
        return mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
        if (t == SECTION_TYPE) {
            View view = LayoutInflater.from(p.getContext()).inflate(mSectionLayout, p, false);
            return new SectionViewHolder(view);
        }
        return mBaseAdapter.onCreateViewHolder(p, t);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {
        int sectionIndex = sectionIndexAt(p);
        if (sectionIndex >= 0) {
            if (mSectionBinder != null) mSectionBinder.onBindView(this, (SectionViewHolder) h, sectionIndex);
        } else {
            mBaseAdapter.onBindViewHolder((RecyclerListAdapter.ItemViewHolder) h, sectionedPositionToPosition(p));
        }
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount() + mSections.size();
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final View mItemView;

        public SectionViewHolder(View v) {
            super(v);
            mItemView = v;
        }
    }

    public interface SectionBinder {
        void onBindView(RecyclerListAdapter_SectionedGrid adapter, SectionViewHolder holder, int sectionIndex);
    }
}
