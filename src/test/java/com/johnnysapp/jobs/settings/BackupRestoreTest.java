/*
 * Drives the backup and restore screens from start to finish under Robolectric, through the shared
 * Screens helper. Each test starts from the app set up in setUp, reaches the backup headers by
 * their titles, taps rows and buttons, and waits on toasts, dialogs and files on disk. Values are
 * read back through a new Settings over ActivityEx.Db each time, so assertions see what the app
 * code stored. The local test stores a value, backs up, changes it, restores, then recreates the
 * database to prove the old value came back. The contacts tests read the zipped vCard the app
 * wrote, and the cloud test follows an account pick whose later Drive steps record nothing.
 */
package com.johnnysapp.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Service;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.preferences.backup.Activity_BackupList;
import main.java.com.selvavia._new_ui.preferences.backup.Backup_Data;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

import net.lingala.zip4j.core.ZipFile;

/**
 * A backup of the app data taken on the device, listed and restored; a contacts backup handed
 * to the contacts app; and the Google Drive stand-in, whose calls all fail.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * Reassigned before each test from Screens.app() after Screens.freshApp(); settings(), the
	 * unzip folder and the database recreation all use it.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		Screens.freshApp();
		app = Screens.app();
	}

	@Test
	public void anAppDataBackupOnTheDeviceIsWrittenListedAndRestored() throws Exception {
		// A known value stored before the backup; the restore at the end must bring it back after
		// it is overwritten with "After".
		settings().setSetting("CLOCK_NAME", "Before");
		Screens.Screen backup = openBackupScreen("Backup on this device");
		PreferenceFragment local = Screens.shownPreferences(backup.activity);

		// The BACKUP_NOW row holds both the backup and the restore buttons. The toast is awaited
		// because the backup finishes after the tap returns.
		Screens.click(Screens.preferenceRow(local, "BACKUP_NOW").findViewById(R.id.btnBackupNow));
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
		File folder = new File(settings().getSetting("BACKUP_PATH"));
		// Only names of the form bkp_, eight digits, an underscore, six digits and .kbf.crypt are
		// counted, so any other file in the folder is ignored.
		String[] archives = folder.list((dir, name) -> name.matches("bkp_\\d{8}_\\d{6}\\.kbf\\.crypt"));
		assertEquals(1, archives.length);
		assertFalse(settings().getSetting("BACKUP_LAST").isEmpty());
		// The title ends in "never" until a backup time exists, so this checks that the screen
		// refreshed after BACKUP_LAST was set.
		assertFalse(local.findPreference("LOCAL_TITLE").getTitle().toString().endsWith("never"));

		// Changed after the backup so the restore has a difference to undo.
		settings().setSetting("CLOCK_NAME", "After");
		Screens.click(Screens.preferenceRow(local, "BACKUP_NOW").findViewById(R.id.btnRestoreNow));
		// Restore from the same row opens the backup list in "sdcard" mode.
		Screens.Screen list = Screens.openNext(backup, Activity_BackupList.class);
		assertEquals("sdcard", list.intent.getStringExtra("mode"));
		RecyclerView rows = Screens.laidOut(list.activity.findViewById(R.id.rvBackupList));
		// With one archive in the folder, position 0 is the only row and must be the archive just
		// written.
		View row = rows.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(archives[0], ((TextView) row.findViewById(R.id.tvBackupName)).getText().toString());
		Screens.click(row);
		// The positive button of the confirmation dialog starts the restore, which ends with the
		// restart message.
		Screens.answer(list, DialogInterface.BUTTON_POSITIVE);
		Screens.waitFor(() -> Screens.texts(list.activity).contains("Please restart the app"));
		assertTrue(Screens.texts(list.activity).contains("Please restart the app"));

		// The app restarts on the restored databases.
		Screens.reset();
		// ActivityEx.Db is recreated after Screens.reset(), so settings() reads the restored
		// database and not the one open before the restore.
		ActivityEx.createDb(app);
		assertEquals("Before", settings().getSetting("CLOCK_NAME"));
	}

	@Test
	public void aScheduledBackupRunsWhenDueThenWaitsForTheNextTime() throws Exception {
		Screens.Screen backup = openBackupScreen("Backup on this device");
		PreferenceFragment local = Screens.shownPreferences(backup.activity);
		// Choosing "Every week" stores the short code "W", while the summary shows the full label.
		Screens.pickPreference(backup, local, "BACKUP_MODE", "Every week");
		assertEquals("W", settings().getSetting("BACKUP_MODE"));
		assertTrue(local.findPreference("BACKUP_MODE").getSummary().toString().startsWith("Every week"));

		// The alarm's pass: never backed up, so a backup is due now; the next is a week on from the missed time.
		Alarm_Service.executeBackupSDCard(app, "data");
		// The alarm's entry point is called directly with "data". The backup completes later, so
		// the test waits for BACKUP_LAST to become non-empty.
		Screens.waitFor(() -> !settings().getSetting("BACKUP_LAST").isEmpty());
		File folder = new File(settings().getSetting("BACKUP_PATH"));
		assertEquals(1, folder.list().length);
		// The expected next time is built with the same DateUtils helpers, getNextDay(6) followed
		// by " 00:00:00", so it matches whatever date format getDateStr produces.
		assertEquals(DateUtils.getDateStr(DateUtils.getNextDay(6)) + " 00:00:00", Pref.init(app).getString("BACKUP_NEXT_TIME", ""));

		// A second pass straight away is not due yet. settle() lets any queued work run, and the
		// folder must still hold exactly one archive.
		Alarm_Service.executeBackupSDCard(app, "data");
		Screens.settle();
		assertEquals(1, folder.list().length);
	}

	@Test
	public void aContactsBackupIsRestoredThroughTheContactsApp() throws Exception {
		Screens.Screen screens = backUpContactsOnDevice();
		File folder = new File(settings().getSetting("CONTACT_BACKUP_PATH"));
		// The stored contact backup path must equal DirHelper.DIR_BACKUP_CONTACTS exactly, because
		// the next test lists that folder directly.
		assertEquals(DirHelper.DIR_BACKUP_CONTACTS, folder.getPath());
		String[] archives = folder.list();
		assertEquals(1, archives.length);
		// The file name is passed as the assertion message so that a mismatch shows it.
		assertTrue(archives[0], archives[0].matches("contact_backup_\\d{8}_\\d{6}\\.vcf\\.zip"));

		// Back to the headers, then Restore contacts → on this device: the contact backups, then the vCard to import.
		screens.activity.onBackPressed();
		Screens.settle();
		Screens.clickHeader(screens, "Restore contacts");
		PreferenceFragment restore = Screens.shownPreferences(screens.activity);
		Screens.tapPreference(restore, "CLICKABLE_RESTORE_LOCAL");
		Screens.Screen list = Screens.openNext(screens, Activity_BackupList.class);
		assertEquals("contact", list.intent.getStringExtra("BACKUP_TYPE"));
		// Row 0 is the single contact archive.
		Screens.tapRow((RecyclerView) list.activity.findViewById(R.id.rvBackupList), 0);
		Screens.answer(list, DialogInterface.BUTTON_POSITIVE);
		// The importer intent is started after the dialog answer, so the test waits for it. peek
		// leaves it queued for getNextStartedActivity.
		Screens.waitFor(() -> shadowOf(list.activity).peekNextStartedActivity() != null);
		Intent importer = shadowOf(list.activity).getNextStartedActivity();
		assertNotNull(importer);
		assertEquals(Intent.ACTION_VIEW, importer.getAction());
		assertEquals("text/x-vcard", importer.getType());
		// The data URI must name contacts.vcf, and the URI itself is the failure message.
		assertTrue(importer.getData().toString(), importer.getData().toString().endsWith("contacts.vcf"));
	}

	@Test
	public void aContactWithTwoNumbersIsBackedUpOnce() throws Exception {
		// Registers TwoNumberContact under the contacts authority, so the backup reads one lookup
		// key carrying two phone rows.
		Robolectric.setupContentProvider(TwoNumberContact.class, ContactsContract.AUTHORITY);
		backUpContactsOnDevice();

		// listFiles()[0] takes the only archive the backup just wrote in the folder.
		ZipFile archive = new ZipFile(new File(DirHelper.DIR_BACKUP_CONTACTS).listFiles()[0]);
		// The archive is opened with Backup_Data.ZIP_PWD before extractAll.
		archive.setPassword(Backup_Data.ZIP_PWD);
		File out = new File(app.getCacheDir(), "unzipped");
		archive.extractAll(out.getPath());
		String vcf = new String(Files.readAllBytes(new File(out, "contacts.vcf").toPath()), StandardCharsets.UTF_8);
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of BEGIN:VCARD markers. One marker means the two phone rows produced one card,
		// not two.
		assertEquals(vcf, 1, vcf.split("BEGIN:VCARD", -1).length - 1);
	}

	/** The contacts provider with one contact, Ann, who has a mobile and a home number. */
	public static class TwoNumberContact extends Screens.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Every query returns these same two rows whatever the URI, projection or selection.
			// Both rows share one lookup key, so grouping by LOOKUP_KEY yields one contact.
			MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.NUMBER});
			phones.addRow(new Object[]{"ann", "9876543210"});
			phones.addRow(new Object[]{"ann", "04412345678"});
			return phones;
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
			try {
				// Writes the vCard to the cache folder on each call and returns a read-only
				// descriptor over it. UNKNOWN_LENGTH lets the reader read to the end of the file.
				File vcard = new File(getContext().getCacheDir(), "ann.vcf");
				Files.write(vcard.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nTEL:9876543210\r\nTEL:04412345678\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
				return new AssetFileDescriptor(ParcelFileDescriptor.open(vcard, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
			} catch (Exception e) {
				// Checked I/O errors are wrapped because the overridden method cannot throw them.
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void theDriveStandInFailsAndNoCloudBackupIsRecorded() throws Exception {
		Screens.Screen backup = openBackupScreen("Backup to the cloud");
		PreferenceFragment cloud = Screens.shownPreferences(backup.activity);

		// Without an account the backup asks for one first (the platform's account chooser).
		Screens.click(Screens.preferenceRow(cloud, "BACKUP_NOW_CLOUD").findViewById(R.id.btnBackupNow));
		// With no BACKUP_ACCOUNT stored, the tap shows this toast and starts an activity for a
		// result instead of backing up.
		assertEquals("Select an account", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult signIn = Screens.nextStarted(backup.activity);
		assertNotNull(signIn);
		// Returning RESULT_OK with KEY_ACCOUNT_NAME stores that name as BACKUP_ACCOUNT and shows
		// it as the preference summary.
		shadowOf(backup.activity).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
		Screens.settle();
		assertEquals("ann@example.com", settings().getSetting("BACKUP_ACCOUNT"));
		assertEquals("ann@example.com", cloud.findPreference("BACKUP_ACCOUNT").getSummary().toString());
		// Drive could not make the app's folders.
		assertEquals("", settings().getSetting("GDRIVE_APP_FOLDER"));

		// The archive is made on the device, then the upload fails: no cloud backup time, no "completed".
		ShadowToast.reset();
		// The toast queue was reset just before this tap, so a null latest toast later proves that
		// no completion message appeared.
		Screens.click(Screens.preferenceRow(cloud, "BACKUP_NOW_CLOUD").findViewById(R.id.btnBackupNow));
		File folder = new File(DirHelper.DIR_BACKUP_DATA);
		// Waits until an archive exists in DIR_BACKUP_DATA and no dialog is shown, then settle()
		// lets the failed upload's follow-up steps finish.
		Screens.waitFor(() -> folder.list().length > 0 && Screens.shownDialog(backup.activity) == null);
		Screens.settle();
		assertEquals(1, folder.list().length);
		assertNull(Screens.shownDialog(backup.activity));
		// BACKUP_LAST_CLOUD stays empty because no upload succeeded.
		assertEquals("", settings().getSetting("BACKUP_LAST_CLOUD"));
		assertNull(ShadowToast.getLatestToast());
		assertTrue(cloud.findPreference("CLOUD_TITLE").getTitle().toString().endsWith("never"));

		// Restoring from Drive lists nothing: the query fails.
		Screens.click(Screens.preferenceRow(cloud, "BACKUP_NOW_CLOUD").findViewById(R.id.btnRestoreNow));
		Screens.Screen list = Screens.openNext(backup, Activity_BackupList.class);
		assertEquals("cloud", list.intent.getStringExtra("mode"));
		// The progress bar turning GONE marks the end of the list query. After that the empty-list
		// text shows and the adapter has no items.
		Screens.waitFor(() -> list.activity.findViewById(R.id.pbBackupList).getVisibility() == View.GONE);
		assertEquals("ann@example.com", ((TextView) list.activity.findViewById(R.id.tvBackupFolder)).getText().toString());
		assertEquals(View.GONE, list.activity.findViewById(R.id.pbBackupList).getVisibility());
		assertEquals(View.VISIBLE, list.activity.findViewById(R.id.tvBackupListEmpty).getVisibility());
		assertEquals(0, ((RecyclerView) list.activity.findViewById(R.id.rvBackupList)).getAdapter().getItemCount());
	}

	/** Backup and restore → Contacts → Backup on this device (the data part's one comes first) → Backup now; the screen. */
	private Screens.Screen backUpContactsOnDevice() throws Exception {
		Screens.Screen screens = Screens.open(Screens.intent(Preference_BackupRestoreMain.class));
		// Index 1 picks the second header titled "Backup on this device", the contacts one,
		// because the app data header with that title comes first.
		Screens.clickHeader(screens, "Backup on this device", 1);
		PreferenceFragment local = Screens.shownPreferences(screens.activity);
		Screens.click(Screens.preferenceRow(local, "CONTACT_BACKUP_NOW").findViewById(R.id.btnBackupNow));
		// The toast arrives only after the contact export finishes.
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
		return screens;
	}

	/** Settings → Backup and restore → the app data header with this title. */
	private Screens.Screen openBackupScreen(String header) throws Exception {
		// Settings is opened, its "Backup and restore" header must start
		// Preference_BackupRestoreMain, and then the header with the given title is tapped there.
		Screens.Screen settings = Screens.open(Screens.intent(Preferences.class));
		Screens.clickHeader(settings, "Backup and restore");
		Screens.Screen backup = Screens.openNext(settings, Preference_BackupRestoreMain.class);
		Screens.clickHeader(backup, header);
		return backup;
	}

	private Settings settings() {
		// A new Settings on each call over the current ActivityEx.Db, so after createDb it reads
		// the new database.
		return new Settings(app, ActivityEx.Db);
	}
}
