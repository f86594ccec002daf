/*
 * Backs list or spinner views with rows copied from Cursors into ContentValues. Each row view is
 * made by inflating a fixed layout and handing it to an AdapterCallbacks implementation to fill.
 * When bAddNull is set, notifyDataSetChanged keeps one trailing null record, which getView draws
 * as an invisible placeholder, and setFromCursor removes it before appending so it stays last. The
 * unchecked casts require T to be ContentValues.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class CustomAdapter<T> extends ArrayAdapter<T> {
    public boolean bAddNull = true;
    public ArrayList<T> records;
    Context context;
    int layoutResourceId;
    AdapterCallbacks mAdapterCallbacks;

    public interface AdapterCallbacks {
        public void onItemView(int position, View view);
    }

    public CustomAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList<T> records, AdapterCallbacks callbacks) {
        super(context, layoutResourceId, textViewResourceId, records);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.records = records;
        this.mAdapterCallbacks = callbacks;
        this.bAddNull=true;
    }

    public void setOnView(AdapterCallbacks callbacks){
        this.mAdapterCallbacks=callbacks;
    }

    /**
     * clear empties the records; otherwise a trailing null is removed so new rows don't land after
     * it. The cursor is rewound to -1 so every row is read from any starting position. For
     * example, 2 rows with addNull, clear and updateAdapter true give [blank, row1, row2, null].
     */
    public void setFromCursor(Cursor cursor, Boolean updateAdapter, Boolean addNull, Boolean clear){
        if(clear)
            records.clear();
        else if(bAddNull && records.size()>0 && records.get(records.size()-1)==null)
            records.remove(records.size()-1);
        if(addNull) {
            records.add((T)new ContentValues());
            int emptyRowPos = records.size() - 1;
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                ((ContentValues)records.get(emptyRowPos)).put(cursor.getColumnName(i),"");
            }
        }
        if(cursor.getCount()>0) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                setRow(cursor);
            }
        }
        if(updateAdapter)
            notifyDataSetChanged();
    }

    /**
     * Copies the cursor's current row into a new ContentValues appended at the end, reading every
     * column with getString.
     */
    public void setRow(Cursor row){
        records.add((T)new ContentValues());
        int NewRowPos=records.size()-1;
        for (int i = 0; i < row.getColumnCount(); i++) {
            ((ContentValues)records.get(NewRowPos)).put(row.getColumnName(i),row.getString(i));
        }
    }

    /**
     * Inflates a fresh view on each call and fills it through the callback posted with
     * runOnUiThread, so context must be an Activity. A null record under bAddNull gives an
     * invisible view that still takes up space.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View itemView = inflater.inflate(layoutResourceId, parent, false);
        if(bAddNull && records.get(position)==null) {
            itemView.setVisibility(View.INVISIBLE);
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mAdapterCallbacks.onItemView(position, itemView);
                }
            });
        }
        return itemView;
    }

    /**
     * Drop-down rows reuse getView, so the placeholder is invisible there too.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    /**
     * Appends every element of listFrom to listTo as the same object references, with no
     * deduplication.
     */
    public static void merge(ArrayList<ContentValues> listFrom, ArrayList<ContentValues> listTo){
        for (int i = 0; i < listFrom.size(); i++) {
            listTo.add(listFrom.get(i));
        }
    }

    public void mergeLists(ArrayList<T> listFrom, ArrayList<T> listTo){
        for (int i = 0; i < listFrom.size(); i++) {
            listTo.add(listFrom.get(i));
        }
    }

    /**
     * Adds the null placeholder only when the list is non-empty and not already ending in null, so
     * repeated calls add at most one and an empty list stays empty.
     */
    @Override
    public void notifyDataSetChanged(){
        if(bAddNull && records.size()>0) {
            if(records.get(records.size()-1) != null) {
                records.add(null);
            }
        }
        super.notifyDataSetChanged();
    }
}
