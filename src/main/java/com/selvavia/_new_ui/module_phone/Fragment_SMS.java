/*
 * Shows the phone's SMS messages as a paged, fast-scrolling list. From each row the user can
 * reply, call, share, or create a to-do reminder, or the row can be returned as a picked result to
 * the host activity. Control runs from onCreateView through initView and a delayed refresh into
 * refreshData, which checks the call-log/SMS setting and the SMS runtime permission before
 * refreshDataEx resets paging and calls showNextPage. showNextPage builds an SMSLoaderAsync that
 * loads one page off the main thread and appends it to alSMSList, the same list the adapter binds.
 * The List_Preparing and mayHaveMoreRecords flags are shared by the fragment, the loader and the
 * row binder; they keep a new page load from starting while one is in progress and decide when the
 * next-set button appears.
 */
package main.java.com.selvavia._new_ui.module_phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDoParcel;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

public class Fragment_SMS extends FragmentEx {

    ProgressBar progressBarLoading;
    RecyclerListAdapter<ContentValues> raSMSList;
    TextView tvNoResult;
    FastScrollRecyclerView rvSMSList;
    LinearLayout llCallLogSMSPermission;
    /**
     * Backing list for the adapter, created once in initView; the loader appends each page to this
     * same instance and refreshDataEx clears it.
     */
    ArrayList<ContentValues> alSMSList;
    SMSLoaderAsync loaderAsync;
    private String searchString = "";
    /**
     * Rows per page, used both as the loader limit and to compute the offset; refreshDataEx sets
     * it to 0 in TODAY mode and 25 otherwise.
     */
    int page_size = 25;
    /**
     * Pages requested so far; showNextPage increments it before loading, so the first page runs
     * with 1 and 0 means nothing has been requested since the last reset.
     */
    int current_page = 0;
    /**
     * Set by the loader only when the last page came back full; the binder reads it to decide
     * whether the last row offers the next-set button.
     */
    boolean mayHaveMoreRecords = false;
    /**
     * True while a page load is in progress; showNextPage returns early while it is set, and the
     * loader clears it at the end of onPostExecute.
     */
    boolean List_Preparing = false;

    /**
     * Same as newInstance(Bundle) with no caller arguments.
     */
    public static Fragment_SMS newInstance() {
        return newInstance(null);
    }

    /**
     * Uses an empty bundle when given null, then stores the fragment id and title keys,
     * overwriting any caller values under those keys. Every other caller key, such as pickLog,
     * OPTION, TODAY or searchString, is read later through the getArgument helpers.
     */
    public static Fragment_SMS newInstance(Bundle bundle) {
        Fragment_SMS fragment = new Fragment_SMS();
        if (bundle == null)
            bundle = new Bundle();
        bundle.putInt("FRAGMENT_ID", 170);
        bundle.putInt("FRAGMENT_TITLE", R.string.label_messages);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_sms, container, false);

        initView();

        // Reloads the list one second after the view is created. Any exception from refresh is
        // swallowed so it cannot escape the posted callback.
        tvNoResult.postDelayed(() -> {
            try {
                refresh();
            } catch (Exception e) {
            }
        }, 1000);
        return mRootView;
    }

    /**
     * Lets the base class refresh first, then reloads the SMS list from the first page.
     */
    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    /**
     * Same as refresh(), with the base class also receiving the new arguments.
     */
    @Override
    public void refresh(Bundle args) {
        super.refresh(args);
        refreshData();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only for request 12 returning RES_REFRESH or RESULT_OK, when this screen is not a picker
        // and an OPTION is set, is the result passed to the host activity, which then closes. Every
        // other result reloads the list.
        if (reqCode == 12 && (resultCode == ActivityEx.RES_REFRESH || resultCode == Activity.RESULT_OK) && !getArgumentBoolean("pickLog", false) &&
                getArgumentInt("OPTION", 0) > 0) {
            mListener.getMainActivity().setResult(resultCode, data);
            mListener.getMainActivity().finish();
            return;
        } else
            refreshData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        try {
            progressBarLoading = mRootView.findViewById(R.id.progressBarLoading);
            progressBarLoading.setVisibility(View.GONE);
            llCallLogSMSPermission = mRootView.findViewById(R.id.llCallLogSMSPermission);
            tvNoResult = mRootView.findViewById(R.id.tvNoResult);
            rvSMSList = mRootView.findViewById(R.id.rvSMSList);
            // The list must exist before initAdapter passes it to the adapter, because the adapter
            // binds this same instance for its whole life.
            alSMSList = new ArrayList<>();

            // Without the permission setting, the panel is shown and the adapter is not created.
            // refreshData returns at the same check, and creates it once the setting allows.
            if (CallLogSMSPermissions.ignoreSettings(context)) {
                llCallLogSMSPermission.setVisibility(View.GONE);
            } else {
                llCallLogSMSPermission.setVisibility(View.VISIBLE);
                return;
            }
            initAdapter();
            refreshData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initAdapter() {
        try {
            // Read once here and captured by the binder, so a later change to the pickLog argument
            // does not affect rows of this adapter.
            final boolean pickLog = getArgumentBoolean("pickLog", false);
            raSMSList = new RecyclerListAdapter<ContentValues>(context, rvSMSList, R.layout.__lv_messages, alSMSList, null, new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter<?> sender, RecyclerListAdapter.ItemViewHolder holder, final int position) {
                    try {

                        TextView tvId = holder.mItemView.findViewById(R.id.tvId);
                        TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                        TextView tvTime = holder.mItemView.findViewById(R.id.tvTime);
                        TextView tvMessage = holder.mItemView.findViewById(R.id.tvMessage);
                        ImageView imgSMS = holder.mItemView.findViewById(R.id.imgSMS);
                        ImageView imgCall = holder.mItemView.findViewById(R.id.imgCall);
                        ImageView imgForward = holder.mItemView.findViewById(R.id.imgForward);
                        ImageView imgReminder = holder.mItemView.findViewById(R.id.imgReminder);

                        // Each row reads _id, address, body and date from its ContentValues. A
                        // missing date makes the unboxing in getAsLong throw, which the catch at
                        // the end of onBindView logs, leaving the rest of the row unbound.
                        tvId.setText(alSMSList.get(position).getAsString("_id"));
                        tvName.setText(ContactData.getName(context, alSMSList.get(position).getAsString("address")));
                        tvMessage.setText(alSMSList.get(position).getAsString("body"));

                        tvTime.setVisibility(View.VISIBLE);
                        long ms = alSMSList.get(position).getAsLong("date");
                        tvTime.setText(DateUtils.getLocalDateTime(new Date(ms)));

                        // In pick mode the four action icons are hidden and links are not added,
                        // so a tap on the row goes to onClick, which returns the message.
                        if (pickLog) {
                            imgSMS.setVisibility(View.GONE);
                            imgCall.setVisibility(View.GONE);
                            imgForward.setVisibility(View.GONE);
                            imgReminder.setVisibility(View.GONE);
                        } else {
                            Linkify.addLinks(tvMessage, Linkify.ALL);
                            tvMessage.setClickable(true);
                            tvMessage.setLinksClickable(true);

                            // The position is stored as a string tag, and each listener parses it
                            // back to find its row in alSMSList.
                            imgSMS.setTag(String.valueOf(position));
                            imgSMS.setOnClickListener(v -> {
                                int pos = Integer.parseInt(v.getTag().toString());
                                final String number = alSMSList.get(pos).getAsString("address");
                                // Sends the row's address together with its contact name to
                                // CommunicationUtils.communicate.
                                CommunicationUtils.communicate(context, 5, number, "", ContactData.getName(context, alSMSList.get(position).getAsString("address")), "", "", "", "", null);
                            });
                            imgCall.setVisibility(View.VISIBLE);
                            imgCall.setTag(String.valueOf(position));
                            imgCall.setOnClickListener(v -> {
                                try {
                                    int pos = Integer.parseInt(v.getTag().toString());
                                    final String number = alSMSList.get(pos).getAsString("address");
                                    // Passes only the number to CommunicationUtils.communicate;
                                    // the name and other fields are left empty.
                                    CommunicationUtils.communicate(context, 1, number, "", "", "", "", "", "", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            // shareInfo
                            imgForward.setVisibility(View.VISIBLE);
                            imgForward.setTag(String.valueOf(position));
                            imgForward.setOnClickListener(v -> {
                                try {
                                    int pos = Integer.parseInt(v.getTag().toString());
                                    final String body = alSMSList.get(pos).getAsString("body");
                                    // Shares only the message body, without the sender.
                                    ShareHelper.shareVia(getActivity(), body);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            // Reminder & ToDo
                            imgReminder.setVisibility(View.VISIBLE);
                            imgReminder.setTag(String.valueOf(position));
                            imgReminder.setOnClickListener(v -> {
                                try {
                                    int pos = Integer.parseInt(v.getTag().toString());
                                    final String number = alSMSList.get(pos).getAsString("address");
                                    // A contact name equal to the number is treated as no name.
                                    // For example, address "555" with no contact gives TASK_NAME "
                                    // 555", with a leading space.
                                    String name = ContactData.getName(context, number);
                                    if (TextUtils.isEmpty(name) || TextUtils.equals(name, number))
                                        name = "";

                                    ToDo todo = new ToDo(getActivity(), ActivityEx.Db);

                                    ContentValues cvData = new ContentValues();
                                    cvData.put("LAST_TIME", DateUtils.getDateTimeStr());
                                    cvData.put("TASK_NAME", name + " " + number);
                                    cvData.put("TASK_TYPE", "");
                                    // The task time and the reminder time are both built from
                                    // DateUtils.getDateTimeStr(30), so the new to-do opens with
                                    // matching values.
                                    cvData.put("TASK_TIME", DateUtils.getDateTimeStr(30));
                                    cvData.put("TASK_NOTE", alSMSList.get(pos).getAsString("body"));
                                    cvData.put("CONTACT_URI", "");
                                    cvData.put("ASSET_ID", "0");
                                    todo.reminder.changed = true;
                                    todo.reminder.enabled = true;
                                    todo.reminder.remindOn = DateUtils.getDateTimeStr(30);
                                    todo.reminder.repeatFrq = "N";
                                    todo.reminder.frqDays = 1;
                                    todo.reminder.snooze_total = 0;

                                    todo.attachments.alAttachments.clear();
                                    todo.setRecord(cvData);    // Must do for new record

                                    Intent intent = new Intent(getActivity(), Activity_ToDoEntry_GNRL.class);
                                    intent.putExtra("todo", new ToDoParcel(todo));
                                    // Started with plain startActivity, so the entry screen's
                                    // result never reaches this fragment's onActivityResult.
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }

                        // Rows are recycled, so the button is hidden explicitly on every row
                        // except the last. For example, after a full first page of 25 rows, only
                        // position 24 shows it, and only while no load is running.
                        Button btnMore = holder.mItemView.findViewById(R.id.btnShowNextSet);
                        if (!List_Preparing && (mayHaveMoreRecords && position == alSMSList.size() - 1)) {
                            btnMore.setVisibility(View.VISIBLE);
                            btnMore.setOnClickListener(v -> {
                                // Hides the button before loading so a second tap cannot queue
                                // another page; the next bind decides whether it reappears.
                                btnMore.setVisibility(View.GONE);
                                showNextPage();
                            });
                        } else {
                            btnMore.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.d("BindView", e.toString());
                    }
                }

                @Override
                public boolean onLongClick(RecyclerListAdapter<?> sender, View itemView, final int position) {
                    return false;
                }

                @Override
                public void onClick(RecyclerListAdapter<?> sender, View itemView, final int position) {
                    // The branches are checked in order: share-forwarding first, then pick mode,
                    // then the normal options dialog.
                    try {
                        final String number = alSMSList.get(position).getAsString("address");
                        String name = ContactData.getName(context, number);
                        if (name == null || name.equals(number))
                            name = "";

                        if (getArgumentBoolean("FROM_SHARE", false)) {
                            long ms = alSMSList.get(position).getAsLong("date");
                            final String body = alSMSList.get(position).getAsString("body");
                            // Builds "name: number. \nbody", dropping the name part when none is
                            // found. For example, Ann, 555 and "Hi" give "Ann: 555. \nHi", and no
                            // name gives "555. \nHi".
                            String text = (!name.isEmpty() ? name + ": " : "") + number + ". \n" + body;

                            if (getArgumentBoolean("CUSTOM_CMD", false)) {
                                // getAsInteger is unboxed here, so a row without _id throws and is
                                // caught below.
                                int _id = alSMSList.get(position).getAsInteger("_id");
                                Activity_Share.finishCmdSelection(getActivity(), 8300, _id, text);
                            } else
                                ShareHelper.shareVia(getActivity(), text);
                            return;
                        }

                        if (pickLog) {
                            if (getArgumentBoolean("SMS_AFTER", false)) {
                                String text = getArgumentString(Intent.EXTRA_TEXT, "");
                                // The host activity is closed at once when SMSorWA reports done;
                                // otherwise it is closed later from the after callback.
                                boolean done = CommunicationUtils.SMSorWA(context, number, text, name, new CommunicationUtils.CommunicationListener() {
                                    @Override
                                    public boolean before(int type, String number) {
                                        return false;
                                    }

                                    @Override
                                    public void after(int type, String number, boolean reset) {
                                        mListener.getMainActivity().finish();
                                    }
                                });
                                if (done)
                                    mListener.getMainActivity().finish();
                            } else if (getArgumentBoolean("OPTIONS", false)) {
                                // Lets the user choose which fields to return through a dialog
                                // instead of returning the whole row.
                                askAndPickData(position);
                            } else {
                                // This returns the picked message as result code
                                // Activity.RESULT_OK. It is sent either as the raw ContentValues
                                // row or as separate number, name, time and message extras.
                                final Intent intent = new Intent();
                                if (getArgumentBoolean("AS_OBJECT", false)) {
                                    intent.putExtra("OBJECT", alSMSList.get(position));
                                    intent.putExtra("OBJECT_FROM", 1);
                                } else {
                                    Uri uri = ContactData.getLookupUri(context, number);
                                    if (uri != null) {
                                        intent.setData(uri);
                                    }
                                    intent.putExtra("number", TextUtils.isEmpty(number) ? "" : number);
                                    intent.putExtra("name", TextUtils.isEmpty(name) || name.equals(number) ? "" : name);
                                    intent.putExtra("time", alSMSList.get(position).getAsLong("date"));
                                    intent.putExtra("message", alSMSList.get(position).getAsString("body"));
                                }
                                mListener.getMainActivity().setResult(Activity.RESULT_OK, intent);
                                mListener.getMainActivity().finish();
                            }
                        } else {
                            // Outside share and pick modes, the row's name and number are passed
                            // to the shared contact options, using the OPTION argument.
                            Fragment_Contacts.showNormalOptions(getActivity(), getArgumentInt("OPTION", 0), name, number);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public boolean onItemMove(RecyclerListAdapter<?> sender, int fromIndex, int dropIndex) {
                    return false;
                }

                @Override
                public boolean onItemDismiss(RecyclerListAdapter<?> sender, int position) {
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the setting check from initView so the adapter is created lazily once the setting
     * allows it. If initView returned early, raSMSList is still null here.
     */
    private void refreshData() {
        try {
            if (CallLogSMSPermissions.ignoreSettings(context)) {
                llCallLogSMSPermission.setVisibility(View.GONE);
                if (raSMSList == null) {
                    initAdapter();
                }
            } else {
                llCallLogSMSPermission.setVisibility(View.VISIBLE);
                return;
            }
            // Asks for the SMS permission and reloads from the callback only if it is granted.
            // When it is refused, the permission panel is shown for every request code except 2.
            PermissionManager.getInstance(getActivity()).set((requestCode) -> {
                boolean isPermitted = PermissionManager.hasSelfPermission(getActivity(), PermissionManager.PERMISSION_SMS);
                if (isPermitted) {
                    refreshDataEx();
                } else if (requestCode != 2) {
                    llCallLogSMSPermission.setVisibility(View.VISIBLE);
                }
            }).request(PermissionManager.PERMISSION_SMS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the list to page one before loading. List_Preparing is forced false so a flag left
     * set by an aborted load cannot block showNextPage.
     */
    private void refreshDataEx() {
        try {
            current_page = 0;
            alSMSList.clear();
            searchString = getArgumentString("searchString", "");
            List_Preparing = false;
            mayHaveMoreRecords = true;
            // In TODAY mode the page size is 0, so every computed offset is 0 as well.
            page_size = getArgumentBoolean("TODAY", false) ? 0 : 25;
            showNextPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Cancels the previous loader, if any. Android does not run onPostExecute for a cancelled
     * AsyncTask, so its rows are never appended.
     */
    private void abortLoader() {
        try {
            if (loaderAsync != null)
                loaderAsync.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the next page and appends it to alSMSList. It returns at once while another load is in
     * progress.
     */
    public void showNextPage() {
        try {
            if (List_Preparing)
                return;
            List_Preparing = true;
            current_page++;

            // Offsets are zero-based. With 25 rows per page, page 1 starts at 0 and page 2 at 25.
            int offset = (current_page - 1) * page_size;
            abortLoader();
            loaderAsync = new SMSLoaderAsync(this, page_size, offset);
            loaderAsync.run();
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the flag on failure so later calls are not blocked; current_page has already
            // been advanced.
            List_Preparing = false;
        }
    }

    /**
     * Shows a multi-choice dialog over the options in R.array.pick_sms_options for the tapped row,
     * then returns the chosen fields as one string.
     */
    private void askAndPickData(final int position) {
        try {
            String[] options = Lang.getStringArray(context, R.array.pick_sms_options);

            // Every option starts checked; the dialog's listener writes each toggle back into this
            // array, which the positive button reads.
            final boolean[] selected = new boolean[options.length];
            for (int i = 0; i < options.length; i++)
                selected[i] = true;
            new AlertDialog.Builder(context)
                    .setMultiChoiceItems(options, selected, (dialog, which,
                                                             isChecked) -> {
                        selected[which] = isChecked;
                    })
                    .setPositiveButton(R.string.action_insert_selected,
                            (dialog, which) -> {
                                String result = "";
                                for (int i = 0; i < options.length; i++) {
                                    if (selected[i]) {
                                        // Adds " - " before every selected field except the first.
                                        // For example, with only name Ann and number 555 checked,
                                        // the result is "Ann - 555".
                                        result += (result.equals("") ? "" : " - ");
                                        // Only indexes 0 to 3 add text; any later selected option
                                        // adds just the separator.
                                        switch (i) {
                                            case 0:
                                                String name = ContactData.getName(context, alSMSList.get(position).getAsString("address"));
                                                result += name;
                                                break;
                                            case 1:
                                                String number = alSMSList.get(position).getAsString("address");
                                                result += number;
                                                break;
                                            case 2:
                                                long ms = alSMSList.get(position).getAsLong("date");
                                                result += "Msg. on: " + DateUtils.getLocalDateTime(new Date(ms));
                                                break;
                                            case 3:
                                                String body = alSMSList.get(position).getAsString("body");
                                                result += "Content: " + body;
                                                break;
                                        }
                                    }
                                }
                                // If nothing was selected the dialog simply closes and the host
                                // activity is left open with no result.
                                if (!result.equals("")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("result", result);
                                    mListener.getMainActivity().setResult(Activity.RESULT_OK, intent);
                                    mListener.getMainActivity().finish();
                                }
                            })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        } catch (Exception e) {
            Log.e(".askAndPickData", e.toString());
        }
    }

    /**
     * Loads one page of messages in the background. It is static and holds the fragment only
     * weakly, so the pending task does not keep the fragment reachable.
     */
    static class SMSLoaderAsync extends AsyncTask<Void, Void, Void> {
        final WeakReference<Fragment_SMS> mFragment;
        ArrayList<ContentValues> alLoaded;
        boolean mForToday;
        final int mType, mLimit, mOffset;
        final String searchString;

        /**
         * Reads the TODAY, TYPE and searchString arguments on the calling thread at creation time,
         * so the values in effect when the load started are the ones it uses.
         */
        SMSLoaderAsync(Fragment_SMS fragment, int limit, int offset) {
            mFragment = new WeakReference<>(fragment);
            mForToday = mFragment.get().getArgumentBoolean("TODAY", false);
            mType = mFragment.get().getArgumentInt("TYPE", -1);
            searchString = mFragment.get().getArgumentString("searchString", "");
            mLimit = limit;
            mOffset = offset;
        }

        /**
         * Runs each load on its own single-thread executor; shutdown lets the already submitted
         * task finish and then ends the thread.
         */
        void run() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor);
            executor.shutdown();
        }

        @Override
        protected void onPreExecute() {
            try {
                mFragment.get().progressBarLoading.setVisibility(View.VISIBLE);
                if (mFragment.get().current_page == 1) {
                    mFragment.get().tvNoResult.setVisibility(View.GONE);
                    mFragment.get().rvSMSList.setVisibility(View.GONE);
                }
                mFragment.get().List_Preparing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mFragment.get().List_Preparing = true;
                // Clears the shared Phone_SMSSearch.AbortSearch flag before any query runs.
                Phone_SMSSearch.AbortSearch = false;
                // TODAY mode first tries the unread messages and stops there if any exist. If
                // there are none, it falls back to the normal query and clears TODAY in the
                // argument bundle, so later refreshes use normal paging.
                if (mForToday) {
                    alLoaded = Phone_SMSSearch.getMessagesUnreadMessages(mFragment.get().context);
                    if (alLoaded == null || alLoaded.size() == 0) {
                        mForToday = false;
                        mFragment.get().getArgBundle().putBoolean("TODAY", false);
                    } else
                        return null;
                }
                // An exception here is only printed, leaving alLoaded null; onPostExecute then
                // appends nothing and shows the empty state if the list is empty.
                alLoaded = Phone_SMSSearch.getAllMessages(mFragment.get().context, searchString, mLimit, mOffset, Activity_Base.publicSearchMode, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (alLoaded != null)
                    mFragment.get().alSMSList.addAll(alLoaded);
                mFragment.get().raSMSList.notifyDataSetChanged();
                mFragment.get().tvNoResult.setVisibility(mFragment.get().alSMSList.size() > 0 ? View.GONE : View.VISIBLE);
                mFragment.get().rvSMSList.setVisibility(mFragment.get().alSMSList.size() > 0 ? View.VISIBLE : View.GONE);
                mFragment.get().progressBarLoading.setVisibility(View.GONE);
                // More pages are assumed only after a full page outside TODAY mode. For example, a
                // limit of 25 with 25 rows returned gives true, while 12 rows returned gives
                // false.
                mFragment.get().mayHaveMoreRecords = !mForToday && (alLoaded != null && alLoaded.size() == mLimit);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // In TODAY mode with TYPE 1, the current time is stored as
                // UNREAD_MESSAGES_LAST_SEEN two seconds after the unread list is shown.
                if (mForToday && mType == 1) {
                    mFragment.get().rvSMSList.postDelayed(() -> {
                        Pref.init(mFragment.get().context).setString("UNREAD_MESSAGES_LAST_SEEN", String.valueOf(DateUtils.getDateTime().getTime()));
                    }, 2000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared last, after mayHaveMoreRecords is set, so the next bind and showNextPage see
            // the final state of this page.
            if (mFragment.get() != null)
                mFragment.get().List_Preparing = false;
            super.onPostExecute(aVoid);
        }
    }
}
