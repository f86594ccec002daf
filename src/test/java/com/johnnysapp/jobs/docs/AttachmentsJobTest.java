/*
 * Exercises attachments from the record editors to storage. A document or scribble editor attaches
 * a drawing, a gallery or camera photo and a contact, and the rows land in data_attached keyed by
 * TYPE and PID. Phone answers queries for the media and contacts authorities with fixed rows. file
 * and stroke produce real JPEGs and touch input for the drawing screen. Later tests seed
 * data_attached through attach and check the viewers, the attachments popup, deletion on save and
 * how Attachments handles one file listed twice. The last test walks the file browser.
 */
package com.johnnysapp.jobs.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.Activity_ContactView;
import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.activities.common.Activity_ShowImage;
import main.java.com.selvavia._new_ui.attachment_helper.Activity_Attachments;
import main.java.com.selvavia._new_ui.attachment_helper.Attachments;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.module_documents.Activity_Document_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

/** Drawings, photos and contacts attached to a record in its editor, stored and viewed; the file browser. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsJobTest {

	@Before
	public void setUp() {
		Screens.reset();
		// Storage and contacts permissions are granted up front. Camera permission is granted only
		// in the test that uses the camera.
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// Registers Phone for both authorities and clears photo, so a path set in one test is not
		// returned in the next.
		Phone.install();
	}

	/** The phone's photos (MediaStore rows with their file) and contacts (phone rows). */
	public static class Phone extends Screens.Provider {
		/**
		 * Path returned in the _data column for any media query. It is null until a test sets it
		 * before picking from the gallery.
		 */
		static String photo;

		static void install() {
			photo = null;
			// One provider class serves both authorities; query tells them apart by the URI's
			// authority.
			Robolectric.setupContentProvider(Phone.class, "media");
			Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A media URI gets one row whose _id is the URI's last segment and whose _data is
			// photo; for .../images/media/9 the _id is 9.
			if (uri.getAuthority().equals("media")) {
				MatrixCursor images = new MatrixCursor(new String[]{"_id", "_data"});
				images.addRow(new Object[]{Long.parseLong(uri.getLastPathSegment()), photo});
				return images;
			}
			// Contacts queries get the phone-data columns. Only a three-segment path ending in 5,
			// such as data/phones/5, returns the row for Ann Lee; any other path gets an empty
			// cursor.
			MatrixCursor phones = new MatrixCursor(new String[]{"_id", "contact_id", "lookup", "display_name", "has_phone_number", "data1"});
			if (uri.getPathSegments().size() == 3 && uri.getLastPathSegment().equals("5"))
				phones.addRow(new Object[]{5, 42, "0r42-ann", "Ann Lee", 1, "+1 555-0123"});
			return phones;
		}
	}

	/**
	 * Writes a real 40 x 30 JPEG into the app's external cache directory, so code that reads or
	 * copies the file finds a valid image.
	 */
	private static File file(String name) throws Exception {
		File file = new File(Screens.app().getExternalCacheDir(), name);
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/**
	 * Dispatches one MotionEvent at (x, y), with down time and event time both set to now and no
	 * meta state.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A stroke as a finger draws it: held still until drawing starts, then moved. */
	private static void stroke(View canvas) {
		touch(canvas, MotionEvent.ACTION_DOWN, 100, 100);
		// The main looper is advanced 800 ms while the finger is down, so any callbacks posted on
		// ACTION_DOWN with a delay run before the moves arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		touch(canvas, MotionEvent.ACTION_MOVE, 200, 160);
		touch(canvas, MotionEvent.ACTION_MOVE, 300, 220);
		touch(canvas, MotionEvent.ACTION_UP, 300, 220);
	}

	private static String rows(String sql, String... args) {
		// Returns the query result as text. Judging by the assertions, columns are joined by '|'
		// and each row ends with a newline.
		return Screens.query(ActivityEx.Db, sql, args);
	}

	@Test
	public void aDrawingAPhotoAndAContactAreAttachedAndStored() throws Exception {
		File scan = file("receipt.jpg");
		// The document editor opened with EXTRA_TEXT set to a file path starts a new document for
		// that file, and its attachment tab is visible.
		Intent intent = new Intent(Screens.app(), Activity_Document_Entry.class).putExtra(Intent.EXTRA_TEXT, scan.getPath());
		Screens.Screen entry = Screens.open(intent);
		Screens.type(entry, R.id.edMediaName, "Receipt");
		assertEquals(View.VISIBLE, entry.activity.findViewById(R.id.llAttachmentTab).getVisibility());

		Screens.click(entry.activity.findViewById(R.id.imgImageDraw));
		Screens.Screen draw = Screens.openNext(entry, Activity_DrawView.class);
		// Checks that tapping the draw button started the drawing screen only once.
		assertNull("the drawing screen opened twice", Screens.nextStarted(entry.activity));
		// The drawing canvas is the first child of main_frame.
		stroke(((ViewGroup) draw.activity.findViewById(R.id.main_frame)).getChildAt(0));
		Screens.click(draw.activity.findViewById(R.id.btnSave));
		Screens.close(draw);

		// Set before the gallery result arrives, because the editor resolves the returned content
		// URI through Phone and reads its _data.
		Phone.photo = file("photo.jpg").getPath();
		Screens.click(entry.activity.findViewById(R.id.imgImageGallery));
		ShadowActivity.IntentForResult gallery = Screens.nextStarted(entry.activity);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// Returns a media URI whose last segment is 9; Phone answers it with the path in photo.
		shadowOf(entry.activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));

		Screens.click(entry.activity.findViewById(R.id.imgContact));
		ShadowActivity.IntentForResult contacts = Screens.nextStarted(entry.activity);
		assertEquals(Intent.ACTION_PICK, contacts.intent.getAction());
		// data/phones/5 is the one path Phone answers with a row: contact id 5, lookup key
		// 0r42-ann, name Ann Lee and the number.
		shadowOf(entry.activity).receiveResult(contacts.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/5")));
		Screens.settle();
		// The drawing, the photo and the contact make three attachments.
		assertEquals("3", ((TextView) entry.activity.findViewById(R.id.tvAttachmentCount)).getText().toString());

		Screens.menu(entry, R.id.action_save);
		String id = rows("SELECT ID FROM media_documents WHERE MEDIA_NAME='Receipt'").trim();
		// substr up to instr(':') keeps the ATTACH_ID prefix with its colon, so
		// "contact:1700000000001" becomes "contact:" and rows can be checked without the numeric
		// part.
		String stored = rows("SELECT substr(ATTACH_ID, 1, instr(ATTACH_ID, ':')), ATTACH_DATA FROM data_attached WHERE TYPE='F' AND PID=? ORDER BY ATTACH_ID", id);
		// A contact is stored as id,lookup:name,number, with the spaces and dash removed from the
		// number. An image is stored as its file path, and a drawing as a bracketed list of path
		// commands that begins with m(.
		assertTrue(stored, stored.contains("contact:|5,0r42-ann:Ann Lee,+15550123\n"));
		assertTrue(stored, stored.contains("image:|" + Phone.photo + "\n"));
		assertTrue(stored, stored.contains("drawing:|[m("));
	}

	@Test
	public void aCameraPhotoAndADrawingGoIntoAScribblesTextAsTags() throws Exception {
		// The camera intent must carry an EXTRA_OUTPUT URI under the app's own file provider
		// authority.
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.CAMERA);
		Screens.Screen entry = Screens.open(Screens.intent(Activity_Scribble_Entry.class));
		Screens.type(entry, R.id.edTitle, "Garden");
		EditText memo = entry.activity.findViewById(R.id.edContent);
		memo.setText("Roses: ");
		// The caret is placed at the end, so the inserted tags follow "Roses: ".
		memo.setSelection(memo.length());

		Screens.click(entry.activity.findViewById(R.id.imgImageCamera));
		ShadowActivity.IntentForResult camera = Screens.nextStarted(entry.activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.johnnysapp.provider", output.getAuthority());
		// The camera result carries no data; the photo is the file behind EXTRA_OUTPUT.
		shadowOf(entry.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Screens.settle();

		Screens.click(entry.activity.findViewById(R.id.imgImageDraw));
		Screens.Screen draw = Screens.openNext(entry, Activity_DrawView.class);
		stroke(((ViewGroup) draw.activity.findViewById(R.id.main_frame)).getChildAt(0));
		Screens.click(draw.activity.findViewById(R.id.btnSave));
		Screens.close(draw);

		String text = memo.getText().toString();
		// In a scribble each attachment is inserted into the text as a tag of its type and a
		// number, in the order it was added: image, then drawing.
		assertTrue(text, text.matches("(?s)Roses: \\[image:\\d+\\].*\\[drawing:\\d+\\].*"));
		Screens.menu(entry, R.id.action_save);
		String id = rows("SELECT ID FROM scribble WHERE TITLE='Garden'").trim();
		// The memo saved in scribble holds the text with its tags unchanged.
		assertEquals(text + "\n", rows("SELECT MEMO FROM scribble WHERE ID=?", id));
		String stored = rows("SELECT ATTACH_ID, ATTACH_DATA FROM data_attached WHERE TYPE='S' AND PID=? ORDER BY ATTACH_ID", id);
		// These are the type 'S' rows under the scribble's id. Ordered by ATTACH_ID, the drawing
		// comes first, and the image's data is a path under DIR_IMAGES.
		assertTrue(stored, stored.startsWith("drawing:") && stored.contains("\nimage:") && stored.contains(DirHelper.DIR_IMAGES));
	}

	/**
	 * Inserts a data_attached row of type 'F', the type the document editor's rows use here, under
	 * record pid. It carries the given ATTACH_ID and ATTACH_DATA and a 128 x 128 size.
	 */
	private static void attach(long pid, String id, String data) {
		ContentValues row = new ContentValues();
		row.put("TYPE", "F");
		row.put("PID", pid);
		row.put("ATTACH_ID", id);
		row.put("ATTACH_DATA", data);
		row.put("SIZE_X", 128);
		row.put("SIZE_Y", 128);
		ActivityEx.Db.insert("data_attached", "ID", row);
	}

	@Test
	public void storedAttachmentsOpenInTheirViewersAndADeletedOneIsDropped() throws Exception {
		// The database is created first because the inserts below go straight through
		// ActivityEx.Db.
		ActivityEx.createDb(Screens.app());
		ContentValues doc = new ContentValues();
		doc.put("MEDIA_NAME", "Lease");
		doc.put("MEDIA_PATH", file("lease.jpg").getPath());
		doc.put("MEDIA_DESCRIPTION", "");
		doc.put("MEDIA_KEYS", "home");
		doc.put("MEDIA_TYPE", "D");
		doc.put("TIME", "2024-01-02 10:00:00");
		long id = ActivityEx.Db.insert("media_documents", "ID", doc);
		attach(id, "contact:1700000000001", "5,0r42-ann:Ann Lee,+15550123");
		attach(id, "image:1700000000002", file("flat.jpg").getPath());
		attach(id, "drawing:1700000000003", "[m(1.0:2.0),l(30.0:40.0)]");

		// An editor opened by ID shows the stored record, with the attachment tab GONE and the
		// attachments listed in rvAttachments.
		Intent intent = new Intent(Screens.app(), Activity_Document_Entry.class).putExtra("ID", (int) id);
		Screens.Screen entry = Screens.open(intent);
		assertEquals(View.GONE, entry.activity.findViewById(R.id.llAttachmentTab).getVisibility());
		// The row labelled Contact opens the contact viewer. For a record not being edited it
		// hides delete, and Open starts the contact by its lookup key and id.
		Screens.tapRow((ViewGroup) entry.activity.findViewById(R.id.rvAttachments), "Contact");
		Screens.Screen contact = Screens.openNext(entry, Activity_ContactView.class);
		assertEquals("Ann Lee", ((TextView) contact.activity.findViewById(R.id.tvFN)).getText().toString());
		assertEquals(View.GONE, contact.activity.findViewById(R.id.btnDelete).getVisibility());
		Screens.click(contact.activity.findViewById(R.id.btnOpen));
		assertEquals(Uri.parse("content://com.android.contacts/contacts/lookup/0r42-ann/5"), shadowOf(contact.activity).getNextStartedActivity().getData());
		Screens.close(contact);

		// The attachments popup counts all three and hides Save while the record is not being
		// edited.
		Screens.click(entry.activity.findViewById(R.id.btnAttachments));
		Screens.Screen popup = Screens.openNext(entry, Activity_Attachments.class);
		assertEquals("3", ((TextView) popup.activity.findViewById(R.id.tvAttachmentCount)).getText().toString());
		assertEquals(View.GONE, popup.activity.findViewById(R.id.btnSave).getVisibility());
		Screens.close(popup);

		// After switching to edit mode, the image deleted and confirmed in its viewer drops the
		// editor's count to 2.
		Screens.menu(entry, R.id.action_edit);
		Screens.tapRow((ViewGroup) entry.activity.findViewById(R.id.rvAttachments), "Image");
		Screens.Screen image = Screens.openNext(entry, Activity_ShowImage.class);
		Screens.click(image.activity.findViewById(R.id.imgBtnDelete));
		Screens.answer(image, DialogInterface.BUTTON_POSITIVE);
		Screens.close(image);
		assertEquals("2", ((TextView) entry.activity.findViewById(R.id.tvAttachmentCount)).getText().toString());

		Screens.menu(entry, R.id.action_save);
		// Saving removes the deleted image's row and leaves the contact and drawing rows, shown in
		// ATTACH_ID order.
		assertEquals("contact:1700000000001\ndrawing:1700000000003\n", rows("SELECT ATTACH_ID FROM data_attached WHERE TYPE='F' AND PID=? ORDER BY ATTACH_ID", String.valueOf(id)));
	}

	@Test
	public void aRecordingStoredTwiceAndKeptOnceIsNotDeletedWithTheOrphans() throws Exception {
		ActivityEx.createDb(Screens.app());
		DirHelper.createSubDirs(Screens.app());
		// A recording's ATTACH_DATA holds only the file name, and the file lives under DIR_AUDIOS.
		File audio = new File(DirHelper.DIR_AUDIOS, "visit.3gp");
		audio.getParentFile().mkdirs();
		assertTrue(audio.createNewFile());
		// Two rows for record 7 name the same file.
		attach(7, "recording:1700000000001", "visit.3gp");
		attach(7, "recording:1700000000002", "visit.3gp");

		Attachments attachments = new Attachments(Screens.app(), ActivityEx.Db);
		attachments.open(7, "F");
		// The second entry is dropped from the loaded list and saved with true, which removes its
		// row. The file must stay, because the remaining row still names it.
		attachments.alAttachments.remove(1);
		assertTrue(attachments.save(7, "F", true));
		assertEquals("visit.3gp\n", rows("SELECT ATTACH_DATA FROM data_attached WHERE TYPE='F' AND PID=7"));
		assertTrue("still attached, so kept", audio.exists());
	}

	/**
	 * Waits for the browser's current folder to be read (on a background thread), taps its row
	 * that shows the name, and returns the names shown.
	 */
	private static String browseRows(Activity browse, String tap) {
		// A one-element array lets the lambda pass the found view back out.
		View[] shown = {null};
		Screens.waitFor(() -> {
			List<Fragment> fragments = browse.getFragmentManager().getFragments();
			// The last fragment in the manager is the folder now shown. It is ready once its view
			// exists and its rlLoading view is no longer VISIBLE.
			shown[0] = fragments.get(fragments.size() - 1).getView();
			return shown[0] != null && shown[0].findViewById(R.id.rlLoading).getVisibility() != View.VISIBLE;
		});
		View page = shown[0];
		ListView list = page.findViewById(R.id.lvListView);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built by calling getView directly with no convertView, so every adapter
			// row is seen whether or not it is laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.tvItemName)).getText().toString();
			// Only VISIBLE rows are collected, but a matching name is tapped either way. Because
			// the tap may open a folder or pick a file, the names returned are those of the page
			// before the tap.
			if (row.getVisibility() == View.VISIBLE) names.append(name).append('\n');
			if (name.equals(tap)) {
				list.performItemClick(row, i, i);
				Screens.settle();
			}
		}
		return names.toString();
	}

	@Test
	public void theFileBrowserOpensAFolderAndPicksAFile() throws Exception {
		File home = Environment.getExternalStorageDirectory();
		File folder = new File(home, "Papers");
		folder.mkdirs();
		new File(folder, "note.txt").createNewFile();
		// A dot-file next to note.txt; the folder's listing is expected to show only note.txt.
		new File(folder, ".hidden").createNewFile();
		// Browses files, with file type ALL and scan mode ALL.
		Intent intent = new Intent(Screens.app(), Activity_Browse.class)
				.putExtra("BROWSE_MODE", "BROWSE_MODE_FILE").putExtra("FILE_TYPE", "ALL").putExtra("SCAN_MODE", "ALL");
		Screens.Screen browse = Screens.open(intent);
		// The browser first asks for read storage permission, and the test delivers the grant by
		// calling onRequestPermissionsResult itself.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(browse.activity).getLastRequestedPermission().requestedPermissions[0]);
		browse.activity.onRequestPermissionsResult(20, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		Screens.settle();

		String top = browseRows(browse.activity, "Papers");
		assertTrue(top, top.contains("Papers\n"));
		// Tapping a file finishes the browser with RESULT_OK and the file's full path in
		// PICKED_ITEM.
		assertEquals("note.txt\n", browseRows(browse.activity, "note.txt"));
		assertTrue(browse.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browse.activity).getResultCode());
		assertEquals(new File(folder, "note.txt").getPath(), shadowOf(browse.activity).getResultIntent().getStringExtra("PICKED_ITEM"));
	}
}
