package main.java.com.selvavia._new_ui.module_medication;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

/**
 * Medication screen: tab 0 the current prescriptions, tab 1 the completed ones (history), each a
 * Fragment_Medication of that type with this activity's extras (LOCATE_ID, EDIT_IF_SINGLE,
 * searchString). The page on view handles "add" and the time settings of the menu.
 */
public class Activity_Medication extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, R.menu.__medication);
		setHandles(true, true);
		attachSearchAndFilter(true, false, R.string.label_module_medicine_schedule, null);
		initPages();
	}

	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			mViewPager.setOffscreenPageLimit(2);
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
				}
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					try { mViewPager.setCurrentItem(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
				}
				@Override public void onTabUnselected(TabLayout.Tab tab) {}
				@Override public void onTabReselected(TabLayout.Tab tab) {
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
				}
			});
			tabLayout.setVisibility(View.VISIBLE);
			// The "TAB" extra picks the start page: 0 current, 1 history.
			int startPageId = getIntent().getIntExtra("TAB", 0); mViewPager.setCurrentItem(startPageId); tabLayout.getTabAt(startPageId).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

    /* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			switch (position) {
				case 0: return Fragment_Medication.newInstance(Fragment_Medication._TYPE_CURRENT, getIntent().getExtras());
				case 1: return Fragment_Medication.newInstance(Fragment_Medication._TYPE_HISTORY, getIntent().getExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return 2; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.label_module_medicine_schedule);
				case 1: return Lang.getString(context, R.string.label_module_medicine_schedule_history);
				default: return null;
			}
		}
	};
}
