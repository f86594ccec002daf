package main.java.com.selvavia._new_ui.module_reminders;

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
import main.java.com.selvavia._new_ui.filters.Filters_Reminders;

/**
 * Upcoming reminders: four tabs of Fragment_Reminders (0 reminders, 1 plans, 2 priority list, 3
 * timers) with the reminders filter, whose section follows the tab as on the to-do screen. The
 * "TAB" extra picks the start page and "FILTER_OBJECT" presets the filter.
 */
public class Activity_Reminders extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, 0);
		setHandles(true, true);
		attachSearchAndFilter(false, true, R.string.upcoming_reminders, new Filters_Reminders(this));
		initPages();
	}

	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			mViewPager.setOffscreenPageLimit(4);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageSelected(int position) {
					try {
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
					try { mViewPager.setCurrentItem(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
					updateMenu();
				}
				@Override public void onTabUnselected(TabLayout.Tab tab) {}
				@Override public void onTabReselected(TabLayout.Tab tab) {
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
					updateMenu();
				}
			});
			tabLayout.setVisibility(View.VISIBLE);
			// The "TAB" extra picks the start page, default 0 (1 = plans from the home calendar).
			int startPageId = getIntent().getIntExtra("TAB", 0); mViewPager.setCurrentItem(startPageId); tabLayout.getTabAt(startPageId).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * The filter shows the status section on tab 0, the plan section on tab 1 and none on tabs 2
	 * and 3, with the to-do screen's ids.
	 */
	private void updateMenu() {
		try {
			switch (mViewPager.getCurrentItem()) {
				case 0: ((Filters_Reminders) mFilterObject).updateView(30); break;
				case 1: ((Filters_Reminders) mFilterObject).updateView(32); break;
				case 2: ((Filters_Reminders) mFilterObject).updateView(33); break;
				case 3: ((Filters_Reminders) mFilterObject).updateView(34); break;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenu();
		return super.onPrepareOptionsMenu(menu);}

	/**
	 * After the shell's own buttons, the snooze and queue buttons of the list are handled by the
	 * page on view.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		try {
			mSectionsPagerAdapter.getLocalItem(mViewPager.getCurrentItem()).onClick(view);
		} catch (Exception e) { e.printStackTrace(); }
	}

    /* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			switch (position) {
				case 0: return Fragment_Reminders.newInstance(0, getIntent().getExtras());
				case 1: return Fragment_Reminders.newInstance(1, getIntent().getExtras());
				case 2: return Fragment_Reminders.newInstance(2, getIntent().getExtras());
				case 3: return Fragment_Reminders.newInstance(3, getIntent().getExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return 4; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.reminders);
				case 1: return Lang.getString(context, R.string.label_planning);
				case 2: return Lang.getString(context, R.string.label_priority_list);
				case 3: return Lang.getString(context, R.string.label_track_duration);
				default: return null;
			}
		}
	};
}
