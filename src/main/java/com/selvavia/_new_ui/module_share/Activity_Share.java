/*
 * Lists the data sources (modules) a user can share from or bind to a custom command, shows how
 * many records in each match the search text, and opens a picker for the tapped module. When the
 * picker returns OK, its result is passed back to this activity's caller. Static helpers turn a
 * module id plus record id into text, a file path or speech text, and look up a record id from
 * free text. They also run stored custom commands by gathering each entry's data and then sharing
 * it, showing it as a QR code, copying it, switching a phone mode, placing a call or playing
 * audio. Counts run on background threads and report to their row through a listener. A command
 * that needs the memopad unlocked is parked in static fields until handleCustomCommand is called
 * from the activity result.
 */
package main.java.com.selvavia._new_ui.module_share;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvavia.musicplayer.PlayerNotificationService;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommandModules;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommands;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.activities.Activity_FragmentActivity;
import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.Util;
import main.java.com.selvavia._new_ui.activities.tools.Activity_QRCode;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Assets;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Contacts;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;
import main.java.com.selvavia._new_ui.module_phone.CallLogSMSPermissions;
import main.java.com.selvavia._new_ui.module_phone.Phone_CallLogSearch;
import main.java.com.selvavia._new_ui.module_phone.Phone_SMSSearch;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModes;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModesSet;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_CustomCommandsEditor;
import main.java.com.selvavia._new_ui.widget.Widget_Quick_Access;

/**
 * One screen serves both flows. The CUSTOM_CMD, SHARE_VIEW_DATA, ACTION_MODE, DATA_ONLY and
 * searchString extras of the launching intent decide the title, which modules are listed and what
 * is forwarded to the picker.
 */
public class Activity_Share extends ActivityEx {

    /**
     * Shows one row per entry in alModules through raModules.
     */
    FastScrollRecyclerView rvModules;

    /**
     * executeCustomCommand finds a command entry's module by comparing its module_id with these
     * values in getModuleByID, so each value must match what the entries hold.
     * getModuleIdFromCommandId also maps command ids onto them.
     */
    public static final int MODULE_SCRIBBLE = 1000;
    public static final int MODULE_ASSETS = 2000;
    public static final int MODULE_MEDIA_TRACKING = 3000;
    public static final int MODULE_DOCS_TRACKING = 4000;
    public static final int MODULE_MY_PLACES = 5000;
    public static final int MODULE_MEMOCARD = 6000;
    public static final int MODULE_MEMOCARD_VOICE = 7000;
    public static final int MODULE_CALL_LOG = 8000;
    public static final int MODULE_SMS = 8300;
    public static final int MODULE_CONTACTS = 8600;
    public static final int MODULE_CALL_CONTACT = 8700;
    public static final int MODULE_PHONEMODE = 9000;
    public static final int MODULE_SHOPPING = 9500;

    /**
     * executeCustomCommand sends TEXT modules down the text path. FILE, AUDIO and EXEC modules all
     * go down the file path. A non-zero ACTION_MODE extra keeps only the modules whose type equals
     * it.
     */
    public static final int MODULE_CONTENT_TYPE_TEXT = 1;
    public static final int MODULE_CONTENT_TYPE_FILE = 2;
    public static final int MODULE_CONTENT_TYPE_AUDIO = 3;
    public static final int MODULE_CONTENT_TYPE_EXEC = 4;

    /**
     * showModules uses these to hide modules. MODE_SHARE rows show only outside custom-command
     * mode, MODE_CMD rows only inside it, and MODE_BOTH rows always.
     */
    public static final int MODE_BOTH = 0;
    public static final int MODE_SHARE = 1;
    public static final int MODE_CMD = 2;

    /**
     * Describes one listed module. Only mRecordSize changes after construction: the count task
     * writes it on the main thread and binding reads it.
     */
    public static class CustomModules {
        public final int mModuleID;
        /**
         * Passed as the picker's "tag" extra. The phone-mode and call modules get a string
         * resource id here from getAvailableModules: phone mode never reaches the picker, and the
         * call module has its tag replaced by 150 in openShareWindow.
         */
        public final int mModuleFragmentID;
        public final String mModuleTitle;
        public final int mContentType;
        public final int mIcon;
        /**
         * Starts at -1, so binding a fresh instance always starts a count.
         */
        public int mRecordSize;
        public final int mMode;
        CustomModules(int moduleID, int moduleFragmentID, String moduleTitle, int contentType, int icon, int mode) {
            mModuleID = moduleID;
            mModuleFragmentID = moduleFragmentID;
            mModuleTitle = moduleTitle;
            mContentType = contentType;
            mIcon = icon;
            mRecordSize = -1;
            mMode = mode;
        }

        /**
         * -2 gives the bare title, and any other value adds a bracketed count with negatives shown
         * as 0. For an "Assets" row, 5 gives "Assets (5)", -1 gives "Assets (0)" while still
         * counting, and -2 gives "Assets".
         */
        public String title() {
            return mModuleTitle+((mRecordSize == -2)?"":(" ("+((mRecordSize<0)?0:mRecordSize)+")"));
        }

        /**
         * Resolves the label resource through Lang before building the entry.
         */
        public static CustomModules get(Context context, int id, int fragmentId, int labelId, int type, int icon, int mode) {
            return new CustomModules(id, fragmentId, Lang.getString(context, labelId), type, icon, mode);
        }
    }

    /**
     * showModules clears and refills this same list instead of replacing it, because raModules was
     * built around this instance in initAdapter.
     */
    ArrayList<CustomModules> alModules;


    /**
     * Static because the static CountFinder reads it. No code in this class assigns it, so counts
     * always use the contains mode resource.
     */
    private static int mSearchMode = R.string.search_mode_contains;


    private EditText edSearchFor;
    private ImageButton imgbtnClearSearch, imgbtnStartSearch;
    /**
     * Updated on the main thread by showModules and read by CountFinder on its worker thread when
     * a count starts. It is also forwarded to the picker as the "searchString" extra.
     */
    private String searchString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.__activity_share);
        // Any failure in setup is logged and leaves the screen partly initialised, with no retry.
        try {

            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setLogo(R.drawable.__share_white_72dp);

            rvModules = findViewById(R.id.rvModules);

            edSearchFor = findViewById(R.id.edSearchFor);
            imgbtnClearSearch = findViewById(R.id.imgbtnClearSearch);
            imgbtnStartSearch = findViewById(R.id.imgbtnStartSearch);
            imgbtnClearSearch.setVisibility(View.GONE);

            // CUSTOM_CMD wins over SHARE_VIEW_DATA. The chosen title is later read back through
            // getTitle and sent to the picker.
            setTitle((getIntent().getBooleanExtra("CUSTOM_CMD", false))?R.string.source:
                    (getIntent().getBooleanExtra("SHARE_VIEW_DATA", false))?R.string.view_data :R.string.action_share);

            // Seeds the search box from the caller. The text is set before the TextWatcher is
            // attached below, so it does not start the delayed refresh; showModules picks it up
            // directly.
            searchString = (getIntent().hasExtra("searchString")) ? getIntent().getStringExtra("searchString") : "";
            if (!TextUtils.isEmpty(searchString)) {
                edSearchFor.setText(searchString);
            }

            imgbtnClearSearch.setVisibility((edSearchFor.getText().length() > 0) ? View.VISIBLE : View.GONE);

            imgbtnClearSearch.setOnClickListener(mOnSearchBarClick);
            imgbtnStartSearch.setOnClickListener(mOnSearchBarClick);

            // Must run before showModules, which fills alModules and notifies raModules, both
            // created here.
            initAdapter();
            showModules();

            edSearchFor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Keeps the clear button in step with the text on every edit, including edits
                    // under three characters.
                    imgbtnClearSearch.setVisibility((edSearchFor.getText().length() > 0) ? View.VISIBLE : View.GONE);

                    // Each edit cancels the pending refresh before deciding whether to schedule a
                    // new one. Typing "abc" and pausing for three seconds refreshes once. Deleting
                    // back to "ab" cancels any pending refresh and schedules none, so the rows
                    // keep the counts for the last search.
                    try {
                        if (searchTimer != null) {
                            searchTimer.cancel();
                            searchTimer = null;
                        }

                        if (edSearchFor.getText().length() < 3)
                            return;

                        // Refresh the list once typing has paused
                        searchTimer = new Timer();
                        // Timer runs its task on its own thread, so the refresh is posted back to
                        // the UI thread because showModules touches views and the adapter.
                        searchTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                runOnUiThread(Activity_Share.this::showModules);
                            }
                        }, 3000);
                    } catch (Exception e) {
                        Log.e("afterTextChanged", e.toString());
                    }
                }
            });

            // Any editor action, whatever actionId is, hides the keyboard and refreshes at once,
            // with no three-character minimum.
            edSearchFor.setOnEditorActionListener((v, actionId, event) -> {
                hideFocus(edSearchFor);
                showModules();

                return true;
            });
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }



    /**
     * Handles the clear and search buttons in the search bar.
     */
    private final View.OnClickListener mOnSearchBarClick = v -> {
        try {
            switch (v.getId()) {
                case R.id.imgbtnClearSearch:
                    // Clearing fires afterTextChanged, which cancels any pending refresh and
                    // schedules none because the length is 0. The counts stay as they were until a
                    // search is started.
                    edSearchFor.setText("");
                    showFocus(edSearchFor);
                    break;
                case R.id.imgbtnStartSearch:
                    // An empty box only moves focus to the field, and the list is not refreshed.
                    if (edSearchFor.getText().toString().isEmpty())
                        showFocus(edSearchFor);
                    else {

                        showModules();
                        hideFocus(edSearchFor);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Holds at most one pending delayed refresh. It is replaced on each edit and cancelled in
     * onDestroy.
     */
    private Timer searchTimer = null;

    @Override
    protected void onDestroy() {
        // Cancelling here stops a scheduled showModules from running after the activity is
        // destroyed.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        super.onDestroy();
    }




    /**
     * Built once in initAdapter and never rebuilt. showModules and the count listener only notify
     * it.
     */
    RecyclerListAdapter<CustomModules> raModules;

    private void initAdapter() {
        try {
            alModules = new ArrayList<>();
            // mBinder is a field initialiser, so it is already set when onCreate calls this. The
            // binder does all row drawing and click handling.
            raModules = new RecyclerListAdapter<>(Activity_Share.this, rvModules, R.layout.__lv_share_item, alModules, null, mBinder);
        }catch (Exception e) { e.printStackTrace(); }
    }


    private void showModules() {
        try {
            // Stores the current box text so the count tasks started by the next bind use it.
            searchString = edSearchFor.getText().toString();

            // 0 means no content-type filter.
            int actionMode = getIntent().getIntExtra("ACTION_MODE", 0);
            boolean cmd =  getIntent().getBooleanExtra("CUSTOM_CMD", false);

            alModules.clear();
            // Each call builds fresh entries whose counts start at -1. Every refresh therefore
            // recounts each row when the adapter rebinds it. DATA_ONLY leaves out the call,
            // call-log, SMS and contacts modules.
            ArrayList<CustomModules> availableModules = getAvailableModules(Activity_Share.this, getIntent().getBooleanExtra("DATA_ONLY", false));
            if(availableModules!=null) {
                for (CustomModules modules : availableModules) {
                    // Custom-command mode hides share-only modules (MODE_SHARE), and share
                    // mode hides command-only ones (MODE_CMD). MODE_BOTH always shows.
                    if((cmd && modules.mMode == MODE_SHARE) || (!cmd && modules.mMode == MODE_CMD))
                        continue;

                    // For example, ACTION_MODE 2 outside command mode keeps only the media and
                    // documents modules, the two FILE modules.
                    if(actionMode!=0 && actionMode!= modules.mContentType)
                        continue;

                    alModules.add(modules);
                }
            }
            // Rebinding every row is what starts the counts, because onBindView calls findCount
            // for any entry still at -1.
            raModules.notifyDataSetChanged();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Binds each row from alModules by index and sends taps to openShareWindow. Long press, drag
     * and swipe are turned off.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder itemViewHolder, int index) {
            try {

                ImageView iv = itemViewHolder.mItemView.findViewById(R.id.btnIcon);
                TextView tv = itemViewHolder.mItemView.findViewById(R.id.tvMemo);

                tv.setText(alModules.get(index).title());

                iv.setImageResource(alModules.get(index).mIcon);
                // Starts from a fixed flag state: strike-through off and fake-bold on.
                tv.setPaintFlags((tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG) | Paint.FAKE_BOLD_TEXT_FLAG);

                // mRecordSize rules: -1 means not counted yet, -2 means the module has no count
                // and is always usable, 0 means no matches, and a value above 0 is the match
                // count. Only the last two can be opened. The strike-through flag is cleared or
                // set to match.
                if(alModules.get(index).mRecordSize > 0 || alModules.get(index).mRecordSize == -2) {
                    itemViewHolder.mItemView.setAlpha(1f);
                    tv.setPaintFlags((tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG));
                } else {
                    // Modules without matching records are dimmed and struck through
                    itemViewHolder.mItemView.setAlpha(0.5f);
                    tv.setPaintFlags((tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG));
                }

                // Converts 8dp to pixels for the current screen. At a density of 2.0 this gives
                // 16px on every side.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        getResources().getDisplayMetrics());
                itemViewHolder.mItemView.setPadding(padding, padding, padding, padding);

                // Counting is started from binding, so only rows that are actually bound get
                // counted.
                if(alModules.get(index).mRecordSize == -1)
                    findCount(alModules.get(index).mModuleID, index);
            } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int index) {
            try {
                // Tapping a row that is still counting or has no matches does nothing, because
                // openShareWindow checks the count.
                openShareWindow(index);
            } catch (Exception e) { e.printStackTrace(); }
        }

        // false lets the list handle long presses, moves and dismissals as no-ops here.
        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }
    };

    private void openShareWindow(int pos) {
        try {
            // Uses the same rule as the row styling: only counts above 0 or -2 open. The live
            // search text and this activity's title go with the request.
            if(alModules.get(pos).mRecordSize > 0 || alModules.get(pos).mRecordSize == -2)
                openShareWindow(this, alModules.get(pos).mModuleID, alModules.get(pos).mModuleFragmentID, getIntent().getBooleanExtra("SHARE_VIEW_DATA", false), getIntent().getBooleanExtra("CUSTOM_CMD", false), getTitle().toString(), searchString);
        } catch (Exception e) { e.printStackTrace(); }
    }



    /**
     * Three CRLF pairs. Speech text inserts it as a pause between chunks, and a memo's title is
     * joined to its content with two of them.
     */
    public static final String spacer = "\r\n\r\n\r\n";

    /**
     * Static so other screens can open the same picker. FROM_SHARE is true unless data is only
     * being viewed outside command mode. For example, viewData true with customCommand false gives
     * FROM_SHARE false and sends no title or pickLog.
     */
    public static void openShareWindow(Activity activity, int module, int fragmentId, boolean viewData, boolean customCommand, String title, String searchString) {
        try {

            // An empty title falls back to the share label.
            if(TextUtils.isEmpty(title))
                title = Lang.getString(activity, R.string.action_share);

            Intent pickerIntent = new Intent(activity, Activity_FragmentActivity.class);
            pickerIntent.putExtra("FROM_SHARE", (!viewData || customCommand));
            pickerIntent.putExtra("SHARE_VIEW_DATA", viewData);
            pickerIntent.putExtra("CUSTOM_CMD", customCommand);

            if(!viewData || customCommand) {
                pickerIntent.putExtra("title", title);
                pickerIntent.putExtra("pickLog", true);
            }
            // The fragment id chosen for the module; TAB starts at the first tab.
            pickerIntent.putExtra("tag", fragmentId);
            pickerIntent.putExtra("MODULE_ID", module);
            pickerIntent.putExtra("TAB", 0);
            pickerIntent.putExtra("searchString", searchString);

            switch (module) {
                // Voice memos open on the second tab.
                case Activity_Share.MODULE_MEMOCARD_VOICE:
                    pickerIntent.putExtra("TAB", 1);
                    break;
                // Phone modes open their own activity with the same request code and return early,
                // so the tag, title and TAB extras set above are unused.
                case Activity_Share.MODULE_PHONEMODE: {
                    Intent phoneModesIntent = new Intent(activity, Activity_PhoneModes.class);
                    phoneModesIntent.putExtra("FROM_SHARE", (!viewData || customCommand));
                    phoneModesIntent.putExtra("CUSTOM_CMD", customCommand);
                    phoneModesIntent.putExtra("searchString", searchString);
                    activity.startActivityForResult(phoneModesIntent, 10111);
                    return;
                }
                // Replaces the string-resource tag with 150, which is the fragment id the contacts
                // module uses.
                case Activity_Share.MODULE_CALL_CONTACT:
                    pickerIntent.putExtra("tag", 150);

                    break;
            }
            // 10111 is the request code onActivityResult matches.
            activity.startActivityForResult(pickerIntent, 10111);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the picker or phone-mode screen is forwarded unchanged as this
        // activity's own result, and the screen closes. Other results leave it open.
        if (requestCode == 10111 && resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }













    /**
     * The listener writes the count back to the item that was at pos and redraws only that row
     * while the item is still listed.
     */
    private void findCount(final int moduleId, final int pos) {
        try {
            // Holds the entry object rather than the index. CustomModules does not override
            // equals, so indexOf matches by identity: after showModules refills the list with new
            // entries, the late result updates only the old object and redraws nothing.
            final CustomModules item = alModules.get(pos);
            CountFinder cf = new CountFinder(Activity_Share.this, moduleId, new CountFinder.Listener() {
                @Override
                public void finished(int recordSize) {
                    item.mRecordSize = recordSize;
                    int position = alModules.indexOf(item);
                    if (position >= 0)
                        raModules.notifyItemChanged(position);
                }
            });
            // Starts the background count straight away. The listener fires later on the main
            // thread.
            cf.run();

        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Counts one module's records that match the activity's current search text. doInBackground
     * runs on a private executor thread, and onPostExecute hands the count to the listener on the
     * main thread.
     */
    private static class CountFinder extends AsyncTask<Void, Void, Void> {
        /**
         * Weak so a running count does not keep the activity alive.
         */
        private final WeakReference<Activity_Share> mContext;
        private final int mModuleId;
        private int count;
        private final Listener mListener;

        private interface Listener {
            void finished(int recordSize);
        }

        /**
         * Each task gets its own single-thread executor, so counts for several rows run at the
         * same time. shutdown lets the task already handed over finish, and the thread then ends.
         */
        public void run() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor);
            executor.shutdown();
        }

        CountFinder(Activity_Share context, int moduleId, Listener listener) {
            mContext = new WeakReference<>(context);
            mModuleId = moduleId;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before the background work, so count starts at 0 for
            // every module that sets nothing below.
            count = 0;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each case sets count to the number of matches for searchString under mSearchMode. A
            // search that fails to open leaves count at 0, which shows the row as empty.
            switch (mModuleId) {
                case Activity_Share.MODULE_SCRIBBLE:
                    Scribbles s = new Scribbles(mContext.get(), Db, "S");
                    s.filter(mContext.get().searchString, "");
                    if(s.openSearch(mSearchMode))
                        count = s.recordList().size();
                    break;
                case Activity_Share.MODULE_ASSETS:
                    Assets a = new Assets(mContext.get(), Db);
                    a.filter(mContext.get().searchString, "");
                    if(a.openSearch(mSearchMode))
                        count = a.recordList().size();
                    break;
                case Activity_Share.MODULE_MEDIA_TRACKING: {
                    // Media and documents use the same class, told apart by the "M" and "D" codes.
                    MediaTracks t = new MediaTracks(mContext.get(), Db, "M");
                    t.filter(mContext.get().searchString, "");
                    if (t.openSearch(mSearchMode))
                        count = t.recordList().size();
                    break;
                }
                case Activity_Share.MODULE_DOCS_TRACKING: {
                    MediaTracks t = new MediaTracks(mContext.get(), Db, "D");
                    t.filter(mContext.get().searchString, "");
                    if (t.openSearch(mSearchMode))
                        count = t.recordList().size();
                    break;
                }
                // A null result is counted as 0.
                case Activity_Share.MODULE_MY_PLACES:
                    List<Table_MyPlaces> mypls = Table_MyPlaces.getSearch(Db, mContext.get().searchString, mSearchMode);
                    count = (mypls!=null)?mypls.size():0;
                    break;
                // Memo cards load the whole list and filter it in memory. A list that fails to
                // open leaves count at 0.
                case Activity_Share.MODULE_MEMOCARD:
                    MEMOcard m = new MEMOcard(mContext.get(), Db);
                    if(m.openMemoList()) {
                        ArrayList<MEMOcard.Record> recs = MEMOcard.filterMemoCards(m.recordsList, mContext.get().searchString, mSearchMode);
                        count = (recs!=null)?recs.size():0;
                    }
                    break;
                case Activity_Share.MODULE_MEMOCARD_VOICE:
                    MEMOcard mv = new MEMOcard(mContext.get(), Db);
                    if(mv.openVoiceMemoList()) {
                        ArrayList<MEMOcard.Record> recs = MEMOcard.filterMemoCards(mv.recordsList, mContext.get().searchString, mSearchMode);
                        count = (recs!=null)?recs.size():0;
                    }
                    break;
                // The call-log and SMS helpers return the match count directly.
                case Activity_Share.MODULE_CALL_LOG:
                    count = Phone_CallLogSearch.searchAllCallLogs(mContext.get().context, mContext.get().searchString, mSearchMode);
                    break;
                case Activity_Share.MODULE_SMS:
                    count = Phone_SMSSearch.searchAllMessages(mContext.get().context, mContext.get().searchString, mSearchMode);
                    break;
                // Both contact-based modules count the same contact search.
                case Activity_Share.MODULE_CONTACTS:
                case Activity_Share.MODULE_CALL_CONTACT:
                    Contacts c = new Contacts(mContext.get(), Db, "C", "", true);
                    c.filter(mContext.get().searchString);
                    if(c.openSearch(mSearchMode))
                        count = c.recordList().size();
                    break;
                // Phone modes count every stored mode, and the search text is not used.
                case Activity_Share.MODULE_PHONEMODE:
                    PhoneModes pm = new PhoneModes(mContext.get(), Db);
                    if(pm.openAll())
                        count = pm.recordsList.size();

                    break;
                case Activity_Share.MODULE_SHOPPING: {
                    ArrayList<Table_ShoppingList> sl = Table_ShoppingList.getAll(Db, true, mContext.get().searchString, mSearchMode);
                    if (sl != null)
                        count = sl.size();
                }
                    break;
                // Every module id that getAvailableModules lists has a case above, so -2 (always
                // usable, no count) is reached only for ids outside that list.
                default:
                    count = -2;
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            if(mListener!=null)
                mListener.finished(count);
        }

    }



    /**
     * The list order is the display order. An exception partway through returns the modules added
     * so far instead of failing.
     */
    public static ArrayList<CustomModules> getAvailableModules(Context context, boolean dataOnly) {
        ArrayList<CustomModules> lv = new ArrayList<>();
        try {
            lv.clear();
            lv.add(CustomModules.get(context, MODULE_SCRIBBLE, 20, R.string.label_module_scribbles, MODULE_CONTENT_TYPE_TEXT, R.drawable.__module_scribbles_white_144dp, MODE_BOTH));
            lv.add(CustomModules.get(context, MODULE_ASSETS, 50, R.string.label_module_assets, MODULE_CONTENT_TYPE_TEXT, R.drawable.__module_assets_white_144dp, MODE_BOTH));
            lv.add(CustomModules.get(context, MODULE_MEDIA_TRACKING, 60, R.string.label_module_media, MODULE_CONTENT_TYPE_FILE, R.drawable.__module_media_white_144dp, MODE_BOTH));
            lv.add(CustomModules.get(context, MODULE_DOCS_TRACKING, 70, R.string.label_module_documents, MODULE_CONTENT_TYPE_FILE, R.drawable.__module_docs_white_144dp, MODE_BOTH));
            lv.add(CustomModules.get(context, MODULE_MY_PLACES, 90, R.string.label_my_places, MODULE_CONTENT_TYPE_TEXT, R.drawable.__module_my_places_white_72dp, MODE_BOTH));
            lv.add(CustomModules.get(context, MODULE_MEMOCARD, 100, R.string.label_memocard, MODULE_CONTENT_TYPE_TEXT, R.drawable.__module_memocard_white_144dp, MODE_BOTH));
            lv.add(CustomModules.get(context, MODULE_MEMOCARD_VOICE, 105, R.string.label_memocard_voice, MODULE_CONTENT_TYPE_AUDIO, R.drawable.__module_memocard_voice_white_144dp, MODE_BOTH));
            lv.add(CustomModules.get(context, MODULE_SHOPPING, 120, R.string.label_module_shopping_list, MODULE_CONTENT_TYPE_TEXT, R.drawable.__module_shopping_white_72dp, MODE_BOTH));

            // Phone mode passes its label resource as the fragment id. That value is never used,
            // because openShareWindow starts the phone-mode activity instead of the picker.
            lv.add(CustomModules.get(context, MODULE_PHONEMODE, R.string.label_phone_modes, R.string.label_phone_modes, MODULE_CONTENT_TYPE_EXEC, R.drawable.__phone_mode_white_72dp, MODE_CMD));

            if(!dataOnly) {
                lv.add(CustomModules.get(context, MODULE_CALL_CONTACT, R.string.action_call, R.string.action_call, MODULE_CONTENT_TYPE_EXEC, R.drawable.__call_white_144dp, MODE_CMD));

                // The call-log and SMS modules are listed only when this check passes, which also
                // affects getModuleByID.
                if (CallLogSMSPermissions.ignoreSettings(context)) {
                    lv.add(CustomModules.get(context, MODULE_CALL_LOG, 160, R.string.title_activity_calllogs, MODULE_CONTENT_TYPE_TEXT, R.drawable.__call_log_white_72dp, MODE_BOTH));
                    lv.add(CustomModules.get(context, MODULE_SMS, 170, R.string.label_messages, MODULE_CONTENT_TYPE_TEXT, R.drawable.__messages_white_72dp, MODE_BOTH));
                }

                lv.add(CustomModules.get(context, MODULE_CONTACTS, 150, R.string.label_contacts, MODULE_CONTENT_TYPE_TEXT, R.drawable.__module_contacts_white_72dp, MODE_BOTH));
            }
        } catch (Exception e) { e.printStackTrace(); }

        return lv;
    }

    /**
     * Searches the full list, not the data-only one. null, including for call log or SMS when
     * their check fails, makes executeCustomCommand return false.
     */
    public static CustomModules getModuleByID(Context context, int module) {
        try {
            ArrayList<CustomModules> ms = getAvailableModules(context, false);
            for (CustomModules mm : ms)
                if(module == mm.mModuleID)
                    return mm;
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Wraps a single pick in one-element lists for the list form below.
     */
    public static void finishCmdSelection(Activity context, int moduleId, int dataId, String record) {
        try {
            ArrayList<Integer> dataIds = new ArrayList<>();
            ArrayList<String> recs = new ArrayList<>();
            dataIds.add(dataId);
            recs.add(record);

            finishCmdSelection(context, moduleId, dataIds, recs);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * An empty or null id list returns without setting a result, so the activity stays open.
     * Otherwise DATA carries the Integer ids and DATA_STR the matching strings, at the same
     * positions.
     */
    public static void finishCmdSelection(Activity context, int moduleId, ArrayList<Integer> dataId, ArrayList<String> record) {
        try {
            if (dataId == null || dataId.size() == 0)
                return;

            Intent data = new Intent();
            data.putExtra("MODULE", moduleId);
            data.putExtra("DATA", dataId);
            data.putExtra("DATA_STR", record);

            context.setResult(Activity.RESULT_OK, data);
            context.finish();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Selects what getModuleDataString returns: a title, full data, a file path, speech text,
     * speech text with title, or a lock state.
     */
    public static final int WHAT_TITLE = 1;
    public static final int WHAT_DATA = 2;
    public static final int WHAT_FILE = 3;
    public static final int WHAT_SPEECH = 4;
    public static final int WHAT_SPEECH_EX = 5;
    public static final int WHAT_STATE = 6;

    /**
     * Every module opens its record by id first. "-data-missing-" is returned when the record does
     * not open or the module is not handled, and "-data-error-" when anything throws.
     * executeCustomCommand puts these markers into shared text as they are, and the file path
     * treats them as non-existent files.
     */
    public static String getModuleDataString(Context context, int module, int moduleID, int what) {
        try {
            switch (module) {
                case MODULE_SCRIBBLE:
                    Scribbles s = new Scribbles(context, Db, "S");
                    if (s.openScribble(moduleID)) {
                        // Scribbles give "title, memo" for data, the memo run through
                        // ProcessNumbersSplit in alternate mode for speech, and the title for any
                        // other kind.
                        if(what == WHAT_DATA)
                            return s.record().getAsString("TITLE") + ", " + s.record().getAsString("MEMO");
                        if(what == WHAT_SPEECH)
                            return ProcessNumbersSplit(s.record().getAsString("MEMO"), true);
                        return s.record().getAsString("TITLE");
                    }
                    break;
                case MODULE_ASSETS:
                    Assets a = new Assets(context, Db);
                    if (a.openAsset(moduleID)) {
                        // Data and speech both give "name, description"; other kinds give the name
                        // alone.
                        if (what != WHAT_DATA && what != WHAT_SPEECH)
                            return a.record().getAsString("ASSET_NAME");
                        return a.record().getAsString("ASSET_NAME") + ", " + a.record().getAsString("ASSET_DESC");
                    }
                    break;
                case MODULE_MEDIA_TRACKING: {
                    MediaTracks t = new MediaTracks(context, Db, "M");
                    if (t.openMedia(moduleID)) {
                        // The file kind gives the stored path; data and speech give "name,
                        // description"; other kinds give the name.
                        if(what == WHAT_FILE)
                            return t.record().getAsString("MEDIA_PATH");
                        if (what != WHAT_DATA && what != WHAT_SPEECH)
                            return t.record().getAsString("MEDIA_NAME");
                        return t.record().getAsString("MEDIA_NAME") + ", " + t.record().getAsString("MEDIA_DESCRIPTION");
                    }
                    break;
                }
                case MODULE_DOCS_TRACKING: {
                    MediaTracks t = new MediaTracks(context, Db, "D");
                    if (t.openMedia(moduleID)) {
                        if(what == WHAT_FILE)
                            return t.record().getAsString("MEDIA_PATH");

                        // Unlike media, only the data kind adds the description, so speech gets
                        // the name alone.
                        return (what == WHAT_DATA)?
                                t.record().getAsString("MEDIA_NAME") + ", " + t.record().getAsString("MEDIA_DESCRIPTION")
                                : t.record().getAsString("MEDIA_NAME");
                    }
                    break;
                }
                case MODULE_MY_PLACES:
                    Table_MyPlaces mypl = new Table_MyPlaces();
                    if(mypl.open(moduleID, Db)) {
                        // Data and speech build several lines: title, first address line, optional
                        // "Landmark:" and "Directions:" lines, then a maps query link built from
                        // lat, lng, the URL-encoded title and zoom level 12.
                        if (what != WHAT_DATA && what != WHAT_SPEECH)
                            return mypl.getFieldPlaceTitle();
                        String title = mypl.getFieldPlaceTitle();
                        double lat = mypl.getFieldPlaceLat();
                        double lng = mypl.getFieldPlaceLon();
                        String text = title + "\n";
                        text += mypl.getFieldAddress1() + "\n";
                        text += (!mypl.getFieldAddress2().isEmpty()) ? ("Landmark: " + mypl.getFieldAddress2() + "\n") : "";
                        text += (!mypl.getFieldAddress3().isEmpty()) ? ("Directions: " + mypl.getFieldAddress3() + "\n") : "";
                        text += "\n" + "https://maps.google.com/maps?q=" + lat + "," + lng + "+(" + Uri.encode(title) + ")&z=12" + "\n";
                        return text;
                    }
                    break;
                case MODULE_MEMOCARD: {
                    MEMOcard mc = new MEMOcard(context, Db);
                    if (mc.open(moduleID)) {
                        // The lock state is reported as "T" or "F". executeCustomCommand checks
                        // for "T" to decide whether an unlock is needed.
                        if (what == WHAT_STATE)
                            return (mc.record.LOCKED) ? "T" : "F";
                        // Locked memo content is masked unless the memopad is unlocked
                        String masked = "*******************";
                        if (what == WHAT_DATA)
                            return (Activity_DataSecurity.memopadUnlocked(context) || !mc.record.LOCKED)
                                    ? mc.record.CONTENT
                                    : masked;
                        if (what == WHAT_FILE)
                            return mc.record.TITLE + ": " + ((Activity_DataSecurity.memopadUnlocked(context) || !mc.record.LOCKED)
                                    ? mc.record.CONTENT
                                    : masked);
                        // WHAT_SPEECH_EX puts the title and two spacers (six CRLF pairs) before
                        // the content. Both speech kinds pass the content through
                        // ProcessNumbersSplit in non-alternate mode, or mask it. Any other kind
                        // returns the title.
                        return (what == WHAT_SPEECH || what == WHAT_SPEECH_EX)
                                ? ((((what == WHAT_SPEECH_EX) ? (mc.record.TITLE + spacer + spacer) : "")
                                + ((Activity_DataSecurity.memopadUnlocked(context) || !mc.record.LOCKED)
                                ? ProcessNumbersSplit(mc.record.CONTENT, false)
                                : masked)))
                                : mc.record.TITLE;
                    }
                }
                break;
                case MODULE_MEMOCARD_VOICE:
                    MEMOcard mcv = new MEMOcard(context, Db);
                    if (mcv.open(moduleID)) {
                        // The file kind returns the TITLE field, which executeCustomCommand's file
                        // path uses as the audio file's path.
                        if(what == WHAT_FILE)
                            return mcv.record.TITLE;

                        if(what == WHAT_DATA)
                            return mcv.record.CONTENT;

                        // Speech runs the content through ProcessNumbersSplit in alternate mode;
                        // other kinds give the raw content.
                        return (what == WHAT_SPEECH)?ProcessNumbersSplit(mcv.record.CONTENT, true):mcv.record.CONTENT;
                    }
                    break;
                case MODULE_CALL_LOG:
                    Cursor cdata = Phone_CallLogSearch.getACallLogCursor(context, moduleID);
                    if (cdata != null) {
                        try {
                            if (cdata.moveToFirst()) {
                                // The cached name is used first. If it is empty the name comes
                                // from ContactData, and a name equal to the number is dropped. A
                                // cached name "" with a looked-up name "Ann" for number "123"
                                // gives "Ann: 123".
                                String name = cdata.getString(cdata.getColumnIndex(CallLog.Calls.CACHED_NAME));
                                name = (name==null)?"":name;

                                String number = cdata.getString(cdata.getColumnIndex(CallLog.Calls.NUMBER));

                                name = (name.equals(""))? ContactData.getName(context, number): name;
                                name = (name.equals(number))?"":name;
                                number = ((!name.isEmpty())?name+": ":"")+number;
                                return number;
                            }
                        } finally {
                            // The finally block closes the cursor on every path, including the
                            // return inside the try.
                            if (cdata != null)
                                cdata.close();
                        }
                    }
                    break;
                case MODULE_SMS:
                    Cursor mdata = Phone_SMSSearch.getAMessageCursor(context, moduleID);
                    if (mdata != null) {
                        try {
                            if (mdata.moveToFirst()) {
                                // Gives "Name: number. " followed by a newline and the body. An
                                // address that ContactData maps to null or to itself shows as the
                                // bare number.
                                String number = mdata.getString(mdata.getColumnIndex(Telephony.TextBasedSmsColumns.ADDRESS));
                                String name = ContactData.getName(context, number);
                                name = ((name!=null) && !name.equals(number))?name:"";
                                name = ((!name.isEmpty())?name+": ":"")+number;
                                String text = mdata.getString(mdata.getColumnIndex(Telephony.TextBasedSmsColumns.BODY));
                                return name + ". \n" + text;
                            }
                        } finally {
                            if (mdata != null)
                                mdata.close();
                        }
                    }
                    break;
                case MODULE_CONTACTS:
                case MODULE_CALL_CONTACT:
                    // Uses the first record found for the contact id, with "Name: " added only
                    // when the display name is not empty.
                    Contacts c = new Contacts(context, Db, "C", "", false);
                    if (c.openByCid(moduleID)) {
                        String number = c.recordList().get(0).getAsString("NUMBER");
                        String name = c.recordList().get(0).getAsString("DISPLAY_NAME");
                        String ret = (!name.isEmpty())?(name+": "):"";
                        ret += number;
                        return ret;
                    }
                    break;
                case MODULE_SHOPPING:
                    Table_ShoppingList sl = new Table_ShoppingList();
                    if (sl.open(moduleID, Db)) {
                        if (what != WHAT_DATA && what != WHAT_SPEECH)
                            return sl.getFieldListName();
                        // Data gives "list name, items". Speech puts a blank line after the list
                        // name and runs the items through ProcessNumbersSplit in alternate mode.
                        String sitems = Table_ShoppingListItems.getAllItems(Db, moduleID, true);
                        if (what == WHAT_DATA)
                            return sl.getFieldListName() + ", " + sitems;

                        return sl.getFieldListName()+"\r\n\r\n"+ProcessNumbersSplit(sitems,true);
                    }
                    break;
                case MODULE_PHONEMODE:

                    PhoneModes pm = new PhoneModes(context, Db);
                    // Every kind returns the mode name.
                    if(pm.open(moduleID))
                        return pm.record.MODE_NAME;
                    break;
            }
            return "-data-missing-";
        } catch (Exception e) { e.printStackTrace(); }
        return "-data-error-";
    }

    /**
     * Resolves free text to one record id using search mode 0. Several matches give -2, exactly
     * one gives that record's id, and 0 is returned when nothing is resolved. Call log, SMS,
     * contacts, call and phone mode always give 0.
     */
    public static int getModuleDataIdFromString(Context context, int module, String data) {
        int dataId = 0;
        try {
            switch (module) {
                case MODULE_SCRIBBLE:
                    Scribbles s = new Scribbles(context, Db, "S");
                    // filter returns the same object, so the search opens on the filtered query.
                    if(s.filter(data, "").openSearch(0)) {
                        if (s.recordList().size() > 1) {
                            dataId = -2;
                        } else
                            dataId = s.recordList().get(0).getAsInteger("ID");
                    }
                    break;
                case MODULE_ASSETS:
                    Assets a = new Assets(context, Db);
                    if(a.filter(data, "").openSearch(0)) {
                        if (a.recordList().size() > 1) {
                            dataId = -2;
                        } else
                            dataId = a.recordList().get(0).getAsInteger("ID");
                    }
                    break;
                case MODULE_MEDIA_TRACKING: {
                    MediaTracks t = new MediaTracks(context, Db, "M");
                    if (t.filter(data, "").openSearch(0)) {
                        if (t.recordList().size() > 1) {
                            dataId = -2;
                        } else
                            dataId = t.recordList().get(0).getAsInteger("ID");
                    }
                    break;
                }
                case MODULE_DOCS_TRACKING: {
                    MediaTracks t = new MediaTracks(context, Db, "D");
                    if (t.filter(data, "").openSearch(0)) {
                        if (t.recordList().size() > 1) {
                            dataId = -2;
                        } else
                            dataId = t.recordList().get(0).getAsInteger("ID");
                    }
                    break;
                }
                case MODULE_MY_PLACES:
                    List<Table_MyPlaces> mps = Table_MyPlaces.getSearch(Db, "", data, 0);
                    if(mps!=null) {
                        if (mps.size() > 1) {
                            dataId = -2;
                        } else
                            dataId = mps.get(0).getID();
                    }
                    break;
                case MODULE_MEMOCARD: {
                    MEMOcard mc = new MEMOcard(context, Db);
                    ArrayList<MEMOcard.Record> recs = new ArrayList<>();
                    if (mc.openMemoList()) {
                        recs.addAll(MEMOcard.filterMemoCards(mc.recordsList, data, 0));

                        if (recs.size() > 1) {
                            dataId = -2;
                        } else
                            dataId = recs.get(0).ID;
                    }
                }
                break;
                case MODULE_MEMOCARD_VOICE:
                    MEMOcard mcv = new MEMOcard(context, Db);
                    ArrayList<MEMOcard.Record> recsv = new ArrayList<>();
                    if (mcv.openVoiceMemoList()) {
                        recsv.addAll(MEMOcard.filterMemoCards(mcv.recordsList, data, 0));

                        if (recsv.size() > 1) {
                            dataId = -2;
                        } else
                            dataId = recsv.get(0).ID;
                    }
                    break;
                case MODULE_CALL_LOG:
                case MODULE_SMS:
                case MODULE_CONTACTS:
                case MODULE_CALL_CONTACT:

                case MODULE_PHONEMODE:
                    dataId = 0;
                    break;
                case MODULE_SHOPPING:
                    ArrayList<Table_ShoppingList> sls = Table_ShoppingList.getAll(Db, true, data, 0);
                    if(sls!=null) {
                        if (sls.size() > 1) {
                            dataId = -2;
                        } else
                            dataId = sls.get(0).getID();
                    }
                    break;
            }

        } catch (Exception e) { e.printStackTrace(); }
        return dataId;
    }



    /**
     * Runs contents straight from the editor. Each content's module and data id become an entry
     * under a newly constructed command object, whose action fields are read in the main overload.
     */
    public static boolean executeCustomCommand(Activity activity, ArrayList<Activity_CustomCommandsEditor.Contents> lc) {
        try {
            Table_CustomVoiceCommands cmd = new Table_CustomVoiceCommands();
            ArrayList<Table_CustomVoiceCommandModules> cml = new ArrayList<>();
            for(Activity_CustomCommandsEditor.Contents conts : lc)
                cml.add(new Table_CustomVoiceCommandModules(conts.mModuleID, conts.mDataID));

            return executeCustomCommand(activity, cmd, cml);

        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * Loads the command by id; an unknown id returns false.
     */
    public static boolean executeCustomCommand(Activity activity, DBHelper Db, int cmdId) {
        try {
            Table_CustomVoiceCommands cmd = Table_CustomVoiceCommands.get(Db, cmdId);

            if(cmd==null)
                return false;

            return executeCustomCommand(activity, Db, cmd);
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * Loads the entries stored for the command's "id" field. A command with no entries returns
     * false before the main overload reads the first entry.
     */
    public static boolean executeCustomCommand(Activity activity, DBHelper Db, Table_CustomVoiceCommands cmd) {
        try {
            ArrayList<Table_CustomVoiceCommandModules> cml = Table_CustomVoiceCommandModules.getList(Db, cmd.getFieldInt("id"));

            if(cml==null || cml.size() == 0)
                return false;

            return executeCustomCommand(activity, cmd, cml);
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    // Command kept aside while the memopad is being unlocked
    public static Table_CustomVoiceCommands mCommandCopy = null;
    /**
     * Set together with mCommandCopy by executeCustomCommand just before the unlock screen opens,
     * and cleared at the start of every run.
     */
    public static ArrayList<Table_CustomVoiceCommandModules> mModulesCopy = null;

    /**
     * Re-runs the parked command only for request code REQ_UNLOCK, when both copies are set and the
     * memopad is now unlocked. Returns true only when it started that re-run.
     */
    public static boolean handleCustomCommand(Activity activity, int requestCode, int resultCode) {
        try {
            if(requestCode == REQ_UNLOCK && mCommandCopy!=null && mModulesCopy!=null) {
                if (Activity_DataSecurity.memopadUnlocked(activity)) {
                    // Returns true whatever the re-run reports, because the command was handled
                    // here either way.
                    executeCustomCommand(activity, mCommandCopy, mModulesCopy);
                    return true;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * The first entry's module decides the path for all entries: TEXT joins every entry's text,
     * and any other type takes the file path. Returns false when that module is unknown or an
     * action is not supported.
     */
    public static boolean executeCustomCommand(Activity activity, Table_CustomVoiceCommands command, ArrayList<Table_CustomVoiceCommandModules> cml) {
        try {
            // Clearing first means a command parked earlier is never re-run after a different
            // command has started.
            mCommandCopy = null;
            mModulesCopy = null;

            CustomModules module = getModuleByID(activity, cml.get(0).getFieldInt("module_id"));
            if(module==null)
                return false;

            // cmd_action picks S to share, V to view and C to copy. share_action picks the target
            // for sharing: W, S, E, or A and anything else for the system share sheet.
            String cmdAction = command.getField("cmd_action");
            String shareAction = command.getField("share_action");

            if(module.mContentType == MODULE_CONTENT_TYPE_TEXT) {

                StringBuilder text = new StringBuilder();
                StringBuilder speech = new StringBuilder();
                boolean locked = false;
                for (Table_CustomVoiceCommandModules cm : cml) {

                    int mod = cm.getFieldInt("module_id");
                    int id = cm.getFieldInt("module_data");

                    // A memo card in a multi-entry command is shown as "title: content" with its
                    // title spoken. Alone it contributes only its content. For example, a memo
                    // card plus a scribble uses WHAT_FILE and WHAT_SPEECH_EX for the memo card.
                    int what = ((mod == MODULE_MEMOCARD) && (cml.size() > 1)) ? WHAT_FILE : WHAT_DATA;
                    int whatSp = ((mod == MODULE_MEMOCARD) && (cml.size() > 1)) ? WHAT_SPEECH_EX : WHAT_SPEECH;
                    // Blank lines go only between entries, so there is no leading separator.
                    if (text.length() > 0) {
                        text.append("\r\n\r\n");
                        speech.append("\r\n\r\n");
                    }

                    text.append(getModuleDataString(activity, mod, id, what));
                    speech.append(getModuleDataString(activity, mod, id, whatSp));

                    // Any locked memo card among the entries marks the whole command as locked.
                    // The lock state is read through the same string helper.
                    locked = locked || (mod == MODULE_MEMOCARD && TextUtils.equals(getModuleDataString(activity, mod, id, WHAT_STATE), "T"));
                }

                // Parks the command, opens the unlock screen and returns true. The copies survive
                // because this return comes before the try whose finally clears them, and
                // handleCustomCommand re-runs the command from the activity result.
                if(locked && !Activity_DataSecurity.memopadUnlocked(activity)) {

                    // Resumed from handleCustomCommand after the unlock screen returns
                    mCommandCopy = command;
                    mModulesCopy = cml;
                    if(activity instanceof Activity_VoiceGuide)
                        ((Activity_VoiceGuide)activity).supressPauseFinish = true;

                    Activity_DataSecurity.unlockedMemopad(activity, false);
                    return true;
                }

                try {
                    switch (cmdAction) {
                        case "S":

                            switch (shareAction) {
                                case "W":
                                    // Uses only the first recipient number, cleaned by
                                    // PhoneNumberCleaner.whatsapp. It opens a view intent limited
                                    // to the com.whatsapp package whose link carries the number
                                    // and the URL-encoded text.
                                    String number = PhoneNumberCleaner.whatsapp(getShareToNumbers(activity, command.getField("share_to"), true));

                                    Intent whatsappIntent = new Intent(Intent.ACTION_MAIN);
                                    whatsappIntent.setAction(Intent.ACTION_VIEW);
                                    whatsappIntent.setPackage("com.whatsapp");
                                    whatsappIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone="+number+"&text=" + Uri.encode(text.toString())));
                                    activity.startActivity(whatsappIntent);
                                    break;
                                case "S":
                                    // Sends to all numbers joined with ";", with the text given
                                    // both as sms_body and as EXTRA_TEXT.
                                    Uri smsUri = Uri.parse("smsto:"+getShareToNumbers(activity, command.getField("share_to"), false));
                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                                    smsIntent.putExtra("sms_body", text.toString());
                                    smsIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                                    activity.startActivity(smsIntent);
                                    break;
                                case "E": {
                                    // The share_to field is the mail address. The subject is the
                                    // app name and the body is the URL-encoded text.
                                    Uri mailUri = Uri.parse("mailto:" + command.getField("share_to"));

                                    Uri url = Uri.parse(mailUri.toString()
                                            + "?subject=" + Uri.encode(Lang.getString(activity, R.string.app_name))
                                            + "&body=" + Uri.encode(text.toString()));


                                    Intent intent = new Intent(Intent.ACTION_SENDTO, url);
                                    activity.startActivity(intent);
                                    break;
                                }
                                // A has no case body of its own and falls through to the system
                                // share sheet.
                                case "A":

                                default:
                                    ShareHelper.shareVia(activity, text.toString());
                                    break;
                            }
                            break;
                        case "V":

                            // The QR screen receives the display text and the speech text
                            // separately.
                            Intent qrIntent = new Intent(activity, Activity_QRCode.class);
                            qrIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                            qrIntent.putExtra("SPEECH_TEXT", speech.toString());

                            activity.startActivity(qrIntent);
                            break;
                        case "C":

                            ShareHelper.copy(activity, text.toString(), "CUSTOM_CMD", true);
                            break;
                    }
                } finally {
                    mCommandCopy = null;
                    mModulesCopy = null;
                }
            } else {
                // Each entry's WHAT_FILE value is turned into a File. Only existing regular files
                // are shared, and the phone-mode and call modules act at once instead.
                ArrayList<File> files = new ArrayList<>();

                ArrayList<ContentValues> al = new ArrayList<>();

                for (Table_CustomVoiceCommandModules cm : cml) {

                    int mod = cm.getFieldInt("module_id");
                    int id = cm.getFieldInt("module_data");

                    File file = new File(getModuleDataString(activity, mod, id, WHAT_FILE));

                    // Voice memo audio is copied into the app's external cache under the same
                    // name, and the copy is used from then on. A ContentValues row for the player
                    // is built only for these entries.
                    if(mod == MODULE_MEMOCARD_VOICE) {
                        if(file.exists() && file.isFile()) {
                            File newFile = new File(activity.getExternalCacheDir(), file.getName());
                            Util.copyFile(file, newFile, false);
                            file = newFile;

                            ContentValues cvr = new ContentValues();
                            cvr.put("name", getModuleDataString(activity, mod, id, WHAT_TITLE));
                            cvr.put("description", "");
                            cvr.put("group_name", "");
                            cvr.put("thumbnail", "");
                            cvr.put("path", file.getAbsolutePath());
                            al.add(cvr);
                        }
                    } else if(mod == MODULE_PHONEMODE) {
                        // Executable modules act at once and end the command
                        PhoneModes pm = new PhoneModes(activity, Db);
                        // A mode id that does not open stops the command with false.
                        if(!pm.open(id))
                            return false;

                        // With no active mode, or with phone modes paused, the set screen opens
                        // for the chosen mode. Otherwise, if the chosen mode is the active one, it
                        // is cancelled and the next mode is activated. If the chosen mode is still
                        // active after that, modes are marked paused until its FORCE_TO time, or
                        // until AUTO_ACTIVATION_TO when FORCE_TO is empty.
                        PhoneModes.Record oldMode = PhoneModes.getActiveMode(activity);
                        if(oldMode==null || PhoneModes.isPhoneModePaused(activity, false, false)) {
                            Intent intent = new Intent(activity, Activity_PhoneModesSet.class);
                            intent.putExtra("ID", id);
                            activity.startActivity(intent);
                        } else {

                            if (oldMode.ID == id) {
                                MsgHelper.ToastIt(Lang.getString(activity, R.string.phone_mode_x_disabled, oldMode.MODE_NAME));
                                pm.cancelMode(id);
                                pm.setNextModeActive();
                            }

                            PhoneModes.Record newMode = PhoneModes.getActiveMode(activity);
                            if (newMode != null && newMode.ID == id) {

                                Pref.init(activity).setBoolean("PHONEMODE_PAUSED", true)
                                        .setBoolean("PHONEMODE_PAUSED_DISABLED", true)
                                        .setString("PHONEMODE_PAUSED_TILL",
                                                (newMode.FORCE_TO.isEmpty())?newMode.AUTO_ACTIVATION_TO:newMode.FORCE_TO);
                            }
                        }
                        // The widget and alarm are refreshed on every phone-mode path. Returning
                        // here means entries after a phone mode are not processed.
                        Widget_Quick_Access.updateForced(activity);

                        Alarm_Receiver.setAlarmClock(activity, "cmdPhoneMode", null);
                        return true;
                    } else if(mod == MODULE_CALL_CONTACT) {
                        Contacts c = new Contacts(activity, Db, "C", "", false);
                        // Calls the first number found for the contact and ends the command. If
                        // the contact does not open, the loop goes on to the file check for this
                        // entry.
                        if (c.openByCid(id)) {
                            CommunicationUtils.communicate(activity, CommunicationUtils.CM_TYPE_CALL, c.recordList().get(0).getAsString("NUMBER"), "", c.recordList().get(0).getAsString("DISPLAY_NAME"), "", "", "", "", null);
                            return true;
                        }
                    }

                    if(file.exists() && file.isFile())
                        files.add(file);
                }

                try {
                    switch (cmdAction) {
                        case "S":

                            // Sends every collected file as a content URI in one multiple-send
                            // intent with a wildcard type.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            sendIntent.setType("*/*");

                            ArrayList<Uri> uris = new ArrayList<>();
                            for(File f : files)
                                uris.add(Activity_Browse.getUriForFile(activity, f));
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                            Intent targetedShareIntent = null;

                            switch (shareAction) {
                                case "W":
                                    sendIntent.setPackage("com.whatsapp");
                                    break;
                                case "S":
                                    // For SMS and e-mail the probe intent is only used to find
                                    // capable apps. E-mail also adds the subject and recipient to
                                    // the send intent itself.
                                    Uri smsUri = Uri.parse("smsto:"+getShareToNumbers(activity, command.getField("share_to"), false));
                                    targetedShareIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                                    break;
                                case "E": {
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, Lang.getString(activity, R.string.app_name));
                                    Uri mailUri = Uri.parse("mailto:" + command.getField("share_to"));
                                    targetedShareIntent = new Intent(Intent.ACTION_SENDTO, mailUri);
                                    String emails[] = {command.getField("share_to")};
                                    sendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
                                    break;
                                }
                            }

                            List<Intent> targetedShareIntents = null;
                            Intent chooserIntent = null;

                            // Offer only the apps that handle the chosen target (SMS or e-mail)
                            if(targetedShareIntent!=null) {
                                PackageManager packageManager = activity.getPackageManager();
                                List<ResolveInfo> resInfos = packageManager.queryIntentActivities(targetedShareIntent, PackageManager.GET_META_DATA);
                                if (resInfos != null) {
                                    targetedShareIntents = new ArrayList<>();

                                    for (ResolveInfo rinfo : resInfos) {
                                        String packageName = rinfo.activityInfo.packageName;

                                        Intent targetedShare = new Intent(sendIntent);

                                        targetedShare.setPackage(packageName);
                                        targetedShareIntents.add(targetedShare);
                                    }

                                    chooserIntent = Intent.createChooser(targetedShareIntents.get(0), Lang.getString(activity, R.string.action_share_via));
                                    targetedShareIntents.remove(0);
                                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                                }
                            }
                            // Without a probe intent (W, A or others), the plain chooser over the
                            // send intent is used, which for W is limited to the com.whatsapp
                            // package.
                            activity.startActivity((chooserIntent==null)?Intent.createChooser(sendIntent, Lang.getString(activity, R.string.action_share_via)):chooserIntent);

                            break;
                        case "V":

                            // Voice memos start the player on the prepared list at position 0;
                            // other modules open the first collected file.
                            if(cml.get(0).getFieldInt("module_id") == MODULE_MEMOCARD_VOICE)
                                PlayerNotificationService.startMusicPlayer(activity, al, 0);
                            else
                                Activity_Browse.openAFile(activity, files.get(0));
                            break;
                        // Copy has no file action but still ends with true.
                        case "C":

                            break;
                        default:
                            return false;
                    }
                } finally {
                    mCommandCopy = null;
                    mModulesCopy = null;
                }

            }

            return true;
        } catch (Exception e) { e.printStackTrace(); }

        return false;
    }

    /**
     * Breaks text into small spoken chunks: colons become spaces, and digits are spaced out.
     * Single-line text in non-alternate mode is cut into 4-character groups as a whole. Otherwise
     * only whitespace tokens containing a digit are grouped, and every token is followed by two
     * spacers. In alternate mode, "Call 12345678" keeps "Call" and turns the number into "1234"
     * and "5678", each digit spoken separately with a longer pause between the groups.
     */
    public static String ProcessNumbersSplit(String speech, boolean alternate) {

        try {
            speech = speech.replace(":", " ");
            // trim is used only for the newline test, so a leading or trailing newline does not
            // change the mode.
            if(!alternate && !speech.trim().contains("\n"))
                speech = withDelay(speech.replaceAll("....", "$0" + spacer));
            else {
                StringBuilder sb = new StringBuilder();
                StringTokenizer tokenizer = new StringTokenizer(speech);
                while (tokenizer.hasMoreTokens()){
                    String token = tokenizer.nextToken();

                    token = (token.matches(".*\\d.*"))?withDelay(token.replaceAll("....", "$0" + spacer)):token;
                    sb.append(token);
                    sb.append(spacer);
                    sb.append(spacer);
                }
                // The trim removes the spacers after the last token.
                speech = sb.toString().trim();
            }

            // Removes every trailing semicolon left at the end of the result.
            while (speech.endsWith(";"))
                speech = speech.substring(0, speech.length()-1);
        } catch (Exception e) { e.printStackTrace(); }
        return speech;
    }

    /**
     * Separates every character of each whitespace token with a spacer and puts the six-pair delay
     * after each token. StringTokenizer's default delimiters include CR and LF, so the spacers
     * from ProcessNumbersSplit become token breaks. "ab cd" becomes a, spacer, b, spacer, delay,
     * c, spacer, d after the final trim.
     */
    public static String withDelay(String speech) {
        try {
            String delay = "\r\n\r\n\r\n\r\n\r\n\r\n";
            StringBuilder sb = new StringBuilder();
            StringTokenizer tokenizer = new StringTokenizer(speech);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();

                token = token.replaceAll(".", "$0" + spacer);
                sb.append(token);
                sb.append(delay);
            }
            return sb.toString().trim();
        } catch (Exception e) { e.printStackTrace(); }
        return speech;
    }

    /**
     * Returns recipients joined with ";", or only the first one when first is true. "Group:<id>"
     * reads numbers from the group's members, and any other text has numbers extracted from it.
     * Empty input or a failure gives "".
     */
    public static String getShareToNumbers(Context context, String shareTo, boolean first) {
        try {
            StringBuilder numbersBuilder = new StringBuilder();
            if(TextUtils.isEmpty(shareTo))
                return "";

            int groupId = 0;

            if(shareTo.startsWith("Group:")) {
                String groupStr = shareTo.replace("Group:", "");
                try {
                    // A group id that does not parse leaves groupId at 0, so the whole string,
                    // prefix included, is searched for plain numbers.
                    groupId = Integer.parseInt(groupStr);
                } catch (Exception e) { e.printStackTrace(); }
            }

            if(groupId == 0) {

                ArrayList<String> numbers = CommunicationUtils.extractNumbersOnly(shareTo, 10);
                if (numbers != null && numbers.size() > 0) {

                    for (String number : numbers) {
                        if (numbersBuilder.length() > 0)
                            numbersBuilder.append(";");

                        numbersBuilder.append(PhoneNumberCleaner.format(number));

                        // Stops as soon as the builder holds anything, so an earlier number that
                        // formats to empty does not count as the first.
                        if (first && numbersBuilder.length() > 0)
                            break;
                    }
                }
            } else {
                ContactGroups groups = new ContactGroups(context, Db);
                ContactGroupMembers gcm = new ContactGroupMembers(context, Db);

                // Members are read for the ids that getChildIDs returns for the group.
                if(gcm.openChildren(groups.getChildIDs(groupId))) {
                    for (int i=0; i < gcm.recordsList.size(); i++) {
                        String number = gcm.recordsList.get(i).ALL_NUMBERS;
                        // Keeps only the first number of a member, e.g. "111-x-222" or "111 - Mobile"
                        // gives "111".
                        number = (number.contains("-x-"))?number.split("-x-")[0]:number;
                        number = (number.contains(" - "))?number.split(" - ")[0]:number;
                        if (numbersBuilder.length() > 0)
                            numbersBuilder.append(";");

                        numbersBuilder.append(PhoneNumberCleaner.format(number));

                        if (first && numbersBuilder.length() > 0)
                            break;
                    }
                }
            }
            return numbersBuilder.toString();
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }

    /**
     * Maps a voice command's command_id onto the MODULE_* constants. Values not listed give 0.
     */
    public static int getModuleIdFromCommandId(int commandId) {
        switch (commandId) {
            // Two command ids lead to the call log and two to SMS; every other listed id maps to a
            // single module.
            case 50:
            case 80:
                return MODULE_CALL_LOG;
            case 90:
            case 21000:
                return MODULE_SMS;
            case 1000:
                return MODULE_SCRIBBLE;
            case 4000:
                return MODULE_ASSETS;
            case 5000:
                return MODULE_MEDIA_TRACKING;
            case 6000:
                return MODULE_DOCS_TRACKING;
            case 8000:
                return MODULE_MY_PLACES;
            case 9000:
                return MODULE_MEMOCARD;
            case 10000:
                return MODULE_MEMOCARD_VOICE;
            case 12000:
                return MODULE_SHOPPING;
            case 19000:
                return MODULE_CONTACTS;
        }

        return 0;
    }
}
