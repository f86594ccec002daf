package com.johnnysapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.johnnysapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import main.java.com.a4e.overlay.callnotes.CallNotes_Service;
import main.java.com.a4e.overlay.phonemode.Phonemode_Service;
import main.java.com.a4e.overlay.stopwatch.Stopwatch_Service;
import main.java.com.selvavia._new_ui.activities.common.Activity_BatteryAlert;
import main.java.com.selvavia._new_ui.activities.common.Activity_Call_Reminder;
import main.java.com.selvavia._new_ui.activities.common.Activity_NotificationHistory;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.ActiveNotification;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_ShoppingItems;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.license.Updates;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Chats;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.CycleDays;
import main.java.com.selvavia._new_ui.module_quick_reminder.Activity_QuickReminderList;
import main.java.com.selvavia._new_ui.module_reminders.Activity_ReminderAlert;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;

import net.gotev.speech.Speech;

/**
 * Drives the app's own screens under Robolectric the way a user does: opens the activity an
 * intent names, lets the looper and the background tasks run, taps views, answers the first-run
 * gates, passes a finished screen's result back to the screen that started it, and reads what a
 * screen shows (texts, a list's rows, a PNG) and what the database holds. Used by Start and the
 * tests of every part.
 */
public final class Screens {

	private Screens() {
	}

	/** One open screen: its controller, the intent it was opened with, and who opened it. */
	public static final class Screen {
		public final ActivityController<? extends Activity> controller;
		public final Activity activity;
		public final Intent intent;
		public final Screen parent;
		/** The request code it was started for, or -1. */
		public final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Intent intent, Screen parent, int requestCode) {
			this.controller = controller;
			this.activity = controller.get();
			this.intent = intent;
			this.parent = parent;
			this.requestCode = requestCode;
		}

		public String name() {
			return activity.getClass().getSimpleName();
		}
	}

	/**
	 * A fresh app, as a new install starts it: the app keeps its database, settings, context, open
	 * screens and helpers in static fields, which Robolectric keeps from test to test, so each is
	 * dropped here; the next open of the database is a first open, which seeds the fixed rows and the
	 * shipped help, guidance, usage-tip and template data. The server addresses in the code reach
	 * the stand-in server (stubs/server) that ServerListener started.
	 */
	public static void reset() {
		try {
			if (DBHandler.dataInstance != null) DBHandler.dataInstance.close();
		} catch (Exception ignored) {
		}
		DBHandler.dataInstance = null;
		DBHandler.DBInstance = null;
		DBHandler.updateComplete = false;
		DatabaseMM.updateComplete = false;
		ActivityEx.Db = null;
		ActivityEx.appContext = null;
		ActivityEx.settings = null;
		Pref.prefObj = null;
		UsageNotifications.instance = null;
		setStatic(Preferences.class, "settingsEx", null);
		setStatic(Preference_BackupRestoreMain.class, "settingsEx", null);
		// Updates keeps the first context it is given; an earlier test's would send nothing.
		setStatic(Updates.class, "mUpdates", null);
		// The support library's FileProvider keeps the folders of its paths, and each application has its own.
		((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
		((Map<?, ?>) getStatic(ActiveNotification.class, "mShownOn")).clear();
		if (Speech.getInstance() != null) Speech.getInstance().shutdown();
		Activity_Home.mActivityHomeInstance = null;
		Activity_Base.LATEST_SEARCH_KEY = "";
		Activity_Messaging_Chats.thisObject = null;
		Activity_Messaging_Messages.thisObject = null;
		Activity_BatteryAlert.activityBatteryAlert = null;
		Activity_Call_Reminder.instance = null;
		Activity_NotificationHistory.instance = null;
		Activity_QuickReminderList.mAlertInstance = null;
		Activity_ReminderAlert.mActivityReminderAlert = null;
		Receiver_CallsInOut.mCustomPhoneListener = null;
		Receiver_CallsInOut._CALL_NUMBER = "";
		Receiver_CallsInOut._CALL_MODE = "";
		Receiver_CallsInOut._CALL_TIME = null;
		Receiver_CallsInOut.CallFromReminder.reset();
		CallNotes_Service.instance = null;
		Phonemode_Service.instance = null;
		Phonemode_Service.overlayView = null;
		Stopwatch_Service.instance = null;
		Stopwatch_Service.overlayView = null;
		CycleDays.afterRefresh = null;
		offline();
		// Background work an earlier test left running is not this test's to wait for.
		EARLIER.clear();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (busy(thread)) EARLIER.add(thread);
	}

	private static Object getStatic(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void setStatic(Class<?> owner, String name, Object value) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The application under test. */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh app (reset) with its database open as the app opens it. */
	public static SQLiteDatabase freshApp() {
		reset();
		return ActivityEx.createDb(app());
	}

	@SuppressWarnings("deprecation")
	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
	}

	/** Background threads that were at work when the test began. */
	private static final Set<Thread> EARLIER = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Runs what the main looper has due over a second of its time, and what the app's background
	 * tasks (AsyncTask and executor threads this test started) post to it once they are done.
	 */
	public static void settle() {
		long end = System.currentTimeMillis() + 5000;
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			while (backgroundBusy() && System.currentTimeMillis() < end) {
				pause(2);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True while a background thread this test started is at work. */
	private static boolean backgroundBusy() {
		Thread[] threads = new Thread[Thread.activeCount() + 16];
		int n = Thread.enumerate(threads);
		for (int i = 0; i < n; i++)
			if (!EARLIER.contains(threads[i]) && busy(threads[i])) return true;
		return false;
	}

	/** An AsyncTask, executor or plain thread of the app at work (an idle pool thread waiting for a task is not). */
	private static boolean busy(Thread thread) {
		String name = thread.getName();
		if (!(name.startsWith("AsyncTask #") || name.startsWith("pool-") || name.startsWith("Thread-"))) return false;
		Thread.State state = thread.getState();
		if (state == Thread.State.NEW || state == Thread.State.TERMINATED) return false;
		if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) return true;
		for (StackTraceElement frame : thread.getStackTrace())
			if (frame.getMethodName().equals("getTask") && frame.getClassName().endsWith("ThreadPoolExecutor")) return false;
		return true;
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The launcher intent, as the manifest declares it (MAIN / LAUNCHER). */
	public static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) throw new IllegalStateException("the manifest declares no launcher activity");
		return intent;
	}

	/** Opens (create, start, resume, visible) the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static Screen open(Intent intent, Screen parent, int requestCode) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		if (parent != null) parent.controller.pause();
		controller.setup();
		if (parent != null) parent.controller.stop();
		settle();
		return new Screen(controller, intent, parent, requestCode);
	}

	/** The intent that opens the activity. */
	public static Intent intent(Class<?> activity) {
		return new Intent(app(), activity);
	}

	/** Opens the activity the intent names, as the first screen. */
	public static Screen open(Intent intent) throws ClassNotFoundException {
		return open(intent, null, -1);
	}

	/** Opens the activity a screen started, as that screen's child, for the request it was started for. */
	public static Screen open(ShadowActivity.IntentForResult started, Screen parent) throws ClassNotFoundException {
		return open(started.intent, parent, started.requestCode);
	}

	/** The activity the screen started next, which must be of that class. */
	public static ShadowActivity.IntentForResult next(Screen screen, Class<?> expected) {
		ShadowActivity.IntentForResult next = nextStarted(screen.activity);
		if (next == null) throw new AssertionError(screen.name() + " started nothing");
		if (next.intent.getComponent() == null || !expected.getName().equals(next.intent.getComponent().getClassName()))
			throw new AssertionError(screen.name() + " started " + next.intent + ", not " + expected.getName());
		return next;
	}

	/** Opens the activity the screen started next, for its result; fails when that is another or none. */
	public static Screen openNext(Screen screen, Class<?> expected) throws ClassNotFoundException {
		return open(next(screen, expected), screen);
	}

	/** Opens the activity the screen started next, which must be of that class and started for that request. */
	public static Screen openNext(Screen screen, Class<?> expected, int requestCode) throws ClassNotFoundException {
		Screen next = openNext(screen, expected);
		if (next.requestCode != requestCode)
			throw new AssertionError(next.name() + " was started for request " + next.requestCode + ", not " + requestCode);
		return next;
	}

	/** The next started activity of that class, skipping any other the screen started first. */
	public static ShadowActivity.IntentForResult started(Screen screen, Class<?> expected) {
		ShadowActivity.IntentForResult next;
		while ((next = nextStarted(screen.activity)) != null) {
			if (next.intent.getComponent() != null && expected.getName().equals(next.intent.getComponent().getClassName()))
				return next;
		}
		throw new AssertionError(screen.name() + " started no " + expected.getSimpleName());
	}

	/** The next activity a screen started (for a result or not), or null. */
	public static ShadowActivity.IntentForResult nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Closes a screen and, when it was started for a result, hands its result to the screen that
	 * started it, which comes back to the front.
	 */
	public static void close(Screen screen) {
		int resultCode = shadowOf(screen.activity).getResultCode();
		Intent resultData = shadowOf(screen.activity).getResultIntent();
		for (Dialog dialog = shownDialog(screen.activity); dialog != null; dialog = shownDialog(screen.activity))
			dialog.dismiss();
		if (!screen.activity.isFinishing()) screen.activity.finish();
		screen.controller.pause().stop().destroy();
		Screen parent = screen.parent;
		if (parent != null && !parent.activity.isFinishing() && !parent.activity.isDestroyed()) {
			parent.controller.restart();
			if (screen.requestCode >= 0)
				shadowOf(parent.activity).receiveResult(screen.intent, resultCode, resultData);
			parent.controller.resume();
		}
		settle();
	}

	/** Taps a view. */
	public static void click(View view) {
		view.performClick();
		settle();
	}

	/** Taps the screen's view with that id. */
	public static void click(Screen screen, int viewId) {
		click(screen.activity.findViewById(viewId));
	}

	/** Types the text into the screen's text box with that id. */
	public static void type(Screen screen, int viewId, String text) {
		((TextView) screen.activity.findViewById(viewId)).setText(text);
	}

	/** Taps the screen's menu item with that id. */
	public static void menu(Screen screen, int itemId) {
		shadowOf(screen.activity).clickMenuItem(itemId);
		settle();
	}

	/** Taps Home's bottom-bar button at that place (0 Home ... 4 Options). */
	public static void homeTab(Screen home, int index) {
		click(((ViewGroup) home.activity.findViewById(R.id.llBottomActionBar)).getChildAt(index));
	}

	/** The dialog the screen shows, or null. */
	public static Dialog shownDialog(Activity activity) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && ownerOf(dialog) == activity) return dialog;
		return null;
	}

	/** Presses that button (DialogInterface.BUTTON_POSITIVE ...) of the dialog the screen shows; fails when it shows none. */
	public static void answer(Screen screen, int button) {
		Dialog dialog = shownDialog(screen.activity);
		if (!(dialog instanceof AlertDialog)) throw new AssertionError(screen.name() + " shows no dialog");
		click(((AlertDialog) dialog).getButton(button));
	}

	private static Activity ownerOf(Dialog dialog) {
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Answers a first-run gate as a user does: accepts the privacy policy, allows the data
	 * collection, continues with the language shown, and leaves the permissions for later
	 * (dismissing the battery and overlay questions).
	 *
	 * @return the text of the button tapped; null when the screen is no gate or there is nothing
	 * more to answer.
	 */
	public static String answerGate(Activity activity) {
		String name = activity.getClass().getSimpleName();
		switch (name) {
			case "Activity_PrivacyPolicy": {
				View dataCollection = activity.findViewById(R.id.llDataCollection);
				if (dataCollection != null && dataCollection.getVisibility() == View.VISIBLE)
					return clickIfShown(activity.findViewById(R.id.btnOK));
				return clickIfShown(activity.findViewById(R.id.btnAccept));
			}
			case "Activity_ChooseLanguage":
				return clickIfShown(activity.findViewById(R.id.btnContinue));
			case "Activity_Start_Permissions": {
				Dialog dialog = shownDialog(activity);
				if (dialog instanceof AlertDialog) {
					Button dismiss = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
					return clickIfShown(dismiss);
				}
				return clickIfShown(activity.findViewById(R.id.btnPermissionsLater));
			}
			default:
				return null;
		}
	}

	private static String clickIfShown(View view) {
		if (view == null || !view.isShown()) return null;
		String label = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		click(view);
		return label;
	}

	/** The texts a screen shows (edit boxes: their text, or their hint in brackets), and its dialog's. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		Dialog dialog = shownDialog(activity);
		if (dialog != null && dialog.getWindow() != null) {
			texts.add("-- dialog:");
			collectTexts(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** The texts a view shows (as a screen's, see texts(Activity)). */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collectTexts(view, texts);
		return texts;
	}

	/** The texts a dialog shows. */
	public static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<>();
		if (dialog.getWindow() != null) collectTexts(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText() == null ? "" : textView.getText().toString().trim();
			if (text.isEmpty() && view instanceof EditText && textView.getHint() != null)
				text = textView.getHint().toString().trim().isEmpty() ? "" : "[" + textView.getHint().toString().trim() + "]";
			if (!text.isEmpty()) texts.add(text.replaceAll("\\s+", " "));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collectTexts(group.getChildAt(i), texts);
		}
	}

	/** The view of the page at that position of a tabbed module screen. */
	public static View page(Screen screen, int position) {
		return ((Activity_Base) screen.activity).mSectionsPagerAdapter.getLocalItem(position).getView();
	}

	/** The view of the page on view of a tabbed module screen. */
	public static View page(Screen screen) {
		return page(screen, ((Activity_Base) screen.activity).mViewPager.getCurrentItem());
	}

	/** The view of the one content fragment of a module screen. */
	public static View content(Screen screen) {
		return ((Activity_Base) screen.activity).getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
	}

	/**
	 * The texts of a list's rows (a recycler view's bound ones), one line per row; hidden texts
	 * count too.
	 */
	public static String rows(ViewGroup list) {
		laidOut(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			collectRow(list.getChildAt(i), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	/** The laid-out row of the list that shows the text. */
	public static View row(ViewGroup list, String text) {
		laidOut(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			collectRow(list.getChildAt(i), sb);
			if (sb.toString().contains(text)) return list.getChildAt(i);
		}
		throw new AssertionError("no row shows " + text + " in\n" + rows(list));
	}

	/** Taps the row of the list that shows the text. */
	public static void tapRow(ViewGroup list, String text) {
		click(row(list, text));
	}

	/** Taps the row at that place of a recycler view, laid out. */
	public static void tapRow(RecyclerView list, int position) {
		click(laidOut(list).findViewHolderForAdapterPosition(position).itemView);
	}

	/**
	 * The row of a recycler view whose text view with that id starts with the text, scrolled to
	 * and bound as a user scrolls to it.
	 */
	public static View item(RecyclerView list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			TextView label = holder == null ? null : holder.itemView.findViewById(textId);
			if (label != null && label.getText().toString().startsWith(text)) return holder.itemView;
		}
		throw new AssertionError("no row starts with " + text);
	}

	/** The view measured and laid out on a phone-sized area, so that a list binds its rows. */
	public static <V extends View> V laidOut(V view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 4000);
		return view;
	}

	private static void collectRow(View view, StringBuilder sb) {
		if (view instanceof TextView) sb.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectRow(((ViewGroup) view).getChildAt(i), sb);
	}

	/** The first column of the query's first row as a number (a count). */
	public static int count(SQLiteDatabase db, String sql, String... args) {
		try (Cursor c = db.rawQuery(sql, args)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** The first column of the query's first row as text, or null when there is no row. */
	public static String text(SQLiteDatabase db, String sql, String... args) {
		try (Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Every row of the query, its columns joined with "|", one line per row. */
	public static String query(SQLiteDatabase db, String sql, String... args) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Lets time pass, on the main looper's clock as on the wall clock, until the condition holds
	 * (work on background threads posts back to the looper), for up to 10 s.
	 */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) return true;
			pause(10);
		}
		return condition.getAsBoolean();
	}

	/** The intent of the last service of that class the app started since the last call, or null. */
	public static Intent startedService(Class<?> service) {
		Intent found = null;
		for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService())
			if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) found = i;
		return found;
	}

	/** Taps the row of the shown popup (a popup menu or an options popup) whose text is the title. */
	public static void tapPopupItem(String title) {
		ListView list = findList(shadowOf(app()).getLatestPopupWindow().getContentView());
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (String.join(" | ", texts(row)).equals(title)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no popup row " + title);
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) return list;
			}
		return null;
	}

	/** The view with that id in a window the app put on the screen (an overlay), or null. */
	public static View window(int viewId) {
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (root.findViewById(viewId) != null) return root.findViewById(viewId);
		return null;
	}

	// ------------------------------------------------------------------ records

	/** A scribble as its editor saves it; its id. */
	public static int scribble(String title, String memo) {
		ContentValues row = new ContentValues();
		row.put("TITLE", title);
		row.put("MEMO", memo);
		row.put("CATEGORY", "");
		return new Scribbles(app(), ActivityEx.createDb(app()), "S").saveOrUpdateScribble(0, row);
	}

	/** A to-do as its entry screen saves it, with its reminder on at that time; its ID and reminder.ID are set. */
	public static ToDo toDo(String name, String type, Date when) {
		ToDo toDo = new ToDo(app(), ActivityEx.createDb(app()));
		ContentValues row = new ContentValues();
		row.put("LAST_TIME", DateUtils.getDateTimeStr());
		row.put("TASK_NAME", name);
		row.put("TASK_TYPE", type);
		row.put("TASK_TIME", DateUtils.getDateTimeStr(when));
		row.put("TASK_NOTE", "");
		row.put("CONTACT_URI", "");
		row.put("ASSET_ID", "0");
		toDo.reminder.changed = true;
		toDo.reminder.enabled = true;
		toDo.reminder.remindOn = DateUtils.getDateTimeStr(when);
		toDo.reminder.repeatFrq = "N";
		if (!toDo.saveOrUpdate(0, row)) throw new AssertionError("the to-do " + name + " was not saved");
		return toDo;
	}

	/** A shopping list as its editor saves it, with these items pending in this order, each of this quantity; its id. */
	public static int shoppingList(SQLiteDatabase db, String name, double qty, String... items) {
		Table_ShoppingList list = new Table_ShoppingList();
		list.setFieldListName(name);
		list.setFieldListDate(DateUtils.getDateTimeStr());
		list.save(app(), db, false);
		for (int i = 0; i < items.length; i++) {
			Table_ShoppingListItems item = new Table_ShoppingListItems();
			item.setFieldShoppingId(list.getID());
			item.setFieldItemId(Table_ShoppingItems.getOrSaveItem(db, items[i]));
			item.setFieldQty(qty);
			item.setFieldItemStatus(Table_ShoppingListItems.ITEM_STATUS_PENDING);
			item.setFieldItemOrder(i);
			item.save(app(), db, false);
		}
		return list.getID();
	}

	// ------------------------------------------------------------------ settings screens

	/** Taps the header with this title in a settings screen's header list. */
	public static void clickHeader(Screen screen, String title) {
		clickHeader(screen, title, 0);
	}

	/** Taps the header with this title that has this many of the same title before it. */
	public static void clickHeader(Screen screen, String title, int before) {
		ListView list = ((PreferenceActivity) screen.activity).getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) adapter.getItem(i);
			if (title.contentEquals(header.getTitle(screen.activity.getResources())) && before-- == 0) {
				list.performItemClick(null, i, adapter.getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no header " + title);
	}

	/** The preference screen a header opened in this activity. */
	public static PreferenceFragment shownPreferences(Activity activity) {
		for (android.app.Fragment fragment : activity.getFragmentManager().getFragments())
			if (fragment instanceof PreferenceFragment && fragment.isVisible()) return (PreferenceFragment) fragment;
		throw new AssertionError("no preference screen shown");
	}

	/** Taps a row of a preference screen, as its list does. */
	public static void tapPreference(PreferenceFragment screen, String key) {
		Preference preference = screen.findPreference(key);
		if (preference == null) throw new AssertionError("no preference " + key);
		ListView list = screen.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Taps a list preference and picks the entry shown with this label. */
	public static void pickPreference(Screen screen, PreferenceFragment preferences, String key, String label) {
		tapPreference(preferences, key);
		int index = Arrays.asList(((ListPreference) preferences.findPreference(key)).getEntries()).indexOf(label);
		if (index < 0) throw new AssertionError("no entry " + label + " in " + key);
		((AlertDialog) shownDialog(screen.activity)).getListView().performItemClick(null, index, index);
		settle();
	}

	/** The row view of a preference, bound as its list binds it. */
	public static View preferenceRow(PreferenceFragment preferences, String key) {
		return preferences.findPreference(key).getView(null, new FrameLayout(preferences.getActivity()));
	}

	// ------------------------------------------------------------------ stand-ins

	/** The phone on line (wifi), so that the app reaches its servers. */
	@SuppressWarnings("deprecation")
	public static void online() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/**
	 * The address of a server that answers one request with 10 of the 1000 bytes it promises and
	 * then sends nothing more, as a network that drops midway.
	 */
	public static String stalledServer() throws IOException {
		ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			try (ServerSocket s = server; Socket client = s.accept()) {
				client.getInputStream().read(new byte[8192]);
				client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
				client.setSoTimeout(10000);
				client.getInputStream().read();
			} catch (IOException ignored) {
			}
		}, "stalled server");
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	/** An account of the stand-in server (stubs/server) for that number, made as its phone's sign-up makes it. */
	public static void register(String name, String number) {
		String email = number.substring(1) + "@example.com";
		String reply = Http.fetchStr(Http.getParams().add("action", "register").add("name", name).add("phone", number).add("email", email)
				.add("password", "secret12").add("device", "Phone").add("token", "token" + number).toString());
		if (!reply.contains("\"success\"")) throw new AssertionError(reply);
	}

	/**
	 * A stand-in for one of the phone's content providers (contacts, media, call log ...): it
	 * answers queries as the subclass says and changes nothing. Install it with
	 * Robolectric.setupContentProvider(Class, authority).
	 */
	public abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Draws the screen's window into a PNG (needs the native graphics mode). */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
