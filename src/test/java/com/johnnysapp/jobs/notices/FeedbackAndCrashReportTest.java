/*
 * Runs the app's crash path and its feedback screen under Robolectric and checks what reaches the
 * server's outbox. crash() raises an error through the default uncaught-exception handler while
 * blocking the process exit, and the test then opens and sends the report screen that the handler
 * started. Feedback is reached from the home screen's options list, given text and a picture, and
 * sent. Both flows are tried offline first, where the screen stays open with its content, and then
 * again after Screens.online(), where the screen finishes. received() then finds the sent .txt
 * file by a text made unique with System.nanoTime(). Two more tests check how a gallery picture
 * picked through a content provider is shrunk, and that Log.e survives an error log it cannot
 * open.
 */
package com.johnnysapp.jobs.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import main.java.com.selvavia._new_ui.MyApplication;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.error_and_feedback.ActivitySendError;
import main.java.com.selvavia._new_ui.error_and_feedback.ActivitySendFeedback;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;

/**
 * A crash opens the error report with its stack trace, and Options → Send feedback takes text
 * and pictures. Offline the screens keep what the user wrote and send nothing; online both reach
 * the server (the stand-in in stubs/server), which keeps them in its outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndCrashReportTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	/** Runs the app's uncaught-exception handler, keeping the test JVM from the exit that follows it. */
	@SuppressWarnings("removal")
	private static void crash(Throwable error) {
		// Kept so the finally block can put the earlier manager back, even if the handler throws.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Both permission checks allow everything, so installing and later removing this
			// manager is not refused; only exit is blocked.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing from checkExit makes System.exit fail instead of ending the JVM.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Calls whatever handler the app installed as the default, with the current thread as
			// the one that crashed.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
		} finally {
			System.setSecurityManager(before);
		}
	}


	/** What the server's outbox keeps of the report or feedback that contains the text (its .txt file), or null. */
	private static File received(String text) throws Exception {
		// The system property server.state names the server's folder; only .txt files in its
		// outbox are searched.
		File[] sent = new File(System.getProperty("server.state"), "outbox").listFiles((dir, name) -> name.endsWith(".txt"));
		// listFiles returns null when the outbox is missing, which is treated as empty, so the
		// method returns null.
		for (File file : sent == null ? new File[0] : sent)
			if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) return file;
		return null;
	}

	@Test
	public void aCrashOpensTheErrorReportWithItsTraceThatIsSentOnceOnline() throws Exception {
		Application app = Screens.app();
		// The crash test depends on the application being a MyApplication.
		assertTrue(app instanceof MyApplication);
		// nanoTime makes the message unique, so received(boom) cannot match a report left by an
		// earlier run.
		String boom = "boom " + System.nanoTime();
		crash(new IllegalStateException(boom, new ArithmeticException("divide by zero")));

		// The report is started through the application, so it is read from the application's
		// shadow rather than an activity's.
		Intent report = shadowOf(app).getNextStartedActivity();
		assertNotNull("no error report started", report);
		assertEquals("com.johnnysapp.SEND_LOG", report.getAction());
		// Resolving through the package manager checks that SEND_LOG is declared for
		// ActivitySendError.
		ResolveInfo target = app.getPackageManager().resolveActivity(report, 0);
		assertNotNull("nothing answers SEND_LOG", target);
		assertEquals(ActivitySendError.class.getName(), target.activityInfo.name);
		// The intent is made explicit so Screens.open can launch it.
		report.setClassName(app, target.activityInfo.name);

		Screens.Screen screen = Screens.open(report);
		String details = ((TextView) screen.activity.findViewById(R.id.tvErrorDetails)).getText().toString();
		assertTrue(details, details.startsWith(app.getString(R.string.error_details)));
		assertTrue(details, details.contains("java.lang.IllegalStateException: " + boom));
		assertTrue(details, details.contains("java.lang.ArithmeticException: divide by zero"));
		// The trace names this test class because the exception was built here.
		assertTrue(details, details.contains("FeedbackAndCrashReportTest"));

		Screens.click(screen.activity.findViewById(R.id.btnSendReport));
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.activity.isFinishing());
		// Offline, the screen shows a toast, stays open and keeps the sender row hidden.
		assertEquals(View.GONE, screen.activity.findViewById(R.id.rlSender).getVisibility());

		Screens.online();
		Screens.click(screen.activity.findViewById(R.id.btnSendReport));
		// Sending completes asynchronously, so the test polls until the screen finishes.
		assertTrue(Screens.waitFor(screen.activity::isFinishing));
		assertEquals(app.getString(R.string.send_error_success), ShadowToast.getTextOfLatestToast());
		String sent = new String(Files.readAllBytes(received(boom).toPath()), StandardCharsets.UTF_8);
		assertTrue(sent, sent.contains("sub_action: report") && sent.contains("source: com.johnnysapp"));
		assertTrue(sent, sent.contains("java.lang.ArithmeticException: divide by zero"));
	}

	@Test
	public void feedbackFromTheOptionsTabTakesTextAndPicturesKeptOfflineAndSentOnline() throws Exception {
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		Screens.homeTab(home, 4);
		// The options row is found by its localized text rather than its position.
		Screens.click(Screens.item(home.activity.findViewById(R.id.rvMoreOptions), R.id.text1, home.activity.getString(R.string.send_feedback)));
		Screens.Screen feedback = Screens.openNext(home, ActivitySendFeedback.class);

		String text = "The clock speaks too late " + System.nanoTime();
		Screens.type(feedback, R.id.edFeedback, text);
		// Storage permissions are granted before tapping Attach so that the tap opens the picture
		// chooser with request code 700.
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Screens.click(feedback.activity.findViewById(R.id.btnAttach));
		ShadowActivity.IntentForResult chooser = Screens.nextStarted(feedback.activity);
		assertNotNull("no picture chooser", chooser);
		assertEquals(700, chooser.requestCode);
		File picture = new File(feedback.activity.getCacheDir(), "screen.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// Writes a 600x800 PNG to return as the chosen picture.
			Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picture comes back as a file URI in the chooser's result.
		shadowOf(feedback.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Screens.settle();
		RecyclerView attachments = feedback.activity.findViewById(R.id.rvAttachments);
		assertEquals(1, attachments.getAdapter().getItemCount());

		Screens.click(feedback.activity.findViewById(R.id.btnSendFeedback));
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.activity.isFinishing());
		// Offline, both the typed text and the one attachment stay on the screen.
		assertEquals(text, ((EditText) feedback.activity.findViewById(R.id.edFeedback)).getText().toString());
		assertEquals(1, attachments.getAdapter().getItemCount());

		Screens.online();
		Screens.click(feedback.activity.findViewById(R.id.btnSendFeedback));
		assertTrue(Screens.waitFor(feedback.activity::isFinishing));
		assertEquals(feedback.activity.getString(R.string.send_feedback_success), ShadowToast.getTextOfLatestToast());
		File kept = received(text);
		String sent = new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8);
		assertTrue(sent, sent.contains("sub_action: feedback"));
		// The server keeps attachments in a folder named after the .txt file without its
		// extension.
		File[] pictures = new File(kept.getParentFile(), kept.getName().replace(".txt", "")).listFiles();
		assertEquals(1, pictures.length);
		assertTrue(sent, sent.contains("attachments: ") && sent.contains(pictures[0].getName()));
		// Decoding checks that the stored attachment is still image data.
		assertNotNull("the attachment is no picture", BitmapFactory.decodeFile(pictures[0].getPath()));
	}

	/** The phone's gallery: its one picture. */
	public static class Gallery extends Screens.Provider {
		/**
		 * Must be set before the provider is queried; every query returns this one path.
		 */
		static File photo;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Only the _data column is offered, holding the file path.
			MatrixCursor rows = new MatrixCursor(new String[]{"_data"});
			rows.addRow(new Object[]{photo.getPath()});
			return rows;
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureFromTheGalleryIsAttachedShrunkToItsOwnShape() throws Exception {
		Screens.Screen feedback = Screens.open(Screens.intent(ActivitySendFeedback.class));
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Screens.click(feedback.activity.findViewById(R.id.btnAttach));
		// The photo only needs to exist once the result is delivered, so it can be written after
		// the tap.
		Gallery.photo = new File(feedback.activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(Gallery.photo)) {
			Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registers Gallery under the authority "media", so the picked content URI resolves to it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/9"));
		shadowOf(feedback.activity).receiveResult(Screens.nextStarted(feedback.activity).intent, Activity.RESULT_OK, picked);
		// The shrunk copy is written to the external cache under a name starting with "img_".
		File[] attached = feedback.activity.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("img_"));
		Bitmap resized = BitmapFactory.decodeFile(attached[0].getPath());
		// For 1000x800, 576 / 1000 = 0.576, and 800 × 0.576 = 460.8, cut to 460, which keeps the
		// 5:4 shape.
		assertEquals("576x460", resized.getWidth() + "x" + resized.getHeight());
	}

	@Test
	public void anErrorLoggedWhileTheErrorLogCannotBeOpenedDoesNotCrash() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		String before = Log.LOG_DIR;
		// The static log directory is pointed at the temporary folder for this test only.
		Log.LOG_DIR = dir.getPath();
		try {
			// A folder holds the error log's name, so the log cannot be opened for appending.
			assertTrue(new File(dir, "debug.e.log").mkdir());
			// The test passes if Log.e returns without throwing.
			Log.e("backup", "no space left");
		} finally {
			// Restored so later tests log to the usual directory.
			Log.LOG_DIR = before;
		}
	}
}
