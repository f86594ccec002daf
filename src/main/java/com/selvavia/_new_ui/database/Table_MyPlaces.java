/*
 * Holds one row of the my_places table as a ContentValues map keyed by column name, and moves it
 * between that map and SQLite. Records are filled from a Cursor through setData, edited through
 * the typed accessors, and written back by save, which updates or inserts and then keeps a linked
 * contact_groups row named after the place title. Static helpers supply the CREATE and upgrade
 * statements, the shared column list, and queries that build records ordered by SORT_ORDER and
 * then title, usually filtered by the one-letter place type. delete removes the row and then the
 * place's history entries, its contact group and that group's members.
 */
package main.java.com.selvavia._new_ui.database;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.DB.QueryMaker;
import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.location_tracker.Table_History;

public class Table_MyPlaces {

    /**
     * Table name used by every query here, and also by getUpgradeTable, so a rename must be
     * matched by a migration of existing databases.
     */
    public static final String TABLE_NAME = "my_places";

    public static final String FIELD_ID = "ID";
    public static final String FIELD_PLACE_TITLE = "PLACE_TITLE";
    public static final String FIELD_PLACE_LAT = "PLACE_LAT";
    public static final String FIELD_PLACE_LON = "PLACE_LON";
    public static final String FIELD_PLACE_ALT = "PLACE_ALT";
    public static final String FIELD_FEATURE_NAME = "FEATURE_NAME";
    public static final String FIELD_ADMIN_AREA = "ADMIN_AREA";
    public static final String FIELD_SUB_ADMIN_AREA = "SUB_ADMIN_AREA";
    public static final String FIELD_LOCALITY = "LOCALITY";
    public static final String FIELD_SUB_LOCALITY1 = "SUB_LOCALITY1";
    public static final String FIELD_SUB_LOCALITY2 = "SUB_LOCALITY2";
    public static final String FIELD_SUB_LOCALITY3 = "SUB_LOCALITY3";
    public static final String FIELD_THOROUGHFARE = "THOROUGHFARE";
    public static final String FIELD_SUB_THOROUGHFARE = "SUB_THOROUGHFARE";
    public static final String FIELD_PREMISES = "PREMISES";
    public static final String FIELD_POSTAL_CODE = "POSTAL_CODE";
    public static final String FIELD_COUNTRY_CODE = "COUNTRY_CODE";
    public static final String FIELD_COUNTRY_NAME = "COUNTRY_NAME";
    public static final String FIELD_ADDRESS1 = "ADDRESS1";
    public static final String FIELD_ADDRESS2 = "ADDRESS2";
    public static final String FIELD_ADDRESS3 = "ADDRESS3";
    public static final String FIELD_ADDRESS4 = "ADDRESS4";
    public static final String FIELD_ADDRESS5P = "ADDRESS5P";
    public static final String FIELD_ORDER = "SORT_ORDER";
    public static final String FIELD_CONTACT_INFO = "CONTACT_INFO";
    public static final String FIELD_PLACE_TYPE = "PLACE_TYPE";
    /**
     * Values stored in PLACE_TYPE: "M" rows are returned by getMyPlaces and "W" rows by
     * getWaypoints; maxOrder, getAllIds and getWithCondition each count or list one type at a
     * time.
     */
    public static final String PLACE_TYPE_MYPLACE = "M";
    public static final String PLACE_TYPE_WAYPOINT = "W";
    /**
     * Single store for every column value; save passes this whole map to update or insert, so each
     * key in it must be a real column of the table.
     */
    private ContentValues mData = new ContentValues();

    /**
     * Puts every column key into the map with a default, so getID and getFieldOrder, which unbox
     * Integer values, have a value to read, and a new record inserts a full row of type "M" with
     * empty strings and zero coordinates.
     */
    public Table_MyPlaces() {
        setID(0);
        setFieldPlaceType(PLACE_TYPE_MYPLACE);
        setFieldPlaceTitle("");
        setFieldPlaceLat(0.0);
        setFieldPlaceLon(0.0);
        setFieldPlaceAlt(0.0);
        setFieldFeatureName("");
        setFieldAdminArea("");
        setFieldSubAdminArea("");
        setFieldLocality("");
        setFieldSubLocality1("");
        setFieldSubLocality2("");
        setFieldSubLocality3("");
        setFieldThoroughfare("");
        setFieldSubThoroughfare("");
        setFieldPremises("");
        setFieldPostalCode("");
        setFieldCountryCode("");
        setFieldCountryName("");
        setFieldAddress1("");
        setFieldAddress2("");
        setFieldAddress3("");
        setFieldAddress4("");
        setFieldAddress5P("");
        setFieldOrder(0);
        setFieldContactInfo("");
    }

    /**
     * Copies the current cursor row into the map by looking up each column by name, so the query
     * must select every column listed in getAllFields; a missing column gives index -1 and the
     * read fails.
     */
    public void setData(Cursor curData) {
        // An empty cursor, or one not yet moved onto a row (position -1), leaves the record as it
        // was.
        if (curData == null || curData.getCount() == 0 || curData.getPosition() < 0)
            return;
        setID(curData.getInt(curData.getColumnIndex(FIELD_ID)));
        setFieldPlaceType(curData.getString(curData.getColumnIndex(FIELD_PLACE_TYPE)));
        setFieldPlaceTitle(curData.getString(curData.getColumnIndex(FIELD_PLACE_TITLE)));
        setFieldPlaceLat(curData.getDouble(curData.getColumnIndex(FIELD_PLACE_LAT)));
        setFieldPlaceLon(curData.getDouble(curData.getColumnIndex(FIELD_PLACE_LON)));
        setFieldPlaceAlt(curData.getDouble(curData.getColumnIndex(FIELD_PLACE_ALT)));
        setFieldFeatureName(curData.getString(curData.getColumnIndex(FIELD_FEATURE_NAME)));
        setFieldAdminArea(curData.getString(curData.getColumnIndex(FIELD_ADMIN_AREA)));
        setFieldSubAdminArea(curData.getString(curData.getColumnIndex(FIELD_SUB_ADMIN_AREA)));
        setFieldLocality(curData.getString(curData.getColumnIndex(FIELD_LOCALITY)));
        setFieldSubLocality1(curData.getString(curData.getColumnIndex(FIELD_SUB_LOCALITY1)));
        setFieldSubLocality2(curData.getString(curData.getColumnIndex(FIELD_SUB_LOCALITY2)));
        setFieldSubLocality3(curData.getString(curData.getColumnIndex(FIELD_SUB_LOCALITY3)));
        setFieldThoroughfare(curData.getString(curData.getColumnIndex(FIELD_THOROUGHFARE)));
        setFieldSubThoroughfare(curData.getString(curData.getColumnIndex(FIELD_SUB_THOROUGHFARE)));
        setFieldPremises(curData.getString(curData.getColumnIndex(FIELD_PREMISES)));
        setFieldPostalCode(curData.getString(curData.getColumnIndex(FIELD_POSTAL_CODE)));
        setFieldCountryCode(curData.getString(curData.getColumnIndex(FIELD_COUNTRY_CODE)));
        setFieldCountryName(curData.getString(curData.getColumnIndex(FIELD_COUNTRY_NAME)));
        setFieldAddress1(curData.getString(curData.getColumnIndex(FIELD_ADDRESS1)));
        setFieldAddress2(curData.getString(curData.getColumnIndex(FIELD_ADDRESS2)));
        setFieldAddress3(curData.getString(curData.getColumnIndex(FIELD_ADDRESS3)));
        setFieldAddress4(curData.getString(curData.getColumnIndex(FIELD_ADDRESS4)));
        setFieldAddress5P(curData.getString(curData.getColumnIndex(FIELD_ADDRESS5P)));
        setFieldOrder(curData.getInt(curData.getColumnIndex(FIELD_ORDER)));
        setFieldContactInfo(curData.getString(curData.getColumnIndex(FIELD_CONTACT_INFO)));
    }

    /**
     * Merges the given values into the existing map: keys present in data overwrite, every other
     * column keeps its current value.
     */
    public void setData(ContentValues data) {
        mData.putAll(data);
    }

    /**
     * Returns the record's own map rather than a copy, so changes made through it alter what the
     * getters return and what save writes.
     */
    public ContentValues getData() {
        return mData;
    }

    // setID
    public void setID(int entry) {
        mData.put(FIELD_ID, entry);
    }

    // getID
    public int getID() {
        // Unboxes the stored Integer, so the ID key must be present; the constructor and setData
        // both put it.
        return mData.getAsInteger(FIELD_ID);
    }

    // setFieldExtra
    public void setFieldExtra(String fieldname, String entry) {
        // Reads or writes any key by name; because save writes the whole map, a key set here must
        // name an existing column or the update or insert will not accept it.
        mData.put(fieldname, entry);
    }

    // getFieldExtra
    public String getFieldExtra(String fieldname) {
        return mData.getAsString(fieldname);
    }

    // setFieldPlaceType
    public void setFieldPlaceType(String entry) {
        mData.put(FIELD_PLACE_TYPE, entry);
    }

    // getFieldPlaceType
    public String getFieldPlaceType() {
        return mData.getAsString(FIELD_PLACE_TYPE);
    }

    // setFieldPlaceTitle
    public void setFieldPlaceTitle(String entry) {
        mData.put(FIELD_PLACE_TITLE, entry);
    }

    // getFieldPlaceTitle
    public String getFieldPlaceTitle() {
        return mData.getAsString(FIELD_PLACE_TITLE);
    }

    // setFieldPlaceLat
    public void setFieldPlaceLat(Double entry) {
        mData.put(FIELD_PLACE_LAT, entry);
    }

    // getFieldPlaceLat
    public Double getFieldPlaceLat() {
        return mData.getAsDouble(FIELD_PLACE_LAT);
    }

    // setFieldPlaceLon
    public void setFieldPlaceLon(Double entry) {
        mData.put(FIELD_PLACE_LON, entry);
    }

    // getFieldPlaceLon
    public Double getFieldPlaceLon() {
        return mData.getAsDouble(FIELD_PLACE_LON);
    }

    // setFieldPlaceAlt
    public void setFieldPlaceAlt(Double entry) {
        mData.put(FIELD_PLACE_ALT, entry);
    }

    // getFieldPlaceAlt
    public Double getFieldPlaceAlt() {
        return mData.getAsDouble(FIELD_PLACE_ALT);
    }

    // setFieldFeatureName
    public void setFieldFeatureName(String entry) {
        mData.put(FIELD_FEATURE_NAME, entry);
    }

    // getFieldFeatureName
    public String getFieldFeatureName() {
        return mData.getAsString(FIELD_FEATURE_NAME);
    }

    // setFieldAdminArea
    public void setFieldAdminArea(String entry) {
        mData.put(FIELD_ADMIN_AREA, entry);
    }

    // getFieldAdminArea
    public String getFieldAdminArea() {
        return mData.getAsString(FIELD_ADMIN_AREA);
    }

    // setFieldSubAdminArea
    public void setFieldSubAdminArea(String entry) {
        mData.put(FIELD_SUB_ADMIN_AREA, entry);
    }

    // getFieldSubAdminArea
    public String getFieldSubAdminArea() {
        return mData.getAsString(FIELD_SUB_ADMIN_AREA);
    }

    // setFieldLocality
    public void setFieldLocality(String entry) {
        mData.put(FIELD_LOCALITY, entry);
    }

    // getFieldLocality
    public String getFieldLocality() {
        return mData.getAsString(FIELD_LOCALITY);
    }

    // setFieldSubLocality1
    public void setFieldSubLocality1(String entry) {
        mData.put(FIELD_SUB_LOCALITY1, entry);
    }

    // getFieldSubLocality1
    public String getFieldSubLocality1() {
        return mData.getAsString(FIELD_SUB_LOCALITY1);
    }

    // setFieldSubLocality2
    public void setFieldSubLocality2(String entry) {
        mData.put(FIELD_SUB_LOCALITY2, entry);
    }

    // getFieldSubLocality2
    public String getFieldSubLocality2() {
        return mData.getAsString(FIELD_SUB_LOCALITY2);
    }

    // setFieldSubLocality3
    public void setFieldSubLocality3(String entry) {
        mData.put(FIELD_SUB_LOCALITY3, entry);
    }

    // getFieldSubLocality3
    public String getFieldSubLocality3() {
        return mData.getAsString(FIELD_SUB_LOCALITY3);
    }

    // setFieldThoroughfare
    public void setFieldThoroughfare(String entry) {
        mData.put(FIELD_THOROUGHFARE, entry);
    }

    // getFieldThoroughfare
    public String getFieldThoroughfare() {
        return mData.getAsString(FIELD_THOROUGHFARE);
    }

    // setFieldSubThoroughfare
    public void setFieldSubThoroughfare(String entry) {
        mData.put(FIELD_SUB_THOROUGHFARE, entry);
    }

    // getFieldSubThoroughfare
    public String getFieldSubThoroughfare() {
        return mData.getAsString(FIELD_SUB_THOROUGHFARE);
    }

    // setFieldPremises
    public void setFieldPremises(String entry) {
        mData.put(FIELD_PREMISES, entry);
    }

    // getFieldPremises
    public String getFieldPremises() {
        return mData.getAsString(FIELD_PREMISES);
    }

    // setFieldPostalCode
    public void setFieldPostalCode(String entry) {
        mData.put(FIELD_POSTAL_CODE, entry);
    }

    // getFieldPostalCode
    public String getFieldPostalCode() {
        return mData.getAsString(FIELD_POSTAL_CODE);
    }

    // setFieldCountryCode
    public void setFieldCountryCode(String entry) {
        mData.put(FIELD_COUNTRY_CODE, entry);
    }

    // getFieldCountryCode
    public String getFieldCountryCode() {
        return mData.getAsString(FIELD_COUNTRY_CODE);
    }

    // setFieldCountryName
    public void setFieldCountryName(String entry) {
        mData.put(FIELD_COUNTRY_NAME, entry);
    }

    // getFieldCountryName
    public String getFieldCountryName() {
        return mData.getAsString(FIELD_COUNTRY_NAME);
    }

    // setFieldAddress1
    public void setFieldAddress1(String entry) {
        mData.put(FIELD_ADDRESS1, entry);
    }

    // getFieldAddress1
    public String getFieldAddress1() {
        return mData.getAsString(FIELD_ADDRESS1);
    }

    // setFieldAddress2
    public void setFieldAddress2(String entry) {
        mData.put(FIELD_ADDRESS2, entry);
    }

    // getFieldAddress2
    public String getFieldAddress2() {
        return mData.getAsString(FIELD_ADDRESS2);
    }

    // setFieldAddress3
    public void setFieldAddress3(String entry) {
        mData.put(FIELD_ADDRESS3, entry);
    }

    // getFieldAddress3
    public String getFieldAddress3() {
        return mData.getAsString(FIELD_ADDRESS3);
    }

    // setFieldAddress4
    public void setFieldAddress4(String entry) {
        mData.put(FIELD_ADDRESS4, entry);
    }

    // getFieldAddress4
    public String getFieldAddress4() {
        return mData.getAsString(FIELD_ADDRESS4);
    }

    // setFieldAddress5P
    public void setFieldAddress5P(String entry) {
        mData.put(FIELD_ADDRESS5P, entry);
    }

    // getFieldAddress5P
    public String getFieldAddress5P() {
        return mData.getAsString(FIELD_ADDRESS5P);
    }

    // setFieldContactInfo
    public void setFieldContactInfo(String entry) {
        mData.put(FIELD_CONTACT_INFO, entry);
    }

    // getFieldContactInfo
    public String getFieldContactInfo() {
        return mData.getAsString(FIELD_CONTACT_INFO);
    }

    // setFieldOrder
    public void setFieldOrder(int entry) {
        mData.put(FIELD_ORDER, entry);
    }

    // getFieldOrder
    public int getFieldOrder() {
        // Unboxes like getID and relies on the SORT_ORDER key being present, which the constructor
        // guarantees.
        return mData.getAsInteger(FIELD_ORDER);
    }

    // open() by ID
    public boolean open(int ID, SQLiteDatabase db) {
        // Loads the row with the given primary key into this record; returns true only when a row
        // was found and copied, otherwise the record is left unchanged and false is returned.
        Cursor curData = null;
        try {
            // The ID is bound as a "?" argument, converted to a string, rather than joined into
            // the SQL text.
            String sSQL = "SELECT " + getAllFields() + " FROM " + TABLE_NAME + "  WHERE " + FIELD_ID + "=?";
            curData = db.rawQuery(sSQL, new String[]{"" + ID});
            if (curData != null && curData.getCount() > 0) {
                if (curData.moveToFirst()) {
                    setData(curData);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (curData != null)
                    curData.close();
            } catch (Exception e1) {
                return false;
            }
        }
    }

    // open() by Title
    public boolean open(String title, SQLiteDatabase db) {
        Cursor curData = null;
        try {
            // Matches titles case-insensitively by upper-casing both sides, so "home" finds
            // "Home"; when several rows share a title, the first row returned is loaded.
            String sSQL = "SELECT " + getAllFields() + " FROM " + TABLE_NAME + "  WHERE UPPER(" + FIELD_PLACE_TITLE + ")=UPPER(?) ";
            curData = db.rawQuery(sSQL, new String[]{title});
            if (curData != null && curData.getCount() > 0) {
                if (curData.moveToFirst()) {
                    setData(curData);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (curData != null)
                    curData.close();
            } catch (Exception e1) {
                return false;
            }
        }
    }

    // save()
    public void save(SQLiteDatabase db) {
        // A positive ID means the row already exists and is updated in place; the constructor's 0
        // means a new row.
        if (getID() > 0) {
            db.update(TABLE_NAME, mData, FIELD_ID + "=?", new String[]{"" + getID()});
            // After an update the linked contact group is renamed if the title changed.
            saveOrUpdateContactGroup(db, getID(), getFieldPlaceTitle());
        } else {
            // New rows are put after every existing row of the same type: with SORT_ORDER values
            // 1, 2 and 5 for type "M", a new "M" place gets 6.
            mData.put(FIELD_ORDER, maxOrder(db, mData.getAsString(FIELD_PLACE_TYPE)));
            // The ID key is removed so AUTOINCREMENT assigns it; inserting the default 0 would
            // store a row with ID 0. The new ID is then put back into the map and passed to the
            // contact group.
            mData.remove(FIELD_ID);
            long id = db.insert(TABLE_NAME, FIELD_ID, mData);
            setID((int) id);
            saveOrUpdateContactGroup(db, (int) id, getFieldPlaceTitle());
        }
    }

    /**
     * Keeps one contact_groups row per place, found through its MYPLACE_ID column; errors are
     * printed and swallowed, so a failure here never undoes the place row already written by save.
     */
    public void saveOrUpdateContactGroup(SQLiteDatabase db, int id, String title) {
        Cursor cur = null;
        try {
            // Only the first group linked to this place ID is considered.
            String sSQL = "SELECT ID,GRP_NAME FROM contact_groups WHERE MYPLACE_ID=?";
            cur = db.rawQuery(sSQL, new String[]{"" + id});
            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                // Renames the existing group only when the name differs other than by letter case,
                // so a title change from "home" to "Home" writes nothing.
                if (!title.equalsIgnoreCase(cur.getString(cur.getColumnIndex("GRP_NAME")))) {
                    // ContactGroups is built with the static ActivityEx.appContext, since this
                    // method receives no Context of its own.
                    ContactGroups groups = new ContactGroups(ActivityEx.appContext, db);
                    groups.open(cur.getInt(cur.getColumnIndex("ID")));
                    groups.record.GRP_NAME = title;
                    groups.save();
                }
            } else {
                // No linked group exists yet, so a new one is created with this place's ID and
                // title, an order from groups.lastOrder(0), an empty password, PID 0 and READONLY
                // set to "T".
                ContactGroups groups = new ContactGroups(ActivityEx.appContext, db);
                groups.record.MYPLACE_ID = id;
                groups.record.GRP_NAME = title;
                groups.record.GRP_ORDER = groups.lastOrder(0);
                groups.record.GRP_PASSWORD = "";
                groups.record.PID = 0;
                groups.record.READONLY = "T";
                groups.save();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cur != null)
                    cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes this place with or without asking the user first; runOnOk runs only after a delete
     * that returned true, and the return value says whether a dialog was shown or the delete
     * succeeded.
     */
    public boolean delete(final SQLiteDatabase db, final Context context, boolean confirm, final Runnable runOnOk) {
        try {
            // With confirmation the method returns true as soon as the dialog is shown; the row is
            // removed later, on the positive button, and a negative answer does nothing.
            if (confirm) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.label_confirm);
                builder.setMessage(Lang.getString(context, R.string.label_confirm_delete));
                builder.setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (delete(db, context) && runOnOk != null)
                            runOnOk.run();
                    }
                });
                builder.setNegativeButton(R.string.action_no_no, null);
                builder.show();
                return true;
            } else if (delete(db, context)) {
                if (runOnOk != null)
                    runOnOk.run();
                return true;
            }
        } catch (Exception e) {
            // Any exception while building the dialog or deleting is logged and reported as false.
            Log.e("delete", e.toString());
        }
        return false;
    }

    // delete()
    public boolean delete(SQLiteDatabase db, Context context) {
        // Requires a stored row: an ID of 0 or less returns false with nothing removed, and an
        // exception from the row delete also returns false before any related cleanup runs.
        try {
            if (getID() > 0)
                db.delete(TABLE_NAME, FIELD_ID + "=?", new String[]{"" + getID()});
            else
                return false;
        } catch (Exception e) {
            return false;
        }
        try {
            // History entries for this place are removed next; a failure here is ignored so the
            // contact-group cleanup below still runs.
            Table_History.removeMyPlaces(context, getID());
        } catch (Exception e) {

        }
        try {
            // getContactGroupID gives 0 when no group is linked; the group and then its members
            // are deleted by that ID, and failures are ignored.
            int contactGroupID = getContactGroupID(db, getID());
            new ContactGroups(context, db).delete(contactGroupID);
            new ContactGroupMembers(context, db).deleteAll(contactGroupID);
        } catch (Exception e) {

        }
        // Reaching here means the row delete did not throw; failures in the cleanup steps do not
        // change this result.
        return true;

    }

    // CREATE TABLE statement
    public static String getCreateTable() {
        // Builds the full current schema for a new database; ID is an AUTOINCREMENT key, which is
        // why save removes the ID key before inserting.
        String sSQL = "";
        sSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                FIELD_PLACE_TYPE + " VARCHAR(1)," +
                FIELD_PLACE_TITLE + " VARCHAR(100)," +
                FIELD_CONTACT_INFO + " VARCHAR(100)," +
                FIELD_PLACE_LAT + " DOUBLE," +
                FIELD_PLACE_LON + " DOUBLE," +
                FIELD_PLACE_ALT + " DOUBLE," +
                FIELD_FEATURE_NAME + " VARCHAR(100)," +
                FIELD_ADMIN_AREA + " VARCHAR(100)," +
                FIELD_SUB_ADMIN_AREA + " VARCHAR(100)," +
                FIELD_LOCALITY + " VARCHAR(100)," +
                FIELD_SUB_LOCALITY1 + " VARCHAR(100)," +
                FIELD_SUB_LOCALITY2 + " VARCHAR(100)," +
                FIELD_SUB_LOCALITY3 + " VARCHAR(100)," +
                FIELD_THOROUGHFARE + " VARCHAR(100)," +
                FIELD_SUB_THOROUGHFARE + " VARCHAR(100)," +
                FIELD_PREMISES + " VARCHAR(100)," +
                FIELD_POSTAL_CODE + " VARCHAR(100)," +
                FIELD_COUNTRY_CODE + " VARCHAR(100)," +
                FIELD_COUNTRY_NAME + " VARCHAR(100)," +
                FIELD_ADDRESS1 + " TEXT," +
                FIELD_ADDRESS2 + " TEXT," +
                FIELD_ADDRESS3 + " TEXT," +
                FIELD_ADDRESS4 + " TEXT," +
                FIELD_ADDRESS5P + " TEXT," +
                FIELD_ORDER + " INTEGER" +
                ")";
        return sSQL;
    }

    /**
     * Statements run against an older table to add SORT_ORDER, CONTACT_INFO and PLACE_TYPE; each
     * UPDATE comes after the ALTER that adds its column, so the order of the array must be kept.
     */
    public static String[] getUpgradeTable() {
        // Rows without an order get their own ID as SORT_ORDER, so a row with ID 7 and SORT_ORDER
        // 0 becomes 7 and old places keep insertion order; rows without a type become "M" places.
        return new String[] {
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_ORDER + " INTEGER",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_CONTACT_INFO + " VARCHAR(100)",
                "UPDATE " + TABLE_NAME + " SET " + FIELD_ORDER + "=" + FIELD_ID + "  WHERE " + FIELD_ORDER + " IS NULL OR " + FIELD_ORDER + "=0 ",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_PLACE_TYPE + " VARCHAR(1)",
                "UPDATE " + TABLE_NAME + " SET " + FIELD_PLACE_TYPE + "='" + PLACE_TYPE_MYPLACE + "'  WHERE " + FIELD_PLACE_TYPE + " IS NULL OR "+FIELD_PLACE_TYPE+"='' ",
        };
    }

    /**
     * No further update statements are defined; the array is empty.
     */
    public static String[] getUpdates() {
        return new String[] {
        };
    }

    /**
     * Shared column list for every SELECT that feeds setData, and also the source of the search
     * expression in getSearch; it starts with a space and separates names with commas, some of
     * them followed by a space.
     */
    public static String getAllFields() {
        String sql = " " + FIELD_ID + "," +
                FIELD_PLACE_TYPE + ", " +
                FIELD_PLACE_TITLE + "," +
                FIELD_PLACE_LAT + "," +
                FIELD_PLACE_LON + "," +
                FIELD_PLACE_ALT + "," +
                FIELD_FEATURE_NAME + "," +
                FIELD_ADMIN_AREA + "," +
                FIELD_SUB_ADMIN_AREA + "," +
                FIELD_LOCALITY + "," +
                FIELD_SUB_LOCALITY1 + "," +
                FIELD_SUB_LOCALITY2 + "," +
                FIELD_SUB_LOCALITY3 + ", " +
                FIELD_THOROUGHFARE + "," +
                FIELD_SUB_THOROUGHFARE + "," +
                FIELD_PREMISES + "," +
                FIELD_POSTAL_CODE + "," +
                FIELD_COUNTRY_CODE + "," +
                FIELD_COUNTRY_NAME + "," +
                FIELD_ADDRESS1 + "," +
                FIELD_ADDRESS2 + "," +
                FIELD_ADDRESS3 + "," +
                FIELD_ADDRESS4 + "," +
                FIELD_ADDRESS5P + "," +
                FIELD_ORDER + ", " +
                FIELD_CONTACT_INFO + " ";

        return sql;
    }

    /**
     * Returns the next SORT_ORDER for a place type: the highest current value plus one, or 1 when
     * the type has no rows or the query fails.
     */
    public static int maxOrder(SQLiteDatabase db, String placeType) {
        Cursor cur = null;
        try {
            // Sorting by SORT_ORDER descending with LIMIT 1 reads only the largest value instead
            // of loading every row.
            cur = db.rawQuery("SELECT " + FIELD_ORDER + " FROM " + TABLE_NAME + "  WHERE " + FIELD_PLACE_TYPE + "=?  ORDER BY " + FIELD_ORDER + " DESC LIMIT 1", new String[]{placeType});
            if (cur != null && cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    return (cur.getInt(0) + 1);
                }
            }
        } catch (Exception e) {
            return 1;
        } finally {
            try {
                if (cur != null)
                    cur.close();
            } catch (Exception e) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Returns the IDs of one place type as a comma-separated string in list order, for example
     * "3,7,12", or "" when there are none or the query fails.
     */
    public static String getAllIds(SQLiteDatabase db, String placeType) {
        try {
            Cursor cur = null;
            try {
                cur = db.rawQuery("SELECT " + FIELD_ID + " FROM " + TABLE_NAME + "  WHERE " + FIELD_PLACE_TYPE + "=?  ORDER BY " + FIELD_ORDER + " ASC," + FIELD_PLACE_TITLE + " ASC", new String[]{placeType});
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        StringBuilder sb = new StringBuilder();
                        // moveToNext from the starting position -1 visits every row; a comma is
                        // added only before the second and later IDs, so there is no trailing
                        // comma.
                        while (cur.moveToNext()) {
                            if (sb.length() > 0)
                                sb.append(",");
                            sb.append(cur.getString(0));
                        }
                        return sb.toString();
                    }
                }
            } catch (Exception e) {
                return "";
            } finally {
                try {
                    if (cur != null)
                        cur.close();
                } catch (Exception e) {
                    return "";
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * The where text must already begin with WHERE when given, because the type test is appended
     * with AND: "WHERE LOCALITY='X'" becomes "WHERE LOCALITY='X' AND PLACE_TYPE=? ", and an empty
     * where becomes " WHERE PLACE_TYPE=? ". Returns null, not an empty list, when nothing matches
     * or the query fails.
     */
    public static List<Table_MyPlaces> getWithCondition(SQLiteDatabase db, String placeType, String where) {
        where = (TextUtils.isEmpty(where) ? " WHERE " : where + " AND ") + FIELD_PLACE_TYPE + "=? ";
        Cursor cur = null;
        try {
            // Only the place type is bound as an argument; the where text is joined into the SQL
            // as given.
            cur = db.rawQuery("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " " + where + " ORDER BY " + FIELD_ORDER + " ASC," + FIELD_PLACE_TITLE + " ASC", new String[]{placeType});
            if (cur != null) {
                if (cur.getCount() > 0) {
                    List<Table_MyPlaces> arr = new ArrayList<>();
                    while (cur.moveToNext()) {
                        Table_MyPlaces places = new Table_MyPlaces();
                        places.setData(cur);
                        arr.add(places);
                    }
                    return arr;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (cur != null)
                    cur.close();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * All rows of every type, since an empty type makes getList skip its WHERE clause.
     */
    public static ArrayList<Table_MyPlaces> getAllMyPlaces(SQLiteDatabase db) {
        return getList(db, "");
    }

    public static ArrayList<Table_MyPlaces> getMyPlaces(SQLiteDatabase db) {
        return getList(db, PLACE_TYPE_MYPLACE);
    }

    public static ArrayList<Table_MyPlaces> getWaypoints(SQLiteDatabase db) {
        return getList(db, PLACE_TYPE_WAYPOINT);
    }

    /**
     * Loads records ordered by SORT_ORDER and then title; an empty or null placeType returns every
     * type, and the result is null rather than empty when no rows match, so callers must test for
     * null.
     */
    public static ArrayList<Table_MyPlaces> getList(SQLiteDatabase db, String placeType) {
        String sql = "";
        sql = (TextUtils.isEmpty(placeType) ? "" : " WHERE " + FIELD_PLACE_TYPE + "=? ");
        // args must be null when the SQL has no "?" placeholder, otherwise the bind count would
        // not match.
        String[] args = TextUtils.isEmpty(placeType) ? null : new String[]{placeType};
        Cursor cur = null;
        try {
            cur = db.rawQuery("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " " + sql + " ORDER BY " + FIELD_ORDER + " ASC," + FIELD_PLACE_TITLE + " ASC", args);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    ArrayList<Table_MyPlaces> arr = new ArrayList<>();
                    while (cur.moveToNext()) {
                        Table_MyPlaces places = new Table_MyPlaces();
                        places.setData(cur);
                        arr.add(places);
                    }
                    return arr;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (cur != null)
                    cur.close();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Search over the whole table with no extra condition.
     */
    public static List<Table_MyPlaces> getSearch(SQLiteDatabase db, String filter, int searchMode) {
        return getSearch(db, "", filter, searchMode);
    }

    /**
     * Builds a search query with QueryMaker over this table, grouped by ID so each place appears
     * once and ordered by SORT_ORDER; returns null when nothing matches or an error occurs.
     */
    public static List<Table_MyPlaces> getSearch(SQLiteDatabase db, String where, String filter, int searchMode) {
        Cursor cur = null;
        try {
            String sql = getAllFields();
            QueryMaker qm = new QueryMaker(null, db);
            // filterFields gets one text expression joining every column: each comma in the list
            // becomes ",'')||' '||IFNULL(", so " ID, PLACE_TYPE" turns into "(IFNULL( ID,'')||'
            // '||IFNULL( PLACE_TYPE,''))", and a NULL column adds an empty string instead of
            // making the whole text NULL.
            qm.select(sql).from(Table_MyPlaces.TABLE_NAME).join("").filter(filter).where(where).groupBy(FIELD_ID).orderBy(FIELD_ORDER,"ASC").filterFields("(IFNULL("+sql.replace(",", ",'')||' '||IFNULL(") + ",''))");
            // searchMode is passed straight to generateSearchSQL, and the query has no separate
            // bind arguments.
            cur = db.rawQuery(qm.generateSearchSQL(searchMode), null);
            if(cur != null) {
                if(cur.getCount() >0) {
                    List<Table_MyPlaces> places = new ArrayList<>();
                    while(cur.moveToNext()) {
                        Table_MyPlaces place = new Table_MyPlaces();
                        place.setData(cur);
                        places.add(place);
                    }
                    return places;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if(cur != null)
                try {
                    cur.close();
                } catch (Exception e) {
                    return null;
                }
        }
        return null;
    }

    /**
     * Returns the stored place closest to the given coordinates using
     * LocationService.distanceBetween over the list from getAllMyPlaces, or null when there are no
     * places or an error occurs.
     */
    public static Table_MyPlaces getNearestMyPlace(SQLiteDatabase db, double lat, double lon) {
        try {
            List<Table_MyPlaces> mPlaces = getAllMyPlaces(db);
            if(mPlaces == null)
                return null;
            // -1 marks that no candidate has been taken yet, so the first place is always
            // accepted.
            int minDistanceIndex = -1;
            float minDistance = -1;
            for (int i=0;i<mPlaces.size();i++) {
                float distance = LocationService.distanceBetween(lat, lon,
                        mPlaces.get(i).getFieldPlaceLat(), mPlaces.get(i).getFieldPlaceLon());
                // && binds tighter than ||, so the test reads "no candidate yet, or closer and not
                // negative": with distances 120, 80 and 95 the index ends at 1. The index is set
                // before minDistance is updated below, so both tests compare against the same
                // earlier minimum.
                if(minDistance == -1 || minDistance > distance && distance >= 0) {
                    minDistanceIndex = i;
                }
                if(minDistance == -1 || minDistance > distance && distance >= 0) {
                    minDistance = distance;
                }
            }
            if(minDistanceIndex == -1)
                return null;
            return mPlaces.get(minDistanceIndex);

        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Returns the ID of the contact group linked to a place through MYPLACE_ID, or 0 when none
     * exists or the query fails.
     */
    public static int getContactGroupID(SQLiteDatabase db, int id) {
        Cursor cur = null;
        try {
            String sSQL = "SELECT ID FROM contact_groups WHERE MYPLACE_ID=?";
            cur = db.rawQuery(sSQL, new String[]{"" + id});
            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                return cur.getInt(cur.getColumnIndex("ID"));
            }
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                if (cur != null)
                    cur.close();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public static ArrayList<ContentValues> openEvents(Context context, SQLiteDatabase db, int assetId) {
        // assetId is an int, so it is joined into the SQL text directly rather than bound.
        String sSQL = "SELECT ID FROM todo_list WHERE TASK_TYPE='PLAC' AND ASSET_ID=" + assetId;
        Cursor cur = null;
        try {
            cur = db.rawQuery(sSQL, null);
            if(cur != null) {
                if(cur.getCount() > 0) {
                    ArrayList<ContentValues> arr = new ArrayList<>();
                    ToDo todo;
                    while (cur.moveToNext()) {
                        todo = new ToDo(context, db);
                        todo.openToDo(cur.getInt(cur.getColumnIndex("ID")));
                        arr.add(todo.record());
                    }
                    return arr;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cur != null)
                try {
                    cur.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
        }
        return null;
    }
}
