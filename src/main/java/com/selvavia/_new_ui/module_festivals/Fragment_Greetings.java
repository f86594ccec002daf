/*
 * Lists greetings from the local greetings table by name in a fast-scroll list, and opens the
 * shared festival/greeting options for a tapped row with type G. onCreateView builds the views and
 * adapter in initView, then refresh runs refreshData to query the table. Both the adapter and
 * refreshData work on the alItems list, which each reload clears, refills and announces with
 * notifyDataSetChanged. The search text is taken from the fragment arguments, and a started
 * activity returning result code 16 makes the list reload.
 */
package main.java.com.selvavia._new_ui.module_festivals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvavia.speech.synthesis.DB.QueryMaker;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Fragment_Greetings extends FragmentEx {

    TextView tvNoResult;
    FastScrollRecyclerView rvItems;

    private String searchString = "";

    ArrayList<ContentValues> alItems;
    RecyclerListAdapter<ContentValues> raItems;

    public static Fragment_Greetings newInstance() {
        return newInstance(null);
    }

    public static Fragment_Greetings newInstance(Bundle arg) {
        Fragment_Greetings f = new Fragment_Greetings();
        // A caller's bundle is reused with FRAGMENT_ID and FRAGMENT_TITLE overwritten; without one
        // a new bundle is made.
        if(arg == null) arg = new Bundle();
        arg.putInt("FRAGMENT_ID", 195);
        arg.putInt("FRAGMENT_TITLE", R.string.greetings);
        f.setArguments(arg);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.__fragment_festivals_greetings, container, false);

        // Order matters: refreshData needs alItems and raItems from initView, and without them it
        // only reaches its catch and the list stays empty.
        initView();
        refresh();

        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle arg) {
        super.refresh(arg);
        refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code returning result 16 reloads; other results leave the list as it is.
        if (resultCode == 16)
            refreshData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initView() {

        try {

            getArgumentBoolean("pickLog", false);

            tvNoResult = mRootView.findViewById(R.id.tvNoResult);
            rvItems = mRootView.findViewById(R.id.rvItems);

            // The adapter keeps this exact list, so reloads mutate it rather than assign a new
            // one.
            alItems = new ArrayList<>();

            raItems = new RecyclerListAdapter<>(
                    context, rvItems, R.layout.__lv_list_with_delete, alItems, null,
                    new RecyclerListAdapter.Binder() {
                        @Override
                        public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                            try {
                                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                                ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);

                                // Rows show only the name on a single line, unlike the two-line
                                // festival rows.
                                tvName.setText(alItems.get(position).getAsString("name"));

                                // The remove button is hidden but keeps its layout space, so rows
                                // line up the same as in the festival list.
                                btnRemove.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                Log.d(".onBindView", e.toString());
                            }
                        }

                        @Override
                        public void onClick(RecyclerListAdapter<?> adapter, View v, int position) {
                            try {
                                // Passes the sid, the name, the type letter G and an empty string
                                // in the place where festivals pass their start date.
                                Activity_FestivalsGreetings.showFestGreetOptions(context, alItems.get(position).getAsInteger("sid"), alItems.get(position).getAsString("name"), "G", "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter<?> adapter, View v, int position) {
                            // False here and in the two methods below means long press, move and
                            // dismiss are not handled.
                            return false;
                        }

                        @Override
                        public boolean onItemMove(RecyclerListAdapter<?> adapter, int fromPosition, int toPosition) {
                            return false;
                        }

                        @Override
                        public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
                            return false;
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshDataEmpty() {
        // Blanks the stored search text, so the following reload lists every greeting with sid
        // above zero.
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    private void refreshData() {
        try {

            // Re-read on every reload from the arguments, empty when absent.
            searchString = getArgumentString("searchString", "");
            alItems.clear();

            QueryMaker q = new QueryMaker(context, Db);
            // Only sid above zero, one row per sid, sorted by name. The filterFields replace
            // yields (IFNULL(sid,'')||' '||IFNULL(name,'')||' '||IFNULL(description,'')), so a
            // search can match the description even though rows do not display it.
            q.select( "sid,name,description")
                    .from("greetings")
                    .filter( searchString )
                    .where(  " WHERE sid>0 " )
                    .groupBy("sid")
                    .orderBy("name", "ASC")
                    .filterFields( "(IFNULL(" + "sid,name,description".replace(",", ",'')||' '||IFNULL(") +  ",''))" );

            // The SQL form follows the shared search mode in Activity_Base.publicSearchMode.
            Cursor cursor = Db.rawQuery(q.generateSearchSQL(Activity_Base.publicSearchMode), null);

            try {
                // With no rows the list stays empty; the cursor is closed in the finally block,
                // with close errors ignored.
                if (cursor != null && cursor.getCount() > 0)
                    alItems.addAll(Http.cursorToContentValuesList(cursor));
            }finally {
                try { if (cursor!=null) cursor.close(); } catch (Exception ingnored) {}
            }

            raItems.notifyDataSetChanged();
            // The no-result text shows only when the list is empty, and the list shows only when
            // it has rows.
            tvNoResult.setVisibility(alItems.size() > 0 ? View.GONE : View.VISIBLE);
            rvItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
