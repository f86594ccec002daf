/*
 * Lets the user pick contacts to share one shopping list with, shows the list's title and item
 * text, checks the chosen numbers for accounts, stores the share with its contacts, then starts
 * sending. onCreate loads an existing share's contacts into alNumbers, or opens the contact group
 * picker for a new share. Picks come back through onActivityResult and are appended to alNumbers.
 * The Share menu item runs validateNumbers, whose callback calls shareShoppingList(false), which
 * writes the records and then sendShoppingList. alNumbers is the shared state: each ContentValues
 * holds DISPLAY_NAME, NUMBER, FCM_TOKEN, SELECTED and, after validation, HAS_ACCOUNT, and the list
 * binder reads and writes these by position.
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingListContacts;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Activity that edits the contact set for one shopping list's share and saves or sends it; the
 * base ActivityEx supplies context, Db, the request codes and RES_REFRESH used below.
 */
public class ShoppingList_Activity_ShareHelper extends ActivityEx {

    /**
     * Opened once in onCreate from SHOPPING_ID; only its name is read, for the title.
     */
    Table_ShoppingList mShoppingList;
    TextView tvTitle, tvContent;
    CheckBox cbShareOnly;
    Button btnAddContact;
    FastScrollRecyclerView rvNumbers;
    /**
     * Adapter built over the same alNumbers instance, so rows added to that list appear after
     * notifyDataSetChanged.
     */
    RecyclerListAdapter<ContentValues> raNumbers;

    ArrayList<ContentValues> alNumbers;

    /**
     * Both come from intent extras and default to 0; a SHARE_ID of 0 means no share record exists
     * yet, and after a successful save it holds the stored record's ID.
     */
    int SHOPPING_ID = 0, SHARE_ID = 0;

    /**
     * Reused for reading the existing share and for writing it, so fields loaded in onCreate carry
     * over into shareShoppingList's update branch.
     */
    Table_SharedShoppingList mSharedShoppingList;
    Table_SharedShoppingListContacts mSharedShoppingListContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_share_helper);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvTitle = findViewById(R.id.tvTitle);
        tvContent = findViewById(R.id.tvContent);
        cbShareOnly = findViewById(R.id.cbShareOnly);
        btnAddContact = findViewById(R.id.btnAddContact);
        rvNumbers = findViewById(R.id.rvNumbers);

        SHOPPING_ID = getIntent().getIntExtra("ID",0);
        SHARE_ID = getIntent().getIntExtra("SHARE_ID",0);
        mShoppingList = new Table_ShoppingList();
        mSharedShoppingList = new Table_SharedShoppingList(context, Db);
        mSharedShoppingListContacts = new Table_SharedShoppingListContacts(context, Db);
        mShoppingList.open(SHOPPING_ID, Db);
        tvTitle.setText(mShoppingList.getFieldListName());
        final String content = Table_ShoppingListItems.getAllItems(Db, SHOPPING_ID, true); // For Share
        tvContent.setText(content);

        // Must run before anything adds to alNumbers, here and in onActivityResult, because it
        // creates the list.
        prepareNumberList();

        // With no share ID passed in, looks for an existing share of this list; if one is found
        // its ID is reused, so sharing again updates that record instead of creating another.
        if ((SHARE_ID==0) && (mSharedShoppingList.getBySID(SHOPPING_ID, true))) {
            SHARE_ID = mSharedShoppingList.ID;
        }

        if (SHARE_ID>0) {
            mSharedShoppingList.get(SHARE_ID);
            // The send-only choice is fixed once a share exists, so the checkbox shows the stored
            // value and is locked.
            cbShareOnly.setChecked(mSharedShoppingList.SEND_ONLY);
            cbShareOnly.setEnabled(false);

            ArrayList<Table_SharedShoppingListContacts> sharedShoppingListContacts = mSharedShoppingListContacts.getAll(SHARE_ID);
            if (sharedShoppingListContacts != null) {
                for (Table_SharedShoppingListContacts eachContact : sharedShoppingListContacts) {
                    ContentValues objValue = new ContentValues();
                    objValue.put("DISPLAY_NAME",eachContact.DISPLAY_NAME);
                    objValue.put("NUMBER",eachContact.NUMBER);
                    objValue.put("FCM_TOKEN",eachContact.FCM_TOKEN);
                    // SELECTED is stored as text, and only an exact "F" reads as unselected; "T",
                    // any other text or null all become true.
                    objValue.put("SELECTED", !TextUtils.equals("F", eachContact.SELECTED));
                    alNumbers.add(objValue);
                }
            }
            raNumbers.notifyDataSetChanged();

        } else {
            cbShareOnly.setEnabled(true);
            // A new share starts by opening the contact group picker at once.
            pickFromContactGroups();
        }

        btnAddContact.setOnClickListener(v -> chooseOptions());
    }

    /**
     * Rebuilds both list and adapter; calling it again would drop every row picked so far.
     */
    private void prepareNumberList() {
        alNumbers = new ArrayList<>();
        raNumbers = new RecyclerListAdapter<>(context,rvNumbers,R.layout.__lv_contact,alNumbers,null,mBinder);
    }

    /**
     * Item index 0 opens contact groups and 1 opens single contacts, matching the order of the
     * labels array.
     */
    private void chooseOptions() {
        new AlertDialog.Builder(this)
                .setItems(new String[]{Lang.getString(this, R.string.label_contact_groups), Lang.getString(this, R.string.label_contacts)}, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            pickFromContactGroups();
                            break;
                        case 1:
                            pickFromContacts();
                            break;
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void pickFromContactGroups() {
        Intent intent = new Intent(this, Activity_ContactGroups.class);
        intent.putExtra("VIEW_MODE", 0);
        startActivityForResult(intent, REQ_CONTACT_GRP);
    }

    /**
     * Set by any pick or checkbox toggle; back-press checks it to decide whether to offer saving.
     */
    boolean isContentChanged = false;
    /**
     * The picked contact comes back as a ContentValues under the "OBJECT" extra, read in
     * onActivityResult.
     */
    private void pickFromContacts() {
        Intent objIntent = new Intent(this, Activity_CallLogSMSContactPick.class);
        objIntent.putExtra("TYPE", 2);
        objIntent.putExtra("HIDE",true);
        objIntent.putExtra("pickLog", true);
        objIntent.putExtra("AS_OBJECT", true);
        startActivityForResult(objIntent,REQ_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks change nothing; super is still called for every result.
        if (resultCode==RESULT_OK) {
            if (requestCode==REQ_CONTACT) {
                ContentValues objValue = data.getParcelableExtra("OBJECT");
                if (objValue != null) {
                    // Contacts picked individually have no token and start selected.
                    objValue.put("FCM_TOKEN","");
                    if (!objValue.containsKey("SELECTED")) objValue.put("SELECTED", true);
                    alNumbers.add(objValue);
                }
                raNumbers.notifyDataSetChanged();
                isContentChanged = true;
            }
            else if (requestCode==REQ_CONTACT_GRP) {
                // A missing extra gives group 0; if openChildren returns false no rows are added
                // and the changed flag is left as it was.
                int groupId = data.getIntExtra("ID", 0);
                ContactGroupMembers mGroupMembers = new ContactGroupMembers(this, Db);
                if (mGroupMembers.openChildren(groupId)) {
                    // Members are appended without checking for duplicates, so choosing the same
                    // group twice lists each member twice.
                    for (ContactGroupMembers.Record rec : mGroupMembers.recordsList) {
                        // If multiple phone
                        String number;
                        // ALL_NUMBERS may hold several numbers separated by "-x-", and only the
                        // first is used. Text from the first " - " is then dropped and the rest
                        // trimmed. For example, "12345 - Home-x-67890" becomes "12345 - Home" and
                        // then "12345".
                        if(rec.ALL_NUMBERS.contains("-x-")){
                            number = rec.ALL_NUMBERS.split("-x-")[0];
                        }
                        else
                        {
                            number = rec.ALL_NUMBERS;
                        }
                        if(number.contains(" - ")){
                            number = number.split(" - ")[0].trim();
                        }
                        ContentValues objValue = new ContentValues();
                        objValue.put("DISPLAY_NAME",rec.DISPLAY_NAME);
                        objValue.put("NUMBER",number);
                        // Group members keep their stored token, unlike individually picked
                        // contacts, which get an empty one.
                        objValue.put("FCM_TOKEN",rec.FCM_TOKEN);
                        objValue.put("SELECTED", true);
                        alNumbers.add(objValue);
                    }
                    raNumbers.notifyDataSetChanged();
                    isContentChanged = true;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_menu_save_cancel,menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reuses the save/cancel menu and turns the save item into a text-only Share action.
        MenuItem menuItem = menu.findItem(R.id.action_save);
        menuItem.setIcon(null);
        menuItem.setTitle(R.string.action_share);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and cancel both go through onBackPressed, so both get the unsaved-changes prompt.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                break;
            case R.id.action_save:
                validateNumbers();
                break;
        }
        return false;
    }

    private ProgressDialog mDialog;
    private void validateNumbers() {
        // An empty list only shows a toast; no progress dialog is opened and nothing is validated.
        if ((alNumbers == null) || (alNumbers.size()==0)) {
            MsgHelper.ToastIt("Please select contacts");
            return;
        }

        mDialog = new ProgressDialog(this);
        mDialog.setTitle("Validating numbers...");
        mDialog.setIndeterminate(true);
        mDialog.show();

        // Numbers are cleaned and joined with ";" in list order, so two rows give "A;B"; the
        // callback pairs resultArray entry i with alNumbers entry i by that order.
        StringBuilder numbers = new StringBuilder();
        for (ContentValues value : alNumbers) {
            if (numbers.length()>0) numbers.append(";");
            numbers.append(PhoneNumberCleaner.format(value.getAsString("NUMBER")));
        }

        // Start Validation
        AccountValidator.MobileValidator mValidator = new AccountValidator.MobileValidator();
        mValidator.setValidator(new AccountValidator.AfterValidate() {
            @Override
            public void onResult(ArrayList<ContentValues> resultArray) {
                // isError latches once set. Only a selected row without an account triggers it; an
                // unselected row without one is still marked so the binder strikes it through.
                // Example: HAS_ACCOUNT [true, false] with SELECTED [true, false] gives no error
                // and the share goes ahead.
                boolean isError = false;
                for (int i=0; i<resultArray.size(); i++) {
                    if (isError || (!resultArray.get(i).getAsBoolean("HAS_ACCOUNT") && alNumbers.get(i).getAsBoolean("SELECTED"))) {
                        isError = true;
                    }
                    // HAS_ACCOUNT is copied onto every row, whatever the outcome, so the redrawn
                    // list shows which numbers failed.
                    alNumbers.get(i).put("HAS_ACCOUNT", resultArray.get(i).getAsBoolean("HAS_ACCOUNT"));
                }
                raNumbers.notifyDataSetChanged();

                if (isError) {
                    // The message only shows while the progress dialog is still up.
                    if ((mDialog!=null) && (mDialog.isShowing())) {
                        mDialog.dismiss();
                        MsgHelper.showMessage(context, "Numbers without JohnnysApp account found. Remove them and try again...");
                    }
                }
                else {
                    // All selected numbers have accounts
                    shareShoppingList(false);
                }
            }

            @Override
            public void onResult(String mobile, String fcmToken, boolean hasAccount) {
                // Unused
            }

            @Override
            public void onError(String message) {
                // On a validation error the dialog is dismissed and nothing is saved or sent.
                if ((mDialog!=null) && (mDialog.isShowing())) {
                    mDialog.dismiss();
                    MsgHelper.showMessage(context, "Validation Failed: " + message);
                }
            }
        }).validate(numbers.toString());
    }

    @Override
    public void onBackPressed() {
        // confirmAndClose returns true to close at once and false while its dialog is open; the
        // dialog's buttons then call finish themselves.
        if (confirmAndClose()) super.onBackPressed();
    }

    private boolean confirmAndClose() {
        try {
            // Without changes, back closes right away without saving.
            if (!isContentChanged) {
                return true;
            }

            new AlertDialog.Builder(context)
                    .setTitle(Lang.getString(context, R.string.action_confirm))
                    .setMessage(Lang.getString(context, R.string.msg_save_changes))
                    .setNegativeButton(Lang.getString(context, R.string.action_no_need), (dialog, which) -> {
                        // Discarding clears the flag before finishing, so a later back-press will
                        // not prompt again.
                        isContentChanged = false;
                        finish();
                    })
                    .setPositiveButton(Lang.getString(context, R.string.action_save), (dialog, which) -> {
                        // This path saves the share and its contacts but skips validation and
                        // sending, because onlySave is true.
                        shareShoppingList(true);
                        finish();
                    })
                    .show();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // If the dialog cannot be built, back goes ahead and closes the screen.
            return true;
        }
    }

    private void shareShoppingList(boolean onlySave) {
        try {
            // From the back-press save path mDialog is null unless a validation ran earlier, so
            // the title is set only when a dialog exists.
            if (mDialog != null) mDialog.setTitle("Saving Numbers");

            // Insert Main Record
            if (SHARE_ID > 0) { // Update the existing main record
                // For an existing share only the last-sent fields change; the first-sent fields
                // and SEND_ONLY keep their stored values.
                mSharedShoppingList.LAST_SENT = DateUtils.getDateTimeStr();
                mSharedShoppingList.LAST_SENT_BY = PhoneNumberCleaner.format(Settings.getString(context, Db, "P_PHONE", ""));
                mSharedShoppingList.LAST_SENT_BY_NAME = Settings.getString(context, Db, "P_FULLNAME", "");
                mSharedShoppingList.ISSENT = "P";

                // All contact rows of the share are deleted because the loop below writes back
                // every row in alNumbers.
                mSharedShoppingListContacts.removeAll(SHARE_ID);
            } else {
                // A new share gets the same time, phone and name for both its first-sent and
                // last-sent fields, and SEND_ONLY is taken from the checkbox here only.
                mSharedShoppingList.SHOPPING_ID = SHOPPING_ID;
                mSharedShoppingList.GLOBAL_ID = 0;
                mSharedShoppingList.SENT_ON = DateUtils.getDateTimeStr();
                mSharedShoppingList.SENT_BY = PhoneNumberCleaner.format(Settings.getString(context, Db, "P_PHONE", ""));
                mSharedShoppingList.SENT_BY_NAME = Settings.getString(context, Db, "P_FULLNAME", "");
                mSharedShoppingList.LAST_SENT = mSharedShoppingList.SENT_ON;
                mSharedShoppingList.LAST_SENT_BY = mSharedShoppingList.SENT_BY;
                mSharedShoppingList.LAST_SENT_BY_NAME = mSharedShoppingList.SENT_BY_NAME;
                mSharedShoppingList.SEND_ONLY = cbShareOnly.isChecked();
                mSharedShoppingList.ISSENT = "P";
            }
            // If set() returns false, SHARE_ID keeps its earlier value, and the contact rows below
            // use that value.
            if (mSharedShoppingList.set()) SHARE_ID = mSharedShoppingList.ID;

            // Insert All Contacts to child table
            int iCount = 0;
            // Every row is written, selected or not, with SELECTED as "T" or "F", but only
            // selected rows are counted. Example: three rows with two selected write three
            // contacts and give an iCount of 2.
            for (ContentValues value : alNumbers) {
                Table_SharedShoppingListContacts mContact = new Table_SharedShoppingListContacts(this, Db);
                iCount += value.getAsBoolean("SELECTED") ? 1 : 0;
                mContact.set(SHOPPING_ID,
                        SHARE_ID,
                        value.getAsString("DISPLAY_NAME"),
                        PhoneNumberCleaner.format(value.getAsString("NUMBER")),
                        value.getAsString("FCM_TOKEN"),
                        value.getAsBoolean("SELECTED") ? "T" : "F"
                );
            }

            // If only the save action was clicked, then exit now
            if (onlySave) return;

            // Reached only after a Share press whose validation found no error.
            sendShoppingList(iCount);
        } catch (Exception e) {
            e.printStackTrace();
            if ((mDialog!=null) && (mDialog.isShowing())) mDialog.dismiss();
            MsgHelper.ToastIt("Saving failed: " + e.getMessage());
        }
    }

    private void sendShoppingList(int iCount) {
        try {
            // The progress dialog closes before sending starts, so no progress shows while
            // processAllPending runs.
            if ((mDialog!=null) && (mDialog.isShowing())) mDialog.dismiss();

            ShoppingList_Share mShare = new ShoppingList_Share();
            // Sending is passed to ShoppingList_Share with the activity's database; iCount is used
            // only for the success toast.
            mShare.processAllPending(context, Db, true, new ShoppingList_Share.AfterUpdate() {
                @Override
                public void onSuccess(int globalId) {
                    MsgHelper.ToastIt("Shopping List shared with " + iCount + " people...");

                    // RES_REFRESH is returned to the caller only on success. On error nothing
                    // happens and the screen stays open, with the progress dialog already
                    // dismissed.
                    setResult(RES_REFRESH);
                    finish();
                }

                @Override
                public void onError(String message) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // List View Functionalities
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        // Binds one row from alNumbers at the given position into the contact row layout.
        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                ImageView imgIconDummy = holder.mItemView.findViewById(R.id.imgIconDummy);
                ImageView imgIcon = holder.mItemView.findViewById(R.id.imgIcon);
                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvTime = holder.mItemView.findViewById(R.id.tvTime);
                TextView tvNumber = holder.mItemView.findViewById(R.id.tvNumber);

                CheckBox cbSelect = holder.mItemView.findViewById(R.id.cbSelect);
                ProgressBar pbRefresh = holder.mItemView.findViewById(R.id.pbRefresh);
                ImageView imgWhatsApp = holder.mItemView.findViewById(R.id.imgWhatsApp);
                ImageView imgVoice = holder.mItemView.findViewById(R.id.imgVoice);
                ImageView imgSMS = holder.mItemView.findViewById(R.id.imgSMS);

                // Hides the time, placeholder icon, progress bar and the three action icons,
                // leaving name, number, letter tile and checkbox.
                tvTime.setVisibility(View.GONE);
                imgIconDummy.setVisibility(View.GONE);
                pbRefresh.setVisibility(View.GONE);
                imgWhatsApp.setVisibility(View.GONE);
                imgVoice.setVisibility(View.GONE);
                imgSMS.setVisibility(View.GONE);

                tvName.setText(alNumbers.get(position).getAsString("DISPLAY_NAME"));
                tvNumber.setText(alNumbers.get(position).getAsString("NUMBER"));
                imgIcon.setVisibility(View.VISIBLE);
                // The letter tile is drawn from the name and number just set on the text views.
                ImageUtils.setLetterTile(context, imgIcon, tvName.getText().toString(), tvNumber.getText().toString());

                // A row without SELECTED is treated as selected and the value is written back, so
                // the save loop's getAsBoolean finds it.
                if (!alNumbers.get(position).containsKey("SELECTED")) alNumbers.get(position).put("SELECTED", true);
                cbSelect.setVisibility(View.VISIBLE);
                cbSelect.setChecked(alNumbers.get(position).getAsBoolean("SELECTED"));
                // The row position is captured at bind time. Toggling marks the screen as
                // changed, so back asks to save.
                cbSelect.setOnClickListener(view -> {
                    alNumbers.get(position).put("SELECTED", cbSelect.isChecked());
                    isContentChanged = true;
                });

                // Strike-through is cleared first because a recycled row view may still carry it
                // from another row.
                tvName.setPaintFlags(tvName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                // Only rows validated as lacking an account are struck; rows not yet validated
                // have no HAS_ACCOUNT key and stay plain.
                if (alNumbers.get(position).containsKey("HAS_ACCOUNT") && (!alNumbers.get(position).getAsBoolean("HAS_ACCOUNT"))) {
                    tvName.setPaintFlags(tvName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                // The number takes the name's flags, so both are struck or neither.
                tvNumber.setPaintFlags(tvName.getPaintFlags());

            } catch (Exception e) {
                // An exception only logs, so a row that fails to bind is left as far as it got.
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, final int position) {
            // Nothing to do here
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            // Rows cannot be dragged, swiped away or long-pressed; each handler returns false.
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
            return false;
        }
    };

}
