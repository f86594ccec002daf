package main.java.com.selvavia._new_ui.module_myplaces;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.anees4ever.googlemap.LocationTracker;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.filters.Filters_MyPlaces;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;

/**
 * My places (90) and my movements (95) as two tabs, with the places filter whose section follows
 * the tab. The "TAB" extra picks the start page and "FILTER_OBJECT" presets the filter; every page
 * gets this activity's extras ("searchString", "LOCATE_ID").
 */
public class Activity_MyPlaces extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, R.menu.ja_menu_add_close);
		setHandles(true, true);
		attachSearchAndFilter(true, false, R.string.label_my_places, new Filters_MyPlaces(this));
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
					updateMenu();
					// The add action belongs to the places page only.
					invalidateOptionsMenu();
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
			// The "TAB" extra picks the start page, default 0 (1 = movements).
			int startPageId = getIntent().getIntExtra("TAB", 0); mViewPager.setCurrentItem(startPageId); tabLayout.getTabAt(startPageId).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * The filter shows the place types on the places page and the place and dates on the
	 * movements page.
	 */
	private void updateMenu() {
		try {
			switch (mViewPager.getCurrentItem()) {
				case 0: ((Filters_MyPlaces) mFilterObject).updateView(90); break;
				case 1: ((Filters_MyPlaces) mFilterObject).updateView(95); break;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenu();
		return super.onPrepareOptionsMenu(menu);
	}

	/* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			switch (position) {
				case 0: return Fragment_MyPlaces.newInstance(getIntent().getExtras());
				case 1: return Fragment_MyMovements.newInstance(getIntent().getExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return 2; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.label_my_places);
				case 1: return Lang.getString(context, R.string.msg_pref_location_history);
				default: return null;
			}
		}
	};

	/**
	 * Saves where the phone is now as a place: one location fix, then the place editor with its
	 * coordinates filled in, as a waypoint or as a my place.
	 */
	public static void pickCurrentLocation(final Activity activity, final boolean waypoint) {
		try {
			LocationTracker.quickRequest(activity, new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					try {
						// No fix at all comes back as null.
						Location location = locationResult == null ? null : LocationService.getBestLocation(locationResult);
						if (location == null) {
							Toast.makeText(activity, "Unable to load location - Please try again", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(activity, Activity_MyPlaceEdit.class);
						intent.putExtra("LAT", location.getLatitude());
						intent.putExtra("LON", location.getLongitude());
						intent.putExtra("PLACE_TYPE", waypoint ? "W" : "M");
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			Toast.makeText(activity, "Unable to load location - Please try again", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}
