/*
 * Two-tab quick-share screen that pairs Fragment_QSRecent and Fragment_QSCustom through a
 * SectionsPagerAdapter driven by mPageCall, refreshing whichever fragment a page or tab change
 * brings into view. The menu's add action branches on the selected tab. Tab 0 reads the clipboard
 * and opens a title/content dialog that writes to Table_QuickShareRecent, then runs mAfterDone to
 * reselect the Recent tab. Otherwise Activity_Share is launched with request code 110, and
 * onActivityResult stores each returned id in Table_QuickShareCustom and selects the Custom tab.
 * The add helpers are static and take the calling activity as a parameter, so they read no state
 * of this instance.
 */
package main.java.com.selvavia._new_ui.module_share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_QuickShareCustom;
import main.java.com.selvavia._new_ui.database.Table_QuickShareRecent;

public class Activity_QuickShare extends Activity_Main {


	/**
	 * Page 0 is the recent list and page 1 the custom list; getCount must match the number of
	 * switch cases, or getItem and getPageTitle return null for the extra pages.
	 */
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {

		@Override
		public FragmentEx getItem(int pos) {

			// getItem goes through getPosition while getPageTitle switches on the raw pos; tab
			// titles and fragments line up only because getPosition returns pos unchanged.
			switch (getPosition(pos)) {

				case 0: return Fragment_QSRecent.newInstance(getIntent().getExtras());
				case 1: return Fragment_QSCustom.newInstance(getIntent().getExtras());

			}

			return null;

		}

		@Override
		public String getPageTitle(int pos) {

			switch (pos) {

				case 0: return Lang.getString(context, R.string.recentshares);
				case 1: return Lang.getString(context, R.string.customshares);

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
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		setModeToPages();

		setContainerView(0, R.menu.__quickshare);
		setHandles(false, true);
		attachSearchAndFilter(false, true, R.string.quickshare, null);

		initPages();

		// The inherited floating action button and search toolbar are hidden; adding goes through
		// the menu's action_add instead.
		fabActions.setVisibility(View.GONE);
		llSearchToolBar.setVisibility(View.GONE);

		// Focus is requested through post, so it runs from the UI queue after onCreate returns,
		// and only while the search field is empty; any failure is only logged.
		try {
			if (edSearchFor.getText().toString().isEmpty())
				edSearchFor.post(new Runnable() {
					@Override
					public void run() { showFocus(edSearchFor); }
				});
		} catch (Exception e) {
			Log.e("onCreate", e.toString());
		}

	}

	private void initPages() {

		try {

			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);

			mViewPager.setAdapter(mSectionsPagerAdapter);

			tabLayout.setupWithViewPager(mViewPager);

			// With only two pages, a limit of 2 keeps both fragments alive once created, so
			// getLocalItem can reach either one for refresh.
			mViewPager.setOffscreenPageLimit(2);

			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int pos, float percent, int pixels) { }

				@Override
				public void onPageSelected(int pos) {
					try {
						// Each newly selected page reloads its data; any exception, such as a
						// fragment not yet created, is only printed.
						mSectionsPagerAdapter.getLocalItem(pos).refresh();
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

					// The pager move and the refresh sit in separate try blocks, so a failed page
					// change does not stop the refresh.
					try { mViewPager.setCurrentItem(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }

					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }

				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) { }

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					try {
						// Tapping the current tab again is how the user reloads the visible list
						// without switching pages.
						mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			tabLayout.setVisibility(View.VISIBLE);

		} catch (Exception e) { e.printStackTrace(); }

	}

	/**
	 * Handed to addRecentShare so that, after a recent share is saved, the Recent tab is selected.
	 */
	private final Runnable mAfterDone = new Runnable() {
		@Override
		public void run() { try { tabLayout.getTabAt(0).select(); } catch (Exception e) { e.printStackTrace(); } }
	};

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// The keyboard is hidden before any menu action runs.
		hideFocus(edSearchFor);

        int id = item.getItemId();

        if( id == R.id.action_add ) {

            // Tab 0 takes the clipboard/manual entry path; any other tab opens the custom-share
            // picker.
            if( tabLayout.getSelectedTabPosition() == 0 )
				addRecentShare(this, mAfterDone); else
				addCustomShare(this);

            return true;

		}

		if( id == android.R.id.home || id == R.id.action_cancel ) {
			onBackPressed();
			return true;
		}

        return super.onOptionsItemSelected(item);

    }

	/**
	 * Example: a clipboard holding "  Meeting notes for tomorrow morning  " is trimmed to 33
	 * characters; picking "Use clipboard text" opens the dialog with title "Meeting notes for to"
	 * (first 20 characters) and the full text as content.
	 */
	public static void addRecentShare(final Activity_Base context, final Runnable mAfterDone) {

		try {

			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

			// Only the first clip item is read; no clip, an empty clip, or an item without text gives "".
			String clipText = (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0 && clipboard.getPrimaryClip().getItemAt(0).getText() != null) ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : "";

			if (TextUtils.isEmpty(clipText))
				clipText = ""; else
				clipText = clipText.trim();

			// With nothing usable on the clipboard, the choice dialog is skipped and a blank entry
			// dialog opens directly.
			if( TextUtils.isEmpty(clipText) ) {

				showNewEntry(context,0,"","",mAfterDone);

			} else {

				final String clip = clipText;

				// The item order must match the switch indices in onClick: 0 uses the clipboard, 1
				// starts blank.
				String[] items = {"Use clipboard text", "Enter any text manually"};

				new AlertDialog.Builder(context)

						.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {

									case 0:
										showNewEntry(context,0, clip.length() > 20 ? clip.substring(0, 20) : clip, clip, mAfterDone);
										break;

									case 1:
										showNewEntry(context,0,"","",mAfterDone);
										break;

								}
							}

						})

						.setNegativeButton(R.string.action_cancel, null)
						.show();

			}

		} catch (Exception e) { e.printStackTrace(); }

	}

	/**
	 * An id above 0 updates that recent-share row; 0 or less inserts through setIf. Content must
	 * not be null, since its length is read before the dialog opens; a null throws inside the try
	 * and no dialog appears.
	 */
	public static void showNewEntry(final Activity_Base context, final int id, String title, String content, final Runnable mAfterDone) {

		try {

			// Example: an empty title with 45-character content gives the first 20 characters as
			// title; content of 20 characters or fewer leaves the title empty.
			String initialTitle = (TextUtils.isEmpty(title) && content.length() > 20) ? content.substring(0,20) : title;

			DialogInput.showStringMultiWithTitle(
					context,
					initialTitle,
					content,
					"Add to recent share",
					(newTitle, newValue) -> {

						if( id > 0 ) {
							Table_QuickShareRecent.update(context, id, newTitle, newValue);
						} else {
							Table_QuickShareRecent.setIf(context, newTitle, newValue, "T");
						}

						// mAfterDone is optional, and its failures are only printed, after the row
						// has already been written.
						if( mAfterDone != null )
							try { mAfterDone.run(); } catch ( Exception e ) { e.printStackTrace(); }

					}
			);

		} catch (Exception e) { e.printStackTrace(); }

	}

	/**
	 * The activity is started from the given context, so the result with request code 110 is
	 * delivered to that activity's onActivityResult rather than to a fragment.
	 */
	public static void addCustomShare(Activity context) {

		try {

			Intent mIntent = new Intent(context, Activity_Share.class);

			mIntent.putExtra("CUSTOM_CMD", true);
			mIntent.putExtra("DATA_ONLY", true);

			context.startActivityForResult(mIntent,110);

		} catch ( Exception e ) { e.printStackTrace(); }

	}

	@Override
	protected void onActivityResult(int request, int resultCode, Intent data) {

		// Only an OK result for request 110 is handled here; any other result, or an exception
		// while storing, falls through to super.
		if( request == 110 && resultCode == Activity.RESULT_OK ) {

			try {

				ArrayList<Integer> selection = data.getIntegerArrayListExtra("DATA");

				if( data.hasExtra("DATA_STR") ) {
					ArrayList<String> selectionStr = data.getStringArrayListExtra("DATA_STR");
				}

				// Each id in DATA becomes one Table_QuickShareCustom row tagged with the MODULE
				// extra (0 if absent) and the current date-time string; a missing DATA list throws
				// and falls through to super.
				int iCount = selection.size();

				for( int i = 0; i < iCount; i++ )
					new Table_QuickShareCustom(context, Db).set(selection.get(i), data.getIntExtra("MODULE",0), DateUtils.getDateTimeStr());

				// Selecting the Custom tab triggers its refresh through the tab listener, so the
				// new rows appear.
				tabLayout.getTabAt(1).select();

				return;

			} catch (Exception e) { e.printStackTrace(); }

		}

		super.onActivityResult(request, resultCode, data);

	}

	@Override
	public void onClick(View view) {

		try {
			// View clicks from the shared layout go to the fragment on the current page, which
			// handles its own bottom-bar buttons.
			mSectionsPagerAdapter.getLocalItem(mViewPager.getCurrentItem()).onClick(view);
		} catch ( Exception e ) { e.printStackTrace(); }

	}

}
