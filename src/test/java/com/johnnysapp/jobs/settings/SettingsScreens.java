package com.johnnysapp.jobs.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.johnnysapp.start.Screens;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;

/** What the settings-part job tests share: a fresh app state, the preference headers and screens, a local stand-in server. */
final class SettingsScreens {

	private SettingsScreens() {
	}

	/**
	 * The app state a new process has, with the database open as Home leaves it. The settings
	 * screens keep a Settings object (on the previous test's database) in static fields.
	 */
	static void freshApp() throws Exception {
		Screens.reset();
		Screens.offline();
		for (Class<?> screen : new Class<?>[]{Preferences.class, Preference_BackupRestoreMain.class}) {
			Field field = screen.getDeclaredField("settingsEx");
			field.setAccessible(true);
			field.set(null, null);
		}
		// The table seeds run once per process; the file provider keeps the roots it found first.
		DBHandler.updateComplete = false;
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		ActivityEx.createDb(RuntimeEnvironment.getApplication());
	}

	/** Taps the header with this title in a header list. */
	static void clickHeader(Screens.Screen screen, String title) {
		clickHeader(screen, title, 0);
	}

	/** Taps the header with this title that has this many of the same title before it. */
	static void clickHeader(Screens.Screen screen, String title, int before) {
		ListView list = ((PreferenceActivity) screen.activity).getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) adapter.getItem(i);
			if (title.contentEquals(header.getTitle(screen.activity.getResources())) && before-- == 0) {
				list.performItemClick(null, i, adapter.getItemId(i));
				Screens.settle();
				return;
			}
		}
		fail("no header " + title);
	}

	/** The preference screen a header opened in this activity. */
	static PreferenceFragment shownScreen(Activity activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (fragment instanceof PreferenceFragment && fragment.isVisible()) return (PreferenceFragment) fragment;
		fail("no preference screen shown");
		return null;
	}

	/** Taps a row of a preference screen, as its list does. */
	static void tapPreference(PreferenceFragment screen, String key) {
		Preference preference = screen.findPreference(key);
		assertNotNull(key, preference);
		ListView list = screen.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				Screens.settle();
				return;
			}
		}
		fail("no row " + key);
	}

	/** Taps a list preference and picks the entry shown with this label. */
	static void pick(Screens.Screen screen, PreferenceFragment options, String key, String label) {
		tapPreference(options, key);
		int index = Arrays.asList(((ListPreference) options.findPreference(key)).getEntries()).indexOf(label);
		assertTrue(label, index >= 0);
		AlertDialog dialog = (AlertDialog) Screens.shownDialog(screen.activity);
		dialog.getListView().performItemClick(null, index, index);
		Screens.settle();
	}

	/** The row view of a preference, bound as its list binds it. */
	static View rowOf(PreferenceFragment screen, String key) {
		return screen.findPreference(key).getView(null, new FrameLayout(screen.getActivity()));
	}

	/** Lets the looper and the background tasks run until the condition holds (about 10 s at most). */
	static void settleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) Screens.settle();
	}

	/**
	 * Stands in for the app's server (an example host) on this machine's loopback: records each
	 * request (request line, a new line, then the body) and answers each with the text given.
	 */
	static final class LocalServer implements AutoCloseable {
		final List<String> requests = Collections.synchronizedList(new ArrayList<>());
		volatile String answer = "";
		private final ServerSocket socket;

		LocalServer() throws IOException {
			socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			Thread thread = new Thread(this::serve, "local-server");
			thread.setDaemon(true);
			thread.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + socket.getLocalPort() + path;
		}

		private void serve() {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					InputStream in = client.getInputStream();
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					int b, lineEnds = 0;
					while (lineEnds < 4 && (b = in.read()) >= 0) {
						head.write(b);
						lineEnds = (b == '\r' || b == '\n') ? lineEnds + 1 : 0;
					}
					String[] lines = head.toString("ISO-8859-1").split("\r\n");
					int length = 0;
					for (String line : lines)
						if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
					byte[] body = new byte[length];
					for (int off = 0, n; off < length && (n = in.read(body, off, length - off)) >= 0; ) off += n;
					requests.add(lines[0] + "\n" + new String(body, StandardCharsets.UTF_8));
					byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
					OutputStream out = client.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(reply);
				} catch (IOException ignored) {
				}
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
