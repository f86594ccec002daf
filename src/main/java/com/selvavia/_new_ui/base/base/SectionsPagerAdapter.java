/*
 * Feeds a ViewPager with fragments supplied by a PageCall and keeps a position-indexed cache of
 * the fragments actually in use. getItem asks PageCall to build a page, and instantiateItem
 * overwrites the cache with whatever the FragmentManager returns, which may be a restored fragment
 * rather than a new one. getLocalItem lets callers reach a live page through PageCall's own
 * position mapping.
 */
package main.java.com.selvavia._new_ui.base.base;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

	public final Context mContext;
	private final PageCall mPageCall;
	private SparseArray<FragmentEx> alLocalFragments;

	public SectionsPagerAdapter(Context context, FragmentManager fm, PageCall pageCall) {
		super(fm);
		mContext = context;
		mPageCall = pageCall;
		// Initial capacity comes from the page count, or 1 without a PageCall. Every other method
		// calls mPageCall, so it must be non-null before the pager uses this adapter.
		alLocalFragments = new SparseArray<>(mPageCall != null ? mPageCall.getCount() : 1);
	}

	@Override
	public FragmentEx getItem(int position) {
		alLocalFragments.put(position, mPageCall.getItem(position));
		return alLocalFragments.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		if (item instanceof FragmentEx) {
			alLocalFragments.put(position, (FragmentEx) item);
		}
		return item;
	}

	public FragmentEx getLocalItem(int position) {
		// The caller's position is first translated by PageCall.getPosition. The result is null
		// until that page has been instantiated.
		return alLocalFragments.get(mPageCall.getPosition(position));
	}

	@Override
	public int getCount() {
		return mPageCall.getCount();
	}


	@Override
	public CharSequence getPageTitle(int position) {
		return mPageCall.getPageTitle(position);
	}

	public interface PageCall {
		FragmentEx getItem(int position);

		String getPageTitle(int position);

		int getCount();

		int getPosition(int position);
	}
}
