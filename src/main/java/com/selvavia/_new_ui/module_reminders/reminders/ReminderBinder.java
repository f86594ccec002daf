/*
 * Fills one row of a reminders list from the record at the bound position in the adapter's
 * alReminders list, and picks a layout branch by the record's TYPE code. onBindView looks up every
 * child view into the binder's fields, resets their visibility to defaults, then hands off to one
 * prepareFor method per type, and after that applies shared rules: the popup marker, the memo
 * collapse, stage headings and click listeners. The prepare methods read and write the same view
 * fields, so they work only after onBindView has looked those views up for the current row. Every
 * clickable view in the row gets one ReminderAdapter.OnItemClick instance, built per bind with the
 * position and the row view. The other Binder callbacks do nothing.
 */
package main.java.com.selvavia._new_ui.module_reminders.reminders;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.Date;

import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Assets;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ExtraListeners;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;

/**
 * One binder serves every row, so the view fields below hold the row currently being bound and are
 * overwritten on each onBindView call rather than kept per row.
 */
public class ReminderBinder implements RecyclerListAdapter.Binder {
    /**
     * Supplies both the record list (alReminders, read by key with getAsString, getAsInteger and
     * similar) and mReminderView, which provides the context, the list mode, the fragment and a
     * database handle.
     */
    public final ReminderAdapter mReminderAdapter;
    Context context;
    /**
     * Rebuilt on each bind so it carries that bind's position and row view; a listener set on a
     * recycled view is replaced by the next bind's instance.
     */
    ReminderAdapter.OnItemClick mOnItemClick;

    /**
     * Child views of the bound row. Some of them (tvRepeatInfo, btnPlayPrayer,
     * btnShowNextSetReminders, imgWithPopup) are null-checked in places because a layout may lack
     * them.
     */
    LinearLayout llTitleForReminder;
    TextView tvItemTitle;
    Button btnShowNextSetReminders,btnSendMessage, btnPlayPrayer;
    View btnReminderStatus, btnReminderSnooze;
    ImageView imgIcon;
    ImageButton btnViewItem, imgbtnCallLog;
    TextView tvTitle, tvDateTime, tvRepeatInfo;
    LinearLayout llForCall, llForAsset;
    ImageButton btnToDoCall, btnToDoSMS;

    TextView tvAssetInfo;
    ImageButton btnAssetCall, btnAssetSMS;

    TextView tvMemo;
    ImageView imgMore;
    ImageView imgWithPopup;
    Button btnMoveToQ, btnRemoveFromQ;

    /**
     * Takes the context from the adapter's reminder view, so mReminderView must already be set on
     * the adapter when the binder is built.
     */
    public ReminderBinder(ReminderAdapter adapter) {
        this.mReminderAdapter = adapter;
        this.context = mReminderAdapter.mReminderView.context;
    }

    @Override
    public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
        // The whole bind runs in one try block: any exception is logged under the tag
        // "onBindView", and the row keeps whatever state the steps finished so far had given it.
        try {
            llTitleForReminder = holder.mItemView.findViewById(R.id.llTitleForReminder);
            tvItemTitle = holder.mItemView.findViewById(R.id.tvItemTitle);
            btnShowNextSetReminders = holder.mItemView.findViewById(R.id.btnShowNextSetReminders);
            imgIcon = holder.mItemView.findViewById(R.id.imgIcon);

            btnViewItem = holder.mItemView.findViewById(R.id.btnViewItem);
            imgbtnCallLog = holder.mItemView.findViewById(R.id.imgbtnCallLog);
            tvTitle = holder.mItemView.findViewById(R.id.tvTitle);
            tvDateTime  = holder.mItemView.findViewById(R.id.tvDateTime);
            tvRepeatInfo  = holder.mItemView.findViewById(R.id.tvRepeatInfo);
            llForCall = holder.mItemView.findViewById(R.id.llForCall);
            btnToDoCall = holder.mItemView.findViewById(R.id.btnToDoCall);
            btnToDoSMS = holder.mItemView.findViewById(R.id.btnToDoSMS);
            llForAsset = holder.mItemView.findViewById(R.id.llForAsset);
            tvAssetInfo = holder.mItemView.findViewById(R.id.tvAssetInfo);
            btnAssetCall = holder.mItemView.findViewById(R.id.btnAssetCall);
            btnAssetSMS = holder.mItemView.findViewById(R.id.btnAssetSMS);

            tvMemo  = holder.mItemView.findViewById(R.id.tvMemo);
            imgMore = holder.mItemView.findViewById(R.id.imgMore);
            imgWithPopup = holder.mItemView.findViewById(R.id.imgWithPopup);
            btnSendMessage  = holder.mItemView.findViewById(R.id.btnSendMessage);
            btnPlayPrayer = holder.mItemView.findViewById(R.id.btnPlayPrayer);
            btnReminderStatus = holder.mItemView.findViewById(R.id.btnReminderStatus);
            btnReminderSnooze = holder.mItemView.findViewById(R.id.btnReminderSnooze);
            btnMoveToQ = holder.mItemView.findViewById(R.id.btnMoveToQ);
            btnRemoveFromQ = holder.mItemView.findViewById(R.id.btnRemoveFromQ);

            // A null or empty REMIND_ON yields a null dtReminder rather than a parse attempt.
            String remindOn = mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON");
            Date dt = DateUtils.getDateTime();
            Date dtReminder = TextUtils.isEmpty(remindOn) ? null :DateUtils.getDateTime(remindOn);
            // Rows are recycled, so every control that a type branch may hide is first made
            // visible again; otherwise a row that earlier showed, say, a timer would keep its
            // snooze button hidden for a scribble.
            btnReminderStatus.setVisibility(View.VISIBLE);
            btnReminderSnooze.setVisibility(View.VISIBLE);
            btnMoveToQ.setVisibility(View.VISIBLE);
            btnRemoveFromQ.setVisibility(View.GONE);
            imgIcon.setVisibility(View.VISIBLE);
            imgbtnCallLog.setVisibility(View.VISIBLE);
            tvDateTime.setVisibility(View.VISIBLE);
            if (tvRepeatInfo != null) tvRepeatInfo.setVisibility(View.GONE);

            // Created before the type branches run, because they attach this same listener to the
            // call, SMS and asset buttons.
            mOnItemClick = new ReminderAdapter.OnItemClick(this, position, holder.mItemView);

            // Optional sections start hidden, and only the type branch that needs one turns it
            // back on.
            llTitleForReminder.setVisibility(View.GONE);
            llForCall.setVisibility(View.GONE);
            llForAsset.setVisibility(View.GONE);
            btnSendMessage.setVisibility(View.GONE);
            if( btnPlayPrayer != null) btnPlayPrayer.setVisibility(View.GONE);
            btnViewItem.setVisibility(View.VISIBLE);

            // The class-name comparison matches only when the view's runtime class is exactly
            // Button; a subclass or a non-button view keeps its content. The type branches below
            // may relabel it again.
            if (btnReminderStatus.getClass().toString().equals(Button.class.toString()))
                ((Button) btnReminderStatus).setText(R.string.action_complete);

            // A null TYPE is turned into an empty string because switching on a null String
            // throws. An unknown or empty type matches no case and leaves the defaults set above.
            String type = mReminderAdapter.alReminders.get(position).getAsString("TYPE");
            if (type == null) type = "";

            switch (type) {
                case "S": prepareForScribble(position); break;
                case "T": prepareForToDo(position); break;
                // Types P and M share one layout.
                case "P": case "M": prepareForMothers(position); break;
                case "C": prepareForMedicine(position); break;
                case "F": prepareForFestival(position); break;
                case "G": prepareForContacts(position); break;
            }
            // Runs after prepareForScribble has written the memo text, so the spans are applied to
            // this record's memo, located by its ID and the type "S".
            if (type.equals("S")) Activity_DrawView.setSpans(context, ActivityEx.Db, mReminderAdapter.alReminders.get(position).getAsInteger("ID"), "S", tvMemo, false);

            // The popup marker shows only when the REMINDER_POPUP setting is off (it defaults to
            // true) and the record's POPUP_ENABLED is "T". For example, setting false with
            // POPUP_ENABLED "T" shows it, while setting true hides it whatever the record says. If
            // the setting lookup throws, the trace is printed and the marker keeps its previous
            // visibility.
            try {
                if (imgWithPopup != null && mReminderAdapter.mReminderView.mFragment.settings.getSettingBoolean("REMINDER_POPUP", true) == false &&
                        (TextUtils.equals(mReminderAdapter.alReminders.get(position).getAsString("POPUP_ENABLED"), "T"))) {
                    imgWithPopup.setVisibility(View.VISIBLE);
                } else {
                    imgWithPopup.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Evaluated after the type branch has set the memo, so a memo of only spaces counts as
            // empty and is hidden. PLST and PLAN set it to "" on purpose, so it stays hidden for
            // them.
            tvMemo.setVisibility(tvMemo.getText().toString().trim().equals("") ? View.GONE : View.VISIBLE);
            if (tvMemo.getVisibility() == View.VISIBLE) {
                // Posted to the view's queue so it runs after the current pass, with the same
                // 3-line limit that the collapsed state uses below.
                tvMemo.post(new ExtraListeners.TextPost(holder.mItemView, 3, R.id.tvMemo, R.id.imgMore));
                // BMORE "T" means expanded: up to 100 lines, with the arrow turned 180 degrees.
                // Anything else collapses to 3 lines. BMORE must be present whenever the memo is
                // visible, because a null here throws and the outer catch ends the bind early.
                if (mReminderAdapter.alReminders.get(position).getAsString("BMORE").equals("T")) {
                    tvMemo.setMaxLines(100);
                    imgMore.setRotation(180);
                } else {
                    tvMemo.setMaxLines(3);
                    imgMore.setRotation(0);
                }
                tvMemo.setOnClickListener(mOnItemClick);
            } else {
                imgMore.setVisibility(View.GONE);
            }

            // Cleared on every bind so that a recycled row does not keep the next-stage button
            // from an earlier last row.
            if (btnShowNextSetReminders != null) {
                btnShowNextSetReminders.setVisibility(View.GONE);
                btnShowNextSetReminders.setOnClickListener(null);
            }
            String statusId;
            // The status filter is read through a chain of fragment and listener objects; if any
            // link fails, the value falls back to "P", the same default getString is given.
            try {
                statusId = mReminderAdapter.mReminderView.mFragment.mListener.getFilter().mFilterData.getString("REMINDER_STATUS_ID", "P");
            } catch (Exception e) {
                e.printStackTrace();
                statusId = "P";
            }
            // Stage headings appear only in reminder mode with status filter "P". STAGE_ID maps -1
            // to today, 0 to this week, 1 to this month, 2 to this year and 3 to others. Any other
            // ID shows the header with whatever text the recycled view already had.
            if (mReminderAdapter.mReminderView.mMode == ReminderViewBase._MODE_REMINDER && TextUtils.equals("P", statusId)) {
                // getAsBoolean on a missing STAGE_IS_TITLE returns null, and unboxing it throws
                // into the outer catch, so records in this mode are expected to carry the key.
                if (mReminderAdapter.alReminders.get(position).getAsBoolean("STAGE_IS_TITLE")) {
                    switch (mReminderAdapter.alReminders.get(position).getAsInteger("STAGE_ID")) {
                        case -1: tvItemTitle.setText(Lang.getString(context, R.string.label_today)); break;
                        case 0: tvItemTitle.setText(Lang.getString(context, R.string.label_this_week)); break;
                        case 1: tvItemTitle.setText(Lang.getString(context, R.string.label_this_month)); break;
                        case 2: tvItemTitle.setText(Lang.getString(context, R.string.label_this_year)); break;
                        case 3: tvItemTitle.setText(Lang.getString(context, R.string.label_others)); break;
                    }
                    llTitleForReminder.setVisibility(View.VISIBLE);
                    tvItemTitle.setVisibility(View.VISIBLE);
                }
                // Only the final row offers the next-stage button, and only when NEXT_STAGE_COUNT
                // is positive. For example, in a list of 20 records the button can appear only at
                // position 19, labelled with that record's NEXT_STAGE_TITLE.
                if (btnShowNextSetReminders != null && position == mReminderAdapter.alReminders.size() - 1 && mReminderAdapter.alReminders.get(position).getAsInteger("NEXT_STAGE_COUNT") > 0) {
                    btnShowNextSetReminders.setText(mReminderAdapter.alReminders.get(position).getAsString("NEXT_STAGE_TITLE"));
                    btnShowNextSetReminders.setVisibility(View.VISIBLE);
                    btnShowNextSetReminders.setOnClickListener(mOnItemClick);
                }
            }

            // Every clickable view gets the same listener instance; it receives the clicked view,
            // and the position and row view it was built with.
            btnViewItem.setOnClickListener(mOnItemClick);
            imgbtnCallLog.setOnClickListener(mOnItemClick);
            imgMore.setOnClickListener(mOnItemClick);
            btnReminderSnooze.setOnClickListener(mOnItemClick);
            btnReminderStatus.setOnClickListener(mOnItemClick);
            btnSendMessage.setOnClickListener(mOnItemClick);
            if( btnPlayPrayer != null) btnPlayPrayer.setOnClickListener(mOnItemClick);
            btnMoveToQ.setOnClickListener(mOnItemClick);
            btnRemoveFromQ.setOnClickListener(mOnItemClick);

            imgIcon.setOnClickListener(mOnItemClick);
            tvItemTitle.setOnClickListener(mOnItemClick);
            tvTitle.setOnClickListener(mOnItemClick);
            tvDateTime.setOnClickListener(mOnItemClick);
            tvRepeatInfo.setOnClickListener(mOnItemClick);
            llForCall.setOnClickListener(mOnItemClick);
            llForAsset.setOnClickListener(mOnItemClick);
            tvAssetInfo.setOnClickListener(mOnItemClick);


        } catch (Exception e) {
            // Only the exception's text is logged, with no stack trace.
            Log.e("onBindView", e.toString());
        }
    }

    /**
     * Builds the scribble row. The title is an HTML string with a coloured category (or the "no
     * category" label when CATG is null or empty), then a colon, then the bold description
     * followed by ", ". Both values pass through htmlEncode, so characters such as < in them are
     * shown as text instead of parsed as tags.
     */
    private void prepareForScribble(int position) {
        imgIcon.setImageResource(R.drawable.__module_scribbles_blue_72dp);
        String catg = mReminderAdapter.alReminders.get(position).getAsString("CATG");
        catg = catg == null ? "" : catg;
        catg = catg.equals("") ? Lang.getString(context, R.string.label_no_category) : catg;
        // The empty test here is reached only if the fallback label itself is empty, in which case
        // no colour markup and no colon are added.
        catg = catg.equals("")? "" : ("<font color='#ff2244'>" + TextUtils.htmlEncode(catg) + "</font>");

        String description = mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION");
        // Example: CATG "Work" and DESCRIPTION "Call" produce "<font color='#ff2244'>Work</font>:
        // <strong>Call</strong>, ". With an empty description only the category and ": " remain.
        String text = catg + (catg.equals("") ? "" : ": ") + ((description == null || description.equals("")) ? "" : ("<strong>" + TextUtils.htmlEncode(description) + "</strong>, "));
        tvTitle.setText( Html.fromHtml(text));

        // Scribbles show REMIND_ON under the event label, with no separate reminder line.
        Date dateTime = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON"));
        text = Lang.getString(context, R.string.label_event) + " " + DateUtils.getLocalDateTime(dateTime);
        tvDateTime.setText( Html.fromHtml(text));

        // Stored as plain text; onBindView later decides visibility from it and applies spans to
        // it.
        tvMemo.setText(mReminderAdapter.alReminders.get(position).getAsString("MEMO"));
    }

    /**
     * Builds a to-do row, branching on TASK_TYPE. TIMR is a running timer, PLST and PLAN are plan
     * entries with compact text, and every other type is a regular task. ASST, SMS and PRAY add
     * asset, messaging and prayer controls on top of the regular layout.
     */
    private void prepareForToDo(int position){
        String taskType = mReminderAdapter.alReminders.get(position).getAsString("TASK_TYPE");
        // Strips snooze and quick-list controls from timer and plan rows; a PLAN that is already
        // done (REMINDED "T") also loses its complete button.
        if (TextUtils.equals(taskType, "TIMR") ||
                TextUtils.equals(taskType, "PLST") ||
                TextUtils.equals(taskType, "PLAN")) {
            //----- (1) Timer or Plan do not have 'Snooze' button.
            btnReminderSnooze.setVisibility(View.GONE);
            //----- (2) Timer or Plan do not have the "Add to Quick List" button.
            btnMoveToQ.setVisibility(View.GONE);
            btnRemoveFromQ.setVisibility(View.GONE);
            //----- (3) The "Complete" button is removed, if the Plan is already done
            if (TextUtils.equals(taskType, "PLAN"))
                btnReminderStatus.setVisibility(TextUtils.equals(mReminderAdapter.alReminders.get(position).getAsString("REMINDED"), "T") ? View.GONE : View.VISIBLE);
        }
        String strDesc, strMemo, strDateInfo;
        //----- Desc and Memo
        if (TextUtils.equals(taskType, "TIMR")) {
            // Overrides the snooze hiding above: a timer keeps its snooze button only when
            // REMINDER is "T".
            btnReminderSnooze.setVisibility("T".equals(mReminderAdapter.alReminders.get(position).getAsString("REMINDER")) ? View.VISIBLE : View.GONE );
            imgIcon.setImageResource(R.drawable.__calendar_time_32dp);
            strDesc = mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION");
            strDesc = "<font color='#ff2244'>" + strDesc + "</font>";
            // Elapsed time is the absolute number of seconds between TASK_TIME and now, so a
            // future or past TASK_TIME gives the same kind of positive value, formatted by
            // timeStrX on a second line in bold.
            Date dateTime = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("TASK_TIME"));
            String elapsed = DateUtils.timeStrX(DateUtils.diffInSecondsAbs(dateTime, DateUtils.getDateTime()));
            elapsed =  "<strong><font color='#22aa00'>" + elapsed + "</font></strong>";
            strMemo = "<br>" + elapsed;
            tvTitle.setText( Html.fromHtml(strDesc + strMemo) );
        } else if (TextUtils.equals(taskType, "PLST") || TextUtils.equals(taskType, "PLAN")) {
            imgIcon.setImageResource(R.drawable.__calendar_time_32dp);
            // The whole plan text is wrapped in small tags. When REMINDED is "T", strike tags are
            // added inside them, and the closing string is built in reverse so the tags nest
            // properly: "<small><strike>" … "</strike></small>".
            strMemo = "<small>"; //----- Make the "Desc" small
            String strCloseTags = "</small>";
            if (TextUtils.equals(mReminderAdapter.alReminders.get(position).getAsString("REMINDED"), "T")) {
                strMemo = strMemo + "<strike>"; //----- This item is marked as complete
                strCloseTags = "</strike>" + strCloseTags;
            }
            // A null or empty DESCRIPTION becomes "", so no "null" text appears.
            strDesc = TextUtils.isEmpty(mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION")) ? "" : mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION");
            // Memo line breaks become <br/>, and a leading <br/> is added only when a description
            // precedes it. Example: description "" with memo "a\nb" gives "a<br/>b"; description
            // "X" gives "X<br/>a<br/>b".
            String strMemoLines = TextUtils.isEmpty(mReminderAdapter.alReminders.get(position).getAsString("MEMO")) ? "" : (TextUtils.isEmpty(strDesc) ?  "" : "<br/>") + mReminderAdapter.alReminders.get(position).getAsString("MEMO").replace("\n", "<br/>");
            tvTitle.setText( Html.fromHtml(strMemo + strDesc + strMemoLines + strCloseTags));
        } else {
            // Regular tasks: a coloured category with a colon, then the bold description and ", ".
            // An empty or null category drops both the colour markup and the colon.
            imgIcon.setImageResource(R.drawable.__module_todo_blue_72dp);
            String category = mReminderAdapter.alReminders.get(position).getAsString("CATG");
            category = (category == null || category.equals("")) ? "" : ("<font color='#ff2244'>" + category + "</font>");
            strDesc = category + (category.equals("") ? "" : ": ") + "<strong>" + mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION") + "</strong>, ";
            tvTitle.setText( Html.fromHtml(strDesc));

        }
        //----- Event and Reminder Time
        if (TextUtils.equals(taskType, "PLST")) {
            tvDateTime.setText("");
            tvDateTime.setVisibility(View.GONE);
        } else if (TextUtils.equals(taskType, "PLAN")) {
            // Plan rows clear the status button's label, so it shows no text.
            if (btnReminderStatus.getClass().toString().equals(Button.class.toString()))
                ((Button) btnReminderStatus).setText("");
            // A frequency header is shown on the first row and wherever RFRQ differs from the
            // previous row's, so consecutive rows with the same frequency share one header.
            // Example: RFRQ values D, D, W show headers at positions 0 and 2 only.
            if (!(position != 0 && TextUtils.equals(mReminderAdapter.alReminders.get(position - 1).getAsString("RFRQ"), mReminderAdapter.alReminders.get(position).getAsString("RFRQ")))) {
                llTitleForReminder.setVisibility(View.VISIBLE);
                // Switching on RFRQ throws if it is null, and the outer catch then stops the bind;
                // an unlisted code shows the header with stale text.
                switch (mReminderAdapter.alReminders.get(position).getAsString("RFRQ")) {
                    case "D": tvItemTitle.setText(R.string.label_repeat_daily); break;
                    case "W": tvItemTitle.setText(R.string.label_repeat_weekly); break;
                    case "M": tvItemTitle.setText(R.string.label_repeat_monthly); break;
                    case "Y": tvItemTitle.setText(R.string.label_repeat_yearly); break;
                }
            }

            //----- Show "pending" in case the due date/time is > 1 tick from now
            //----- If any number of ticks are pending, show only "pending"
            Date dateRemindOn = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON"));
            Date dateNow = DateUtils.getDate();
            String strPending = "pending";
            Boolean isPending = false;
            switch (mReminderAdapter.alReminders.get(position).getAsString("RFRQ")) {
                case "D": isPending = (DateUtils.diffInDays(dateNow, dateRemindOn) > 1L); break;
                case "W": isPending = (DateUtils.diffInWeeks(dateNow, dateRemindOn) > 1L); break;
                case "M": isPending = (DateUtils.diffInMonths(dateNow, dateRemindOn) > 1L); break;
                case "Y": isPending = (DateUtils.diffInMonths(dateNow, dateRemindOn) / 12L > 1L); break;
            }
            // The text is only "pending" in a coloured, doubly reduced font, or empty; when empty
            // the date line is hidden.
            strPending = isPending ? strPending : "";
            strPending = TextUtils.isEmpty(strPending) ? "" : ("<font color='#ff2244'><small><small>" + strPending + "</small></small></font>");
            tvDateTime.setText(Html.fromHtml(strPending));
            tvDateTime.setVisibility(TextUtils.isEmpty(strPending) ? View.GONE : View.VISIBLE);
        } else {
            //----- Date and Time
            Date dateTime = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("TASK_TIME"));
            strDateInfo = Lang.getString(context, R.string.label_event) + " " + DateUtils.getLocalDateTime(dateTime);
            if (TextUtils.equals("T", mReminderAdapter.alReminders.get(position).getAsString("REMINDER"))) {
                dateTime = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON"));
                strDateInfo = strDateInfo + "<br/>" + Lang.getString(context, R.string.label_reminder_) + " " + DateUtils.getLocalDateTime(dateTime) + Reminder.snoozeTotalHtml(mReminderAdapter.alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
            }
            tvDateTime.setVisibility(View.VISIBLE);
            tvDateTime.setText(Html.fromHtml(strDateInfo));
        }

        // For plans the memo is already part of the title, so the memo view and its arrow are
        // hidden and the title may grow to 999 lines. Because the memo is set to "", the blank
        // check in onBindView keeps it hidden too.
        if (TextUtils.equals(taskType, "PLST") || TextUtils.equals(taskType, "PLAN")) {
            //----- Memo is added to the Desc above
            tvMemo.setText("");
            tvMemo.setVisibility(View.GONE);
            tvTitle.setMaxLines(999);
            imgMore.setVisibility(View.GONE);
        } else {
            tvMemo.setText(mReminderAdapter.alReminders.get(position).getAsString("MEMO"));
        }
        //----- Repeating Info
        if (tvRepeatInfo != null) {
            String repeatInfo ;
            if (mReminderAdapter.alReminders.get(position).containsKey("REPEAT_INFO")) {
                repeatInfo = mReminderAdapter.alReminders.get(position).getAsString("REPEAT_INFO");
            } else {
                repeatInfo = ToDo.getRepeatingReminderStr(mReminderAdapter.alReminders.get(position).getAsInteger("PID"));
                mReminderAdapter.alReminders.get(position).put("REPEAT_INFO", repeatInfo);
            }
            if (TextUtils.isEmpty(repeatInfo)) {
                tvRepeatInfo.setVisibility(View.GONE);
            } else {
                tvRepeatInfo.setVisibility(View.VISIBLE);
                // When a date line is showing, each ", "-separated part goes on its own line, for
                // example "Daily, 3 times" becomes two lines. Otherwise the text stays on one line
                // and the date line is hidden, so the repeat info stands alone.
                if (!tvDateTime.getText().toString().isEmpty() && tvDateTime.getVisibility() != View.GONE)
                    tvRepeatInfo.setText(repeatInfo.replace(", ", "\n"));
                else {
                    tvRepeatInfo.setText(repeatInfo);
                    tvDateTime.setVisibility(View.GONE);
                }
            }
        }

        // Plan rows get no icon, no send-message button and no call section.
        if (TextUtils.equals(taskType, "PLST") || TextUtils.equals(taskType, "PLAN")) {
            imgIcon.setVisibility(View.GONE);
            btnSendMessage.setVisibility(View.GONE);
            llForCall.setVisibility(View.GONE);
        } else {
            imgIcon.setVisibility(View.VISIBLE);
            // The send-message button appears only for SMS tasks.
            btnSendMessage.setVisibility("SMS".equals(mReminderAdapter.alReminders.get(position).getAsString("TASK_TYPE")) ? View.VISIBLE : View.GONE );

            // Loaded up front so that valid() can be checked below when the description holds no
            // number.
            ContactData contactData = new ContactData(context);
            contactData.getContactData(mReminderAdapter.alReminders.get(position).getAsString("CONTACT_URI"));
            // The phone source is picked by priority: a number in DESCRIPTION (extractNumbers with
            // 10, the digit minimum noted in prepareForMedicine) comes first, then a valid
            // non-empty CONTACT_URI, and otherwise the call section stays hidden. The chosen
            // string is put in the buttons' tags for the click listener to read.
            if(CommunicationUtils.extractNumbers(mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION"), 10).size() > 0) {
                llForCall.setVisibility(View.VISIBLE);
                btnToDoCall.setTag(mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION"));
                btnToDoSMS.setTag(mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION"));
                btnToDoCall.setOnClickListener(mOnItemClick);
                btnToDoSMS.setOnClickListener(mOnItemClick);
            } else if (mReminderAdapter.alReminders.get(position).getAsString("CONTACT_URI") == null || mReminderAdapter.alReminders.get(position).getAsString("CONTACT_URI").equals("") || !contactData.valid()) {
                llForCall.setVisibility(View.GONE);
            } else {
                llForCall.setVisibility(View.VISIBLE);
                btnToDoCall.setTag(mReminderAdapter.alReminders.get(position).getAsString("CONTACT_URI"));
                btnToDoSMS.setTag(mReminderAdapter.alReminders.get(position).getAsString("CONTACT_URI"));
                btnToDoCall.setOnClickListener(mOnItemClick);
                btnToDoSMS.setOnClickListener(mOnItemClick);
            }
            // Only one messaging control is shown: the SMS button hides whenever the send-message
            // button is visible.
            btnToDoSMS.setVisibility(btnSendMessage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }

        // Asset tasks with a positive ASSET_ID open that asset; if it cannot be opened, or the row
        // is not an asset task, the asset section is hidden.
        if (TextUtils.equals(taskType, "ASST") && mReminderAdapter.alReminders.get(position).getAsInteger("ASSET_ID") > 0) {
            Assets assets = new Assets(context, ActivityEx.Db);
            if (assets.openAsset(mReminderAdapter.alReminders.get(position).getAsInteger("ASSET_ID"))) {
                ContactData contactData = new ContactData(context);
                contactData.getContactData(assets.record().getAsString("CONTACT_URI"));
                tvAssetInfo.setText(assets.record().getAsString("ASSET_NAME"));
                llForAsset.setVisibility(View.VISIBLE);
                btnAssetCall.setVisibility(View.VISIBLE);
                btnAssetSMS.setVisibility(View.VISIBLE);
                // Same priority as the task contact: digits in the asset's CONTACT_NAME first,
                // then a valid CONTACT_URI. If neither exists, the call and SMS buttons are hidden
                // while the asset name stays visible.
                if (CommunicationUtils.extractNumbers(assets.record().getAsString("CONTACT_NAME"), 10).size() > 0) {
                    btnAssetCall.setTag(assets.record().getAsString("CONTACT_NAME"));
                    btnAssetSMS.setTag(assets.record().getAsString("CONTACT_NAME"));
                    btnAssetCall.setOnClickListener(mOnItemClick);
                    btnAssetSMS.setOnClickListener(mOnItemClick);
                } else if (assets.record().getAsString("CONTACT_URI") == null || assets.record().getAsString("CONTACT_URI").equals("") || !contactData.valid()) {
                    btnAssetCall.setVisibility(View.GONE);
                    btnAssetSMS.setVisibility(View.GONE);
                } else {
                    btnAssetCall.setTag(assets.record().getAsString("CONTACT_URI"));
                    btnAssetSMS.setTag(assets.record().getAsString("CONTACT_URI"));
                    btnAssetCall.setOnClickListener(mOnItemClick);
                    btnAssetSMS.setOnClickListener(mOnItemClick);
                }
            } else {
                llForAsset.setVisibility(View.GONE);
            }
        } else {
            llForAsset.setVisibility(View.GONE);
        }
        // to-do Prayer reminder
        if (TextUtils.equals("PRAY", mReminderAdapter.alReminders.get(position).getAsString("TASK_TYPE"))) {
            llForCall.setVisibility(View.GONE);
            imgbtnCallLog.setVisibility(View.GONE);
            llForAsset.setVisibility(View.GONE);
            btnSendMessage.setVisibility(View.GONE);
            btnPlayPrayer.setVisibility(View.VISIBLE);
        } else if (btnPlayPrayer != null) {
            btnPlayPrayer.setVisibility(View.GONE);
        }

    }
    /**
     * Builds P and M rows: no view button, the status button relabelled to close the reminder, and
     * the description in colour (null becomes ""). START_DATE and REMIND_ON are both read with
     * isEmpty, so each must be present, even if empty, or the call throws into the outer catch.
     */
    private void prepareForMothers(int position){
        btnViewItem.setVisibility(View.GONE);
        if (btnReminderStatus.getClass().toString().equals(Button.class.toString()))
            ((Button) btnReminderStatus).setText(R.string.action_close_reminder);
        imgIcon.setImageResource(R.drawable.home_icon_mothers_world);
        String description = mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION");
        description = description == null ? "" : "<font color='#ff2244'>" + description + "</font>";
        tvTitle.setText( Html.fromHtml(description));
        String strDateInfo = "";
        if (!mReminderAdapter.alReminders.get(position).getAsString("START_DATE").isEmpty()) {
            Date dateTime = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("START_DATE"));
            strDateInfo = Lang.getString(context, R.string.label_event) + " " + DateUtils.getLocalDateTime(dateTime);
        }
        if (!mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON").isEmpty()) {
            Date dateTime = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON"));
            // The two date lines are joined with <br/> only when both exist; a REMIND_ON with no
            // START_DATE gives just the reminder line.
            strDateInfo = strDateInfo + (strDateInfo.isEmpty() ? "" : "<br/>") + Lang.getString(context, R.string.label_reminder_) + " " + DateUtils.getLocalDateTime(dateTime) + Reminder.snoozeTotalHtml(mReminderAdapter.alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
        }
        tvDateTime.setText(Html.fromHtml(strDateInfo));
        tvMemo.setText(mReminderAdapter.alReminders.get(position).getAsString("MEMO"));
    }

    /**
     * Builds a medication row. The share info is fetched once, using MEDICATION_ID and the P_PHONE
     * setting, and cached in the record under SHARE_INFO_TEXT and SHARE_INFO_RECEIVED, so later
     * binds skip the database lookup.
     */
    private void prepareForMedicine(int position) {
        btnViewItem.setVisibility(View.GONE);
        if (!mReminderAdapter.alReminders.get(position).containsKey("SHARE_INFO_TEXT")) {
            Table_SharedMedications.ShareInfo sInfo = Table_SharedMedications.getShareInfo(mReminderAdapter.mReminderView.Db,
                    mReminderAdapter.alReminders.get(position).getAsInteger("MEDICATION_ID"),
                    Settings.getString(context, ActivityEx.Db, "P_PHONE"));
            mReminderAdapter.alReminders.get(position).put("SHARE_INFO_TEXT", sInfo.info);
            mReminderAdapter.alReminders.get(position).put("SHARE_INFO_RECEIVED", Boolean.valueOf(sInfo.received));
        }
        // The update button hides only when share text exists and it has been received. Example:
        // text present but not received shows the button, and an empty text shows it whatever the
        // received flag says.
        if (TextUtils.isEmpty(mReminderAdapter.alReminders.get(position).getAsString("SHARE_INFO_TEXT")) ||
                !mReminderAdapter.alReminders.get(position).getAsBoolean("SHARE_INFO_RECEIVED")) {
            btnReminderStatus.setVisibility(View.VISIBLE);
        } else {
            btnReminderStatus.setVisibility(View.GONE);
        }
        if (btnReminderStatus.getClass().toString().equals(Button.class.toString()))
            ((Button) btnReminderStatus).setText(R.string.action_update);

        // A null category gives an empty title, while an empty string still produces an empty
        // coloured span followed by a space.
        String category = mReminderAdapter.alReminders.get(position).getAsString("CATG");
        category = (category == null ? "" : "<font color='#ff2244'>" + category + "</font> ");
        tvTitle.setText( Html.fromHtml(category));
        tvMemo.setText(mReminderAdapter.alReminders.get(position).getAsString("MEMO"));

        String htmlStr = "";
        if (!mReminderAdapter.alReminders.get(position).getAsString("START_DATE").isEmpty()) {
            Date dt = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("START_DATE"));
            String dateTime = "";
            // The start date is labelled by comparing date strings: today's date gives "today"
            // plus the time, tomorrow's (now plus 1 "D") gives "tomorrow" plus the time, and any
            // other day gives the full local date and time. The result is bold and enlarged.
            if (DateUtils.getDateStr().equals(DateUtils.getDateStr(dt))) {
                dateTime = Lang.getString(context, R.string.label_today) + " " + DateUtils.getLocalTime(dt);
            } else if (DateUtils.getDateStr(DateUtils.getDateTime(1, "D")).equals(DateUtils.getDateStr(dt))) {
                dateTime = Lang.getString(context, R.string.label_tomorrow) + " " + DateUtils.getLocalTime(dt);
            } else {
                dateTime = DateUtils.getLocalDateTime(dt);
            }
            dateTime = "<strong><big>" + dateTime + "</big></strong>";
            htmlStr = dateTime ;
        }
        if (!mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON").isEmpty()) {
            Date dt = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON"));
            String dateTime = DateUtils.getLocalDateTime(dt);
            htmlStr +=  (htmlStr.isEmpty() ? "" : "<br/>") + Lang.getString(context, R.string.label_reminder_) + " " + dateTime + Reminder.snoozeTotalHtml(mReminderAdapter.alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
        }
        tvDateTime.setText(Html.fromHtml(htmlStr));

        // Here CONTACT_URI is scanned as text for a number. When one is found, the call, SMS and
        // send-message controls all appear, and the send-message button's tag is "MEDI" instead of
        // a contact string.
        if (CommunicationUtils.extractNumbers(mReminderAdapter.alReminders.get(position).getAsString("CONTACT_URI"), 10).size() > 0) { //----- There is an entry with at least 10 digits
            llForCall.setVisibility(View.VISIBLE);
            btnToDoCall.setTag(mReminderAdapter.alReminders.get(position).getAsString("CONTACT_URI"));
            btnToDoSMS.setTag(mReminderAdapter.alReminders.get(position).getAsString("CONTACT_URI"));
            btnToDoCall.setOnClickListener(mOnItemClick);
            btnToDoSMS.setOnClickListener(mOnItemClick);
            btnSendMessage.setVisibility(View.VISIBLE);
            btnSendMessage.setTag("MEDI");
        } else {
            llForCall.setVisibility(View.GONE);
            btnSendMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a festival row. The memo is rendered as HTML instead of plain text, and the date
     * block uses the same today, tomorrow and full-date rules as medication rows.
     */
    private void prepareForFestival(int position){
        btnViewItem.setVisibility(View.GONE);
        btnReminderStatus.setVisibility(View.VISIBLE);
        if (btnReminderStatus.getClass().toString().equals(Button.class.toString()))
            ((Button) btnReminderStatus).setText(R.string.action_completed);
        String description = mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION");
        description = description == null ? "" : "<font color='#ff2244'>" + description + "</font> ";
        tvTitle.setText( Html.fromHtml(description));
        String memoStr = mReminderAdapter.alReminders.get(position).getAsString("MEMO");
        // Turns a null memo into "" before Html.fromHtml is called.
        memoStr= TextUtils.isEmpty(memoStr) ? "" : (memoStr);
        tvMemo.setText(Html.fromHtml(memoStr));
        String htmlStr = "";
        if (!mReminderAdapter.alReminders.get(position).getAsString("START_DATE").isEmpty()) {
            Date dt = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("START_DATE"));
            String dateTime = "";
            if (DateUtils.getDateStr().equals(DateUtils.getDateStr(dt))) {
                dateTime = Lang.getString(context, R.string.label_today) + " " + DateUtils.getLocalTime(dt);
            } else if (DateUtils.getDateStr(DateUtils.getDateTime(1, "D")).equals(DateUtils.getDateStr(dt))) {
                dateTime = Lang.getString(context, R.string.label_tomorrow) + " " + DateUtils.getLocalTime(dt);
            } else {
                dateTime = DateUtils.getLocalDateTime(dt);
            }
            dateTime = "<strong><big>" + dateTime + "</big></strong>";
            htmlStr +=  dateTime;
        }
        if (!mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON").isEmpty()) {
            Date dt = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON"));
            String dateTime = DateUtils.getLocalDateTime(dt);
            htmlStr +=  (htmlStr.isEmpty() ? "" : "<br/>") + Lang.getString(context, R.string.label_reminder_) + " " + dateTime + Reminder.snoozeTotalHtml(mReminderAdapter.alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
        }
        tvDateTime.setText(Html.fromHtml(htmlStr));
    }

    /**
     * Builds a contact row. The call and SMS buttons are always shown and tagged with DESCRIPTION
     * as the contact string, and the memo is shown bold and enlarged.
     */
    private void prepareForContacts(int position){
        btnViewItem.setVisibility(View.GONE);
        btnReminderStatus.setVisibility(View.VISIBLE);
        if (btnReminderStatus.getClass().toString().equals(Button.class.toString()))
            ((Button) btnReminderStatus).setText(R.string.action_completed);
        String description = mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION");
        description = (description == null ? "" : "<font color='#ff2244'>" + description + "</font> ");
        tvTitle.setText( Html.fromHtml(description));
        String memoStr = mReminderAdapter.alReminders.get(position).getAsString("MEMO");
        memoStr= TextUtils.isEmpty(memoStr) ? "" : ("<strong><big>" + memoStr + "</big></strong>");
        tvMemo.setText(Html.fromHtml(memoStr));
        llForCall.setVisibility(View.VISIBLE);
        btnToDoCall.setTag(mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION"));
        btnToDoSMS.setTag(mReminderAdapter.alReminders.get(position).getAsString("DESCRIPTION"));
        btnToDoCall.setOnClickListener(mOnItemClick);
        btnToDoSMS.setOnClickListener(mOnItemClick);
        String htmlStr = "";
        if (!mReminderAdapter.alReminders.get(position).getAsString("START_DATE").isEmpty()) {
            Date dt = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("START_DATE"));
            String dateTime = "";
            if (DateUtils.getDateStr().equals(DateUtils.getDateStr(dt))) {
                dateTime = Lang.getString(context, R.string.label_today) + " " + DateUtils.getLocalTime(dt);
            } else if (DateUtils.getDateStr(DateUtils.getDateTime(1, "D")).equals(DateUtils.getDateStr(dt))) {
                dateTime = Lang.getString(context, R.string.label_tomorrow) + " " + DateUtils.getLocalTime(dt);
            } else {
                // Unlike the other types, a start date other than today or tomorrow shows only the
                // date, without a time.
                dateTime = DateUtils.getLocalDate(dt);
            }
            dateTime = "<strong><big>" + dateTime + "</big></strong>";
            htmlStr +=  dateTime;
        }
        if (!mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON").isEmpty()) {
            Date dt = DateUtils.getDateTime(mReminderAdapter.alReminders.get(position).getAsString("REMIND_ON"));
            String dateTime = DateUtils.getLocalDateTime(dt);
            htmlStr +=  (htmlStr.isEmpty() ? "" : "<br/>") + Lang.getString(context, R.string.label_reminder_) + " " + dateTime + Reminder.snoozeTotalHtml(mReminderAdapter.alReminders.get(position).getAsDouble("SNOOZE_TOTAL"));
        }
        tvDateTime.setText(Html.fromHtml(htmlStr));
        // Send-message is hidden only when MSG_TYPE equals 4; MSG_TYPE must be present, because
        // unboxing a null throws into the outer catch.
        btnSendMessage.setVisibility(4 != mReminderAdapter.alReminders.get(position).getAsInteger("MSG_TYPE") ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing: clicks are handled by the OnItemClick listener attached to each view during
     * binding.
     */
    @Override
    public void onClick(RecyclerListAdapter recyclerListAdapter, View view, int position) {

    }

    /**
     * Returns false without moving anything.
     */
    @Override
    public boolean onItemMove(RecyclerListAdapter recyclerListAdapter, int fromPosition, int toPosition) {
        return false;
    }

    /**
     * Returns false without removing anything.
     */
    @Override
    public boolean onItemDismiss(RecyclerListAdapter recyclerListAdapter, int position) {
        return false;
    }

    /**
     * Returns false without acting on the long click.
     */
    @Override
    public boolean onLongClick(RecyclerListAdapter recyclerListAdapter, View view, int position) {
        return false;
    }
}
