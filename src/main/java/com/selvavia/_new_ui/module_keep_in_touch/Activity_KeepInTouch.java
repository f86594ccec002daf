package main.java.com.selvavia._new_ui.module_keep_in_touch;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.filters.Filters_KeepInTouch;

/**
 * Keep in touch: page 0 lists the contacts due for a call, pages 1 and 2 the festival and greeting
 * events of contacts. All pages read the days of Filters_KeepInTouch. The "TAB" extra picks the
 * start page.
 */
public class Activity_KeepInTouch extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, 0);
		setHandles(false, true);
		attachSearchAndFilter(false, true, R.string.keep_in_touch, createFilter());
		initPages();
	}

	/**
	 * Filters_KeepInTouch finds its days box in the window, so the box goes into the filter panel
	 * before the filter is made.
	 */
	private Filters_KeepInTouch createFilter() {
		try {
			ViewGroup filterNavigation = findViewById(R.id.filterNavigation);
			filterNavigation.addView(getLayoutInflater().inflate(R.layout.__filter_keep_in_touch, filterNavigation, false), 0);
			return new Filters_KeepInTouch(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			mViewPager.setOffscreenPageLimit(3);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageSelected(int position) {
					try {
						// The days may have changed on another page, so the page reloads.
						refreshPage(position);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					try { mViewPager.setCurrentItem(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }
				}
				@Override public void onTabUnselected(TabLayout.Tab tab) {}
				@Override public void onTabReselected(TabLayout.Tab tab) {
					try { refreshPage(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }
				}
			});
			tabLayout.setVisibility(View.VISIBLE);
			int startPageId = getIntent().getIntExtra("TAB", 0); mViewPager.setCurrentItem(startPageId); tabLayout.getTabAt(startPageId).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * A page the pager has not made yet (the start page is selected before that) has nothing to
	 * refresh.
	 */
	private void refreshPage(int position) {
		FragmentEx page = mSectionsPagerAdapter.getLocalItem(position);
		if (page != null) page.refresh();
	}

	/* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			switch (position) {
				case 0: return Fragment_KeepInTouchCalls.newInstance(getIntent().getExtras());
				case 1: return Fragment_KeepInTouchFestivals.getFest(getIntent().getExtras());
				case 2: return Fragment_KeepInTouchFestivals.getGreet(getIntent().getExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return 3; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.keep_in_touch);
				case 1: return Lang.getString(context, R.string.festivals);
				case 2: return Lang.getString(context, R.string.greetings);
				default: return null;
			}
		}
	};
}
