/*
 * Opens Activity_Home directly before each test and drives its navigation. Selecting bottom tab 1
 * and tapping the assets tile in rvModules must open Activity_Assets showing Fragment_Assets.
 * Activity_Base.navigate with a drawer id either starts a screen, such as Preferences or
 * Activity_Para with PTYPE "CATG", or, for a home tab id, switches Home's own content without
 * starting anything.
 */
package com.johnnysapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.com.selvavia._new_ui.activities.common.Activity_Para;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_assets.Activity_Assets;
import main.java.com.selvavia._new_ui.module_assets.Fragment_Assets;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Modules;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** Home (started directly, behind the start-up checks) opens the module screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

	/**
	 * Reassigned by setUp for every test.
	 */
	private Screens.Screen home;

	@Before
	public void setUp() throws Exception {
		Screens.reset();
		home = Screens.open(Screens.intent(Activity_Home.class));
	}

	@Test
	public void aModulesTileOpensItsModuleScreen() throws Exception {
		Screens.homeTab(home, 1);
		assertTrue(((Activity_Home) home.activity).getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof Fragment_Home_Modules);

		// The tile is picked by its label in the current language rather than by its position in
		// the list.
		Screens.click(Screens.item(home.activity.findViewById(R.id.rvModules), R.id.icon1, Lang.getString(home.activity, R.string.label_module_assets)));
		Screens.Screen module = Screens.openNext(home, Activity_Assets.class);
		assertTrue(((Activity_Assets) module.activity).getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof Fragment_Assets);
	}

	@Test
	public void drawerIdsWithoutAModuleOpenTheirToolsAndSettings() {
		Activity_Base base = (Activity_Base) home.activity;

		base.navigate(Modules.SETTINGS);
		// The component class name of the next started intent shows which screen navigate chose.
		assertEquals(Preferences.class.getName(), Screens.nextStarted(base).intent.getComponent().getClassName());

		base.navigate(Modules.PARA_SCRIBBLE);
		Intent para = Screens.nextStarted(base).intent;
		assertEquals(Activity_Para.class.getName(), para.getComponent().getClassName());
		assertEquals("CATG", para.getStringExtra("PTYPE"));

		// A home tab switches Home's content instead of opening a screen.
		base.navigate(Modules.HOME_CALENDAR);
		// Runs pending work first, so the null check below is not passed merely because nothing
		// had run yet.
		Screens.settle();
		assertNull(Screens.nextStarted(base));
		// HOME_CALENDAR must select bottom tab 3, read from Home's public CURRENT_BOTTOM_BAR_TAB
		// field.
		assertEquals(3, ((Activity_Home) base).CURRENT_BOTTOM_BAR_TAB);
	}
}
