/*
 * Loads the saved scribbles into a fast-scroll list and returns the one the user picks. onCreate
 * builds the adapter over alScribble before any rows exist, fills the list once from the Scribbles
 * query, then notifies the adapter and picks which of the list or the empty message to show. A row
 * tap and the add menu item both go through select, which sets the result and closes the screen.
 * Home and cancel go to onBackPressed instead.
 */
package main.java.com.selvavia._new_ui.module_scribbles;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;

/**
 * Picks the scribble that imported text goes into. A tap returns RESULT_OK with that scribble's
 * "ID"; "add" returns RESULT_OK with "ID" 0 for a new scribble. Back or cancel returns nothing, so
 * the caller drops the import.
 */
public class Activity_Scribble_Selection extends ActivityEx {

    private TextView tvNoResult;
    private FastScrollRecyclerView rvScribble;
    private RecyclerListAdapter<ContentValues> raScribble;
    /**
     * Shared by the adapter and the click handler through row positions; it is filled once in
     * onCreate, and final so the adapter keeps this same list.
     */
    private final ArrayList<ContentValues> alScribble = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__fragment_scribbles);
        setTitle(R.string.label_select_scribble);
        try {
            // A missing action bar throws here. The catch keeps setup going, just without the up
            // arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            tvNoResult = findViewById(R.id.tvNoResult);
            rvScribble = findViewById(R.id.rvScribble);

            raScribble = new RecyclerListAdapter<>(context, rvScribble, R.layout.__lv_scribble, alScribble, null, new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                    try {
                        View itemView = holder.mItemView;
                        ContentValues row = alScribble.get(position);
                        String title = row.getAsString("TITLE");
                        // A null MEMO becomes "" so the length check and substring below cannot
                        // fail.
                        String memo = row.getAsString("MEMO") == null ? "" : row.getAsString("MEMO");
                        // Only the first 300 characters are kept, so a 1000-character memo shows
                        // characters 0 to 299. The view shows three lines at most anyway.
                        memo = memo.length() > 300 ? memo.substring(0, 300) : memo;
                        // A null or empty title adds no red prefix and no colon.
                        String head = (title == null || title.equals("")) ? "" : "<font color='#ff2244'>" + Html.escapeHtml(title) + "</font>: ";

                        ((TextView) itemView.findViewById(R.id.tvId)).setText(row.getAsString("ID"));
                        TextView tvMemo = itemView.findViewById(R.id.tvMemo);
                        // The memo is escaped so its own markup shows as plain text. Newlines
                        // become <br> because Html.fromHtml would merge raw line breaks.
                        tvMemo.setText(Html.fromHtml(head + Html.escapeHtml(memo).replace("\n", "<br>")));
                        tvMemo.setMaxLines(3);
                        ((TextView) itemView.findViewById(R.id.tvCDateTime)).setText(DateUtils.timeFormat(DateUtils.getDateTime(row.getAsString("TIME"))));
                        ((TextView) itemView.findViewById(R.id.tvMDateTime)).setText("");
                        ((TextView) itemView.findViewById(R.id.tvADateTime)).setText("");
                        // A null ATTACHS throws when unboxed. The catch logs it, and the rest of
                        // this row keeps whatever it held before.
                        itemView.findViewById(R.id.imgAttachments).setVisibility(row.getAsInteger("ATTACHS") > 0 ? View.VISIBLE : View.GONE);
                        // Reminder, more and share views are hidden because this list is only for
                        // picking.
                        itemView.findViewById(R.id.imgReminder1).setVisibility(View.GONE);
                        itemView.findViewById(R.id.imgReminder2).setVisibility(View.GONE);
                        itemView.findViewById(R.id.imgMore).setVisibility(View.GONE);
                        itemView.findViewById(R.id.tvShareInfo).setVisibility(View.GONE);
                    } catch (Exception e) { Log.e(".onItemView", e.toString()); }
                }

                @Override
                public void onClick(RecyclerListAdapter adapter, View view, int position) {
                    select(alScribble.get(position).getAsInteger("ID"));
                }

                // Returning false leaves long press, swipe and drag unused.
                @Override public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) { return false; }
                @Override public boolean onItemDismiss(RecyclerListAdapter adapter, int position) { return false; }
                @Override public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) { return false; }
            });

            // Plain scribbles only, newest edit first; sheets keep their text in their own table.
            Scribbles scribbles = new Scribbles(context, Db, "S");
            // Rows are added only when the query reports success. Otherwise the list stays empty
            // and the no-result text shows.
            if (scribbles.openAllEx(" WHERE IFNULL(S.METADATA,'')<>'xxxxx-sheet-meta-key-xxxxx' "))
                alScribble.addAll(scribbles.recordList());
            // The adapter was built over the still-empty list, so it must be told about the rows.
            raScribble.notifyDataSetChanged();
            tvNoResult.setVisibility(alScribble.size() > 0 ? View.GONE : View.VISIBLE);
            rvScribble.setVisibility(alScribble.size() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    private void select(int id) {
        // The ID is added to the intent that started this screen. The caller gets back its own
        // extras plus the choice.
        getIntent().putExtra("ID", id);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_menu_add_close, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                select(0);
                return true;
            case android.R.id.home:
            case R.id.action_cancel:
                // No result is set on this path, so the caller receives the default
                // RESULT_CANCELED.
                onBackPressed();
                return true;
        }
        // Any other menu item is handled by the base class.
        return super.onOptionsItemSelected(item);
    }
}
