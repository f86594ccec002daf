/*
 * Shows the to-do module as four swipeable pages, each a Fragment_ToDos in its own mode, with a
 * tab strip kept in step with the pager. mPageCall supplies the SectionsPagerAdapter with the page
 * count, the fragments and the tab titles. Selecting a page, or selecting or reselecting a tab,
 * refreshes that page's fragment and then calls updateMenu. updateMenu passes the current page's
 * code to the Filters_ToDos object attached in onCreate. The first page shown comes from the "TAB"
 * intent extra.
 */
package main.java.com.selvavia._new_ui.module_todo;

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
import main.java.com.selvavia._new_ui.filters.Filters_ToDos;

public class Activity_ToDos extends Activity_Main {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, R.menu.__todo);
		setHandles(true, true);
		attachSearchAndFilter(true, false, R.string.label_module_todo, new Filters_ToDos(this));
		// initPages runs last because it works on the pager, the tab strip and the filter object
		// held by the base activity.
		initPages();
	}
	
	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			// With four pages and a limit of 4, every page stays alive while another is shown, so
			// a switch reuses the fragment and an explicit refresh() brings it up to date.
			mViewPager.setOffscreenPageLimit(4);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageSelected(int position) {
					try {
						// A failed refresh is only logged, so updateMenu still runs for the new
						// page.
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
					// A tap on another tab changes the page, which also fires onPageSelected, so
					// that page can be refreshed twice.
					try { mViewPager.setCurrentItem(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
					updateMenu();
				}
				@Override public void onTabUnselected(TabLayout.Tab tab) {}
				@Override public void onTabReselected(TabLayout.Tab tab) {
					// Reselecting the tab already shown still refreshes it.
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
					updateMenu();
				}
			});
			tabLayout.setVisibility(View.VISIBLE);
			// The "TAB" extra defaults to 0; for example TAB=2 opens the priority list page. An
			// index outside 0..3 leaves getTabAt returning null, and the outer catch logs the
			// failure.
			int startPageId = getIntent().getIntExtra("TAB", 0); mViewPager.setCurrentItem(startPageId); tabLayout.getTabAt(startPageId).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	private void updateMenu() {
		try {
			// Page index maps to the filter view code: 0→30, 1→32, 2→33, 3→34. Any other index
			// leaves the filter unchanged, and a filter object of another type is caught and
			// logged.
			switch (mViewPager.getCurrentItem()) {
				case 0: ((Filters_ToDos) mFilterObject).updateView(30); break;
				case 1: ((Filters_ToDos) mFilterObject).updateView(32); break;
				case 2: ((Filters_ToDos) mFilterObject).updateView(33); break;
				case 3: ((Filters_ToDos) mFilterObject).updateView(34); break;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilding the options menu also brings the filter view back in line with the current
		// page.
		updateMenu();
		return super.onPrepareOptionsMenu(menu);}

    /* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			// The mode order here must match the titles in getPageTitle and the codes in
			// updateMenu. Every page receives the activity's intent extras.
			switch (position) {
				case 0: return Fragment_ToDos.newInstance(Fragment_ToDos._MODE_TODO, getIntent().getExtras());
				case 1: return Fragment_ToDos.newInstance(Fragment_ToDos._MODE_PLAN, getIntent().getExtras());
				case 2: return Fragment_ToDos.newInstance(Fragment_ToDos._MODE_PLST, getIntent().getExtras());
				case 3: return Fragment_ToDos.newInstance(Fragment_ToDos._MODE_TIMR, getIntent().getExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		// Must equal the number of cases handled in getItem and getPageTitle.
		@Override public int getCount() { return 4; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.label_module_todo);
				case 1: return Lang.getString(context, R.string.label_planning);
				case 2: return Lang.getString(context, R.string.label_priority_list);
				case 3: return Lang.getString(context, R.string.label_track_duration);
				default: return null;
			}
		}
	};
}
