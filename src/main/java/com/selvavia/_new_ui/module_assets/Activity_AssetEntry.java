/*
 * Keeps the asset's edits on screen until saveAsset: the detail boxes, the working lists alEvents
 * and alLogs, and the attachment helper's data are copied into the Assets object and written by
 * Assets.saveOrUpdate only when saving. refreshScreen switches between viewing and editing,
 * changing fields, buttons, row delete buttons and the options menu together, and clears
 * isContentChanged. The text watcher, the event and log dialogs, the pickers and onActivityResult
 * set that flag, and onBackPressed uses it to ask before leaving. The asset group's code rides in
 * the type box's tag while its description is the box's text.
 */
package main.java.com.selvavia._new_ui.module_assets;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Para;
import main.java.com.selvavia._new_ui.attachment_helper.Activity_Attachments;
import main.java.com.selvavia._new_ui.attachment_helper.AttachmentHelper;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Assets;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

/**
 * Shows and edits one asset (table assets) on three tabs: its details with attachments, its
 * service events (to-dos of type ASST) and its service history (logs of type ASST). "ID" 0 makes
 * a new asset; "EDIT" opens a stored one for editing; "TAB" picks the tab shown first.
 */
public class Activity_AssetEntry extends ActivityEx {

    /**
     * Tab indices follow the order initTabs adds the tabs; the "TAB" extra uses them too.
     */
    public static final int TAB_DETAILS = 0;
    public static final int TAB_EVENTS = 1;
    public static final int TAB_LOGS = 2;

    private TabLayout tabAssetEntry;
    private ScrollView svDetails;
    private LinearLayout llEvents, llLogs;
    private EditText edAssetName, edAssetType, edAssetDesc, edPrchDate, edPrchValue, edContactName, edValDate, edValValue;
    private ImageButton btnPickContact;
    private Button btnAttachments, btnAddEvent, btnAddLog;
    private TextView tvNoEvents, tvNoLogs;
    private FastScrollRecyclerView rvEvents, rvLogs;
    /**
     * Both adapters show the working lists directly; changes to a list reach the screen only
     * through refreshLists.
     */
    private RecyclerListAdapter<ToDo> raEvents;
    private RecyclerListAdapter<MyLogs> raLogs;

    /**
     * Holds the stored asset once openAsset succeeds, and receives the screen's data in saveAsset.
     */
    private Assets assets;
    /**
     * Working copies edited on screen; adds and removals reach assets only in saveAsset.
     */
    private final ArrayList<ToDo> alEvents = new ArrayList<>();
    private final ArrayList<MyLogs> alLogs = new ArrayList<>();

    /**
     * 0 for a new asset, else the stored id passed to openAsset, saveOrUpdate and deleteAssets.
     */
    private int RECORD_ID = 0;
    /**
     * Set only through refreshScreen after onCreate; read by the list binders, the menu and the
     * attachment helper.
     */
    private boolean EditMode = false;
    public boolean isContentChanged = false;
    /**
     * The picked contact's URI; the name box stays free text.
     */
    private String mContactUri = "";

    AttachmentHelper<ContentValues> attachmentHelper;

    /**
     * Fires on setText from code as well as on typing, so loading values or picking a date also
     * marks the screen changed.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            isContentChanged = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_asset_entry);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            assets = new Assets(context, Db);

            // A missing "ID" gives 0, a new asset.
            RECORD_ID = getIntent().getIntExtra("ID", 0);
            EditMode = getIntent().getBooleanExtra("EDIT", false);

            tabAssetEntry = findViewById(R.id.tabAssetEntry);
            svDetails = findViewById(R.id.svDetails);
            llEvents = findViewById(R.id.llEvents);
            llLogs = findViewById(R.id.llLogs);
            edAssetName = findViewById(R.id.edAssetName);
            edAssetType = findViewById(R.id.edAssetType);
            edAssetDesc = findViewById(R.id.edAssetDesc);
            edPrchDate = findViewById(R.id.edPrchDate);
            edPrchValue = findViewById(R.id.edPrchValue);
            edContactName = findViewById(R.id.edContactName);
            edValDate = findViewById(R.id.edValDate);
            edValValue = findViewById(R.id.edValValue);
            btnPickContact = findViewById(R.id.btnPickContact);
            btnAttachments = findViewById(R.id.btnAttachments);
            btnAddEvent = findViewById(R.id.btnAddEvent);
            btnAddLog = findViewById(R.id.btnAddLog);
            tvNoEvents = findViewById(R.id.tvNoEvents);
            tvNoLogs = findViewById(R.id.tvNoLogs);
            rvEvents = findViewById(R.id.rvEvents);
            rvLogs = findViewById(R.id.rvLogs);

            // Built on the attachments button and its root view; every click is later forwarded to
            // it from onClick.
            attachmentHelper = new AttachmentHelper<>(Activity_AssetEntry.this, btnAttachments.getRootView(), btnAttachments);

            // Both must run before refreshScreen, which calls refreshLists and would otherwise
            // meet null adapters.
            initTabs();
            initLists();

            edAssetType.setOnClickListener(this::onClick);
            edPrchDate.setOnClickListener(this::onClick);
            edValDate.setOnClickListener(this::onClick);
            btnPickContact.setOnClickListener(this::onClick);
            btnAddEvent.setOnClickListener(this::onClick);
            btnAddLog.setOnClickListener(this::onClick);

            // Watchers are added before setValues, so loading sets the flag; refreshScreen clears
            // it afterwards.
            edAssetName.addTextChangedListener(textWatcher);
            edAssetType.addTextChangedListener(textWatcher);
            edAssetDesc.addTextChangedListener(textWatcher);
            edPrchDate.addTextChangedListener(textWatcher);
            edPrchValue.addTextChangedListener(textWatcher);
            edContactName.addTextChangedListener(textWatcher);
            edValDate.addTextChangedListener(textWatcher);
            edValValue.addTextChangedListener(textWatcher);

            // A stored asset that cannot be opened closes the screen instead of showing empty
            // fields.
            if (RECORD_ID > 0) {
                if (!assets.openAsset(RECORD_ID)) {
                    finish();
                    return;
                }
                setValues();
                updateLastView("assets", "LAST_VIEW", "ID", RECORD_ID);
            }

            // New assets, and stored ones opened with EDIT, start editable.
            refreshScreen(RECORD_ID <= 0 || EditMode);

            // An index outside 0..2 has no tab, so the details pane shown by initTabs stays.
            int startTab = getIntent().getIntExtra("TAB", TAB_DETAILS);
            if (tabAssetEntry.getTabAt(startTab) != null) tabAssetEntry.getTabAt(startTab).select();
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    private void initTabs() {
        // Tab order must match TAB_DETAILS, TAB_EVENTS and TAB_LOGS.
        tabAssetEntry.addTab(tabAssetEntry.newTab().setText(Lang.getString(context, R.string.asset_tab_details)));
        tabAssetEntry.addTab(tabAssetEntry.newTab().setText(Lang.getString(context, R.string.asset_tab_events)));
        tabAssetEntry.addTab(tabAssetEntry.newTab().setText(Lang.getString(context, R.string.asset_tab_logs)));
        tabAssetEntry.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        // The first added tab is selected before the listener exists, so its pane is shown here by
        // hand.
        showTab(TAB_DETAILS);
    }

    private void showTab(int tab) {
        hideFocus(edAssetName);
        // Exactly one pane is visible for 0, 1 or 2; any other value hides all three.
        svDetails.setVisibility(tab == TAB_DETAILS ? View.VISIBLE : View.GONE);
        llEvents.setVisibility(tab == TAB_EVENTS ? View.VISIBLE : View.GONE);
        llLogs.setVisibility(tab == TAB_LOGS ? View.VISIBLE : View.GONE);
    }

    private void initLists() {
        raEvents = new RecyclerListAdapter<>(context, rvEvents, R.layout.__lv_list_with_delete, alEvents, null, new RecyclerListAdapter.Binder() {
            @Override
            public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, final int position) {
                try {
                    TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                    ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);
                    ContentValues event = alEvents.get(position).record();
                    String note = event.getAsString("TASK_NOTE");
                    tvName.setSingleLine(false);
                    // Name, local date and time, then the note only when there is one, each on its
                    // own line.
                    tvName.setText(event.getAsString("TASK_NAME") + "\n" + DateUtils.getLocalDateTime(event.getAsString("TASK_TIME"))
                            + (TextUtils.isEmpty(note) ? "" : "\n" + note));
                    btnRemove.setImageResource(android.R.drawable.ic_menu_delete);
                    // Read at bind time, so refreshScreen's refreshLists rebinds rows to show or
                    // hide delete.
                    btnRemove.setVisibility(EditMode ? View.VISIBLE : View.GONE);
                    // position is the one at bind time; notifyDataSetChanged after the removal
                    // rebinds every row with fresh positions.
                    btnRemove.setOnClickListener(v -> {
                        alEvents.remove(position);
                        isContentChanged = true;
                        refreshLists();
                    });
                } catch (Exception e) {
                    Log.d("onBindView", e.toString());
                }
            }

            @Override
            public void onClick(RecyclerListAdapter<?> adapter, View view, int position) {
                // Tapping a row edits it only while editing.
                if (EditMode) editEvent(alEvents.get(position));
            }

            // Returning false leaves long clicks, drags and swipes unhandled in both lists.
            @Override
            public boolean onLongClick(RecyclerListAdapter<?> adapter, View view, int position) {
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

        raLogs = new RecyclerListAdapter<>(context, rvLogs, R.layout.__lv_list_with_delete, alLogs, null, new RecyclerListAdapter.Binder() {
            @Override
            public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, final int position) {
                try {
                    TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                    ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);
                    MyLogs.Record log = alLogs.get(position).record;
                    tvName.setSingleLine(false);
                    // Shown as "local date: description".
                    tvName.setText(DateUtils.getLocalDate(log.TRN_DATE) + ": " + log.TRN_DESC);
                    btnRemove.setImageResource(android.R.drawable.ic_menu_delete);
                    btnRemove.setVisibility(EditMode ? View.VISIBLE : View.GONE);
                    btnRemove.setOnClickListener(v -> {
                        alLogs.remove(position);
                        isContentChanged = true;
                        refreshLists();
                    });
                } catch (Exception e) {
                    Log.d("onBindView", e.toString());
                }
            }

            @Override
            public void onClick(RecyclerListAdapter<?> adapter, View view, int position) {
                if (EditMode) editLog(alLogs.get(position));
            }

            @Override
            public boolean onLongClick(RecyclerListAdapter<?> adapter, View view, int position) {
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
    }

    private void refreshLists() {
        raEvents.notifyDataSetChanged();
        raLogs.notifyDataSetChanged();
        // With no entries the empty label shows and the list hides, e.g. 0 events shows tvNoEvents
        // only.
        tvNoEvents.setVisibility(alEvents.size() == 0 ? View.VISIBLE : View.GONE);
        rvEvents.setVisibility(alEvents.size() == 0 ? View.GONE : View.VISIBLE);
        tvNoLogs.setVisibility(alLogs.size() == 0 ? View.VISIBLE : View.GONE);
        rvLogs.setVisibility(alLogs.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the screen from the opened asset, its events, logs and attachments.
     */
    private void setValues() {
        ContentValues record = assets.record();
        edAssetName.setText(record.getAsString("ASSET_NAME"));
        // The tag keeps the group code that saveAsset stores; the text shows its description.
        edAssetType.setTag(record.getAsString("ASSET_TYPE"));
        edAssetType.setText(record.getAsString("DESCRIPTION"));
        edAssetDesc.setText(record.getAsString("ASSET_DESC"));
        // Stored dates are shown in local form; saveAsset turns them back with localToDate.
        edPrchDate.setText(DateUtils.getLocalDate(record.getAsString("PRCH_DATE")));
        edPrchValue.setText(record.getAsString("PRCH_VALUE"));
        edContactName.setText(record.getAsString("CONTACT_NAME"));
        // A null URI becomes "", which saveAsset and editEvent then store.
        mContactUri = record.getAsString("CONTACT_URI") == null ? "" : record.getAsString("CONTACT_URI");
        edValDate.setText(DateUtils.getLocalDate(record.getAsString("VAL_DATE")));
        edValValue.setText(record.getAsString("VAL_VALUE"));

        alEvents.clear();
        alEvents.addAll(assets.alToDoEventObjects);
        alLogs.clear();
        alLogs.addAll(assets.alMyLogs);

        // Cleared first so reloading never doubles the attachments; a null list leaves none.
        attachmentHelper.clearData();
        if (assets.attachments.alAttachments != null)
            attachmentHelper.setData(assets.attachments.alAttachments);
    }

    private void refreshScreen(boolean optEditMode) {
        EditMode = optEditMode;

        // Free-text boxes only lose focusability, so their text stays selectable-looking but
        // cannot be typed into.
        setEditable(edAssetName, EditMode);
        setEditable(edAssetDesc, EditMode);
        setEditable(edPrchValue, EditMode);
        setEditable(edContactName, EditMode);
        setEditable(edValValue, EditMode);
        // The pickers open only while editing.
        edAssetType.setEnabled(EditMode);
        edPrchDate.setEnabled(EditMode);
        edValDate.setEnabled(EditMode);
        btnPickContact.setVisibility(EditMode ? View.VISIBLE : View.GONE);
        btnAddEvent.setVisibility(EditMode ? View.VISIBLE : View.GONE);
        btnAddLog.setVisibility(EditMode ? View.VISIBLE : View.GONE);

        // Rebuilds the menu so onCreateOptionsMenu picks the one for the new mode.
        invalidateOptionsMenu();

        // refreshLists rebinds rows, so delete buttons follow the new mode.
        refreshAttachments();
        refreshLists();

        // Filling the fields fired the watcher; only the user's edits count.
        isContentChanged = false;
    }

    private void setEditable(EditText target, boolean editable) {
        target.setFocusableInTouchMode(editable);
        target.setFocusable(editable);
        target.setCursorVisible(editable);
    }

    private void refreshAttachments() {
        try {
            attachmentHelper.setEditMode(EditMode);
            // Errors are logged with the exception and do not stop the mode switch.
            attachmentHelper.refreshAttachments();
        } catch (Exception e) {
            Log.e("refreshAttachments", e.toString(), e);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAttachments:
                Activity_Attachments.showAttachments(this, EditMode, attachmentHelper.getData());
                break;
            case R.id.edAssetType: {
                // The asset groups are the para rows of type ASST.
                Intent intent = new Intent(context, Activity_Para.class);
                intent.putExtra("PTYPE", "ASST");
                intent.putExtra("TITLE", Lang.getString(context, R.string.asset_group));
                intent.putExtra("TAP_TO_SELECT", true);
                // REQ_CATEGORY's result is handled in onActivityResult, which fills the tag and
                // text.
                startActivityForResult(intent, REQ_CATEGORY);
            }
            break;
            case R.id.edPrchDate:
            case R.id.edValDate:
                // The picked date, in local form, goes into the box that was clicked, which fires
                // the watcher.
                DateUtils.pickDate(v, context, (previous, picked) -> ((EditText) v).setText(picked));
                break;
            case R.id.btnPickContact:
                // Picks a phone entry; REQ_PARTY's result fills the contact name and URI.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQ_PARTY);
                break;
            case R.id.btnAddEvent:
                editEvent(null);
                break;
            case R.id.btnAddLog:
                editLog(null);
                break;
        }

        // Every click, of any view handled above or not, is also passed to the attachment helper.
        attachmentHelper.onClick(v);
    }

    /**
     * A service event is a to-do of type ASST: its name and note, then its date. Null adds one.
     */
    private void editEvent(final ToDo event) {
        String name = event == null ? "" : event.record().getAsString("TASK_NAME");
        String note = event == null ? "" : event.record().getAsString("TASK_NOTE");
        // Existing events open with their name and note; new ones start blank.
        DialogInput.showStringMultiWithTitle(context, name, note, Lang.getString(context, R.string.asset_event), (newName, newNote) -> {
            if (TextUtils.isEmpty(newName)) {
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_enter_name));
                return;
            }
            // An existing event's date is offered in local form; a new one starts with "".
            String time = event == null ? "" : DateUtils.getLocalDate(event.record().getAsString("TASK_TIME"));
            DateUtils.pickDate(null, time, context, (previous, picked) -> {
                ToDo target = event;
                // A new event is built only inside the date callback, so it is added only once a
                // date is picked.
                if (target == null) {
                    target = new ToDo(context, Db);
                    target.setRecord(new ContentValues());
                    alEvents.add(target);
                }
                ContentValues record = target.record();
                record.put("TASK_NAME", newName);
                record.put("TASK_NOTE", newNote);
                record.put("TASK_TYPE", "ASST");
                // The date is picked, but the time part is the current time at editing.
                record.put("TASK_TIME", DateUtils.localToDate(picked) + " " + DateUtils.getTimeStr());
                // Takes the contact URI as it is now; a later contact change does not touch events
                // already edited.
                record.put("CONTACT_URI", mContactUri);
                isContentChanged = true;
                refreshLists();
            });
        });
    }

    /**
     * A service log: what was done, dated today. Null adds one.
     */
    private void editLog(final MyLogs log) {
        String desc = log == null ? "" : log.record.TRN_DESC;
        DialogInput.showStringMulti(context, desc, Lang.getString(context, R.string.asset_log), newDesc -> {
            // A blank description is ignored without a message, unlike a blank event name.
            if (TextUtils.isEmpty(newDesc)) return;
            MyLogs target = log;
            if (target == null) {
                target = new MyLogs(context, Db);
                target.record.clear();
                // Only new logs get a date; edited ones keep theirs.
                target.record.TRN_DATE = DateUtils.getDateTimeStr();
                alLogs.add(target);
            }
            // The log takes the name box's text at the time it is edited.
            target.record.TRN_NAME = edAssetName.getText().toString().trim();
            target.record.TRN_DESC = newDesc;
            isContentChanged = true;
            refreshLists();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The attachment helper gets the first chance at every result.
        if (attachmentHelper.validateAttachResult(requestCode, resultCode, data)) {
            // A new attachment counts as a change.
            refreshAttachments();
            isContentChanged = true;
            return;
        }

        switch (requestCode) {
            case REQ_ATTACHMENTS:
                // An attachment list is only taken back while editing.
                if (resultCode == RESULT_OK && EditMode) {
                    // The attachment screen's list replaces the helper's data as a whole.
                    ArrayList<ContentValues> alData = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    isContentChanged = true;
                    attachmentHelper.setData(alData);
                    attachmentHelper.refreshAttachments();
                }
                break;
            case REQ_CATEGORY:
                if (resultCode == RESULT_OK && data != null) {
                    // The picker returns the group code and its description, matching how
                    // setValues fills the box.
                    edAssetType.setTag(data.getStringExtra("PCODE"));
                    edAssetType.setText(data.getStringExtra("DESCRIPTION"));
                }
                break;
            case REQ_PARTY:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    ContactData contactData = new ContactData(context);
                    contactData.getContactData(data.getData());
                    // Only a readable contact replaces the name and URI; otherwise both stay.
                    if (contactData.valid()) {
                        mContactUri = contactData.getUri();
                        edContactName.setText(contactData.DISPLAY_NAME);
                    }
                }
                break;
        }
        // Reached for every result except one the attachment helper took.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Unsaved changes ask for confirmation. Otherwise the screen closes with result 16.
        if (isContentChanged) {
            confirmCancel();
        } else {
            hideFocus(edAssetName);
            // The incoming intent goes back as result data, so the caller gets its own extras
            // back.
            setResult(RES_REFRESH, getIntent());
            finish();
        }
    }

    /**
     * Yes saves, which may keep the screen open; no closes without setResult, so the caller sees
     * RESULT_CANCELED.
     */
    public void confirmCancel() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_confirm)
                .setMessage(R.string.msg_save_changes)
                .setPositiveButton(R.string.action_yes_need, new DialogInterface.OnClickListener() {
                    // Saving may refuse on a blank name and keep the screen open.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        saveAsset();
                    }
                })
                .setNegativeButton(R.string.action_no_need, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        hideFocus(edAssetName);
                        dialog.cancel();
                        finish();
                    }
                })
                .setCancelable(true)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Edit mode shows save and cancel; view mode shows edit, delete and close.
        getMenuInflater().inflate(EditMode ? R.menu.ja_menu_save_cancel : R.menu.ja_menu_edit_delete_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_cancel:
                // Up and cancel take the same path as back, including the unsaved-changes
                // question.
                onBackPressed();
                return true;
            case R.id.action_delete:
                assets.deleteAssets(RECORD_ID, () -> {
                    // Cleared so that going back does not ask to save the deleted asset.
                    isContentChanged = false;
                    onBackPressed();
                });
                return true;
            case R.id.action_edit:
                // Switches to editing without reloading; refreshScreen clears the changed flag.
                refreshScreen(true);
                return true;
            case R.id.action_save:
                saveAsset();
                return true;
            case R.id.action_search:
                // Opens search with an empty query.
                Activity_QuickSearch.showSearchWindow(context, "");
                return true;
        }
        return false;
    }

    /**
     * Saves the asset with its attachments, events and logs (Assets.saveOrUpdate), then returns
     * 16 with the asset's "ID". A blank name keeps the screen open.
     */
    public void saveAsset() {
        try {
            String name = edAssetName.getText().toString().trim();
            if (name.isEmpty()) {
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_enter_name));
                return;
            }

            ContentValues values = new ContentValues();
            values.put("ASSET_NAME", name);
            // A group never picked or loaded gives "".
            values.put("ASSET_TYPE", edAssetType.getTag() == null ? "" : edAssetType.getTag().toString());
            values.put("ASSET_DESC", edAssetDesc.getText().toString().trim());
            // Converts the shown local dates back to the stored form read by setValues.
            values.put("PRCH_DATE", DateUtils.localToDate(edPrchDate.getText().toString()));
            values.put("PRCH_VALUE", edPrchValue.getText().toString().trim());
            values.put("CONTACT_NAME", edContactName.getText().toString().trim());
            values.put("CONTACT_URI", mContactUri);
            values.put("VAL_DATE", DateUtils.localToDate(edValDate.getText().toString()));
            values.put("VAL_VALUE", edValValue.getText().toString().trim());

            // The stored lists are replaced by the ones on screen just before saving.
            assets.attachments.alAttachments.clear();
            // The on-screen attachments are merged into the cleared stored list, so removals on
            // screen are kept.
            CustomAdapter.merge(attachmentHelper.getData(), assets.attachments.alAttachments);
            // Copies, so the stored lists no longer follow later changes to the working lists.
            assets.alToDoEventObjects = new ArrayList<>(alEvents);
            assets.alMyLogs = new ArrayList<>(alLogs);

            if (!assets.saveOrUpdate(RECORD_ID, values)) {
                // On failure the screen and isContentChanged stay as they are, so back still asks
                // to save.
                MsgHelper.ToastIt(Lang.getString(context, R.string.cge_msg_not_saved));
                return;
            }

            isContentChanged = false;
            hideFocus(edAssetName);
            // The caller reads the saved asset's id from the returned "ID".
            getIntent().putExtra("ID", assets.ID);
            setResult(RES_REFRESH, getIntent());
            finish();
        } catch (Exception e) {
            // An exception is only logged; the screen stays open.
            Log.e("saveAsset", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        hideFocus(edAssetDesc);
        super.onDestroy();
    }
}
