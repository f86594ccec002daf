/*
 * Robolectric tests of the restore chooser, Activity_BackupList in sdcard mode, which lists the
 * backup files in the folder saved as a backup type's BACKUP_PATH setting. The file helper writes
 * zero-filled files of a given size and modified time into that folder. The open helper starts the
 * chooser for a type, checks that it shows the folder path and returns its laid-out list. Each
 * type lists only its own files, so the same folder gives different lists for data and contact.
 */
package com.johnnysapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.preferences.backup.Activity_BackupList;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;

/** Restore chooser: the backups of a folder, newest first, for each backup type. */
@RunWith(RobolectricTestRunner.class)
public class BackupListTest {
    private Application app;
    private SQLiteDatabase db;
    private File folder;

    @Before
    public void setUp() {
        db = Screens.freshApp();
        app = Screens.app();
        // Created under the app's files directory for each test; the missing-folder test swaps in
        // a path it never creates.
        folder = new File(app.getFilesDir(), "my_backups");
        folder.mkdirs();
    }

    private void file(String name, int size, long modified) throws IOException {
        File f = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        // The modified time is set after the stream closes, since writing would otherwise update
        // it.
        f.setLastModified(modified);
    }

    private RecyclerView open(String type) {
        Intent intent = new Intent(app, Activity_BackupList.class).putExtra("mode", "sdcard").putExtra("BACKUP_TYPE", type);
        Activity_BackupList screen = Robolectric.buildActivity(Activity_BackupList.class, intent).setup().get();
        assertEquals(folder.getAbsolutePath(), ((TextView) screen.findViewById(R.id.tvBackupFolder)).getText().toString());
        // Laid out so that name can read the rows' view holders by adapter position.
        return Screens.laidOut(screen.findViewById(R.id.rvBackupList));
    }

    private static String name(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvBackupName)).getText().toString();
    }

    @Test
    public void theBackupFilesOfTheFolderAreListedNewestFirst() throws IOException {
        Settings settings = new Settings(app, db);
        settings.setSetting(Preference_BackupRestoreMain.PrefKey.getBy("data").BACKUP_PATH, folder.getAbsolutePath());
        // Both types point at one folder, so their lists show the chooser filtering by type.
        settings.setSetting(Preference_BackupRestoreMain.PrefKey.getBy("contact").BACKUP_PATH, folder.getAbsolutePath());
        long now = System.currentTimeMillis();
        file("bkp_20240101_100000.kbf.crypt", 2048, now - 86400000L);
        file("bkp_20240102_100000.kbf.crypt", 1536, now);
        file("contact_backup_20240103_090000.vcf.zip", 100, now);
        // Two data backups a day (86400000 ms) apart, one contact backup and an unrelated text
        // file.
        file("notes.txt", 10, now);

        RecyclerView data = open("data");
        // Only the two bkp files count for data; notes.txt and the contact file are left out.
        assertEquals(2, data.getAdapter().getItemCount());
        // Expected first because it is the newer of the two, both by name and by modified time.
        assertEquals("bkp_20240102_100000.kbf.crypt", name(data, 0));
        assertEquals("bkp_20240101_100000.kbf.crypt", name(data, 1));
        String info = ((TextView) data.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvBackupInfo)).getText().toString();
        // The row's info ends with the size text for that file's 1536 bytes.
        assertTrue(info, info.endsWith(Activity_BackupList.fileSizeStr(1536)));

        RecyclerView contacts = open("contact");
        assertEquals(1, contacts.getAdapter().getItemCount());
        assertEquals("contact_backup_20240103_090000.vcf.zip", name(contacts, 0));
    }

    @Test
    public void aMissingFolderShowsNoBackups() {
        Settings settings = new Settings(app, db);
        folder = new File(app.getFilesDir(), "gone");
        settings.setSetting(Preference_BackupRestoreMain.PrefKey.getBy("data").BACKUP_PATH, folder.getAbsolutePath());
        Intent intent = new Intent(app, Activity_BackupList.class).putExtra("mode", "sdcard").putExtra("BACKUP_TYPE", "data");
        Activity_BackupList screen = Robolectric.buildActivity(Activity_BackupList.class, intent).setup().get();
        // The folder was never created, so the empty label shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvBackupListEmpty).getVisibility());
        // 1536 bytes is 1536 / 1024 = 1.5 KB, shown with two decimals; a comma is turned into a
        // dot so the check also holds where the locale uses a decimal comma.
        assertEquals("1.50 KB", Activity_BackupList.fileSizeStr(1536).replace(',', '.'));
    }
}
