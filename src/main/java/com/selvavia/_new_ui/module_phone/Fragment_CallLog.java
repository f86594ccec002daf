/*
 * Shows the device call log as a paged list with per-row actions to message, call, set a reminder
 * or save a number, plus pick and share modes that hand a chosen entry back to the hosting
 * activity. onCreateView inflates the layout and initView either shows a permission panel or
 * builds the adapter. refreshData then requests the call-log permission, and refreshDataEx resets
 * paging before showNextPage starts a CallLogLoaderAsync. That loader fetches one page off the UI
 * thread and appends it to alCallLogList, which the adapter binds directly. List_Preparing,
 * mayHaveMoreRecords and current_page are shared by the fragment, the row binder and the loader,
 * and they decide when the next-page button appears.
 */
package main.java.com.selvavia._new_ui.module_phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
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
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDoParcel;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

@SuppressWarnings("Convert2Lambda")
public class Fragment_CallLog extends FragmentEx {
    /**
     * Filter text copied from the "searchString" argument. The loader reads that argument again
     * itself and does not use this field.
     */
    private String searchString = "";

    ProgressBar progressBarLoading;
    LinearLayout llCallLogSMSPermission;
    TextView tvNoResult;
    FastScrollRecyclerView rvCallLogList;
    RecyclerListAdapter<ContentValues> raCallLogList;
    /**
     * Backing list shared with the adapter. The binder and click handlers index it by adapter
     * position, and each finished loader appends its page here.
     */
    ArrayList<ContentValues> alCallLogList;

    /**
     * Rows per page, also used as the offset stride. refreshDataEx sets it to 0 when the TODAY
     * argument is true and to 25 otherwise.
     */
    int page_size = 25;
    /**
     * Number of the last requested page, counting from 1. refreshDataEx resets it to 0,
     * showNextPage increments it before computing the offset, and onPreExecute checks for 1 to
     * spot a fresh load.
     */
    int current_page = 0;
    /**
     * Set by onPostExecute when the last page came back full. The binder shows the next-page
     * button only while this is true.
     */
    boolean mayHaveMoreRecords = false;
    /**
     * True from showNextPage until onPostExecute finishes. It blocks a second concurrent load and
     * keeps the next-page button hidden.
     */
    boolean List_Preparing = false;
    /**
     * Most recently started loader, which abortLoader cancels before a new one replaces it.
     */
    CallLogLoaderAsync loaderAsync;

    /**
     * Adds a fixed fragment id and title to the caller's bundle, or to a new one if none is given.
     * This lets keys such as pickLog, TODAY, OPTION or searchString travel in the same arguments;
     * a passed bundle is changed in place.
     */
    public static Fragment_CallLog newInstance(Bundle bundle) {
        Fragment_CallLog fragment = new Fragment_CallLog();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("FRAGMENT_ID", 160);
        bundle.putInt("FRAGMENT_TITLE", R.string.title_activity_calllogs);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment_CallLog newInstance() {
        return newInstance(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_calllog, container, false);
        initView();
        // Triggers a second refresh one second after the view is created, on top of any load that
        // initView started. Any exception from it is swallowed.
        tvNoResult.postDelayed(() -> {
            try { refresh(); } catch (Exception e) { }
        }, 1000);
        return mRootView;
    }

    /**
     * Both refresh overloads re-run the settings and permission check and reload the list from
     * page 1.
     */
    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle bundle) {
        super.refresh(bundle);
        refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When request 12 returns OK or RES_REFRESH, outside pick mode and with OPTION above 0,
        // the result is passed through to the host and the host closes. Every other result just
        // reloads the list.
        if (requestCode == 12 && (resultCode == ActivityEx.RES_REFRESH || resultCode == Activity.RESULT_OK) &&
                !getArgumentBoolean("pickLog", false) && getArgumentInt("OPTION", 0) > 0) {
            // Forward the result to the calling activity
            mListener.getMainActivity().setResult(resultCode, data);
            mListener.getMainActivity().finish();
        } else {
            refreshData();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter is created only when the call-log settings are ignored, here or, once they are,
     * in refreshData before loading. The loader relies on that because onPostExecute notifies
     * raCallLogList.
     */
    private void initView() {
        try {
            progressBarLoading = mRootView.findViewById(R.id.progressBarLoading);
            progressBarLoading.setVisibility(View.GONE);

            llCallLogSMSPermission = mRootView.findViewById(R.id.llCallLogSMSPermission);
            tvNoResult = mRootView.findViewById(R.id.tvNoResult);
            rvCallLogList = mRootView.findViewById(R.id.rvCallLogList);

            // The list is created before the adapter so the adapter binds this same instance.
            // refreshDataEx clears it rather than replacing it, so that binding stays valid.
            alCallLogList = new ArrayList<>();

            // When ignoreSettings is false, only the permission panel is shown and nothing is
            // loaded here.
            if (!CallLogSMSPermissions.ignoreSettings(context)) {
                llCallLogSMSPermission.setVisibility(View.VISIBLE);
            } else {
                llCallLogSMSPermission.setVisibility(View.GONE);

                initAdapter();
                refreshData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the adapter over alCallLogList with the row layout and an inline binder. pickLog is
     * read once here and captured, so a later change to that argument does not affect rows or
     * taps.
     */
    private void initAdapter() {
        try {
            final boolean _pickLog = getArgumentBoolean("pickLog", false);
            raCallLogList = new RecyclerListAdapter<>(context, rvCallLogList,
                    R.layout.__lv_contact, alCallLogList, null, new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                    try {
                        TextView tvId = holder.mItemView.findViewById(R.id.tvId);
                        ImageView imgIconDummy = holder.mItemView.findViewById(R.id.imgIconDummy);
                        ImageView imgIcon = holder.mItemView.findViewById(R.id.imgIcon);
                        TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                        TextView tvTime = holder.mItemView.findViewById(R.id.tvTime);
                        TextView tvNumber = holder.mItemView.findViewById(R.id.tvNumber);
                        ImageView imgSMS = holder.mItemView.findViewById(R.id.imgSMS);
                        ImageView imgWhatsApp = holder.mItemView.findViewById(R.id.imgWhatsApp);
                        ImageView imgAddContact = holder.mItemView.findViewById(R.id.imgAddContact);
                        ImageView imgCall = holder.mItemView.findViewById(R.id.imgCall);
                        ImageView imgReminder = holder.mItemView.findViewById(R.id.imgReminder);

                        /*** From DB ***/
                        String name = alCallLogList.get(position).getAsString(CallLog.Calls.CACHED_NAME);
                        // The cached name from the call log comes first; an empty one falls back
                        // to a device-contacts lookup by number.
                        if (name == null) {
                            name = "";
                        }
                        String number = alCallLogList.get(position).getAsString(CallLog.Calls.NUMBER);

                        if (name.equals("")) {
                            name = ContactData.getName(context, number);//otherwise get name from device contacts
                        }

                        // tvId holds the raw call TYPE value as text.
                        tvId.setText(alCallLogList.get(position).getAsString(CallLog.Calls.TYPE));
                        // A lookup result equal to the number is treated as "no contact": the
                        // number goes in the name slot and the second line is hidden.
                        if (name.equals(number)) {
                            tvName.setText(number); //if contact name not found,set number to tv
                            tvNumber.setText("");
                            tvNumber.setVisibility(View.GONE);
                        } else {
                            tvName.setText(name);// contact found, set name
                            tvNumber.setText(number);
                            tvNumber.setVisibility(View.VISIBLE);
                        }
                        tvTime.setVisibility(View.VISIBLE);
                        // DATE is epoch milliseconds, shown as the locale's medium date followed
                        // by the locale's time format.
                        long utc = alCallLogList.get(position).getAsLong(CallLog.Calls.DATE);
                        Date date = new Date(utc);
                        tvTime.setText(android.text.format.DateFormat.getMediumDateFormat(context).format(date.getTime()) + " " +
                                android.text.format.DateFormat.getTimeFormat(context).format(date.getTime()));

                        // The WhatsApp icon and the dummy icon are hidden in every mode.
                        imgWhatsApp.setVisibility(View.GONE);
                        imgIconDummy.setVisibility(View.GONE);

                        // Only incoming, outgoing and missed types set an icon here.
                        switch (alCallLogList.get(position).getAsInteger(CallLog.Calls.TYPE)) {
                            case CallLog.Calls.INCOMING_TYPE:
                                imgIcon.setImageResource(android.R.drawable.sym_call_incoming);
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                imgIcon.setImageResource(android.R.drawable.sym_call_outgoing);
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                imgIcon.setImageResource(android.R.drawable.sym_call_missed);
                                break;
                        }

                        // Pick mode hides all action icons so that a tap on the row is the only
                        // action.
                        if (_pickLog) {
                            imgSMS.setVisibility(View.GONE);
                            imgAddContact.setVisibility(View.GONE);
                            imgCall.setVisibility(View.GONE);
                            imgReminder.setVisibility(View.GONE);
                        } else {
                            imgSMS.setVisibility(View.VISIBLE);
                            // Each action icon stores its row position as a string tag and its
                            // listener parses it back, so a recycled view acts on the position
                            // from its latest bind.
                            imgSMS.setTag(String.valueOf(position));
                            imgSMS.setOnClickListener(view -> {
                                try {
                                    int pos = Integer.parseInt(view.getTag().toString());
                                    String rowNumber = alCallLogList.get(pos).getAsString(CallLog.Calls.NUMBER);
                                    // The name is resolved again at tap time with the same
                                    // fallback the binder uses, then passed with the number to
                                    // CommunicationUtils.communicate.
                                    String rowName = alCallLogList.get(pos).getAsString(CallLog.Calls.CACHED_NAME);
                                    if (rowName == null || rowName.equals("")) {
                                        rowName = ContactData.getName(context, rowNumber);
                                    }
                                    CommunicationUtils.communicate(context, 5, rowNumber, "", rowName,
                                            "", "", "", "", null);
                                } catch (Exception e) { }
                            });

                            imgCall.setVisibility(View.VISIBLE);
                            imgCall.setTag(String.valueOf(position));
                            imgCall.setOnClickListener(view -> {
                                try {
                                    int pos = Integer.parseInt(view.getTag().toString());
                                    String rowNumber = alCallLogList.get(pos).getAsString(CallLog.Calls.NUMBER);
                                    CommunicationUtils.communicate(context, 1, rowNumber, "", "",
                                            "", "", "", "", null);
                                } catch (Exception e) { }
                            });

                            imgReminder.setVisibility(View.VISIBLE);
                            imgReminder.setTag(String.valueOf(position));
                            imgReminder.setOnClickListener(view -> {
                                try {
                                    int pos = Integer.parseInt(view.getTag().toString());
                                    String rowNumber = alCallLogList.get(pos).getAsString(CallLog.Calls.NUMBER);
                                    String rowName = alCallLogList.get(pos).getAsString(CallLog.Calls.CACHED_NAME);
                                    if (rowName == null || rowName.equals("")) {
                                        rowName = ContactData.getName(context, rowNumber);
                                    }
                                    ToDo todo = new ToDo(getActivity(), ActivityEx.Db);
                                    ContentValues cvToDo = new ContentValues();
                                    cvToDo.put("LAST_TIME", DateUtils.getDateTimeStr());
                                    cvToDo.put("TASK_NAME", rowName + " " + rowNumber);
                                    cvToDo.put("TASK_TYPE", "");
                                    cvToDo.put("TASK_TIME", DateUtils.getDateTimeStr(30));
                                    cvToDo.put("TASK_NOTE", "");
                                    cvToDo.put("CONTACT_URI", "");
                                    cvToDo.put("ASSET_ID", "0");

                                    todo.reminder.changed = true;
                                    todo.reminder.enabled = true;
                                    todo.reminder.remindOn = DateUtils.getDateTimeStr(30);
                                    todo.reminder.repeatFrq = "N";
                                    todo.reminder.frqDays = 1;
                                    todo.reminder.snooze_total = 0;

                                    todo.attachments.alAttachments.clear();

                                    todo.setRecord(cvToDo);

                                    Intent intent = new Intent(getActivity(), Activity_ToDoEntry_GNRL.class);
                                    intent.putExtra("todo", new ToDoParcel(todo));
                                    context.startActivity(intent);

                                } catch (Exception e) { }
                            });

                            // The add-contact icon appears only for rows whose resolved name
                            // equals the number, meaning no contact was found.
                            if (name.equals(number)) {
                                imgAddContact.setVisibility(View.VISIBLE);
                                imgAddContact.setTag(String.valueOf(position));
                                imgAddContact.setOnClickListener(view -> {
                                    try {
                                        int pos = Integer.parseInt(view.getTag().toString());
                                        String rowNumber = alCallLogList.get(pos).getAsString(CallLog.Calls.NUMBER);

                                        CommunicationUtils.saveToContacts(getActivity(), "", rowNumber);
                                    } catch (Exception e) { }
                                });
                            } else {
                                imgAddContact.setVisibility(View.GONE);
                            }
                        }

                        //-----------------
                        Button btnShowNextSet = holder.mItemView.findViewById(R.id.btnShowNextSet);
                        // The load-more button shows only on the last row, only while no load runs
                        // and only after a full page. For example, with 25 rows loaded and
                        // page_size 25, position 24 shows it; a tap hides it and showNextPage
                        // loads from offset 25.
                        if (!List_Preparing &&
                                mayHaveMoreRecords && position == alCallLogList.size() - 1) {
                            btnShowNextSet.setVisibility(View.VISIBLE);
                            btnShowNextSet.setOnClickListener(v -> {
                                btnShowNextSet.setVisibility(View.GONE);
                                showNextPage();
                            });//if list ends with view ...show button to load more;
                        } else {
                            btnShowNextSet.setVisibility(View.GONE);
                        }
                        //-----------------

                    } catch (Exception e) {
                        Log.d("BindView", e.toString());
                    }
                }

                @Override
                public void onClick(RecyclerListAdapter<?> adapter, View v, int position) {
                    try {
                        // Share mode builds "name: number", or just the number when the name is
                        // empty. With CUSTOM_CMD that text goes with the row _id to
                        // Activity_Share.finishCmdSelection. Otherwise ". time: " plus the call
                        // time is appended and the text is shared through ShareHelper.
                        if (getArgumentBoolean("FROM_SHARE", false)) {
                            String shareStr = "";
                            String[] namePhoneTime = getNamePhoneTime(position);
                            shareStr = (!namePhoneTime[0].isEmpty() ? namePhoneTime[0]+ ": " : shareStr) + namePhoneTime[1];

                            if (getArgumentBoolean("CUSTOM_CMD", false)) {
                                Activity_Share.finishCmdSelection(getActivity(), 8000, alCallLogList.get(position).getAsInteger("_id"), shareStr);
                            } else {
                                shareStr += ". time: " + namePhoneTime[2];
                                ShareHelper.shareVia(getActivity(), shareStr);
                            }
                            return;
                        }

                        // The number is formatted by PhoneNumberCleaner before the lookup and
                        // comparison, and a name equal to that formatted number becomes empty.
                        String number = PhoneNumberCleaner.format(alCallLogList.get(position).getAsString(CallLog.Calls.NUMBER));
                        String name = alCallLogList.get(position).getAsString(CallLog.Calls.CACHED_NAME);
                        if (name == null) {
                            name = ContactData.getName(context, number);
                        }
                        name = name.equals(number) ? "" : name;

                        if (_pickLog) {
                            // SMS_AFTER sends the EXTRA_TEXT argument to the raw number through
                            // SMSorWA. The host closes either when that call returns true or when
                            // the listener's after callback fires.
                            if (getArgumentBoolean("SMS_AFTER", false)) {
                                String body = getArgumentString(Intent.EXTRA_TEXT, "");
                                String rawNumber = alCallLogList.get(position).getAsString(CallLog.Calls.NUMBER);
                                if (CommunicationUtils.SMSorWA(context, rawNumber, body, name, new CommunicationUtils.CommunicationListener() {
                                    @Override
                                    public boolean before(int COMMUNICATION_TYPE, String number) {
                                        return false;
                                    }

                                    @Override
                                    public void after(int COMMUNICATION_TYPE, String number, boolean communicatedForReal) {
                                        mListener.getMainActivity().finish();
                                    }
                                })) {
                                    mListener.getMainActivity().finish();
                                }
                            } else if (getArgumentBoolean("OPTIONS", false)) {
                                // OPTIONS lets the user choose which fields to return, through
                                // askAndPickData.
                                askAndPickData(position);
                            } else {
                                Intent intent = new Intent();
                                // AS_OBJECT returns the whole row as "OBJECT" with OBJECT_FROM 0.
                                // Otherwise the contact lookup URI becomes the intent data when
                                // one is found, and number and name are always added as extras.
                                if (getArgumentBoolean("AS_OBJECT", false)) {
                                    intent.putExtra("OBJECT", alCallLogList.get(position));
                                    intent.putExtra("OBJECT_FROM", 0);
                                } else {
                                    name = name == null ? "" : name;
                                    Uri contactUri = ContactData.getLookupUri(context, number);
                                    if (contactUri != null) {
                                        intent.setData(contactUri);
                                    }
                                    if (contactUri == null) {
                                        intent.putExtra("number", number);
                                        intent.putExtra("name", name);
                                    } else {
                                        intent.setData(contactUri);
                                        intent.putExtra("number", number);
                                        intent.putExtra("name", name);
                                    }
                                }
                                //---Finish with result---
                                mListener.getMainActivity().setResult(Activity.RESULT_OK, intent);
                                mListener.getMainActivity().finish();
                            }
                        } else
                            Fragment_Contacts.showNormalOptions(getActivity(), getArgumentInt("OPTION", 0), name, number);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean onLongClick(RecyclerListAdapter<?> adapter, View v, int position) {
                    return false;
                }

                @Override
                public boolean onItemMove(RecyclerListAdapter<?> adapter, int fromPosition, int toPosition) {
                    return false;
                }

                @Override
                public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshData() {
        try {
            // Re-checks the settings each time, creating the adapter if it was not made in
            // initView. The permission callback loads data when call-log access is granted. It
            // finishes the host when access is missing, unless the result code is 2.
            if (CallLogSMSPermissions.ignoreSettings(context)) {
                llCallLogSMSPermission.setVisibility(View.GONE);
                if (raCallLogList == null) {
                    initAdapter();
                }

                searchString = getArgumentString("searchString", "");
                PermissionManager.getInstance(getActivity()).set((result) -> {
                    if (PermissionManager.hasSelfPermission(getActivity(), PermissionManager.PERMISSION_CALL_LOG)) {
                        refreshDataEx();
                    } else if (result != 2) {
                        mListener.getMainActivity().finish();
                    }

                }).request(PermissionManager.PERMISSION_CALL_LOG);
            } else {
                llCallLogSMSPermission.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshDataEx() {
        try {
            // Restarts paging from the first page and clears the list in place. List_Preparing is
            // forced false so a loader that is still running does not block showNextPage, which
            // then cancels that loader.
            current_page = 0;
            alCallLogList.clear();
            searchString = getArgumentString("searchString", "");
            List_Preparing = false;
            mayHaveMoreRecords = true;
            // With TODAY set the page size is 0, so the first loader gets limit 0 and offset 0.
            page_size = getArgumentBoolean("TODAY", Boolean.FALSE) ? 0 : 25;
            showNextPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void abortLoader() {
        try {
            // cancel(true) interrupts the background thread. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so its rows are never appended.
            if (loaderAsync != null) {
                loaderAsync.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showNextPage() {
        try {
            // The guard stops a second load while one is running. On success the flag is cleared
            // by onPostExecute; on an exception it is reset below.
            if (List_Preparing) {
                return;
            }
            List_Preparing = true;
            current_page++;
            // Offset of the requested page. With page_size 25 the first call gives offset 0, the
            // second 25 and the third 50.
            int offset = ((current_page - 1) * page_size);
            abortLoader();
            loaderAsync = new CallLogLoaderAsync(this, page_size, offset);
            // run starts the task from this thread, so onPreExecute runs right here before the
            // background work begins.
            loaderAsync.run();
        } catch (Exception e) {
            e.printStackTrace();
            List_Preparing = false;
        }
    }

    /**
     * Loads one page of call-log rows in the background and holds the fragment only through a
     * WeakReference. The TODAY, TYPE and searchString arguments are captured at construction, so
     * the fragment must still be present then.
     */
    static class CallLogLoaderAsync extends AsyncTask<Void, Void, Void> {

        final WeakReference<Fragment_CallLog> mFragment;
        ArrayList<ContentValues> alLoaded;
        final String searchString;
        final int mLimit;
        final int mOffset;
        final int mType;
        boolean mForToday;


        CallLogLoaderAsync(Fragment_CallLog fragment, int limit, int offset) {
            mFragment = new WeakReference<>(fragment);
            mForToday = mFragment.get().getArgumentBoolean("TODAY", false);
            mType = mFragment.get().getArgumentInt("TYPE", -1);
            searchString = mFragment.get().getArgumentString("searchString", "");
            this.mLimit = limit;
            this.mOffset = offset;
        }

        /**
         * Uses a new single-thread executor for each task. Shutting it down right after submitting
         * lets the queued task finish and the thread end.
         */
        void run() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor, new Void[0]);
            executor.shutdown();
        }

        @Override
        protected void onPreExecute() {
            try {
                mFragment.get().progressBarLoading.setVisibility(View.VISIBLE);
                // On the first page the list and the empty text are hidden, so only the progress
                // bar shows.
                if (mFragment.get().current_page == 1) {
                    mFragment.get().tvNoResult.setVisibility(View.GONE);
                    mFragment.get().rvCallLogList.setVisibility(View.GONE);
                }

                mFragment.get().List_Preparing = true;
            } catch (Exception e) { e.printStackTrace();}

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... raw) {
            try {
                mFragment.get().List_Preparing = true;
                // Clears the shared static abort flag in Phone_CallLogSearch before searching.
                Phone_CallLogSearch.AbortSearch = false;
                // In TODAY mode missed calls are tried first and returned if any exist. If there
                // are none, TODAY is cleared both here and in the fragment's argument bundle, so
                // this load and later refreshes read the normal call log.
                if (mForToday) {
                    alLoaded = Phone_CallLogSearch.getCallLogsCursorMissedCalls(mFragment.get().context);
                    if (alLoaded != null && alLoaded.size() != 0) {
                        return null;
                    }
                    // no missed calls: fall back to the normal call log
                    mForToday = false;
                    mFragment.get().getArgBundle().putBoolean("TODAY", false);
                }
                alLoaded = Phone_CallLogSearch.getCallsLogs(
                        mFragment.get().context, searchString, mLimit, mOffset,
                        Activity_Base.publicSearchMode,
                        null);
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // A null page adds nothing, but the empty-text and list visibility are still
                // updated from the full list.
                if (alLoaded != null)
                    mFragment.get().alCallLogList.addAll(alLoaded);

                mFragment.get().raCallLogList.notifyDataSetChanged();
                mFragment.get().tvNoResult.setVisibility(mFragment.get().alCallLogList.size() > 0 ? View.GONE : View.VISIBLE);
                mFragment.get().rvCallLogList.setVisibility(mFragment.get().alCallLogList.size() > 0 ? View.VISIBLE : View.GONE);
                mFragment.get().progressBarLoading.setVisibility(View.GONE);

                // More pages are assumed only when not in TODAY mode and the page came back
                // exactly full. With limit 25, 25 rows give true and 17 give false. A TODAY load
                // that fell back to the normal log counts as not TODAY here.
                mFragment.get().mayHaveMoreRecords = !mForToday && alLoaded != null && alLoaded.size() == mLimit;

            } catch (Exception e) { e.printStackTrace(); }

            try {
                // When missed calls were shown and TYPE is 0, the current time is saved as
                // MISSED_CALLS_LAST_SEEN two seconds later.
                if (mForToday && mType == 0)
                    mFragment.get().rvCallLogList.postDelayed(() -> Pref.
                            init(mFragment.get().context).setString("MISSED_CALLS_LAST_SEEN",
                            String.valueOf(DateUtils.getDateTime().getTime())), 2000);
            } catch (Exception e) { e.printStackTrace(); }

            // Clearing the flag re-enables showNextPage and lets a rebind show the next-page
            // button.
            if (mFragment.get() != null)
                mFragment.get().List_Preparing = false;

            super.onPostExecute(result);
        }
    }

    private void askAndPickData(final int position) {
        try {
            // Every option starts checked, and the checkbox callback keeps checkedOptions in step
            // with the dialog.
            final String[] options = Lang.getStringArray(context, R.array.pick_call_options);
            final boolean[] checkedOptions = new boolean[options.length];

            for (int n = 0; n < options.length; n++)
                checkedOptions[n] = true; //---All true initially---

            new AlertDialog.Builder(context)
                    .setMultiChoiceItems(options, checkedOptions, (DialogInterface dialog, int which, boolean isChecked) -> checkedOptions[which] = isChecked)
                    .setPositiveButton(R.string.action_insert_selected, (DialogInterface dialog, int whichButton) -> {

                        // Checked entries are joined with " - ": index 0 adds the name, 1 the
                        // number and 2 "Call time: " plus the time. A separator is skipped while
                        // the result is still empty. For example, with all checked and no name,
                        // the result is "number - Call time: time".
                        String[] namePhoneTime = getNamePhoneTime(position);

                        String result = "";
                        for (int n = 0; n < options.length; n++) {
                            if (checkedOptions[n]) {
                                result += result.equals("") ? "" : " - ";
                                switch (n) {
                                    case 0:
                                        result += namePhoneTime[0];
                                        break;
                                    case 1:
                                        result += namePhoneTime[1];
                                        break;
                                    case 2:
                                        result += "Call time: " + namePhoneTime[2];
                                        break;
                                }
                            }
                        }
                        // If nothing was checked, or every checked part was empty, the host stays
                        // open and no result is set.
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
     * Returns name (empty if unknown), number and local call time of the entry.
     */
    private String[] getNamePhoneTime(int position) {
        // Starts as three empty strings, so any field not reached before an exception stays empty.
        // The name is also emptied when the lookup only returns the number.
        String[] namePhoneTime = new String[] {"", "", ""};
        try {
            String name = alCallLogList.get(position).getAsString(CallLog.Calls.CACHED_NAME);
            if (name == null) {
                name = "";
            }
            String phone = alCallLogList.get(position).getAsString(CallLog.Calls.NUMBER);

            if (name.equals("")) {
                name = ContactData.getName(context, phone); //otherwise get name from device contacts
            }

            name = ((name.equals(phone) ? "" : name));
            namePhoneTime[0] = name;
            namePhoneTime[1] = phone;
            long utc = alCallLogList.get(position).getAsLong(CallLog.Calls.DATE);
            namePhoneTime[2] = DateUtils.getLocalDateTime(new Date(utc));
        } catch (Exception e) { e.printStackTrace();}
        return namePhoneTime;
    }


}
