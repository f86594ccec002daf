/*
 * Shows a list of reminder rows and carries out the actions their buttons start: calling,
 * messaging, playing a prayer track, snoozing, completing, moving to or from the queue, and
 * opening the matching entry screen. ReminderAdapter holds the row list and the
 * RecyclerListAdapter built over it, and ReminderBinder fills each row. Each row's OnItemClick
 * reaches back through the binder into this adapter, reads the row's ContentValues by position,
 * and calls the adapter's methods. Calls and messages go through callOrSMS, which picks a number
 * from the memo text, a contact uri or a group id. After a snooze, completion or move, the view is
 * refreshed and the row's missed alert is cleared.
 */
package main.java.com.selvavia._new_ui.module_reminders.reminders;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvavia.musicplayer.PlayerNotificationService;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Notification;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogSnooze;
import main.java.com.selvavia._new_ui.custom_classes.libraries.IntentCalls;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.database.Table_EventTemplates;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;
import main.java.com.selvavia._new_ui.module_festivals.Activity_Templates;
import main.java.com.selvavia._new_ui.module_messaging.Activity_ComposeMessages;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_PLST;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_Prayer;
import main.java.com.selvavia._new_ui.static_fx.EditFx;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

/**
 * Owns the reminder rows for one ReminderViewBase. initialize must run before any other method,
 * because the list, binder and RecyclerListAdapter stay null until then.
 */
public class ReminderAdapter {
    /**
     * The owning view; it supplies the context, the fragment that hosts the RecyclerView, the
     * display mode and the database handle used when looking up notifications.
     */
    public final ReminderViewBase mReminderView;
    /**
     * One ContentValues per row, read by column name such as ID, PID, TYPE, TASK_TYPE,
     * DESCRIPTION, MEMO and CONTACT_URI; positions index into this list.
     */
    public ArrayList<ContentValues> alReminders;
    /**
     * Built over alReminders in initialize; afterCompleted removes from the list and then notifies
     * this adapter so the two stay in step.
     */
    public  RecyclerListAdapter<ContentValues> raReminders;
    public Context context;
    /**
     * Created in initialize with this adapter, so row click handlers can reach back to alReminders
     * and the action methods.
     */
    public ReminderBinder mReminderBinder;

    /**
     * Only stores the view and copies its context; building the list and adapter is left to
     * initialize.
     */
    public ReminderAdapter(ReminderViewBase mReminderView) {
        this.mReminderView = mReminderView;

        context = mReminderView.context;
    }

    /**
     * Any exception while building is printed and swallowed, which leaves raReminders null or only
     * partly set up.
     */
    public void initialize() {
        try {
            // A fresh list on each call, so a second initialize drops earlier rows and builds a
            // new adapter over the empty list.
            alReminders = new ArrayList<>();
            mReminderBinder = new ReminderBinder(this);

            // The default row layout is __lv_reminder. The listener below chooses a view type per
            // row and inflates other layouts for some types.
            raReminders = new RecyclerListAdapter<ContentValues>(context, mReminderView.mFragment.rvReminders,
                    R.layout.__lv_reminder, alReminders, null, mReminderBinder,
                    new RecyclerListAdapter.ViewHolderListener() {
                        @Override
                        public int getItemViewType(int position) {
                            // In reminder mode every row uses type 0. In other modes the type
                            // comes from TASK_TYPE: PLAN, PLST and TIMR give 2, the plan layout.
                            if (mReminderView.mMode == ReminderViewBase._MODE_REMINDER) {
                                return 0;
                            } else {
                                // TASK_TYPE must be present, because switching on a null string
                                // throws.
                                switch (alReminders.get(position).getAsString("TASK_TYPE")) {
                                    case "PLAN":
                                    case "PLST":
                                    case "TIMR":
                                        return 2;
                                    // An empty TASK_TYPE with TYPE "C" gives 3, the medicine
                                    // layout. An empty TASK_TYPE with any other TYPE falls out of
                                    // the switch to 0. For example, TASK_TYPE "" with TYPE "C"
                                    // gives 3, and TASK_TYPE "" with TYPE "T" gives 0.
                                    case "":
                                        if (TextUtils.equals(alReminders.get(position).getAsString("TYPE"), "C"))
                                            return 3;
                                }
                                return 0;
                            }
                        }

                        @Override
                        public View onCreateViewHolder(ViewGroup parent, int viewType) {
                            // Only types 2 and 3 get a layout inflated here; for every other type
                            // this returns null.
                            switch (viewType) {
                                case 2:
                                    return LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.__lv_reminder_plan, parent, false);
                                case 3:
                                    return LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.__lv_reminder_medicine, parent, false);
                            }
                            return null;
                        }

                        @Override
                        public RecyclerListAdapter.ItemViewHolder onCreateItemHolder(RecyclerListAdapter adapter, View view, int viewType) {
                            // Returns no custom holder for any view type.
                            return null;
                        }
                    });
            // A transparent 6dp divider gives spacing between cards without drawing a line.
            raReminders.mDividerItemDecoration.setDrawable(
                    context.getResources().getDrawable(R.drawable.__divider_transparent_6dp));
            // Registers R.id.handle as the row's handle view with the list adapter.
            raReminders.handlerID = R.id.handle;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the send-message button. When no callback is given and the position is valid, it
     * builds one that runs only on success: it hides the keyboard focus and then calls
     * afterSnooze, which refreshes the list and clears that row's missed alert.
     */
    public boolean sendMessageTo(int PID, int MSG_TYPE, String CONTACT_URI,
                                    final int position, String memo, final String msgBody, boolean numberSelectPop, Activity_ComposeMessages.AfterDialog afterMessage) {
        // A negative position skips the default callback, so nothing is refreshed afterwards.
        if (afterMessage == null && position >= 0) {
            afterMessage = new Activity_ComposeMessages.AfterDialog() {
                @Override
                public void run(boolean pRCN) {
                    if (pRCN) {
                        EditFx.hideFocus(context, mReminderView.mFragment.getActivity().getCurrentFocus());
                        afterSnooze(position);
                    }
                }
            };
        }
        // memo is where the numbers are searched, and msgBody is the text to send. numberSelectPop
        // is passed on unchanged.
        return callOrSMS(PID, MSG_TYPE, CONTACT_URI, memo, msgBody, numberSelectPop, afterMessage, null);
    }


    /**
     * The phone numbers found in MEMO, or else those of the contact at
     * CONTACT_URI, are called or messaged; several numbers are displayed
     * in a popup list for a pick.
     * <p>
     * Otherwise CONTACT_URI is taken as a group id and the group's
     * members are opened.
     */

    public boolean callOrSMS(int PID, int MSG_TYPE, String CONTACT_URI, String MEMO, final String MSG_BODY,
                                boolean numberSelectPop, final Activity_ComposeMessages.AfterDialog afterMessage,
                                CommunicationUtils.CommunicationListener mCommunicationListener) {
        // Any exception, including a number-format failure on the group branch, shows the
        // invalid-number toast and returns false.
        try {
            // can be a plain number or a uri path
            ContactData mCD = new ContactData(context);
            // The uri is resolved first, but it is used only when the memo text yields no numbers.
            mCD.getContactData(Uri.parse(CONTACT_URI));

            // Looks for phone numbers in MEMO, passing 10 as the second argument; numbers found in
            // the memo take priority over the contact and group branches.
            ArrayList<ContentValues> alNumbers =
                    CommunicationUtils.extractNumbers(MEMO, 10);

            // With numbers found: when numberSelectPop is false and there is more than one number,
            // the list is shown for a choice. Otherwise the first number is used. For example, a
            // memo with two numbers and numberSelectPop true calls or messages only the first one.
            if (alNumbers.size() > 0) {
                // Only this path passes the listener on; the message-type prompt below never
                // receives it.
                if (!numberSelectPop && alNumbers.size() != 1) {
                    CommunicationUtils.showMoreNumbers(context, alNumbers, false, MSG_BODY, null, false, mCommunicationListener);
                } else {
                    // MSG_TYPE of 0 or more means a message and goes through
                    // showMessageTypePrompt; a negative MSG_TYPE means a phone call.
                    if (MSG_TYPE >= 0) {
                        showMessageTypePrompt(PID, MSG_TYPE, alNumbers.get(0).getAsString("number"), "", MSG_BODY, afterMessage);
                    } else {
                        CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_CALL, alNumbers.get(0).getAsString("number"),
                                MSG_BODY, alNumbers.get(0).getAsString("name"), "", "", "", "", mCommunicationListener);
                    }
                }
            } else if (mCD.valid()) {
                // handle a contact uri
                if (MSG_TYPE >= 0) {
                    // Takes the first number stored on the contact. The NUMBER key is upper-case
                    // here, unlike the lower-case number key of the extracted list.
                    showMessageTypePrompt(PID, MSG_TYPE, mCD.PhoneNumberList.get(0).getAsString("NUMBER"), "", MSG_BODY, afterMessage);
                } else {
                    mCD.communicate(CommunicationUtils.CM_TYPE_CALL, MEMO, mCommunicationListener);
                }
            } else if (!CONTACT_URI.equals("") && !CONTACT_URI.contains("content")) {
                // handle a group id
                Intent mIntent = new Intent(context, Activity_GroupsMembers.class);
                // Reached only for a non-empty value that does not contain "content". A
                // non-numeric value throws here and ends in the toast below.
                mIntent.putExtra("ID", Integer.parseInt(CONTACT_URI));
                mIntent.putExtra("GRP_NAME", MEMO);
                mIntent.putExtra("VIEW_MODE", 1);
                mIntent.putExtra("CALL_NOW", true);
                mIntent.putExtra("LOCK_SCREEN", false);
                mIntent.putExtra("FROM_REMINDER", true);
                mIntent.putExtra("FROM_REMINDER_ID", 0);

                // Starts the group members screen in view mode 1 with CALL_NOW set, and tags it as
                // coming from a reminder with reminder id 0.
                mReminderView.mFragment.getActivity().startActivity(mIntent);
            } else {
                // Empty uri, no memo numbers and no valid contact: nothing can be contacted.
                MsgHelper.ToastIt(context, R.string.msg_invalid_number);
                return false;
            }
            return true;
        } catch (Exception e) {
            // The catch ends in the same toast as the invalid branch, so the user sees one message
            // for both.
            Log.e("callOrSMS", e.toString(), e);
            MsgHelper.ToastIt(context, R.string.msg_invalid_number);
        }
        return false;
    }


    /**
     * Showing a popup dialog to select message type
     *
     * @param MSG_TYPE above 0 sends right away with that type
     */

    private void showMessageTypePrompt(final int PID, int MSG_TYPE, final String number, String memo,
                                       final String msgBody, final Activity_ComposeMessages.AfterDialog afterMessage) {
        try {
            // A positive MSG_TYPE sends at once. Zero shows the chooser, so a message type stored
            // on a row can bypass the prompt.
            if (MSG_TYPE > 0) {
                sendAMessageWith(PID, MSG_TYPE, number, memo, msgBody, afterMessage);
            } else {
                // WhatsApp is offered only when it is installed, which changes how list indexes
                // map to message types.
                boolean bShowWhatsApp = StaticFxs.hasWhatsApp(context);
                new AlertDialog.Builder(context)
                        .setTitle(R.string.via)
                        .setItems(bShowWhatsApp ? new String[]{"SMS", "Whatsapp", "Email"} : new String[]{"SMS", "Email"},
                                (dialog, which) -> {
                                    // Maps the picked index onto 1 = SMS, 2 = WhatsApp, 3 = Email.
                                    // With WhatsApp listed, index 2 gives 2+1+0 = 3 (Email).
                                    // Without it, index 1 (Email) gives 1+1+1 = 3, and index 0
                                    // gives 1 (SMS).
                                    sendAMessageWith(PID, which + 1 + (bShowWhatsApp ? 0 : which), number, memo, msgBody, afterMessage);
                                })
                        .setNegativeButton(R.string.action_cancel, null)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendAMessageWith(int PID, int MSG_TYPE, String number, String memo,
                                  String msgBody, Activity_ComposeMessages.AfterDialog afterMessage) {
        try {
            // 2 opens WhatsApp for the number and 3 opens email with the body only, so no address
            // is filled in.
            switch (MSG_TYPE) {
                case 2:
                    // Whatsapp
                    CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_WA,
                            number, msgBody, "", "", "", "", "", null);
                    break;
                case 3:
                    // Email
                    CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_EMAIL,
                            "", msgBody, "", "", "", "", "", null);
                    break;
                // Any other type, including 1, opens the in-app SMS sender for the PID with the
                // body and the callback.
                default:
                    Reminder.showSendMessage(context, PID, 0, msgBody, afterMessage, false);
                    break;
            }
            // Runs the callback with true once the chosen sender has been started without an
            // exception. The SMS case passes the same callback into the sender as well, so it is
            // handed to it and also run here.
            if (afterMessage != null)
                afterMessage.run(true);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the callback gets false, so the default callback from sendMessageTo skips
            // the refresh.
            if (afterMessage != null)
                afterMessage.run(false);
        }
    }

    /**
     * Opens the screen for the row's source record. TYPE "S" opens the scribble view, and TYPE "T"
     * opens a to-do form chosen by TASK_TYPE. Types M, C and P, and any other type, open nothing.
     */
    public void viewReminder(int position, boolean isFromAlert) {
        int FORM_TYPE = -1;
        // FORM_TYPE stays -1 for unknown types; like the M, C and P cases, that leaves intent null
        // and the method returns early.
        switch (alReminders.get(position).getAsString("TYPE")) {
            case "S":
                FORM_TYPE = 0;
                break;
            case "M":
                FORM_TYPE = 1;
                break;
            case "C":
                FORM_TYPE = 4;
                break;
            case "T":
                FORM_TYPE = 2;
                break;
            case "P":
                FORM_TYPE = 3;
                break;
        }

        Intent intent = null;
        // For a to-do, TASK_TYPE PLST or PLAN opens the plan list form, PRAY opens the prayer
        // form, and anything else opens the general form.
        switch (FORM_TYPE) {
            case 0:
                // show the scribble
                intent = new Intent(context, Activity_Scribble_View.class);
                break;
            case 1:
                break;
            case 2:
                // show as todo
                switch (alReminders.get(position).getAsString("TASK_TYPE")) {
                    case "PLST":
                    case "PLAN":
                        intent = new Intent(context, Activity_ToDoEntry_PLST.class);
                        break;
                    case "PRAY":
                        intent = new Intent(context, Activity_ToDoEntry_Prayer.class);
                        break;
                    default:
                        intent = new Intent(context, Activity_ToDoEntry_GNRL.class);
                        break;
                }
                break;
            case 3:
                break;
            case 4:
                break;
        }
        // No screen is opened for types without a form.
        if (intent == null) return;

        // Looks up the notification for this TYPE and ID, and adds NID only when one is found.
        Notification notification = new Notification(context, mReminderView.Db);
        if (notification.get(alReminders.get(position).getAsString("TYPE"),
                alReminders.get(position).getAsInteger("ID")))
            intent.putExtra("NID", notification.NID);
        // The form is opened with PID as its ID, so it edits the source record and not the
        // reminder row.
        intent.putExtra("ID", alReminders.get(position).getAsInteger("PID"));
        intent.putExtra("FROM_REMINDER", false);
        intent.putExtra("REMINDER_ALERT", isFromAlert);
        // The result comes back to the hosting activity under request code 100.
        mReminderView.mFragment.getActivity().startActivityForResult(intent, 100);    // FORM REQUEST CODE
    }

    /**
     * Used after a snooze, a sent message or a queue move. It reloads the fragment, then drops the
     * row's ID from the missed-reminder list so its alert is gone even if nothing else removes it.
     */
    public void afterSnooze(final int position) {
        // Reads the ID from alReminders after the refresh. Any exception, for example a stale
        // position, is logged and the rest is skipped.
        try {
            // refresh the view
            mReminderView.mFragment.refreshViewResume();

            // clear the alert manually
            NotificationAlert.removeMissedReminderIDFromList(
                    context, alReminders.get(position).getAsInteger("ID"));

        } catch (Exception e) {
            Log.e("afterSnooze", e.toString(), e);
        }
    }

    /**
     * Opens the completion dialog for the row. When it finishes, afterCompleted removes the row
     * from the list.
     */
    public void updateReminder(final int position) {
        try {
            final int pid = alReminders.get(position).getAsInteger("PID");
            final int id = alReminders.get(position).getAsInteger("ID");
            final String mType = alReminders.get(position).getAsString("TYPE");

            // position is captured by the lambda, so the row must still be at that index when the
            // dialog completes.
            Reminder.showCompleteDialog(context, pid, id,
                    alReminders.get(position).getAsString("DESCRIPTION"),
                    mType, alReminders.get(position).getAsString("TASK_TYPE"),
                    alReminders.get(position).getAsString("MEMO"),
                    () -> afterCompleted(position));
        } catch (Exception e) {
            Log.e("snoozeReminder", e.toString());
        }
    }

    /**
     * Marks a reminder by id without touching the list or the view, so the caller must refresh the
     * display itself.
     */
    public void updateAReminder(final int reminderId, String type, boolean markAsCompleted, String statusMessage) {
        // The reminder id is passed through to Reminder.updateCompleted as given.
        Reminder.updateCompleted(context, reminderId, type, 0, true, markAsCompleted, statusMessage);
    }

    /**
     * Clears the missed alert first, because the row's ID can no longer be read once the row is
     * removed.
     */
    public void afterCompleted(int position) {
        try {
            // The ID is read while the row is still at this position.
            NotificationAlert.removeMissedReminderIDFromList(
                    context, alReminders.get(position).getAsInteger("ID"));

            // Removes the row from alReminders, then notifies raReminders of the removed item and
            // of a full data change.
            alReminders.remove(position);
            raReminders.notifyItemRemoved(position);
            raReminders.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("snoozeReminder.list", e.toString(), e);
        }
    }

    /**
     * Asks for confirmation before moving a row into the queue (isMove true) or out of it (isMove
     * false). The same string serves as the question text and the confirm button label.
     */
    public void moveReminderIf(final int position, final boolean isMove) {
        final int menuID = isMove ? R.string.action_move_to_q : R.string.action_remove_from_q;
        // The dialog title is the row's description. The "no need" button closes the dialog
        // without any change.
        new AlertDialog.Builder(context)
                .setTitle(alReminders.get(position).getAsString("DESCRIPTION"))
                .setMessage(Lang.getString(context, R.string.label_confirm)
                        + " "
                        + Lang.getString(context, menuID)
                        + "?")
                .setNegativeButton(R.string.action_no_need, null)
                .setPositiveButton(menuID,
                        (dialog, which) -> moveReminder(position, isMove))
                .show();
    }


    /**
     * Updates the reminder by ID and TYPE, then refreshes.
     */
    public void moveReminder(final int position, final boolean isMove) {
        try {
            int id = alReminders.get(position).getAsInteger("ID");
            String type = alReminders.get(position).getAsString("TYPE");
            Reminder.moveReminder(context, id, type, isMove, true);
        } catch (Exception e) {
            Log.e("moveReminder", e.toString());
        }
        // Runs even when the update threw, so the list is reloaded either way.
        afterSnooze(position);
    }

    /**
     * One listener per bound row, holding its position and root view. Every button in the row
     * routes through it, and the view's id decides the action.
     */
    public static class OnItemClick implements View.OnClickListener {
        ReminderBinder mBinder;
        private int mPosition;
        private View mRoot;

        /**
         * The position is fixed when the row is bound, so clicks always act on the row that was at
         * this index at bind time.
         */
        public OnItemClick(ReminderBinder binder, final int position, final View root) {
            mBinder = binder;
            mPosition = position;
            mRoot = root;
        }

        /**
         * Runs after every click from the finally block. Its switch handles no ids, so it
         * currently does nothing.
         */
        public void onClickPost(View view) {
            try {
                switch (view.getId()) {

                }
            } catch (Exception e) {

            }
        }

        /**
         * Reads the row from the adapter's list at mPosition for each action. Exceptions are
         * printed, and onClickPost still runs.
         */
        @Override
        public void onClick(final View view) {
            try {
                Runnable runnablePost = new Runnable() {
                    @Override
                    public void run() {

                    }
                };

                // Looked up from the row root, because the clicked view may be a different button
                // in the same row.
                final TextView tvMemo = mRoot.findViewById(R.id.tvMemo);
                final ImageView imgMore = mRoot.findViewById(R.id.imgMore);
                String CONTACT_URI = mBinder.mReminderAdapter.alReminders.get(mPosition)
                        .getAsString("CONTACT_URI");
                // A missing CONTACT_URI becomes empty, which callOrSMS rejects with its
                // invalid-number toast unless the memo text holds numbers.
                if (CONTACT_URI == null) CONTACT_URI = "";

                switch (view.getId()) {
                    // For the asset buttons the view tag is used both as the contact uri and as
                    // the text searched for numbers, and the row MEMO is the message body.
                    case R.id.btnAssetCall:
                        int PID = mBinder.mReminderAdapter.alReminders.get(mPosition)
                                .getAsInteger("PID");
                        // -1 makes callOrSMS place a call, and true uses the first number found.
                        mBinder.mReminderAdapter.callOrSMS(PID, -1,
                                view.getTag().toString(), view.getTag().toString(),
                                mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("MEMO"),
                                true, null, null);
                        break;
                    case R.id.btnAssetSMS:
                        PID = mBinder.mReminderAdapter.alReminders.get(mPosition)
                                .getAsInteger("PID");

                        // Type 1 goes through showMessageTypePrompt straight to the in-app SMS
                        // sender without the chooser.
                        mBinder.mReminderAdapter.callOrSMS(PID, 1,
                                view.getTag().toString(), view.getTag().toString(),
                                mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("MEMO"),
                                true, null, null);
                        break;
                    case R.id.btnMoveToQ:
                        mBinder.mReminderAdapter.moveReminderIf(mPosition, true);
                        break;
                    // CONTACT_URI holds fields joined by "---", with the track description at
                    // index 2 and the path or link at index 3. For example,
                    // "a---b---Morning---/music/x.mp3" gives "Morning" and "/music/x.mp3". Fewer
                    // than four fields throws, and the exception is caught below.
                    case R.id.btnPlayPrayer:
                        // Play Prayer
                        String CONTACT_URI_MEMO =
                                mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("CONTACT_URI");
                        // The string is split twice, once for each field.
                        String trackDescription = CONTACT_URI_MEMO.split("---")[2];
                        String mPath = CONTACT_URI_MEMO.split("---")[3];

                        // A path starting with http is opened as a uri through an intent carrying
                        // only that data.
                        if (mPath.startsWith("http")) {
                            Intent mPlayLink = new Intent();
                            mPlayLink.setData(Uri.parse(mPath));

                            mBinder.mReminderAdapter.mReminderView.mFragment.getContext()
                                    .startActivity(mPlayLink);
                        } else {
                            // A local file is checked by MIME type: audio plays in the app player,
                            // and anything else is handed to the file browser's opener.
                            File mFilePath = new File(mPath);
                            String mime = IntentCalls.getMime(mBinder.mReminderAdapter.mReminderView.mFragment.getContext(), mFilePath);
                            // The player gets a one-item list built from the row description and
                            // the track description, starting at index 0.
                            if (mime.startsWith("audio/")) {
                                ArrayList<ContentValues> mFiles = new ArrayList<>();

                                ContentValues mFile = new ContentValues();
                                mFile.put("name", mBinder.mReminderAdapter.alReminders.get(mPosition)
                                        .getAsString("DESCRIPTION"));
                                mFile.put("description", trackDescription);
                                mFile.put("group_name", "");
                                mFile.put("thumbnail", "");
                                mFile.put("path", mPath);

                                mFiles.add(mFile);

                                // Starts playback through the music player service with the single
                                // track built above.
                                PlayerNotificationService.startMusicPlayer(
                                        mBinder.mReminderAdapter.mReminderView.mFragment.getContext(),
                                        mFiles, 0);
                            } else {
                                // Non-audio files go to Activity_Browse to be opened.
                                Activity_Browse.openAFile(mBinder.mReminderAdapter.mReminderView.mFragment.getContext(), mFilePath);
                            }
                        }

                        break;
                    case R.id.btnRemoveFromQ:
                        mBinder.mReminderAdapter.moveReminderIf(mPosition, false);
                        break;
                    // Valid only when the adapter's view is a ReminderViewReminder; any other view
                    // throws on the cast, and the exception is caught.
                    case R.id.btnShowNextSetReminders:
                        ((ReminderViewReminder) mBinder.mReminderAdapter.mReminderView).showNextSetOfReminders();
                        break;
                    case R.id.imgMore:
                        // BMORE on the row records whether the memo is expanded: F shows 3 lines
                        // and T shows up to 100. It is stored on the row so the expanded state
                        // stays with the row's data.
                        if (mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("BMORE").equals("F")) {
                            tvMemo.setMaxLines(100);
                            imgMore.setRotation(180);
                            mBinder.mReminderAdapter.alReminders.get(mPosition).put("BMORE", "T");
                        } else {
                            tvMemo.setMaxLines(3);
                            imgMore.setRotation(0);
                            mBinder.mReminderAdapter.alReminders.get(mPosition).put("BMORE", "F");
                        }
                        break;
                    // Reads the row's ID, TYPE and DESCRIPTION for the snooze dialog.
                    case R.id.btnReminderSnooze:
                        int ID = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsInteger("ID");
                        String TYPE = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("TYPE");
                        String DESCRIPTION = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("DESCRIPTION");
                        // The snooze dialog works on the reminder by ID and TYPE; only its
                        // one-argument callback acts here.
                        DialogSnooze.show(mBinder.mReminderAdapter.mReminderView.mFragment.getContext(), DESCRIPTION, ID, TYPE, new DialogSnooze.AfterDialog() {
                            @Override
                            public void run(boolean pRCN) {
                                EditFx.hideFocus(mBinder.mReminderAdapter.mReminderView.mFragment.getContext(),
                                        mBinder.mReminderAdapter.mReminderView.mFragment.getActivity().getCurrentFocus());
                                // Focus is hidden whatever the outcome, but the list refreshes and
                                // the alert clears only when the snooze went through.
                                if (pRCN) {
                                    mBinder.mReminderAdapter.afterSnooze(mPosition);
                                }
                            }

                            @Override
                            public void run(boolean bSndCnfMsg, boolean pRCN, String directMessage, int snoozeType, String POSTPONED_SEARCH) {
                            }
                        });
                        break;
                    // Opens the completion dialog; a completed row is then removed from the list.
                    case R.id.btnReminderStatus:
                        mBinder.mReminderAdapter.updateReminder(mPosition);
                        break;
                    case R.id.btnSendMessage:
                        // A button tagged MEDI sends the prescription alert for the row's PID
                        // instead of a message.
                        if (view.getTag() != null && TextUtils.equals("MEDI", view.getTag().toString())) {
                            Table_MedicinePrescription.sendAlert(mBinder.context,
                                    mBinder.mReminderAdapter.alReminders.get(mPosition).getAsInteger("PID"));
                        } else {
                            int PID1 = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsInteger("PID");
                            String cNumber = "", cName = "";
                            String mssg = "";
                            // For TYPE G the number and name come from the contact columns. A
                            // template id of 0 opens the template picker, and the break then
                            // leaves the switch without sending.
                            if (TextUtils.equals("G", mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("TYPE"))) {
                                cNumber = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("contact_number");
                                cName = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("contact_name");
                                int template_id = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsInteger("template_id");
                                // A non-zero template_id loads that template's text as the message
                                // body.
                                if (template_id == 0) {
                                    Intent templateIntent = new Intent(mBinder.context, Activity_Templates.class);
                                    templateIntent.putExtra("contactName", cName);
                                    templateIntent.putExtra("contactNumber", cNumber);
                                    templateIntent.putExtra("pickLog", true);
                                    mBinder.context.startActivity(templateIntent);
                                    // This break exits the whole click switch, so sendMessageTo
                                    // below is not reached.
                                    break;
                                } else {
                                    mssg = Table_EventTemplates.getTemplateText(ActivityEx.Db, template_id);
                                }
                            } else {
                                // For other types the number text is taken from DESCRIPTION and
                                // the message body from MEMO.
                                cNumber = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("DESCRIPTION");
                                mssg = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("MEMO");
                            }
                            // cNumber is passed as the memo, so callOrSMS searches it for numbers
                            // before trying CONTACT_URI.
                            mBinder.mReminderAdapter.sendMessageTo(PID1,
                                    mBinder.mReminderAdapter.alReminders.get(mPosition).getAsInteger("MSG_TYPE"),
                                    CONTACT_URI, mPosition,
                                    cNumber,
                                    mssg,
                                    true, null);
                        }

                        break;
                    // Both buttons share one path: the SMS button uses the row's MSG_TYPE, and the
                    // call button passes -1 to force a call. DESCRIPTION is the text searched for
                    // numbers.
                    case R.id.btnToDoCall:
                    case R.id.btnToDoSMS:
                        PID = mBinder.mReminderAdapter.alReminders.get(mPosition).getAsInteger("PID");
                        // The row's MSG_TYPE decides whether the chooser appears (0) or a type is
                        // sent at once (above 0).
                        mBinder.mReminderAdapter.callOrSMS(PID, view.getId() == R.id.btnToDoSMS ?
                                        mBinder.mReminderAdapter.alReminders.get(mPosition).getAsInteger("MSG_TYPE") : -1,
                                CONTACT_URI,
                                mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("DESCRIPTION"),
                                mBinder.mReminderAdapter.alReminders.get(mPosition).getAsString("MEMO"),
                                true, null, null);
                        break;
                    case R.id.btnViewItem:
                        mBinder.mReminderAdapter.viewReminder(mPosition, false);
                        break;

                    // Opens the call log and SMS contact picker with pickLog false. Its result
                    // returns to the hosting activity under REQ_CALLLOG.
                    case R.id.imgbtnCallLog:
                        Intent mIntent = new Intent(mBinder.mReminderAdapter.mReminderView.mFragment.getContext(),
                                Activity_CallLogSMSContactPick.class);
                        mIntent.putExtra("pickLog", false);
                        mBinder.mReminderAdapter.mReminderView.mFragment.getActivity().startActivityForResult(mIntent, ActivityEx.REQ_CALLLOG);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after every click, even when an action threw.
                onClickPost(view);
            }
        }
    }

}
