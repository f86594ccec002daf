package main.java.com.selvavia._new_ui.module_home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BatteryInfo;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/**
 * @desc The main screen. Its bottom bar switches the content between the tabs Home (9000),
 * Modules (9100), Calendar (9200) and Options (9300); the voice button opens the voice guide. It
 * is brought forward with the tab to show in BOTTOMBAR_TAB, and the search box searches all
 * modules.
 */
public class Activity_Home extends Activity_Main {

	/* Set while the screen exists, so that the battery receiver can refresh it. */
	public static Activity_Home mActivityHomeInstance = null;
	/* When the contacts were last sent for indexing (Fragment_Contacts). */
	public static long ContactLastIndexTime = 0;

	/* While charging, the battery status is read again at this interval. */
	private static final long BATTERY_REFRESH_INTERVAL = 60 * 1000;

	private final Handler mBatteryHandler = new Handler();
	private final Runnable mBatteryRefresh = this::refreshBattery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityHomeInstance = this;

		setModeToContent();
		setContainerView(0, R.menu.__base);
		setHandles(true, true);
		setSearchBarToSearchMode(true);

		try {
			// The tabs show here instead of bringing this screen forward again.
			mainViewBottomBar.setOnButtonSelected((button, module) -> showTab(module));
		} catch (Exception e) {
			e.printStackTrace();
		}

		selectTab(getIntent().getIntExtra(BOTTOMBAR_TAB, Modules.HOME_HOME));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra(BOTTOMBAR_TAB))
			selectTab(intent.getIntExtra(BOTTOMBAR_TAB, Modules.HOME_HOME));
	}

	@Override
	public void onResume() {
		super.onResume();
		startAutoRefreshBattery();
	}

	@Override
	public void onPause() {
		mBatteryHandler.removeCallbacks(mBatteryRefresh);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mBatteryHandler.removeCallbacks(mBatteryRefresh);
		if (mActivityHomeInstance == this)
			mActivityHomeInstance = null;
		super.onDestroy();
	}

	/**
	 * The home tabs switch here; every other id opens its screen.
	 */
	@Override
	public void navigate(int id) {
		switch (id) {
			case Modules.HOME_HOME:
			case Modules.HOME_MODULES:
			case Modules.HOME_CALENDAR:
			case Modules.HOME_OPTIONS:
				selectTab(id);
				break;
			default:
				super.navigate(id);
				break;
		}
	}

	/**
	 * Checks the bottom-bar button of the tab, which shows it.
	 */
	private void selectTab(int module) {
		try {
			mainViewBottomBar.setChecked(getTabIndex(module), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The index of the tab's button in Activity_Base_BottomBar (index 2 is the voice button).
	 */
	private static int getTabIndex(int module) {
		switch (module) {
			case Modules.HOME_MODULES:
				return 1;
			case Modules.HOME_CALENDAR:
				return 3;
			case Modules.HOME_OPTIONS:
				return 4;
			case Modules.HOME_HOME:
			default:
				return 0;
		}
	}

	private void showTab(int module) {
		try {
			FragmentEx fragment = Modules.getFragment(module, getIntent().getExtras());
			if (fragment != null)
				attachFragment(fragment, true, R.string.search_everywhere, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the battery status now and, while charging, again every minute.
	 */
	public void startAutoRefreshBattery() {
		mBatteryHandler.removeCallbacks(mBatteryRefresh);
		refreshBattery();
	}

	private void refreshBattery() {
		try {
			Receiver_BatteryInfo.BatteryInformation batteryInformation = Receiver_BatteryInfo.BatteryInformation.get(context);

			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
			if (fragment instanceof Fragment_Home_Home)
				((Fragment_Home_Home) fragment).showBattery(batteryInformation);

			if (batteryInformation != null && batteryInformation.isCharging)
				mBatteryHandler.postDelayed(mBatteryRefresh, BATTERY_REFRESH_INTERVAL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
