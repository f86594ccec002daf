/*
 * Loads and stores the attachment rows for one owner, identified by TYPE and PID, in the
 * data_attached table, using alAttachments as the working list of ContentValues. open replaces the
 * list with that owner's rows sorted by ATTACH_ID; save deletes those rows and inserts one row for
 * each non-null list entry. If asked, save first records the old ATTACH_DATA values and afterwards
 * deletes, from the audio directory, files named by old values that no list entry still uses. Both
 * methods catch errors, store the message in sError and return false.
 */
package main.java.com.selvavia._new_ui.attachment_helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Attachments extends Table {
    public ArrayList<ContentValues> alAttachments;

    public Attachments(Context context, SQLiteDatabase Db) {
        super(context, Db, "data_attached", "ID");

        alAttachments = new ArrayList<ContentValues>();
    }

    /**
     * A new list is created before the query, so on failure alAttachments may hold only some rows,
     * or none.
     */
    public boolean open(int PID, String TYPE) {
        boolean sReturn;
        try {
            Cursor cursor;
            alAttachments = new ArrayList<ContentValues>();

            cursor = Db.rawQuery("SELECT ID,TYPE,PID,ATTACH_ID,ATTACH_DATA,SIZE_X,SIZE_Y FROM data_attached WHERE TYPE=? AND PID=? ORDER BY ATTACH_ID ASC", new String[] {TYPE, String.valueOf(PID)});
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        alAttachments.add(cursorToContentValues(cursor));
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            sReturn = true;
        } catch (Exception e) {
            sReturn = false;
            sError = e.toString();
            Log.e("Attachments.open", e.toString());
        }
        return sReturn;
    }

    public boolean save(int PID, String TYPE, boolean removeOrphanedRecordings) {
        boolean sReturn;
        try {
            ArrayList<String> alReservedFileConfig = new ArrayList<String>();

            if (removeOrphanedRecordings) {
                Cursor cursor;

                // Collects ATTACH_DATA for every attachment type of this owner, not only
                // recordings; each value is later treated as a file name in the audio directory.
                cursor = Db.rawQuery("SELECT ATTACH_ID,ATTACH_DATA,SIZE_X,SIZE_Y FROM data_attached WHERE TYPE=? AND PID=?", new String[] {TYPE, String.valueOf(PID)});
                try {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            alReservedFileConfig.add(cursor.getString(cursor.getColumnIndex("ATTACH_DATA")));
                        }
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }

            // All existing rows for the owner are deleted and then written again from the list, so
            // the list must hold the complete set of attachments.
            Db.delete("data_attached", "TYPE=? AND PID=?", new String[] {TYPE, String.valueOf(PID)});
            if (alAttachments.size() > 0) {
                for (int i = 0; i < alAttachments.size(); i++)  {
                    // Null entries, such as the trailing null kept by attachContent, are skipped.
                    if (alAttachments.get(i) != null) {
                        ContentValues cv = new ContentValues();
                        cv.put("TYPE", TYPE);
                        cv.put("PID", PID);
                        cv.put("ATTACH_ID", alAttachments.get(i).getAsString("ATTACH_ID"));
                        cv.put("ATTACH_DATA", alAttachments.get(i).getAsString("ATTACH_DATA"));
                        cv.put("SIZE_X", alAttachments.get(i).getAsInteger("SIZE_X"));
                        cv.put("SIZE_Y", alAttachments.get(i).getAsInteger("SIZE_Y"));
                        Db.insert("data_attached", "ID", cv);

                        // files still attached are not orphaned
                        int reservedIndex = alReservedFileConfig.indexOf(alAttachments.get(i).getAsString("ATTACH_DATA"));
                        // Removes every occurrence of a value that is still attached.
                        while (reservedIndex >= 0) {
                            alReservedFileConfig.remove(reservedIndex);
                            reservedIndex = alReservedFileConfig.indexOf(alAttachments.get(i).getAsString("ATTACH_DATA"));
                        }
                    }
                }
            }

            if (removeOrphanedRecordings && alReservedFileConfig.size() > 0) {
                for (int i = 0; i < alReservedFileConfig.size(); i++) {
                    // Only names that exist as regular files under DIR_AUDIOS are deleted; other
                    // names are ignored.
                    File mFile = new File(DirHelper.DIR_AUDIOS + DirHelper.DIR_SEPARATOR + alReservedFileConfig.get(i));
                    if (mFile.exists() && mFile.isFile()) {
                        //noinspection ResultOfMethodCallIgnored
                        mFile.delete();
                    }
                }
            }

            sReturn = true;
        } catch (Exception e) {
            sReturn = false;
            sError = e.toString();
            Log.e("Attachments.save", e.toString());
        }
        return sReturn;
    }

    /**
     * Returns the index of the first entry whose ATTACH_ID equals attachID, or -1 if none does.
     */
    public static int attachIndex(ArrayList<ContentValues> alCV, String attachID) {
        int sReturn = -1;

        for (int i = 0; i < alCV.size(); i++) {
            if (alCV.get(i).getAsString("ATTACH_ID").equals(attachID)) {
                sReturn = i;
                break;
            }
        }

        return sReturn;
    }
}
