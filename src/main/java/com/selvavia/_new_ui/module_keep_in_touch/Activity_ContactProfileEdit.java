/*
 * Edits one contact's keep-in-touch profile on a two-page pager and writes the call settings back
 * on save. onCreate resolves the profile from the intent extras through getContactProfile, and
 * closes at once with a toast when none can be found or made. Both pages start from the same
 * extras. saveProfile asks the settings page to store its input in its arguments, resolves the
 * profile again from them, copies the call fields, saves it and hands the profile's ID back to the
 * caller. getContactProfile is public and static, so other code can resolve a profile by the same
 * rules.
 */
package main.java.com.selvavia._new_ui.module_keep_in_touch;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_ContactProfile;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * The keep-in-touch profile of one contact: page 0 the call settings, page 1 the contact's
 * festivals and greetings. Save writes the settings page's values to contact_profile and returns
 * 16.
 */
public class Activity_ContactProfileEdit extends Activity_Base {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, R.menu.ja_menu_save_cancel);
		hideControls();
		setHandles(false, true);

		// The profile is resolved here only to check that one exists and to get the title; it is
		// not kept, and saveProfile resolves it again.
		Table_ContactProfile profile = getContactProfile(getIntent().getExtras());
		if (profile == null) {
			MsgHelper.ToastIt(Lang.getString(context, R.string.kit_msg_no_contact));
			finish();
			// Returning keeps the pages from being built for a screen that is already closing.
			return;
		}
		attachSearchAndFilter(false, true, R.string.contact_profile, null);
		setTitle(profile.getField(Table_ContactProfile.FIELD_CONTACT_NAME));

		initPages();
	}

	private void initPages() {
		try {
			// mPageCall is a field initializer, so it already exists when onCreate reaches this
			// point.
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			// A limit of 2 on two pages keeps both pages held by the pager once they are made.
			mViewPager.setOffscreenPageLimit(2);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int pos, float percent, int pixels) { }

				@Override
				public void onPageSelected(int pos) {
					try {
						refreshPage(pos);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) { }
			});
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					try { mViewPager.setCurrentItem(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) { }

				@Override
				public void onTabReselected(TabLayout.Tab tab) { }
			});
			tabLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * A page the pager has not made yet (the start page is selected before that) has nothing to
	 * refresh.
	 */
	private void refreshPage(int position) {
		FragmentEx page = mSectionsPagerAdapter.getLocalItem(position);
		if (page != null) page.refresh();
	}

	/**
	 * Both pages get the same extras; the settings page keeps its edited values in its own
	 * arguments until save.
	 */
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {

		@Override
		public FragmentEx getItem(int pos) {
			switch (getPosition(pos)) {
				case 0: return Fragment_ContactProfileSettings.newInstance(getIntent().getExtras());
				case 1: return Fragment_ContactProfileFestivals.newInstance(getIntent().getExtras());
			}
			// Unreachable while getCount returns 2; any other position gets no page.
			return null;
		}

		@Override
		public String getPageTitle(int pos) {
			switch (pos) {
				case 0: return Lang.getString(context, R.string.label_settings);
				case 1: return Lang.getString(context, R.string.greetings_festivals);
			}
			return null;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public int getPosition(int pos) {
			return pos;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				saveProfile();
				return true;
			case android.R.id.home:
			case R.id.action_cancel:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The profile is found again from the settings page's arguments, which also hold the values
	 * typed there (call_frequency, save_call_logs, save_call_logs_limit). A frequency above 0 turns
	 * calling on interval on.
	 */
	private void saveProfile() {
		try {
			// The cast relies on getItem making the settings page at position 0; the result is
			// null when the pager has not made that page.
			Fragment_ContactProfileSettings settingsPage = (Fragment_ContactProfileSettings) mSectionsPagerAdapter.getLocalItem(0);
			Bundle args = getIntent().getExtras();
			if (settingsPage != null) {
				// saveItTemp runs before getArgBundle, so the bundle holds what is on screen and
				// not the values the page started with.
				settingsPage.saveItTemp();
				args = settingsPage.getArgBundle();
			}

			Table_ContactProfile profile = getContactProfile(args);
			// If there are no extras or no contact number, nothing is saved and the screen stays
			// open.
			if (profile == null) return;

			// The call fields change only when the settings page wrote call_frequency; otherwise
			// the profile is saved with its current fields.
			if (args.containsKey("call_frequency")) {
				int frequency = args.getInt("call_frequency", 0);
				profile.setFieldInt(Table_ContactProfile.FIELD_CALL_FREQUENCY, frequency);
				// For example, 14 gives T, while 0 or a negative value gives F.
				profile.setField(Table_ContactProfile.FIELD_CALL_ON_INTERVAL, frequency > 0 ? "T" : "F");
				profile.setField(Table_ContactProfile.FIELD_SAVE_CALL_LOG, args.getBoolean("save_call_logs", false) ? "T" : "F");
				profile.setFieldInt(Table_ContactProfile.FIELD_CALL_LOG_LIMIT, args.getInt("save_call_logs_limit", 0));
			}
			profile.save(Db);

			// The ID goes back in this screen's own intent, with the extras it was started with.
			getIntent().putExtra("ID", profile.getFieldInt(Table_ContactProfile.FIELD_ID));
			setResult(RES_REFRESH, getIntent());
			finish();
		} catch (Exception e) {
			// On any failure the error is only logged, and the screen stays open without a result.
			Log.e("saveProfile", e.toString());
		}
	}

	/**
	 * The profile for the extras: by "ID", else by "contactNumber", else a new profile of that
	 * contact (contactName, contactNumber, contactID, contactKey). Null when there is nothing to
	 * find or make one from.
	 */
	public static Table_ContactProfile getContactProfile(Bundle args) {
		try {
			if (args == null) return null;
			SQLiteDatabase db = ActivityEx.Db;

			Table_ContactProfile profile = null;
			// An ID of 0 or below skips the lookup, and an ID with no stored profile falls through
			// to the number.
			int id = args.getInt("ID", 0);
			if (id > 0) profile = Table_ContactProfile.get(db, id);
			if (profile != null) return profile;

			// The number is formatted before the empty check and the lookup, so only profiles
			// stored with the formatted number are found.
			String number = PhoneNumberCleaner.format(args.getString("contactNumber", ""));
			if (TextUtils.isEmpty(number)) return null;

			profile = Table_ContactProfile.getByNumber(db, number);
			if (profile != null) return profile;

			// The new profile is not saved here; it exists only in memory until saveProfile calls
			// save on it.
			profile = new Table_ContactProfile();
			profile.setField(Table_ContactProfile.FIELD_CONTACT_NAME, args.getString("contactName", ""));
			profile.setField(Table_ContactProfile.FIELD_CONTACT_NUMBER, number);
			profile.setFieldInt(Table_ContactProfile.FIELD_CONTACT_ID, args.getInt("contactID", 0));
			profile.setField(Table_ContactProfile.FIELD_CONTACT_LOOKUP_KEY, args.getString("contactKey", ""));
			return profile;
		} catch (Exception e) {
			Log.e("getContactProfile", e.toString());
		}
		return null;
	}
}
