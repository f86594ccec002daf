package main.java.com.selvavia._new_ui.module_media.Picker;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.filters.Filters_MediaWizzard;

/**
 * Registers the phone's photos, videos and music as tracked media in bulk: one
 * Fragment_Media_Wizzard page per kind (0 photos, 1 videos, 2 music). The selection bar at the
 * bottom belongs to this screen; its buttons act on the page on view, which also shows the
 * selection in it.
 */
public class Activity_Media_Entry_Wizzard extends Activity_Base {

	public View btnSelectAll, btnSelectNone, btnPlaySelection, btnManageKeywords;
	public TextView tvSelectionInfo;
	public View llMediaSpecificActions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, 0);
		hideControls();
		setHandles(true, true);
		attachSearchAndFilter(true, false, R.string.label_module_media, new Filters_MediaWizzard(this));
		initSelectionBar();
		initPages();
	}

	/**
	 * The selection bar takes the place of the bottom bar, which this screen does not use.
	 */
	private void initSelectionBar() {
		try {
			LinearLayout llBottomActionBar = findViewById(R.id.llBottomActionBar);
			llBottomActionBar.removeAllViews();
			getLayoutInflater().inflate(R.layout.__activity_media_entry_wizzard_actions, llBottomActionBar, true);
			llBottomActionBar.setVisibility(View.VISIBLE);

			btnSelectAll = findViewById(R.id.btnSelectAll);
			btnSelectNone = findViewById(R.id.btnSelectNone);
			btnPlaySelection = findViewById(R.id.btnPlaySelection);
			btnManageKeywords = findViewById(R.id.btnManageKeywords);
			tvSelectionInfo = findViewById(R.id.tvSelectionInfo);
			llMediaSpecificActions = findViewById(R.id.llMediaSpecificActions);

			btnSelectNone.setVisibility(View.GONE);
			btnManageKeywords.setVisibility(View.GONE);
			llMediaSpecificActions.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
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
					// The selection bar shows the selection of the page now on view.
					try {
						Fragment_Media_Wizzard page = (Fragment_Media_Wizzard) mSectionsPagerAdapter.getLocalItem(position);
						if (page != null) page.refreshSelectionInfo();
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
				case 0:
				case 1:
				case 2: return Fragment_Media_Wizzard.newInstance(position, getIntent().getExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return 3; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.label_photos);
				case 1: return Lang.getString(context, R.string.media_videos);
				case 2: return Lang.getString(context, R.string.label_music);
				default: return null;
			}
		}
	};

	/**
	 * The selection bar's buttons go to the page on view; the shell's own buttons to the shell.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnSelectAll:
			case R.id.btnSelectNone:
			case R.id.btnPlaySelection:
			case R.id.btnManageKeywords:
				try {
					mSectionsPagerAdapter.getLocalItem(mViewPager.getCurrentItem()).onClick(view);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				super.onClick(view);
				break;
		}
	}
}
