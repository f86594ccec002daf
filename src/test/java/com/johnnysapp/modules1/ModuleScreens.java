package com.johnnysapp.modules1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

/**
 * Opens the module screens under Robolectric as the app does after its start-up checks, passes a
 * finished screen's result back to its opener, and reads a list's rows.
 */
final class ModuleScreens {

	private ModuleScreens() {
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

	/** A fresh app: the database, settings and context the app keeps in static fields. */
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
		// The mothers' tables are made once per process; each test has a new database.
		DatabaseMM.updateComplete = false;
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		return ActivityEx.createDb(RuntimeEnvironment.getApplication());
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

	/** Opens the next activity the screen started; fails when it started none. */
	static Screen openNext(Screen screen, Class<?> expected) throws ClassNotFoundException {
		ShadowActivity.IntentForResult next = shadowOf(screen.activity).getNextStartedActivityForResult();
		if (next == null) throw new AssertionError(screen.activity.getClass().getSimpleName() + " started nothing");
		if (!expected.getName().equals(next.intent.getComponent().getClassName()))
			throw new AssertionError("started " + next.intent.getComponent().getClassName() + ", not " + expected.getName());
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

	/** The texts of a list's bound rows, one string per row. */
	static String rows(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 2000);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			collect(list.getChildAt(i), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	static void collect(View view, StringBuilder sb) {
		if (view instanceof TextView) sb.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
	}
}
