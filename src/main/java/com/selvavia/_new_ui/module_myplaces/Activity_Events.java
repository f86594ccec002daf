package main.java.com.selvavia._new_ui.module_myplaces;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Lists the events of one place. Adding and editing both go through Activity_ToDoEntry_GNRL,
 * started with request code REQ_TODO.
 */
public class Activity_Events extends ActivityEx {
    private ArrayList<ContentValues> alEvents;
    private RecyclerListAdapter<ContentValues> raEvents;
    private FastScrollRecyclerView rvEvents;
    private TextView tvNoRecords;
    private int placeID = 0;
    /**
     * Set from the "PNAME" extra, which may be null. It is passed on only as SOURCE_NAME when a
     * new event is created.
     */
    private String placeName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placeID = getIntent().getIntExtra("PID", 0);
        placeName = getIntent().getStringExtra("PNAME");
        // Only the place id is checked. A missing name does not stop the screen.
        if (placeID == 0) {
            MsgHelper.ToastIt(R.string.no_result_found);
            Activity_Events.this.finish();
            return;
        }
        setContentView(R.layout.__activity_myplaces_events);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The window takes 96% of the screen width and 80% of its height.
        getWindow().setLayout((int) (dm.widthPixels * 0.96), (int) (dm.heightPixels * 0.8));
        try {
            rvEvents = findViewById(R.id.rvEvents);
            tvNoRecords = findViewById(R.id.tvNoRecords);

            refreshEvents();
        } catch (Exception e) {
            MsgHelper.ToastIt(e.getMessage());
            Activity_Events.this.finish();
            return;
        }
    }

    private void refreshEvents() {
        try {
            // The list and the adapter are created once. Later reloads only refill alEvents, which
            // the adapter keeps using.
            if (raEvents == null) {
                alEvents = new ArrayList<>();
                raEvents = new RecyclerListAdapter<>(Activity_Events.this.context, rvEvents, R.layout.__lv_events, alEvents, null, mBinder);
            }
            alEvents.clear();
            ArrayList<ContentValues> alLst = Table_MyPlaces.openEvents(context, Db, placeID);
            if (alLst != null && alLst.size() > 0)
                alEvents.addAll(alLst);
            raEvents.notifyDataSetChanged();
            // The no-records label and the list are shown the other way round from each other,
            // based on the refilled size.
            tvNoRecords.setVisibility((alEvents.size() > 0) ? View.GONE : View.VISIBLE);
            rvEvents.setVisibility((alEvents.size() > 0) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.imgBtnClose:
                case R.id.btnClose: {
                    Activity_Events.this.finish();
                }
                break;
                case R.id.btnAddNew: {
                    openEvent(0);
                }
                break;
            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
        }
    }

    /**
     * An eventID above 0 opens that event for editing. 0 or less starts a new event tied to this
     * place, passing its id and name, with position -1 and AS_RESULT false.
     */
    private void openEvent(int eventID) {
        try {
            Intent mIntent = new Intent(this, Activity_ToDoEntry_GNRL.class);
            if (eventID > 0) {
                mIntent.putExtra("ID", eventID);
                mIntent.putExtra("EDIT", true);
            } else {
                mIntent.putExtra("AS_RESULT", false);
                mIntent.putExtra("SOURCE", placeID);
                mIntent.putExtra("SOURCE_NAME", placeName);
                mIntent.putExtra("position", -1);
            }
            // Sent for both new and existing events.
            mIntent.putExtra("FOR_MYPLACES", true);
            // Request code REQ_TODO must match the check in onActivityResult, or changes will not
            // trigger a reload.
            startActivityForResult(mIntent, REQ_TODO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of RESULT_OK or RES_REFRESH means something changed and the list is reloaded. Any
        // other result, including a cancel, leaves the list as it is.
        if (requestCode == REQ_TODO && (resultCode == RESULT_OK || resultCode == RES_REFRESH))
            refreshEvents();
    }

    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                TextView tvDescription = holder.mItemView.findViewById(R.id.tvDescription);
                ImageView imgDelete = holder.mItemView.findViewById(R.id.imgDelete);
                // Reads from alEvents directly. This is the same list the adapter was given.
                tvDescription.setText(alEvents.get(position).getAsString("TASK_NAME") + " on " + alEvents.get(position).getAsString("TASK_TIME"));
                imgDelete.setOnClickListener(v -> {
                    try {
                        ToDo td = new ToDo(context, Db);
                        // The row's ID is looked up only when the icon is tapped, using the
                        // position captured when the row was bound.
                        int taskID = alEvents.get(position).getAsInteger("ID");
                        // refreshEvents is passed as the callback, so the list is rebuilt after
                        // deleteToDo calls it.
                        td.deleteToDo(taskID, () -> refreshEvents());
                    } catch (Exception e) {
                        Log.e("onClick", e.toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position) {
            try {
                // Opens the tapped row's event for editing by its ID, which has to be above 0 for
                // openEvent to pick edit mode.
                openEvent(alEvents.get(position).getAsInteger("ID"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
            // Long click, dismiss and move all return false and do nothing else.
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int position1, int position2) {
            return false;
        }
    };
}
