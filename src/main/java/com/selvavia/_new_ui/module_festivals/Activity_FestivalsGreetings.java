/*
 * Builds a two-page tabbed screen on the pager, tab bar and adapter that Activity_Main provides,
 * and offers a static options dialog for a single festival or greeting. onCreate prepares the page
 * shell, then initPages connects mPageCall, the tabs and the listeners, and only after that starts
 * the sync. Page selection, tab reselection and sync completion all call refreshPage.
 * showFestGreetOptions needs only a Context and sends each dialog choice to another screen, with
 * extras that depend on the type.
 */
package main.java.com.selvavia._new_ui.module_festivals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

/**
 * Two pages: 0 the festivals, 1 the greetings of the places chosen in Activity_CalendarConfig.
 * The "TAB" extra picks the start page. Opening the screen fetches the festivals and greetings
 * again (SyncFestGreets) and reloads the page on view.
 */
public class Activity_FestivalsGreetings extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, 0);
		setHandles(true, true);
		attachSearchAndFilter(true, false, R.string.greetings_festivals, null);
		// This must run before the sync, because the sync callback reads mSectionsPagerAdapter and
		// initPages is what assigns it.
		initPages();

		// When the sync finishes, the callback refreshes whichever page is on view at that moment,
		// not the start page. Exceptions are printed, not rethrown.
		SyncFestGreets.SyncNow(context, () -> {
			try {
				refreshPage(mViewPager.getCurrentItem());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			// A limit of 2 with only two pages keeps both fragments alive, so getLocalItem can
			// still find the page that is off screen.
			mViewPager.setOffscreenPageLimit(2);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageSelected(int position) {
					// Every switch to a page reloads it.
					try {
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
				// Tapping the tab that is already selected is the way to reload the current page.
				@Override public void onTabReselected(TabLayout.Tab tab) {
					try { refreshPage(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }
				}
			});
			tabLayout.setVisibility(View.VISIBLE);
			// The listeners are added first, so this selection goes through onPageSelected too. A
			// "TAB" value other than 0 or 1 makes getTabAt return null; the exception is caught
			// and printed.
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
				// Both pages get the activity's full intent extras, including "TAB".
				case 0: return Fragment_Festivals.newInstance(getIntent().getExtras());
				case 1: return Fragment_Greetings.newInstance(getIntent().getExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return 2; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.festivals);
				case 1: return Lang.getString(context, R.string.greetings);
				default: return null;
			}
		}
	};

	/**
	 * The options of one festival ("F", with its date) or greeting ("G", date ""): the contacts
	 * linked to it, linking a contact to it, and its message templates.
	 */
	public static void showFestGreetOptions(final Context ctx, final int sid, final String title, final String type, final String date) {
		try {
			// TextUtils.equals accepts null, so any type other than "F", null included, is handled
			// as a greeting.
			final boolean isFestival = TextUtils.equals("F", type);
			// The date is added after " - " only when it is non-empty, so a greeting (date "")
			// shows its title alone.
			new AlertDialog.Builder(ctx)
					.setTitle(title + (TextUtils.isEmpty(date) ? "" : " - " + date))
					.setItems(Lang.getStringArray(ctx, R.array.popup_options_fest_greet), (dialog, which) -> {
						try {
							// which is the index into popup_options_fest_greet, so that array's
							// order must stay contacts, link, templates. Any other index does
							// nothing.
							switch (which) {
								case 0: { //contacts
									Intent intent = new Intent(ctx, Activity_FestivalsGreetingsContacts.class);
									// The contacts screen must read these exact key names.
									intent.putExtra("festgreet", title);
									intent.putExtra("festgreet_id", sid);
									intent.putExtra("festgreet_tye", type);
									intent.putExtra("festgreet_date", date);
									ctx.startActivity(intent);
								}
								break;
								case 1: { //link a contact
									Intent intent = new Intent(ctx, Activity_ContactGreetingEdit.class);
									intent.putExtra("ID", 0);
									intent.putExtra("TYPE", type);
									// A festival sends its id, name and date under F keys; a
									// greeting sends only id and name under G keys.
									if (isFestival) {
										intent.putExtra("FID", sid);
										intent.putExtra("FNAME", title);
										intent.putExtra("FDATE", date);
									} else {
										intent.putExtra("GID", sid);
										intent.putExtra("GNAME", title);
									}
									ctx.startActivity(intent);
								}
								break;
								case 2: { //templates
									Intent intent = new Intent(ctx, Activity_Templates.class);
									// Templates are filtered by a single key pair chosen by type.
									intent.putExtra(isFestival ? "FILTER_F" : "FILTER_G", sid);
									intent.putExtra(isFestival ? "FILTER_NAME_F" : "FILTER_NAME_G", title);
									ctx.startActivity(intent);
								}
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
