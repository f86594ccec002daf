package com.johnnysapp.jobs.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.base.base.Activity_Base_PlusView;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDoParcel;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Picker;
import main.java.com.selvavia._new_ui.module_media.Picker.classes.DownloadNotificationService;
import main.java.com.selvavia._new_ui.module_media.Picker.classes.Prayer;
import main.java.com.selvavia._new_ui.module_todo.Activity_Sent_toDos;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_PLST;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_Prayer;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDos;
import main.java.com.selvavia._new_ui.module_todo.Activity_TodoTypes;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/**
 * To-dos and their variants (general, timed message, priority list, planning, track duration,
 * prayer), reached from the To-dos module and the quick-add screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDosJobTest {

	/**
	 * Application context from Screens.app(), read by the alarm checks and the direct model calls.
	 */
	private Context context;

	@Before
	public void setUp() {
		// Runs before each test, so counts such as zero to-dos after a refused save see only this
		// test's rows.
		Screens.reset();
		context = Screens.app();
	}

	/**
	 * Result rows come back with columns joined by "|" and each row ended by "\n", the form the
	 * expected strings below are written in.
	 */
	private static String query(String sql) {
		return Screens.query(ActivityEx.Db, sql);
	}

	/**
	 * Reads a single number from the query, usually a COUNT(*).
	 */
	private static int count(String sql) {
		return Screens.count(ActivityEx.Db, sql);
	}

	/** The to-dos module tab as the user sees it: the texts of its list. */
	private static String tab(Screens.Screen todos, int position) {
		((Activity_ToDos) todos.activity).mSectionsPagerAdapter.getLocalItem(position).refresh();
		// Lets the refreshed adapter rebind before its rows are read.
		Screens.settle();
		// Joins the row texts with spaces so callers can test with contains() for a to-do's name.
		return String.join(" ", Screens.texts(Screens.page(todos, position).findViewById(R.id.rvToDoList)));
	}

	/**
	 * Walks the full route Home, then To-dos, then +, then the type list, then the General
	 * Reminder entry, rather than opening the entry screen directly.
	 */
	@Test
	public void aGeneralToDoAddedFromTheModuleIsStoredWithItsReminderListedAndAlarmed() throws Exception {
		// The screens opened here stay open until closed below, so the list at the end is read on
		// the same To-dos screen the walk began from.
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		((Activity_Base) home.activity).navigate(Modules.TODO_LIST);
		Screens.Screen todos = Screens.openNext(home, Activity_ToDos.class);
		Screens.menu(todos, R.id.action_add);
		Screens.Screen types = Screens.openNext(todos, Activity_TodoTypes.class);
		Screens.tapRow(types.activity.findViewById(R.id.rvReadOnlyTypes), "General Reminder");
		Screens.Screen entry = Screens.openNext(types, Activity_ToDoEntry_GNRL.class);
		// The type row decides the entry's mode through the TASK_TYPE extra.
		assertEquals("GNRL", entry.intent.getStringExtra("TASK_TYPE"));

		Screens.type(entry, R.id.edName, "Pay the electricity bill");
		Screens.type(entry, R.id.edNotes, "before the 5th");
		Screens.menu(entry, R.id.action_save);
		// The latest toast is the failure message, so a refused save shows its reason when this
		// fails.
		assertTrue(ShadowToast.getTextOfLatestToast(), entry.activity.isFinishing());

		// Joins each to-do to its reminder by TYPE 'T' and PID; with one to-do saved, the result
		// is one row.
		String saved = query("SELECT T.TASK_NAME,T.TASK_TYPE,T.TASK_NOTE,T.TASK_TIME,R.REMINDER,R.REMINDED,R.REMIND_ON FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID");
		// trim drops the trailing newline before splitting; the fields are name, type, note, time,
		// reminder, reminded and remind-on, in indexes 0 to 6.
		String[] f = saved.trim().split("\\|");
		// f[3] and f[6] depend on the clock, so only the fixed fields are compared; f[6] is
		// checked below.
		assertEquals(saved, "Pay the electricity bill|GNRL|before the 5th|T|F", f[0] + "|" + f[1] + "|" + f[2] + "|" + f[4] + "|" + f[5]);
		// The reminder is due half an hour ahead, at the event time; it is the scheduler's next
		// reminder, and the app's wake-up alarm is armed.
		Date remindOn = DateUtils.getDateTime(f[6]);
		// With a delta the ints widen to the double overload, so any gap from 29 to 31 minutes
		// passes, absorbing the time spent saving.
		assertEquals(30, DateUtils.diffInMinutesAbs(remindOn, DateUtils.getDateTime()), 1);
		// The scheduler's next reminder must be this exact instant, not only some reminder.
		assertEquals(remindOn, Alarm_Receiver.getTime_Reminders(context));
		// Reads the shadow AlarmManager's queue; an empty queue gives null here.
		assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

		// Both screens above To-dos are closed so the list check runs on the To-dos screen itself.
		Screens.close(entry);
		Screens.close(types);
		// tab() is called once for the check and once more for the failure message.
		assertTrue(tab(todos, 0), tab(todos, 0).contains("Pay the electricity bill"));
	}

	/** From the To-dos screen: + (quick add), then the named quick-add button. */
	private static Screens.Screen quickAdd(Screens.Screen todos, int button, Class<?> entry) throws Exception {
		// fabActions opens the quick-add screen over To-dos.
		Screens.click(todos.activity.findViewById(R.id.fabActions));
		Screens.Screen plus = Screens.openNext(todos, Activity_Base_PlusView.class);
		Screens.click(plus.activity.findViewById(button));
		Screens.Screen screen = Screens.openNext(plus, entry);
		// Closed once the entry screen is open, so saving and closing the entry leads back to
		// To-dos.
		Screens.close(plus);
		return screen;
	}

	/**
	 * Saves three items through three quick-add buttons, then checks that each lands on its own
	 * tab.
	 */
	@Test
	public void planningPriorityListAndTrackDurationFromQuickAddGoToTheirOwnTabs() throws Exception {
		Screens.Screen todos = Screens.open(Screens.intent(Activity_ToDos.class));

		// The Planning button opens the same entry screen class as the priority list; only the
		// stored type tells them apart.
		Screens.Screen plan = quickAdd(todos, R.id.btnToDoPLAN, Activity_ToDoEntry_PLST.class);
		Screens.type(plan, R.id.edNotes, "Water the garden");
		Screens.menu(plan, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), plan.activity.isFinishing());
		Screens.close(plan);

		Screens.Screen plst = quickAdd(todos, R.id.btnToDoPLST, Activity_ToDoEntry_PLST.class);
		Screens.type(plst, R.id.edNotes, "Renew the car insurance");
		Screens.menu(plst, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), plst.activity.isFinishing());
		Screens.close(plst);

		// A tracked duration is entered on the general entry screen and is stored with type TIMR.
		Screens.Screen trak = quickAdd(todos, R.id.btnToDoTRAK, Activity_ToDoEntry_GNRL.class);
		Screens.type(trak, R.id.edName, "Gym session");
		Screens.menu(trak, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), trak.activity.isFinishing());
		Screens.close(trak);

		// Planning is for today (D) and priority items carry no alert; a tracked duration has no
		// reminder until one is switched on.
		assertEquals("Water the garden|PLAN|F|D\nRenew the car insurance|PLST|F|D\nGym session|TIMR|F|N\n",
				query("SELECT T.TASK_NOTE||T.TASK_NAME,T.TASK_TYPE,R.REMINDER,R.RFRQ FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID ORDER BY T.ID"));
		// Pages 0 to 3 of the pager are To-do, Planning, Priority and Durations, in that order.
		String todo = tab(todos, 0), planning = tab(todos, 1), priority = tab(todos, 2), durations = tab(todos, 3);
		assertTrue(planning, planning.contains("Water the garden") && !planning.contains("Renew"));
		assertTrue(priority, priority.contains("Renew the car insurance") && !priority.contains("Water"));
		assertTrue(durations, durations.contains("Gym session") && !durations.contains("Renew"));
		// None of the three may also appear on the general To-do tab.
		assertFalse(todo, todo.contains("Gym session") || todo.contains("Renew") || todo.contains("Water"));
	}

	/** The To-dos module's + opens the types; a tap on the type opens its entry screen. */
	private Screens.Screen entryOfType(String typeName, Class<?> entry) throws Exception {
		// Opens the type list directly, without the module screen under it.
		Screens.Screen types = Screens.open(Screens.intent(Activity_TodoTypes.class));
		Screens.tapRow(types.activity.findViewById(R.id.rvReadOnlyTypes), typeName);
		return Screens.openNext(types, entry);
	}

	/** Picks the item at that place of the list the screen's dialog shows. */
	private static void chooseItem(Screens.Screen screen, int position) {
		// The helper takes the dialog the activity shows now; the assertion gives a readable
		// failure when none is up.
		AlertDialog dialog = (AlertDialog) Screens.shownDialog(screen.activity);
		assertNotNull("no dialog on " + screen.name(), dialog);
		ListView list = dialog.getListView();
		// Clicks the row built by the adapter for that position; the position is also passed as
		// the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Lets the click's handler open its next dialog or screen before the caller goes on.
		Screens.settle();
	}

	/**
	 * Clearing the toasts first makes sure the toast compared is the one this save raised.
	 */
	private static void saveRefused(Screens.Screen entry, int message) {
		ShadowToast.reset();
		Screens.menu(entry, R.id.action_save);
		assertEquals(Lang.getString(entry.activity, message), ShadowToast.getTextOfLatestToast());
		// A refused save must leave the screen open for correction.
		assertFalse(entry.activity.isFinishing());
	}

	@Test
	public void aPrayerNeedsItsMediaAndTakesAVideoLink() throws Exception {
		Screens.Screen prayer = entryOfType("Prayers", Activity_ToDoEntry_Prayer.class);
		Screens.type(prayer, R.id.edName, "Evening prayer");
		// A name alone is not enough; the prayer's media is required.
		saveRefused(prayer, R.string.please_select_prayer_media);

		Screens.click(prayer.activity.findViewById(R.id.edPrayerFile));
		// The second item of the media menu opens an input dialog for a link, filled next.
		chooseItem(prayer, 1);
		((EditText) Screens.shownDialog(prayer.activity).findViewById(R.id.input)).setText("https://video.example/watch?v=evening");
		// Pressing OK stores the link as the prayer's media, which the save below then accepts.
		Screens.answer(prayer, DialogInterface.BUTTON_POSITIVE);
		Screens.menu(prayer, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), prayer.activity.isFinishing());

		// The media ends up in CONTACT_URI, in a form joined with "---".
		String saved = query("SELECT T.TASK_NAME,T.TASK_TYPE,T.CONTACT_URI,R.REMINDER,R.RFRQ FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID");
		assertTrue(saved, saved.startsWith("Evening prayer|PRAY|"));
		// The URI must end in "---" and the link, and the reminder must be on (T) with frequency
		// D.
		assertTrue(saved, saved.trim().endsWith("---https://video.example/watch?v=evening|T|D"));
	}

	/**
	 * Follows the online route: picker, filter by religion, download, back to the prayer with the
	 * file kept.
	 */
	@Test
	public void aPrayerTakesOneFromTheOnlineCatalogue() throws Exception {
		// Storage permissions are granted up front so the download may write its file.
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		DownloadNotificationService downloader = Robolectric.buildService(DownloadNotificationService.class).create().get();
		// Routes the app's bind to DownloadNotificationService to this instance's binder, so the
		// test can later inspect the same service.
		shadowOf(Screens.app()).setComponentNameAndServiceForBindService(new ComponentName(Screens.app(), DownloadNotificationService.class), downloader.onBind(null));
		// Switches the test setup to online, which the Online page's catalogue fetch relies on.
		Screens.online();
		Screens.Screen prayer = entryOfType("Prayers", Activity_ToDoEntry_Prayer.class);
		Screens.type(prayer, R.id.edName, "Morning prayer");

		// "Select media" opens the media picker; its Online page lists the prayer catalogue of the
		// server (stubs/server) once a filter is picked.
		Screens.click(prayer.activity.findViewById(R.id.edPrayerFile));
		// The first item of the media menu opens the media picker instead of the link dialog.
		chooseItem(prayer, 0);
		Screens.Screen picker = Screens.openNext(prayer, Activity_Media_Picker.class, 604);
		((Activity_Base) picker.activity).mViewPager.setCurrentItem(3);
		Screens.settle();
		View online = Screens.page(picker, 3);
		Screens.click(online.findViewById(R.id.edFilterReligion));
		AlertDialog religions = (AlertDialog) Screens.shownDialog(picker.activity);
		// The first religion offered must be Christian, and picking it filters the list.
		assertEquals("Christian", religions.getListView().getAdapter().getItem(0));
		// Picking an item dismisses the dialog and starts the catalogue load.
		shadowOf(religions).clickOnItem(0);
		RecyclerView list = online.findViewById(R.id.rvItems);
		// The list fills asynchronously, so the test waits until the expected row has appeared.
		assertTrue(Screens.waitFor(() -> Screens.rows(list).contains("Morning prayer")));
		String rows = Screens.rows(list);
		// Gayatri must be filtered out, while both Christian prayers are listed.
		assertTrue(rows, rows.contains("The Lord's prayer") && rows.contains("Morning prayer") && !rows.contains("Gayatri"));

		// Picking one downloads it and hands it to the prayer, which keeps it.
		Screens.tapRow(list, "Morning prayer");
		// The picker finishes only once the download has handed the file back.
		assertTrue(Screens.waitFor(picker.activity::isFinishing));
		// The download service stays in the foreground through the download's updates.
		assertFalse(shadowOf(downloader).isForegroundStopped());
		Screens.close(picker);
		// The entry shows only the file name; the full path is stored on save.
		assertEquals("morning_prayer.wav", ((EditText) prayer.activity.findViewById(R.id.edPrayerFile)).getText().toString());
		Screens.menu(prayer, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), prayer.activity.isFinishing());
		String media = query("SELECT CONTACT_URI FROM todo_list WHERE TASK_TYPE='PRAY'").trim();
		File file = new File(DirHelper.DIR_PRAYERS, "morning_prayer.wav");
		// The stored media ends with the file name and then the absolute path under
		// DirHelper.DIR_PRAYERS, joined by "---".
		assertTrue(media, media.endsWith("---morning_prayer.wav---" + file.getAbsolutePath()));
		// The saved file must have exactly the expected length in bytes, so a partial download
		// fails here.
		assertEquals(844, file.length());
	}

	/**
	 * Runs the download service directly, without any screen, on a download that does not finish.
	 */
	@Test
	public void aPrayerDownloadCutOffMidwayIsNeitherKeptNorShownDone() throws Exception {
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// The prayers directory must exist before the service tries to write into it.
		DirHelper.createSubDirs(Screens.app());
		DownloadNotificationService downloader = Robolectric.buildService(DownloadNotificationService.class).create().get();
		Prayer evening = new Prayer();
		// The URL is built on Screens.stalledServer(); the service is expected to report failure
		// for it.
		evening.set(Screens.stalledServer() + "prayers/evening.wav", "Evening prayer", "", "English", "Christian", "", "", 1000);
		downloader.startDownload(0, evening);
		// Waits until the service stops downloading, however the transfer ends.
		assertTrue(Screens.waitFor(() -> !downloader.isDownloading()));
		// LOCAL_URL is where the file would have been kept; a partial file must not remain there.
		assertFalse(new File(evening.LOCAL_URL).exists());
		// The progress text must read "failed", not a completed state.
		assertEquals("failed", downloader.getProgressStr());
	}

	/**
	 * Each refused save checks one rule in turn: name, then message text, then a time not in the
	 * past.
	 */
	@Test
	public void aTimedMessageNeedsANameATextAndATimeNotPast() throws Exception {
		Screens.Screen sms = entryOfType("Timed Message", Activity_ToDoEntry_GNRL.class);
		// The Timed Message row opens the general entry screen with type SMS.
		assertEquals("SMS", sms.intent.getStringExtra("TASK_TYPE"));
		saveRefused(sms, R.string.msg_enter_name);
		Screens.type(sms, R.id.edName, "Mom 9876543210");
		saveRefused(sms, R.string.msg_empty_message);
		Screens.type(sms, R.id.edNotes, "Happy birthday!");
		// getDateTime takes an offset in minutes, so this is two hours before now.
		Date past = DateUtils.getDateTime(-120);
		Screens.type(sms, R.id.edEventDate, DateUtils.getLocalDate(past));
		Screens.type(sms, R.id.edEventTime, DateUtils.getLocalTime(past));
		saveRefused(sms, R.string.msg_reminder_time_error);
		// None of the refused saves may have stored a row.
		assertEquals(0, count("SELECT COUNT(*) FROM todo_list"));

		// Ninety minutes ahead passes the rule that the time is not in the past.
		Date later = DateUtils.getDateTime(90);
		Screens.type(sms, R.id.edEventDate, DateUtils.getLocalDate(later));
		Screens.type(sms, R.id.edEventTime, DateUtils.getLocalTime(later));
		Screens.menu(sms, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), sms.activity.isFinishing());
		// The message goes out at the event time: its reminder is on and not yet sent.
		assertEquals("Mom 9876543210|SMS|Happy birthday!|T|F|" + DateUtils.getDateTimeStr(DateUtils.clearSec(later)) + "\n",
				query("SELECT T.TASK_NAME,T.TASK_TYPE,T.TASK_NOTE,R.REMINDER,R.REMINDED,R.REMIND_ON FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID"));
	}

	@Test
	public void aTrackedDurationCantStartInTheFuture() throws Exception {
		// A tracked duration with a start an hour ahead must be refused.
		Screens.Screen trak = entryOfType("Track Duration", Activity_ToDoEntry_GNRL.class);
		Screens.type(trak, R.id.edName, "Gym session");
		Date later = DateUtils.getDateTime(60);
		Screens.type(trak, R.id.edEventDate, DateUtils.getLocalDate(later));
		Screens.type(trak, R.id.edEventTime, DateUtils.getLocalTime(later));
		saveRefused(trak, R.string.msg_event_time_future_error);
	}

	/**
	 * Cancelling the confirm dialog keeps the row; confirming removes both the to-do and its
	 * reminder.
	 */
	@Test
	public void aLongPressDeletesAToDoWithItsReminderOnlyOnceConfirmed() throws Exception {
		// The to-do is created directly, due in 120 minutes, so it shows on the first tab.
		Screens.toDo("Book the dentist", "GNRL", DateUtils.getDateTime(120));
		Screens.Screen todos = Screens.open(Screens.intent(Activity_ToDos.class));
		RecyclerView list = Screens.page(todos, 0).findViewById(R.id.rvToDoList);

		Screens.row(list, "Book the dentist").performLongClick();
		Screens.settle();
		// The second item of the long-press menu is delete, which asks for confirmation.
		chooseItem(todos, 1);
		// The confirm text must name the to-do being deleted.
		assertTrue(Screens.texts(Screens.shownDialog(todos.activity)).contains(Lang.getString(context, R.string.label_confirm_delete_x, "Book the dentist")));
		// Cancelling first proves nothing is deleted before confirmation.
		Screens.answer(todos, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, count("SELECT COUNT(*) FROM todo_list"));

		Screens.row(list, "Book the dentist").performLongClick();
		Screens.settle();
		chooseItem(todos, 1);
		Screens.answer(todos, DialogInterface.BUTTON_POSITIVE);
		// The two counts are added, so both tables must be empty for the sum to be 0.
		assertEquals(0, count("SELECT COUNT(*) FROM todo_list") + count("SELECT COUNT(*) FROM reminders"));
		assertTrue(tab(todos, 0), !tab(todos, 0).contains("Book the dentist"));
	}

	/**
	 * Adds the type through the editor reached from Home, then picks it on a general to-do.
	 */
	@Test
	public void aCustomTypeMadeInTheTypesEditorCanBePickedForAToDo() throws Exception {
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		((Activity_Base) home.activity).navigate(Modules.PARA_TODO);
		Screens.Screen editor = Screens.openNext(home, Activity_TodoTypes.class);
		Screens.menu(editor, R.id.action_add);
		// Typed as "vet"; the query below finds it stored as VET.
		Screens.type(editor, R.id.edPcode, "vet");
		Screens.type(editor, R.id.edDescription, "Vet visit");
		Screens.menu(editor, R.id.action_save);
		// READONLY F marks it as a user-made type, not a built-in one.
		assertEquals("VET|Vet visit|F\n", query("SELECT PCODE,DESCRIPTION,READONLY FROM para WHERE PTYPE='TODO' AND PCODE='VET'"));
		Screens.close(editor);

		// The type picker of a general to-do offers the new type, but not the kinds with their own screens.
		Screens.Screen entry = entryOfType("General Reminder", Activity_ToDoEntry_GNRL.class);
		Screens.click(entry.activity.findViewById(R.id.edToDoType));
		Screens.Screen picker = Screens.openNext(entry, Activity_TodoTypes.class);
		// The FOR extra PICK opens the type list as a picker instead of an editor.
		assertEquals("PICK", picker.intent.getStringExtra("FOR"));
		String offered = String.join(" ", Screens.texts(picker.activity.findViewById(R.id.svViewItems)));
		assertTrue(offered, offered.contains("Vet visit") && offered.contains("Call Contact"));
		// Types that have their own entry screens must not be offered in the general picker.
		assertFalse(offered, offered.contains("Priority List") || offered.contains("Planning") || offered.contains("Prayers"));
		// The custom type is picked from the rvCustomTypes list, the one built from user-made
		// types.
		Screens.tapRow(picker.activity.findViewById(R.id.rvCustomTypes), "Vet visit");
		Screens.close(picker);

		Screens.type(entry, R.id.edName, "Rex's vaccination");
		Screens.menu(entry, R.id.action_save);
		// The join to para proves the to-do's TASK_TYPE matches the new type's PCODE.
		assertEquals("Rex's vaccination|VET|Vet visit\n", query("SELECT T.TASK_NAME,T.TASK_TYPE,P.DESCRIPTION FROM todo_list T JOIN para P ON P.PTYPE='TODO' AND P.PCODE=T.TASK_TYPE"));
	}

	@Test
	public void aRemoteToDoIsQueuedAsAMessageTheReceiverReadsBack() throws Exception {
		Screens.Screen remote = entryOfType("Remote toDo", Activity_ToDoEntry_GNRL.class);
		assertTrue(remote.intent.getBooleanExtra("SEND", false));
		Screens.type(remote, R.id.edName, "Bring the tickets");
		Screens.type(remote, R.id.edNotes, "Row 12");
		ShadowToast.reset();
		// Sending without a recipient is refused with msg_select_send_to.
		Screens.menu(remote, R.id.action_send_now);
		assertEquals(Lang.getString(context, R.string.msg_select_send_to), ShadowToast.getTextOfLatestToast());

		Screens.type(remote, R.id.edSendTo, "Bob 9876543210");
		Screens.menu(remote, R.id.action_send_now);
		assertTrue(ShadowToast.getTextOfLatestToast(), remote.activity.isFinishing());
		// Nothing is kept as a local to-do; one message waits to go out, in the form a receiving
		// app turns back into a to-do.
		assertEquals(0, count("SELECT COUNT(*) FROM todo_list"));
		// Messages of source TSEND are the queued remote to-dos; one is expected.
		String message = query("SELECT MSG_TEXT FROM messaging_messages WHERE SRC='TSEND'").trim();
		// Parses the text as a receiving app would; null means the text was not in to-do form.
		ContentValues received = ToDo.getFromString(message);
		assertNotNull(message, received);
		// The reminder flag travels in the message, as well as the name and note.
		assertEquals("Bring the tickets|Row 12|true", received.getAsString("TASK_NAME") + "|" + received.getAsString("TASK_NOTE") + "|" + received.getAsBoolean("REMINDER"));

		// The sent list must show the to-do that was just sent.
		Screens.Screen sent = Screens.open(Screens.intent(Activity_Sent_toDos.class));
		assertTrue(Screens.texts(sent.activity).toString(), String.join(" ", Screens.texts(sent.activity)).contains("Bring the tickets"));
	}

	/**
	 * Opening a stored to-do shows it read-only; after editing, the save must still leave exactly
	 * one reminder.
	 */
	@Test
	public void aToDoOpenedFromTheListIsEditedKeepingItsOneUntouchedReminder() throws Exception {
		// Due 120 minutes ago, so its reminder is already overdue when the save runs.
		int id = Screens.toDo("Call the plumber", "GNRL", DateUtils.getDateTime(-120)).ID;
		Screens.Screen todos = Screens.open(Screens.intent(Activity_ToDos.class));
		Screens.tapRow(Screens.page(todos, 0).findViewById(R.id.rvToDoList), "Call the plumber");
		Screens.Screen entry = Screens.openNext(todos, Activity_ToDoEntry_GNRL.class);
		// The list passes the to-do's ID in the intent.
		assertEquals(id, entry.intent.getIntExtra("ID", 0));
		EditText name = entry.activity.findViewById(R.id.edName);
		assertEquals("Call the plumber", name.getText().toString());
		// The screen opens read-only until Edit is pressed.
		assertFalse(((Activity_ToDoEntry_GNRL) entry.activity).EditMode);

		Screens.menu(entry, R.id.action_edit);
		name.setText("Call the plumber again");
		// The overdue reminder was not touched, so it doesn't stop the save.
		Screens.menu(entry, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), entry.activity.isFinishing());
		// The subquery counts this to-do's reminders, which must be one.
		assertEquals("Call the plumber again|1\n", query("SELECT T.TASK_NAME,(SELECT COUNT(*) FROM reminders R WHERE R.TYPE='T' AND R.PID=T.ID) FROM todo_list T"));
		Screens.close(entry);
		assertTrue(tab(todos, 0), tab(todos, 0).contains("Call the plumber again"));
	}

	@Test
	public void turningTheReminderOffAndGoingBackAsksToSave() throws Exception {
		// Creates the to-do through the entry screen so it has a full reminder row to turn off.
		Screens.Screen added = Screens.open(Screens.intent(Activity_ToDoEntry_GNRL.class).putExtra("TASK_TYPE", "GNRL"));
		Screens.type(added, R.id.edName, "Call the plumber");
		Screens.menu(added, R.id.action_save);
		Screens.close(added);
		// count reads the single ID value here, with only one to-do stored.
		int id = count("SELECT ID FROM todo_list");
		Screens.Screen entry = Screens.open(Screens.intent(Activity_ToDoEntry_GNRL.class).putExtra("ID", id));
		Screens.menu(entry, R.id.action_edit);
		// Turning the switch off is an unsaved change, so Back must ask instead of closing.
		Screens.click(entry, R.id.swReminderEnabled);
		entry.activity.onBackPressed();
		Screens.settle();
		assertFalse(entry.activity.isFinishing());
		// Answering yes saves the change, and the reminder row is turned off (F).
		Screens.answer(entry, DialogInterface.BUTTON_POSITIVE);
		assertEquals("F\n", query("SELECT REMINDER FROM reminders WHERE TYPE='T' AND PID=" + id));
	}

	/**
	 * Completing a tracked duration removes the to-do and writes a log entry with the time it
	 * took.
	 */
	@Test
	public void endingATrackedDurationLogsTheTimeTakenAndEndsIt() throws Exception {
		// Started 45 minutes ago, which the log below must record.
		Screens.toDo("Gym session", "TIMR", DateUtils.getDateTime(-45));
		Screens.Screen todos = Screens.open(Screens.intent(Activity_ToDos.class));
		assertTrue(tab(todos, 3), tab(todos, 3).contains("Gym session"));
		Screens.click(Screens.row(Screens.page(todos, 3).findViewById(R.id.rvToDoList), "Gym session").findViewById(R.id.btnComplete));
		// The checkbox in the completion dialog is ticked before confirming, which is what ends
		// the duration.
		Screens.click(Screens.shownDialog(todos.activity).findViewById(R.id.cbSelected));
		Screens.answer(todos, DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, count("SELECT COUNT(*) FROM todo_list"));
		String log = query("SELECT PTYPE,TRN_NAME,TRN_DESC FROM transactions");
		assertTrue(log, log.startsWith("TODO|Gym session|Gym session\n"));
		// The time taken must appear as "45 minutes" on a line of its own.
		assertTrue(log, log.contains("\n45 minutes\n"));
		assertFalse(tab(todos, 3), tab(todos, 3).contains("Gym session"));
	}

	/**
	 * Repeating the to-do must keep its day and time of month.
	 */
	@Test
	public void aToDoRepeatedEveryTwoMonthsKeepsItsDayOfTheMonth() {
		// Starts on 2020-01-15 at 10:00, well in the past.
		int id = Screens.toDo("Pay the rent", "GNRL", DateUtils.getDateTime("2020-01-15 10:00:00")).ID;
		// RFRQ M with RFRQDAYS 2 sets the reminder to repeat every two months.
		ActivityEx.Db.execSQL("UPDATE reminders SET RFRQ='M',RFRQDAYS=2 WHERE TYPE='T' AND PID=" + id);
		Reminder.updateRepeatReminders(context);
		// The repeat is stored as a new to-do, so it has an ID greater than the original's.
		String next = Screens.text(ActivityEx.Db, "SELECT TASK_TIME FROM todo_list WHERE ID>" + id);
		// Only the day and time are checked, so any month with the 15th at 10:00:00 passes.
		assertTrue(next, next.endsWith("-15 10:00:00"));
	}

	/**
	 * When a tracked duration repeats, its reminder must keep the same lead time before the new
	 * start.
	 */
	@Test
	public void aTrackedDurationRepeatedKeepsItsReminderAsFarAheadOfTheNextStart() {
		// Seconds are cleared so the stored times and the expected one compare equal to the
		// minute.
		Date start = DateUtils.clearSec(DateUtils.getDateTime(-45));
		ToDo gym = Screens.toDo("Gym session", "TIMR", start);
		// Sets the reminder 30 minutes before the start, which is 75 minutes ago.
		ActivityEx.Db.execSQL("UPDATE reminders SET REMIND_ON=? WHERE TYPE='T'", new Object[]{DateUtils.getDateTimeStr(DateUtils.addDateTime(start, -30, "M"))});
		// The next start is 60 minutes from now, so its reminder is expected 30 minutes from now.
		Date next = DateUtils.clearSec(DateUtils.getDateTime(60));
		ToDo.repeatATimerTodo(context, gym.ID, false, true, DateUtils.getDateStr(next), DateUtils.getTimeStr(next), "");
		// The reminder was 30 minutes before the start, and so it is before the next start.
		assertEquals(DateUtils.getDateTimeStr(DateUtils.addDateTime(next, -30, "M")) + "\n", query("SELECT REMIND_ON FROM reminders WHERE TYPE='T'"));
	}

	/**
	 * A to-do whose note is NULL must survive being passed twice through a Parcel.
	 */
	@Test
	public void aToDoHandedOnInAnIntentCanBeHandedOnAgainWithNoNoteKept() {
		ToDo toDo = Screens.toDo("Water the plants", "GNRL", new Date());
		// Loads the stored record into the object before its fields are changed.
		assertTrue(toDo.openToDo(toDo.ID));
		// A NULL note is the case under test: it must stay NULL, not become text.
		toDo.record().putNull("TASK_NOTE");
		// Two rounds through a Parcel stand for a to-do being passed on twice through intents.
		ToDo back = handedOn(handedOn(new ToDoParcel(toDo))).getToDo(context, ActivityEx.Db);
		assertEquals("Water the plants", back.record().getAsString("TASK_NAME"));
		assertNull(back.record().getAsString("TASK_NOTE"));
	}

	/** The parcel as the next screen reads it from its intent. */
	private static ToDoParcel handedOn(ToDoParcel parcel) {
		// Takes a Parcel from Android's pool; recycle below returns it.
		Parcel p = Parcel.obtain();
		p.writeParcelable(parcel, 0);
		// Rewinds to the start, without which the read would begin after the data just written.
		p.setDataPosition(0);
		ToDoParcel read = p.readParcelable(ToDoParcel.class.getClassLoader());
		p.recycle();
		return read;
	}
}
