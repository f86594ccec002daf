/*
 * Robolectric tests for the media module. They cover the screen that lists rows inserted straight
 * into media_documents and the add action. That action opens the initial wizard while no media
 * exists, and the bulk entry once a row does. They also cover the bulk entry's select-all bar and
 * the picker's album-then-photo taps that return a result. Each test starts from Screens.freshApp,
 * whose database is kept in db. Media.install registers a fake provider under the "media"
 * authority, whose image list a test fills with addImage before opening a screen. setUp also maps
 * the jpg extension to image/jpeg in the shadowed MimeTypeMap.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.initial_wizard.Activity_Start_Initial_Wizard;
import main.java.com.selvavia._new_ui.module_media.Activity_Media_Entry;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Entry_Wizzard;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Picker;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The tracked media list, adding media in bulk from the phone's photos, and picking one file. */
@RunWith(RobolectricTestRunner.class)
public class MediaModuleTest {

	/**
	 * Database returned by Screens.freshApp in setUp; the media helper writes rows into it
	 * directly.
	 */
	private SQLiteDatabase db;

	/** The phone's photos: MediaStore's external images, newest first. */
	public static class Media extends Screens.Provider {
		/**
		 * Rows served by query; this list is static and so shared across tests, which is why
		 * install clears it before each test adds images. Each row must follow IMAGE_COLUMNS in
		 * order.
		 */
		static final List<Object[]> IMAGES = new ArrayList<>();
		/**
		 * Column order of every cursor query builds; addImage fills its values positionally in
		 * this same order.
		 */
		private static final String[] IMAGE_COLUMNS = {"_id", "_data", "_display_name", "bucket_id", "bucket_display_name", "date_added", "date_modified"};

		/**
		 * Builds a row in IMAGE_COLUMNS order. The display name is the path after its last slash,
		 * so "/sdcard/DCIM/Camera/beach.jpg" gives "beach.jpg", and a path with no slash gives
		 * index -1 + 1 = 0, the whole path. The bucket id is the album name's hashCode, so images
		 * of one album share a bucket. Both timestamps are the current time in seconds.
		 */
		static void addImage(int id, String path, String album) {
			long now = System.currentTimeMillis() / 1000;
			IMAGES.add(new Object[]{id, path, path.substring(path.lastIndexOf('/') + 1), album.hashCode(), album, now, now});
		}

		/**
		 * Empties IMAGES, so it must run before any addImage in a test; setUp calls it right after
		 * the fresh app is built.
		 */
		static void install() {
			IMAGES.clear();
			Robolectric.setupContentProvider(Media.class, "media");
		}

		/**
		 * Ignores projection, selection and sort order. A URI whose path contains "images" gets
		 * every stored row; any other URI, or one with no path, gets an empty cursor with the same
		 * columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(IMAGE_COLUMNS);
			if (uri.getPath() != null && uri.getPath().contains("images"))
				for (Object[] image : IMAGES) cursor.addRow(image);
			return cursor;
		}
	}

	@Before
	public void setUp() {
		db = Screens.freshApp();
		Media.install();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
	}

	/**
	 * Inserts a media_documents row directly, bypassing the app's editors. Each row gets the
	 * "family" keyword, media type "M", the given kind in MTYPE (such as image or audio), and the
	 * current time for both TIME and LAST_TIME.
	 */
	private void media(String name, String path, String type) {
		ContentValues row = new ContentValues();
		row.put("MEDIA_NAME", name);
		row.put("MEDIA_PATH", path);
		row.put("MEDIA_DESCRIPTION", "");
		row.put("MEDIA_KEYS", "family");
		row.put("MEDIA_TYPE", "M");
		row.put("MTYPE", type);
		row.put("TIME", DateUtils.getDateTimeStr());
		row.put("LAST_TIME", DateUtils.getDateTimeStr());
		db.insert("media_documents", null, row);
	}

	@Test
	public void moduleScreenListsTheTrackedMedia() throws Exception {
		media("Birthday cake", "/sdcard/DCIM/cake.jpg", "image");
		media("Lullaby", "/sdcard/Music/lullaby.mp3", "audio");

		// Both inserted rows, one image and one audio, must appear in the list's row text.
		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.MEDIA_TRACKING)));
		String rows = Screens.rows(Screens.content(screen).findViewById(R.id.rvItems));
		assertTrue(rows, rows.contains("Birthday cake") && rows.contains("Lullaby"));
	}

	@Test
	public void addingGoesThroughTheWizardFirstAndThenToTheBulkEntry() throws Exception {
		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.MEDIA_TRACKING)));
		// With no media rows yet, the add action must start the initial wizard, forced and entered
		// from the media entry point.
		Screens.menu(screen, R.id.action_add);
		Intent wizard = Screens.started(screen, Activity_Start_Initial_Wizard.class).intent;
		assertTrue(wizard.getBooleanExtra(Activity_Start_Initial_Wizard._FORCED, false));
		assertEquals(Activity_Start_Initial_Wizard.ENTRY_POINT_MEDIA, wizard.getIntExtra(Activity_Start_Initial_Wizard._ENTRY_POINT, -1));

		media("Birthday cake", "/sdcard/DCIM/cake.jpg", "image");
		// After one row exists, the same action on the same screen must start the bulk entry
		// wizard instead.
		Screens.menu(screen, R.id.action_add);
		Screens.started(screen, Activity_Media_Entry_Wizzard.class);
	}

	@Test
	public void theBulkEntrysSelectionBarActsOnThePhotosPage() throws Exception {
		// One image in the Camera album, so select-all selects one of one and the label reads
		// "1/1" followed by the photos label.
		Media.addImage(7, "/sdcard/DCIM/Camera/beach.jpg", "Camera");

		Screens.Screen wizard = Screens.open(Screens.intent(Activity_Media_Entry_Wizzard.class));
		Activity_Media_Entry_Wizzard activity = (Activity_Media_Entry_Wizzard) wizard.activity;
		activity.btnSelectAll.performClick();
		Screens.settle();

		assertEquals("1/1 " + activity.getString(R.string.label_photos), activity.tvSelectionInfo.getText().toString());
		assertEquals(View.VISIBLE, activity.btnManageKeywords.getVisibility());

		// The keywords action hands the selection to Activity_Media_Entry as a ContentValues list
		// under EXTRA_STREAM, with each file's path under "path".
		activity.btnManageKeywords.performClick();
		ShadowActivity.IntentForResult keywords = Screens.started(wizard, Activity_Media_Entry.class);
		ArrayList<ContentValues> chosen = keywords.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("/sdcard/DCIM/Camera/beach.jpg", chosen.get(0).getAsString("path"));
	}

	@Test
	public void thePickerReturnsThePhotoTappedInItsAlbum() throws Exception {
		Media.addImage(7, "/sdcard/DCIM/Camera/beach.jpg", "Camera");

		Screens.Screen picker = Screens.open(Screens.intent(Activity_Media_Picker.class));
		View photos = Screens.page(picker, 0);
		// The album row shows the album name with its image count in brackets, so one Camera image
		// gives "Camera (1)". The photo row is matched by the display name addImage derived from
		// the path.
		Screens.tapRow(photos.findViewById(R.id.rvMediaAlbums), "Camera (1)");
		Screens.tapRow(photos.findViewById(R.id.rvMediaItems), "beach.jpg");

		// Tapping the photo must finish the picker with RESULT_OK, carrying the display name under
		// MEDIA_NAME and the full path under MEDIA_PATH.
		assertEquals(Activity.RESULT_OK, shadowOf(picker.activity).getResultCode());
		Intent result = shadowOf(picker.activity).getResultIntent();
		assertEquals("beach.jpg", result.getStringExtra("MEDIA_NAME"));
		assertEquals("/sdcard/DCIM/Camera/beach.jpg", result.getStringExtra("MEDIA_PATH"));
		assertTrue(picker.activity.isFinishing());
	}
}
