/*
 * Tests play a launcher's part for the home-screen widgets. They create widgets through
 * ShadowAppWidgetManager, run the configure activities, read the views the providers post, tap
 * them and collect the activities the taps start. Before each test, onlyProvider unregisters the
 * other providers so the app's updates reach only the widget under test. rows builds a list
 * widget's RemoteViewsService and renders its rows as real views. Data is added through the app's
 * own classes, and a widget's view is fetched again after Screens.settle to see the redraw.
 */
package com.johnnysapp.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModes;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_SilentMode;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDos;
import main.java.com.selvavia._new_ui.widget.Widget_PriorityList;
import main.java.com.selvavia._new_ui.widget.Widget_PriorityList_Configure_Activity;
import main.java.com.selvavia._new_ui.widget.Widget_PriorityList_RemoteService;
import main.java.com.selvavia._new_ui.widget.Widget_Quick_Access;
import main.java.com.selvavia._new_ui.widget.Widget_Scribble;
import main.java.com.selvavia._new_ui.widget.Widget_Scribble_Configure_Activity;
import main.java.com.selvavia._new_ui.widget.Widget_Scribble_RemoteService;

/** The home-screen widgets as a launcher places, configures, updates and taps them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobTest {

	private Application app;
	private SQLiteDatabase db;
	/**
	 * getViewFor gives the views last posted for a widget id, so the tests fetch it again after
	 * every update rather than keeping the old view.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		db = Screens.freshApp();
		app = Screens.app();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Taps a view of the widget and gives back the activity that the tap (or the broadcast it sends) starts. */
	private Intent tap(View widget, int viewId) {
		// Clearing first makes sure the returned activity comes from this tap; settle lets a tap
		// that goes through a broadcast reach its activity start.
		shadowOf(app).clearNextStartedActivities();
		widget.findViewById(viewId).performClick();
		Screens.settle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull("the tap started nothing", started);
		return started;
	}

	/**
	 * Robolectric hands an explicit broadcast to every registered receiver whose filter matches its
	 * action (all three providers take APPWIDGET_UPDATE); a device delivers it to the named one
	 * alone. The other providers are taken off, so an update the app sends reaches only its own.
	 */
	private void onlyProvider(Class<? extends AppWidgetProvider> provider) {
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof AppWidgetProvider && !provider.isInstance(w.broadcastReceiver))
				w.context.unregisterReceiver(w.broadcastReceiver);
	}

	private static int iconOf(View widget, int viewId) {
		// getCreatedFromResId yields the drawable's resource id, so icons are compared by resource
		// rather than by pixels.
		return shadowOf(((ImageView) widget.findViewById(viewId)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View widget, int viewId) {
		return ((TextView) widget.findViewById(viewId)).getText().toString();
	}

	/** The rows a widget's list service gives for the widget. */
	private View[] rows(Class<? extends RemoteViewsService> service, int widgetId) {
		// The same intent, carrying the widget id, is used both to build the service and to ask it
		// for a factory.
		Intent intent = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
		// onCreate is called before getCount, in the order a widget host follows.
		factory.onCreate();
		View[] rows = new View[factory.getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = factory.getViewAt(i).apply(app, new FrameLayout(app));
		return rows;
	}

	@Test
	public void quickAccessOpensItsScreensAndShowsTheModesState() {
		onlyProvider(Widget_Quick_Access.class);
		// On a fresh install the mode icons are the plain blue silent one and the white phone one.
		int id = widgets.createWidget(Widget_Quick_Access.class, R.layout.__widget_quick_access);
		View widget = widgets.getViewFor(id);
		assertEquals(R.drawable.__silent_mode_blue_144dp, iconOf(widget, R.id.imgSilentMode));
		assertEquals(R.drawable.__phone_mode_white_144dp, iconOf(widget, R.id.imgPhoneMode));

		assertEquals(Activity_Begin.class.getName(), tap(widget, R.id.imgOpenApp).getComponent().getClassName());
		Intent quickScribble = tap(widget, R.id.imgQuickScribble);
		assertEquals(Activity_Scribble_View.class.getName(), quickScribble.getComponent().getClassName());
		// The quick scribble opens in edit mode on the id Activity_Base returns for it, which must
		// be positive.
		assertEquals(Activity_Base.getQuickScribbleID(app), quickScribble.getIntExtra("ID", 0));
		assertTrue(quickScribble.getIntExtra("ID", 0) > 0);
		assertTrue(quickScribble.getBooleanExtra("EDIT", false));
		// The mode icons go through the widget's own receiver.
		assertEquals(Activity_PhoneModes.class.getName(), tap(widget, R.id.imgPhoneMode).getComponent().getClassName());
		assertEquals(Activity_SilentMode.class.getName(), tap(widget, R.id.imgSilentMode).getComponent().getClassName());

		// Setting silent mode redraws the widget with the icon lit.
		Alarm_Receiver.setSilentMode(app, 30, "M", DateUtils.getDateTimeStr(-1), "BOTH", true, false);
		Screens.settle();
		assertEquals(R.drawable.__silent_mode_enabled_144dp, iconOf(widgets.getViewFor(id), R.id.imgSilentMode));
		Alarm_Receiver.setSilentMode(app, 30, "M", DateUtils.getDateTimeStr(60), "BOTH", true, false);
		Screens.settle();
		assertEquals(R.drawable.__silent_mode_future_144dp, iconOf(widgets.getViewFor(id), R.id.imgSilentMode));
	}

	@Test
	public void quickAccessWidgetsPlacedSideBySideEachOpenTheirOwnScreens() {
		onlyProvider(Widget_Quick_Access.class);
		int first = widgets.createWidget(Widget_Quick_Access.class, R.layout.__widget_quick_access);
		widgets.createWidget(Widget_Quick_Access.class, R.layout.__widget_quick_access);
		int third = widgets.createWidget(Widget_Quick_Access.class, R.layout.__widget_quick_access);
		// Widget ids come out one after another, so the third is two past the first; the first
		// widget's mode icons must still open their own screens.
		assertEquals(2, third - first);
		assertEquals(Activity_PhoneModes.class.getName(), tap(widgets.getViewFor(first), R.id.imgPhoneMode).getComponent().getClassName());
		assertEquals(Activity_SilentMode.class.getName(), tap(widgets.getViewFor(first), R.id.imgSilentMode).getComponent().getClassName());
	}

	@Test
	public void priorityListShowsThePendingTasksAndOpensThem() {
		onlyProvider(Widget_PriorityList.class);
		int id = widgets.createWidget(Widget_PriorityList.class, R.layout.ja_widget_prioritylist);
		// The configure activity finishes in onCreate with RESULT_OK and the widget id, the result
		// a launcher needs to keep the widget.
		Intent configure = new Intent(app, Widget_PriorityList_Configure_Activity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity config = Robolectric.buildActivity(Widget_PriorityList_Configure_Activity.class, configure).create().get();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("Priority List", text(widgets.getViewFor(id), R.id.tvTitle));
		View[] rows = rows(Widget_PriorityList_RemoteService.class, id);
		// An empty list still gives one row, the one holding the empty message.
		assertEquals(1, rows.length);
		assertEquals("The priority list is empty", text(rows[0], R.id.text1));

		// The first task's note has two lines. Its row joins name and note with a colon and a
		// space and turns the line break into a comma; the second task's empty note leaves only
		// the name.
		for (String[] task : new String[][]{{"Call the bank", "before noon\nask for Ann"}, {"Pay rent", ""}}) {
			ContentValues cv = new ContentValues();
			cv.put("TASK_NAME", task[0]);
			cv.put("TASK_TYPE", "PLST");
			cv.put("TASK_TIME", DateUtils.getDateTimeStr());
			cv.put("TASK_NOTE", task[1]);
			// As the priority list entry screen saves a task: a to-do reminder row, not yet done.
			ToDo todo = new ToDo(app, db);
			todo.reminder.changed = true;
			todo.reminder.enabled = false;
			todo.reminder.reminded = false;
			todo.reminder.remindOn = DateUtils.getDateTimeStr();
			todo.reminder.repeatFrq = "N";
			// saveOrUpdate must report success, or the count in the title and the rows below would
			// be off.
			assertTrue(todo.saveOrUpdate(0, cv));
		}
		// updateForced redraws the widget, whose title then carries the number of pending tasks in
		// brackets.
		Widget_PriorityList.updateForced(config);
		Screens.settle();
		View widget = widgets.getViewFor(id);
		assertEquals("Priority List(2)", text(widget, R.id.tvTitle));
		Intent edit = tap(widget, R.id.imgBtnEdit);
		assertEquals(Activity_ToDos.class.getName(), edit.getComponent().getClassName());
		// The edit button opens the to-do screen on tab 2.
		assertEquals(2, edit.getIntExtra("TAB", 0));

		rows = rows(Widget_PriorityList_RemoteService.class, id);
		assertEquals(2, rows.length);
		assertEquals("Call the bank: before noon, ask for Ann", text(rows[0], R.id.text1));
		assertEquals("Pay rent", text(rows[1], R.id.text1));
	}

	@Test
	public void scribbleWidgetShowsTheScribblePickedOnPlacementAndOpensIt() throws Exception {
		// The scribble is created first, so the configure list has a row to pick.
		int scribble = Screens.scribble("Packing", "passport\ntickets");
		assertTrue(scribble > 0);

		onlyProvider(Widget_Scribble.class);
		int id = widgets.createWidget(Widget_Scribble.class, R.layout.ja_widget_scribble);
		// Before configuration no scribble is tied to the widget, so it shows the not-found title.
		assertEquals("The scribble was not found", text(widgets.getViewFor(id), R.id.tvTitle));

		Intent configure = new Intent(app, Widget_Scribble_Configure_Activity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity config = Robolectric.buildActivity(Widget_Scribble_Configure_Activity.class, configure).setup().get();
		// The scribble is offered.
		Screens.tapRow(config.findViewById(R.id.rvScribblesList), "Packing");
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

		View widget = widgets.getViewFor(id);
		assertEquals("Packing", text(widget, R.id.tvTitle));
		Intent edit = tap(widget, R.id.imgBtnEdit);
		assertEquals(Activity_Scribble_Entry.class.getName(), edit.getComponent().getClassName());
		assertEquals(scribble, edit.getIntExtra("ID", 0));
		// The edit intent carries startPos -1 next to the scribble id.
		assertEquals(-1, edit.getIntExtra("startPos", 0));
		Intent view = tap(widget, R.id.imgBtnView);
		assertEquals(Activity_Scribble_View.class.getName(), view.getComponent().getClassName());
		assertEquals(scribble, view.getIntExtra("ID", 0));

		View[] rows = rows(Widget_Scribble_RemoteService.class, id);
		assertEquals(1, rows.length);
		// Unlike the priority list, the scribble row keeps the line break in its text.
		assertEquals("passport\ntickets", text(rows[0], R.id.text1));

		// Narrowed to one column it shows the icon view only.
		android.os.Bundle options = new android.os.Bundle();
		// A minimum width of 60 is handed straight to onAppWidgetOptionsChanged. The widget then
		// shows the icon view, hides the title row and still names the scribble.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 60);
		((Widget_Scribble) widgets.getAppWidgetProviderFor(id)).onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, options);
		widget = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.llIconView).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.llTitle).getVisibility());
		assertEquals("Packing", text(widget, R.id.tvIconTitle));
	}
}
