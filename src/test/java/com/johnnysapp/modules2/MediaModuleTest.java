package com.johnnysapp.modules2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.initial_wizard.Activity_Start_Initial_Wizard;
import main.java.com.selvavia._new_ui.module_media.Activity_Media_Entry;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Entry_Wizzard;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Picker;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** J8: the tracked media list, adding media in bulk from the phone's photos, and picking one file. */
@RunWith(RobolectricTestRunner.class)
public class MediaModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Part2aScreens.reset();
		Part2aScreens.Media.install();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
	}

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

	private static View content(Part2aScreens.Screen screen) {
		return ((Activity_Base) screen.activity).getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
	}

	@Test
	public void moduleScreenListsTheTrackedMedia() throws Exception {
		media("Birthday cake", "/sdcard/DCIM/cake.jpg", "image");
		media("Lullaby", "/sdcard/Music/lullaby.mp3", "audio");

		Part2aScreens.Screen screen = Part2aScreens.open(Part2aScreens.intent(Modules.getActivity(Modules.MEDIA_TRACKING)), null, -1);
		String rows = Part2aScreens.rows((RecyclerView) content(screen).findViewById(R.id.rvItems));
		assertTrue(rows, rows.contains("Birthday cake") && rows.contains("Lullaby"));
	}

	@Test
	public void addingGoesThroughTheWizardFirstAndThenToTheBulkEntry() throws Exception {
		Part2aScreens.Screen screen = Part2aScreens.open(Part2aScreens.intent(Modules.getActivity(Modules.MEDIA_TRACKING)), null, -1);
		Part2aScreens.menu(screen, R.id.action_add);
		Intent wizard = Part2aScreens.started(screen, Activity_Start_Initial_Wizard.class).intent;
		assertTrue(wizard.getBooleanExtra(Activity_Start_Initial_Wizard._FORCED, false));
		assertEquals(Activity_Start_Initial_Wizard.ENTRY_POINT_MEDIA, wizard.getIntExtra(Activity_Start_Initial_Wizard._ENTRY_POINT, -1));

		media("Birthday cake", "/sdcard/DCIM/cake.jpg", "image");
		Part2aScreens.menu(screen, R.id.action_add);
		Part2aScreens.started(screen, Activity_Media_Entry_Wizzard.class);
	}

	@Test
	public void theBulkEntrysSelectionBarActsOnThePhotosPage() throws Exception {
		Part2aScreens.Media.addImage(7, "/sdcard/DCIM/Camera/beach.jpg", "Camera");

		Part2aScreens.Screen wizard = Part2aScreens.open(Part2aScreens.intent(Activity_Media_Entry_Wizzard.class), null, -1);
		Activity_Media_Entry_Wizzard activity = (Activity_Media_Entry_Wizzard) wizard.activity;
		activity.btnSelectAll.performClick();
		Part2aScreens.settle();

		assertEquals("1/1 " + activity.getString(R.string.label_photos), activity.tvSelectionInfo.getText().toString());
		assertEquals(View.VISIBLE, activity.btnManageKeywords.getVisibility());

		activity.btnManageKeywords.performClick();
		ShadowActivity.IntentForResult keywords = Part2aScreens.started(wizard, Activity_Media_Entry.class);
		ArrayList<ContentValues> chosen = keywords.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("/sdcard/DCIM/Camera/beach.jpg", chosen.get(0).getAsString("path"));
	}

	@Test
	public void thePickerReturnsThePhotoTappedInItsAlbum() throws Exception {
		Part2aScreens.Media.addImage(7, "/sdcard/DCIM/Camera/beach.jpg", "Camera");

		Part2aScreens.Screen picker = Part2aScreens.open(Part2aScreens.intent(Activity_Media_Picker.class), null, -1);
		View photos = ((Activity_Base) picker.activity).mSectionsPagerAdapter.getLocalItem(0).getView();
		Part2aScreens.tapRow((RecyclerView) photos.findViewById(R.id.rvMediaAlbums), "Camera (1)");
		Part2aScreens.tapRow((RecyclerView) photos.findViewById(R.id.rvMediaItems), "beach.jpg");

		assertEquals(Activity.RESULT_OK, shadowOf(picker.activity).getResultCode());
		Intent result = shadowOf(picker.activity).getResultIntent();
		assertEquals("beach.jpg", result.getStringExtra("MEDIA_NAME"));
		assertEquals("/sdcard/DCIM/Camera/beach.jpg", result.getStringExtra("MEDIA_PATH"));
		assertTrue(picker.activity.isFinishing());
	}
}
