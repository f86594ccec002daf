package main.java.com.selvavia._new_ui.module_phone;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

/**
 * Picks a recent call (page 0), an SMS (1) or a contact (2). "TYPE" or "TAB" picks the start page
 * and "HIDE" shows that page alone. The pages return the pick themselves ("number"/"name",
 * "OBJECT"/"OBJECT_FROM" with AS_OBJECT, "result" with OPTIONS) or, with SMS_AFTER, send the
 * EXTRA_TEXT to it. "pickLog" defaults to true; with pickLog false a tap opens the contact
 * options ("OPTION" 1..5 goes straight to one of them).
 */
public class Activity_CallLogSMSContactPick extends Activity_Base {

	private int mStartPage = 0;
	private boolean mHide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults pickLog to true but keeps a value the caller set. It is written back so the
		// extras below carry it to the pages.
		getIntent().putExtra("pickLog", getIntent().getBooleanExtra("pickLog", true));

		// "TYPE" is also the pages' own type of the TODAY lists (0 missed calls, 1 unread SMS), so
		// it stays in the extras.
		mStartPage = getIntent().getIntExtra("TYPE", getIntent().getIntExtra("TAB", 0));
		if (mStartPage < 0 || mStartPage > 2) mStartPage = 0;
		mHide = getIntent().getBooleanExtra("HIDE", false);

		setModeToPages();
		setContainerView(0, 0);
		hideControls();
		setHandles(true, true);
		attachSearchAndFilter(true, false, getPageTitleRes(mStartPage), null);
		initPages();
	}

	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.setOffscreenPageLimit(3);
			if (mHide) {
				// The one page is the start page; there are no tabs to switch.
				tabLayout.setVisibility(View.GONE);
				return;
			}
			tabLayout.setupWithViewPager(mViewPager);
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
			mViewPager.setCurrentItem(mStartPage); tabLayout.getTabAt(mStartPage).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	private static int getPageTitleRes(int page) {
		switch (page) {
			case 0: return R.string.title_activity_calllogs;
			case 1: return R.string.label_messages;
			default: return R.string.label_contacts;
		}
	}

	/**
	 * The page shown at a pager position: with HIDE the single position 0 stands for the start
	 * page.
	 */
	private int pageAt(int position) {
		return mHide ? mStartPage : position;
	}

	/* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			// Each page gets its own copy, since newInstance writes into the bundle it is given.
			Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
			switch (pageAt(position)) {
				case 0: return Fragment_CallLog.newInstance(args);
				case 1: return Fragment_SMS.newInstance(args);
				case 2: return Fragment_Contacts.newInstance(0, args);
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return mHide ? 1 : 3; }
		@Override public String getPageTitle(int position) {
			return Lang.getString(context, getPageTitleRes(pageAt(position)));
		}
	};
}
