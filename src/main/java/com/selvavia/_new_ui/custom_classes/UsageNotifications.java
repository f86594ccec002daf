/*
 * Keeps a table of in-app usage hints ("usage_alerts") in the app database, shows the hint for a
 * screen in a WebView, and launches the matching entry screen when the hint's JavaScript button is
 * pressed. Building the singleton copies the bundled alert text for the current language into the
 * table. That step runs before any lookup. getItem reads one row by source and section.
 * showUsageAlert decides which of the list, empty-message and hint views are visible and may open
 * Activity_Notifications. performAction maps a source/section pair to an Intent, and setWebView
 * wires the page's tryNow() call back to it.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import main.java.com.selvavia._new_ui.activities.Activity_Notifications;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.initial_wizard.Activity_Start_Initial_Wizard;
import main.java.com.selvavia._new_ui.module_assets.Activity_AssetEntry;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary_Entry;
import main.java.com.selvavia._new_ui.module_documents.Activity_DocumentScan;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_OpenContactProfile;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Entry_Wizzard;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;

/**
 * A single instance holds the Context and database used by every lookup, update and activity
 * launch below.
 */
public class UsageNotifications {

    /**
     * Source codes are compared with the src argument and *_SECTION_EMPTY codes with the section
     * argument in performAction. The two sets reuse the same small integers, so a value means
     * something only together with the argument it is passed as.
     */
    public final static int
            SRC_SCRIBBLES_SECTION_EMPTY=1,  SRC_SCRIBBLES=1,
            SRC_TODO_SECTION_EMPTY=3,       SRC_TODO=2,
            SRC_DIARY_SECTION_EMPTY=2,      SRC_DIARY=3,
            SRC_ASSETS_SECTION_EMPTY=4,     SRC_ASSETS=4,
            SRC_MEDIA_SECTION_EMPTY=5,      SRC_MEDIA=5,
            SRC_DOCS_SECTION_EMPTY=6,       SRC_DOCS=6,
            SRC_CONTACT_GRP_SECTION_EMPTY=7,SRC_CONTACT_GRP=7,
            SRC_KEEP_IN_TOUCH_SECTION_EMPTY=8,SRC_KEEP_IN_TOUCH=8;


    private Context mContext;
    private SQLiteDatabase Db;
    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    public static UsageNotifications instance;

    /**
     * Only the first call's context and db are used, because that call runs the constructor and
     * with it initializeDB. Later calls return the same object and ignore their arguments.
     */
    public static UsageNotifications getInstance(Context context, SQLiteDatabase db) {
        if(instance==null) {
            instance = new UsageNotifications(context, db);
        }
        return instance;
    }

    /**
     * The constructor syncs the alert text into Db before returning, so getItem already sees the
     * current language's rows on first use.
     */
    UsageNotifications(Context context, SQLiteDatabase db) {
        this.mContext = context;
        this.Db = db;
        initializeDB(false);
    }

    /**
     * A row of usage_alerts. It is Serializable so showUsageAlert can pass it whole as an Intent
     * extra.
     */
    public static class NotificationItem implements Serializable {
        public int mID, mSource, mSection, mVersion;
        public String mTitle, mShortHTML, mLongHTML;
        public Date lastDate, alertOn;
        public String mAction1, mAction2;

        /**
         * Expects a cursor positioned on a row that has every column named here, as selected by
         * getItem.
         */
        public static NotificationItem from(Cursor cursor) {
            NotificationItem item = new NotificationItem();
            item.mID = cursor.getInt(cursor.getColumnIndex("ID"));
            item.mSource = cursor.getInt(cursor.getColumnIndex("SRC"));
            item.mSection = cursor.getInt(cursor.getColumnIndex("SECTION"));
            item.mVersion = cursor.getInt(cursor.getColumnIndex("ALERT_VERSION"));
            item.mTitle = cursor.getString(cursor.getColumnIndex("TITLE"));
            item.mShortHTML = cursor.getString(cursor.getColumnIndex("SHORTHTML"));
            item.mLongHTML = cursor.getString(cursor.getColumnIndex("LONGHTML"));
            item.mAction1 = cursor.getString(cursor.getColumnIndex("ACTION1"));
            item.mAction2 = cursor.getString(cursor.getColumnIndex("ACTION2"));
            // An empty string is stored for "no date" when initializeDB inserts a row. It maps to
            // null here, so a null alertOn means the alert has never been stamped by
            // updateAlertOn.
            item.lastDate = cursor.getString(cursor.getColumnIndex("LASTDATE")).equals("")?null:DateUtils.getDateTime(cursor.getString(cursor.getColumnIndex("LASTDATE")));
            item.alertOn = cursor.getString(cursor.getColumnIndex("ALERTON")).equals("")?null:DateUtils.getDateTime(cursor.getString(cursor.getColumnIndex("ALERTON")));

            return item;
        }
    }

    /**
     * Looks up by the SRC/SECTION pair and uses only the first matching row. Returns null when no
     * row matches or the query throws, and callers treat null as "no hint for this screen".
     */
    public NotificationItem getItem(int src, int section) {
        String sql = "SELECT ID,SRC,SECTION,ALERT_VERSION,TITLE,SHORTHTML,LONGHTML,ACTION1,ACTION2,LASTDATE,ALERTON FROM usage_alerts" +
                " WHERE SRC=? AND SECTION=?";
        Cursor cursor = null;
        try {
            cursor = Db.rawQuery(sql, new String[]{String.valueOf(src), String.valueOf(section)});
            // moveToFirst is still checked after the count test, and the finally block closes the
            // cursor even on the early return.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    return NotificationItem.from(cursor);
                }
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex1) {
                }
            }
        }
        return null;
    }

    /**
     * Stamps ALERTON with the current date-time string. A failure is swallowed, so the alert
     * simply stays unstamped.
     */
    public void updateAlertOn(int id) {
        String sql = "UPDATE usage_alerts SET ALERTON=? WHERE ID=?";
        try {
            Db.execSQL(sql, new String[]{DateUtils.getDateTimeStr(), String.valueOf(id)});
        } catch (Exception ex) {
        }
    }

    /**
     * The same stamp as above, but it matches by source and section, so every row with that pair
     * is updated.
     */
    public void updateAlertOn(int src, int section) {
        String sql = "UPDATE usage_alerts SET ALERTON=? WHERE SRC=? AND SECTION=?";
        try {
            Db.execSQL(sql, new String[]{DateUtils.getDateTimeStr(), String.valueOf(src), String.valueOf(section)});
        } catch (Exception ex) {
        }
    }


    /**
     * The hint is shown only on the section-less view (sectionID 0). On a filtered view (sectionID
     * > 0) with no items, the "no result" text is shown instead. For example, 0 items with
     * sectionID 3 hides viewResult, shows msgError and hides the hint. When no row exists, only
     * the hint views are hidden and the other two keep their visibility.
     */
    public void showUsageAlert(final int src, final int section, View viewRoot, View viewResult, int sectionID, int mAdapterItemsCount) {
        TextView msgError = viewRoot.findViewById(R.id.tvNoResult);
        LinearLayout llMessage = viewRoot.findViewById(R.id.llWebViewMessage);
        WebView wvMessage = viewRoot.findViewById(R.id.wvMessage);

        NotificationItem notification = getItem(src, section);

        if(notification==null) {
            llMessage.setVisibility(View.GONE);
            wvMessage.setVisibility(View.GONE);
        } else {
            // The three breaks are added only when the long text is non-empty. So long "A" plus
            // short "B" gives "A<br/><br/><br/>B", while an empty long text gives just "B".
            String msgHTML = notification.mLongHTML + ("".equals(notification.mLongHTML) ? "" : "<br/><br/><br/>") + notification.mShortHTML;

            setWebView(mContext, wvMessage, msgHTML, new Runnable() {
                @Override
                public void run() {
                    performAction(R.id.btnAction1, src, section);
                }
            });
            viewResult.setVisibility(mAdapterItemsCount > 0 ? View.VISIBLE : View.GONE);
            msgError.setVisibility(mAdapterItemsCount == 0 && sectionID > 0 ? View.VISIBLE : View.GONE);
            llMessage.setVisibility(sectionID == 0 ? View.VISIBLE : View.GONE);
            wvMessage.setVisibility(sectionID == 0 ? View.VISIBLE : View.GONE);

            // The full-screen notification opens automatically only once per alert, while ALERTON
            // is still unset. It also needs long text to show and must be on the section-less
            // view.
            if (sectionID == 0 && !notification.mLongHTML.equals("") && notification.alertOn == null) {
                showUsageAlert(src, section);
            }
        }
    }

    /**
     * Reloads the row and starts Activity_Notifications with it under the "item" extra. The extra
     * is null if the row is missing.
     */
    public void showUsageAlert(final int src, final int section) {
        NotificationItem notification = getItem(src, section);
        Intent intent = new Intent(mContext, Activity_Notifications.class);
        intent.putExtra("item", notification);
        mContext.startActivity(intent);
    }

    /**
     * Only btnAction1 is handled. Any other button ID, or a src with no case below, starts
     * nothing.
     */
    public void performAction(int btnID, int src, int section) {
        if (btnID == R.id.btnAction1) {
            Intent intent = null;
            try {
                switch (src) {
                    case SRC_SCRIBBLES:
                        intent = new Intent(mContext, Activity_Scribble_Entry.class);
                        break;
                    case SRC_TODO:
                        // For To-Do, Assets and Media, the empty-section variant sends the user
                        // into the initial wizard with FORCED set and a per-module ENTRY_POINT
                        // instead of the plain entry screen.
                        if(section==SRC_TODO_SECTION_EMPTY) {
                            intent = new Intent(mContext, Activity_Start_Initial_Wizard.class);
                            intent.putExtra("FORCED", true);
                            intent.putExtra("ENTRY_POINT", 1);
                        } else {
                            intent = new Intent(mContext, Activity_ToDoEntry_GNRL.class);
                        }
                        break;
                    case SRC_DIARY:
                        intent = new Intent(mContext, Activity_Diary_Entry.class);
                        break;
                    case SRC_ASSETS:
                        if(section==SRC_ASSETS_SECTION_EMPTY) {
                            intent = new Intent(mContext, Activity_Start_Initial_Wizard.class);
                            intent.putExtra("FORCED", true);
                            intent.putExtra("ENTRY_POINT", 3);
                        } else {
                            intent = new Intent(mContext, Activity_AssetEntry.class);
                        }
                        break;
                    case SRC_MEDIA:
                        if(section==SRC_MEDIA_SECTION_EMPTY) {
                            intent = new Intent(mContext, Activity_Start_Initial_Wizard.class);
                            intent.putExtra("FORCED", true);
                            intent.putExtra("ENTRY_POINT", 2);
                        } else {
                            intent = new Intent(mContext, Activity_Media_Entry_Wizzard.class);
                        }
                        break;
                    case SRC_DOCS:
                        intent = new Intent(mContext, Activity_DocumentScan.class);
                        break;
                    case SRC_CONTACT_GRP:
                        intent = new Intent(mContext, Activity_ContactGroups.class);
                        intent.putExtra("VIEW_MODE", 2);
                        break;
                    case SRC_KEEP_IN_TOUCH:
                        intent = new Intent(mContext, Activity_OpenContactProfile.class);
                        break;
                }

                // A failure to start the activity is logged, not rethrown, so a press on the web
                // page cannot crash the caller.
                if (intent != null) {
                    mContext.startActivity(intent);
                }
            } catch (Exception ex) {
                Log.e("onClick", ex.toString());
            }
        }
    }


    /**
     * Merges the language table from a bundled SQLite asset into Db. The asset is copied to the
     * cache directory so it can be opened as a database file, and the copy is deleted afterwards.
     * Rows are matched on SRC+SECTION. New rows get ALERT_VERSION 0 and empty dates. Existing rows
     * only get their text and actions refreshed, so a stamped ALERTON survives a language change.
     */
    private void initializeDB(boolean bMotherMunchies) {
        Cursor cursorSQL = null;
        SQLiteDatabase alertsDb = null;
        File attachedDB = null;

        try {
            // A missing or empty LANG preference falls back to "en". The value becomes the table
            // suffix, so "en" reads usage_alerts_en.
            String language = Pref.init(mContext).getString("LANG", "en");

            if (language == null || "".equals(language)) language = "en";

            // bMotherMunchies picks the "mm" asset over the "ja" one. The default call loads
            // "usage-alerts-ja.db" first.
            String alerts_db = "usage-alerts-"+(bMotherMunchies?"mm":"ja")+".db";

            attachedDB = new File(mContext.getCacheDir(), alerts_db);
            DatabaseMM.copyAssetTo(mContext, "usage-alerts/"+alerts_db, attachedDB);

            alertsDb = mContext.openOrCreateDatabase(attachedDB.getPath(), Context.MODE_PRIVATE, null);

            String sql = "SELECT ID,SRC,SECTION,TITLE,SHORTHTML,LONGHTML,ACTION1,ACTION2,LASTDATE,ALERTON FROM usage_alerts_"+language;

            cursorSQL = alertsDb.rawQuery(sql, null);

            if (cursorSQL != null) {
                if (cursorSQL.getCount() > 0) {

                    while (cursorSQL.moveToNext()) {
                        // Each asset row needs a getItem query to choose between insert and
                        // update.
                        NotificationItem existingItem = getItem(cursorSQL.getInt(cursorSQL.getColumnIndex("SRC")), cursorSQL.getInt(cursorSQL.getColumnIndex("SECTION")));
                        ContentValues cv = new ContentValues();
                        cv.put("TITLE",cursorSQL.getString(cursorSQL.getColumnIndex("TITLE")));
                        cv.put("SHORTHTML",cursorSQL.getString(cursorSQL.getColumnIndex("SHORTHTML")));
                        cv.put("LONGHTML",cursorSQL.getString(cursorSQL.getColumnIndex("LONGHTML")));
                        cv.put("ACTION1",cursorSQL.getString(cursorSQL.getColumnIndex("ACTION1")));
                        cv.put("ACTION2",cursorSQL.getString(cursorSQL.getColumnIndex("ACTION2")));
                        if(existingItem==null) {
                            cv.put("SRC",cursorSQL.getInt(cursorSQL.getColumnIndex("SRC")));
                            cv.put("SECTION",cursorSQL.getInt(cursorSQL.getColumnIndex("SECTION")));
                            cv.put("ALERT_VERSION",0);
                            cv.put("LASTDATE","");
                            cv.put("ALERTON","");
                            Db.insert("usage_alerts", null, cv);
                        } else {
                            // The update keys on the existing row's ID, so the asset's own ID
                            // column is never copied into Db.
                            Db.update("usage_alerts", cv, "ID=?", new String[]{""+existingItem.mID});
                        }
                    }
                }
            }
            // The delete runs only when the merge finishes without an exception.
            attachedDB.delete();
        } catch (Exception ex) {
            Log.e("initializeDB", ex.toString());
        } finally {
            try {
                if (cursorSQL != null) {
                    cursorSQL.close();
                }
                if (alertsDb != null) {
                    alertsDb.close();
                }
            } catch (Exception ex) {
            }
        }

        // The second pass runs at most once, because the recursive call passes true and so skips
        // this branch. Its rows update any SRC/SECTION pairs already loaded from the "ja" asset.
        if(!bMotherMunchies) {
            if (ActivityEx.isAppMM(mContext)) {
                initializeDB(true);
            }
        }
    }


    // Usage Alerts

    public static final String HTML_BODY_STR = "<html style='margin: 10px;'><head><script>" +
            "function tryNow(){ Android.tryNow(); }" +
            "</script></head>" +
            "<body style='margin:0;background-color:transparent;'>" +
            "{body}" +
            "</body></html>";

    /**
     * String.replace substitutes every "{body}" in the template, which holds exactly one.
     */
    public static String getHTMLBody(String strBody) {
        return HTML_BODY_STR.replace("{body}", strBody);
    }

    public static void setWebView(final Context context, WebView wvContainer, String htmlBody, final Runnable onTryNow) {
        try {
            wvContainer.setVisibility(View.VISIBLE);
            wvContainer.getSettings().setAllowUniversalAccessFromFileURLs(true);
            wvContainer.getSettings().setAllowFileAccessFromFileURLs(true);
            wvContainer.getSettings().setJavaScriptEnabled(true);
            wvContainer.addJavascriptInterface(new WebView_Interface(context, onTryNow), "Android");
            wvContainer.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    view.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    // setWebView forces a software layer right after starting the load, and this
                    // callback later switches KitKat and newer to a hardware layer once the page
                    // has finished.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                    } else {
                        view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // A load error replaces the page with the localized error text, and clearing
                    // history stops Back from returning to the failed page. The second override
                    // covers the WebResourceRequest form of the callback that newer platforms use.
                    view.loadData(Lang.getString(context, R.string.msg_help_error), "text/html", "UTF-8");
                    view.clearHistory();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    view.loadData(Lang.getString(context, R.string.msg_help_error), "text/html", "UTF-8");
                    view.clearHistory();
                    super.onReceivedError(view, req, rerr);
                }
            });

            if (htmlBody.startsWith("file:///")) {
                wvContainer.loadUrl(htmlBody);
            } else
                wvContainer.loadDataWithBaseURL("file:///android_asset/", getHTMLBody(htmlBody), "text/html", "UTF-8", null);
            // A zero ARGB value is fully transparent, so the host layout shows through until
            // onPageFinished sets the transparent color again.
            wvContainer.setBackgroundColor(0x00000000);
            wvContainer.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception ex) {
        }
    }

    /**
     * The object exposed to page JavaScript. It holds only the context and the callback supplied
     * by setWebView.
     */
    public static class WebView_Interface {
        Context mContext;
        Runnable mOnTryNow;

        WebView_Interface(Context c, Runnable onTryNow) {
            mContext = c;
            mOnTryNow = onTryNow;
        }

        /**
         * The annotation makes the method callable from JavaScript. WebView runs such calls on its
         * own thread rather than the UI thread, and the try block keeps an error in the callback
         * from escaping to the bridge.
         */
        @JavascriptInterface
        public void tryNow() {
            try {
                if (mOnTryNow != null)
                    mOnTryNow.run();
            } catch (Exception ex) {
                Log.e("WebView_Interface.tryNow", ex.toString());
            }
        }
    }
}
