/*
 * Builds a four-page picker with one tab per page. Each position equal to a Fragment_Media_Picker
 * MEDIA_TYPE constant gets that fragment for the matching kind, and position 3 gets the online
 * page. initPages wires the adapter and the tabs only: there is no page-change listener and no
 * start-page extra, so the screen opens on the pager's first page, and a page reloads only when
 * its tab is reselected.
 */
package main.java.com.selvavia._new_ui.module_media.Picker;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.filters.Filters_MediaWizzard;

/**
 * Picks one media file: a photo, video or music file of the phone, or an online prayer. The page
 * picked from sets RESULT_OK with NAME, MEDIA_NAME and MEDIA_PATH and closes this screen.
 */
public class Activity_Media_Picker extends Activity_Base {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, 0);
		hideControls();
		setHandles(true, true);
		// This uses the same filter class as the bulk media wizard.
		attachSearchAndFilter(true, false, R.string.label_module_media, new Filters_MediaWizzard(this));
		initPages();
	}

	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			// This listener is the only reload trigger, so swiping between pages does not refresh
			// them.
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
				case Fragment_Media_Picker.MEDIA_TYPE_IMAGES:
				case Fragment_Media_Picker.MEDIA_TYPE_VIDEOS:
				// The position itself is passed as the media type, so each constant must equal the
				// page it appears on for the tab titles and the pages to match.
				case Fragment_Media_Picker.MEDIA_TYPE_AUDIO: return Fragment_Media_Picker.newInstance(position, getIntent().getExtras());
				// Java requires distinct case labels, so none of the three constants can be 3.
				case 3: return Fragment_Media_Picker_Online.newInstance(getIntent().getExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		// Four pages: the three phone media kinds plus the online page. Adding a page means
		// updating getItem and getPageTitle as well.
		@Override public int getCount() { return 4; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				// The titles switch on the same constants as getItem, so each tab label matches
				// its page.
				case Fragment_Media_Picker.MEDIA_TYPE_IMAGES: return Lang.getString(context, R.string.label_photos);
				case Fragment_Media_Picker.MEDIA_TYPE_VIDEOS: return Lang.getString(context, R.string.media_videos);
				case Fragment_Media_Picker.MEDIA_TYPE_AUDIO: return Lang.getString(context, R.string.label_music);
				case 3: return Lang.getString(context, R.string.media_online);
				default: return null;
			}
		}
	};
}
