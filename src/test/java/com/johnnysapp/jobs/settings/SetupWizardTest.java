package com.johnnysapp.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.initial_wizard.Activity_Start_Initial_Wizard;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Entry_Wizzard;
import main.java.com.selvavia._new_ui.preferences.Preferences;

/** The set-up wizard's steps (calls, media, this phone as an asset), from Settings and from a module tile. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

	/**
	 * The application taken after Screens.freshApp() in setUp, so each test has a fresh one.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		Screens.freshApp();
		app = Screens.app();
	}

	/**
	 * From Settings the wizard starts on repeated calls; a named call is saved as weekly, two
	 * steps are declined, and Set Now on assets stores this phone and ends the wizard.
	 */
	@Test
	public void theWizardRunFromSettingsSavesAWeeklyCallAndThisPhoneAsAnAsset() throws Exception {
		Screens.Screen settings = Screens.open(Screens.intent(Preferences.class));
		Screens.clickHeader(settings, "Run the setup wizard again");
		Screens.Screen wizard = Screens.openNext(settings, Activity_Start_Initial_Wizard.class);
		assertEquals("Repeated calls", text(wizard, R.id.tvTitle));

		// Set Now shows one call row, tagged W for weekly on this step.
		Screens.click(step(wizard).findViewById(R.id.btnSetNow));
		View row = callRow(wizard);
		assertEquals("W", row.findViewById(R.id.edRepeatTask).getTag());
		((EditText) row.findViewById(R.id.edName)).setText("Call mum");
		Screens.click(step(wizard).findViewById(R.id.btnSaveContinue));
		// The query gives columns joined by | and one line per row: the name, CALL, the next day
		// at 11:00, W and T.
		assertEquals("Call mum|CALL|" + DateUtils.getDateStr(DateUtils.getNextDay(1)) + " 11:00:00|W|T\n",
				Screens.query(ActivityEx.Db, "SELECT T.TASK_NAME, T.TASK_TYPE, R.REMIND_ON, R.RFRQ, R.REMINDER FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID"));

		assertEquals("Reminders for calls", text(wizard, R.id.tvTitle));
		Screens.click(step(wizard).findViewById(R.id.btnNoThanks));
		assertEquals("Media tracking", text(wizard, R.id.tvTitle));
		Screens.click(step(wizard).findViewById(R.id.btnNoThanks));
		assertEquals("Assets", text(wizard, R.id.tvTitle));
		Screens.click(step(wizard).findViewById(R.id.btnSetNow));
		assertTrue(wizard.activity.isFinishing());
		// Only an asset with a non-empty name counts, so the phone must have been stored with its
		// name.
		assertEquals(1, Screens.count(ActivityEx.Db, "SELECT COUNT(*) FROM assets WHERE ASSET_NAME<>''"));
		assertFalse(Activity_Start_Initial_Wizard.wizardRequired(app));
	}

	@Test
	public void theWizardGoesOnFromTheFirstStepNotDoneAndRefusesAPastCall() throws Exception {
		// Marking the call step done makes the wizard open on the next step, reminders for calls.
		settings().setSettingBoolean("INIT_DATA_CALL_R", true);
		Screens.Screen wizard = Screens.open(Screens.intent(Activity_Start_Initial_Wizard.class));
		assertEquals("Reminders for calls", text(wizard, R.id.tvTitle));
		// Back on the first step shown does nothing unless the wizard was asked for.
		wizard.activity.onBackPressed();
		assertFalse(wizard.activity.isFinishing());

		Screens.click(step(wizard).findViewById(R.id.btnSetNow));
		View row = callRow(wizard);
		// On this step the row is tagged N, not W as on the repeated-calls step.
		assertEquals("N", row.findViewById(R.id.edRepeatTask).getTag());
		((EditText) row.findViewById(R.id.edName)).setText("Call the bank");
		((EditText) row.findViewById(R.id.edReminderDate)).setText(DateUtils.getLocalDate(DateUtils.getNextDay(-1)));
		// A reminder date of yesterday is refused with an error dialog and nothing is saved.
		Screens.click(step(wizard).findViewById(R.id.btnSaveContinue));
		assertTrue(Screens.texts(wizard.activity).contains(app.getString(R.string.msg_reminder_time_error)));
		assertEquals(0, Screens.count(ActivityEx.Db, "SELECT COUNT(*) FROM todo_list"));
		// The error dialog is dismissed so the next clicks reach the step.
		Screens.shownDialog(wizard.activity).dismiss();

		// With no name, Save and Continue goes on without saving.
		((EditText) row.findViewById(R.id.edName)).setText("");
		Screens.click(step(wizard).findViewById(R.id.btnSaveContinue));
		assertEquals("Media tracking", text(wizard, R.id.tvTitle));
		assertEquals(0, Screens.count(ActivityEx.Db, "SELECT COUNT(*) FROM todo_list"));

		// Set Now opens the media import; coming back from it leads to the assets step.
		Screens.click(step(wizard).findViewById(R.id.btnSetNow));
		// Set Now on media starts the import for a result with request code 21321.
		ShadowActivity.IntentForResult media = Screens.next(wizard, Activity_Media_Entry_Wizzard.class);
		assertEquals(21321, media.requestCode);
		// Even a cancelled result from the import moves on to the assets step.
		shadowOf(wizard.activity).receiveResult(media.intent, Activity.RESULT_CANCELED, null);
		Screens.settle();
		assertEquals("Assets", text(wizard, R.id.tvTitle));

		// Skip ends the wizard and clears the need for it without storing any asset.
		Screens.click(step(wizard).findViewById(R.id.btnSkipWizzard));
		assertTrue(wizard.activity.isFinishing());
		assertFalse(Activity_Start_Initial_Wizard.wizardRequired(app));
		assertEquals(0, Screens.count(ActivityEx.Db, "SELECT COUNT(*) FROM assets"));

		// From the To-Do tile's "?" the wizard ends with the call steps.
		Intent fromTile = new Intent(app, Activity_Start_Initial_Wizard.class).putExtra("FORCED", true).putExtra("ENTRY_POINT", 1);
		// With FORCED and ENTRY_POINT 1 one No Thanks leads to the call reminders, and a second
		// one ends the wizard there.
		Screens.Screen todoWizard = Screens.open(fromTile);
		Screens.click(step(todoWizard).findViewById(R.id.btnNoThanks));
		assertEquals("Reminders for calls", text(todoWizard, R.id.tvTitle));
		Screens.click(step(todoWizard).findViewById(R.id.btnNoThanks));
		assertTrue(todoWizard.activity.isFinishing());
	}

	@Test
	public void aWizardRecreatedOnRotationStillShowsItsStep() throws Exception {
		Screens.Screen wizard = Screens.open(Screens.intent(Activity_Start_Initial_Wizard.class));
		// Recreating the activity, as rotation does, replaces the instance, so the new one is
		// taken from the controller.
		wizard.controller.recreate();
		Screens.settle();
		Activity_Start_Initial_Wizard turned = (Activity_Start_Initial_Wizard) wizard.controller.get();
		assertNotNull("no step shown", turned.currentFragment);
		assertEquals("Repeated calls", ((TextView) turned.currentFragment.getView().findViewById(R.id.tvTitle)).getText().toString());
	}

	private Settings settings() {
		return new Settings(app, ActivityEx.Db);
	}

	/**
	 * Fails at once when no step view is shown, instead of failing later on a null.
	 */
	private static View step(Screens.Screen wizard) {
		View view = ((Activity_Start_Initial_Wizard) wizard.activity).currentFragment.getView();
		assertNotNull(view);
		return view;
	}

	private static String text(Screens.Screen wizard, int id) {
		return ((TextView) step(wizard).findViewById(id)).getText().toString();
	}

	/**
	 * Asserts exactly one row in the calls list and returns it.
	 */
	private static View callRow(Screens.Screen wizard) {
		ViewGroup rows = step(wizard).findViewById(R.id.llCallsList);
		assertEquals(1, rows.getChildCount());
		return rows.getChildAt(0);
	}
}
