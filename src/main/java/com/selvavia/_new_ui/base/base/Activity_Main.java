package main.java.com.selvavia._new_ui.base.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/**
 * @desc The ui which is commonly shown for all pages like navbar or floating action button etc.
 */
public class Activity_Main extends Activity_Base {

	/* used to set current bottom bar tab. */
	public int CURRENT_BOTTOM_BAR_TAB = -1;
	public Activity_Base_BottomBar mainViewBottomBar;
	public LinearLayout llBottomActionBar;
	public FloatingActionButton fabActions;
	protected Activity_Base_NavigationDrawer mNavigationDrawer;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	// -------------------------------------MainViewControls.

	@Override
	protected void initMainViewControls() {
		// The drawer, FAB and bottom bar fields stay null until this runs. hideControls and
		// onBackPressed use them.
		super.initMainViewControls();
		initNavbar();
		initFab();
		initBottomBar();
	}

	/**
	 * common main ui controls used in all the  screen. Pass all the control into the hide method
	 * to hide from screen.
	 */
	@Override
	protected void hideControls() {
		super.hideControls();
		// A single try covers all four steps, so a failure on one control leaves the controls
		// after it visible.
		try {
			fabActions.setVisibility(View.GONE);
			llBottomActionBar.setVisibility(View.GONE);
			mNavigationDrawer.imgNavToggle.setVisibility(View.GONE);
			mNavigationDrawer.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @desc Initialise the navigation bar.
	 */
	private void initNavbar() {
		try {
			mNavigationDrawer = new Activity_Base_NavigationDrawer(this);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @desc Initialise the floating button.
	 */
	private void initFab() {
		try {
			fabActions = findViewById(R.id.fabActions);
			fabActions.setVisibility(View.VISIBLE);
			// The FAB always opens the shortcut screen.
			fabActions.setOnClickListener(view -> {
				startActivity(Activity_Base_PlusView.class);
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @desc Initialise the Bottom Bar.
	 */
	private void initBottomBar() {
		try {
			llBottomActionBar = findViewById(R.id.llBottomActionBar);
			llBottomActionBar.setVisibility(View.VISIBLE);
			mainViewBottomBar = new Activity_Base_BottomBar(this, llBottomActionBar);
			mainViewBottomBar.setOnButtonSelected((button, module) -> {
				// 9300 shows the current tab's sub-content, and -1 means nothing is selected and
				// is ignored. Any other id brings an existing Activity_Home forward on that tab
				// and finishes this screen.
				if (module == Modules.HOME_OPTIONS) {
					showSubContent(CURRENT_BOTTOM_BAR_TAB);/* Call sub tab view.*/
				} else if (module != -1) {
					Intent i = new Intent(this, Activity_Home.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra(BOTTOMBAR_TAB, module);
					startActivity(i);
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the drawer header's sign-in or profile edit: the header shows the new profile.
		if (requestCode == 12321)
			mNavigationDrawer.updateNavProfileIcons(false);
	}

	/**
	 * @desc Close navbar.
	 */
	public void closeDrawer() {
		try {
			mNavigationDrawer.closeDrawer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		CURRENT_BOTTOM_BAR_TAB = 0;
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mNavigationDrawer != null && mNavigationDrawer.mDrawerToggle != null) {
			mNavigationDrawer.mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		if (mNavigationDrawer != null && mNavigationDrawer.mDrawerToggle != null) {
			mNavigationDrawer.mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer unless BACK_PRESS_FORCED is set. Next, any tab above 0
		// returns to tab 0, or to the tab hideSubContent gives when tab 4 shows sub-content. Only
		// at tab 0 or below does the screen itself go back.
		if (mNavigationDrawer.isDrawerOpen() && !BACK_PRESS_FORCED) {
			mNavigationDrawer.closeDrawer();
		} else if (CURRENT_BOTTOM_BAR_TAB > 0) {
			int bottombarTab = 0;
			if (CURRENT_BOTTOM_BAR_TAB == 4 && isSubContentShown()) {
				bottombarTab = hideSubContent();
			}
			mainViewBottomBar.setChecked(bottombarTab, true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle sees the item first, and an item it handles goes no further.
		if (mNavigationDrawer.mDrawerToggle != null &&
				mNavigationDrawer.mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
