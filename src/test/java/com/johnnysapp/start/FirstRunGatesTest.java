/*
 * Follows a first launch that starts at Activity_Begin. Each start-up gate is expected as the next
 * screen opened from the begin screen, with a given request code. answerAndClose answers the gate
 * until it finishes, and the test then checks the flag or setting the gate leaves behind. The
 * order checked is privacy policy, data collection (the same activity in another view mode),
 * language, then permissions. The run ends at Activity_ExpiryNotice with APP_INIT_COMPLETED still
 * false.
 */
package com.johnnysapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.activities.Activity_ChooseLanguage;
import main.java.com.selvavia._new_ui.activities.Activity_Start_Permissions;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.license.Activity_ExpiryNotice;
import main.java.com.selvavia._new_ui.license.Activity_PrivacyPolicy;

/** A first run from the launcher walks the start-up gates in order and ends at the licence's expiry notice. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunGatesTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void firstRunPassesTheGatesInOrderAndTheLicenceStopsAtTheExpiryNotice() throws Exception {
		Screens.Screen begin = Screens.open(Screens.launcherIntent());
		assertTrue(begin.activity instanceof Activity_Begin);

		// The same code 11000 is expected for both privacy-policy screens; only the _VIEW_MODE
		// extra tells them apart.
		Screens.Screen policy = Screens.openNext(begin, Activity_PrivacyPolicy.class, 11000);
		assertEquals(Activity_PrivacyPolicy._VIEW_MODE_PP, policy.intent.getStringExtra(Activity_PrivacyPolicy._VIEW_MODE));
		answerAndClose(policy);
		assertTrue(Activity_PrivacyPolicy.isPrivacyPolicyAccepted(begin.activity));

		Screens.Screen dataCollection = Screens.openNext(begin, Activity_PrivacyPolicy.class, 11000);
		assertEquals(Activity_PrivacyPolicy._VIEW_MODE_DC, dataCollection.intent.getStringExtra(Activity_PrivacyPolicy._VIEW_MODE));
		answerAndClose(dataCollection);
		assertTrue(Activity_PrivacyPolicy.isPrivacyPolicyDCAccepted(begin.activity));

		answerAndClose(Screens.openNext(begin, Activity_ChooseLanguage.class, 21212));
		assertTrue(Activity_ChooseLanguage.IsLanguageSet(begin.activity));

		answerAndClose(Screens.openNext(begin, Activity_Start_Permissions.class, 11001));
		// Read through ActivityEx.Db, the database the app uses, to see the PERMISSIONS_ASKED flag
		// left by the permissions gate.
		Settings settings = new Settings(begin.activity, ActivityEx.Db);
		assertTrue(settings.getSettingBoolean("PERMISSIONS_ASKED", false));

		// The app's build date is far in the past, so the licence check shows the notice instead of Home.
		Screens.Screen notice = Screens.openNext(begin, Activity_ExpiryNotice.class, 22222);
		TextView tvInfoNotice = notice.activity.findViewById(R.id.tvInfoNotice);
		assertEquals(Lang.getString(notice.activity, R.string.msg_app_too_old), tvInfoNotice.getText().toString());
		// The default of false also covers the case where the setting was never written.
		assertFalse(settings.getSettingBoolean("APP_INIT_COMPLETED", false));
	}

	/** Answers the gate as a user does until it closes, and hands its result back. */
	private static void answerAndClose(Screens.Screen gate) {
		// Answers at most five times and stops as soon as the gate is finishing. If a round finds
		// no answer to give, the test fails with the gate's name.
		for (int i = 0; i < 5 && !gate.activity.isFinishing(); i++)
			assertNotNull(gate.name() + " offers no answer", Screens.answerGate(gate.activity));
		assertTrue(gate.name() + " did not close", gate.activity.isFinishing());
		Screens.close(gate);
	}
}
