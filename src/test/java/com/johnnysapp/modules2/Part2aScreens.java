package com.johnnysapp.modules2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.DBHandler;

/**
 * Opens the module screens under Robolectric as the app does after its start-up checks, hands a
 * finished screen's result back to its opener, reads a list's rows, and stands in for the phone's
 * contacts and media providers.
 */
final class Part2aScreens {

	private Part2aScreens() {
	}

	static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity activity;
		final Intent intent;
		final Screen parent;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Intent intent, Screen parent, int requestCode) {
			this.controller = controller;
			this.activity = controller.get();
			this.intent = intent;
			this.parent = parent;
			this.requestCode = requestCode;
		}
	}

	/**
	 * A fresh app: the database, settings and context the app keeps in static fields, offline. The
	 * app's background tasks (the member token look-up goes to the server) run nowhere unless a
	 * test runs them on its own thread.
	 */
	static SQLiteDatabase reset() {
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
		Activity_Base.LATEST_SEARCH_KEY = "";
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		return ActivityEx.createDb(RuntimeEnvironment.getApplication());
	}

	/** The app's background tasks run at once on the caller's thread. */
	static void runTasksInPlace() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void settle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent intent(Class<?> activity) {
		return new Intent(RuntimeEnvironment.getApplication(), activity);
	}

	@SuppressWarnings("unchecked")
	static Screen open(Intent intent, Screen parent, int requestCode) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		if (parent != null) parent.controller.pause();
		controller.setup();
		if (parent != null) parent.controller.stop();
		settle();
		return new Screen(controller, intent, parent, requestCode);
	}

	/** The next started activity of that class, skipping any other the screen started first. */
	static ShadowActivity.IntentForResult started(Screen screen, Class<?> expected) {
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(screen.activity).getNextStartedActivityForResult()) != null) {
			if (next.intent.getComponent() != null && expected.getName().equals(next.intent.getComponent().getClassName()))
				return next;
		}
		throw new AssertionError(screen.activity.getClass().getSimpleName() + " started no " + expected.getSimpleName());
	}

	/** Opens the next activity of that class the screen started. */
	static Screen openNext(Screen screen, Class<?> expected) throws ClassNotFoundException {
		ShadowActivity.IntentForResult next = started(screen, expected);
		return open(next.intent, screen, next.requestCode);
	}

	/** Finishes the screen and hands its result to the one that started it. */
	static void close(Screen screen) {
		int resultCode = shadowOf(screen.activity).getResultCode();
		Intent resultData = shadowOf(screen.activity).getResultIntent();
		if (!screen.activity.isFinishing()) screen.activity.finish();
		screen.controller.pause().stop().destroy();
		Screen parent = screen.parent;
		if (parent != null && !parent.activity.isDestroyed()) {
			parent.controller.restart();
			if (screen.requestCode >= 0)
				shadowOf(parent.activity).receiveResult(screen.intent, resultCode, resultData);
			parent.controller.resume();
		}
		settle();
	}

	static void menu(Screen screen, int itemId) {
		shadowOf(screen.activity).clickMenuItem(itemId);
		settle();
	}

	/** The texts of a list's bound rows, one line per row. */
	static String rows(RecyclerView list) {
		layout(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			collect(list.getChildAt(i), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Taps the bound row of the list that shows the text. */
	static void tapRow(RecyclerView list, String text) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			collect(list.getChildAt(i), sb);
			if (sb.toString().contains(text)) {
				list.getChildAt(i).performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text + " in\n" + rows(list));
	}

	static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 2000);
	}

	static void collect(View view, StringBuilder sb) {
		if (view instanceof TextView) sb.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
	}

	static int count(SQLiteDatabase db, String sql, String... args) {
		try (Cursor c = db.rawQuery(sql, args)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	static String text(SQLiteDatabase db, String sql, String... args) {
		try (Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * The phone's contacts: phone rows (content://com.android.contacts/data/phones[/ID], or by
	 * contact_id) and contacts by lookup key, as ContactData reads them.
	 */
	public static class Contacts extends ContentProvider {
		static final List<Object[]> PHONES = new ArrayList<>();
		private static final String[] PHONE_COLUMNS = {"_id", "contact_id", "lookup", "display_name", "data1", "data2", "data3", "has_phone_number"};

		/** A contact with one mobile number; its phone row id is the id given. */
		static Uri add(int phoneId, int contactId, String lookup, String name, String number) {
			PHONES.add(new Object[]{phoneId, contactId, lookup, name, number, 2, null, 1});
			return Uri.parse("content://com.android.contacts/data/phones/" + phoneId);
		}

		static void install() {
			PHONES.clear();
			Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			List<String> path = uri.getPathSegments();
			if (path.size() >= 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
				MatrixCursor cursor = new MatrixCursor(PHONE_COLUMNS);
				for (Object[] phone : PHONES) {
					boolean byId = path.size() > 2 && path.get(2).equals(String.valueOf(phone[0]));
					boolean byContact = path.size() == 2 && selection != null && selection.replace(" ", "").equals("contact_id=" + phone[1]);
					if (byId || byContact) cursor.addRow(phone);
				}
				return cursor;
			}
			if (path.size() >= 2 && path.get(0).equals("contacts") && path.get(1).equals("lookup")) {
				MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "has_phone_number"});
				for (Object[] phone : PHONES)
					if (phone[2].equals(path.get(2))) {
						cursor.addRow(new Object[]{phone[1], phone[2], phone[3], 1});
						break;
					}
				return cursor;
			}
			return new MatrixCursor(PHONE_COLUMNS);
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

	/** The phone's photos: MediaStore's external images, newest first. */
	public static class Media extends ContentProvider {
		static final List<Object[]> IMAGES = new ArrayList<>();
		private static final String[] IMAGE_COLUMNS = {"_id", "_data", "_display_name", "bucket_id", "bucket_display_name", "date_added", "date_modified"};

		static void addImage(int id, String path, String album) {
			long now = System.currentTimeMillis() / 1000;
			IMAGES.add(new Object[]{id, path, path.substring(path.lastIndexOf('/') + 1), album.hashCode(), album, now, now});
		}

		static void install() {
			IMAGES.clear();
			Robolectric.setupContentProvider(Media.class, "media");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(IMAGE_COLUMNS);
			if (uri.getPath() != null && uri.getPath().contains("images"))
				for (Object[] image : IMAGES) cursor.addRow(image);
			return cursor;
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
}
