/*
 * Shows the stored quick reminders in a fast-scroll recycler list and refreshes each bound row's
 * time labels once a second from a Timer. The screen runs in one of two modes chosen in onCreate
 * from the launch intent. In normal mode it is a plain list with add buttons. In alert mode it
 * wakes the screen, shows above the lock screen, publishes itself through mAlertInstance, plays
 * the NotificationAlert and animates expired rows. Row taps go through OnReminderClick, which
 * stops the alarm and then resets, cancels, adds or calls, while refreshList reloads from
 * QuickReminders and may redirect to Activity_QuickReminderSet or close. onCreate must build the
 * store, alert and adapter before the first refreshList, and alTimerItems is sized by refreshList,
 * filled by onBindView and read by the timer.
 */
package main.java.com.selvavia._new_ui.module_quick_reminder;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.database.Table_NotificationHistory;

import net.gotev.speech.SpeechAndVoice;

public class Activity_QuickReminderList extends ActivityEx
{
    /**
     * Public static handle on the alert-mode screen. It is set only when IS_ALERT is true (in
     * onCreate and onResume) and nulled in onPause, onDestroy and non-alert onCreate, so it is
     * non-null only between an alert-mode resume and the next pause.
     */
    public static Activity_QuickReminderList mAlertInstance = null;

    /**
     * Intent extra key read in onCreate and passed on to every Activity_QuickReminderSet launch,
     * so the set screen gets the same mode flag.
     */
    public static final String _IS_ALERT = "is_alert";

    private TextView          tvNoData                  = null;
    private FastScrollRecyclerView rvQuickReminders     = null;
    private ArrayList<QuickReminders.QuickReminder> alQuickReminders;
    private RecyclerListAdapter<QuickReminders.QuickReminder> raQuickReminders;
    private Timer                        timerChronometer          = null;
    /**
     * IS_ALERT ends up true only when the intent asked for alert mode without RESET_CONTENT;
     * IS_RESET makes refreshList forward to the set screen with the intent's "ID".
     */
    private boolean                      IS_ALERT                  = false;
    private boolean                      IS_RESET                  = false;
    /**
     * Row views indexed by adapter position, so the one-second timer can rewrite labels without
     * rebinding; recreated by refreshList and filled by onBindView.
     */
    private View[]                       alTimerItems              = null;
    private NotificationAlert notificationAlert;

    private QuickReminders quickReminders;
    private QuickReminderNotes quickReminderNotes;
    /**
     * Binder that turns off swipe-dismiss and drag-move by returning false, makes a plain row tap
     * stop the alarm, and fills each row in onBindView.
     */
    private final RecyclerListAdapter.Binder mBinder  = new RecyclerListAdapter.Binder()
    {
        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position)
        {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition)
        {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position)
        {
            stopAlarm();
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position)
        {
            return false;
        }

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position)
        {
            try
            {
                // A view is recorded only if its position fits the array, which is null until a
                // load finds at least one reminder.
                if(alTimerItems != null && alTimerItems.length > position)
                {
                    alTimerItems[position] = holder.mItemView;
                }

                TextView  tvDescription1 = holder.mItemView.findViewById(R.id.tvDescription1);
                TextView  tvDescription2 = holder.mItemView.findViewById(R.id.tvDescription2);
                TextView  tvDescription3 = holder.mItemView.findViewById(R.id.tvDescription3);
                Button    btnReset       = holder.mItemView.findViewById(R.id.btnReset);
                Button    btnCancel      = holder.mItemView.findViewById(R.id.btnCancelReminder);
                Button    btnAdd         = holder.mItemView.findViewById(R.id.btnAddNew);
                WebView   wvGIF          = holder.mItemView.findViewById(R.id.wvGIF);
                View      vwDivider      = holder.mItemView.findViewById(R.id.vwDivider);
                View llContactInfo = holder.mItemView.findViewById(R.id.llContactInfo);
                TextView tvContactInfo = holder.mItemView.findViewById(R.id.tvContactInfo);

                // One listener per bound row, holding the position at bind time; its onClick picks
                // the action from the id of the tapped view.
                OnReminderClick onclick  = new OnReminderClick(context, position);
                // Adding new reminders is offered only outside alert mode.
                if(!IS_ALERT)
                {
                    btnAdd.setVisibility(View.VISIBLE);
                    btnAdd.setOnClickListener(onclick);
                }
                else
                {
                    btnAdd.setVisibility(View.GONE);
                }

                // Only reminders whose note equals the recent-call marker show the contact block;
                // tapping it goes to callNumber through the listener.
                if(alQuickReminders.get(position).mReminderNote.equals(QuickReminders._QUICK_REMINDER_RECENT_CALL))
                {
                    llContactInfo.setVisibility(View.VISIBLE);
                    tvContactInfo.setText(alQuickReminders.get(position).infoDetails());
                    llContactInfo.setOnClickListener(onclick);
                }
                else
                {
                    llContactInfo.setVisibility(View.GONE);
                }

                updateTimerLabelsFor(position, tvDescription1, tvDescription2, tvDescription3);
                // During an alert, an expired reminder's cancel button reads as stop, but both
                // wordings lead to cancelAReminder.
                if(IS_ALERT && alQuickReminders.get(position).isExpired())
                {
                    btnCancel.setText(R.string.action_stop_quick_reminder);
                }
                else
                {
                    btnCancel.setText(R.string.action_cancel_quick_reminder);
                }

                // The divider is hidden on the last row, and a one-item list's only row is also
                // the last. Example: size 3 shows dividers on rows 0 and 1 and hides it on row 2.
                if(position == 0 && alQuickReminders.size() == 1)
                {
                    vwDivider.setVisibility(View.GONE);
                }
                else  if(position == alQuickReminders.size() - 1)
                {
                    vwDivider.setVisibility(View.GONE);
                }
                else
                {
                    vwDivider.setVisibility(View.VISIBLE);
                }

                btnReset.setOnClickListener(onclick);

                tvDescription1.setOnClickListener(onclick);
                tvDescription2.setOnClickListener(onclick);
                tvDescription3.setOnClickListener(onclick);
                wvGIF.setOnClickListener(onclick);
                btnReset.setOnClickListener(onclick);
                btnCancel.setOnClickListener(onclick);

                // Same test as the button wording: the animation plays only for expired reminders
                // in alert mode, and otherwise the WebView is hidden so a reused row does not keep
                // it.
                if(IS_ALERT && alQuickReminders.get(position).isExpired())
                {
                    startAlarmAnimation(wvGIF);
                }
                else
                {
                    wvGIF.setVisibility(View.GONE);
                }
            }
            catch(Exception e)
            {
                Log.e("onBindView", e.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        IS_ALERT = getIntent().getBooleanExtra(_IS_ALERT, false);
        IS_RESET = getIntent().getBooleanExtra("RESET_CONTENT", false);
        // Reset wins over alert: an intent with both extras true yields IS_ALERT false.
        IS_ALERT = IS_ALERT && !IS_RESET;
        if(IS_ALERT)
        {
            mAlertInstance = this;
            // Wake the screen and show the alert above the lock screen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                         | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                         | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                         | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            if(PermissionManager.is27())
            {
                // These Activity methods exist only from API level 27, so they are called in
                // addition to the window flags when PermissionManager.is27() holds.
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
        }
        else
        {
            mAlertInstance = null;
        }
        setContentView(R.layout.__activity_quickreminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Paired with SpeechAndVoice.shutdown in onDestroy.
        SpeechAndVoice.init(this);
        try
        {
            tvNoData         = findViewById(R.id.tvNoData);
            rvQuickReminders = findViewById(R.id.rvQuickReminders);
            // With no item animator, removals and full refreshes redraw rows at once.
            rvQuickReminders.setItemAnimator(null);
            timerChronometer = new Timer();
            quickReminders = new QuickReminders(context);
            quickReminderNotes = new QuickReminderNotes(context, Db);
            // The alert is built with the root view and the current active reminder texts.
            // refreshList later restarts it in alert mode or drops it in normal mode.
            notificationAlert = NotificationAlert.init(context, Db, rvQuickReminders.getRootView(), quickReminders.activeReminderTexts(), null);
            notificationAlert.ALERT_MODE = NotificationAlert.ALERT_MODE_QUICK_REMINDER;
            // initializeList must come before refreshList, because refreshList clears
            // alQuickReminders and notifies the adapter. Any failure in this block is only logged.
            initializeList();
            refreshList(false);
        }
        catch(Exception e)
        {
            Log.e("onCreate", e.toString());
        }
    }

    private void initializeList()
    {
        try
        {
            alQuickReminders = new ArrayList<>();
            // alQuickReminders is given to the adapter as its item list and mBinder as its binder,
            // so later edits to the list appear after a notify call.
            raQuickReminders = new RecyclerListAdapter(this, rvQuickReminders, R.layout.__activity_quickreminder_item, alQuickReminders, null, mBinder);
        }
        catch(Exception e)
        {
            Log.e("initializeList", e.toString());
        }
    }

    /**
     * Timer-driven pass over every recorded row view, reusing the per-row overload. An exception
     * ends the pass until the next tick.
     */
    private void updateTimerLabelsFor()
    {
        try
        {
            if(alTimerItems != null && alTimerItems.length > 0)
            {
                for(int i = 0; i < alTimerItems.length; i++)
                {
                    View view = alTimerItems[i];
                    updateTimerLabelsFor(i, view.findViewById(R.id.tvDescription1), view.findViewById(R.id.tvDescription2), view.findViewById(R.id.tvDescription3));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Line one is the note. Line two is the start and end times in small text, then the "set for"
     * duration in bold red. Line three depends on the getRemining value: above 0 shows the time
     * remaining, -60 to 0 hides it, and below -60 shows the total running time plus the overrun.
     * Example: -30 hides line three; -90 shows the total and overrun.
     */
    private void updateTimerLabelsFor(int position, TextView tv1, TextView tv2, TextView tv3)
    {
        try
        {
            tv1.setText(alQuickReminders.get(position).mReminderNote);
            Date dtTimer = alQuickReminders.get(position).mReminderFrom;
            tv2.setText(Html.fromHtml("<small>" + DateUtils.getLocalTime(dtTimer, true) + " - " +
                                             DateUtils.getLocalTime(alQuickReminders.get(position).mReminderWhen, true) + "</small><br>" +
                                             "<font color='#ff2244'><strong>" + Lang.getString(context, R.string.label_set_for) + " " + alQuickReminders.get(position).durnStr() + "</strong></font>"));

            long diffSecs = Alarm_Receiver.getRemining(alQuickReminders.get(position).mReminderWhen);
            if(diffSecs > 0)
            {
                tv3.setVisibility(View.VISIBLE);
                // The flag passed to timeStr is true only when the value exceeds 60: 45 gives
                // false, 120 gives true.
                tv3.setText(Lang.getString(context, R.string.label_xx_remining, DateUtils.timeStr(diffSecs, diffSecs > 60)));
            }
            else if(diffSecs >= -60)
            {
                tv3.setVisibility(View.GONE);
                tv3.setText("");
            }
            else
            {
                diffSecs = Math.abs(Alarm_Receiver.getRunning(alQuickReminders.get(position).mReminderFrom));
                tv3.setVisibility(View.VISIBLE);
                tv3.setText(Html.fromHtml("Total " + DateUtils.timeStr(diffSecs, diffSecs > 0)
                                                  + " " +
                                                  "(+" +
                                                  DateUtils.timeStr(Math.abs(Alarm_Receiver.getRunningOver(alQuickReminders.get(position).mReminderWhen)), false).trim()
                                                  + ")"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the set screen for this reminder's ID with request code 1. The result comes back
     * through onActivityResult, which refreshes or closes.
     */
    public void resetReminder(int position)
    {
        try
        {
            Intent intent = new Intent(context, Activity_QuickReminderSet.class);
            intent.putExtra(_IS_ALERT, IS_ALERT);
            intent.putExtra("ID", alQuickReminders.get(position).mReminderID);
            startActivityForResult(intent, 1);
        }
        catch(Exception e)
        {
            Log.e("resetReminder", e.toString());
        }
    }

    public void callNumber(int position)
    {
        try
        {
            // Hands the contact's number and name to CommunicationUtils as a call request; the
            // other arguments are empty or null.
            CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_CALL,
                    alQuickReminders.get(position).mContactNumber, "",
                    alQuickReminders.get(position).mContactName, "",
                    "", "", "",null);
            // After 3000 ms the reminder at the same position is cancelled on the UI thread.
            rvQuickReminders.postDelayed(() -> runOnUiThread(() -> cancelAReminder(position)), 3000);
        }
        catch(Exception e)
        {
            Log.e("callNumber", e.toString());
        }
    }

    /**
     * Snooze: the reminder is copied by parsing its string form, then removed, then re-added with
     * its note and contact and a delay of the absolute minutes between now and reminderTime. The
     * screen then finishes. Example: reminderTime 10 minutes ahead re-adds with 10.
     */
    public void snoozeAReminder(int position, Date reminderTime)
    {
        try
        {
            QuickReminders.QuickReminder reminderBk = QuickReminders.QuickReminder.from(alQuickReminders.get(position).toString());
            // The row leaves the list only if the store removal succeeded; the full notify runs
            // either way.
            if(quickReminders.removeAReminder(alQuickReminders.get(position).mReminderID))
            {
                alQuickReminders.remove(position);
                raQuickReminders.notifyItemRemoved(position);
            }
            raQuickReminders.notifyDataSetChanged();

            quickReminders.addReminder(reminderBk.mReminderNote, (int) DateUtils.diffInMinutesAbs(DateUtils.getDateTime(), reminderTime),reminderBk.mContactName,reminderBk.mContactNumber);
            hideFocus(rvQuickReminders);
            finish();
        }
        catch(Exception e)
        {
            Log.e("cancelAReminder", e.toString());
        }
    }


    /**
     * Removes the reminder from the store and, on success, from the list. Once the last one is
     * gone it calls hideFocus and finishes.
     */
    private void cancelAReminder(int position)
    {
        try
        {
            if(quickReminders.removeAReminder(alQuickReminders.get(position).mReminderID))
            {
                alQuickReminders.remove(position);
                raQuickReminders.notifyItemRemoved(position);
            }
            raQuickReminders.notifyDataSetChanged();
            if(alQuickReminders.size() == 0)
            {
                hideFocus(rvQuickReminders);
                finish();
            }
        }
        catch(Exception e)
        {
            Log.e("cancelAReminder", e.toString());
        }
    }

    /**
     * Public entry that posts refreshList(false) to run 500 ms later on the list view's queue, so
     * redirects and the alert restart stay enabled.
     */
    public void refreshListAfter()
    {
        try
        {
            rvQuickReminders.postDelayed(() -> refreshList(false), 500);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reloads from the store, merges into alQuickReminders, toggles the empty label and restarts
     * the timer. With ignoreAutoRedirect true, as after onActivityResult, it neither restarts the
     * alert nor opens the set screen for an empty normal-mode list.
     */
    public void refreshList(boolean ignoreAutoRedirect)
    {
        try
        {
            alQuickReminders.clear();
            quickReminders.loadAllReminders();
            if(quickReminders.alRemindersList != null && quickReminders.alRemindersList.size() > 0)
            {
                // The array is recreated only when reminders exist; an empty load keeps the
                // previous array.
                alTimerItems = new View[quickReminders.alRemindersList.size()];
            }
            raQuickReminders.mergeLists(quickReminders.alRemindersList, alQuickReminders);
            raQuickReminders.notifyDataSetChanged();
            tvNoData.setVisibility(alQuickReminders.size() > 0 ? View.GONE : View.VISIBLE);
            rvQuickReminders.setVisibility(alQuickReminders.size() == 0 ? View.GONE : View.VISIBLE);
            // startTimerChronometer cancels any running timer first, so repeated refreshes leave
            // one timer.
            startTimerChronometer();

            if(IS_ALERT && !ignoreAutoRedirect)
            {
                try
                {
                    if(notificationAlert != null)
                    {
                        // Stop first, then start 500 ms later, so the alert replays against the
                        // reloaded list.
                        notificationAlert.stop(false);
                    }
                }catch(Exception e){e.printStackTrace();}
                rvQuickReminders.postDelayed(()->{
                    try
                    {
                        if(notificationAlert != null)
                        {
                            notificationAlert.start();
                        }
                    }catch(Exception e){e.printStackTrace();}
                }, 500);
                // Writes the active reminder texts to notification history on each alert-mode
                // refresh that does not ignore redirects.
                new Table_NotificationHistory(this, Db).set("Q", 0, quickReminders.activeReminderTextsForNotification());
            }
            else if(!IS_ALERT)
            {
                // Outside alert mode the alert is dropped, so later stopAlarm calls hit null and
                // their catch makes them do nothing.
                notificationAlert = null;
            }

            // An empty list closes an alert screen. In normal mode, unless redirects are ignored,
            // it opens the set screen and closes this one.
            if(alQuickReminders.size() == 0)
            {
                if(IS_ALERT)
                {
                    onBackPressed();
                }
                else if(!ignoreAutoRedirect)
                {
                    Intent intent = new Intent(context, Activity_QuickReminderSet.class);
                    intent.putExtra(_IS_ALERT, IS_ALERT);
                    if(IS_RESET)
                    {
                        // The reset ID is forwarded with 0 as the default when the extra is
                        // absent.
                        intent.putExtra("ID", getIntent().getIntExtra("ID", 0));
                    }
                    startActivity(intent);
                    onBackPressed();
                }
            }
            else if(IS_RESET)
            {
                Intent intent = new Intent(context, Activity_QuickReminderSet.class);
                intent.putExtra(_IS_ALERT, IS_ALERT);
                intent.putExtra("ID", getIntent().getIntExtra("ID", 0));
                startActivity(intent);
                onBackPressed();
            }
        }
        catch(Exception e)
        {
            Log.e("refreshList", e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.ja_menu_add_close, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Clears the static handle before stopping the alarm, the timer and speech.
        mAlertInstance = null;
        stopAlarm();
        stopTimerChronometer();
        SpeechAndVoice.shutdown();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        try
        {
            // Alarm and timer are stopped only 5000 ms after pausing, and onResume removes that
            // callback, so returning within 5 s keeps both running.
            tvNoData.postDelayed(runStopAlarms, 5000);
        }
        catch(Exception e)
        {
        }
        mAlertInstance = null;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        try
        {
            tvNoData.removeCallbacks(runStopAlarms);
        }
        catch(Exception e)
        {
        }
        // Alert mode re-publishes the instance; normal mode requests the battery permission when
        // PermissionManager reports it not enabled.
        if(IS_ALERT)
        {
            mAlertInstance = this;
        }
        else
        {
            if(!PermissionManager.getInstance(this).powerManagerEnabled())
            {
                PermissionManager.getInstance(this).set(null).request(PermissionManager.PERMISSION_BATTERY);
            }
        }
        super.onResume();
    }

    /**
     * Stops the alarm and the timer; scheduled by onPause, removed by onResume.
     */
    private final Runnable runStopAlarms = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                stopAlarm();
                stopTimerChronometer();
            }
            catch(Exception e)
            {
            }
        }
    };

    /**
     * Shared close path for back, home, cancel and empty lists. In alert mode expired reminders
     * are cleared from the store before finishing.
     */
    @Override
    public void onBackPressed()
    {
        stopAlarm();
        hideFocus(rvQuickReminders);
        if(IS_ALERT)
        {
            quickReminders.clearExpiredReminders();
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_add:
                Intent intent = new Intent(context, Activity_QuickReminderSet.class);
                intent.putExtra(_IS_ALERT, IS_ALERT);
                startActivityForResult(intent, 1);
                break;
            case R.id.action_cancel:
                onBackPressed();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns false whether or not an item matched.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result carrying EMPTY true closes this screen. Otherwise it refreshes with redirects
        // ignored, so no alert restart or set-screen launch follows.
        if(data != null && data.getBooleanExtra("EMPTY", false))
        {
            onBackPressed();
        }
        else
        {
            refreshList(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startTimerChronometer()
    {
        try
        {
            stopTimerChronometer();
            timerChronometer = new Timer();
            // Fixed-rate schedule: first run after 1000 ms, then every 1000 ms. Each tick posts to
            // the UI thread because views may only be changed there.
            timerChronometer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                updateTimerLabelsFor();
                            }
                            catch(Exception e)
                            {
                            }
                        }
                    });
                }
            }, 1000, 1000);
        }
        catch(Exception e)
        {
            Log.e("startTimerChronometer", e.toString());
        }
    }

    private void stopTimerChronometer()
    {
        try
        {
            // The catch covers a null or already-cancelled timer.
            timerChronometer.cancel();
        }
        catch(Exception e)
        {
        }
    }

    private void stopAlarm()
    {
        try
        {
            // A null notificationAlert in normal mode makes this a no-op through the catch.
            notificationAlert.stop(false);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Outside alert mode it returns at once. Otherwise it loads the asset page into the WebView
     * with a software layer and makes the background transparent once loaded, using a hardware
     * layer from KitKat on. Either error callback hides the WebView.
     */
    private void startAlarmAnimation(final WebView wvGIF)
    {
        try
        {
            if(!IS_ALERT)
            {
                return;
            }
            wvGIF.setVisibility(View.VISIBLE);
            wvGIF.getSettings().setAllowUniversalAccessFromFileURLs(true);
            wvGIF.getSettings().setAllowFileAccessFromFileURLs(true);
            wvGIF.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView webView, String url)
                {
                    super.onPageFinished(webView, url);
                    webView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                    else
                    {
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }

                @Override
                public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl)
                {
                    wvGIF.setVisibility(View.GONE);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                {
                    wvGIF.setVisibility(View.GONE);
                    super.onReceivedError(view, request, error);
                }
            });
            wvGIF.loadUrl("file:///android_asset/alarm_gif.htm");
            wvGIF.setBackgroundColor(getResources().getColor(R.color.__colorPrimaryDark));
            wvGIF.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Position-bound click handler. Every tap stops the alarm first; ids outside the switch, such
     * as the description labels and the WebView, only stop it.
     */
    private class OnReminderClick implements View.OnClickListener
    {
        private Context mContext  = null;
        private int     mPosition = 0;

        OnReminderClick(Context context, int position)
        {
            mContext  = context;
            mPosition = position;
        }

        @Override
        public void onClick(View v)
        {
            stopAlarm();
            try
            {
                switch(v.getId())
                {
                    case R.id.btnReset:
                        resetReminder(mPosition);
                        break;
                    case R.id.btnCancelReminder:
                        cancelAReminder(mPosition);
                        break;
                    case R.id.btnAddNew:
                        Intent intent = new Intent(context, Activity_QuickReminderSet.class);
                        intent.putExtra(_IS_ALERT, IS_ALERT);
                        startActivityForResult(intent, 1);
                        break;
                    case R.id.llContactInfo:
                        callNumber(mPosition);
                        break;
                }
            }
            catch(Exception e)
            {
                Log.e("OnReminderClick", e.toString());
            }
        }
    }

    /**
     * Compares the launch intent's EXTRA_TEXT with the given text using TextUtils.equals, which
     * treats two nulls as equal; any exception yields false.
     */
    public boolean sameReminders(String reminders)
    {
        try
        {
            return TextUtils.equals(getIntent().getStringExtra(Intent.EXTRA_TEXT), reminders);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
