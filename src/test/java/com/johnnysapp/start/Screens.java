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
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Chats;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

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
	 * The app keeps its database, settings, context and open screens in static fields, which
	 * Robolectric keeps from test to test; a new Robolectric application needs them opened anew.
	 */
	public static void reset() {
		try {
			if (DBHandler.dataInstance != null) DBHandler.dataInstance.close();
		} catch (Exception ignored) {
		}
		DBHandler.dataInstance = null;
		DBHandler.DBInstance = null;
		ActivityEx.Db = null;
		ActivityEx.appContext = null;
		ActivityEx.settings = null;
		Pref.prefObj = null;
		Activity_Home.mActivityHomeInstance = null;
		Activity_Base.LATEST_SEARCH_KEY = "";
		// The mothers' tables are made once per process; each test has a new database.
		DatabaseMM.updateComplete = false;
		Activity_Messaging_Chats.thisObject = null;
		Activity_Messaging_Messages.thisObject = null;
	}

	/** The application under test. */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh app, offline, with its database open as the app opens it: reset, offline and the app's createDb. */
	public static SQLiteDatabase freshApp() {
		reset();
		offline();
		return ActivityEx.createDb(app());
	}

	/** No network: the example server hosts in the code are never called. */
	@SuppressWarnings("deprecation")
	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
	}

	/** Runs what the main looper has due, and what background tasks post to it, for about a second. */
	public static void settle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				Thread.sleep(30);
			} catch (InterruptedException ignored) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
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

	/** Opens the activity the screen started next, for its result; fails when that is another or none. */
	public static Screen openNext(Screen screen, Class<?> expected) throws ClassNotFoundException {
		ShadowActivity.IntentForResult next = nextStarted(screen.activity);
		if (next == null) throw new AssertionError(screen.name() + " started nothing");
		if (next.intent.getComponent() == null || !expected.getName().equals(next.intent.getComponent().getClassName()))
			throw new AssertionError(screen.name() + " started " + next.intent + ", not " + expected.getName());
		return open(next.intent, screen, next.requestCode);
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

	/** The dialog the screen shows, or null. */
	public static Dialog shownDialog(Activity activity) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && ownerOf(dialog) == activity) return dialog;
		return null;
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
		layout(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			collectRow(list.getChildAt(i), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Taps the row of the list that shows the text. */
	public static void tapRow(ViewGroup list, String text) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			collectRow(list.getChildAt(i), sb);
			if (sb.toString().contains(text)) {
				click(list.getChildAt(i));
				return;
			}
		}
		throw new AssertionError("no row shows " + text + " in\n" + rows(list));
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 2000);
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

	/** Runs the main looper until the condition holds (work on background threads posts back to it), for up to 10 s. */
	public static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 10000);
	}

	/** Runs the main looper until the condition holds, for up to that many milliseconds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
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
