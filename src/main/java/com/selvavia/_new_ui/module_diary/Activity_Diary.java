/*
 * Runs the diary and my-events pages in one pager. onCreate sets the page mode, menu and filter
 * panel, then initPages wires a SectionsPagerAdapter to mPageCall for the page fragments and
 * titles. A swipe or a tab tap refreshes the page it lands on and calls updateMenu, which points
 * the shared filter at that page's module. onPrepareOptionsMenu calls updateMenu as well, so the
 * filter follows the current page whenever the menu is rebuilt.
 */
package main.java.com.selvavia._new_ui.module_diary;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.filters.Filters_MyLogs;
import main.java.com.selvavia._new_ui.module_mylogs.Fragment_MyLog;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/**
 * Two-tab diary screen: tab 0 the diary pages (Fragment_Diary, module 40), tab 1 my events
 * (Fragment_MyLog, module 47). Both pages get this activity's extras and share the my-log filter,
 * which shows its log section only on tab 1.
 */
public class Activity_Diary extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, R.menu.__diary_mylog);
		setHandles(true, true);
		attachSearchAndFilter(true, false, R.string.label_module_diary, new Filters_MyLogs(this));
		initPages();
	}

	private void initPages() {
		// Every setup step shares this one catch, so a failure only prints a trace and leaves the
		// pager set up as far as it got. A "TAB" extra other than 0 or 1 makes getTabAt return
		// null, and select() then throws into this catch.
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			// With only two pages, a limit of 2 keeps both fragments alive. Switching pages
			// therefore reuses them, which is why each switch calls refresh() instead of
			// rebuilding the page.
			mViewPager.setOffscreenPageLimit(2);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageSelected(int position) {
					try {
						// The refresh has its own catch, so a page that can't be fetched or
						// refreshed still reaches updateMenu.
						mSectionsPagerAdapter.getLocalItem(position).refresh();
					} catch (Exception e) {
						e.printStackTrace();
					}
					updateMenu();
				}
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// When the tapped tab differs from the current page, setCurrentItem also fires
					// onPageSelected above, so that page is refreshed and the menu updated there
					// as well.
					try { mViewPager.setCurrentItem(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
					updateMenu();
				}
				@Override public void onTabUnselected(TabLayout.Tab tab) {}
				// A second tap on the current tab doesn't change the page, so this is the only
				// place such a tap refreshes it.
				@Override public void onTabReselected(TabLayout.Tab tab) {
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
					updateMenu();
				}
			});
			tabLayout.setVisibility(View.VISIBLE);
			// The "TAB" extra picks the start page: 0 diary, 1 my events.
			int startPageId = getIntent().getIntExtra("TAB", 0); mViewPager.setCurrentItem(startPageId); tabLayout.getTabAt(startPageId).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	private void updateMenu() {
		try {
			// Page 0 maps to the diary module and page 1 to my-log. Any other index leaves the
			// filter as it is, and a failed cast is only printed.
			switch (mViewPager.getCurrentItem()) {
				case 0: ((Filters_MyLogs) mFilterObject).updateView(Modules.DIARY); break;
				case 1: ((Filters_MyLogs) mFilterObject).updateView(Modules.MY_LOG); break;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs on every menu rebuild so the filter view matches the page shown at that moment.
		updateMenu();
		return super.onPrepareOptionsMenu(menu);}

    /* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			switch (position) {
				// Both pages are built from the activity's own extras, so values such as "ID" or
				// "searchString" reach each fragment.
				case 0: return Fragment_Diary.newInstance(getIntent().getExtras());
				case 1: return Fragment_MyLog.newInstance(getIntent().getExtras());
				default: return null;
			}
		}
		// Adapter positions map one-to-one to page indexes.
		@Override public int getPosition(int position) { return position; }
		// The count must match the cases in getItem and getPageTitle. A position past them gets
		// null from both.
		@Override public int getCount() { return 2; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.label_module_diary);
				case 1: return Lang.getString(context, R.string.label_my_events);
				default: return null;
			}
		}
	};
}
