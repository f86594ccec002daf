/*
 * Builds a two-page contact screen under the shared search header. onCreate sets the base
 * activity's page mode, container and search title, then initPages creates the adapter from
 * mPageCall, ties the tabs to the pager and selects the start page. A swipe or a tab tap refreshes
 * the page coming into view, and a tapped current tab refreshes it again. Any failure while
 * building the pages is printed and leaves the screen as far as it got.
 */
package main.java.com.selvavia._new_ui.module_phone;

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
 * Phone contacts (150) and WhatsApp contacts (155) as two tabs of Fragment_Contacts (what 0 and
 * 1). The "TAB" extra picks the start page; both pages get this activity's extras.
 */
public class Activity_Phone_Contacts extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, 0);
		setHandles(true, true);
		attachSearchAndFilter(true, false, R.string.label_contacts, null);
		initPages();
	}

	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			// With two pages this keeps both fragments alive, so switching tabs reuses them
			// instead of recreating them.
			mViewPager.setOffscreenPageLimit(2);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageSelected(int position) {
					try {
						// A page reloads its list each time it comes into view by swiping.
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
				// Tapping the tab already shown reloads its page, acting as a manual refresh.
				@Override public void onTabReselected(TabLayout.Tab tab) {
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
				}
			});
			// The tabs are visible before the start page is chosen; a "TAB" outside 0..1 gives no
			// tab from getTabAt, so select() throws into the catch below and the screen stays on
			// page 0.
			tabLayout.setVisibility(View.VISIBLE);
			// The "TAB" extra picks the start page, default 0 (1 = WhatsApp contacts).
			int startPageId = getIntent().getIntExtra("TAB", 0); mViewPager.setCurrentItem(startPageId); tabLayout.getTabAt(startPageId).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			switch (position) {
				// Each page gets its own copy: newInstance writes "what" into the bundle it is given.
				case 0: return Fragment_Contacts.newInstance(0, copyOfExtras());
				case 1: return Fragment_Contacts.newInstance(1, copyOfExtras());
				default: return null;
			}
		}
		// Page ids are the pager positions themselves.
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return 2; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.label_contacts);
				case 1: return Lang.getString(context, R.string.label_whatsapp_contacts);
				default: return null;
			}
		}
	};

	/**
	 * A fresh bundle even without extras, so newInstance always has one to write into and the
	 * intent's own extras stay unchanged.
	 */
	private Bundle copyOfExtras() {
		return getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
	}
}
