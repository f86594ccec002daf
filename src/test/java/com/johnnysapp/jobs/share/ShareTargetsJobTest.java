/*
 * Exercises the activities that receive SEND intents from other apps. A helper writes a file into
 * the external cache and builds an explicit SEND intent for one target, with the file as
 * EXTRA_STREAM and fixed EXTRA_TEXT. The first test checks that each target finishes with a toast
 * and starts nothing. The others call readUriContents on the opened target and inspect the intent
 * it starts next; for scribbles they also feed back a selection result and open the entry screen
 * to see the merged text.
 */
package com.johnnysapp.jobs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.intent_filters.Activity_Filter;
import main.java.com.selvavia._new_ui.intent_filters.Activity_Filter_DocumentScanner;
import main.java.com.selvavia._new_ui.intent_filters.Activity_Filter_MediaTracking;
import main.java.com.selvavia._new_ui.intent_filters.Activity_Filter_Scribbles;
import main.java.com.selvavia._new_ui.module_documents.Activity_DocumentScan;
import main.java.com.selvavia._new_ui.module_media.Activity_Media_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Selection;

/**
 * Text and files shared from other apps. The licence check opens each share target and,
 * with the build date of 2021, refuses today; what the targets do after the check is driven
 * through their own methods from there on (the file a share names, the screen it goes to).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetsJobTest {

	private Context app;

	@Before
	public void setUp() {
		Screens.reset();
		app = Screens.app();
	}

	/**
	 * Writes the text to a file of that name in the external cache directory, replacing any
	 * existing content; try-with-resources closes the writer before the file is shared.
	 */
	private File file(String name, String text) throws Exception {
		File f = new File(app.getExternalCacheDir(), name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	/** Opens a share target the way the share sheet does: SEND with the file in EXTRA_STREAM. */
	private Screens.Screen share(Class<? extends Activity_Filter> target, String type, File f) throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND);
		// setClassName makes the intent explicit, so it reaches the given target without any
		// intent resolution.
		send.setClassName(app, target.getName());
		send.setType(type);
		// A null file leaves EXTRA_STREAM out, as in a text-only share; EXTRA_TEXT is added in
		// every case.
		if (f != null) send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		send.putExtra(Intent.EXTRA_TEXT, "shared words");
		return Screens.open(send);
	}

	@Test
	public void everyShareTargetIsRefusedWhileTheLicenceHasRunOut() throws Exception {
		File photo = file("photo.jpg", "jpeg");
		String refused = Lang.getString(app, R.string.msg_unable_to_start);
		// Each row holds the target class, the MIME type and the file, with null for the text-only
		// share; the two image targets share one photo.
		Object[][] shares = {
				{Activity_Filter_Scribbles.class, "text/plain", null},
				{Activity_Filter_MediaTracking.class, "image/jpeg", photo},
				{Activity_Filter_DocumentScanner.class, "image/jpeg", photo}};
		for (Object[] s : shares) {
			// The toast record is cleared for each row, so the latest toast belongs to this
			// target.
			ShadowToast.reset();
			@SuppressWarnings("unchecked")
			Screens.Screen target = share((Class<? extends Activity_Filter>) s[0], (String) s[1], (File) s[2]);
			// Every assertion carries the target's name as its message, so a failure shows which
			// target it came from.
			assertTrue(target.name(), target.activity.isFinishing());
			assertNull(target.name(), Screens.nextStarted(target.activity));
			assertEquals(target.name(), refused, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aSharedFileOpensTheMediaEntryOrTheScannerWithItsPath() throws Exception {
		// The space in the name makes the URI path percent-encoded, and the check for %20 confirms
		// it; the started intents must still carry the plain absolute path.
		File photo = file("my photo.jpg", "jpeg");
		Uri uri = Uri.fromFile(photo);
		assertTrue(uri.getEncodedPath(), uri.getEncodedPath().contains("%20"));

		Screens.Screen media = share(Activity_Filter_MediaTracking.class, "image/jpeg", photo);
		((Activity_Filter) media.activity).readUriContents(uri);
		// readUriContents, called directly, starts the media entry screen with the file's path in
		// EXTRA_TEXT and ID 0, which marks a new entry.
		Intent next = shadowOf(media.activity).getNextStartedActivity();
		assertEquals(Activity_Media_Entry.class.getName(), next.getComponent().getClassName());
		assertEquals(photo.getAbsolutePath(), next.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(0, next.getIntExtra("ID", -1));

		Screens.Screen scanner = share(Activity_Filter_DocumentScanner.class, "image/jpeg", photo);
		((Activity_Filter) scanner.activity).readUriContents(uri);
		next = shadowOf(scanner.activity).getNextStartedActivity();
		assertEquals(Activity_DocumentScan.class.getName(), next.getComponent().getClassName());
		assertEquals(photo.getAbsolutePath(), next.getStringExtra(Intent.EXTRA_TEXT));

		// A file that is gone starts nothing.
		Screens.Screen gone = share(Activity_Filter_MediaTracking.class, "image/jpeg", photo);
		((Activity_Filter) gone.activity).readUriContents(Uri.fromFile(new File(app.getExternalCacheDir(), "gone.jpg")));
		assertNull(shadowOf(gone.activity).getNextStartedActivity());
	}

	@Test
	public void aSharedTextFileGoesIntoTheScribbleTheUserPicks() throws Exception {
		// The scribble already holds two lines, and the shared file adds two more.
		int scribble = Screens.scribble("Shopping", "milk\nbread");
		File text = file("list.txt", "eggs\nflour");
		Screens.Screen target = share(Activity_Filter_Scribbles.class, "text/plain", text);
		((Activity_Filter) target.activity).readUriContents(Uri.fromFile(text));
		// The scribble target first asks which scribble to add to, starting the selection screen
		// for a result.
		ShadowActivity.IntentForResult pick = Screens.nextStarted(target.activity);
		assertEquals(Activity_Scribble_Selection.class.getName(), pick.intent.getComponent().getClassName());

		// Feeding back RESULT_OK with the chosen ID makes the target start the entry screen with
		// that ID, startPos 0 and the file's text.
		shadowOf(target.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("ID", scribble));
		Intent entry = shadowOf(target.activity).getNextStartedActivity();
		assertEquals(Activity_Scribble_Entry.class.getName(), entry.getComponent().getClassName());
		assertEquals(scribble, entry.getIntExtra("ID", 0));
		assertEquals(0, entry.getIntExtra("startPos", -1));
		assertEquals("eggs\nflour", entry.getStringExtra(Intent.EXTRA_TEXT));
		// The shared lines go in above the scribble's own, each on its own line.
		Screens.Screen editor = Screens.open(entry);
		// The shared text, a newline and the old memo: "eggs\nflour" + "\n" + "milk\nbread".
		assertEquals("eggs\nflour\nmilk\nbread", ((EditText) editor.activity.findViewById(R.id.edContent)).getText().toString());
	}
}
