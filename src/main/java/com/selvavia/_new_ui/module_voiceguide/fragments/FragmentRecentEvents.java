/*
 * Shows recent phone calls and text messages as a filterable list that is both displayed and
 * spoken, one event at a time. The arguments or refresh pick the event type (80 for calls, 90 for
 * messages, anything else for all) and a minutes window. showResult then requeries both sources
 * into alCallLog and alMessages and relabels the count buttons. In All mode it speaks a summary;
 * otherwise it hands the chosen list to prepareWindow and navigate, which renders the event at
 * currentPosition, and sayContent reads that screen back through the host's voice helper. Clicks
 * and the public navigate, navigateAuto and callSMSRemind methods all depend on currentPosition,
 * currentLength and the two lists staying in step, and on the host implementing
 * InteractionListener.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDoParcel;
import main.java.com.selvavia._new_ui.module_phone.Phone_CallLogSearch;
import main.java.com.selvavia._new_ui.module_phone.Phone_SMSSearch;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.module_voiceguide.VoiceHelper;
import main.java.com.selvavia._new_ui.module_voiceguide.VoiceHelper_RecentEvents;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

public class FragmentRecentEvents extends FragmentEx {
    /**
     * Bundle keys for newInstance and onCreate; the date travels as a string made by
     * DateUtils.getDateTimeStr and is parsed back with DateUtils.getDateTime.
     */
    private static final String ARG_CMD_ID = "cmd_id";
    private static final String ARG_TIME = "date";

    private View mRootView = null;
    /**
     * 80 selects calls, 90 messages and any other value all events; showResult sets 70 while the
     * All summary is spoken, and navigate sets 80 or 90 for the list being read.
     */
    public int mParamCMD;
    public Date mParamDate;
    /**
     * Both lists are cleared and refilled by every showResult call, so a requery never appends to
     * stale results; currentPosition indexes whichever one is active.
     */
    ArrayList<ContentValues> alCallLog = new ArrayList<>();
    ArrayList<ContentValues> alMessages = new ArrayList<>();
    /**
     * Index into the active list; it is only valid while it lies between 0 and currentLength - 1.
     */
    private int currentPosition = -1;
    VoiceHelper mVoiceHelper = null;
    VoiceHelper_RecentEvents mVoiceHelperRecentEvents = null;

    private Button btnClose, btnCalls, btnMessages;
    private TextView tvEventTitle, tvTime, tvContact, tvMessage;

    public RadioButton rbEventFilterMin, rbEventFilterCount, rbEventTypeAll, rbEventTypeCalls, rbEventTypeSms;
    private EditText edDurn, edEventFilterCount;
    private RadioGroup rgEventType;
    private LinearLayout llEventFilter, llCounts, llEvents;

    private ImageButton btnEdit, btnForward, btnCopy;

    /**
     * Size of the active list, set only by prepareWindow outside All mode; navigate treats zero or
     * less as the empty state.
     */
    private int currentLength;

    /**
     * Set to true around every programmatic setText on the duration and count fields, so the
     * shared TextWatcher does not run showResult again, requery the lists and re-speak while the
     * code is already updating the screen.
     */
    boolean avoidChanges = false;

    private InteractionListener mListener;

    public FragmentRecentEvents() {
        // Required empty public constructor
    }

    /**
     * Packs the command code and the date into the arguments bundle so they are restored when the
     * fragment is re-created.
     */
    public static FragmentRecentEvents newInstance(int CMD, Date date) {
        FragmentRecentEvents fragment = new FragmentRecentEvents();
        Bundle args = new Bundle();
        args.putInt(ARG_CMD_ID, CMD);
        String sDate = date == null ? "" : DateUtils.getDateTimeStr(date);
        args.putString(ARG_TIME, sDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamCMD = getArguments().getInt(ARG_CMD_ID, 0);
            mParamDate = DateUtils.getDateTime(getArguments().getString(ARG_TIME));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_voice_recent_events, container, false);

        try {
            llEventFilter = mRootView.findViewById(R.id.llEventFilter);
            llCounts = mRootView.findViewById(R.id.llCounts);
            llEvents = mRootView.findViewById(R.id.llEvents);

            rgEventType = mRootView.findViewById(R.id.rgEventType);
            rbEventTypeAll = mRootView.findViewById(R.id.rbEventTypeAll);
            rbEventTypeCalls = mRootView.findViewById(R.id.rbEventTypeCalls);
            rbEventTypeSms = mRootView.findViewById(R.id.rbEventTypeSms);
            rbEventFilterMin = mRootView.findViewById(R.id.rbEventFilterMin);
            rbEventFilterCount = mRootView.findViewById(R.id.rbEventFilterCount);
            edDurn = mRootView.findViewById(R.id.edDurn);
            edEventFilterCount = mRootView.findViewById(R.id.edEventFilterCount);

            // These defaults are written before the shared TextWatcher is attached below, so they
            // do not start a query.
            edDurn.setText("15");
            edEventFilterCount.setText("5");

            tvEventTitle = mRootView.findViewById(R.id.tvEventTitle);
            tvTime = mRootView.findViewById(R.id.tvTime);
            tvContact = mRootView.findViewById(R.id.tvContact);
            tvMessage = mRootView.findViewById(R.id.tvMessage);

            btnCalls = mRootView.findViewById(R.id.btnCalls);
            btnMessages = mRootView.findViewById(R.id.btnMessages);
            btnClose = mRootView.findViewById(R.id.btnClose);
            btnEdit = mRootView.findViewById(R.id.btnEdit);
            btnForward = mRootView.findViewById(R.id.btnForward);
            btnCopy = mRootView.findViewById(R.id.btnCopy);

            // Underlines the close button's label by adding the underline flag to its current
            // paint flags.
            btnClose.setPaintFlags(btnClose.getPaintFlags() + Paint.UNDERLINE_TEXT_FLAG);

            llEvents.setVisibility(View.GONE);

            // One watcher serves both fields, so any user edit to the minutes or the count
            // requeries and re-speaks unless avoidChanges marks the edit as programmatic.
            TextWatcher filterWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!avoidChanges) {
                        showResult();
                    }
                }
            };

            edDurn.addTextChangedListener(filterWatcher);
            edEventFilterCount.addTextChangedListener(filterWatcher);

            // setChecked does not fire click listeners, so choosing the radio here relies on the
            // explicit showResult call at the end.
            if (mParamCMD == 80) {
                rbEventTypeCalls.setChecked(true);
            } else if (mParamCMD == 90) {
                rbEventTypeSms.setChecked(true);
            } else {
                rbEventTypeAll.setChecked(true);
            }

            // Sizes the window to reach the given time, in either direction: for a date 40 minutes
            // away the field becomes 40. A gap of one minute or less falls back to 15, so the
            // window is never 0 or 1 minute.
            if (mParamDate != null) {
                long mins = DateUtils.diffInMinutesAbs(DateUtils.getDateTime(), mParamDate);
                if (mins <= 1) {
                    mins = 15;
                }
                avoidChanges = true;
                edDurn.setText(String.valueOf(mins));
                avoidChanges = false;
            }
            showResult();
        } catch (Exception ignored) {
        }

        return mRootView;
    }

    /**
     * Reapplies a new command and date to a view that already exists, repeating onCreateView's
     * setup; it needs onCreateView to have run. With showResults false only the filters change,
     * and nothing is queried or spoken until the next showResult.
     */
    public void refresh(int CMD, Date date, boolean showResults) {
        try {
            mParamCMD = CMD;
            mParamDate = date;

            if (mParamCMD == 80) {
                rbEventTypeCalls.setChecked(true);
            } else if (mParamCMD == 90) {
                rbEventTypeSms.setChecked(true);
            } else {
                rbEventTypeAll.setChecked(true);
            }

            if (mParamDate != null) {
                long mins = DateUtils.diffInMinutesAbs(DateUtils.getDateTime(), mParamDate);
                if (mins <= 1) {
                    mins = 15;
                }
                avoidChanges = true;
                edDurn.setText(String.valueOf(mins));
                avoidChanges = false;
            }
            if (showResults) {
                showResult();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Full refresh: requery, choose the view, reset the position and speak.
     */
    private void showResult() {
        showResult(true);
    }

    /**
     * Requeries both sources from the current filters and refreshes the button labels. When
     * changeWindow is true, it also picks the view, resets the position and speaks. The two
     * filters are exclusive: the minutes filter leaves count at 0, and the count filter leaves
     * dtFrom null.
     */
    private void showResult(boolean changeWindow) {
        try {
            // The helper is fetched from the listener on every call, so the fragment must be
            // attached; with mListener null the exception is swallowed and nothing on screen
            // changes.
            mVoiceHelper = mListener.getVoiceHelper();
            mVoiceHelperRecentEvents = mVoiceHelper.mVoiceHelperRecentEvents;

            alCallLog.clear();
            alMessages.clear();

            // An emptied minutes field is written back as 0 so the parse below does not fail; the
            // guard keeps that write from re-entering showResult.
            if (edDurn.getText().toString().equals("")) {
                avoidChanges = true;
                edDurn.setText("0");
                avoidChanges = false;
            }

            int mins = Integer.parseInt(edDurn.getText().toString());

            Date dtFrom = null;

            if (rbEventFilterMin.isChecked()) {
                // Minutes filter: the start time is mins before now, so 15 gives a start 15
                // minutes back. Under the count filter dtFrom stays null and count carries the
                // limit instead.
                dtFrom = DateUtils.getDateTime(mins * -1);
            }

            // The count field is reset to 5 even while the minutes filter is active, so switching
            // to the count filter later always finds a number.
            if (TextUtils.isEmpty(edEventFilterCount.getText().toString())) {
                avoidChanges = true;
                edEventFilterCount.setText("5");
                avoidChanges = false;
            }

            int count = 0;
            if (rbEventFilterCount.isChecked()) {
                count = Integer.parseInt(edEventFilterCount.getText().toString());
            }

            if (rbEventTypeAll.isChecked() || rbEventTypeCalls.isChecked()) {
                // Calls are queried for All or Calls and messages for All or Sms; outside All the
                // other list stays empty after the clear above.
                alCallLog.addAll(Phone_CallLogSearch.getCallLogsFromDate(this.getContext(), dtFrom, count, false));
            }

            if (rbEventTypeAll.isChecked() || rbEventTypeSms.isChecked()) {
                alMessages.addAll(Phone_SMSSearch.getMessagesFromDate(this.getContext(), dtFrom, count, true));
            }

            // Contact edit is offered only for calls, and copy and forward only for messages; in
            // All mode all three stay hidden.
            btnEdit.setVisibility(rbEventTypeCalls.isChecked() ? View.VISIBLE : View.GONE);
            btnCopy.setVisibility(rbEventTypeSms.isChecked() ? View.VISIBLE : View.GONE);
            btnForward.setVisibility(rbEventTypeSms.isChecked() ? View.VISIBLE : View.GONE);

            // An empty list reads as "No Calls" or "No Messages" rather than "0 Calls".
            btnCalls.setText((alCallLog.size() == 0 ? "No" : alCallLog.size()) + " Calls");
            btnMessages.setText((alMessages.size() == 0 ? "No" : alMessages.size()) + " Messages");

            if (alCallLog.size() > 0) {
                // count is reused as a tally of missed calls, where an entry counts only if it has
                // a MISSED flag set true and its type is MISSED_TYPE. The suffix shows only for a
                // partial tally: 3 calls with 1 missed gives "3 Calls. 1 missed.", while 0 or all
                // 3 missed leaves "3 Calls".
                count = 0;
                for (int i = 0; i < alCallLog.size(); i++) {
                    count += (alCallLog.get(i).containsKey("MISSED") && alCallLog.get(i).getAsBoolean("MISSED") && alCallLog.get(i).getAsInteger("type") == CallLog.Calls.MISSED_TYPE ? 1 : 0);
                }
                if (count != alCallLog.size() && count > 0) {
                    btnCalls.setText(btnCalls.getText().toString() + ". " + count + " missed.");
                }
            }

            if (alMessages.size() > 0) {
                // Same pattern for messages, tallying those whose read value is 0: 4 messages with
                // 2 unread gives "4 Messages. 2 unread."
                count = 0;
                for (int i = 0; i < alMessages.size(); i++) {
                    count += (alMessages.get(i).getAsInteger("read") == 0 ? 1 : 0);
                }
                if (count != alMessages.size() && count > 0) {
                    btnMessages.setText(btnMessages.getText().toString() + ". " + count + " unread.");
                }
            }

            // With changeWindow false, as navigateMore uses it, only the lists and labels change;
            // the selected type, position and speech are left alone.
            if (changeWindow) {
                // In All mode, when exactly one source has events it is opened directly instead of
                // offering a choice with one empty side; with both empty or both non-empty, All
                // stays selected.
                if (rbEventTypeAll.isChecked()) {
                    if (alCallLog.size() == 0 && alMessages.size() > 0) {
                        rbEventTypeSms.setChecked(true);
                    } else if (alMessages.size() == 0 && alCallLog.size() > 0) {
                        rbEventTypeCalls.setChecked(true);
                    }
                }
                prepareWindow();

                // Still in All mode after the check above: speak both labels and prompt for a
                // choice, marking that state with 70. Otherwise show and speak the first event of
                // the chosen list.
                if (rbEventTypeAll.isChecked()) {
                    saySomething(btnCalls.getText().toString() + ".\n " + btnMessages.getText().toString() + ".\n Choose or Say an option -\n Calls \n or \n Messages");
                    mParamCMD = 70;
                } else {
                    currentPosition = 0;
                    navigate();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * In All mode it shows the two count buttons, disabling any with no events. Otherwise it shows
     * the event panel and stores the active list's size in currentLength, which navigate and the
     * paging methods use as their bound.
     */
    public void prepareWindow() {
        try {
            if (rbEventTypeAll.isChecked()) {
                llCounts.setVisibility(View.VISIBLE);
                llEvents.setVisibility(View.GONE);

                btnCalls.setVisibility(View.VISIBLE);
                btnMessages.setVisibility(View.VISIBLE);

                btnCalls.setEnabled(alCallLog.size() > 0);
                btnMessages.setEnabled(alMessages.size() > 0);
            } else {
                llCounts.setVisibility(View.GONE);
                llEvents.setVisibility(View.VISIBLE);

                ArrayList<ContentValues> alActive = rbEventTypeCalls.isChecked() ? alCallLog : alMessages;
                currentLength = alActive.size();
            }
        } catch (Exception ignored) {
        }
    }

    public void navigate(int move) {
        // Steps by the opposite of move: at position 2 of 5, navigate(1) shows index 1 and
        // navigate(-1) shows index 3. Going below 0 only speaks a message, and going past the end
        // asks navigateMore to widen the window.
        int newPos = currentPosition + (move * -1);
        if (newPos < 0) {
            saySomething("No more records.\n Please say again.");
        } else if (newPos >= currentLength) {
            navigateMore(newPos, 0);
        } else {
            currentPosition = newPos;
            navigate();
        }
    }

    public void navigateMore(int newPos, int count) {
        try {
            // Each attempt widens the minutes field by 15 and requeries without moving the view,
            // repeating until newPos fits the enlarged list or 12 widenings have failed. Starting
            // from 15 minutes, twelve misses grow the field to 195 before it gives up.
            if (count >= 12) {
                saySomething("No more records.\n Please say again.");
            } else {
                // The write is guarded so the watcher does not run a full showResult, which would
                // reset the position and speak the first event.
                avoidChanges = true;
                edDurn.setText(String.valueOf(Integer.parseInt(edDurn.getText().toString()) + 15));
                avoidChanges = false;
                showResult(false);
                // showResult(false) does not touch currentLength, so prepareWindow must refresh it
                // before newPos is checked again.
                prepareWindow();
                if (newPos >= currentLength) {
                    navigateMore(newPos, count + 1);
                } else {
                    currentPosition = newPos;
                    navigate();
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Jumps to the last entry when isLast is true, otherwise to the first. With an empty list the
     * last index is -1, but navigate() checks currentLength first and shows the empty state.
     */
    public void navigate(boolean isLast) {
        currentPosition = isLast ? (currentLength - 1) : 0;
        navigate();
    }

    /**
     * Returns whether it could move on. From All it opens the call list if it has entries,
     * otherwise the message list. Outside All it steps one index forward with navigate(-1) when
     * the call list, or else the message list, holds more than one entry. It returns false when
     * neither applies or an exception was swallowed.
     */
    public boolean navigateAuto() {
        try {
            if (rbEventTypeAll.isChecked()) {
                if (alCallLog != null && alCallLog.size() > 0) {
                    rbEventTypeCalls.setChecked(true);
                    showResult();
                    return true;
                } else if (alMessages != null && alMessages.size() > 0) {
                    rbEventTypeSms.setChecked(true);
                    showResult();
                    return true;
                } else {
                    return false;
                }
            } else if (alCallLog != null && alCallLog.size() > 1) {
                navigate(-1);
                return true;
            } else if (alMessages != null && alMessages.size() > 1) {
                navigate(-1);
                return true;
            } else {
                return false;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Renders the event at currentPosition of the active list and speaks it. Callers must keep
     * currentPosition within 0 to currentLength - 1; an index outside that range throws inside the
     * try and is ignored.
     */
    public void navigate() {
        try {
            // Empty list: fall back to the counts panel and reuse btnCalls as a disabled label
            // reading "No Calls" or "No Messages".
            if (currentLength <= 0) {
                llEvents.setVisibility(View.GONE);
                llCounts.setVisibility(View.VISIBLE);

                btnMessages.setVisibility(View.GONE);
                btnCalls.setText(rbEventTypeCalls.isChecked() ? "No Calls" : "No Messages");
                btnCalls.setEnabled(false);

                saySomething(btnCalls.getText().toString()+". Please say again");
                return;
            }

            String eventType = "";
            long millis;
            String recipient = "", recipientNo = "", body = "";
            if (rbEventTypeCalls.isChecked()) {
                mParamCMD = 80;

                // A call type missing from this switch leaves eventType empty, so the title then
                // starts with " - ".
                switch (alCallLog.get(currentPosition).getAsInteger("type")) {
                    case CallLog.Calls.INCOMING_TYPE:
                        eventType = "Received Call";
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        eventType = "Outgoing Call";
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        eventType = "Missed Call";
                        break;
                    case CallLog.Calls.VOICEMAIL_TYPE:
                        eventType = "Voicemail Call";
                        break;
                    case CallLog.Calls.REJECTED_TYPE:
                        eventType = "Rejected Call";
                        break;
                    case CallLog.Calls.BLOCKED_TYPE:
                        eventType = "Blocked Call";
                        break;
                }

                millis = alCallLog.get(currentPosition).getAsLong("date");
                recipient = alCallLog.get(currentPosition).getAsString("name");
                // A null cached name becomes empty so the check below can fill it from contacts by
                // number.
                if (recipient == null) {
                    recipient = "";
                }

                recipientNo = alCallLog.get(currentPosition).getAsString("number");

                if (recipient.equals("")) {
                    recipient = ContactData.getName(this.getContext(), recipientNo);
                }
            } else {
                mParamCMD = 90;

                // A message whose read value is 0 is titled "Unread Message"; any other is titled
                // "Recent Message".
                eventType = alMessages.get(currentPosition).getAsInteger("read") == 0 ? "Unread" : "Recent";
                eventType += " Message";

                millis = alMessages.get(currentPosition).getAsLong("date");

                recipientNo = alMessages.get(currentPosition).getAsString("address");

                recipient = ContactData.getName(this.getContext(), recipientNo);
                recipient = "From " + recipient;

                body = alMessages.get(currentPosition).getAsString("body");
            }

            // The raw number is kept on the edit button's tag for the contact edit click.
            btnEdit.setTag(recipientNo);

            Date callDate = new Date(millis);
            // The title carries a 1-based position, so index 1 of 5 gives "Missed Call - 2/5";
            // sayContent turns the slash into "out of".
            tvEventTitle.setText(eventType + " - " + (currentPosition + 1) + "/" + currentLength);
            tvTime.setText(DateUtils.dateToStrEx(callDate));
            tvContact.setText(recipient);
            tvMessage.setText(body);
            // Calls leave body empty, so the message view is hidden for them.
            tvMessage.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);

            sayContent();
        } catch (Exception ignored) {
        }
    }

    /**
     * Speaks only while the listener reports it is running: the words go to the recent-events
     * helper fetched in showResult, and then voice is started.
     */
    private void saySomething(String words) {
        try {
            if (mListener.isRunning()) {
                mVoiceHelperRecentEvents.saySomething(words);
                mListener.startVoiceEx(false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the spoken text from the views that navigate filled rather than from the lists, so it
     * must run after them.
     */
    private void sayContent() {
        try {
            String content = tvContact.getText().toString();
            // The first number found in the contact line is cut to its last four digits, each
            // followed by a space, and replaced in place. So "From 0123456789" is read as "From 6
            // 7 8 9 ", while a number of four digits or fewer is only spaced.
            ArrayList<ContentValues> alNumbers = CommunicationUtils.extractNumbers(content, 10);
            if (alNumbers != null && alNumbers.size() > 0) {
                String number = alNumbers.get(0).getAsString("number");
                int first = alNumbers.get(0).getAsInteger("index");
                // Speak only the last four digits, one digit at a time
                String spoken = number.length() > 4 ? number.substring(number.length() - 4) : number;
                spoken = spoken.replaceAll("(?=[0-9]+).", "$0 ");
                content = content.substring(0, first) + spoken + content.substring(first + number.length());
            }

            String text = tvEventTitle.getText().toString();
            text = text.replace("/", " out of ") + ". \n";

            text += tvTime.getText().toString() + ". \n";
            text += content;
            // The body is read only when navigate left the message view visible.
            text += (tvMessage.getVisibility() == View.VISIBLE ? ("\n Message: " + tvMessage.getText().toString()) : "");

            saySomething(text);
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts on the event at currentPosition. which 1 passes CM_TYPE_CALL and which 2 passes
     * CM_TYPE_SMS_SEND to CommunicationUtils.communicate, with msg. which 3 builds a prefilled
     * to-do and opens its entry screen. Any other value does nothing, and exceptions are printed
     * rather than rethrown.
     */
    public void callSMSRemind(int which, String msg, Date dtTime) {
        try {
            String sNumber;

            // The number comes from the list entry and not from the contact text, which may hold a
            // name or a "From ..." prefix.
            sNumber = rbEventTypeCalls.isChecked() ? alCallLog.get(currentPosition).getAsString("number") : alMessages.get(currentPosition).getAsString("address");

            String sRecipient = tvContact.getText().toString();

            switch (which) {
                case 1:
                    CommunicationUtils.communicate(this.getContext(), CommunicationUtils.CM_TYPE_CALL, sNumber, msg, sRecipient, "", "", "", "", null);
                    break;
                case 2:
                    CommunicationUtils.communicate(this.getContext(), CommunicationUtils.CM_TYPE_SMS_SEND, sNumber, msg, sRecipient, "", "", "", "", null);
                    break;
                case 3:
                    // The task name joins the contact text and the number, and only messages copy
                    // their body into the note. Task time and reminder time use the same
                    // getDateTimeStr(30) offset. The reminder is enabled, non-repeating, has no
                    // snoozes and no attachments, and is flagged changed before being parcelled to
                    // the entry activity.
                    ToDo mTodo = new ToDo(this.getActivity(), ActivityEx.Db);

                    ContentValues cvValues = new ContentValues();
                    cvValues.put("LAST_TIME", DateUtils.getDateTimeStr());
                    cvValues.put("TASK_NAME", sRecipient + " " + sNumber);
                    cvValues.put("TASK_TYPE", "");
                    cvValues.put("TASK_TIME", DateUtils.getDateTimeStr(30));
                    cvValues.put("TASK_NOTE", rbEventTypeSms.isChecked() ? tvMessage.getText().toString() : "");
                    cvValues.put("CONTACT_URI", "");
                    cvValues.put("ASSET_ID", "0");

                    mTodo.reminder.changed = true;
                    mTodo.reminder.enabled = true;
                    mTodo.reminder.remindOn = DateUtils.getDateTimeStr(30);
                    mTodo.reminder.repeatFrq = "N";
                    mTodo.reminder.frqDays = 1;
                    mTodo.reminder.snooze_total = 0.0;

                    mTodo.attachments.alAttachments.clear();
                    mTodo.setRecord(cvValues);

                    Intent iDetails = new Intent(this.getActivity(), Activity_ToDoEntry_GNRL.class);
                    iDetails.putExtra("todo", new ToDoParcel(mTodo));
                    mListener.startAnActivity(iDetails, 0, true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds change to the minutes field and clamps the result to 1..maximum, where a maximum of 0
     * or less means no upper limit. An empty field with change -1 goes 0, then -1, then 1; 300
     * with +1 stays 300. It only writes the field, so callers must run showResult themselves.
     */
    private void changeValueFor(int change, int maximum) {
        try {
            if (edDurn.getText().toString().equals("")) {
                avoidChanges = true;
                edDurn.setText("0");
                avoidChanges = false;
            }

            int mins = Integer.parseInt(edDurn.getText().toString());
            mins += change;
            mins = mins <= 0 ? 1 : mins;

            if (maximum > 0) {
                mins = mins > maximum ? maximum : mins;
            }

            avoidChanges = true;
            edDurn.setText(String.valueOf(mins));
            avoidChanges = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * stopVoice runs before any action, so every click interrupts current speech. Minus and plus
     * move the window by one minute within 1..300 and requery. The filter and type radios only
     * requery, since their checked state has already changed when the click arrives.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mListener.stopVoice();

                switch (v.getId()) {
                    case R.id.btnCall:
                        callSMSRemind(1, "", null);
                        break;
                    case R.id.btnSMS:
                        callSMSRemind(2, "", null);
                        break;
                    case R.id.btnReminder:
                        callSMSRemind(3, "", null);
                        break;
                    case R.id.btnCalls:
                        rbEventTypeCalls.setChecked(true);
                        showResult();
                        break;
                    case R.id.btnMessages:
                        rbEventTypeSms.setChecked(true);
                        showResult();
                        break;
                    case R.id.btnClose:
                        mListener.runCommandWithEvent("");
                        break;
                    case R.id.btnMinus:
                        changeValueFor(-1, 300);
                        showResult();
                        break;
                    case R.id.btnPlus:
                        changeValueFor(1, 300);
                        showResult();
                        break;
                    case R.id.btnNextEvent:
                        navigate(1);
                        break;
                    case R.id.btnPrevEvent:
                        navigate(-1);
                        break;
                    case R.id.btnForward:
                        ShareHelper.shareVia(mListener.getActivity(), tvMessage.getText().toString());
                        break;
                    case R.id.btnCopy:
                        ShareHelper.copy(mListener.getActivity(), tvMessage.getText().toString(), "MSG");
                        break;
                    case R.id.btnEdit:
                        // The number that navigate stored on the tag is looked up: with no
                        // matching contact, saveToContacts is called with that number; otherwise
                        // the existing contact is opened through editContact.
                        mListener.getActivity().supressPauseFinish = true;
                        String number = btnEdit.getTag().toString();

                        Uri lookupUri = ContactData.getLookupUri(getContext(), number);
                        if (lookupUri == null) {
                            CommunicationUtils.saveToContacts(getActivity(), "", number);
                        } else {
                            CommunicationUtils.editContact(getActivity(), lookupUri);
                        }
                        break;
                    case R.id.rbEventFilterCount:
                    case R.id.rbEventFilterMin:
                    case R.id.rbEventTypeAll:
                    case R.id.rbEventTypeCalls:
                    case R.id.rbEventTypeSms:
                        showResult();
                        break;
                }
            } catch (Exception ignored){

            }
        }
    };

    /**
     * Delegates to the shared listener, so views routed to this fragment's onClick get the same
     * handling.
     */
    @Override
    public void onClick(View v) {
        mOnClickListener.onClick(v);
    }

    @Override
    public void onAttach(Context context) {
        // Throws when the host does not implement InteractionListener, since showResult, speech
        // and every click go through mListener.
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            mListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // After detach, calls that use mListener fail inside their try blocks and are caught, so
        // they change nothing.
        super.onDetach();
        mListener = null;
    }
}
