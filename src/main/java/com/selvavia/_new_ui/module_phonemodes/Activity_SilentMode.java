/*
 * Shows or edits a scheduled silent mode whose state is read from and written through
 * Alarm_Receiver. On create, prepareFirst picks a view pane when a silent period is active or
 * pending, otherwise an edit pane driven by a DurationController, and the two action buttons
 * change meaning with the visible pane. A one-second Timer posts countdown updates onto the UI
 * thread and falls back to prepareFirst once the period ends. Confirming an edit checks the end
 * time, stores the setting and finishes with RESULT_OK.
 */
package main.java.com.selvavia._new_ui.module_phonemodes;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DurationController;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_SilentMode extends ActivityEx implements View.OnClickListener {
    /**
     * The three BKP_ fields hold the stored duration, duration type and reminder flag. resetWindow
     * fills them, and they are read only when prepareEdit runs with doAll false.
     */
    private int BKP_DURN = 0;
    private String BKP_DURN_TYP = "M";
    private boolean BKP_REMINDER_Q = false;
    ImageButton imgBtnClose;
    Button btnAction1, btnAction2;
    LinearLayout llView, llEdit;
    TextView tvDescription1, tvDescription2, tvDescription3;
    DurationController mDurationController;
    Switch swJASilentQ;
    Timer timerChronometer;
    Date fromTime, toTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_silent_mode);
        // The window takes 95% of the screen width and wraps its height, so a 1080 px wide screen
        // gives 1026 px.
        double scrWidth = getResources().getDisplayMetrics().widthPixels * 0.95;
        getWindow().setLayout((int) scrWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        imgBtnClose = findViewById(R.id.imgBtnClose);
        btnAction1 = findViewById(R.id.btnAction1);
        btnAction2 = findViewById(R.id.btnAction2);
        llView = findViewById(R.id.llView);
        tvDescription1 = findViewById(R.id.tvDescription1);
        tvDescription2 = findViewById(R.id.tvDescription2);
        tvDescription3 = findViewById(R.id.tvDescription3);
        llEdit = findViewById(R.id.llEdit);
        swJASilentQ = findViewById(R.id.swJASilentQ);
        // The timer must exist before startTimerChronometer schedules on it, and onDestroy cancels
        // it.
        timerChronometer = new Timer();
        mDurationController = new DurationController(this, null);
        prepareFirst();
        startTimerChronometer();
    }

    private void prepareFirst() {
        // Either an active or a pending period leads to the read-only view pane. Only when neither
        // exists does the user land straight in the edit pane.
        if (Alarm_Receiver.isSilentModeActive(context) ||
                Alarm_Receiver.isSilentModeFuture(context)
        ) {
            prepareView();
        } else {
            prepareEdit(true);
        }
    }

    private void prepareView() {
        try {
            btnAction1.setText(R.string.action_reset);
            btnAction2.setText(R.string.action_disable_silent_mode);
            boolean isFuture = Alarm_Receiver.isSilentModeFuture(context);
            llView.setVisibility(View.VISIBLE);
            llEdit.setVisibility(View.GONE);
            // These fields are set only here, and the timer ticks read them. The countdown
            // therefore uses the times loaded when the view pane was last prepared.
            fromTime = Alarm_Receiver.getSilentFrom(context);
            toTime = Alarm_Receiver.getSilentTill(context);
            tvDescription1.setText(isFuture ? R.string.label_pending : R.string.label_active);
            tvDescription2.setText(DateUtils.getLocalTime(fromTime, true)
                    + " - " + DateUtils.getLocalTime(toTime, true));
            // The countdown target is the start time while the period is pending and the end time
            // while it is active.
            tvDescription3.setText(Lang.getString(context,
                    isFuture ? R.string.label_starts_in_xx
                            : R.string.label_xx_remining,
                    DateUtils.timeStr(Alarm_Receiver.getRemining((isFuture ? fromTime : toTime)), true)
            ));
        } catch (Exception ignored) {
            Log.e("prepareView", ignored.toString());
        }
    }

    /**
     * With doAll true the controller keeps its own values. With false, the backed-up duration,
     * type and reminder flag are restored first. In both cases the from time is reset to the
     * current local time and the end time is recalculated.
     */
    private void prepareEdit(boolean doAll) {
        try {
            btnAction1.setText(R.string.action_close);
            btnAction2.setText(R.string.action_confirm);
            llView.setVisibility(View.GONE);
            llEdit.setVisibility(View.VISIBLE);
            mDurationController
                    .setTimingsVisibility(View.VISIBLE)
                    .setDurationHint(R.string.label_silent_for);
            if (!doAll) {
                mDurationController.setDuration(BKP_DURN);
                mDurationController.setDurnType(BKP_DURN_TYP);
                swJASilentQ.setChecked(BKP_REMINDER_Q);
            }
            mDurationController.
                    setFromTime(DateUtils.getLocalTime())
                    .calculateToTime()
                    .delayFocus(doAll);
        } catch (Exception ignored) {
            Log.e("prepareEdit", ignored.toString());
        }
    }

    @Override
    protected void onDestroy() {
        stopTimerChronometer();
        hideFocus(mDurationController.edDuration);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The duration controller sees each click first. If it consumes the click, the activity's
        // own buttons are not handled.
        if (mDurationController.handleClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.btnAction1:
                // btnAction1 means reset in the view pane and close in the edit pane.
                if (llView.getVisibility() == View.VISIBLE) {
                    resetWindow();
                } else {
                    onBackPressed();
                }
                break;

            case R.id.btnAction2:
                // btnAction2 cancels the stored silent mode in the view pane and saves a new one
                // in the edit pane.
                if (llView.getVisibility() == View.VISIBLE) {
                    Alarm_Receiver.cancelSilentMode(context, true, true);
                    onBackPressed();
                } else {
                    setActions();
                }
                break;

            case R.id.imgBtnClose:
                onBackPressed();
                break;
        }
    }

    private void resetWindow() {
        BKP_DURN_TYP = Alarm_Receiver.silentDurnType(context);
        BKP_DURN = Alarm_Receiver.silentDurn(context);
        // The reminder flag is recovered from the trailing "Q" that setActions appends to the
        // stored value.
        BKP_REMINDER_Q = Alarm_Receiver.silentWhat(context).endsWith("Q");
        prepareEdit(false);
    }

    public void setActions() {
        try {
            Date now = DateUtils.getDateTime();
            Date endTime = DateUtils.addDateTime(mDurationController.getFromTime(),
                    mDurationController.getDuration(),
                    mDurationController.getDurnType());
            // endTime is from plus duration. If the end time has already passed, the
            // edit is rejected and nothing is stored.
            if (endTime.before(now)) {
                mDurationController.edFrom.setError(Lang.getString(context, R.string.msg_time_is_already_expired));
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_time_is_already_expired));
                return;
            }
            // silentWhat is "BOTH" when the switch is off and "BOTHQ" when it is on.
            String silentWhat = ("BOTH" + (swJASilentQ.isChecked() ? "Q" : ""));
            // The start time stored here is parsed from the edFrom text, while the expiry check
            // above used getFromTime.
            Alarm_Receiver.setSilentMode(context,
                    mDurationController.getDuration(),
                    mDurationController.getDurnType(),
                    DateUtils.localToTime(mDurationController.edFrom.getText().toString()),
                    silentWhat,
                    true, true);
            hideFocus(mDurationController.edDuration);
            // RESULT_OK is set only on a successful save. The close and back paths finish without
            // setting a result.
            setResult(RESULT_OK, getIntent());
            finish();
        } catch (Exception ignored) {
            Log.e("setActions", ignored.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Focus is hidden from the duration field before the activity closes.
        hideFocus(mDurationController.edDuration);
        finish();
    }

    private void startTimerChronometer() {
        try {
            // The timer is scheduled only if a period exists when the activity opens. An activity
            // that opens in the edit pane never starts it.
            if (Alarm_Receiver.isSilentModeActive(context) ||
                    Alarm_Receiver.isSilentModeFuture(context)
            ) {
                // The first tick comes after 1000 ms, then one follows every 1000 ms. The task
                // runs on the timer's own thread, so view updates are posted through
                // runOnUiThread.
                timerChronometer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A period that moves from pending to active is caught here,
                                    // and the label switches to active on the next tick.
                                    if (Alarm_Receiver.isSilentModeActive(context)) {
                                        tvDescription1.setText(R.string.label_active);
                                        tvDescription3.setText(Lang.getString(context,
                                                R.string.label_xx_remining,
                                                DateUtils.timeStr(Alarm_Receiver.getRemining(toTime), true)));
                                    } else if (Alarm_Receiver.isSilentModeFuture(context)) {
                                        tvDescription3.setText(Lang.getString(context,
                                                R.string.label_starts_in_xx,
                                                DateUtils.timeStr(Alarm_Receiver.getRemining(fromTime), true)));
                                    } else {
                                        // Once the period has ended, the timer is cancelled and
                                        // prepareFirst shows the edit pane. A cancelled Timer
                                        // cannot be rescheduled, so this activity instance gets no
                                        // further ticks.
                                        stopTimerChronometer();
                                        prepareFirst();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                }, 1000, 1000);
            }
        } catch (Exception ignored) {
        }
    }

    private void stopTimerChronometer() {
        try {
            // This can run both from a tick and from onDestroy. Calling Timer.cancel again has no
            // further effect.
            timerChronometer.cancel();
        } catch (Exception ignored) {
        }
    }

}
