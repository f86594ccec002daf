/*
 * Shows the stored phone modes in a list, lets the user pause or resume all of them, and opens
 * editors for single modes. onCreate builds the PhoneModes loader and an adapter over alPhoneModes
 * bound through mBinder. refreshList fills that list, restarts a one-second timer whose ticks
 * rebind rows so countdowns stay current, and updates the pause bar. Pause state lives in the
 * PHONEMODE_PAUSED, PHONEMODE_PAUSED_DISABLED and PHONEMODE_PAUSED_TILL preferences; each change
 * is followed by a widget update and a "disablePhoneMode" alarm call. The FROM_SHARE extra turns
 * the screen into a picker: the pause bar, add action and row buttons are hidden, and a tap hands
 * the mode name back.
 */
package main.java.com.selvavia._new_ui.module_phonemodes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogSnooze;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.widget.Widget_Quick_Access;

/**
 * Handles clicks from the three pause-bar buttons; buttons inside list rows go to OnItemClick
 * instead.
 */
public class Activity_PhoneModes extends ActivityEx implements View.OnClickListener {

    /**
     * The same list instance is handed to the adapter in onCreate, so refreshList clears and
     * refills it in place and the binder reads rows from it by position.
     */
    ArrayList<PhoneModes.Record> alPhoneModes;
    RecyclerListAdapter<PhoneModes.Record> raPhoneModes;

    /**
     * Source of the records; refreshList copies its recordsList after openAll succeeds.
     */
    PhoneModes phoneModes;
    FastScrollRecyclerView rvPhoneModes;

    /**
     * A cancelled java.util.Timer cannot take new tasks, so startTimerChronometer replaces this
     * object on every start.
     */
    Timer timerChronometer;

    LinearLayout llPauseModes;
    Button btnModePause, btnModePauseExtend, btnModePauseResume;
    TextView tvModePauseActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_phone_modes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            rvPhoneModes = findViewById(R.id.rvPhoneModes);
            btnModePause = findViewById(R.id.btnModePause);
            btnModePauseExtend = findViewById(R.id.btnModePauseExtend);
            btnModePauseResume = findViewById(R.id.btnModePauseResume);
            tvModePauseActive = findViewById(R.id.tvModePauseActive);
            llPauseModes = findViewById(R.id.llPauseModes);
            btnModePause.setOnClickListener(this);
            btnModePauseExtend.setOnClickListener(this);
            btnModePauseResume.setOnClickListener(this);

            // Creating a Timer here gives stopTimerChronometer an object to cancel before the
            // first start.
            timerChronometer = new Timer();

            phoneModes = new PhoneModes(context, Db);
            // The adapter is notified every second, so removing the animator stops each tick from
            // running change animations on every row.
            rvPhoneModes.setItemAnimator(null);
            alPhoneModes = new ArrayList<>();
            // mBinder is a field initializer, so it is already set when the adapter receives it
            // here.
            raPhoneModes = new RecyclerListAdapter<>(this, rvPhoneModes, R.layout.__activity_phone_modes_item, alPhoneModes, null, mBinder);
            // In share mode the pause controls are hidden, because the screen is only used to pick
            // a mode.
            if(getIntent().getBooleanExtra("FROM_SHARE", false))
                llPauseModes.setVisibility(View.GONE);
            else
                llPauseModes.setVisibility(View.VISIBLE);

            // The first load does not cancel expired modes; later refreshes after user actions do.
            refreshList(false);

            // Asks for ANSWER_PHONE_CALLS only when PermissionManager.is26() holds and the
            // permission is not yet granted.
            if(PermissionManager.is26() && !PermissionManager.hasSelfPermission(this, "android.permission.ANSWER_PHONE_CALLS")) {
                PermissionManager.getInstance(this).request(new String[] { "android.permission.ANSWER_PHONE_CALLS" });
            }

            // The PAUSE_AUTO extra opens the pause dialog straight away, and confirming it reloads
            // the list with expired modes cancelled.
            if(getIntent().getBooleanExtra("PAUSE_AUTO", false)) {
                pause(context, () -> {
                    refreshList(true);
                });
            }

        } catch(Exception e) {
            // Any failure during setup is only logged, so fields assigned after the failing step
            // stay unset.
            Log.e("onCreate", e.toString());
        }
    }

    /**
     * Switches the pause bar between its two states: when not paused only the Pause button shows;
     * when paused the "paused till" label, Extend and Resume show instead.
     */
    private void initializePauseButtons() {
        try {
            boolean paused = PhoneModes.isPhoneModePaused(context, true, false);
            // The end time is read only when paused; it is parsed and then shown in local time
            // inside the label.
            String pausedTill = paused ?
                    Pref.init(context).getString("PHONEMODE_PAUSED_TILL", "") : "";

            btnModePause.setVisibility(paused ? View.GONE : View.VISIBLE);
            tvModePauseActive.setVisibility(paused ? View.VISIBLE : View.GONE);
            btnModePauseExtend.setVisibility(paused ? View.VISIBLE : View.GONE);
            btnModePauseResume.setVisibility(paused ? View.VISIBLE : View.GONE);

            if(paused)
                tvModePauseActive.setText(Lang.getString(context, R.string.label_all_modes_paused_till, DateUtils.getLocalTime(DateUtils.getDateTime(pausedTill))));
            else
                tvModePauseActive.setText("");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            // Pause and Extend take the same path: the dialog is shown again and the new choice
            // overwrites PHONEMODE_PAUSED_TILL.
            case R.id.btnModePause :
            case R.id.btnModePauseExtend :
                pause(context, () -> {
                    refreshList(true);
                });
                break;
            case R.id.btnModePauseResume :
                // Resume clears all three pause keys; the empty end time matches the default that
                // initializePauseButtons reads.
                Pref.init(context).setBoolean("PHONEMODE_PAUSED", false)
                        .setBoolean("PHONEMODE_PAUSED_DISABLED", false)
                        .setString("PHONEMODE_PAUSED_TILL", "");
                Widget_Quick_Access.updateForced(context);

                PhoneModes.checkForOverlayNotice(context);

                // Cancels expired modes and redraws before the alarm is set for the new state.
                refreshList(true);
                Alarm_Receiver.setAlarmClock(context, "disablePhoneMode", null);
                break;
        }
    }

    /**
     * Static so a caller without this activity's list can pause modes; runAfter may be null. Only
     * pausedTill from the dialog result is stored, and the other arguments are ignored.
     */
    public static void pause(Context context, Runnable runAfter) {
        try {
            DialogSnooze.show(context, new String[] { Lang.getString(context, R.string.label_pause_phone_mode), Lang.getString(context, R.string.label_pause_duration), Lang.getString(context, R.string.label_or_pause_till) }, new DialogSnooze.AfterDialog() {
                @Override
                public void run(boolean forDurn, boolean forTill, String todTill, int durn, String pausedTill) {
                    // PHONEMODE_PAUSED_DISABLED is set to false here, which tells this user-chosen
                    // pause apart from a row's Disable action, which sets it to true.
                    Pref.init(context).setBoolean("PHONEMODE_PAUSED", true)
                            .setBoolean("PHONEMODE_PAUSED_DISABLED", false)
                            .setString("PHONEMODE_PAUSED_TILL", pausedTill);
                    Widget_Quick_Access.updateForced(context);

                    PhoneModes.checkForOverlayNotice(context);

                    // The caller's callback, here a list refresh, runs before the alarm is
                    // rescheduled.
                    if(runAfter != null)
                        runAfter.run();
                    Alarm_Receiver.setAlarmClock(context, "disablePhoneMode", null);
                }

                // This callback is empty, so that dialog outcome writes no pause state.
                @Override
                public void run(boolean forDefault) {

                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads every mode; cancelExpired first lets PhoneModes cancel modes whose time has passed.
     * If openAll returns false, the list is left empty and still redrawn.
     */
    private void refreshList(boolean cancelExpired) {
        try {
            if(cancelExpired)
                PhoneModes.cancelExpiredModes(context);

            // The timer is stopped while the list is rebuilt and restarted afterwards, so the
            // ticks count from this refresh.
            stopTimerChronometer();

            alPhoneModes.clear();
            if (phoneModes.openAll()) {
                raPhoneModes.mergeLists(phoneModes.recordsList, alPhoneModes);
            }

            try {
                // Kept in its own try so that a failed redraw still lets the timer restart and the
                // pause bar update.
                raPhoneModes.notifyDataSetChanged();
            } catch(Exception e) {}

            startTimerChronometer();

            initializePauseButtons();
        } catch(Exception e) {
            Log.e("refreshList", e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.ja_menu_add_close, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // In share mode the add action is removed, since new modes are not created from the
            // picker.
            if(getIntent().getBooleanExtra("FROM_SHARE", false)) {
                menu.removeItem(R.id.action_add);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        switch (itemId) {
            // Home and Cancel both leave the screen; Add opens the editor without an ID, and its
            // result reloads the list through onActivityResult.
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                break;
            case R.id.action_add:
                Intent intent = new Intent(context, Activity_PhoneModesEdit.class);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }

        // Always returns false, even for items handled above.
        return false;
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped on pause and destroy and started on resume, so ticks run only while
        // the screen is in the foreground.
        stopTimerChronometer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        stopTimerChronometer();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The timer that onCreate's refreshList started is replaced here, because
        // startTimerChronometer stops the old timer first.
        startTimerChronometer();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads for any request and result code, without cancelling expired modes.
        refreshList(false);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every 1000 ms after a 1000 ms delay, the Timer's background thread posts a redraw to the UI
     * thread. Rebinding recomputes the countdowns and runs the expiry checks in onBindView.
     */
    private void startTimerChronometer() {
        try {
            stopTimerChronometer();
            timerChronometer = new Timer();
            timerChronometer.scheduleAtFixedRate(new TimerTask() {
                                                     @Override
                                                     public void run() {
                                                         runOnUiThread(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 try {
                                                                     raPhoneModes.notifyDataSetChanged();
                                                                 } catch(Exception e) {
                                                                 }
                                                             }
                                                         });
                                                     }
                                                 },
                    1000, 1000);
        } catch(Exception e) {
            Log.e("startTimerChronometer", e.toString());
        }
    }

    private void stopTimerChronometer() {
        try {
            // Exceptions are swallowed, so calling this with no running timer is harmless.
            timerChronometer.cancel();
        } catch(Exception e) {
        }
    }

    /**
     * Binds one mode per row; drag moves and swipe dismissals are refused by returning false.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public boolean onItemMove(RecyclerListAdapter mAdapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public void onBindView(RecyclerListAdapter mAdapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvInfo = holder.mItemView.findViewById(R.id.tvInfo);
                LinearLayout llAutoActivate = holder.mItemView.findViewById(R.id.llAutoActivate);
                TextView tvAutoActivate = holder.mItemView.findViewById(R.id.tvAutoActivate);
                TextView tvStatus = holder.mItemView.findViewById(R.id.tvStatus);

                Button btnActivate = holder.mItemView.findViewById(R.id.btnActivate);
                LinearLayout llActiveItem = holder.mItemView.findViewById(R.id.llActiveItem);
                TextView tvActiveItem = holder.mItemView.findViewById(R.id.tvActiveItem);
                Button btnReset = holder.mItemView.findViewById(R.id.btnReset);
                Button btnDisable = holder.mItemView.findViewById(R.id.btnDisable);

                // A row counts as active only when its ACTIVE flag is set and
                // isPhoneModePaused(context, true, true) returns false.
                boolean isActive = alPhoneModes.get(position).ACTIVE &&
                        !PhoneModes.isPhoneModePaused(context, true, true);

                llAutoActivate.setVisibility(
                        "T".equals(alPhoneModes.get(position).AUTO_ACTIVATION) ?
                                View.VISIBLE : View.GONE);

                // The status text shows when the mode is active or FUTURE.
                tvStatus.setVisibility(!isActive && !alPhoneModes.get(position).FUTURE ?
                        View.GONE : View.VISIBLE);

                // Activate shows only when the mode is neither active nor FORCED, and the
                // active-item row and Disable show in the opposite case. For example, ACTIVE false
                // and FORCED true hide Activate and show the row and Disable.
                btnActivate.setVisibility(!isActive && !alPhoneModes.get(position).FORCED ?
                        View.VISIBLE : View.GONE);
                llActiveItem.setVisibility(!isActive && !alPhoneModes.get(position).FORCED ?
                        View.GONE : View.VISIBLE);
                btnDisable.setVisibility(!isActive && !alPhoneModes.get(position).FORCED ?
                        View.GONE : View.VISIBLE);

                tvName.setText(alPhoneModes.get(position).MODE_NAME);
                tvInfo.setText(getInfo(position));

                if("T".equals(alPhoneModes.get(position).AUTO_ACTIVATION))
                    tvAutoActivate.setText(" - " +
                            DateUtils.getLocalTime(alPhoneModes.get(position).AUTO_ACTIVATION_FROM) +
                            " to " +
                            DateUtils.getLocalTime(alPhoneModes.get(position).AUTO_ACTIVATION_TO));
                else
                    tvAutoActivate.setText("");

                // Once the current time passes FORCE_TO, the list is rebuilt with expired modes
                // cancelled, and the stale row is not bound further. Because the timer rebinds
                // every second, this happens within about a second.
                Date currTime = DateUtils.getDateTime();
                if(isActive) {

                    Date forcedTill = DateUtils.getDateTime(alPhoneModes.get(position).FORCE_TO);
                    if(currTime.after(forcedTill)) {
                        refreshList(true);
                        return;
                    }

                    tvStatus.setText(PhoneModes.isPhoneModePaused(context, true, false) ?
                            R.string.label_disabled :
                            R.string.label_active);

                    // Reads as end time in local time, then time remaining, then "/", then the
                    // mode's total forced duration.
                    tvActiveItem.setText(DateUtils.getLocalTime(forcedTill) + ", " +
                            DateUtils.timeStr(Alarm_Receiver.getRemining(forcedTill), true) + "/" +
                            PhoneModes.getPhoneModeDurnStr(alPhoneModes.get(position).FORCE_DURN, alPhoneModes.get(position).FORCE_DURNTYPE));
                } else if(alPhoneModes.get(position).FUTURE) {
                    // A scheduled mode counts down to FORCE_FROM; once that time passes, the list
                    // is rebuilt the same way as for an expired active mode.
                    Date forcedSince = DateUtils.getDateTime(alPhoneModes.get(position).FORCE_FROM);
                    if(currTime.after(forcedSince)) {
                        refreshList(true);
                        return;
                    }

                    tvStatus.setText(DateUtils.timeStr(Alarm_Receiver.getRemining(forcedSince), true));

                    tvActiveItem.setText(DateUtils.getLocalTime(forcedSince) + ", " +
                            Lang.getString(context, R.string.label_starts_in_xx, DateUtils.timeStr(Alarm_Receiver.getRemining(forcedSince), true)));
                }

                // One listener per bind carries the row's position, and its three buttons share it
                // and are told apart by view id.
                final OnItemClick clickListener = new OnItemClick(position);

                btnActivate.setOnClickListener(clickListener);
                btnReset.setOnClickListener(clickListener);
                btnDisable.setOnClickListener(clickListener);

                // Runs after the visibility rules above and overrides them: while paused all three
                // buttons are hidden, otherwise Reset always shows.
                if(PhoneModes.isPhoneModePaused(context, true, false)) {
                    btnActivate.setVisibility(View.GONE);
                    btnReset.setVisibility(View.GONE);
                    btnDisable.setVisibility(View.GONE);
                } else {
                    btnReset.setVisibility(View.VISIBLE);
                }

                // Checked last, so share mode hides the buttons whatever the earlier rules chose.
                if(getIntent().getBooleanExtra("FROM_SHARE", false)) {
                    btnActivate.setVisibility(View.GONE);
                    btnReset.setVisibility(View.GONE);
                    btnDisable.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                Log.e("onBindView", e.toString());
            }
        }

        // Builds the summary line, and every part ends in ", ", so the result keeps a trailing
        // separator. For example, BLOCK_OR_SILENT "B" with AUTO_SMS "T" gives "<duration>, <block
        // label>, SMS Auto Reply, ". Flags count only when equal to "T", so null or other values
        // are skipped.
        private String getInfo(int position) {
            String info = PhoneModes.getPhoneModeDurnStr(alPhoneModes.get(position).MODE_DURN, alPhoneModes.get(position).MODE_DURN_TYPE) + ", ";

            if("B".equals(alPhoneModes.get(position).BLOCK_OR_SILENT))
                info += Lang.getString(context, R.string.action_block_calls) + ", ";
            else if("S".equals(alPhoneModes.get(position).BLOCK_OR_SILENT))
                info += Lang.getString(context, R.string.action_silence_calls) + ", ";

            if("T".equals(alPhoneModes.get(position).AUTO_SMS))
                info += "SMS Auto Reply, ";

            if("T".equals(alPhoneModes.get(position).SPEAK_CALLER))
                info += Lang.getString(context, R.string.action_speak_caller) + ", ";

            // Either reminder flag adds the same label, and only once.
            if("T".equals(alPhoneModes.get(position).JA_SILENCE_A) ||
                    "T".equals(alPhoneModes.get(position).JA_SILENCE_Q))
                info += Lang.getString(context, R.string.msg_no_reminders) + ", ";

            if("T".equals(alPhoneModes.get(position).SC_SILENCE))
                info += Lang.getString(context, R.string.msg_no_clock) + ", ";

            return info;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter mAdapter, int position) {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter mAdapter, View view, int position) {
            // In share mode a tap returns the mode instead of editing it: with CUSTOM_CMD it
            // finishes the selection with code 9000, the ID and the name, otherwise it shares the
            // name directly.
            if(getIntent().getBooleanExtra("FROM_SHARE", false)) {
                String cmd = alPhoneModes.get(position).MODE_NAME;
                if(getIntent().getBooleanExtra("CUSTOM_CMD", false))
                    Activity_Share.finishCmdSelection(Activity_PhoneModes.this, 9000, alPhoneModes.get(position).ID, cmd);
                else
                    ShareHelper.shareVia(Activity_PhoneModes.this, cmd);
                return;
            }

            // Outside share mode, the editor opens with the mode's ID, and its result reloads the
            // list.
            Intent intent = new Intent(context, Activity_PhoneModesEdit.class);
            intent.putExtra("ID", alPhoneModes.get(position).ID);
            startActivityForResult(intent, 1);
        }

        @Override
        public boolean onLongClick(final RecyclerListAdapter mAdapter, final View view, final int position) {

            // In share mode a long press is consumed without showing a menu.
            if(getIntent().getBooleanExtra("FROM_SHARE", false))
                return true;

            new AlertDialog.Builder(context)
                    .setItems(R.array.popup_options_para, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position of the selected item
                            switch (which) {
                                case 0:
                                    // The first menu entry reuses the row's tap handling, so it
                                    // edits the mode, or picks it in share mode.
                                    mBinder.onClick(mAdapter, view, position);
                                    break;
                                case 1:
                                    // The second entry deletes the mode and rebuilds the list with
                                    // expired modes cancelled once the delete callback runs.
                                    phoneModes.delete(alPhoneModes.get(position).ID, true, new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshList(true);
                                        }
                                    });
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .setPositiveButton(R.string.action_cancel, null)
                    .show();
            return true;
        }
    };

    /**
     * The position is captured at bind time, so a click acts on whichever record held that index
     * when the row was last bound.
     */
    private class OnItemClick implements View.OnClickListener {
        private final int mPosition;

        OnItemClick(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {

            try {
                switch (view.getId()) {
                    case R.id.btnActivate:
                    // Activate and Reset both open Activity_PhoneModesSet for this mode, and its
                    // result reloads the list.
                    case R.id.btnReset:

                        Intent intent = new Intent(context, Activity_PhoneModesSet.class);
                        intent.putExtra("ID", alPhoneModes.get(mPosition).ID);
                        startActivityForResult(intent, 1);
                        break;
                    case R.id.btnDisable:


                        // A FORCED mode is cancelled and the next mode is made active, and the
                        // list is reloaded without cancelling expired modes.
                        if(alPhoneModes.get(mPosition).FORCED) {
                            phoneModes.cancelMode(alPhoneModes.get(mPosition).ID);
                            phoneModes.setNextModeActive();
                            Widget_Quick_Access.updateForced(context);
                            refreshList(false);

                            PhoneModes.checkForOverlayNotice(context);
                            Alarm_Receiver.setAlarmClock(context, "disablePhoneMode", null);
                        } else {
                            // For a mode that is not forced, Disable instead pauses all modes with
                            // PHONEMODE_PAUSED_DISABLED true, until today's date string followed
                            // by a space and AUTO_ACTIVATION_TO. The pause bar then shows that end
                            // time.
                            Pref.init(context).setBoolean("PHONEMODE_PAUSED", true)
                                    .setBoolean("PHONEMODE_PAUSED_DISABLED", true)
                                    .setString("PHONEMODE_PAUSED_TILL", DateUtils.getDateStr() + " " + alPhoneModes.get(mPosition).AUTO_ACTIVATION_TO);
                            Widget_Quick_Access.updateForced(context);
                            refreshList(true);
                            Alarm_Receiver.setAlarmClock(context, "disablePhoneMode", null);
                        }
                }
            } catch(Exception e) {
                Log.e("refreshList", e.toString());
            }
        }
    }

}
