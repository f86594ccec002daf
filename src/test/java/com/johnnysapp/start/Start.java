package com.johnnysapp.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.johnnysapp.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import server.Server;

/**
 * Runs the app in Robolectric from the command line:
 * <pre>
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.johnnysapp.start.Start [-Dexec.args=ActivityName]
 * </pre>
 * Without an argument it starts the launcher activity the manifest declares and lets each screen
 * open the next, answering the first-run gates as a user does; today that ends at the licence's
 * expiry notice. With an activity name (simple or full) it first passes the same gates, then
 * starts that screen directly, as the app would after the check. Started at Activity_Home it also
 * opens each bottom-bar tab, each Modules tile and each drawer entry. Each screen's activity and
 * texts are printed and drawn to target/start/NN_Name.png; the app's own log goes to
 * target/start/log.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

	private static final String TARGET_PROPERTY = "start.activity";
	private static final File OUT = new File("target/start");
	private static final int MAX_STEPS = 40;

	private static final PrintStream out = System.out;
	private int mShown = 0;

	public static void main(String[] args) throws Exception {
		if (args.length > 0) System.setProperty(TARGET_PROPERTY, args[0]);
		OUT.mkdirs();
		// The stand-in for the app's web servers (stubs/server), unless -Dserver names one.
		Server.forTheApp(new File(OUT, "server"));
		// The app prints its caught exceptions; they go to the log, the walk to the console.
		System.setErr(new PrintStream(new FileOutputStream(new File(OUT, "log.txt")), true));
		Result result = new JUnitCore().run(Request.method(Start.class, "start"));
		for (Failure failure : result.getFailures()) {
			out.println("FAILED: " + failure.getMessage());
			failure.getException().printStackTrace(out);
		}
		out.println(result.wasSuccessful() ? "done; pictures in " + OUT.getPath() : "stopped with an error");
		// Robolectric leaves threads running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Screens.reset();
		String target = System.getProperty(TARGET_PROPERTY, "").trim();

		if (target.isEmpty()) {
			out.println("Starting the launcher activity, as a first run.");
			follow(Screens.open(Screens.launcherIntent(), null, -1), true);
			return;
		}

		Class<?> targetClass = findActivity(target);
		out.println("Passing the start-up gates of a first run (privacy policy, data collection, language, permissions) ...");
		Screens.Screen last = follow(Screens.open(Screens.launcherIntent(), null, -1), false);
		out.println("... the licence check then shows " + (last == null ? "nothing" : last.name()) + ".");
		out.println("Starting " + targetClass.getSimpleName() + " directly, as the app does after the check.");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), targetClass);
		Screens.Screen screen = follow(Screens.open(intent, null, -1), true);
		if (screen != null && screen.activity instanceof Activity_Home && !screen.activity.isFinishing())
			tourHome(screen);
	}

	/** The activity of the manifest whose full or simple class name is given. */
	private static Class<?> findActivity(String name) throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES);
		for (ActivityInfo activity : info.activities) {
			if (activity.name.equals(name) || activity.name.endsWith("." + name))
				return Class.forName(activity.name);
		}
		throw new IllegalArgumentException("no activity " + name + " in the manifest");
	}

	/**
	 * Shows the screen, answers it when it is a gate, follows the activities it starts and goes
	 * back to the one before when it finishes.
	 *
	 * @return the last screen left open.
	 */
	private Screens.Screen follow(Screens.Screen first, boolean print) throws Exception {
		Deque<Screens.Screen> stack = new ArrayDeque<>();
		stack.push(first);
		Map<Screens.Screen, Integer> answers = new HashMap<>();
		for (int step = 0; step < MAX_STEPS && !stack.isEmpty(); step++) {
			Screens.Screen top = stack.peek();
			Activity activity = top.activity;
			if (!answers.containsKey(top)) {
				if (print) show(activity, "");
				answers.put(top, 0);
			}

			ShadowActivity.IntentForResult next = Screens.nextStarted(activity);
			if (next != null) {
				Screens.Screen child = openOrReport(next, activity.isFinishing() ? top.parent : top, print);
				if (activity.isFinishing()) {
					stack.pop();
					top.controller.pause().stop().destroy();
				}
				if (child == null) return stack.peek();
				stack.push(child);
				continue;
			}
			if (activity.isFinishing()) {
				stack.pop();
				Screens.close(top);
				if (print) out.println("   (closed " + top.name() + ")");
				continue;
			}
			int answered = answers.get(top);
			answers.put(top, answered + 1);
			String answer = answered < 6 ? Screens.answerGate(activity) : null;
			if (answer != null) {
				if (print) {
					out.println("   (tapped \"" + answer + "\")");
					Dialog dialog = Screens.shownDialog(activity);
					if (dialog != null) out.println("   dialog: " + String.join(" | ", Screens.texts(dialog)));
				}
				continue;
			}
			return top;
		}
		return stack.peek();
	}

	private Screens.Screen openOrReport(ShadowActivity.IntentForResult next, Screens.Screen parent, boolean print) {
		String name = next.intent.getComponent() == null ? next.intent.toString() : next.intent.getComponent().getClassName();
		try {
			if (next.intent.getComponent() == null) {
				if (print) out.println("   started outside the app: " + next.intent);
				return null;
			}
			return Screens.open(next.intent, parent, next.requestCode);
		} catch (ClassNotFoundException e) {
			if (print) out.println("   " + name + ": not in this build");
		} catch (Throwable e) {
			if (print) out.println("   " + name + ": could not open (" + e + ")");
		}
		return null;
	}

	private void show(Activity activity, String label) {
		mShown++;
		String title = activity.getClass().getSimpleName() + (label.isEmpty() ? "" : " [" + label + "]");
		out.println();
		out.println(String.format("== %02d. %s (%s)", mShown, title, activity.getClass().getName()));
		for (String text : Screens.texts(activity))
			out.println("   " + text);
		File png = new File(OUT, String.format("%02d_%s.png", mShown, title.replaceAll("[^A-Za-z0-9_]+", "_").replaceAll("_+$", "")));
		try {
			Screens.screenshot(activity, png);
			out.println("   -> " + png.getPath());
		} catch (Throwable e) {
			out.println("   (no picture: " + e + ")");
		}
	}

	// ------------------------------------------------------------------ Activity_Home

	/** Each bottom-bar tab, each Modules tile and each drawer entry of Home. */
	private void tourHome(Screens.Screen home) throws Exception {
		Activity activity = home.activity;

		out.println();
		out.println("---- Bottom bar");
		ViewGroup bottomBar = activity.findViewById(R.id.llBottomActionBar);
		int[] order = {1, 3, 4, 2, 0};
		for (int index : order) {
			if (bottomBar == null || index >= bottomBar.getChildCount()) break;
			View button = bottomBar.getChildAt(index);
			String label = button instanceof TextView ? ((TextView) button).getText().toString() : "";
			Screens.click(button);
			openStarted(home, label.isEmpty() ? "voice button" : label);
		}

		out.println();
		out.println("---- Modules tiles");
		Screens.click(bottomBar.getChildAt(1));
		RecyclerView modules = activity.findViewById(R.id.rvModules);
		int count = modules == null || modules.getAdapter() == null ? 0 : modules.getAdapter().getItemCount();
		for (int i = 0; i < count; i++) {
			modules.scrollToPosition(i);
			Screens.settle();
			RecyclerView.ViewHolder holder = modules.findViewHolderForAdapterPosition(i);
			if (holder == null) {
				out.println("   tile " + i + ": not laid out");
				continue;
			}
			TextView tile = holder.itemView.findViewById(R.id.icon1);
			String label = tile == null ? "tile " + i : tile.getText().toString();
			Screens.click(holder.itemView);
			openStarted(home, "tile " + label);
		}

		out.println();
		out.println("---- Drawer");
		ExpandableListView drawer = activity.findViewById(R.id.navList);
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			String groupTitle = titleOf(adapter.getGroup(group));
			if (adapter.getChildrenCount(group) == 0) {
				drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), adapter.getGroupId(group));
				Screens.settle();
				openStarted(home, "drawer " + groupTitle);
				continue;
			}
			for (int child = 0; child < adapter.getChildrenCount(group); child++) {
				drawer.expandGroup(group);
				Screens.settle();
				String childTitle = titleOf(adapter.getChild(group, child));
				drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), adapter.getChildId(group, child));
				Screens.settle();
				openStarted(home, "drawer " + groupTitle + " / " + childTitle);
			}
		}
	}

	/** Shows the screen Home started for the tap, and closes it again; or Home when it started none. */
	private void openStarted(Screens.Screen home, String label) {
		ShadowActivity.IntentForResult next = Screens.nextStarted(home.activity);
		if (next == null) {
			show(home.activity, label);
			return;
		}
		Screens.Screen child = openOrReport(next, home, true);
		if (child == null) {
			out.println("   (" + label + ")");
			return;
		}
		show(child.activity, label);
		// Anything the screen started by itself is dropped with it.
		while (Screens.nextStarted(child.activity) != null) ;
		try {
			Screens.close(child);
		} catch (Throwable e) {
			out.println("   (closing " + child.name() + ": " + e + ")");
		}
		while (Screens.nextStarted(home.activity) != null) ;
	}

	private static String titleOf(Object menu) {
		try {
			return String.valueOf(menu.getClass().getField("title").get(menu));
		} catch (Exception e) {
			return String.valueOf(menu);
		}
	}
}
