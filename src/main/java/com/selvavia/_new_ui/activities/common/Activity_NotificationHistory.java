/*
 * Lists stored notification history, newest state shown with a "new" marker for entries after the
 * user's previous visit. onCreate loads the last-seen timestamp from preferences once, builds the
 * adapter over alHistory and calls showHistory. showHistory refills that same list from
 * Table_NotificationHistory and starts a 3-second timer. When the timer fires, the current time is
 * saved as the new last-seen value. Leaving the screen before then cancels the timer, so quickly
 * opened entries stay marked new on the next visit.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.Table_NotificationHistory;

public class Activity_NotificationHistory extends ActivityEx {

    /**
     * Holds the most recently created instance, so other code can reach this screen while it
     * exists.
     */
    public static Activity_NotificationHistory instance;

    TextView tvNoResult;
    FastScrollRecyclerView rvHistory;
    ArrayList<Table_NotificationHistory> alHistory;
    RecyclerListAdapter<Table_NotificationHistory> raHistory;
    Table_NotificationHistory mNotificationHistory;
    /**
     * Null means no visit has been recorded, and then every row gets the new indicator; it is read
     * only in onCreate, so markers compare against the previous visit.
     */
    Date lastSeen = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.__activity_notification_history);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mNotificationHistory = new Table_NotificationHistory(this, Db);

            rvHistory = findViewById(R.id.rvHistory);
            tvNoResult = findViewById(R.id.tvNoResult);

            // An empty stored value leaves lastSeen null instead of parsing it.
            String lastSeenStr = Pref.init(this).getString("NHOSTORY_LAST_SEEN", "");
            if (!TextUtils.isEmpty(lastSeenStr)) {
                lastSeen = DateUtils.getDateTime(lastSeenStr);
            }
            initAdapter();
            showHistory();
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    private void initAdapter() {
        try {
            alHistory = new ArrayList<>();
            // The adapter keeps alHistory itself, so showHistory clears and refills that list
            // rather than replacing it; initAdapter must run before showHistory.
            raHistory = new RecyclerListAdapter<>(this, rvHistory, R.layout.__lv_notification_history, alHistory, 1, 1, null, mBinder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showHistory () {
        try {
            alHistory.clear();
            // cleanUp runs before getAll, so the displayed rows are read after the table has been
            // cleaned.
            mNotificationHistory.cleanUp();
            ArrayList<Table_NotificationHistory> notifications = mNotificationHistory.getAll("A");
            if (notifications != null) {
                // A null result leaves the list empty, which shows the no-result text below.
                alHistory.addAll(notifications);
            }
            raHistory.notifyDataSetChanged();

            // Restarts the timer, so the last-seen time is written 3 seconds after the latest
            // refresh, e.g. refreshes at 0 s and 2 s save it at 5 s.
            removeHandler();
            handlerUpdate = new Handler();
            handlerUpdate.postDelayed(runnableAfter, 3000);

            // Exactly one of the empty-state text and the list is visible.
            tvNoResult.setVisibility((alHistory.size() > 0) ? View.GONE : View.VISIBLE);
            rvHistory.setVisibility((alHistory.size() == 0) ? View.GONE : View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows can't be moved, dismissed or clicked; only onBindView does work.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position) {

        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
            return false;
        }

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                View vwIndicator = holder.mItemView.findViewById(R.id.new_indicator);
                ImageView imgIcon = holder.mItemView.findViewById(R.id.imgIcon);
                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvTime = holder.mItemView.findViewById(R.id.tvTime);
                TextView tvContent = holder.mItemView.findViewById(R.id.tvContent);

                Date dtNotification = DateUtils.getDateTime(alHistory.get(position).NOTIFICATION_ON);

                int labelResId, iconResId;
                // Each single-letter SRC value picks an icon and label, and any other value falls
                // back to the app name and a default icon.
                switch (alHistory.get(position).SRC) {
                    case "B":
                        iconResId = R.drawable.__battery_warning_inverted_72dp;
                        labelResId = R.string.msg_pref_battery_alert;
                        break;

                    case "R":
                        iconResId = R.drawable.__module_todo_blue_72dp;
                        labelResId = R.string.title_activity_reminders;
                        break;

                    case "M":
                        iconResId = R.drawable.__messages_inverted_72dp;
                        labelResId = R.string.label_messages;
                        break;

                    case "Q":
                        iconResId = R.drawable.__quick_reminder_blue_144dp;
                        labelResId = R.string.label_quick_reminder;
                        break;

                    case "C":
                        iconResId = R.drawable.pref_icon_speacking_clock;
                        labelResId = R.string.msg_pref_clock_speak;
                        break;

                    case "P":
                        iconResId = R.drawable.__phone_mode_inverted_72dp;
                        labelResId = R.string.label_phone_modes;
                        break;

                    default:
                        iconResId = R.drawable.__module_scribbles_blue_72dp;
                        labelResId = R.string.app_name;
                }
                imgIcon.setImageResource(iconResId);
                tvName.setText(labelResId);
                // Compares date strings: a notification from today shows only its time, an older
                // one shows date and time.
                if (TextUtils.equals(DateUtils.getDateStr(dtNotification), (DateUtils.getDateStr()))) {
                    tvTime.setText(DateUtils.getLocalTime(dtNotification));
                } else {
                    tvTime.setText(DateUtils.getLocalDateTime(dtNotification));
                }
                tvContent.setText(alHistory.get(position).CONTENT);

                // A notification at exactly the last-seen time is not marked new, because before()
                // is strict.
                if (lastSeen == null || lastSeen.before(dtNotification)) {
                    vwIndicator.setVisibility(View.VISIBLE);
                } else {
                    vwIndicator.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Handler handlerUpdate = null;
    /**
     * Updates only the stored preference, not the lastSeen field, so indicators on this screen
     * stay as they were and change on the next visit.
     */
    private Runnable runnableAfter = () -> {
        Pref mPref = Pref.init(context);
        mPref.setString("NHOSTORY_LAST_SEEN", DateUtils.getDateTimeStr());
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The Up button behaves like Back instead of navigating to a parent activity.
                super.onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        removeHandler();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cancelling here means a visit shorter than 3 seconds does not update the last-seen time.
        removeHandler();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Setting the field to null lets showHistory and the lifecycle methods call this repeatedly
     * without further effect.
     */
    private void removeHandler() {
        try {
            if (handlerUpdate != null) {
                handlerUpdate.removeCallbacks(runnableAfter);
                handlerUpdate = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
