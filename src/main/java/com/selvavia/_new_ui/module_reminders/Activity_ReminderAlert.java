/*
 * Shows a full-screen list of due reminders that can appear over the lock screen, and plays an
 * alert or a voice-command session while the list is open. Each row can be completed, snoozed,
 * queued, called or messaged. onCreate wires the views, a NotificationAlert, a ReminderVoiceHelper
 * and the list adapter, then refreshRemindersList queries unqueued reminders. Each row is enriched
 * from its source by TYPE letter (S, T, P, M, C, F or G) into a ContentValues in alReminders, and
 * that list is mirrored into the voice helper's list. onResume posts a delayed start of the alert
 * or voice session, and onPause cancels and stops both. Per-row actions end in removeIDFromIntent
 * plus removeReminderFromList, which finishes the screen once no row remains; onDestroy snoozes
 * leftovers and records missed reminders when the user never acted.
 */
package main.java.com.selvavia._new_ui.module_reminders;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvavia.musicplayer.PlayerNotificationService;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Notification;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.ReminderVoiceHelper;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogMoveToQ;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogSnooze;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.IntentCalls;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Assets;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ExtraListeners;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.Table_EventTemplates;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;
import main.java.com.selvavia._new_ui.module_festivals.Activity_Templates;
import main.java.com.selvavia._new_ui.module_messaging.Activity_ComposeMessages;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneItems;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneReminders;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectSchedule;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectScheduleReminders;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_PLST;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_Prayer;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;
import main.java.com.selvavia._new_ui.static_fx.EditFx;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.ui.SpeechProgressView;

public class Activity_ReminderAlert extends ActivityEx {
    /**
     * Static handle to the live screen: set in onCreate and onResume and cleared to null in
     * onDestroy, so anything reading it must expect null once the screen is gone.
     */
    public static Activity_ReminderAlert mActivityReminderAlert;
    /**
     * Alert player built in onCreate around the reminder list; its run callback finishes this
     * screen and its onTouch callback counts as a user touch. Its public started flag is read and
     * written from here to steer whether an automatic start still happens.
     */
    protected NotificationAlert notificationAlert;
    protected Settings settings;
    /**
     * Rows shown by the adapter and spoken by speakerText; the same list object is handed to the
     * adapter, so refreshRemindersList clears and refills it rather than replacing it. Index
     * positions double as row identity in the click and removal code.
     */
    public ArrayList<ContentValues> alReminders;
    protected ReminderVoiceHelper reminderVoiceHelper;
    /**
     * Default duration passed to snoozeReminders when no explicit one is given; onCreate
     * overwrites it with the SNOOZE_DURATION setting, falling back to 10.
     */
    protected int SNOOZE_DURATION = 10;
    /**
     * Becomes true only through onUserClickAction; onDestroy and snoozeReminders read it to decide
     * whether unhandled rows count as missed reminders.
     */
    public boolean userActed = false;
    protected TextView tvTitle, tvNoRecords;
    protected FastScrollRecyclerView rvReminders;
    public RecyclerListAdapter<ContentValues> raReminders;
    protected Button btnSnoozeAll, btnDonotShowAgain, btnMoveAllToQ, btnSilentMode, btnAlertOnlyMode;
    /**
     * Cursor row count from the last refresh, used only in the "snooze x" and "move x to queue"
     * button labels, so it is not lowered as rows are removed afterwards.
     */
    private int iReminderCount = 0;
    /**
     * Guards against starting the alert twice: the delayed runnable starts it only while this and
     * notificationAlert.started are both false, and onDestroy and the voice callbacks set it true
     * to block any later start.
     */
    private boolean notificationStarted = false;
    private Handler notificationHandler;
    /**
     * Posted one second after each onResume by startNotificationHandler and removed in onPause;
     * screens opened from a notification never auto-start the alert.
     */
    private Runnable notificationRunnable = () -> {
        try {
            // The extra IS_FROM_NOTIFICATION suppresses the automatic alert entirely, so such
            // screens only show the list.
            if (!getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
                if (!notificationStarted && !notificationAlert.started) {
                    startNotification();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    //VoiceToSpeak context *-------------
    public LinearLayout lvSpeechProgress;
    /**
     * Voice-session widgets: progress shows listening state, tvListen shows text or an error,
     * imgSpeechStarter restarts listening, btnStopListen ends it and llVoiceCommands holds the
     * command panel.
     */
    SpeechProgressView progress;
    TextView tvListen;
    ImageButton imgSpeechStarter;
    Button btnStopListen;
    LinearLayout llVoiceCommands;
//VoiceToSpeak context *-------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags let the screen wake the device and appear above the keyguard; the two calls
        // below repeat this through the activity methods when PermissionManager.is27() returns
        // true.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (PermissionManager.is27()) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // Published before any view work so other code can reach this instance as soon as it is
        // created.
        mActivityReminderAlert = this;

        settings = new Settings(Activity_ReminderAlert.this, Db);
        setContentView(R.layout.__activity_show_reminder);

        //VoiceToSpeak context *-------------
        SpeechAndVoice.init(context);
        //VoiceToSpeak context *-------------


        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Full screen width and 95% of height, e.g. a 2000-pixel-tall display gives a window 1900
        // pixels tall.
        int srnWidth = dm.widthPixels * 1;
        getWindow().setLayout(srnWidth, (int) (dm.heightPixels * 0.95));

        tvTitle = findViewById(R.id.tvTitle);
        tvNoRecords = findViewById(R.id.tvNoRecords);
        rvReminders = findViewById(R.id.rvReminders);
        btnSnoozeAll = findViewById(R.id.btnSnoozeAll);
        btnDonotShowAgain = findViewById(R.id.btnDonotShowAgain);
        btnMoveAllToQ = findViewById(R.id.btnMoveAllToQ);
        btnSilentMode = findViewById(R.id.btnSilentMode);
        btnAlertOnlyMode = findViewById(R.id.btnAlertOnlyMode);
        //*************** Voice Org context *********************
        lvSpeechProgress = findViewById(R.id.lvSpeechProgress);
        progress = findViewById(R.id.progress);
        tvListen = findViewById(R.id.tvListen);
        llVoiceCommands = findViewById(R.id.llVoiceCommands);
        imgSpeechStarter = findViewById(R.id.imgSpeechStarter);
        btnStopListen = findViewById(R.id.btnStopListen);
        //*************** Voice Org context *********************

        if (getIntent().getBooleanExtra("FROM_RESUME_DLG", false)) {
            tvTitle.setText(R.string.missed_reminders);
        } else {
            tvTitle.setText(R.string.title_activity_reminders);
        }
        // The do-not-show button appears only while no popup action has been recorded and the
        // REMINDER_POPUP preference is on; any touch records the action, so later openings hide
        // it.
        if (!settings.getSettingBoolean("REMINDER_POPUP_ACTION_TAKEN", false) && Pref.init(context).getBoolean("REMINDER_POPUP", false)) {
            btnDonotShowAgain.setVisibility(View.VISIBLE);
        } else {
            btnDonotShowAgain.setVisibility(View.GONE);
        }
        userActed = false;

        settings = new Settings(Activity_ReminderAlert.this, Db);
        // Read after settings is set up; SNOOZE_DURATION stays 10 when the setting is absent.
        SNOOZE_DURATION = settings.getSettingInt("SNOOZE_DURATION", 10);

//VoiceToSpeak context *-------------
        notificationAlert = NotificationAlert.init(context, Db, rvReminders, "", new NotificationAlert.AfterRun() {
                    // When the alert completes its run, the screen closes.
                    @Override
                    public void run(boolean completed) {
                        finish();
                    }

                    // A touch reported by the alert records the popup action and stops the alert
                    // through onUserTouchAction.
                    @Override
                    public void onTouch() {
                        onUserTouchAction();
                    }
                }
        );
//VoiceToSpeak context *-------------
        lvSpeechProgress.setVisibility(View.GONE);
        // Voice callbacks: onError falls back to the plain alert or stops it and shows any
        // message, while onFinish ends the voice session and closes the screen.
        reminderVoiceHelper = new ReminderVoiceHelper(Activity_ReminderAlert.this, progress, tvListen, new ReminderVoiceHelper.OnEvents() {
            @Override
            public void onError(String string) {
                // Stopping first makes sure the alert is silent before the fallback below decides
                // whether to restart it.
                try {
                    notificationAlert.stop(true);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {

                    }
                }
                try {
                    lvSpeechProgress.setVisibility(View.GONE);
                    showHideVoiceButton(true);
                    // On the first failure the plain alert is started with no spoken text; once
                    // anything has started, the alert is only marked started and stopped so the
                    // delayed runnable will not start it again.
                    if (!notificationStarted) {
                        notificationAlert.setVoiceText("");
                        notificationAlert.start();
                        notificationStarted = true;
                    } else {
                        notificationAlert.started = true;
                        notificationAlert.stop(true);
                    }
                    // A non-empty error message replaces the voice button with the progress panel
                    // so tvListen can show the message, while the spinner itself is hidden.
                    if (string != null && !string.isEmpty()) {
                        showHideVoiceButton(false);
                        lvSpeechProgress.setVisibility(View.VISIBLE);
                        tvListen.setText(string);
                    }
                    progress.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinish() {
                // Completing the voice session closes the screen; stopping the alert first keeps
                // it from sounding during teardown.
                try {
                    notificationAlert.stop(true);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {

                    }
                }
                try {
                    // Set before finish so the delayed runnable cannot start the alert between
                    // here and onDestroy.
                    notificationStarted = true;
                    lvSpeechProgress.setVisibility(View.GONE);
                    showHideVoiceButton(true);
                    finish();
                } catch (Exception e) {
                }
            }
        });

        // The adapter must exist before refreshRemindersList, which fills the list the adapter
        // holds and calls notifyDataSetChanged on it.
        initializeAdapter();
        showHideVoiceButton(true);
        // May call finish right away when the query returns no rows, so nothing after this point
        // can assume rows exist.
        refreshRemindersList();
        try {
            // Asks the system to close open system dialogs so the popup is seen; the try keeps a
            // refused broadcast from aborting onCreate.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand for a touch that also stops the alert.
     */
    private void onUserTouchAction() {
        onUserTouchAction(true);
    }

    /**
     * Records REMINDER_POPUP_ACTION_TAKEN in settings, which hides the do-not-show button on later
     * openings; it does not set userActed, so the reminders can still count as missed.
     */
    private void onUserTouchAction(boolean stopNotification) {
        try {
            settings.setSettingBoolean("REMINDER_POPUP_ACTION_TAKEN", true);
            if (stopNotification) {
                notificationAlert.stop(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUserClickAction() {
        onUserClickAction(true);
    }

    /**
     * A click counts as handling the reminders: userActed becomes true, then the touch bookkeeping
     * runs. onDestroy then skips the missed-reminder counters and list.
     */
    private void onUserClickAction(boolean stopNotification) {
        try {
            userActed = true;
            onUserTouchAction(stopNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //VoiceToSpeak context *-------------
    public void showHideVoiceButton(boolean show) {
        // The voice button shows only when asked to and the voice helper reports it is possible;
        // if that check throws, the button is hidden.
        try {
            imgSpeechStarter.setVisibility(show && reminderVoiceHelper.possible() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            imgSpeechStarter.setVisibility(View.GONE);
        }
    }
//VoiceToSpeak context *-------------

    @Override
    public void onPause() {
        // Cancels the pending automatic start first so it cannot fire after the screen loses
        // focus, then stops the alert and any active listening.
        clearNotificationHandler();
        try {
            if (notificationAlert.started) {
                notificationAlert.stop(true);
            }
        } catch (Exception e) {

        }
//VoiceToSpeak context *-------------
        try {
            // Listening is stopped only when the voice helper reports it has started.
            if (reminderVoiceHelper.started) {
                reminderVoiceHelper.stop();
            }
        } catch (Exception e) {
        }
//VoiceToSpeak context *-------------
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-publishes this instance and schedules the automatic alert start for one second later.
        mActivityReminderAlert = this;
        startNotificationHandler();
        try {
            // Cancels the notification with id 9999 when the screen resumes.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(9999);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Removes only the pending runnable; a handler that was never created is skipped.
     */
    private void clearNotificationHandler() {
        try {
            if (notificationHandler != null)
                notificationHandler.removeCallbacks(notificationRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startNotificationHandler() {
        try {
            // Clearing first keeps repeated onResume calls from queuing more than one start.
            clearNotificationHandler();
            notificationHandler = new Handler();
            // The one-second delay lets the screen settle before sound or listening begins.
            notificationHandler.postDelayed(notificationRunnable, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the row list and a RecyclerListAdapter bound to rvReminders with the reminder row
     * layout; failures are logged and leave the adapter unset.
     */
    private void initializeAdapter() {
        try {
            // This list object is shared by the adapter, refreshRemindersList and the click
            // handlers, so it must not be reassigned later.
            alReminders = new ArrayList<ContentValues>();
            raReminders = new RecyclerListAdapter<ContentValues>(context, rvReminders, R.layout.__lv_reminder_contents, alReminders, null, new RecyclerListAdapter.Binder() {
                // Views of the row currently being bound; they are reassigned on every onBindView,
                // so the prepareFor helpers are valid only while that bind is running.
                ImageView imgIcon;
                ImageButton btnViewItem, imgbtnCallLog;
                TextView tvTitle, tvDateTime, tvRepeatInfo;
                LinearLayout llForCall;
                ImageButton btnToDoCall, btnToDoSMS;
                LinearLayout llForAsset;
                TextView tvAssetInfo;
                ImageButton btnAssetCall, btnAssetSMS;
                TextView tvMemo;
                ImageView imgMore;
                OnItemClick mOnItemClick;
                Button btnSendMessage, btnPlayPrayer;
                Button btnReminderStatus, btnReminderSnooze, btnMoveToQ, btnRemoveFromQ;

                // Looks up the row views, resets every optional part to its default, applies the
                // type-specific preparation, then wires one OnItemClick for the position to all
                // clickable parts.
                @Override
                public void onBindView(RecyclerListAdapter adapter, final RecyclerListAdapter.ItemViewHolder holder, int position) {
                    try {
                        // The row views are recycled, so each one is fetched fresh here before any
                        // helper touches it.
                        imgIcon = holder.mItemView.findViewById(R.id.imgIcon);
                        btnViewItem = holder.mItemView.findViewById(R.id.btnViewItem);
                        imgbtnCallLog = holder.mItemView.findViewById(R.id.imgbtnCallLog);
                        tvTitle = holder.mItemView.findViewById(R.id.tvTitle);
                        tvDateTime = holder.mItemView.findViewById(R.id.tvDateTime);
                        tvRepeatInfo = holder.mItemView.findViewById(R.id.tvRepeatInfo);
                        llForCall = holder.mItemView.findViewById(R.id.llForCall);
                        btnToDoCall = holder.mItemView.findViewById(R.id.btnToDoCall);
                        btnToDoSMS = holder.mItemView.findViewById(R.id.btnToDoSMS);
                        llForAsset = holder.mItemView.findViewById(R.id.llForAsset);
                        tvAssetInfo = holder.mItemView.findViewById(R.id.tvAssetInfo);
                        btnAssetCall = holder.mItemView.findViewById(R.id.btnAssetCall);
                        btnAssetSMS = holder.mItemView.findViewById(R.id.btnAssetSMS);
                        tvMemo = holder.mItemView.findViewById(R.id.tvMemo);
                        imgMore = holder.mItemView.findViewById(R.id.imgMore);
                        btnSendMessage = holder.mItemView.findViewById(R.id.btnSendMessage);
                        btnPlayPrayer = holder.mItemView.findViewById(R.id.btnPlayPrayer);
                        btnReminderStatus = holder.mItemView.findViewById(R.id.btnReminderStatus);
                        btnReminderSnooze = holder.mItemView.findViewById(R.id.btnReminderSnooze);
                        btnMoveToQ = holder.mItemView.findViewById(R.id.btnMoveToQ);
                        btnRemoveFromQ = holder.mItemView.findViewById(R.id.btnRemoveFromQ);

                        String sReminderDate = alReminders.get(position).getAsString("REMIND_ON");
                        Date sReminderDateTime = DateUtils.getDateTime();
                        if (!TextUtils.isEmpty(sReminderDate)) {
                            sReminderDateTime = DateUtils.getDateTime(sReminderDate);
                        }

                        // Complete and snooze are shown by default; medicine rows may hide the
                        // complete button again.
                        btnReminderStatus.setVisibility(View.VISIBLE);
                        btnReminderSnooze.setVisibility(View.VISIBLE);

                        // One click handler per bind remembers this position and row root, so
                        // later clicks act on the row index bound here.
                        mOnItemClick = new OnItemClick(position, holder.mItemView);
                        // Every optional section is reset because a recycled view may still show
                        // parts set for a different reminder type.
                        llForCall.setVisibility(View.GONE);
                        llForAsset.setVisibility(View.GONE);
                        btnSendMessage.setVisibility(View.GONE);
                        btnSendMessage.setTag(null);
                        btnPlayPrayer.setVisibility(View.GONE);
                        btnViewItem.setVisibility(View.VISIBLE);
                        imgbtnCallLog.setVisibility(View.VISIBLE);
                        tvRepeatInfo.setVisibility(View.GONE);
                        btnReminderStatus.setText(R.string.action_complete);

                        // TYPE picks the helper; a missing TYPE becomes empty and an unknown
                        // letter leaves the defaults set above.
                        String type = alReminders.get(position).getAsString("TYPE");
                        if (type == null) type = "";
                        switch (type) {
                            case "S":
                                prepareForScribble(position);
                                break;
                            case "T":
                                prepareForToDo(position);
                                break;
                            case "M": case "P":
                                prepareForMothers(position);
                                break;
                            case "F":
                                prepareForFestivals(position);
                                break;
                            case "G":
                                prepareForContacts(position);
                                break;
                            case "C":
                                prepareForMedicines(position);
                                break;
                        }
                        // Scribble spans are drawn into tvMemo after prepareForScribble has set
                        // its text, so the spans apply to the memo shown.
                        if (type.equals("S")) {
                            //draw scribble ------>
                            Activity_DrawView.setSpans(context, Db, alReminders.get(position).getAsInteger("ID"), "S", tvMemo, false);
                            //<----------- draw scribble
                        }
                        // Posted so the memo's line count is known after layout before
                        // ExtraListeners.TextPost works with a limit of 3 and the more arrow.
                        tvMemo.post(new ExtraListeners.TextPost(holder.mItemView, 3, R.id.tvMemo, R.id.imgMore));
                        // BMORE starts as 'F' from the query and is toggled by the more arrow, so
                        // a rebound row keeps its expanded (100 lines) or collapsed (3 lines)
                        // state.
                        if (alReminders.get(position).getAsString("BMORE").equals("T")) {
                            tvMemo.setMaxLines(100);
                            imgMore.setRotation(180);
                        } else {
                            tvMemo.setMaxLines(3);
                            imgMore.setRotation(0);
                        }
                        btnRemoveFromQ.setVisibility(View.GONE);

                        // Listeners are set after the preparation because the helpers change which
                        // parts are visible but not which handler they use.
                        btnViewItem.setOnClickListener(mOnItemClick);
                        imgbtnCallLog.setOnClickListener(mOnItemClick);
                        imgMore.setOnClickListener(mOnItemClick);
                        btnReminderSnooze.setOnClickListener(mOnItemClick);
                        btnReminderStatus.setOnClickListener(mOnItemClick);
                        btnSendMessage.setOnClickListener(mOnItemClick);
                        btnPlayPrayer.setOnClickListener(mOnItemClick);
                        btnMoveToQ.setOnClickListener(mOnItemClick);
                        imgIcon.setOnClickListener(mOnItemClick);
                        tvTitle.setOnClickListener(mOnItemClick);
                        tvDateTime.setOnClickListener(mOnItemClick);
                        tvRepeatInfo.setOnClickListener(mOnItemClick);
                        llForCall.setOnClickListener(mOnItemClick);
                        llForAsset.setOnClickListener(mOnItemClick);
                        tvAssetInfo.setOnClickListener(mOnItemClick);
                        tvMemo.setOnClickListener(mOnItemClick);
                        // An empty memo hides both the memo and its more arrow.
                        if (tvMemo.getText().toString().isEmpty()) {
                            tvMemo.setVisibility(View.GONE);
                            imgMore.setVisibility(View.GONE);
                        } else {
                            tvMemo.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e("onBindView", e.toString());
                    }
                }

                // Scribble row: the title is a red category (or the no-category label) followed by
                // the bold description, and the event line shows REMIND_ON in local time.
                private void prepareForScribble(int position) {
                    /**************** Scribble Entry *************************/
                    imgIcon.setImageResource(R.drawable.__module_scribbles_blue_72dp);
                    String html = alReminders.get(position).getAsString("CATG");
                    if (html == null) html = "";
                    // An empty category is replaced by the localized no-category label before
                    // formatting.
                    if (html.equals("")) html = Lang.getString(context, R.string.label_no_category);
                    if (html.equals("")) {
                        html = "";
                    } else {
                        // Category text is HTML-encoded before wrapping so its own characters
                        // cannot change the markup.
                        html = "<font color='#ff2244'>" + TextUtils.htmlEncode(html) + "</font>";
                    }
                    // Example: category "Home" and description "Buy milk" give red "Home" then ":
                    // <strong>Buy milk</strong>, "; an empty description adds nothing after the
                    // category.
                    html += ((html.equals("")) ? "" : ": ") + ((alReminders.get(position).getAsString("DESCRIPTION") != null) && (!alReminders.get(position).getAsString("DESCRIPTION").equals("")) ? "<strong>" + TextUtils.htmlEncode(alReminders.get(position).getAsString("DESCRIPTION")) + "</strong>, " : "");
                    tvTitle.setText(Html.fromHtml(html));
                    Date reminderDate = DateUtils.getDateTime(alReminders.get(position).getAsString("REMIND_ON"));
                    html = Lang.getString(context, R.string.label_event) + " " + DateUtils.getLocalDateTime(reminderDate);
                    tvDateTime.setText(Html.fromHtml(html));
                    tvMemo.setText(alReminders.get(position).getAsString("MEMO"));
                    /**************** Scribble Entry *************************/
                }

                // To-do row: builds the title, event and reminder lines, repeat info, call and
                // asset sections, and the prayer button according to TASK_TYPE.
                private void prepareForToDo(int position) {
                    /**************** ToDo Entry *************************/
                    imgIcon.setImageResource(R.drawable.__module_todo_blue_72dp);
                    String html;
                    String TASK_TYPE = alReminders.get(position).getAsString("TASK_TYPE");
                    // TIMR tasks cannot be moved to the queue, so the button is hidden for them
                    // only.
                    btnMoveToQ.setVisibility(TextUtils.equals(TASK_TYPE, "TIMR") ? View.GONE : View.VISIBLE);
                    // For TIMR, the title shows the description plus the absolute time between
                    // TASK_TIME and now, formatted by DateUtils.timeStrX.
                    if (TextUtils.equals(TASK_TYPE, "TIMR")) {
                        html = "<strong><font color='#ff2244'>" + alReminders.get(position).getAsString("DESCRIPTION") + "</font></strong>";
                        String sT = DateUtils.timeStrX(DateUtils.diffInSecondsAbs(DateUtils.getDateTime(alReminders.get(position).getAsString("TASK_TIME")), DateUtils.getDateTime()));
                        html += "<br><strong><font color='#22aa00'>" + sT + "</font></strong>";
                    } else {
                        // Other to-dos show a red category when present, then the bold description
                        // with a trailing comma; these values are not HTML-encoded.
                        html = alReminders.get(position).getAsString("CATG");
                        if (html == null) html = "";
                        if (html.equals("") == false) {
                            html = "<font color='#ff2244'>" + html + "</font>";
                        }
                        html += ((html.equals("")) ? "" : ": ") + "<strong>" + alReminders.get(position).getAsString("DESCRIPTION") + "</strong>, ";
                    }
                    tvTitle.setText(Html.fromHtml(html));
                    // The date line shows the event time from TASK_TIME, the reminder time from
                    // REMIND_ON, and the snooze total HTML from SNOOZE_TOTAL.
                    Date d = DateUtils.getDateTime(alReminders.get(position).getAsString("TASK_TIME"));
                    html = Lang.getString(context, R.string.label_event) + " " + DateUtils.getLocalDateTime(d);
                    d = DateUtils.getDateTime(alReminders.get(position).getAsString("REMIND_ON"));
                    html += "<br/>" + Lang.getString(context, R.string.label_reminder_) + " " + DateUtils.getLocalDateTime(d);
                    html += Reminder.snoozeTotalHtml(alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
                    tvDateTime.setText(Html.fromHtml(html));
                    tvMemo.setText(alReminders.get(position).getAsString("MEMO"));
                    if (alReminders.get(position).containsKey("REPEAT_INFO")) {
                        String sRI = alReminders.get(position).getAsString("REPEAT_INFO");
                        if (TextUtils.isEmpty(sRI)) {
                            tvRepeatInfo.setVisibility(View.GONE);
                        } else {
                            tvRepeatInfo.setVisibility(View.VISIBLE);
                            // With no visible date line, the repeat text is shown as one line and
                            // the date line is hidden.
                            if (tvDateTime.getText().toString().isEmpty() || tvDateTime.getVisibility() == View.GONE) {
                                tvRepeatInfo.setText(sRI);
                                tvDateTime.setVisibility(View.GONE);
                            } else {
                                // Otherwise each ", " separator becomes a line break, e.g. "Mon,
                                // Wed" is shown as "Mon" and "Wed" on two lines.
                                tvRepeatInfo.setText(sRI.replace(", ", "\n"));
                            }
                        }
                    } else {
                        tvRepeatInfo.setVisibility(View.GONE);
                    }
                    // Resolves CONTACT_URI up front so cd.valid() can decide the fallback below.
                    ContactData cd = new ContactData(context);
                    cd.getContactData(alReminders.get(position).getAsString("CONTACT_URI"));
                    // Send message is offered only for the SMS task type.
                    btnSendMessage.setVisibility("SMS".equals(alReminders.get(position).getAsString("TASK_TYPE")) ? View.VISIBLE : View.GONE);
                    // Phone numbers written in the description take precedence over the linked
                    // contact for the call and SMS buttons; the buttons' tags hold the text the
                    // number came from.
                    ArrayList<ContentValues> alPhoneList = CommunicationUtils.extractNumbers(alReminders.get(position).getAsString("DESCRIPTION"), 10);
                    if (alPhoneList.size() > 0) {
                        llForCall.setVisibility(View.VISIBLE);
                        btnToDoCall.setTag(alReminders.get(position).getAsString("DESCRIPTION"));
                        btnToDoSMS.setTag(alReminders.get(position).getAsString("DESCRIPTION"));
                        btnToDoCall.setOnClickListener(mOnItemClick);
                        btnToDoSMS.setOnClickListener(mOnItemClick);
                    } else {
                        // Without numbers in the description, the call row appears only for a
                        // non-empty CONTACT_URI that resolves to a valid contact.
                        if (alReminders.get(position).getAsString("CONTACT_URI") != null && (!alReminders.get(position).getAsString("CONTACT_URI").equals("")) && cd.valid()) {
                            llForCall.setVisibility(View.VISIBLE);
                            btnToDoCall.setTag(alReminders.get(position).getAsString("CONTACT_URI"));
                            btnToDoSMS.setTag(alReminders.get(position).getAsString("CONTACT_URI"));
                            btnToDoCall.setOnClickListener(mOnItemClick);
                            btnToDoSMS.setOnClickListener(mOnItemClick);
                        } else {
                            llForCall.setVisibility(View.GONE);
                        }
                    }
                    // A positive ASSET_ID shows the asset's name; the asset section is hidden when
                    // the ID is zero or the asset cannot be opened.
                    if (alReminders.get(position).getAsInteger("ASSET_ID") > 0) {
                        Assets assets = new Assets(context, Db);
                        if (assets.openAsset(alReminders.get(position).getAsInteger("ASSET_ID"))) {
                            tvAssetInfo.setText(assets.record().getAsString("ASSET_NAME"));
                            llForAsset.setVisibility(View.VISIBLE);
                            btnAssetCall.setVisibility(View.VISIBLE);
                            btnAssetSMS.setVisibility(View.VISIBLE);
                            ContactData cdAsset = new ContactData(context);
                            // Asset numbers are taken from the asset's CONTACT_NAME text first,
                            // then from its CONTACT_URI if that resolves to a valid contact.
                            cdAsset.getContactData(assets.record().getAsString("CONTACT_NAME"));
                            alPhoneList = CommunicationUtils.extractNumbers(assets.record().getAsString("CONTACT_NAME"), 10);
                            if (alPhoneList.size() > 0) {
                                btnAssetCall.setTag(assets.record().getAsString("CONTACT_NAME"));
                                btnAssetSMS.setTag(assets.record().getAsString("CONTACT_NAME"));
                                btnAssetCall.setOnClickListener(mOnItemClick);
                                btnAssetSMS.setOnClickListener(mOnItemClick);
                            } else {
                                // With neither source, the asset call and SMS buttons are hidden
                                // but the asset name stays visible.
                                if (assets.record().getAsString("CONTACT_URI") != null && (!assets.record().getAsString("CONTACT_URI").equals("")) && cdAsset.valid()) {
                                    btnAssetCall.setTag(assets.record().getAsString("CONTACT_URI"));
                                    btnAssetSMS.setTag(assets.record().getAsString("CONTACT_URI"));
                                    btnAssetCall.setOnClickListener(mOnItemClick);
                                    btnAssetSMS.setOnClickListener(mOnItemClick);
                                } else {
                                    btnAssetCall.setVisibility(View.GONE);
                                    btnAssetSMS.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            llForAsset.setVisibility(View.GONE);
                        }
                    } else {
                        llForAsset.setVisibility(View.GONE);
                    }
                    // Prayer tasks drop every communication option and show only the play button,
                    // whose handler reads the path stored in CONTACT_URI.
                    if (TextUtils.equals("PRAY", alReminders.get(position).getAsString("TASK_TYPE"))) {
                        llForCall.setVisibility(View.GONE);
                        imgbtnCallLog.setVisibility(View.GONE);
                        llForAsset.setVisibility(View.GONE);
                        btnSendMessage.setVisibility(View.GONE);
                        btnPlayPrayer.setVisibility(View.VISIBLE);
                    } else {
                        btnPlayPrayer.setVisibility(View.GONE);
                    }
                    /**************** ToDo Entry *************************/
                }

                // Used for both P and M rows: there is no detail screen, and the status button
                // closes the reminder.
                private void prepareForMothers(int position) {
                    btnViewItem.setVisibility(View.GONE);
                    btnReminderStatus.setText(R.string.action_close_reminder);

                    /**************** Mothers Entry + Milestones Entry *************************/
                    imgIcon.setImageResource(R.drawable.home_icon_mothers_world);
                    String html = alReminders.get(position).getAsString("DESCRIPTION");
                    // A missing description gives an empty title; otherwise it is shown in red.
                    html = (html == null) ? "" : "<font color='#ff2244'>" + html + "</font>";
                    tvTitle.setText(Html.fromHtml(html));
                    // START_DATE and REMIND_ON are expected to be non-null strings here; the
                    // refresh sets START_DATE for these types from their schedule or milestone
                    // record.
                    if (!alReminders.get(position).getAsString("START_DATE").isEmpty()) {
                        Date d = DateUtils.getDateTime(alReminders.get(position).getAsString("START_DATE"));
                        html = Lang.getString(context, R.string.label_event) + " " + DateUtils.getLocalDateTime(d);
                    } else {
                        html = "";
                    }
                    if (!alReminders.get(position).getAsString("REMIND_ON").isEmpty()) {
                        Date d = DateUtils.getDateTime(alReminders.get(position).getAsString("REMIND_ON"));
                        html += ((html.isEmpty()) ? "" : "<br/>") + Lang.getString(context, R.string.label_reminder_) + " " + DateUtils.getLocalDateTime(d);
                        html += Reminder.snoozeTotalHtml(alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
                    }
                    tvDateTime.setText(Html.fromHtml(html));
                    tvMemo.setText(alReminders.get(position).getAsString("MEMO"));
                    /**************** Mothers Entry + Milestones Entry *************************/
                }

                // Medicine row: share status decides whether the update button shows, the title is
                // the category, and the call row depends on numbers in CONTACT_URI.
                private void prepareForMedicines(int position) {
                    btnViewItem.setVisibility(View.GONE);
                    // Share info is looked up once per row and cached in the row's SHARE_INFO_TEXT
                    // and SHARE_INFO_RECEIVED keys, so rebinding does not query again.
                    if (!alReminders.get(position).containsKey("SHARE_INFO_TEXT")) {
                        Table_SharedMedications.ShareInfo shareInfo = Table_SharedMedications.getShareInfo(Db, alReminders.get(position).getAsInteger("MEDICATION_ID"), Settings.getString(context, Db, "P_PHONE"));
                        alReminders.get(position).put("SHARE_INFO_TEXT", shareInfo.info);
                        alReminders.get(position).put("SHARE_INFO_RECEIVED", shareInfo.received);
                    }
                    // The update button is hidden only when share text exists and it was received;
                    // otherwise it stays.
                    if (!TextUtils.isEmpty(alReminders.get(position).getAsString("SHARE_INFO_TEXT")) && alReminders.get(position).getAsBoolean("SHARE_INFO_RECEIVED")) {
                        btnReminderStatus.setVisibility(View.GONE);
                    } else {
                        btnReminderStatus.setVisibility(View.VISIBLE);
                    }
                    btnReminderStatus.setText(R.string.action_update);

                    /**************** Reminder Entry *************************/
                    String html = alReminders.get(position).getAsString("CATG");
                    // A missing category gives an empty title; otherwise a red category followed
                    // by a space.
                    html = (html == null) ? "" : "<font color='#ff2244'>" + html + "</font> ";
                    tvTitle.setText(Html.fromHtml(html));
                    tvMemo.setText(alReminders.get(position).getAsString("MEMO"));
                    // The start date is shown as "today" or "tomorrow" plus the local time when it
                    // falls on either day, else as a full local date and time.
                    if (!alReminders.get(position).getAsString("START_DATE").isEmpty()) {
                        Date d = DateUtils.getDateTime(alReminders.get(position).getAsString("START_DATE"));
                        String sDate = DateUtils.getDateStr();
                        String existDate = DateUtils.getDateStr(d);
                        // Comparison is by date string from DateUtils.getDateStr, so e.g. a start
                        // at 09:00 on the current day shows the today label followed by the local
                        // time.
                        if (sDate.equals(existDate)) {
                            sDate = Lang.getString(context, R.string.label_today) + " " + DateUtils.getLocalTime(d);
                        } else {
                            // The second comparison uses the date one day ahead, obtained with
                            // DateUtils.getDateTime(1, "D").
                            sDate = DateUtils.getDateStr(DateUtils.getDateTime(1, "D"));
                            if (sDate.equals(existDate)) {
                                sDate = Lang.getString(context, R.string.label_tomorrow) + " " + DateUtils.getLocalTime(d);
                            } else {
                                sDate = DateUtils.getLocalDateTime(d);
                            }
                        }
                        html = "<strong><big>" + sDate + "</big></strong>";
                    } else {
                        html = "";
                    }
                    if (!alReminders.get(position).getAsString("REMIND_ON").isEmpty()) {
                        Date d = DateUtils.getDateTime(alReminders.get(position).getAsString("REMIND_ON"));
                        html += ((html.isEmpty()) ? "" : "<br/>") + Lang.getString(context, R.string.label_reminder_) + " " + DateUtils.getLocalDateTime(d);
                        html += Reminder.snoozeTotalHtml(alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
                    }
                    tvDateTime.setText(Html.fromHtml(html));
                    // Medicine contact data lives in CONTACT_URI; if it holds numbers, the call
                    // row and send-message button appear.
                    if (CommunicationUtils.extractNumbers(alReminders.get(position).getAsString("CONTACT_URI"), 10).size() > 0) {
                        llForCall.setVisibility(View.VISIBLE);
                        btnToDoCall.setTag(alReminders.get(position).getAsString("CONTACT_URI"));
                        btnToDoSMS.setTag(alReminders.get(position).getAsString("CONTACT_URI"));
                        btnToDoCall.setOnClickListener(mOnItemClick);
                        btnToDoSMS.setOnClickListener(mOnItemClick);

                        btnSendMessage.setVisibility(View.VISIBLE);
                        // The MEDI tag makes the send-message click call
                        // Table_MedicinePrescription.sendAlert instead of the general message
                        // flow; onBindView clears this tag on every bind.
                        btnSendMessage.setTag("MEDI");
                    } else {
                        llForCall.setVisibility(View.GONE);
                        btnSendMessage.setVisibility(View.GONE);
                    }
                    /**************** Reminder Entry *************************/
                }

                // F rows: no detail screen, the status button marks the event completed, and the
                // memo is rendered as HTML.
                private void prepareForFestivals(int position) {
                    btnViewItem.setVisibility(View.GONE);

                    btnReminderStatus.setVisibility(View.VISIBLE);
                    btnReminderStatus.setText(R.string.action_completed);

                    /**************** Events Entry *************************/
                    String html = alReminders.get(position).getAsString("DESCRIPTION");
                    // A missing description gives an empty title; otherwise red with a trailing
                    // space.
                    html = (html == null) ? "" : "<font color='#ff2244'>" + html + "</font> ";
                    tvTitle.setText(Html.fromHtml(html));
                    html = alReminders.get(position).getAsString("MEMO");
                    html = TextUtils.isEmpty(html) ? "" : html;
                    // An empty or null memo becomes an empty string before HTML parsing.
                    tvMemo.setText(Html.fromHtml(html));
                    if (!alReminders.get(position).getAsString("START_DATE").isEmpty()) {
                        Date d = DateUtils.getDateTime(alReminders.get(position).getAsString("START_DATE"));
                        String sDate = DateUtils.getDateStr();
                        String existDate = DateUtils.getDateStr(d);
                        if (sDate.equals(existDate)) {
                            sDate = Lang.getString(context, R.string.label_today) + " " + DateUtils.getLocalTime(d);
                        } else {
                            sDate = DateUtils.getDateStr(DateUtils.getDateTime(1, "D"));
                            if (sDate.equals(existDate)) {
                                sDate = Lang.getString(context, R.string.label_tomorrow) + " " + DateUtils.getLocalTime(d);
                            } else {
                                sDate = DateUtils.getLocalDateTime(d);
                            }
                        }
                        html = "<strong><big>" + sDate + "</big></strong>";
                    } else {
                        html = "";
                    }
                    if (!alReminders.get(position).getAsString("REMIND_ON").isEmpty()) {
                        Date d = DateUtils.getDateTime(alReminders.get(position).getAsString("REMIND_ON"));
                        html += ((html.isEmpty()) ? "" : "<br/>") + Lang.getString(context, R.string.label_reminder_) + " " + DateUtils.getLocalDateTime(d);
                        html += Reminder.snoozeTotalHtml(alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
                    }
                    tvDateTime.setText(Html.fromHtml(html));
                    /**************** Events Entry *************************/
                }

                // G rows always show the call row; the description, built as name and number
                // during refresh, is the tag both buttons pass on.
                private void prepareForContacts(int position) {
                    btnViewItem.setVisibility(View.GONE);

                    btnReminderStatus.setVisibility(View.VISIBLE);
                    btnReminderStatus.setText(R.string.action_completed);

                    /**************** Contacts Entry *************************/
                    String html = alReminders.get(position).getAsString("DESCRIPTION");
                    html = (html == null) ? "" : "<font color='#ff2244'>" + html + "</font> ";
                    tvTitle.setText(Html.fromHtml(html));
                    // The call row is shown without checking for numbers; callOrSMS returns false
                    // when none can be found.
                    llForCall.setVisibility(View.VISIBLE);
                    btnToDoCall.setTag(alReminders.get(position).getAsString("DESCRIPTION"));
                    btnToDoSMS.setTag(alReminders.get(position).getAsString("DESCRIPTION"));
                    btnToDoCall.setOnClickListener(mOnItemClick);
                    btnToDoSMS.setOnClickListener(mOnItemClick);
                    html = alReminders.get(position).getAsString("MEMO");
                    html = TextUtils.isEmpty(html) ? "" : "<strong><big>" + html + "</big></strong>";
                    tvMemo.setText(Html.fromHtml(html));
                    if (!alReminders.get(position).getAsString("START_DATE").isEmpty()) {
                        Date d = DateUtils.getDateTime(alReminders.get(position).getAsString("START_DATE"));
                        String sDate = DateUtils.getDateStr();
                        String existDate = DateUtils.getDateStr(d);
                        if (sDate.equals(existDate)) {
                            sDate = Lang.getString(context, R.string.label_today) + " " + DateUtils.getLocalTime(d);
                        } else {
                            sDate = DateUtils.getDateStr(DateUtils.getDateTime(1, "D"));
                            if (sDate.equals(existDate)) {
                                sDate = Lang.getString(context, R.string.label_tomorrow) + " " + DateUtils.getLocalTime(d);
                            } else {
                                // Dates that are neither today nor tomorrow show only the local
                                // date, without a time.
                                sDate = DateUtils.getLocalDate(d);
                            }
                        }
                        html = "<strong><big>" + sDate + "</big></strong>";
                    } else {
                        html = "";
                    }
                    if (!alReminders.get(position).getAsString("REMIND_ON").isEmpty()) {
                        Date d = DateUtils.getDateTime(alReminders.get(position).getAsString("REMIND_ON"));
                        html += ((html.isEmpty()) ? "" : "<br/>") + Lang.getString(context, R.string.label_reminder_) + " " + DateUtils.getLocalDateTime(d);
                        html += Reminder.snoozeTotalHtml(alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
                    }
                    tvDateTime.setText(Html.fromHtml(html));
                    // Send message is hidden only when the row's MSG_TYPE is 4.
                    btnSendMessage.setVisibility((4 == alReminders.get(position).getAsInteger("MSG_TYPE")) ? View.GONE : View.VISIBLE);
                    /**************** Contacts Entry *************************/
                }

                // A tap on the row itself only records a touch and stops the alert; it does not
                // mark the user as having acted.
                @Override
                public void onClick(RecyclerListAdapter adapter, View v, int position) {
                    onUserTouchAction();
                }

                // Long press does the same as a tap and returns false.
                @Override
                public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
                    onUserTouchAction();
                    return false;
                }

                // Swipe and drag callbacks report false and change no data.
                @Override
                public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                    return false;
                }

                @Override
                public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                    return false;
                }
            });
            // Replaces the adapter's divider with a transparent drawable so rows are separated by
            // spacing only.
            raReminders.mDividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.__divider_transparent_6dp));
        } catch (Exception e) {
            Log.e("initializeAdapter", e.toString());
        }
    }

    /**
     * Rebuilds alReminders from the database, enriches each row by type, mirrors the rows into the
     * voice helper, and either finishes or refreshes the views and button labels.
     */
    protected void refreshRemindersList() {
        try {
            //reminder popup from notification or resume dialog -----
            String REMINDER_IDS = "";
            String RESUME_DLG_IDS = "";
            // IDs from a notification are cleaned to numbers and appended as an OR clause; example
            // "12, x,7" becomes " OR R.ID IN (12,7) ".
            if (getIntent().hasExtra("REMINDER_IDS")) {
                // numericIdList keeps only parsed numbers, so only digits and commas from the
                // extra reach the SQL text.
                REMINDER_IDS = numericIdList(getIntent().getStringExtra("REMINDER_IDS"));
                REMINDER_IDS = TextUtils.isEmpty(REMINDER_IDS) ? "" : " OR R.ID IN (" + REMINDER_IDS + ") ";
            } else if (!getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
                if (getIntent().getBooleanExtra("FROM_RESUME_DLG", false)) {
                    RESUME_DLG_IDS = numericIdList(getIntent().getStringExtra("RESUME_DLG_IDS"));
                    RESUME_DLG_IDS = TextUtils.isEmpty(RESUME_DLG_IDS) ? "" : " OR R.ID IN (" + RESUME_DLG_IDS + ") ";
                }
                // With FORCE_POPUP and the REMINDER_POPUP setting off, the resume IDs are replaced
                // by a filter that keeps only rows with POPUP_ENABLED 'T'.
                if (getIntent().getBooleanExtra("FORCE_POPUP", false)) {
                    if (!settings.getSettingBoolean("REMINDER_POPUP", true)) {
                        // This fragment lands inside the REMIND_ON parentheses, giving " AND
                        // (R.REMIND_ON<='<now>'  AND R.POPUP_ENABLED='T'  ) ".
                        RESUME_DLG_IDS = " AND R.POPUP_ENABLED='T' ";
                    }
                }
            }
            //reminder popup from notification or resume dialog -----

            alReminders.clear();
            Cursor c = null;
            // The count is reset so the button labels reflect only this query.
            iReminderCount = 0;
            showHideVoiceButton(true);

            // Rows are due when REMIND_ON is not after now; resume IDs widen this with " OR R.ID
            // IN (...)" inside the same parentheses, so those rows still need REMINDER 'T' and
            // REMINDED 'F'.
            String queryWhere = " AND (R.REMIND_ON<='" + DateUtils.getDateTimeStr() + "' " + RESUME_DLG_IDS + " ) ";
            // AND binds tighter than OR, so IDs in REMINDER_IDS match regardless of the REMINDER
            // and REMINDED flags. Rows joined to the reminder queue are always dropped by Q.ID IS
            // NULL. Each row starts with BMORE 'F' and the oldest REMIND_ON comes first.
            String query = "" +
                    "SELECT R.ID,R.TYPE,R.PID,R.REMIND_ON,R.SNOOZE_TOTAL,Q.ID QID,'F' BMORE,R.VOICE_ENABLED,R.POPUP_ENABLED " +
                    "FROM reminders R " +
                    "LEFT JOIN reminder_q Q ON Q.REMINDER_ID=R.ID " +
                    "WHERE (R.REMINDER='T' AND R.REMINDED='F' " + queryWhere + REMINDER_IDS + ")  AND Q.ID IS NULL  " +
                    "ORDER BY REMIND_ON ASC";
            // Db is the database handle inherited from ActivityEx.
            c = Db.rawQuery(query, null);
            if (c != null) {
                try {
                    // Source helpers are created once per refresh and reused for every row of that
                    // type.
                    if (c.getCount() > 0) {
                        iReminderCount = c.getCount();
                        Scribbles scribble = new Scribbles(context, Db, "S");//scribble
                        ToDo todo = new ToDo(context, Db);//todo
                        ProjectScheduleReminders psr = new ProjectScheduleReminders(context, Db);//mothers
                        ProjectSchedule ps = new ProjectSchedule(context, Db);//mothers
                        MilestoneReminders mr = new MilestoneReminders(context, Db);//milestones
                        MilestoneItems mi = new MilestoneItems(context, Db);//milestones
                        // i is the zero-based row index and total the cursor count, stored on each
                        // row below.
                        for (int i = 0, total = c.getCount(); c.moveToNext(); i++) {
                            ContentValues cv = Http.cursorToContentValues(c);
                            try {
                                // Defaults that every type relies on: TASK_TYPE empty and MSG_TYPE
                                // 0 unless the source supplies them.
                                cv.put("TASK_TYPE", "");
                                cv.put("MSG_TYPE", 0);
                                // PID is the source record's id, read in the table that TYPE
                                // names.
                                int iPID = cv.getAsInteger("PID");
                                // Each branch fills the same keys (CONTACT_URI, CATG, DESCRIPTION,
                                // MEMO, TASK_TIME, TASK_TYPE, ASSET_ID, START_DATE) that the
                                // binder and speakerText read; a TYPE of null throws here and is
                                // caught below.
                                switch (cv.getAsString("TYPE")) {
                                    case "S"://scribble ------>
                                        scribble.openScribble(iPID);
                                        cv.put("CONTACT_URI", "");
                                        cv.put("CATG", scribble.record().getAsString("DESCRIPTION"));
                                        cv.put("DESCRIPTION", scribble.record().getAsString("TITLE"));
                                        cv.put("MEMO", scribble.record().getAsString("MEMO"));
                                        cv.put("TASK_TIME", "");
                                        cv.put("TASK_TYPE", "");
                                        cv.put("ASSET_ID", 0);
                                        cv.put("START_DATE", "");
                                        break;
                                    //<------ scribble
                                    case "T"://todo ------>
                                        // To-do rows carry the task's contact, type, asset, note
                                        // and message type, plus the repeat text shown under the
                                        // dates.
                                        todo.openToDo(iPID);
                                        cv.put("CONTACT_URI", todo.record().getAsString("CONTACT_URI"));
                                        cv.put("CATG", todo.record().getAsString("DESCRIPTION"));
                                        cv.put("DESCRIPTION", todo.record().getAsString("TASK_NAME"));
                                        cv.put("MEMO", todo.record().getAsString("TASK_NOTE"));
                                        cv.put("TASK_TIME", todo.record().getAsString("TASK_TIME"));
                                        cv.put("TASK_TYPE", todo.record().getAsString("TASK_TYPE"));
                                        cv.put("ASSET_ID", todo.record().getAsInteger("ASSET_ID"));
                                        cv.put("START_DATE", "");
                                        cv.put("REPEAT_INFO", ToDo.getRepeatingReminderStr(iPID));
                                        cv.put("MSG_TYPE", todo.record().getAsInteger("MSG_TYPE"));
                                        break;
                                    //<------ todo
                                    case "P"://mothers ------>
                                        // P rows resolve in two steps: the schedule reminder gives
                                        // SID, and that schedule record supplies the name,
                                        // description and start date.
                                        psr.open(iPID);
                                        ps.open(psr.record.SID);
                                        cv.put("CONTACT_URI", "");
                                        cv.put("CATG", "");
                                        cv.put("DESCRIPTION", ps.record.EVENT_NAME);
                                        cv.put("MEMO", ps.record.DESCRIPTION);
                                        cv.put("TASK_TIME", "");
                                        cv.put("TASK_TYPE", "");
                                        cv.put("ASSET_ID", 0);
                                        cv.put("START_DATE", ps.record.START_DATE);
                                        break;
                                    //<------ mothers
                                    case "M"://milestones ------>
                                        // M rows resolve the same way: the milestone reminder
                                        // gives IID, and that item supplies the name, description
                                        // and start date.
                                        mr.open(iPID);
                                        mi.open(mr.record.IID);
                                        cv.put("CONTACT_URI", "");
                                        cv.put("CATG", "");
                                        cv.put("DESCRIPTION", mi.record.ITEM_NAME);
                                        cv.put("MEMO", mi.record.DESCRIPTION);
                                        cv.put("TASK_TIME", "");
                                        cv.put("TASK_TYPE", "");
                                        cv.put("ASSET_ID", 0);
                                        cv.put("START_DATE", mi.record.START_DATE);
                                        break;
                                    //<------ milestones
                                    case "C"://medicines ------>
                                        // Medicine rows use the prescription info for both contact
                                        // and description, place its size text after the schedule
                                        // label in CATG, and keep PATTERN_ID as MEDICATION_ID for
                                        // the share lookup.
                                        Table_MedicinePrescription.MedicationInfo medicationInfo = Table_MedicinePrescription.getInfo(Db, iPID);
                                        cv.put("CONTACT_URI", medicationInfo.numberName);
                                        cv.put("CATG", Lang.getString(context, R.string.label_module_medicine_schedule) + " " + medicationInfo.sizeStr);
                                        cv.put("DESCRIPTION", medicationInfo.numberName);
                                        cv.put("MEMO", medicationInfo.nameStr);
                                        cv.put("TASK_TIME", medicationInfo.dateStr);
                                        cv.put("TASK_TYPE", "");
                                        cv.put("ASSET_ID", 0);
                                        cv.put("START_DATE", medicationInfo.dateStr);
                                        cv.put("MEDICATION_ID", medicationInfo.PATTERN_ID);
                                        break;
                                    //<-------- medicines
                                    case "F"://festivals --------->
                                        // F rows read the festivals table by id; description is
                                        // "title - place" and the start combines the from-date and
                                        // from-time with a space.
                                        Cursor cu = Db.rawQuery("SELECT * FROM festivals WHERE id=" + iPID, null);
                                        if (cu != null) {
                                            try {
                                                if (cu.getCount() > 0) {
                                                    if (cu.moveToFirst()) {
                                                        cv.put("CONTACT_URI", "");
                                                        cv.put("CATG", "");
                                                        cv.put("DESCRIPTION", cu.getString(cu.getColumnIndex("event_title")) + " - " + cu.getString(cu.getColumnIndex("place_name")));
                                                        cv.put("MEMO", cu.getString(cu.getColumnIndex("event_details")));
                                                        cv.put("TASK_TIME", cu.getString(cu.getColumnIndex("event_from")) + " " + cu.getString(cu.getColumnIndex("event_time_from")));
                                                        cv.put("TASK_TYPE", "");
                                                        cv.put("ASSET_ID", 0);
                                                        cv.put("START_DATE", cu.getString(cu.getColumnIndex("event_from")) + " " + cu.getString(cu.getColumnIndex("event_time_from")));
                                                    }
                                                }
                                            } finally {
                                                if (cu != null) {
                                                    try {
                                                        cu.close();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    //---------> festivals
                                    case "G"://************************** contact_events ************************
                                        // G rows read contact_events; description is "name -
                                        // number", and the template, name and number are kept for
                                        // the send-message handler.
                                        cu = Db.rawQuery("SELECT * FROM contact_events WHERE id=" + iPID, null);
                                        if (cu != null) {
                                            try {
                                                if (cu.getCount() > 0) {
                                                    if (cu.moveToFirst()) {
                                                        cv.put("CONTACT_URI", "");
                                                        cv.put("CATG", "");
                                                        cv.put("DESCRIPTION", cu.getString(cu.getColumnIndex("contact_name")) + " - " + cu.getString(cu.getColumnIndex("contact_number")));
                                                        cv.put("MEMO", cu.getString(cu.getColumnIndex("event_name")));
                                                        cv.put("TASK_TIME", cu.getString(cu.getColumnIndex("event_date")));
                                                        cv.put("TASK_TYPE", "");
                                                        cv.put("ASSET_ID", 0);
                                                        cv.put("START_DATE", cu.getString(cu.getColumnIndex("event_date")));
                                                        // MSG_TYPE from the event overrides the default 0
                                                        // and later decides whether send message is shown.
                                                        cv.put("MSG_TYPE", cu.getInt(cu.getColumnIndex("msg_type")));
                                                        cv.put("template_id", cu.getInt(cu.getColumnIndex("template_id")));
                                                        cv.put("contact_name", cu.getString(cu.getColumnIndex("contact_name")));
                                                        cv.put("contact_number", cu.getString(cu.getColumnIndex("contact_number")));
                                                    }
                                                }
                                            } finally {
                                                if (cu != null) {
                                                    try {
                                                        cu.close();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }
                                        //************************** contact_events ************************
                                        break;
                                }
                                // A MSG_TYPE that ended up empty or missing is reset to 0 so later
                                // integer reads do not fail.
                                if (TextUtils.isEmpty(cv.getAsString("MSG_TYPE"))) {
                                    cv.put("MSG_TYPE", 0);
                                }
                            } catch (Exception e) {

                            }
                            // Each row records the total count and its one-based position, e.g.
                            // the third of five rows gets 5 and 3; rows whose enrichment threw are
                            // still added with whatever keys were set.
                            cv.put("CURSOR_COUNT", total);
                            cv.put("CURSOR_INDEX", i + 1);
                            alReminders.add(cv);
                        }
                    }
                } finally {
                    c.close();
                }
            }
            //******************* voice commands reminders ***************
            reminderVoiceHelper.alReminders.clear();
            // The voice helper gets the rows just loaded, so index positions in both lists line up
            // for removeReminderFromList.
            CustomAdapter.merge(alReminders, reminderVoiceHelper.alReminders);
            //******************* voice commands reminders ***************
            if (alReminders.size() == 0) {
                // With nothing due, the screen closes right away; onDestroy then skips the snooze
                // and missed-reminder work because the list is empty.
                finish();
            } else {
                // Only reached with rows present, so the no-records label is hidden and the list
                // shown.
                tvNoRecords.setVisibility(alReminders.size() == 0 ? View.VISIBLE : View.GONE);
                rvReminders.setVisibility(alReminders.size() > 0 ? View.VISIBLE : View.GONE);
                raReminders.notifyDataSetChanged();

                btnSnoozeAll.setVisibility(alReminders.size() > 0 ? View.VISIBLE : View.GONE);
                btnMoveAllToQ.setVisibility(alReminders.size() > 0 ? View.VISIBLE : View.GONE);
                // Labels use the count from this query, e.g. 3 rows give "snooze 3" and "move 3 to
                // queue" in the localized strings.
                btnSnoozeAll.setText(Lang.getString(context, R.string.action_snooze_x, iReminderCount));
                btnMoveAllToQ.setText(Lang.getString(context, R.string.action_move_x_to_q, iReminderCount));
            }
        } catch (Exception e) {
            Log.e("showReminders", e.toString());
        }
    }

    /**
     * Turns a comma-separated ID string into a comma list of parsed longs; null or empty input
     * gives "", and each piece that does not parse is skipped.
     */
    private static String numericIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(ids)) return "";
        for (String s : ids.split(",")) {
            try {
                // Each piece is trimmed before parsing, so " 9" is accepted as 9 while "9a" is
                // skipped.
                long id = Long.parseLong(s.trim());
                if (sb.length() > 0) sb.append(",");
                sb.append(id);
            } catch (NumberFormatException e) {
            }
        }
        return sb.toString();
    }

    /**
     * Reminder ID and list position of the last row clicked; the call listener reads the ID to tie
     * a call to its reminder.
     */
    public int mCurrentSelectedReminderID = 0, mCurrentSelectedReminderPosition = 0;
    /**
     * Call hooks passed to callOrSMS for call and SMS buttons: before records which reminder the
     * call belongs to, after either clears that record or snoozes and removes rows.
     */
    private final CommunicationUtils.CommunicationListener mCallListener = new CommunicationUtils.CommunicationListener() {
        @Override
        public boolean before(int order, String phone) {
            // With a row selected, the number is formatted and stored with the reminder ID in
            // Receiver_CallsInOut.CallFromReminder; with none, that record is reset.
            if (mCurrentSelectedReminderID > 0) {
                phone = PhoneNumberCleaner.format(phone);
                Receiver_CallsInOut.CallFromReminder.set(mCurrentSelectedReminderID, phone);
            } else {
                Receiver_CallsInOut.CallFromReminder.reset();
            }
            // Returns false in both cases.
            return false;
        }

        @Override
        public void after(int order, String phone, boolean tryAgain) {
            // When no retry is wanted, the selection and the stored call record are cleared.
            if (!tryAgain) {
                mCurrentSelectedReminderID = 0;
                mCurrentSelectedReminderPosition = 0;
                Receiver_CallsInOut.CallFromReminder.reset();
            } else {
                // On retry, past-due rows are snoozed with duration 1 and unit "M", then the
                // selected row, if still listed, is removed as completed.
                snoozeReminders(true, 1);
                for (int i = 0; i < alReminders.size(); i++) {
                    if (alReminders.get(i).getAsInteger("ID") == mCurrentSelectedReminderID) {
                        afterCompleted(i);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Click handler for one bound row, holding its position and root view so it can reach that
     * row's memo and arrow.
     */
    public class OnItemClick implements View.OnClickListener {
        private int mPosition;
        private View mRoot;

        public OnItemClick(int position, View root) {
            mPosition = position;
            mRoot = root;
        }

        /**
         * The more arrow only counts as a touch; every other part counts as a click, which sets
         * userActed.
         */
        public void onClickPre(View v) {
            if (v.getId() == R.id.imgMore) {
                onUserTouchAction();
            } else {
                onUserClickAction();
            }
        }

        /**
         * Runs after every click: action buttons stop listening, show the voice button and hide
         * the speech panel.
         */
        public void onClickPost(View v) {
            try {
                switch (v.getId()) {
                    case R.id.btnViewItem:
                    case R.id.imgbtnCallLog:
                    case R.id.imgMore:
                    case R.id.btnReminderSnooze:
                    case R.id.btnReminderStatus:
                    case R.id.btnMoveToQ:
                    case R.id.btnRemoveFromQ:
                    case R.id.btnSendMessage:
                    case R.id.btnPlayPrayer:
                    case R.id.btnToDoCall:
                    case R.id.btnToDoSMS:
                    case R.id.btnAssetCall:
                    case R.id.btnAssetSMS:
                        reminderVoiceHelper.stop();
                        showHideVoiceButton(true);
                        lvSpeechProgress.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Records the selected ID and position before acting, then dispatches by view id;
         * onClickPost always runs afterwards through finally.
         */
        @Override
        public void onClick(View view) {
            onClickPre(view);
            try {
                final Runnable afterSnoozeExecutable = () -> snoozeReminders(true, 1);

                // Stored first so the call listener, sendMessageTo and callOrSMS can see which
                // reminder is involved.
                mCurrentSelectedReminderID = alReminders.get(mPosition).getAsInteger("ID");
                mCurrentSelectedReminderPosition = mPosition;

                final TextView tvMemo = mRoot.findViewById(R.id.tvMemo);
                final ImageView imgMore = mRoot.findViewById(R.id.imgMore);
                // A null CONTACT_URI becomes empty, which callOrSMS treats as "look for numbers in
                // the text".
                String contact_uri = alReminders.get(mPosition).getAsString("CONTACT_URI");
                contact_uri = (contact_uri == null) ? "" : contact_uri;
                switch (view.getId()) {
                    case R.id.btnViewItem:
                        viewReminder(mPosition, false);
                        break;
                    // Opens the call-log and contact picker; its result arrives in
                    // onActivityResult, which refreshes the list.
                    case R.id.imgbtnCallLog:
                        Intent intent = new Intent(context, Activity_CallLogSMSContactPick.class);
                        intent.putExtra("pickLog", false);
                        startActivityForResult(intent, REQ_CALLLOG);
                        break;
                    // Toggles between 100 and 3 memo lines and stores the state in BMORE so
                    // rebinding keeps it.
                    case R.id.imgMore:
                        if (alReminders.get(mPosition).getAsString("BMORE").equals("F")) {
                            tvMemo.setMaxLines(100);
                            imgMore.setRotation(180);
                            alReminders.get(mPosition).put("BMORE", "T");
                        } else {
                            tvMemo.setMaxLines(3);
                            imgMore.setRotation(0);
                            alReminders.get(mPosition).put("BMORE", "F");
                        }
                        break;
                    // Opens the snooze dialog for this reminder; the row is removed only when the
                    // dialog reports done.
                    case R.id.btnReminderSnooze:
                        final int reminderId = alReminders.get(mPosition).getAsInteger("ID");
                        String type = alReminders.get(mPosition).getAsString("TYPE");
                        String title = alReminders.get(mPosition).getAsString("DESCRIPTION");
                        // The five-argument callback is not used here; only the one-argument run
                        // acts.
                        DialogSnooze.show(context, title, reminderId, type, new DialogSnooze.AfterDialog() {
                            @Override
                            public void run(boolean bDone) {
                                notificationAlert.stop(true);
                                EditFx.hideFocus(context, getCurrentFocus());
                                // afterSnooze already finishes when the list empties; the check
                                // below also stops the alert with false before finishing.
                                if (bDone) {
                                    afterSnooze(mPosition);
                                    if (alReminders.size() == 0) {
                                        notificationAlert.stop(false);
                                        finish();
                                    }
                                }
                            }

                            @Override
                            public void run(boolean bDone, boolean specificDate, String specificDateStr, int num, String str) {

                            }
                        });
                        break;
                    // Opens the completion dialog; the row is removed only through its callback.
                    case R.id.btnReminderStatus:
                        updateReminder(mPosition);
                        break;
                    // Both queue buttons ask for confirmation before moving and removing the row.
                    case R.id.btnMoveToQ:
                        moveReminderIf(mPosition, true);
                        break;
                    case R.id.btnRemoveFromQ:
                        moveReminderIf(mPosition, false);
                        break;
                    // Medicine rows are recognized by the MEDI tag set during binding; any other
                    // row uses the general message flow.
                    case R.id.btnSendMessage:
                        if (view.getTag() != null && TextUtils.equals("MEDI", view.getTag().toString())) {
                            Table_MedicinePrescription.sendAlert(context, alReminders.get(mPosition).getAsInteger("PID"));
                        } else {
                            int pid = alReminders.get(mPosition).getAsInteger("PID");
                            String description;
                            String contactNumber;
                            String msgText;
                            // G rows use the event's stored number and a template; other rows send
                            // MEMO to the number found in DESCRIPTION.
                            if (TextUtils.equals("G", alReminders.get(mPosition).getAsString("TYPE"))) {
                                contactNumber = alReminders.get(mPosition).getAsString("contact_number");
                                String contactName = alReminders.get(mPosition).getAsString("contact_name");
                                int template_id = alReminders.get(mPosition).getAsInteger("template_id");
                                // With template id 0 the template picker opens with the contact's
                                // name and number, and break leaves the switch without sending.
                                if (template_id == 0) {
                                    Intent intentTemplates = new Intent(context, Activity_Templates.class);
                                    intentTemplates.putExtra("contactName", contactName);
                                    intentTemplates.putExtra("contactNumber", contactNumber);
                                    intentTemplates.putExtra("pickLog", true);
                                    context.startActivity(intentTemplates);
                                    break;
                                }
                                // A template id other than 0 supplies the message text from
                                // Table_EventTemplates.
                                msgText = Table_EventTemplates.getTemplateText(Db, template_id);

                            } else {
                                description = alReminders.get(mPosition).getAsString("DESCRIPTION");
                                msgText = alReminders.get(mPosition).getAsString("MEMO");
                                contactNumber = description;
                            }
                            // The message type comes from the row; since no dialog is passed,
                            // sendMessageTo adds one that removes the row once sent.
                            sendMessageTo(context, pid, alReminders.get(mPosition).getAsInteger("MSG_TYPE"), contact_uri, mPosition, contactNumber, msgText, true, null);
                        }
                        break;
                    // The call button passes msgType -1 so callOrSMS places a call; the SMS button
                    // passes the row's MSG_TYPE so the message prompt is used.
                    case R.id.btnToDoCall:
                    case R.id.btnToDoSMS:
                        int pid = alReminders.get(mPosition).getAsInteger("PID");
                        // Passes the call listener and selected ID so a resulting call is tied to
                        // this reminder.
                        callOrSMS(context, pid, view.getId() == R.id.btnToDoSMS ? alReminders.get(mPosition).getAsInteger("MSG_TYPE") : -1, contact_uri, alReminders.get(mPosition).getAsString("DESCRIPTION"), alReminders.get(mPosition).getAsString("MEMO"), true, null, mCallListener, mCurrentSelectedReminderID);
                        break;
                    // Asset buttons use the view tag set during binding, the asset's contact text
                    // or URI, as both contact URI and number text.
                    case R.id.btnAssetCall:
                        pid = alReminders.get(mPosition).getAsInteger("PID");
                        // msgType -1 places a call.
                        callOrSMS(context, pid, -1, view.getTag().toString(), view.getTag().toString(), alReminders.get(mPosition).getAsString("MEMO"), true, null, mCallListener, mCurrentSelectedReminderID);
                        break;
                    // msgType 1 sends through the SMS branch of sendAMessageWith without showing
                    // the type chooser.
                    case R.id.btnAssetSMS:
                        pid = alReminders.get(mPosition).getAsInteger("PID");
                        callOrSMS(context, pid, 1, view.getTag().toString(), view.getTag().toString(), alReminders.get(mPosition).getAsString("MEMO"), true, null, mCallListener, mCurrentSelectedReminderID);
                        break;
                    // Prayer rows keep a "---"-separated record in CONTACT_URI: index 2 is the
                    // prayer name and index 3 the file path or web address.
                    case R.id.btnPlayPrayer:
                        String prayerInfo = alReminders.get(mPosition).getAsString("CONTACT_URI");
                        // Fewer than four parts throws here; the exception is caught below and the
                        // reminder is not marked completed.
                        String[] arr = prayerInfo.split("---");
                        String fullPath = arr[3];
                        String prayerName = arr[2];
                        // A value starting with "http" opens through a plain view intent; any
                        // other value is treated as a local file.
                        if (fullPath.startsWith("http")) {
                            intent = new Intent();
                            intent.setData(Uri.parse(fullPath));
                            startActivity(intent);
                        } else {
                            File file = new File(fullPath);
                            String mime = IntentCalls.getMime(context, file);
                            // Audio files play through a one-item playlist in the music service;
                            // other files open through Activity_Browse.
                            if (mime.startsWith("audio/")) {
                                ArrayList<ContentValues> playlist = new ArrayList<android.content.ContentValues>();
                                ContentValues item = new ContentValues();
                                item.put("name", alReminders.get(mPosition).getAsString("DESCRIPTION"));
                                item.put("description", prayerName);
                                item.put("group_name", "");
                                item.put("thumbnail", "");
                                item.put("path", fullPath);
                                playlist.add(item);
                                PlayerNotificationService.startMusicPlayer(context, playlist, 0);
                            } else {
                                Activity_Browse.openAFile(context, file);
                            }
                        }
                        // Playing marks the reminder completed through Reminder.updateCompleted,
                        // but the row stays in the list.
                        Reminder.updateCompleted(context, alReminders.get(mPosition).getAsInteger("ID"), alReminders.get(mPosition).getAsString("TYPE"), 0, true, false, "");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                onClickPost(view);
            }
        }

    }

    /**
     * Default start: plays the alert when voice commands are not possible or not enabled.
     */
    public void startNotification() {
        startNotification(false);
    }

    /**
     * Starts the voice session when the helper is possible and enabled; otherwise, unless
     * justTheVoice is true, starts the alert with the spoken summary.
     */
    public void startNotification(boolean justTheVoice) {
        try {
//VoiceToSpeak context *-------------
            if (reminderVoiceHelper.possible() && reminderVoiceHelper.enabled()) {
                // Voice mode replaces the start button with the listening panels and silences the
                // alert first, marking it started so the delayed runnable will not restart it.
                showHideVoiceButton(false);
                llVoiceCommands.setVisibility(View.VISIBLE);
                lvSpeechProgress.setVisibility(View.VISIBLE);
                // Setting started before stop lets the later started checks treat the alert as
                // already handled.
                notificationAlert.started = true;
                notificationAlert.stop(true);
                reminderVoiceHelper.start();
                notificationStarted = true;
            } else {
//VoiceToSpeak context *-------------
                if (!justTheVoice) {
                    // The alert speaks the text from speakerText; both branches set
                    // notificationStarted so the alert is not started again.
                    llVoiceCommands.setVisibility(View.GONE);
                    notificationAlert.setVoiceText(speakerText());
                    notificationAlert.start();
                    notificationStarted = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the spoken summary from the current rows: an optional clock-name prefix, a count
     * sentence, then each row's category, name and up to 100 characters of description.
     */
    private String speakerText() {
        boolean fromResumeDialog = getIntent().getBooleanExtra("FROM_RESUME_DLG", false);
        String clockName = settings.getSetting("CLOCK_NAME", "Johnny");
        // A non-empty CLOCK_NAME setting value V becomes the prefix "V, "; an empty value gives no
        // prefix.
        clockName = (clockName == null || clockName.equals("")) ? "" : clockName + ", ";
        // Example: two rows, not from the resume dialog, empty name give "You have 2 Reminders.
        // \n"; one row gives "You have a Reminder \n", and the resume dialog turns "have" into
        // "missed".
        String speakText = "" + clockName + "You " + (fromResumeDialog ? "missed " : "have ") + ((alReminders.size() > 1) ? alReminders.size() + " Reminders." : "a Reminder") + " \n";
        for (int i = 0; i < alReminders.size(); i++) {
            // Rows are numbered only when there are several, e.g. row one of two starts with
            // "1\n".
            speakText += ((alReminders.size() > 1) ? (i + 1) + "\n" : "");
            String categoryName = alReminders.get(i).getAsString("CATG");
            categoryName = (categoryName == null) ? "" : categoryName + ". ";
            speakText += categoryName;

            String itemName = alReminders.get(i).getAsString("NAME");
            itemName = (itemName == null) ? "" : ReminderVoiceHelper.numberPreparedForSpeech(itemName) + ". ";
            speakText += itemName;

            String content = alReminders.get(i).getAsString("DESCRIPTION");
            content = (content == null) ? "" : ReminderVoiceHelper.numberPreparedForSpeech(content);
            // Descriptions are cut to their first 100 characters after numberPreparedForSpeech,
            // e.g. a 250-character description keeps characters 0 to 99.
            content = content.substring(0, (content.length() > 100) ? 100 : content.length());
            speakText += (TextUtils.isEmpty(content) ? "" : content + ". \n\n");
        }
        return speakText;
    }

    /**
     * Teardown order: drop the static handle, block and stop the alert, settle leftover rows,
     * re-arm the alarm, then shut down speech.
     */
    @Override
    protected void onDestroy() {
        // Cleared first so other code does not reach a screen that is being destroyed.
        mActivityReminderAlert = null;

        // Blocks any pending automatic start before the alert is stopped.
        notificationStarted = true;
        notificationAlert.stop(false);
        // Only leftover rows need handling; paths that empty the list first, such as the
        // alert-only button, skip this.
        if (alReminders.size() > 0) {
            String cancelledReminders = "";
            try {
                // The missed list is reset according to whether the user acted, and the IDs it
                // returns are kept for merging below.
                cancelledReminders = NotificationAlert.resetMissedRemindersList(context, userActed);
                // When nobody clicked, the missed flag is set and its counter incremented, e.g.
                // from 2 to 3.
                if (!userActed) {
                    Pref.init(context).setBoolean("REMINDERS_MISSED", true);
                    Pref.init(context).setInt("REMINDERS_MISSED_COUNT", Pref.init(context).getInt("REMINDERS_MISSED_COUNT", 0) + 1);
                }
            } catch (Exception e) {

            }
            // Leftover past-due rows are snoozed for SNOOZE_DURATION; rows whose REMIND_ON is
            // still in the future are skipped.
            String snoozedReminders = snoozeReminders(true);
            if (!userActed) {
                // Without user action, the snoozed IDs are merged with the cancelled ones and
                // saved as the new missed list.
                snoozedReminders = NotificationAlert.cleanAndMerge(snoozedReminders, cancelledReminders);
                NotificationAlert.setMissedRemindersList(context, snoozedReminders);
            }
        }
        // Re-arms the alarm clock through Alarm_Receiver whatever happened to the rows.
        Alarm_Receiver.setAlarmClock(context, "onDestroy", null);
        //VoiceToSpeak context *-------------
        SpeechAndVoice.shutdown();
        //VoiceToSpeak context *-------------
        super.onDestroy();
    }

    /**
     * Back records the popup action and stops the alert with false before the normal back
     * handling; it does not set userActed.
     */
    @Override
    public void onBackPressed() {
        try {
            settings.setSettingBoolean("REMINDER_POPUP_ACTION_TAKEN", true);
            notificationAlert.stop(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Collects the row's fields and opens the completion dialog; only its callback removes the
     * row.
     */
    private void updateReminder(int pos) {
        try {
            int reminder_id, pid;
            String title, task_type, memo;

            pid = alReminders.get(pos).getAsInteger("PID");
            reminder_id = alReminders.get(pos).getAsInteger("ID");
            final String type = alReminders.get(pos).getAsString("TYPE");
            title = alReminders.get(pos).getAsString("DESCRIPTION");
            task_type = alReminders.get(pos).getAsString("TASK_TYPE");
            memo = alReminders.get(pos).getAsString("MEMO");

            // The lambda captures pos, so the row removed is whichever sits at that index when the
            // dialog completes.
            Reminder.showCompleteDialog(context, pid, reminder_id, title, type, task_type, memo, () -> afterCompleted(pos));
        } catch (Exception e) {
            Log.e("updateReminder", e.toString());
        }
    }

    /**
     * Marks a reminder by ID through Reminder.updateCompleted with the given completed flag and
     * status message, without touching the list.
     */
    public void updateAReminder(int reminder_id, String type, boolean mark_as_completed, String status_message) {
        Reminder.updateCompleted(context, reminder_id, type, 0, true, mark_as_completed, status_message);
    }

    /**
     * Drops the reminder's ID from the intent extras first so a later refresh does not bring it
     * back, then removes the row.
     */
    private void afterCompleted(int pos) {
        try {
            removeIDFromIntent(alReminders.get(pos).getAsInteger("ID"));
            removeReminderFromList(pos);
        } catch (Exception e) {
            Log.e("afterCompleted.list", e.toString(), e);
        }
    }

    /**
     * Snoozes one reminder by ID through Reminder.snoozeReminder; a failure is logged and the list
     * is not touched.
     */
    public void snoozeReminder(int reminder_id, String type, boolean exact, String unit, int duration, String exactTime, boolean poppedUp) {
        try {
            Reminder.snoozeReminder(context, reminder_id, type, exact, unit, duration, exactTime, 0, poppedUp);
        } catch (Exception e) {
            Log.e("snoozeReminder", e.toString());
        }
    }

    /**
     * Snoozes the row at pos by its ID and type, then removes the row.
     */
    private void snoozeReminder(int pos, boolean exact, String unit, int duration, String exactTime, boolean poppedUp) {
        try {
            snoozeReminder(alReminders.get(pos).getAsInteger("ID"), alReminders.get(pos).getAsString("TYPE"), exact, unit, duration, exactTime, poppedUp);
        } catch (Exception e) {
            Log.e("snoozeReminder", e.toString());
        }
        // afterSnooze runs after the try, so the row is removed whether or not the snooze call
        // threw.
        afterSnooze(pos);
    }

    /**
     * Same removal steps as afterCompleted: clear the ID from the extras, then drop the row.
     */
    private void afterSnooze(int pos) {
        try {
            removeIDFromIntent(alReminders.get(pos).getAsInteger("ID"));
            removeReminderFromList(pos);
        } catch (Exception e) {
            Log.e("afterSnooze", e.toString(), e);
        }
    }

    /**
     * Removes index pos from both the voice helper's list and alReminders, updates the adapter,
     * and finishes the screen when no row is left.
     */
    private void removeReminderFromList(final int pos) {
        try {
            // The voice list is trimmed first; a failure there is printed and does not stop the
            // main list update.
            reminderVoiceHelper.alReminders.remove(pos);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        try {
            try {
                alReminders.remove(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A full data-set refresh rebinds every row, so each OnItemClick is rebuilt with
            // positions matching the shortened list.
            raReminders.notifyDataSetChanged();

            // An emptied list closes the screen; onDestroy then sees no rows and skips snoozing.
            if (alReminders.size() == 0) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a handled reminder ID from the stored missed list and from whichever ID extra fed
     * this screen, so refreshRemindersList will not match it again through the OR R.ID IN clause.
     */
    private void removeIDFromIntent(int iRID) {
        try {
            NotificationAlert.removeMissedReminderIDFromList(context, iRID);
            // REMINDER_IDS takes precedence, matching the order refreshRemindersList reads the
            // extras in.
            if (getIntent().hasExtra("REMINDER_IDS")) {
                String ids = getIntent().getStringExtra("REMINDER_IDS");
                ids = TextUtils.isEmpty(ids) ? "" : ids;
                String[] arr;
                // A list without commas is treated as a single entry.
                if (ids.contains(",")) {
                    arr = ids.split(",");
                } else {
                    arr = new String[]{
                            ids
                    };
                }
                ids = "";
                for (String s : arr) {
                    // Entries are compared after trimming but kept as written, e.g. removing 9
                    // from "4, 9, 12" leaves "4, 12"; numericIdList trims again when reading.
                    if (!TextUtils.equals(iRID + "", s.trim())) {
                        ids += TextUtils.isEmpty(ids) ? "" : ",";
                        ids += s;
                    }
                }
                getIntent().putExtra("REMINDER_IDS", ids);
            } else {

                // Resume-dialog IDs are rewritten only under the same conditions in which
                // refreshRemindersList reads them.
                if (!getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
                    if (getIntent().getBooleanExtra("FROM_RESUME_DLG", false)) {
                        String ids = getIntent().getStringExtra("RESUME_DLG_IDS");
                        ids = TextUtils.isEmpty(ids) ? "" : ids;
                        String[] arr;
                        if (ids.contains(",")) {
                            arr = ids.split(",");
                        } else {
                            arr = new String[]{
                                    ids
                            };
                        }
                        ids = "";
                        for (String s : arr) {
                            if (!TextUtils.equals(iRID + "", s.trim())) {
                                ids += TextUtils.isEmpty(ids) ? "" : ",";
                                ids += s;
                            }
                        }
                        getIntent().putExtra("RESUME_DLG_IDS", ids);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Snoozes every row for SNOOZE_DURATION, including rows not yet due.
     */
    public void snoozeReminders() {
        snoozeReminders(false);
    }

    /**
     * Uses the field's snooze duration; with byMention true, rows whose REMIND_ON is in the future
     * are skipped.
     */
    public String snoozeReminders(boolean byMention) {
        return snoozeReminders(byMention, SNOOZE_DURATION);
    }

    /**
     * Snoozes rows from last to first and returns their IDs comma-joined in that order, e.g. rows
     * 5, 8 and 11 give "11,8,5"; the parameter shadows the field of the same name.
     */
    public String snoozeReminders(boolean byMention, int SNOOZE_DURATION) {
        String snoozedReminders = "";
        try {
            if (alReminders.size() > 0) {
                // The alert is stopped only when there is something to snooze.
                notificationAlert.stop(false);
            }
            // After a user click, or on a screen opened from a notification, the missed list is
            // reset as handled before snoozing.
            if (userActed || getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
                NotificationAlert.resetMissedRemindersList(context, true);
            }
            for (int i = alReminders.size() - 1; i >= 0; i--) {
                try {
                    boolean skipReminder = false;
                    // Mention mode leaves out rows that are not yet due, such as resume-dialog
                    // rows added by ID; a REMIND_ON that fails to parse leaves the row included.
                    if (byMention) {
                        try {
                            Date dReminder = DateUtils.getDateTime(alReminders.get(i).getAsString("REMIND_ON"));
                            if (dReminder != null) {
                                // Only a reminder time strictly after now is skipped; a time equal
                                // to now is snoozed.
                                if (dReminder.after(DateUtils.getDateTime())) {
                                    skipReminder = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (skipReminder == false) {
                        int rid = alReminders.get(i).getAsInteger("ID");
                        // "M" is passed as the unit together with the duration. The ID is read
                        // before the call because the call removes row i.
                        snoozeReminder(i, false, "M", SNOOZE_DURATION, "", false);
                        snoozedReminders += (TextUtils.isEmpty(snoozedReminders) ? "" : ",") + rid;
                    }
                } catch (Exception e) {
                    Log.e("snoozeReminders", e.toString());
                    // The first failure ends the loop, so rows above the failing index remain
                    // unsnoozed.
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("snoozeReminders", e.toString());
        }
        return snoozedReminders;
    }

    /**
     * Moves the row's reminder into or out of the queue through Reminder.moveReminder, then
     * removes the row whether or not that call threw.
     */
    private void moveReminder(int pos, boolean add_to_session) {
        try {
            int reminder_id = alReminders.get(pos).getAsInteger("ID");
            String type = alReminders.get(pos).getAsString("TYPE");
            Reminder.moveReminder(context, reminder_id, type, add_to_session, true);
        } catch (Exception e) {
            Log.e("moveReminder", e.toString());
        }
        // Removal reuses afterSnooze, so a moved row also leaves the intent extras.
        afterSnooze(pos);
    }

    /**
     * Queues a reminder by ID without touching the list.
     */
    public void moveReminderToQ(int reminder_id, String type) {
        try {
            Reminder.moveReminder(context, reminder_id, type, true, true);
        } catch (Exception e) {
            Log.e("moveReminderToQ", e.toString());
        }
    }

    /**
     * Moves every row from last to first, because each move removes its row, then shows a toast
     * with the number of rows there were at the start.
     */
    protected void moveReminders(boolean add_to_session) {
        try {
            if (alReminders.size() > 0) {
                notificationAlert.stop(false);
            }
            // Counted before the loop because the loop empties the list; e.g. 4 rows produce a
            // toast reporting 4.
            int reminders_affected = alReminders.size();
            for (int i = reminders_affected - 1; i >= 0; i--) {
                moveReminder(i, add_to_session);
            }
            MsgHelper.ToastIt(Lang.getString(context, add_to_session ? R.string.msg_reminders_moved_to_q : R.string.msg_reminders_removed_from_q, reminders_affected));
        } catch (Exception e) {
            Log.e("moveReminders", e.toString());
        }
    }

    /**
     * Asks for confirmation with the row's description as title; confirming moves the row at pos
     * into the queue when moveToQ is true, and out of it otherwise.
     */
    public void moveReminderIf(final int pos, final boolean moveToQ) {
        int sTitleID = moveToQ ? R.string.action_move_to_q : R.string.action_remove_from_q;
        // The negative button does nothing, and the row and the alert stay as they are.
        new AlertDialog.Builder(Activity_ReminderAlert.this).setTitle(alReminders.get(pos).getAsString("DESCRIPTION"))
                .setMessage(Lang.getString(Activity_ReminderAlert.this.context, R.string.label_confirm) + " " + Lang.getString(Activity_ReminderAlert.this.context, sTitleID) + "?").setNegativeButton(R.string.action_no_need, null).setPositiveButton(sTitleID, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveReminder(pos, moveToQ);
            }
        }).show();
    }

    /**
     * An empty contactUri, one containing "content", or one holding a phone number, uses numbers
     * found in numberName first and then the resolved contact. Any other value must be a numeric
     * group id, and a failed parse
     * returns false. It returns false when no number or contact is found.
     */
    public static boolean callOrSMS(Context context, int pid, int msgType, String contactUri, String numberName, String memo, boolean promptUser, Activity_ComposeMessages.AfterDialog dialog, CommunicationUtils.CommunicationListener listener, int selectedReminderID) {
        try {
            ContactData cd = new ContactData(context);
            // The contact is resolved before the branch so cd.valid() and its number list are
            // ready; a null contactUri throws here and the method returns false.
            cd.getContactData(Uri.parse(contactUri));
            // Empty, "content"-style or number-bearing values use the number and contact path; any
            // other value goes to the group members screen.
            if (contactUri.equals("") || contactUri.contains("content") || CommunicationUtils.extractNumbers(contactUri, 10).size() > 0) {
                //********* testing if number is directly available in Description *********
                ArrayList<ContentValues> alPhoneList = CommunicationUtils.extractNumbers(numberName, 10);
                if (alPhoneList.size() > 0) {
                    // With prompting on, only the first number found is used: a msgType of 0 or
                    // more goes to the message prompt, a negative one places a call.
                    if (promptUser) {
                        if (msgType >= 0) {
                            showMessageTypePrompt(context, pid, msgType, alPhoneList.get(0).getAsString("number"), "", memo, dialog);
                        } else {
                            CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_CALL, alPhoneList.get(0).getAsString("number"), memo, alPhoneList.get(0).getAsString("name"), "", "", "", "", listener);
                        }
                    } else {
                        // Without prompting, several numbers open a number picker and a single
                        // number opens the call or SMS prompt.
                        if ((alPhoneList.size() != 1) && (promptUser == false)) {
                            CommunicationUtils.showMoreNumbers(context, alPhoneList, false, memo, null, true, listener);
                        } else {
                            CommunicationUtils.promptCallSMS(context, 0, alPhoneList.get(0).getAsString("name"), alPhoneList.get(0).getAsString("number"), false, false, alPhoneList, null, true, listener);
                        }
                    }
                    //********* testing if number is directly available in Description *********
                } else if (cd.valid()) {//for valid ContactData
                    // For a valid contact, messages go to its first stored number, while a call is
                    // made through the contact data with the listener.
                    if (msgType >= 0) {
                        showMessageTypePrompt(context, pid, msgType, cd.PhoneNumberList.get(0).getAsString("NUMBER"), "", memo, dialog);
                    } else {
                        cd.communicate(CommunicationUtils.CM_TYPE_CALL, numberName, listener);
                    }
                } else {
                    //invalid
                    return false;
                }
            } else {
                //numeric id, opened in the group members screen
                Intent intent = new Intent(context, Activity_GroupsMembers.class);
                // The value is parsed as a group id; a non-numeric value throws and the method
                // returns false. The members screen opens in call mode with the reminder ID.
                intent.putExtra("ID", Integer.parseInt(contactUri));
                intent.putExtra("GRP_NAME", numberName);
                intent.putExtra("VIEW_MODE", 1);
                intent.putExtra("CALL_NOW", true);
                intent.putExtra("LOCK_SCREEN", true);
                intent.putExtra("FROM_REMINDER", true);
                intent.putExtra("FROM_REMINDER_ID", selectedReminderID);
                context.startActivity(intent);
                // The dialog callback is told success as soon as the group screen is started.
                if (dialog != null) {
                    dialog.run(true);
                }
            }
        } catch (Exception e) {
            // Any exception counts as failure, which callers can read from the return value.
            return false;
        }
        return true;
    }

    /**
     * Wraps callOrSMS for this screen and passes no call listener.
     */
    public boolean sendMessageTo(Context context, int pid, int msgType, String contactUri, final int position, String numberName, String memo, boolean promptUser, Activity_ComposeMessages.AfterDialog dialog) {
        // When the caller gives no dialog and a position of 0 or more, a callback is added that
        // stops the alert and, on sent, removes the row through afterSnooze; a negative position
        // passes null.
        return callOrSMS(context, pid, msgType, contactUri, numberName, memo, promptUser, dialog != null ? dialog : position >= 0 ? new Activity_ComposeMessages.AfterDialog() {
            @Override
            public void run(boolean sent) {
                try {
                    notificationAlert.stop(true);
                    if (sent) {
                        EditFx.hideFocus(context, getCurrentFocus());
                        afterSnooze(position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } : null, null, mCurrentSelectedReminderID);
    }

    /**
     * A positive msgType sends right away with that type; 0 lets the user pick a channel from a
     * list.
     */
    private static void showMessageTypePrompt(final Context context, final int pid, final int msgType, final String toNumber, final String toEmailId, final String memo, final Activity_ComposeMessages.AfterDialog dialog) {
        try {
            // Negative values never arrive here because callOrSMS places a call for them instead.
            if (msgType > 0) {
                sendAMessageWith(context, pid, msgType, toNumber, toEmailId, memo, dialog);
            } else {
                boolean hasWhatsApp = StaticFxs.hasWhatsApp(context);
                new AlertDialog.Builder(context).setTitle(R.string.via).setItems(hasWhatsApp ? new String[]{
                        "SMS", "Whatsapp", "Email"
                } : new String[]{
                        "SMS", "Email"
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Maps the chosen list index to a message type: with three options, 0, 1
                        // and 2 give 1, 2 and 3; with two, 0 gives 1 and 1 gives 1+1+1 = 3, so the
                        // second entry reaches the email branch.
                        sendAMessageWith(context, pid, which + 1 + (hasWhatsApp ? 0 : which), toNumber, toEmailId, memo, dialog);
                    }
                }).setNegativeButton(R.string.action_cancel, null).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends through the channel msgType selects: 2 and 3 go to CommunicationUtils with their
     * channel types, and any other value opens Reminder.showSendMessage for SMS.
     */
    private static void sendAMessageWith(Context context, int pid, int msgType, String toNumber, String toEmailId, String memo, Activity_ComposeMessages.AfterDialog dialog) {
        try {
            // The email branch passes an empty address and no listener.
            switch (msgType) {
                case 2://Whatsapp
                    CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_WA, toNumber, memo, "", "", "", "", "", null);
                    break;
                case 3://email
                    CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_EMAIL, "", memo, "", "", "", "", "", null);
                    break;
                default://SMS
                    Reminder.showSendMessage(context, pid, 0, memo, dialog, false);
                    break;
            }
            // The callback is told success right after the channel is launched, which makes
            // sendMessageTo's callback remove the row.
            if (dialog != null) {
                dialog.run(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the callback gets false and the row stays.
            if (dialog != null) {
                dialog.run(false);
            }
        }
    }

    /**
     * Opens the source record's screen for S and T rows with the record id, the notification id
     * when one exists, and the reminder flags; other types open nothing.
     */
    private void viewReminder(int pos, boolean from_notification) {
        Intent intent = null;
        // P, M, C and G rows have no detail screen here, so intent stays null.
        switch (alReminders.get(pos).getAsString("TYPE")) {
            case "S":
                intent = new Intent(context, Activity_Scribble_View.class);
                break;
            case "P":
            case "M":
                break;
            case "C":
                break;
            case "G":
                break;
            case "T":
                String sTaskType = alReminders.get(pos).getAsString("TASK_TYPE");
                // To-do rows pick their editor by TASK_TYPE: PLST and PLAN, PRAY, or the general
                // editor for everything else.
                if (sTaskType.equals("PLST") || sTaskType.equals("PLAN"))
                    intent = new Intent(context, Activity_ToDoEntry_PLST.class);
                else if (sTaskType.equals("PRAY"))
                    intent = new Intent(context, Activity_ToDoEntry_Prayer.class);
                else
                    intent = new Intent(context, Activity_ToDoEntry_GNRL.class);
                break;
        }
        // Types without a screen return before any notification lookup.
        if (intent == null) return;
        Notification notification = new Notification(context, Db);
        // The notification id is added only when Notification.get finds one for this type and
        // reminder ID.
        if (notification.get(alReminders.get(pos).getAsString("TYPE"), alReminders.get(pos).getAsInteger("ID"))) {
            intent.putExtra("NID", notification.NID);
        }
        intent.putExtra("ID", alReminders.get(pos).getAsInteger("PID"));
        intent.putExtra("FROM_REMINDER", true);
        intent.putExtra("REMINDER_ALERT", from_notification);
        // Request code 100 reaches onActivityResult's default branch, which reloads the list on
        // return.
        startActivityForResult(intent, 100);
    }

    /**
     * Handles the screen-level buttons in three passes: record the touch or click, stop the alert
     * and possibly listening, then perform the action. The alert-only button returns before these
     * passes.
     */
    public void onReminderClick(View v) {

        switch (v.getId()) {
            // Alert-only snoozes every row, including ones not yet due, adds their IDs to
            // NotificationAlert.accumulateList, and empties the list. With userActed false and the
            // list empty, onDestroy skips its missed-reminder handling.
            case R.id.btnAlertOnlyMode:
                notificationAlert.stop(false);
                reminderVoiceHelper.stop();
                showHideVoiceButton(true);
                lvSpeechProgress.setVisibility(View.GONE);
                userActed = false;
                String buffer = snoozeReminders(false);
                NotificationAlert.accumulateList(context, buffer);
                alReminders.clear();
                finish();
                // Returning here skips the later passes, so the alert is not marked started and
                // the button does not count as a click.
                return;
            case R.id.btnSnoozeAll:
            case R.id.btnDonotShowAgain:
            case R.id.btnMoveAllToQ:
            case R.id.btnSilentMode:
            case R.id.btnStopListen:
                // Bulk action buttons and stop-listen count as clicks and set userActed; other
                // buttons only record a touch. Neither stops the alert here.
                onUserClickAction(false);
                break;
            default:
                onUserTouchAction(false);
                break;
        }
        // Every other button silences the alert and marks it started so the delayed runnable will
        // not start it again.
        notificationAlert.started = true;
        notificationAlert.stop(true);
        // Bulk actions, stop-listen and close also end listening and restore the voice button.
        switch (v.getId()) {
            case R.id.btnSnoozeAll:
            case R.id.btnMoveAllToQ:
            case R.id.btnDonotShowAgain:
            case R.id.btnSilentMode:
            case R.id.btnStopListen:
            case R.id.imgBtnClose:
                reminderVoiceHelper.stop();
                showHideVoiceButton(true);
                lvSpeechProgress.setVisibility(View.GONE);
                break;
        }
        // Each action runs after the alert is already silenced.
        switch (v.getId()) {
            case R.id.btnDonotShowAgain:
                // Confirming turns the popup off in both the preference and the setting, records
                // the action as a click and closes the screen; cancel leaves everything as is.
                new AlertDialog.Builder(context).setTitle(Lang.getString(context, R.string.label_confirm)).setMessage(Lang.getString(context, R.string.you_can_turn_on_reminder_popup)).setPositiveButton(Lang.getString(context, R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            settings.setSettingBoolean("REMINDER_POPUP_ACTION_TAKEN", true);
                            // Turning REMINDER_POPUP off makes a later FORCE_POPUP refresh keep
                            // only rows with POPUP_ENABLED 'T', and hides this button on later
                            // openings.
                            Pref.init(context).setBoolean("REMINDER_POPUP", false);
                            settings.setSettingBoolean("REMINDER_POPUP", false);
                            onUserClickAction(false);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(Lang.getString(context, R.string.action_cancel), null).show();
                break;
            case R.id.btnSnoozeAll:
                snoozeAll();
                break;
            case R.id.btnMoveAllToQ:
                moveAllToQIf();
                break;
            case R.id.btnSilentMode:
                // Silent mode is switched on through Alarm_Receiver; the screen stays open.
                Alarm_Receiver.silentMode(context, true);
                break;
            case R.id.imgBtnClose:
                finish();
                break;
            //*************** Voice Reminder context *********************
            case R.id.imgSpeechStarter2:
            // Both speech-start buttons show the listening panel and resume the voice helper
            // through resumeEx.
            case R.id.imgSpeechStarter:
                showHideVoiceButton(false);
                lvSpeechProgress.setVisibility(View.VISIBLE);
                reminderVoiceHelper.resumeEx();
                break;
            case R.id.btnStopListen:
                showHideVoiceButton(true);
                reminderVoiceHelper.stop();
                lvSpeechProgress.setVisibility(View.GONE);
                break;
            //*************** Voice Reminder context *********************
        }
    }

    /**
     * Opens the bulk snooze dialog and applies its result to every row, then closes the screen
     * when the dialog reports done.
     */
    private void snoozeAll() {
        try {
            // Only the five-argument callback acts; the single-flag callback is left empty.
            DialogSnooze.show(context, Lang.getString(context, R.string.action_snooze_all), new DialogSnooze.AfterDialog() {
                @Override
                public void run(boolean bDone) {
                }

                @Override
                public void run(boolean bDone, boolean specificDate, String sUnit, int iDate, String sDate) {
                    EditFx.hideFocus(context, getCurrentFocus());
                    // Cancelling the dialog leaves rows and screen as they are.
                    if (bDone) {
                        try {
                            if (alReminders.size() > 0) {
                                notificationAlert.stop(false);
                            }
                            for (int i = alReminders.size() - 1; i >= 0; i--) {
                                // The dialog's values are passed positionally as exact, unit,
                                // duration and exactTime, and each row
                                // counts as popped up. The loop runs backwards because each call
                                // removes row i.
                                snoozeReminder(i, specificDate, sUnit, iDate, sDate, true);
                            }
                        } catch (Exception e) {
                            Log.e("snoozeAll", e.toString());
                        }
                        // The screen closes after the loop even if an exception stopped it
                        // partway.
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("snoozeAll", e.toString());
        }
    }

    /**
     * Queues only rows whose REMIND_ON is before a chosen date, then shows a toast with that count
     * and closes the screen.
     */
    private void moveTill() {
        try {
            DialogMoveToQ.show(context, Lang.getString(context, R.string.label_move_to_q_till), new DialogMoveToQ.AfterDialog() {
                @Override
                public void run(boolean bDone) {
                }

                @Override
                public void run(boolean bDone, boolean specificDate, String sUnit, int iDate, String sDate) {
                    EditFx.hideFocus(context, getCurrentFocus());
                    if (bDone) {
                        try {
                            // The cut-off is either the chosen date string or an offset from now
                            // built with DateUtils.getDateTime(iDate, sUnit).
                            Date date = specificDate ? DateUtils.getDateTime(sDate) : DateUtils.getDateTime(iDate, sUnit);
                            int reminders_affected = 0;
                            if (alReminders.size() > 0) {
                                notificationAlert.stop(false);
                            }
                            for (int i = alReminders.size() - 1; i >= 0; i--) {
                                // The comparison is strict, so a row due exactly at the cut-off
                                // stays listed.
                                if (DateUtils.getDateTime(alReminders.get(i).getAsString("REMIND_ON")).before(date)) {
                                    reminders_affected++;
                                    moveReminder(i, true);
                                }
                            }
                            // The toast reports only the rows actually moved, e.g. 2 of 5.
                            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_reminders_moved_to_q, reminders_affected));
                        } catch (Exception e) {
                            Log.e("moveTill", e.toString());
                        }
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("moveTill", e.toString());
        }
    }

    /**
     * Asks for confirmation before queueing every row; the negative button does nothing.
     */
    private void moveAllToQIf() {
        new AlertDialog.Builder(Activity_ReminderAlert.this).setTitle(R.string.action_move_all_to_q).setMessage(Lang.getString(context, R.string.label_confirm) + " " + Lang.getString(context, R.string.action_move_all_to_q) + "?").setNegativeButton(R.string.action_no_need, null).setPositiveButton(R.string.action_move_to_q, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveAllToQ();
            }
        }).show();
    }

    /**
     * Queues all rows through moveReminders(true); any exception is logged.
     */
    private void moveAllToQ() {
        try {
            moveReminders(true);
        } catch (Exception e1) {
            Log.e("moveAllToQ", e1.toString());
        }
    }

    /**
     * Routes returning screens: the voice guide resumes listening, the silence screen snoozes
     * past-due rows and resets the missed list, and every other request reloads the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            //*************** Voice Org context *********************
            if (requestCode == REQ_VOICE_GUIDE) {
                // Listening resumes right after the voice guide, with the start button hidden and
                // the panel shown.
                showHideVoiceButton(false);
                lvSpeechProgress.setVisibility(View.VISIBLE);
                reminderVoiceHelper.resumeEx();
            } else //*************** Voice Org context *********************
                if (requestCode == REQ_SILENCE) {
                    snoozeReminders(true);
                    NotificationAlert.resetMissedRemindersList(context, true);
                } else {
                    // Reloading rebuilds rows from the database and the current intent extras, so
                    // rows handled on another screen disappear and an empty result closes this
                    // screen.
                    refreshRemindersList();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
