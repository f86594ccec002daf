/*
 * Queries the temporary contact tables through a QueryMaker that the constructor sets up, joining
 * tmp_contacts with tmp_contact_numbers and always restricting rows by contact type and an account
 * clause. The filter, filterExact and filterContains methods each rebuild the WHERE clause and
 * return this, so they are chained before openSearch. openAll and openByCid clear the free-text
 * filter themselves. openSearchWithSuggestions runs the search, merges in rows for an alternative
 * word found in Table_Alternatives, and calls the callback once whether the result is full, empty
 * or an exception, leaving sError to tell them apart.
 */
package main.java.com.selvavia._new_ui.custom_classes.module_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.DB.QueryMaker;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;
import main.java.com.selvavia._new_ui.database.Table_Alternatives;

public class Contacts extends Table {
    public static final String WHATSAPP_ID = "com.whatsapp",
    WHATSAPP_CONV_ID = "com.whatsapp.Conversation";

    public int LAST_SORT = 0;

    public String sType = "C";
    /**
     * SQL fragment appended after the type test in every WHERE clause; the constructor replaces
     * this default with an account clause or an empty string.
     */
    public String sAccountCondition = WHATSAPP_ID;
    /**
     * Kept so openSearchWithSuggestions can build a second Contacts with the same account choice.
     */
    public String sContactTypeEx = WHATSAPP_ID;
    protected QueryMaker queryMaker;

    public Contacts(Context context, SQLiteDatabase db, String sType, String sContactType, boolean isRelatedOnly) {
        super(context, db, "tmp_contacts", "ID");

        queryMaker = new QueryMaker(context, db);

        this.sType = sType;
        // Example: sType "C" with "com.whatsapp" gives " AND N.ACCOUNT_TYPE='com.whatsapp'"; any
        // sType other than "C" gives "", so those rows are not filtered by account.
        this.sContactTypeEx = sContactType;
        // Restricts the account type to WhatsApp or to everything else
        this.sAccountCondition = sType.equals("C") ? " AND N.ACCOUNT_TYPE" + (sContactType.equals(WHATSAPP_ID) ? "=" : "<>") + "'" + WHATSAPP_ID + "'" : "";

        queryMaker = new QueryMaker(context, Db);

        // One row per contact: rows start from tmp_contacts, are grouped by C.ID, and ID is the
        // contact's own ID.
        if (isRelatedOnly) {
            queryMaker.select("C.ID,C.CONTACT_ID,C.LOOKUP_KEY,C.DISPLAY_NAME,N.NUMBER,N.TYPE,N.PHOTO_URI,N.PHOTO_THUMBNAIL_URI,N.ACCOUNT_TYPE,N.ACCOUNT_NAME ")
                            .from("tmp_contacts C ")
                            .join("LEFT JOIN tmp_contact_numbers N ON N.CONTACT_ID=C.CONTACT_ID ")
                            .where(" WHERE C.TYPE='" + this.sType + "' " + this.sAccountCondition)
                            .orderBy("DISPLAY_NAME", "ASC")
                            .groupBy("C.ID")
                            .filterFields("(C.DISPLAY_NAME||' '||N.NUMBER||' '||N.TYPE||' '||N.ACCOUNT_TYPE||' '||N.ACCOUNT_NAME)");
        } else {
            // One row per distinct number: rows start from tmp_contact_numbers, are grouped by
            // N.NUMBER, ID comes from N.ID, CID is selected, and the order field lists
            // DISPLAY_NAME ASC and then ID.
            queryMaker.select("N.ID,C.CONTACT_ID,C.LOOKUP_KEY,C.DISPLAY_NAME,N.NUMBER,N.CID,N.TYPE,N.PHOTO_URI,N.PHOTO_THUMBNAIL_URI,N.ACCOUNT_TYPE,N.ACCOUNT_NAME ")
                            .from("tmp_contact_numbers N ")
                            .join("LEFT JOIN tmp_contacts C ON N.CONTACT_ID=C.CONTACT_ID ")
                            .where(" WHERE C.TYPE='" + this.sType + "' " + this.sAccountCondition)
                            .orderBy("DISPLAY_NAME ASC,ID", "ASC")
                            .groupBy("N.NUMBER")
                            .filterFields("(C.DISPLAY_NAME||' '||N.NUMBER||' '||N.TYPE||' '||N.ACCOUNT_TYPE||' '||N.ACCOUNT_NAME)");
        }

    }

    /**
     * Resets both the free-text filter and the WHERE clause, so a condition left by filterExact or
     * filterContains is dropped.
     */
    public boolean openAll() {
        return openAll(queryMaker.filter("").where(" WHERE C.TYPE='" + this.sType + "' " + this.sAccountCondition).generateSearchSQL(0));
    }

    /**
     * Resets WHERE to the base clause, so this replaces an exact or contains condition instead of
     * adding to it.
     */
    public Contacts filter(String filter) {
        queryMaker.filter(filter).where(" WHERE C.TYPE='" + this.sType + "' " + this.sAccountCondition);
        return this;
    }

    /**
     * Lowercases and doubles single quotes so the name stays a valid SQL literal, e.g. "O'Neil"
     * becomes 'o''neil'; the display name must match whole, ignoring case.
     */
    public Contacts filterExact(String filter) {
        queryMaker.filter("").where(" WHERE C.TYPE='" + this.sType + "' " + this.sAccountCondition + " AND LOWER(C.DISPLAY_NAME)='" + filter.toLowerCase().replace("'", "''") + "' ");
        return this;
    }

    /**
     * The clause QueryMaker.getFilterString builds for C.DISPLAY_NAME is appended after the
     * account clause, and the free-text filter is cleared.
     */
    public Contacts filterContains(String filter) {
        String filterWhere = QueryMaker.getFilterString("C.DISPLAY_NAME", filter, 2, "AND", " ");
        queryMaker.filter("").where(" WHERE C.TYPE='" + this.sType + "' " + this.sAccountCondition + filterWhere);
        return this;
    }

    public boolean openByCid(int cid) {
        return openAll(queryMaker.filter("").where(" WHERE C.TYPE='" + this.sType + "' " + this.sAccountCondition + " AND N.CID='" + cid + "'").generateSearchSQL(0));
    }

    /**
     * Runs with whatever filter and WHERE the last filter call left.
     */
    public boolean openSearch(int mode) {
        return openAll(queryMaker.generateSearchSQL(mode));
    }

    public void openSearchWithSuggestions(int mode, Runnable OnNext) {
        // Set just before each callback so the catch block does not run it a second time.
        boolean bCalled = false;
        try {
            clearError();

            openSearch(mode);

            // The filter word is first looked up with get and its target word used; failing that,
            // getFrom is tried and its source word used.
            Table_Alternatives oAlternative = Table_Alternatives.get(ActivityEx.Db, queryMaker.getfilter());
            String sSearchWord = oAlternative == null ? "" : oAlternative.getFieldWordTo();

            if (oAlternative == null) {
                oAlternative = Table_Alternatives.getFrom(ActivityEx.Db, queryMaker.getfilter());
                sSearchWord = oAlternative == null ? "" : oAlternative.getFieldWordFrom();
            }

            // Merge in contacts matching the alternative word that are not already listed
            if (!TextUtils.isEmpty(sSearchWord)) {
                // Always type "C" and one row per contact; only rows whose ID is not yet in this
                // list are appended.
                Contacts oTableTmp = new Contacts(mContext, Db, "C", sContactTypeEx, true);
                oTableTmp.filterExact(sSearchWord);

                oTableTmp.openSearch(mode);

                if (oTableTmp.recordList().size() > 0) {
                    for (ContentValues oValues : oTableTmp.recordList()) {
                        boolean bFound = false;
                        for (ContentValues oRow : recordList()) {
                            if (oRow.getAsInteger("ID").equals(oValues.getAsInteger("ID"))) {
                                bFound = true;
                                break;
                            }
                        }
                        if (!bFound) {
                            recordList().add(oValues);
                        }
                    }
                }

            }

            // Both branches call the callback: a non-empty list clears sError, an empty one keeps
            // an earlier error or sets "empty result".
            if (recordList().size() > 0) {
                sError = "";
                bCalled = true;
                OnNext.run();
            } else {
                sError = sError.equals("") ? "empty result" : sError;
                bCalled = true;
                OnNext.run();
            }

        } catch (Exception e) {
            sError = e.toString();
            Log.e("open", e.toString());
            if (!bCalled) {
                OnNext.run();
            }
        }
    }

    public String getOrderBy() {
        return queryMaker.getOrderBy();
    }

    public String getOrder() {
        return queryMaker.getOrder();
    }

    public Contacts orderBy(String field, String order) {
        queryMaker.orderBy(field, order);
        return this;
    }

    /**
     * An empty order keeps the current direction, e.g. "" with current "ASC" calls
     * orderBy("DISPLAY_NAME", "ASC"); the column is always DISPLAY_NAME.
     */
    public void updateSort(int sortType, String order) {
        order = order.equals("") ? getOrder() : order;

        String firstColumn = "DISPLAY_NAME";

        orderBy(firstColumn.equals("") ? getOrderBy() : firstColumn, order);
    }
}
