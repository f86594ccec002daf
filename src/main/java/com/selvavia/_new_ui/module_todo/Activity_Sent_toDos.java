/*
 * Shows task messages in two tabs, sent and received, each a fragment that lists records read from
 * the messaging_messages data in ActivityEx.Db. The pager adapter creates one fragment per tab. It
 * labels each tab with a row count taken from a direct query. Each fragment loads its records
 * through Messaging_Messages when its view is created, drops any record whose text does not parse
 * as a task, and binds each row to show the task, the peer and the times. On the sent tab each row
 * also shows a delivery status icon. Tapping a received row opens the task entry screen for that
 * record's source id.
 */
package main.java.com.selvavia._new_ui.module_todo;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Messaging_Messages;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

/**
 * Hosts a toolbar, a tab strip and a view pager, with the tabs wired to the pager so each tab
 * shows one fragment from SectionsPagerAdapter.
 */
public class Activity_Sent_toDos extends ActivityEx {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_sent_todos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter must be attached before setupWithViewPager, because the tab strip builds its
        // tabs from the adapter's page count and getPageTitle, which is when the per-tab counts
        // are queried.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ja_sent_to_dos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow and the cancel action both close the screen; search opens the quick search
        // window with an empty query.
        switch (id) {
            case android.R.id.home:
            case R.id.action_cancel:
                finish();
                return true;

            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(context, "");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Always two pages: position 0 is the sent list (SRC value TSEND) and position 1 is the
     * received list (TREC), matching the values used in refreshScreen and getCount.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The count is appended only when positive: with 3 TSEND rows the first tab reads
            // "SENT (3)", and with none it reads "SENT". Any position other than 0 or 1 gets a
            // null title, but getCount never yields one.
            int rec_count = PlaceholderFragment.getCount(position);
            switch (position) {
                case 0:
                    return "SENT" + (rec_count > 0 ? " (" + String.valueOf(rec_count) + ")" : "");
                case 1:
                    return "RECEIVED" + (rec_count > 0 ? " (" + String.valueOf(rec_count) + ")" : "");
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Static, so the framework can recreate it without an outer activity instance; all that drives
     * it is the page number kept in its arguments.
     */
    public static class PlaceholderFragment extends Fragment {
        View rootView;
        FastScrollRecyclerView rvItems;
        private static final String ARG_SECTION_NUMBER = "section_number";
        Context context;
        /**
         * 1 means the received tab; any other value is treated as the sent tab in both the query
         * type and the row layout.
         */
        int pageNumber = 0;
        RecyclerListAdapter<Messaging_Messages.Record> raItems;
        ArrayList<Messaging_Messages.Record> alItems;
        Messaging_Messages messagingMessages;

        /**
         * The page number goes into the arguments bundle rather than a field, so a fragment the
         * framework recreates still knows which tab it shows.
         */
        public static PlaceholderFragment newInstance(int pageNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, pageNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Both context and rootView are set here before refreshScreen runs; refreshScreen and
            // the binder need both, so calling refreshScreen earlier would fail.
            context = getActivity();
            pageNumber = getArguments().getInt(ARG_SECTION_NUMBER, 0);

            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.__activity_sent_todos_fragment, container, false);

            refreshScreen();

            return rootView;
        }

        /**
         * Builds the recycler adapter and the Messaging_Messages instance only on the first call,
         * while raItems is null. Every call then reloads the list for this page's type.
         */
        public void refreshScreen() {
            try {
                if (raItems == null) {
                    messagingMessages = new Messaging_Messages(context, ActivityEx.Db);

                    // Setup Recycler View
                    rvItems = (FastScrollRecyclerView) rootView.findViewById(R.id.rvItems);

                    alItems = new ArrayList<>();
                    raItems = new RecyclerListAdapter<>(context, rvItems, R.layout.__lv_sent_todo, alItems, null, mBinder);
                    raItems.mDividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.__divider_transparent_2dp));
                }

                // alItems is emptied and then refilled by merging in recordsList, which
                // openMesagesByType has just loaded for TREC or TSEND.
                alItems.clear();
                messagingMessages.openMesagesByType(pageNumber == 1 ? "TREC" : "TSEND");
                raItems.mergeLists(messagingMessages.recordsList, alItems);
                // Walks backward so each removal does not shift the items still to be checked.
                // With three items it checks index 2, then 1, then 0.
                for (int i = alItems.size() - 1; i >= 0; i--) {
                    if (ToDo.getFromString(alItems.get(i).MSG_TEXT) == null) {
                        alItems.remove(i);
                    }
                }
                raItems.notifyDataSetChanged();
            } catch (Exception ex) {
                Log.e("refreshScreen", ex.toString());
            }
        }

        /**
         * Shares alItems and pageNumber with the fragment; every position passed in is an index
         * into alItems.
         */
        private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
            @Override
            public void onBindView(final RecyclerListAdapter adapter, final RecyclerListAdapter.ItemViewHolder holder, final int position) {
                try {
                    TextView tvMemo = holder.mItemView.findViewById(R.id.tvMemo);
                    ImageView imgStatus = holder.mItemView.findViewById(R.id.imgStatus);
                    ImageView imgArrowTree = holder.mItemView.findViewById(R.id.imgArrowTree);

                    // refreshScreen leaves out records whose text does not parse as a task, so this
                    // removal is not reached from a refresh.
                    ContentValues taskCV = ToDo.getFromString(alItems.get(position).MSG_TEXT);
                    if (taskCV == null) {
                        alItems.remove(position);
                        return;
                    }

                    // On the received tab the peer name is shown in blue after "from", and on the
                    // sent tab after "to".
                    String peerHtml = "<small>" + (pageNumber == 1 ? "from" : "to") + "</small> <font color='#0000FF' >" + alItems.get(position).MNAME + "</font>";

                    // A message time on today's date shows the time only; any other day shows the
                    // date and the time.
                    Date dt = DateUtils.getDateTime(alItems.get(position).MSG_TIME);
                    if (DateUtils.sameDay(DateUtils.getDateTime(), dt)) {
                        peerHtml += " <small> on " + DateUtils.getLocalTime(dt) + "</small>";
                    } else {
                        peerHtml += " <small> on " + DateUtils.getLocalDateTime(dt) + "</small>";
                    }

                    String taskHtml = "<font color='#FF0000' >" + "<strong>" + taskCV.getAsString("TASK_NAME") + "</strong>" + "</font>";
                    dt = DateUtils.getDateTime(taskCV.getAsString("TASK_TIME"));
                    if (DateUtils.sameDay(DateUtils.getDateTime(), dt)) {
                        taskHtml += " <small> on " + DateUtils.getLocalTime(dt) + "</small>";
                    } else {
                        taskHtml += " <small> on " + DateUtils.getLocalDateTime(dt) + "</small>";
                    }
                    // A non-empty note follows a colon, with each newline turned into ". " so it
                    // stays on one line: "buy milk\ncall" becomes ": buy milk. call".
                    taskHtml += (taskCV.getAsString("TASK_NOTE").equals("") ? "" : ": " + taskCV.getAsString("TASK_NOTE").replace("\n", ". "));

                    // Rows for the same source record are grouped. The first row of a run shows
                    // the task and the peer; each following row with an equal SRC_ID shows only
                    // the peer, plus the tree arrow. This works only when equal SRC_IDs sit next
                    // to each other in alItems.
                    if (position > 0 && alItems.get(position - 1).SRC_ID == alItems.get(position).SRC_ID) {
                        tvMemo.setText(Html.fromHtml(peerHtml));
                        imgArrowTree.setVisibility(View.VISIBLE);
                    } else {
                        tvMemo.setText(Html.fromHtml(taskHtml + "<br />" + peerHtml));
                        imgArrowTree.setVisibility(View.GONE);
                    }

                    // Status icons appear only on the sent tab. F, U and any unlisted status code
                    // show the unsent icon, because image_id starts with that value.
                    if (pageNumber == 0) {
                        int image_id = R.drawable.receipt_unsent;
                        switch (alItems.get(position).MSG_STATUS.trim()) {
                            case "F":
                            case "U":
                                image_id = R.drawable.receipt_unsent;
                                break;
                            case "S":
                                image_id = R.drawable.receipt_sent;
                                break;
                            case "D":
                                image_id = R.drawable.receipt_received;
                                break;
                            case "R":
                                image_id = R.drawable.receipt_read;
                                break;
                        }
                        imgStatus.setVisibility(View.VISIBLE);
                        imgStatus.setImageResource(image_id);
                    } else {
                        imgStatus.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Log.e("onBindView", ex.toString());
                }
            }

            @Override
            public void onClick(RecyclerListAdapter adapter, View view, int position) {
                try {
                    // Only received rows open the entry screen, passing the record's SRC_ID as the
                    // "ID" extra with request code 1.
                    if (pageNumber == 1) {
                        Intent intent = new Intent(context, Activity_ToDoEntry_GNRL.class);
                        intent.putExtra("ID", alItems.get(position).SRC_ID);
                        startActivityForResult(intent, 1);
                    }
                } catch (Exception ex) {
                    Log.e("onClick", ex.toString());
                }
            }

            // Dragging, swipe dismissal and long press all return false, so none of them is
            // handled here.
            @Override
            public boolean onItemMove(RecyclerListAdapter adapter, int from, int to) {
                return false;
            }

            @Override
            public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                return false;
            }

            @Override
            public boolean onLongClick(RecyclerListAdapter adapter, View view, final int position) {
                return false;
            }
        };

        /**
         * Static, so the pager adapter can count rows before any fragment exists. It counts every
         * row with the page's SRC value, without the task-parse filter that refreshScreen applies,
         * so a tab title can show more rows than its list does. A null cursor or any exception
         * gives 0. The finally block closes the cursor even when the count is returned from inside
         * the try.
         */
        public static int getCount(int pageNumber) {
            try {
                Cursor c = ActivityEx.Db.rawQuery("SELECT ID FROM messaging_messages WHERE SRC='" + (pageNumber == 1 ? "TREC" : "TSEND") + "'", null);
                if (c == null) {
                    return 0;
                }
                try {
                    if (c.getCount() > 0) {
                        return c.getCount();
                    }
                } finally {
                    c.close();
                }
                return 0;
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
