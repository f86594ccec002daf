/*
 * Maps rows of the milestone item contents table onto Record objects and back, and fetches the
 * media those rows point to. The lookup methods clear and refill the shared recordsList and the
 * single record field. save(), delete() and openOrDownloadContent(int) then act on that field, so
 * a lookup or an ID assignment must come first. downloadContentsData pulls a JSON list into a temp
 * file, matches each entry against existing rows so that their local file names carry over, and
 * then replaces the table's rows. openOrDownloadContent picks an action from the content type and
 * mode, downloading to the milestone directory on a background AsyncTask before opening the local
 * file.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import com.johnnysapp.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.IntentCalls;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.LullabySource;
import main.java.com.selvavia._new_ui.preferences.backup.Activity_BackupList;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateMilestoneItemContents {

    /**
     * Log tag prefix; each log call appends the method name to it.
     */
    private final String TAG = this.getClass().toString();

    /**
     * Codes stored in CONTENT_TYPE; openOrDownloadContent switches on these values.
     */
    public static final String TYPE_IMAGE = "I";
    public static final String TYPE_VIDEO = "V";
    public static final String TYPE_AUDIO = "A";

    /**
     * Codes stored in CONTENT_MODE; MODE_FILE entries also get the server's baseURL prefixed in
     * downloadContentsData.
     */
    public static final String MODE_URL = "URL";
    public static final String MODE_FILE = "FILE";
    public static final String MODE_YOUTUBE = "YTB";

    /**
     * Result of the last lookup, cleared at the start of each one. open(...) adds the record field
     * object itself, so editing record also edits that entry, while openAll and openItems add
     * fresh copies.
     */
    public final ArrayList<Record> recordsList = new ArrayList<>();

    private String tableName; // current table that is mapped
    private String keyField; // default key field of the table
    private Context context;
    /**
     * Database handle supplied by the caller; this class neither opens nor closes it.
     */
    private SQLiteDatabase Db;

    /**
     * Single working record reused by every lookup. It is cleared first, so a failed lookup leaves
     * it with ID 0 and empty strings.
     */
    public final Record record = new Record();

    /**
     * One table row held as public fields; every field is an int or a String, so the whole object
     * can be serialized.
     */
    public static class Record implements Serializable {

        public int ID,MID,IID;
        public String CONTENT_TYPE = "",CONTENT_MODE = "",CONTENT_URL = "",THUMB_URL = "",LOCAL_FILE = "";
        public int CONTENT_ORDER;

        /**
         * An ID of 0 makes save(Record) insert rather than update. Returning this allows chaining.
         */
        public Record clear() {
            this.ID = 0;
            this.MID = 0;
            this.IID = 0;
            this.CONTENT_TYPE = "";
            this.CONTENT_MODE = "";
            this.CONTENT_URL = "";
            this.CONTENT_ORDER = 0;
            this.THUMB_URL = "";
            this.LOCAL_FILE = "";
            return this;
        }

        /**
         * Field-by-field copy. The Strings are immutable, so the copy can be edited without
         * touching the source.
         */
        public static Record from(Record record) {
            Record r = new Record();
            r.ID = record.ID;
            r.MID = record.MID;
            r.IID = record.IID;
            r.CONTENT_TYPE = record.CONTENT_TYPE;
            r.CONTENT_MODE = record.CONTENT_MODE;
            r.CONTENT_URL = record.CONTENT_URL;
            r.CONTENT_ORDER = record.CONTENT_ORDER;
            r.THUMB_URL = record.THUMB_URL;
            r.LOCAL_FILE = record.LOCAL_FILE;
            return r;
        }

        /**
         * Reads the cursor's current row by column name. The query must select all nine columns,
         * or getColumnIndex yields -1 and the read fails. NULL text columns replace the
         * empty-string defaults with null.
         */
        public void set(Cursor c) {
            this.ID = c.getInt(c.getColumnIndex("ID"));
            this.MID = c.getInt(c.getColumnIndex("MID"));
            this.IID = c.getInt(c.getColumnIndex("IID"));
            this.CONTENT_TYPE = c.getString(c.getColumnIndex("CONTENT_TYPE"));
            this.CONTENT_MODE = c.getString(c.getColumnIndex("CONTENT_MODE"));
            this.CONTENT_URL = c.getString(c.getColumnIndex("CONTENT_URL"));
            this.CONTENT_ORDER = c.getInt(c.getColumnIndex("CONTENT_ORDER"));
            this.THUMB_URL = c.getString(c.getColumnIndex("THUMB_URL"));
            this.LOCAL_FILE = c.getString(c.getColumnIndex("LOCAL_FILE"));
        }

        /**
         * Builds a record from the cursor's current row without moving the cursor.
         */
        public static Record from (Cursor c) {
            Record r = new Record();
            r.set(c);
            return r;
        }

    }

    /**
     * keyField is later passed to insert as the null-column hack, so an insert with no values
     * still produces a row.
     */
    public TemplateMilestoneItemContents(Context context, SQLiteDatabase Db) {
        this.context = context;
        this.Db = Db;
        this.tableName = DatabaseMM.TBL_TEMPLATE_MILESTONE_ITEM_CONTENTS;
        this.keyField = "ID";
    }

    /**
     * The trailing space lets callers append WHERE or ORDER BY directly.
     */
    private String getSelectionSQL() {
        return "SELECT ID,MID,IID,CONTENT_TYPE,CONTENT_MODE,CONTENT_URL,CONTENT_ORDER,THUMB_URL,LOCAL_FILE FROM "+ tableName +" ";
    }

    /**
     * Returns true only when a row with this ID exists. For example, open(5) on an existing row
     * leaves record.ID at 5 and recordsList holding that same object. The cursor is closed in
     * finally, on early returns as well.
     */
    public boolean open (int ID) {
        Cursor c = null;
        try {
            recordsList.clear();
            record.clear();

            String sql =
                getSelectionSQL() +
                " WHERE ID=? ";

            c = Db.rawQuery(sql, new String[]{String.valueOf(ID)});
            if (c == null) { return false; }
            if (c.getCount() <= 0) { return false; }
            if (c.moveToFirst()) {
                record.set(c);
                recordsList.add(record);
                return true;
            }

            return false;

        } catch (Exception ex) {
            Log.e(TAG + ".open", ex.toString());
            return false;
        } finally {
            try {
                if (c != null) { c.close(); }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Looks up by the type, mode and URL triple. If several rows match, only the first is loaded.
     * downloadContentsData uses this to find an existing row for each JSON entry.
     */
    public boolean open (String CONTENT_TYPE, String CONTENT_MODE, String CONTENT_URL) {
        Cursor c = null;
        try {
            recordsList.clear();
            record.clear();

            String sql =
                getSelectionSQL() +
                " WHERE CONTENT_TYPE=? AND CONTENT_MODE=? AND CONTENT_URL=?";

            c = Db.rawQuery(sql, new String[]{CONTENT_TYPE,CONTENT_MODE,CONTENT_URL});
            if (c == null) { return false; }
            if (c.getCount() <= 0) { return false; }
            if (c.moveToFirst()) {
                record.set(c);
                recordsList.add(record);
                return true;
            }

            return false;

        } catch (Exception ex) {
            Log.e(TAG + ".open", ex.toString());
            return false;
        } finally {
            try {
                if (c != null) { c.close(); }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Loads every row in CONTENT_ORDER order into recordsList, while the record field stays
     * cleared. An empty table returns false with an empty list.
     */
    public boolean openAll() {
        Cursor c = null;
        try {
            recordsList.clear();
            record.clear();

            String sql =
                    getSelectionSQL() +
                            " ORDER BY CONTENT_ORDER";

            c = Db.rawQuery(sql, null);
            if (c == null) { return false; }
            if (c.getCount() <= 0) { return false; }
            // A fresh cursor sits before the first row, so the first moveToNext lands on row 0.
            while (c.moveToNext()) {
                recordsList.add(Record.from(c));
            }
            return true;

        } catch (Exception ex) {
            Log.e(TAG + ".openItems", ex.toString());
            return false;
        } finally {
            try {
                if (c != null) { c.close(); }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Loads the rows for one MID and IID pair, ordered by CONTENT_ORDER. As with openAll, only the
     * list is filled and not the record field.
     */
    public boolean openItems(int MID, int IID) {
        Cursor c = null;
        try {
            recordsList.clear();
            record.clear();

            String sql =
                getSelectionSQL() +
                " WHERE MID=? AND IID=? ORDER BY CONTENT_ORDER";

            c = Db.rawQuery(sql, new String[]{MID+"",IID+""});
            if (c == null) { return false; }
            if (c.getCount() <= 0) { return false; }
            while (c.moveToNext()) {
                recordsList.add(Record.from(c));
            }
            return true;

        } catch (Exception ex) {
            Log.e(TAG + ".openItems", ex.toString());
            return false;
        } finally {
            try {
                if (c != null) { c.close(); }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Saves the working record. After open(...) this is also the entry in recordsList.
     */
    public boolean save() {
        return save(this.record);
    }

    /**
     * Writes every column except ID, which only picks the target row or receives the new row's ID.
     */
    public boolean save(Record record) {

        try {

            ContentValues values = new ContentValues();
            values.put("MID", record.MID);
            values.put("IID", record.IID);
            values.put("CONTENT_TYPE", record.CONTENT_TYPE);
            values.put("CONTENT_MODE", record.CONTENT_MODE);
            values.put("CONTENT_URL", record.CONTENT_URL);
            values.put("CONTENT_ORDER", record.CONTENT_ORDER);
            values.put("THUMB_URL", record.THUMB_URL);
            values.put("LOCAL_FILE", record.LOCAL_FILE);

            // ID > 0 updates that row. Otherwise a row is inserted and its new ID is written back
            // into the record. SQLiteDatabase.insert returns -1 on failure, and that value is
            // stored as the ID and returns false. Otherwise the method returns true whenever no
            // exception escapes, even if no row changed.
            if (record.ID > 0) {
                Db.update(tableName, values, "ID=?", new String[]{String.valueOf(record.ID)});
            } else {
                record.ID = (int) Db.insert(tableName, keyField, values);
                if (record.ID == -1)
                    return false;
            }

            return true;

        } catch (Exception ex) {

            Log.e(TAG + ".save", ex.toString());
            return false;

        }

    }
    /**
     * Stamps every listed record with the given MID and IID, then saves each one. Rows with an ID
     * above 0 are updated in place and rows with ID 0 are inserted. Individual save results are
     * ignored, and save catches its own exceptions, so this returns true in practice.
     */
    public boolean saveAll(int MID, int IID) {

        try {

            for (int i=0; i< recordsList.size(); i++) {
                recordsList.get(i).MID = MID;
                recordsList.get(i).IID = IID;
                this.save(recordsList.get(i));
            }
            return true;

        } catch (Exception ex) {

            Log.e(TAG + ".saveAll", ex.toString());
            return false;

        }

    }

    /**
     * Only record.ID is changed; the other fields of the working record keep whatever the last
     * lookup left there.
     */
    public boolean delete(int id, boolean ask, final Runnable afterDelete) {
        this.record.ID = id;
        return this.delete(ask, afterDelete);
    }
    /**
     * With ask set, the dialog is shown and true is returned at once, before the user answers. The
     * delete and afterDelete then run from the Yes handler, and only if delete() succeeds; No does
     * nothing. Without ask, the delete runs immediately and afterDelete runs only on success.
     */
    public boolean delete(boolean ask, final Runnable afterDelete) {
        try {
            if (ask) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (delete()) {
                                    if (afterDelete != null) {
                                        afterDelete.run();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();

                return true;
            } else {

                if (delete()) {
                    if (afterDelete != null) {
                        afterDelete.run();
                    }
                    return true;
                }
                return false;
            }

        } catch (Exception ex) {

            Log.e(TAG + ".delete", ex.toString());
            return false;

        }
    }
    /**
     * Deletes by record.ID. The affected-row count is ignored, so a missing ID still returns true.
     */
    public boolean delete() {
        try {

            Db.delete(tableName, "ID=?", new String[] { String.valueOf(record.ID) });
            return true;

        } catch (Exception ex) {

            Log.e(TAG + ".delete", ex.toString());
            return false;

        }
    }

    /**
     * Removes all rows of one MID and IID pair; the result is true whether or not any row existed.
     */
    public boolean deleteAll(int MID, int IID) {
        try {

            Db.delete(tableName, "MID=? AND IID=?", new String[] { MID+"", IID+"" });
            return true;

        } catch (Exception ex) {

            Log.e(TAG + ".delete", ex.toString());
            return false;

        }
    }
    /**
     * With an empty where clause, no WHERE is added, so every row in the table is removed.
     */
    public boolean deleteAll() {
        try {

            Db.delete(tableName, "", null);
            return true;

        } catch (Exception ex) {

            Log.e(TAG + ".delete", ex.toString());
            return false;

        }
    }

    /**
     * Returns the stored local name, or on first use builds one from the last path segment of
     * CONTENT_URL, prefixed with the current time in milliseconds. For example, "media/song.mp3"
     * at clock 123 gives "123_song.mp3". The new name is saved at once, which inserts a row and
     * sets r.ID when r.ID is 0. A null CONTENT_URL throws and yields "".
     */
    public String getLocalFileName(Record r) {
        try {
            if (r.LOCAL_FILE == null || r.LOCAL_FILE.equals("")) {
                String fileName = r.CONTENT_URL;
                if (fileName.contains("/")) {
                    // split drops trailing empty strings, so "a/b/" gives "b". For "/" it yields
                    // an empty array, and fileName stays "/".
                    String[] parts = fileName.split("/");
                    if (parts.length > 0) {
                        fileName = parts[parts.length-1];
                    }
                }
                r.LOCAL_FILE = System.currentTimeMillis() + "_" + fileName;
                save(r);
            }
            return r.LOCAL_FILE;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Loads the row into the shared record field, then delegates. An unknown ID does nothing.
     */
    public void openOrDownloadContent(int ID) {
        try {
            if (open(ID)) {
                openOrDownloadContent(record);
            }
        } catch (Exception ex) {
            Log.e(TAG + ".openOrDownloadContent", ex.toString());
        }
    }
    /**
     * An image, a FILE video, or a FILE or URL audio item is downloaded if needed and then opened.
     * A YouTube video hands its URL to an ACTION_VIEW intent. Any other type and mode pair does
     * nothing. A null type throws inside the switch and is only logged.
     */
    public void openOrDownloadContent(final Record r) {
        try {

            // Wrapped as a callback so that opening happens only once the local file exists.
            Runnable openContent = new Runnable() {
                @Override
                public void run() {
                    openContent(r);
                }
            };

            // Runs for every type, including YouTube, so a local name may be assigned and saved
            // even when no file is ever written.
            r.LOCAL_FILE = this.getLocalFileName(r);
            final File file = new File(DirHelper.DIR_MILESTONE, r.LOCAL_FILE);

            switch (r.CONTENT_TYPE) {
                case TYPE_IMAGE:
                    downloadContent(r.CONTENT_URL, file, openContent);
                    break;
                case TYPE_VIDEO:
                    switch (r.CONTENT_MODE) {
                        case MODE_YOUTUBE:
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(r.CONTENT_URL));
                            context.startActivity(intent);
                            break;
                        case MODE_FILE:
                            downloadContent(r.CONTENT_URL, file, openContent);
                            break;
                    }
                    break;
                case TYPE_AUDIO:
                    switch (r.CONTENT_MODE) {
                        case MODE_FILE:
                        case MODE_URL:
                            downloadContent(r.CONTENT_URL, file, openContent);
                            break;
                    }
                    break;
            }

        } catch (Exception ex) {
            Log.e(TAG + ".openOrDownloadContent", ex.toString());
        }
    }
    /**
     * Opens the file named by LOCAL_FILE in the milestone directory; an empty name does nothing.
     * This method itself does not check that the file is present.
     */
    public void openContent(Record r) {
        try {

            if ((r.LOCAL_FILE != null) && !r.LOCAL_FILE.equals("")) {
                IntentCalls.openAFile(context, new File(DirHelper.DIR_MILESTONE, r.LOCAL_FILE), null);
            }

        } catch (Exception ex) {
            Log.e(TAG + ".openContent", ex.toString());
        }
    }

    /**
     * If the target file already exists, afterComplete runs synchronously on the caller's thread
     * and no network call is made. Otherwise an AsyncTask downloads it on its own single-thread
     * executor. The pre, progress and post steps run on the UI thread, and afterComplete runs only
     * after a successful download.
     */
    public void downloadContent(final String urlString, final File file, final Runnable afterComplete) {
        try {

            if (file.exists() && file.isFile()) {

                if (afterComplete != null) {
                    afterComplete.run();
                }

            } else {

                ExecutorService executor = Executors.newSingleThreadExecutor();
                new AsyncTask<Void, Long, Void>() {
                    // Stays false when the device is offline or saveHttpsUrl reports failure; the
                    // dialog is still dismissed, but afterComplete is skipped.
                    boolean downloaded = false;
                    ProgressDialog progressDialog;
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        try {
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setTitle("Downloading");
                            progressDialog.setMax(100);
                            progressDialog.setProgress(0);
                            progressDialog.setMessage("Preparing");
                            progressDialog.show();
                            // Set after show; it blocks back-button dismissal while the download
                            // runs.
                            progressDialog.setCancelable(false);
                        } catch (Exception ignored) {
                        }

                    }

                    @Override
                    protected void onProgressUpdate(Long... values) {

                        // Percent is computed in long arithmetic before the int cast, so large
                        // sizes do not overflow. For example, total 2000 and progress 500 give
                        // 500*100/2000 = 25. A zero total throws, and only the dialog update is
                        // skipped.
                        try {

                            if (progressDialog != null) {
                                // values[0] is the total size, values[1] the bytes downloaded so far
                                progressDialog.setProgress((int) (values[1] * 100 / values[0]));
                                progressDialog.setMessage("Downloading "+Activity_BackupList.fileSizeStr(values[1])+"/"+ Activity_BackupList.fileSizeStr(values[0]));
                            }

                        } catch (Exception ignored) { }

                        super.onProgressUpdate(values);
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {

                            if (Http.isOnline(context)) {
                                downloaded = Http.saveHttpsUrl(
                                        urlString,
                                        file.getAbsolutePath(),
                                        new Http.ProgressListener() {
                                            @Override
                                            public void onProgress(long total, long progress) {
                                                // publishProgress is called from the download
                                                // thread; AsyncTask delivers the values to
                                                // onProgressUpdate on the UI thread.
                                                publishProgress(new Long[]{total, progress});
                                            }
                                        });
                            }

                        } catch (Exception ex) {
                            Log.e("downloadContent", ex.toString());
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if (downloaded) {
                                if (afterComplete != null) {
                                    afterComplete.run();
                                }
                            }
                        } catch (Exception ignored) {
                        }

                    }

                }.executeOnExecutor(executor);
                // shutdown lets the already submitted task finish, then ends the executor's
                // thread, because no other work is queued on it.
                executor.shutdown();

            }

        } catch (Exception ex) {

            Log.e(TAG + ".downloadContent", ex.toString());

        }
    }

    /**
     * Refreshes the table from the server's content list in the background, then runs
     * afterComplete on the UI thread in every case, including failures and an unchanged table.
     */
    public void downloadContentsData(final Runnable afterComplete) {

        try {

            ExecutorService executor = Executors.newSingleThreadExecutor();
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    try {

                        File file = new File(DirHelper.DIR_TEMP, "milestone_contents.json");

                        // When offline, the download is skipped but a temp file left by an earlier
                        // run is still parsed. A failed download returns early and leaves the
                        // table untouched.
                        if (Http.isOnline(context)) {
                            if (!Http.saveHttpsUrl(Http.HTTP_ADDRESS_MILESTONE+"?action=get_contents", file.getAbsolutePath(), null)) {
                                return null;
                            }
                        }

                        if (file.exists() && file.isFile()) {

                            JSONObject jsonObject = LullabySource.fetchJSONFromFile(file);
                            if (jsonObject != null) {

                                String baseURL = jsonObject.getString("baseURL");
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                ArrayList<Record> records = new ArrayList<>();
                                JSONObject item;
                                Record r;

                                if (dataArray != null) {
                                    for (int i=0; i<dataArray.length(); i++) {

                                        item = dataArray.getJSONObject(i);
                                        // Uses the content_url as given in the JSON, before any
                                        // baseURL prefix. On a match, the copy below keeps that
                                        // row's LOCAL_FILE; otherwise record was cleared and
                                        // LOCAL_FILE is empty.
                                        open(
                                            item.getString("content_type"),
                                            item.getString("content_mode"),
                                            item.getString("content_url") );

                                        // The copy carries over LOCAL_FILE. Every other field
                                        // except ID is overwritten from the JSON, and ID 0 makes
                                        // save insert a new row.
                                        r = Record.from(record);
                                        r.ID = 0; // new record
                                        r.MID = item.getInt("mid");
                                        r.IID = item.getInt("iid");
                                        r.CONTENT_TYPE = item.getString("content_type");
                                        r.CONTENT_MODE = item.getString("content_mode");
                                        // FILE mode entries get baseURL prefixed; other modes keep
                                        // the URL as given. For example, baseURL "B/" and
                                        // content_url "a.jpg" give "B/a.jpg".
                                        r.CONTENT_URL = (r.CONTENT_MODE.equals(TemplateMilestoneItemContents.MODE_FILE)? baseURL : "")
                                                +item.getString("content_url");
                                        r.CONTENT_ORDER = item.getInt("content_order");
                                        r.THUMB_URL = item.getString("thumb_url");

                                        records.add(r);

                                    }
                                }

                                // Rows are replaced only when at least one entry was parsed. An
                                // empty data array, or an exception while parsing, leaves the
                                // existing rows in place because deleteAll comes after the loop.
                                if (records.size() > 0) {
                                    deleteAll();
                                    for (Record rec : records) {
                                        save(rec);
                                    }
                                }

                            }

                        }

                    } catch (Exception ex) {
                        Log.e("downloadContentsData", ex.toString());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    try {
                        if (afterComplete != null) {
                            afterComplete.run();
                        }
                    } catch (Exception ignored) {
                    }

                }

            }.executeOnExecutor(executor);
            executor.shutdown();

        } catch (Exception ex) {
            Log.e(TAG + ".downloadContentsData", ex.toString());
        }

    }

}
