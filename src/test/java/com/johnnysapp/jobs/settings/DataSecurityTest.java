package com.johnnysapp.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity_Confirm;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary_Entry;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;
import main.java.com.selvavia._new_ui.preferences.Preferences;

/** The app lock set in Settings (PIN, password), asked for by the diary, and how long an unlock lasts. */
@RunWith(RobolectricTestRunner.class)
public class DataSecurityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Screens.freshApp();
		app = Screens.app();
	}

	@Test
	public void aPinSetInSettingsGuardsTheDiary() throws Exception {
		Screens.Screen settings = Screens.open(Screens.intent(Preferences.class));
		Screens.clickHeader(settings, "Data security");
		Screens.Screen security = Screens.openNext(settings, Activity_DataSecurity.class, -1);

		// Security is off, so the PIN row goes straight to setting a new PIN, asked twice.
		Screens.click(security.activity.findViewById(R.id.llPIN));
		Screens.Screen newPin = Screens.openNext(security, Activity_DataSecurity_Confirm.class, 10101);
		assertEquals(Activity_DataSecurity_Confirm.MODE_NEW_PIN, newPin.intent.getIntExtra("mode", 0));
		for (int secret : new int[]{R.id.edPIN, R.id.edPassword})
			assertTrue("the secret shows", ((TextView) newPin.activity.findViewById(secret)).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
		Screens.type(newPin, R.id.edPIN, "1234");
		assertEquals("Confirm the new PIN", ((TextView) newPin.activity.findViewById(R.id.tvTitlePIN)).getText().toString());
		Screens.type(newPin, R.id.edPIN, "9999");
		assertEquals("The PINs do not match", ShadowToast.getTextOfLatestToast());
		assertFalse(newPin.activity.isFinishing());
		aSecondLater();
		assertEquals("", text(newPin, R.id.edPIN));
		Screens.type(newPin, R.id.edPIN, "1234");
		assertTrue(newPin.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(newPin.activity).getResultCode());
		Screens.close(newPin);

		Activity_DataSecurity.Security stored = Activity_DataSecurity.Security.init(app);
		assertTrue(stored.mStatus);
		assertEquals("APPLOCK_MODE_PIN", stored.mMode);
		assertEquals("1234", stored.mPassword);
		assertFalse(Activity_DataSecurity.diaryUnlocked(app));

		// A wrong PIN keeps the diary page closed; back from the lock closes the page unread.
		Screens.Screen diary = Screens.open(Screens.intent(Activity_Diary_Entry.class));
		Screens.Screen unlock = Screens.openNext(diary, Activity_DataSecurity_Confirm.class, 13232);
		assertEquals("DIARY", unlock.intent.getStringExtra("MODULE"));
		Screens.type(unlock, R.id.edPIN, "0000");
		assertEquals("Wrong PIN. Try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.activity.isFinishing());
		unlock.activity.onBackPressed();
		Screens.close(unlock);
		assertTrue(diary.activity.isFinishing());
		assertFalse(Activity_DataSecurity.diaryUnlocked(app));

		// The right PIN opens it.
		diary = Screens.open(Screens.intent(Activity_Diary_Entry.class));
		unlock = Screens.openNext(diary, Activity_DataSecurity_Confirm.class, 13232);
		Screens.type(unlock, R.id.edPIN, "1234");
		Screens.close(unlock);
		assertFalse(diary.activity.isFinishing());
		assertTrue(Activity_DataSecurity.diaryUnlocked(app));
		assertFalse(Activity_DataSecurity.memopadUnlocked(app));
	}

	/** Turns the lock on with the PIN 1234, as the settings screen saves it. */
	private Activity_DataSecurity.Security pinLock() {
		Activity_DataSecurity.Security lock = Activity_DataSecurity.Security.init(app);
		lock.mStatus = true;
		lock.mMode = "APPLOCK_MODE_PIN";
		lock.mPassword = "1234";
		lock.save();
		return lock;
	}

	@Test
	public void onceTheLockIsOnASettingChangeAsksForTheSecretFirst() throws Exception {
		Activity_DataSecurity.Security lock = pinLock();

		Screens.Screen security = Screens.open(Screens.intent(Activity_DataSecurity.class));
		Screens.click(security.activity.findViewById(R.id.llPassword));
		Screens.Screen confirm = Screens.openNext(security, Activity_DataSecurity_Confirm.class, 13232);
		assertEquals(Activity_DataSecurity_Confirm.MODE_CONFIRM, confirm.intent.getIntExtra("mode", 0));

		// "Forgot PIN" needs the network, then a registered e-mail: without one the login screen opens.
		Screens.click(confirm.activity.findViewById(R.id.tvForgotPIN));
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(Screens.nextStarted(confirm.activity));
		Screens.online();
		Screens.click(confirm.activity.findViewById(R.id.tvForgotPIN));
		Intent login = Screens.nextStarted(confirm.activity).intent;
		assertEquals(Activity_Login.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("FORCE", false));
		assertEquals("Please register to reset the password", ShadowToast.getTextOfLatestToast());

		// The right PIN lets the tapped row go on: a new password, asked twice, replaces the PIN.
		Screens.type(confirm, R.id.edPIN, "1234");
		Screens.close(confirm);
		Screens.Screen newPassword = Screens.openNext(security, Activity_DataSecurity_Confirm.class, 10101);
		assertEquals(Activity_DataSecurity_Confirm.MODE_NEW_PASSWORD, newPassword.intent.getIntExtra("mode", 0));
		enterPassword(newPassword, "open sesame");
		enterPassword(newPassword, "open sesame");
		assertTrue(newPassword.activity.isFinishing());
		Screens.close(newPassword);
		lock = Activity_DataSecurity.Security.init(app);
		assertEquals("APPLOCK_MODE_PASSWORD", lock.mMode);
		assertEquals("open sesame", lock.mPassword);

		// Confirmed once, the screen asks no more: switching the lock off opens every module.
		Screens.click(security.activity.findViewById(R.id.llEnableSecurity));
		assertNull(Screens.nextStarted(security.activity));
		assertFalse(Activity_DataSecurity.securityEnabled(app));
		assertTrue(Activity_DataSecurity.diaryUnlocked(app));
	}

	@Test
	public void anUnlockLastsWhileItIsCheckedWithinThirtyMinutes() {
		Activity_DataSecurity.Security lock = pinLock();
		Pref pref = Pref.init(app);

		Activity_DataSecurity.unlockModule(app, "DIARY");
		pref.setString("UNLOCKED_LAST_DIARY", DateUtils.getDateTimeStr(minutesAgo(29)));
		assertTrue(Activity_DataSecurity.diaryUnlocked(app));
		// The check moved the unlock time to now, so 29 minutes on it still holds.
		assertTrue(DateUtils.diffInMinutesAbs(DateUtils.getDateTime(pref.getString("UNLOCKED_LAST_DIARY", "")), new Date()) <= 1);
		assertFalse(Activity_DataSecurity.memopadUnlocked(app));

		pref.setString("UNLOCKED_LAST_DIARY", DateUtils.getDateTimeStr(minutesAgo(31)));
		assertFalse(Activity_DataSecurity.diaryUnlocked(app));
		assertFalse(pref.getBoolean("UNLOCKED_DIARY", true));

		// Saving any lock setting locks both modules again.
		Activity_DataSecurity.unlockModule(app, "DIARY");
		Activity_DataSecurity.unlockModule(app, "MEMOPAD");
		lock.save();
		assertFalse(Activity_DataSecurity.diaryUnlocked(app));
		assertFalse(Activity_DataSecurity.memopadUnlocked(app));
	}

	@Test
	public void aForgottenPinIsMailedToTheRegisteredAddressAfterTheWait() throws Exception {
		Activity_DataSecurity.Security lock = pinLock();
		new Settings(app, ActivityEx.Db).setSetting("P_EMAIL", "asha.pin@example.com");
		new Settings(app, ActivityEx.Db).setSetting("P_FULLNAME", "Asha");
		Screens.online();
		Screens.Screen diary = Screens.open(Screens.intent(Activity_Diary_Entry.class));
		Screens.Screen unlock = Screens.openNext(diary, Activity_DataSecurity_Confirm.class, 13232);

		// The request is mailed at once (the server keeps its outbox in its state folder) ...
		Screens.click(unlock.activity.findViewById(R.id.tvForgotPIN));
		Screens.answer(unlock, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screens.waitFor(() -> lastMail("asha.pin@example.com").contains("Subject: Reset PIN\n\nHello, your request to reset PIN is received")));
		Screens.shownDialog(unlock.activity).dismiss();

		// ... and a new PIN once the two hours have passed; it opens the diary the next time.
		Pref.init(app).setString("REQUESTED_ON", DateUtils.getDateTimeStr(minutesAgo(150)));
		Screens.click(unlock.activity.findViewById(R.id.tvForgotPIN));
		Screens.answer(unlock, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screens.waitFor(() -> lastMail("asha.pin@example.com").contains("your new PIN is")));
		String pin = lastMail("asha.pin@example.com").replaceAll("(?s).*Hello Asha, your new PIN is (\\d{4}).*", "$1");
		unlock.activity.onBackPressed();
		Screens.close(unlock);
		diary = Screens.open(Screens.intent(Activity_Diary_Entry.class));
		unlock = Screens.openNext(diary, Activity_DataSecurity_Confirm.class, 13232);
		Screens.type(unlock, R.id.edPIN, pin);
		Screens.close(unlock);
		assertFalse(diary.activity.isFinishing());
		assertTrue(Activity_DataSecurity.diaryUnlocked(app));
	}

	@Test
	public void aMailedPinOpensTheDiaryOnTheScreenThatAskedForIt() throws Exception {
		pinLock();
		new Settings(app, ActivityEx.Db).setSetting("P_EMAIL", "ravi.pin@example.com");
		new Settings(app, ActivityEx.Db).setSetting("P_FULLNAME", "Ravi");
		Screens.online();
		// A request made two and a half hours ago is ready to be served.
		Pref.init(app).setBoolean("IS_REQUESTING", true);
		Pref.init(app).setString("REQUESTED_ON", DateUtils.getDateTimeStr(minutesAgo(150)));
		Screens.Screen diary = Screens.open(Screens.intent(Activity_Diary_Entry.class));
		Screens.Screen unlock = Screens.openNext(diary, Activity_DataSecurity_Confirm.class, 13232);
		Screens.click(unlock.activity.findViewById(R.id.tvForgotPIN));
		Screens.answer(unlock, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screens.waitFor(() -> lastMail("ravi.pin@example.com").contains("your new PIN is")));
		Screens.type(unlock, R.id.edPIN, lastMail("ravi.pin@example.com").replaceAll("(?s).*your new PIN is (\\d{4}).*", "$1"));
		Screens.close(unlock);
		assertTrue(Activity_DataSecurity.diaryUnlocked(app));
	}

	@Test
	public void aVoiceUnlockAsksForTheMicrophone() throws Exception {
		pinLock();
		// Voice input is offered to the testers' accounts, online.
		new Settings(app, ActivityEx.Db).setSetting("P_EMAIL", "tester1@mail.example");
		Screens.online();
		Screens.Screen diary = Screens.open(Screens.intent(Activity_Diary_Entry.class).putExtra("FORCE_VOICE", true));
		Screens.Screen unlock = Screens.openNext(diary, Activity_DataSecurity_Confirm.class, 13232);
		assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(unlock.activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	/** The last mail in the server's outbox to that address, from its "To:" line on ("" for none). */
	private static String lastMail(String address) {
		try {
			String outbox = new String(Files.readAllBytes(new File(System.getProperty("server.state"), "outbox.txt").toPath()), StandardCharsets.UTF_8);
			int at = outbox.lastIndexOf("<" + address + ">");
			return at < 0 ? "" : outbox.substring(at);
		} catch (IOException e) {
			return "";
		}
	}

	/** Lets the screen's delayed steps (a wrong entry is cleared after a second) run. */
	private static void aSecondLater() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private static String text(Screens.Screen screen, int id) {
		return ((TextView) screen.activity.findViewById(id)).getText().toString();
	}

	/** Types into the password box and presses the keyboard's Go key. */
	private static void enterPassword(Screens.Screen screen, String password) {
		EditText box = screen.activity.findViewById(R.id.edPassword);
		box.setText(password);
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
	}

	private static Date minutesAgo(int minutes) {
		return new Date(System.currentTimeMillis() - minutes * 60_000L);
	}

}
