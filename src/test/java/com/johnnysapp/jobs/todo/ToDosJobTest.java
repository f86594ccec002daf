package com.johnnysapp.jobs.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.base.base.Activity_Base_PlusView;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Picker;
import main.java.com.selvavia._new_ui.module_todo.Activity_Sent_toDos;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_PLST;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_Prayer;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDos;
import main.java.com.selvavia._new_ui.module_todo.Activity_TodoTypes;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/**
 * J5: to-dos and their variants (general, timed message, priority list, planning, track duration,
 * prayer), reached from the To-dos module and the quick-add screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDosJobTest {

	private Context context;

	@Before
	public void setUp() {
		Screens.reset();
		Screens.offline();
		// The app fills a new database's fixed rows (to-do types ...) once per process.
		DBHandler.updateComplete = false;
		DatabaseMM.updateComplete = false;
		context = RuntimeEnvironment.getApplication();
	}

	private static Screens.Screen openNext(Screens.Screen from, Class<?> expected) throws Exception {
		ShadowActivity.IntentForResult next = Screens.nextStarted(from.activity);
		assertNotNull(from.name() + " started nothing", next);
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		return Screens.open(next.intent, from, next.requestCode);
	}

	private static void menu(Screens.Screen screen, int id) {
		shadowOf(screen.activity).clickMenuItem(id);
		Screens.settle();
	}

	private static void type(Screens.Screen screen, int id, String text) {
		((EditText) screen.activity.findViewById(id)).setText(text);
	}

	/** The row of a laid-out list whose texts contain the label. */
	private static View row(RecyclerView list, String label) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (String.join(" ", textsOf(list.getChildAt(i))).contains(label)) return list.getChildAt(i);
		throw new AssertionError("no row " + label + " in " + textsOf(list));
	}

	private static java.util.List<String> textsOf(View view) {
		java.util.List<String> texts = new java.util.ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, java.util.List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static String query(String sql) {
		try (Cursor c = ActivityEx.Db.rawQuery(sql, null)) {
			StringBuilder sb = new StringBuilder();
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
				sb.append('\n');
			}
			return sb.toString();
		}
	}

	private static int count(String sql) {
		return (int) DatabaseUtils.longForQuery(ActivityEx.Db, sql, null);
	}

	/** The to-dos module tab as the user sees it: the texts of its list. */
	private static String tab(Screens.Screen todos, int position) {
		Activity_ToDos activity = (Activity_ToDos) todos.activity;
		activity.mSectionsPagerAdapter.getLocalItem(position).refresh();
		Screens.settle();
		View page = activity.mSectionsPagerAdapter.getLocalItem(position).getView();
		return String.join(" ", textsOf(page.findViewById(R.id.rvToDoList)));
	}

	@Test
	public void aGeneralToDoAddedFromTheModuleIsStoredWithItsReminderListedAndAlarmed() throws Exception {
		Screens.Screen home = Screens.open(new Intent(context, Activity_Home.class), null, -1);
		((Activity_Base) home.activity).navigate(Modules.TODO_LIST);
		Screens.Screen todos = openNext(home, Activity_ToDos.class);
		menu(todos, R.id.action_add);
		Screens.Screen types = openNext(todos, Activity_TodoTypes.class);
		Screens.click(row(types.activity.findViewById(R.id.rvReadOnlyTypes), "General Reminder"));
		Screens.Screen entry = openNext(types, Activity_ToDoEntry_GNRL.class);
		assertEquals("GNRL", entry.intent.getStringExtra("TASK_TYPE"));

		type(entry, R.id.edName, "Pay the electricity bill");
		type(entry, R.id.edNotes, "before the 5th");
		menu(entry, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), entry.activity.isFinishing());

		String saved = query("SELECT T.TASK_NAME,T.TASK_TYPE,T.TASK_NOTE,T.TASK_TIME,R.REMINDER,R.REMINDED,R.REMIND_ON FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID");
		String[] f = saved.trim().split("\\|");
		assertEquals(saved, "Pay the electricity bill|GNRL|before the 5th|T|F", f[0] + "|" + f[1] + "|" + f[2] + "|" + f[4] + "|" + f[5]);
		// The reminder is due half an hour ahead, at the event time; it is the scheduler's next
		// reminder, and the app's wake-up alarm is armed.
		Date remindOn = DateUtils.getDateTime(f[6]);
		assertEquals(30, DateUtils.diffInMinutesAbs(remindOn, DateUtils.getDateTime()), 1);
		assertEquals(remindOn, Alarm_Receiver.getTime_Reminders(context));
		assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

		Screens.close(entry);
		Screens.close(types);
		assertTrue(tab(todos, 0), tab(todos, 0).contains("Pay the electricity bill"));
	}

	/** From the To-dos screen: + (quick add), then the named quick-add button. */
	private static Screens.Screen quickAdd(Screens.Screen todos, int button, Class<?> entry) throws Exception {
		Screens.click(todos.activity.findViewById(R.id.fabActions));
		Screens.Screen plus = openNext(todos, Activity_Base_PlusView.class);
		Screens.click(plus.activity.findViewById(button));
		Screens.Screen screen = openNext(plus, entry);
		Screens.close(plus);
		return screen;
	}

	@Test
	public void planningPriorityListAndTrackDurationFromQuickAddGoToTheirOwnTabs() throws Exception {
		Screens.Screen todos = Screens.open(new Intent(context, Activity_ToDos.class), null, -1);

		Screens.Screen plan = quickAdd(todos, R.id.btnToDoPLAN, Activity_ToDoEntry_PLST.class);
		type(plan, R.id.edNotes, "Water the garden");
		menu(plan, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), plan.activity.isFinishing());
		Screens.close(plan);

		Screens.Screen plst = quickAdd(todos, R.id.btnToDoPLST, Activity_ToDoEntry_PLST.class);
		type(plst, R.id.edNotes, "Renew the car insurance");
		menu(plst, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), plst.activity.isFinishing());
		Screens.close(plst);

		Screens.Screen trak = quickAdd(todos, R.id.btnToDoTRAK, Activity_ToDoEntry_GNRL.class);
		type(trak, R.id.edName, "Gym session");
		menu(trak, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), trak.activity.isFinishing());
		Screens.close(trak);

		// Planning is for today (D) and priority items carry no alert; a tracked duration has no
		// reminder until one is switched on.
		assertEquals("Water the garden|PLAN|F|D\nRenew the car insurance|PLST|F|D\nGym session|TIMR|F|N\n",
				query("SELECT T.TASK_NOTE||T.TASK_NAME,T.TASK_TYPE,R.REMINDER,R.RFRQ FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID ORDER BY T.ID"));
		String todo = tab(todos, 0), planning = tab(todos, 1), priority = tab(todos, 2), durations = tab(todos, 3);
		assertTrue(planning, planning.contains("Water the garden") && !planning.contains("Renew"));
		assertTrue(priority, priority.contains("Renew the car insurance") && !priority.contains("Water"));
		assertTrue(durations, durations.contains("Gym session") && !durations.contains("Renew"));
		assertFalse(todo, todo.contains("Gym session") || todo.contains("Renew") || todo.contains("Water"));
	}

	/** The To-dos module's + opens the types; a tap on the type opens its entry screen. */
	private Screens.Screen entryOfType(String typeName, Class<?> entry) throws Exception {
		Screens.Screen types = Screens.open(new Intent(context, Activity_TodoTypes.class), null, -1);
		Screens.click(row(types.activity.findViewById(R.id.rvReadOnlyTypes), typeName));
		return openNext(types, entry);
	}

	private static AlertDialog dialog(Screens.Screen screen) {
		AlertDialog dialog = (AlertDialog) Screens.shownDialog(screen.activity);
		assertNotNull("no dialog on " + screen.name(), dialog);
		return dialog;
	}

	private static void chooseItem(AlertDialog dialog, int position) {
		ListView list = dialog.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Screens.settle();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Screens.settle();
	}

	private static void saveRefused(Screens.Screen entry, int message) {
		ShadowToast.reset();
		menu(entry, R.id.action_save);
		assertEquals(Lang.getString(entry.activity, message), ShadowToast.getTextOfLatestToast());
		assertFalse(entry.activity.isFinishing());
	}

	@Test
	public void aPrayerNeedsItsMediaAndTakesAVideoLink() throws Exception {
		Screens.Screen prayer = entryOfType("Prayers", Activity_ToDoEntry_Prayer.class);
		type(prayer, R.id.edName, "Evening prayer");
		saveRefused(prayer, R.string.please_select_prayer_media);

		// "Select media" opens the media picker (phone files, or the online prayer catalogue).
		Screens.click(prayer.activity.findViewById(R.id.edPrayerFile));
		chooseItem(dialog(prayer), 0);
		ShadowActivity.IntentForResult picker = Screens.nextStarted(prayer.activity);
		assertEquals(Activity_Media_Picker.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(604, picker.requestCode);

		Screens.click(prayer.activity.findViewById(R.id.edPrayerFile));
		chooseItem(dialog(prayer), 1);
		AlertDialog link = dialog(prayer);
		((EditText) link.findViewById(R.id.input)).setText("https://video.example/watch?v=evening");
		press(link, DialogInterface.BUTTON_POSITIVE);
		menu(prayer, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), prayer.activity.isFinishing());

		String saved = query("SELECT T.TASK_NAME,T.TASK_TYPE,T.CONTACT_URI,R.REMINDER,R.RFRQ FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID");
		assertTrue(saved, saved.startsWith("Evening prayer|PRAY|"));
		assertTrue(saved, saved.trim().endsWith("---https://video.example/watch?v=evening|T|D"));
	}

	@Test
	public void aTimedMessageNeedsANameATextAndATimeNotPast() throws Exception {
		Screens.Screen sms = entryOfType("Timed Message", Activity_ToDoEntry_GNRL.class);
		assertEquals("SMS", sms.intent.getStringExtra("TASK_TYPE"));
		saveRefused(sms, R.string.msg_enter_name);
		type(sms, R.id.edName, "Mom 9876543210");
		saveRefused(sms, R.string.msg_empty_message);
		type(sms, R.id.edNotes, "Happy birthday!");
		Date past = DateUtils.getDateTime(-120);
		type(sms, R.id.edEventDate, DateUtils.getLocalDate(past));
		type(sms, R.id.edEventTime, DateUtils.getLocalTime(past));
		saveRefused(sms, R.string.msg_reminder_time_error);
		assertEquals(0, count("SELECT COUNT(*) FROM todo_list"));

		Date later = DateUtils.getDateTime(90);
		type(sms, R.id.edEventDate, DateUtils.getLocalDate(later));
		type(sms, R.id.edEventTime, DateUtils.getLocalTime(later));
		menu(sms, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), sms.activity.isFinishing());
		// The message goes out at the event time: its reminder is on and not yet sent.
		assertEquals("Mom 9876543210|SMS|Happy birthday!|T|F|" + DateUtils.getDateTimeStr(DateUtils.clearSec(later)) + "\n",
				query("SELECT T.TASK_NAME,T.TASK_TYPE,T.TASK_NOTE,R.REMINDER,R.REMINDED,R.REMIND_ON FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID"));
	}

	@Test
	public void aTrackedDurationCantStartInTheFuture() throws Exception {
		Screens.Screen trak = entryOfType("Track Duration", Activity_ToDoEntry_GNRL.class);
		type(trak, R.id.edName, "Gym session");
		Date later = DateUtils.getDateTime(60);
		type(trak, R.id.edEventDate, DateUtils.getLocalDate(later));
		type(trak, R.id.edEventTime, DateUtils.getLocalTime(later));
		saveRefused(trak, R.string.msg_event_time_future_error);
	}

	/** A to-do as the entry screen stores it, with a reminder at the given minutes from now. */
	static int saveToDo(String name, String type, int inMinutes) {
		ToDo toDo = new ToDo(RuntimeEnvironment.getApplication(), ActivityEx.createDb(RuntimeEnvironment.getApplication()));
		String when = DateUtils.getDateTimeStr(DateUtils.getDateTime(inMinutes));
		ContentValues row = new ContentValues();
		row.put("LAST_TIME", DateUtils.getDateTimeStr());
		row.put("TASK_NAME", name);
		row.put("TASK_TYPE", type);
		row.put("TASK_TIME", when);
		row.put("TASK_NOTE", "");
		row.put("CONTACT_URI", "");
		row.put("ASSET_ID", "0");
		toDo.reminder.changed = true;
		toDo.reminder.enabled = true;
		toDo.reminder.remindOn = when;
		toDo.reminder.repeatFrq = "N";
		assertTrue(toDo.saveOrUpdate(0, row));
		return toDo.ID;
	}

	@Test
	public void aLongPressDeletesAToDoWithItsReminderOnlyOnceConfirmed() throws Exception {
		saveToDo("Book the dentist", "GNRL", 120);
		Screens.Screen todos = Screens.open(new Intent(context, Activity_ToDos.class), null, -1);
		View page = ((Activity_ToDos) todos.activity).mSectionsPagerAdapter.getLocalItem(0).getView();
		RecyclerView list = page.findViewById(R.id.rvToDoList);

		row(list, "Book the dentist").performLongClick();
		Screens.settle();
		chooseItem(dialog(todos), 1);
		AlertDialog confirm = dialog(todos);
		assertTrue(Screens.texts(confirm).contains(Lang.getString(context, R.string.label_confirm_delete_x, "Book the dentist")));
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, count("SELECT COUNT(*) FROM todo_list"));

		row(list, "Book the dentist").performLongClick();
		Screens.settle();
		chooseItem(dialog(todos), 1);
		press(dialog(todos), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count("SELECT COUNT(*) FROM todo_list") + count("SELECT COUNT(*) FROM reminders"));
		assertTrue(tab(todos, 0), !tab(todos, 0).contains("Book the dentist"));
	}

	@Test
	public void aCustomTypeMadeInTheTypesEditorCanBePickedForAToDo() throws Exception {
		Screens.Screen home = Screens.open(new Intent(context, Activity_Home.class), null, -1);
		((Activity_Base) home.activity).navigate(Modules.PARA_TODO);
		Screens.Screen editor = openNext(home, Activity_TodoTypes.class);
		menu(editor, R.id.action_add);
		type(editor, R.id.edPcode, "vet");
		type(editor, R.id.edDescription, "Vet visit");
		menu(editor, R.id.action_save);
		assertEquals("VET|Vet visit|F\n", query("SELECT PCODE,DESCRIPTION,READONLY FROM para WHERE PTYPE='TODO' AND PCODE='VET'"));
		Screens.close(editor);

		// The type picker of a general to-do offers the new type, but not the kinds with their own screens.
		Screens.Screen entry = entryOfType("General Reminder", Activity_ToDoEntry_GNRL.class);
		Screens.click(entry.activity.findViewById(R.id.edToDoType));
		Screens.Screen picker = openNext(entry, Activity_TodoTypes.class);
		assertEquals("PICK", picker.intent.getStringExtra("FOR"));
		String offered = String.join(" ", textsOf(picker.activity.findViewById(R.id.svViewItems)));
		assertTrue(offered, offered.contains("Vet visit") && offered.contains("Call Contact"));
		assertFalse(offered, offered.contains("Priority List") || offered.contains("Planning") || offered.contains("Prayers"));
		Screens.click(row(picker.activity.findViewById(R.id.rvCustomTypes), "Vet visit"));
		Screens.close(picker);

		type(entry, R.id.edName, "Rex's vaccination");
		menu(entry, R.id.action_save);
		assertEquals("Rex's vaccination|VET|Vet visit\n", query("SELECT T.TASK_NAME,T.TASK_TYPE,P.DESCRIPTION FROM todo_list T JOIN para P ON P.PTYPE='TODO' AND P.PCODE=T.TASK_TYPE"));
	}

	@Test
	public void aRemoteToDoIsQueuedAsAMessageTheReceiverReadsBack() throws Exception {
		Screens.Screen remote = entryOfType("Remote toDo", Activity_ToDoEntry_GNRL.class);
		assertTrue(remote.intent.getBooleanExtra("SEND", false));
		type(remote, R.id.edName, "Bring the tickets");
		type(remote, R.id.edNotes, "Row 12");
		ShadowToast.reset();
		menu(remote, R.id.action_send_now);
		assertEquals(Lang.getString(context, R.string.msg_select_send_to), ShadowToast.getTextOfLatestToast());

		type(remote, R.id.edSendTo, "Bob 9876543210");
		menu(remote, R.id.action_send_now);
		assertTrue(ShadowToast.getTextOfLatestToast(), remote.activity.isFinishing());
		// Nothing is kept as a local to-do; one message waits to go out, in the form a receiving
		// app turns back into a to-do.
		assertEquals(0, count("SELECT COUNT(*) FROM todo_list"));
		String message = query("SELECT MSG_TEXT FROM messaging_messages WHERE SRC='TSEND'").trim();
		ContentValues received = ToDo.getFromString(message);
		assertNotNull(message, received);
		assertEquals("Bring the tickets|Row 12|true", received.getAsString("TASK_NAME") + "|" + received.getAsString("TASK_NOTE") + "|" + received.getAsBoolean("REMINDER"));

		Screens.Screen sent = Screens.open(new Intent(context, Activity_Sent_toDos.class), null, -1);
		assertTrue(Screens.texts(sent.activity).toString(), String.join(" ", Screens.texts(sent.activity)).contains("Bring the tickets"));
	}

	@Test
	public void aToDoOpenedFromTheListIsEditedKeepingItsOneUntouchedReminder() throws Exception {
		int id = saveToDo("Call the plumber", "GNRL", -120);
		Screens.Screen todos = Screens.open(new Intent(context, Activity_ToDos.class), null, -1);
		View page = ((Activity_ToDos) todos.activity).mSectionsPagerAdapter.getLocalItem(0).getView();
		Screens.click(row(page.findViewById(R.id.rvToDoList), "Call the plumber"));
		Screens.Screen entry = openNext(todos, Activity_ToDoEntry_GNRL.class);
		assertEquals(id, entry.intent.getIntExtra("ID", 0));
		EditText name = entry.activity.findViewById(R.id.edName);
		assertEquals("Call the plumber", name.getText().toString());
		assertFalse(((Activity_ToDoEntry_GNRL) entry.activity).EditMode);

		menu(entry, R.id.action_edit);
		name.setText("Call the plumber again");
		// The overdue reminder was not touched, so it doesn't stop the save.
		menu(entry, R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast(), entry.activity.isFinishing());
		assertEquals("Call the plumber again|1\n", query("SELECT T.TASK_NAME,(SELECT COUNT(*) FROM reminders R WHERE R.TYPE='T' AND R.PID=T.ID) FROM todo_list T"));
		Screens.close(entry);
		assertTrue(tab(todos, 0), tab(todos, 0).contains("Call the plumber again"));
	}

	@Test
	public void endingATrackedDurationLogsTheTimeTakenAndEndsIt() throws Exception {
		saveToDo("Gym session", "TIMR", -45);
		Screens.Screen todos = Screens.open(new Intent(context, Activity_ToDos.class), null, -1);
		assertTrue(tab(todos, 3), tab(todos, 3).contains("Gym session"));
		View page = ((Activity_ToDos) todos.activity).mSectionsPagerAdapter.getLocalItem(3).getView();
		Screens.click(row(page.findViewById(R.id.rvToDoList), "Gym session").findViewById(R.id.btnComplete));
		AlertDialog done = dialog(todos);
		Screens.click(done.findViewById(R.id.cbSelected));
		press(done, DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, count("SELECT COUNT(*) FROM todo_list"));
		String log = query("SELECT PTYPE,TRN_NAME,TRN_DESC FROM transactions");
		assertTrue(log, log.startsWith("TODO|Gym session|Gym session\n"));
		assertTrue(log, log.contains("\n45 minutes\n"));
		assertFalse(tab(todos, 3), tab(todos, 3).contains("Gym session"));
	}
}
