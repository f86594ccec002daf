/*
 * Lets the user build a contact list for sharing one medication, check it against the server, then
 * store and send the share. onCreate shows the medication name and either reloads a saved share's
 * contacts into alNumbers or opens the contact-group picker. Picker results append rows, and
 * mBinder draws each row and writes checkbox changes back into it. The Share menu item runs
 * validateNumbers, whose callback calls shareMedication to save the share and its contacts, and
 * that in turn calls sendMedication. alNumbers, SHARE_ID and mDialog are shared across these
 * steps, and leaving with unsaved changes offers to save without sending.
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
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_SharedMedicationContacts;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Picks contacts for one medication (intent extra "ID"), validates their accounts on the server,
 * saves the share locally and then sends it. It reports RES_REFRESH when the send succeeds.
 */
public class Medication_Activity_ShareHelper extends ActivityEx {

    TextView tvTitle, tvContent;
    CheckBox cbShareOnly;
    Button btnAddContact;
    FastScrollRecyclerView rvNumbers;
    RecyclerListAdapter<ContentValues> raNumbers;
    /**
     * Rows shown in the list, each holding DISPLAY_NAME, NUMBER, FCM_TOKEN and SELECTED, plus
     * HAS_ACCOUNT after validation. The adapter holds this same list object, so it must exist
     * before any row is added.
     */
    ArrayList<ContentValues> alNumbers;

    /**
     * MID is the medication id from extra "ID"; SHARE_ID is the local share record id, 0 until an
     * existing share is found or a new one is saved.
     */
    int MID = 0, SHARE_ID = 0;
    /**
     * Set when rows are added or a checkbox is toggled; confirmAndClose prompts only while it is
     * true.
     */
    boolean isContentChanged = false;

    Table_SharedMedications mSharedMedications;
    Table_SharedMedicationContacts mSharedMedicationContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_share_helper);

        //init
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvTitle = findViewById(R.id.tvTitle);
        tvContent = findViewById(R.id.tvContent);
        cbShareOnly = findViewById(R.id.cbShareOnly);
        btnAddContact = findViewById(R.id.btnAddContact);
        rvNumbers = findViewById(R.id.rvNumbers);

        MID = getIntent().getIntExtra("ID", 0);
        SHARE_ID = getIntent().getIntExtra("SHARE_ID", 0);
        mSharedMedications = new Table_SharedMedications(context, Db);
        mSharedMedicationContacts = new Table_SharedMedicationContacts(context, Db);

        //prepare content
        tvTitle.setText(R.string.label_module_medicine_schedule);
        Table_MedicinePrescription.MedicationInfo medInfo = Table_MedicinePrescription.getInfoEx(Db, MID);
        tvContent.setText(medInfo.nameStr);
        // Must run before the restore below, which appends to alNumbers and notifies raNumbers.
        prepareNumberList();

        // Without a SHARE_ID extra, an existing share for this medication is looked up, so saving
        // updates that record instead of creating another.
        if(SHARE_ID == 0){
            boolean result = mSharedMedications.getBySID(MID, true);
            if(result){
                SHARE_ID = mSharedMedications.ID;
            }
        }

        // For an existing share, the send-only flag is shown but locked, and the stored contacts
        // are loaded as rows.
        if(SHARE_ID > 0){
            mSharedMedications.get(SHARE_ID);
            cbShareOnly.setChecked(mSharedMedications.SEND_ONLY);
            cbShareOnly.setEnabled(false);
            ArrayList<Table_SharedMedicationContacts> alContacts = mSharedMedicationContacts.getAll(SHARE_ID);

            if(alContacts != null){
                for(Table_SharedMedicationContacts contact : alContacts) {
                    ContentValues values = new ContentValues();
                    values.put("DISPLAY_NAME", contact.DISPLAY_NAME);
                    values.put("NUMBER", contact.NUMBER);
                    values.put("FCM_TOKEN", contact.FCM_TOKEN);
                    // Any stored value other than "F" counts as selected, so a null SELECTED
                    // column also loads as checked.
                    values.put("SELECTED", !TextUtils.equals("F", contact.SELECTED));
                    alNumbers.add(values);
                }
            }
            raNumbers.notifyDataSetChanged();
        } else {
            cbShareOnly.setEnabled(true);
            // A new share opens the group picker at once. Its result arrives in onActivityResult
            // with request code REQ_CONTACT_GRP.
            pickFromContactGroups();
        }

        //add contacts
        btnAddContact.setOnClickListener(view -> chooseOptions());
    }

    private void prepareNumberList() {
        alNumbers = new ArrayList<>();
        // The adapter is given alNumbers itself, so later additions only need
        // notifyDataSetChanged.
        raNumbers = new RecyclerListAdapter<>(context, rvNumbers, R.layout.__lv_contact, alNumbers, null, mBinder);
    }

    private void chooseOptions(){
        new AlertDialog.Builder(Medication_Activity_ShareHelper.this)
                .setItems(new String[] {
                        Lang.getString(Medication_Activity_ShareHelper.this, R.string.label_contact_groups),
                        Lang.getString(Medication_Activity_ShareHelper.this, R.string.label_contacts)
                }, (dialogInterface, i) -> {
                    // Indexes follow the item array above: 0 is contact groups, 1 is single
                    // contacts.
                    switch (i) {
                        case 0: pickFromContactGroups(); break;
                        case 1: pickFromContacts(); break;
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void pickFromContactGroups(){
        Intent intent = new Intent(Medication_Activity_ShareHelper.this, Activity_ContactGroups.class);
        intent.putExtra("VIEW_MODE", 0);
        startActivityForResult(intent, REQ_CONTACT_GRP);
    }

    private void pickFromContacts(){
        Intent intent = new Intent(Medication_Activity_ShareHelper.this, Activity_CallLogSMSContactPick.class);
        intent.putExtra("TYPE", 2);
        intent.putExtra("HIDE", true);
        intent.putExtra("pickLog", true);
        intent.putExtra("AS_OBJECT", true);
        startActivityForResult(intent, REQ_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled pickers are ignored; only the two request codes below are handled.
        if(resultCode == RESULT_OK) {
            if(requestCode == REQ_CONTACT) {
                // The contact picker returns one contact as a ContentValues in extra "OBJECT".
                ContentValues values = data.getParcelableExtra("OBJECT");
                if(values != null) {
                    // Contacts picked this way have no token yet, so an empty one is stored.
                    // They start selected.
                    values.put("FCM_TOKEN", "");
                    if(!values.containsKey("SELECTED")) values.put("SELECTED", true);
                    alNumbers.add(values);
                }
                // The list is refreshed and marked changed even when no contact came back.
                raNumbers.notifyDataSetChanged();
                isContentChanged = true;
            } else if(requestCode == REQ_CONTACT_GRP){
                // The group picker returns the chosen group id in extra "ID", read as 0 if absent.
                int GID = data.getIntExtra("ID", 0);

                ContactGroupMembers contactGroupMembers = new ContactGroupMembers(Medication_Activity_ShareHelper.this, Db);
                if(!contactGroupMembers.openChildren(GID)){
                    //not found
                } else {
                    //found
                    for(ContactGroupMembers.Record member: contactGroupMembers.recordsList){
                        //pick first number if there are multiple
                        String strNumber = member.ALL_NUMBERS;
                        // ALL_NUMBERS may hold several numbers; the part before the first "-x-" is
                        // kept, then the part before the first " - ". Example: "555 1 - Home-x-555
                        // 2 - Work" becomes "555 1 - Home" and then "555 1".
                        if(strNumber.contains("-x-")){
                            strNumber = strNumber.split("-x-")[0];
                        }
                        if(strNumber.contains(" - ")){
                            strNumber = strNumber.split(" - ")[0].trim();
                        }

                        ContentValues values = new ContentValues();
                        values.put("DISPLAY_NAME", member.DISPLAY_NAME);
                        values.put("NUMBER", strNumber);
                        // Group members bring their stored token, unlike contacts picked one by
                        // one, which get an empty one.
                        values.put("FCM_TOKEN", member.FCM_TOKEN);
                        values.put("SELECTED", true);
                        alNumbers.add(values);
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
        getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemSave = menu.findItem(R.id.action_save);
        // The save item is shown as a text Share action without its icon.
        itemSave.setIcon(null);
        itemSave.setTitle(R.string.action_share);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rows cannot be moved, swiped or clicked; only binding does any work.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position) {

        }

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                ImageView imgDummy = holder.mItemView.findViewById(R.id.imgIconDummy);
                ImageView imgIcon = holder.mItemView.findViewById(R.id.imgIcon);
                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvTime = holder.mItemView.findViewById(R.id.tvTime);
                TextView tvNumber = holder.mItemView.findViewById(R.id.tvNumber);
                CheckBox cbSelect = holder.mItemView.findViewById(R.id.cbSelect);

                ProgressBar pbRefresh = holder.mItemView.findViewById(R.id.pbRefresh);
                ImageView imgWhatsApp = holder.mItemView.findViewById(R.id.imgWhatsApp);
                ImageView imgVoice = holder.mItemView.findViewById(R.id.imgVoice);
                ImageView imgSms = holder.mItemView.findViewById(R.id.imgSMS);

                // Views this row layout uses for call logs and messaging are hidden for every row.
                tvTime.setVisibility(View.GONE);
                imgDummy.setVisibility(View.GONE);
                pbRefresh.setVisibility(View.GONE);
                imgWhatsApp.setVisibility(View.GONE);
                imgVoice.setVisibility(View.GONE);
                imgSms.setVisibility(View.GONE);

                tvName.setText(alNumbers.get(position).getAsString("DISPLAY_NAME"));
                tvNumber.setText(alNumbers.get(position).getAsString("NUMBER"));
                imgIcon.setVisibility(View.VISIBLE);
                ImageUtils.setLetterTile(context, imgIcon, tvName.getText().toString(), tvNumber.getText().toString());

                // Every add path already sets SELECTED; this makes a row without it checked by
                // default.
                if(!alNumbers.get(position).containsKey("SELECTED")) {
                    alNumbers.get(position).put("SELECTED", true);
                }
                cbSelect.setVisibility(View.VISIBLE);
                cbSelect.setChecked(alNumbers.get(position).getAsBoolean("SELECTED"));
                // The listener writes the checkbox state straight back into the row at the bound
                // position.
                cbSelect.setOnClickListener(v -> {
                    alNumbers.get(position).put("SELECTED", cbSelect.isChecked());
                    isContentChanged = true;
                });

                // The strike-through is cleared first because holders are recycled. It is then set
                // only when validation marked the row as having no account; rows never validated
                // have no HAS_ACCOUNT key and stay plain.
                tvName.setPaintFlags(tvName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                if(alNumbers.get(position).containsKey("HAS_ACCOUNT")
                        && !alNumbers.get(position).getAsBoolean("HAS_ACCOUNT")
                ) {
                    tvName.setPaintFlags(tvName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                // The number copies the name's paint flags, so either both are struck through or
                // neither is.
                tvNumber.setPaintFlags(tvName.getPaintFlags());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                break;

            // Save starts validation; the local save and the send happen only once it passes.
            case R.id.action_save: {
                validateNumbers();
            }
        }
        return false;
    }

    private void validateNumbers(){
        // An empty list stops here, before any dialog is shown.
        if(alNumbers == null || alNumbers.size() == 0){
            MsgHelper.ToastIt("Please select contacts");
            return;
        }

        //init
        mDialog = new ProgressDialog(Medication_Activity_ShareHelper.this);
        mDialog.setTitle("Validating numbers...");
        mDialog.setIndeterminate(true);
        mDialog.show();
        // Every row is sent, selected or not, as formatted numbers joined by ';'. Example: rows A
        // and B give "A;B".
        StringBuilder sb = new StringBuilder();
        for(ContentValues values: alNumbers){
            if(sb.length() > 0) sb.append(";");
            sb.append(PhoneNumberCleaner.format(values.getAsString("NUMBER")));
        }

        AccountValidator.MobileValidator mValidator = new AccountValidator.MobileValidator();
        mValidator.setValidator(new AccountValidator.AfterValidate() {
            @Override
            public void onResult(ArrayList<ContentValues> valuesArrayList) {
                boolean hasError = false;
                for(int i = 0; i < valuesArrayList.size(); i++){
                    // Rows are matched by index, so the reply must list the numbers in the order
                    // they were sent. A selected row without an account sets hasError, while
                    // unselected rows without one are allowed. Every row still gets its
                    // HAS_ACCOUNT value for the strike-through.
                    if(!hasError && (!valuesArrayList.get(i).getAsBoolean("HAS_ACCOUNT") && alNumbers.get(i).getAsBoolean("SELECTED"))){
                        hasError = true;
                    }
                    alNumbers.get(i).put("HAS_ACCOUNT", valuesArrayList.get(i).getAsBoolean("HAS_ACCOUNT"));
                }
                raNumbers.notifyDataSetChanged();

                if(hasError) {
                    // The message appears only if the dialog was still open, so it shows at most
                    // once per validation.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        MsgHelper.showMessage(context, "Numbers without JohnnysApp account found. Remove them and try again...");
                    }
                } else {
                    // Passing false saves locally and then sends.
                    shareMedication(false);
                }
            }

            @Override
            public void onResult(String mobile, String fcmToken, boolean result) {
                //not using
            }

            @Override
            public void onError(String errMessage) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    MsgHelper.showMessage(context, "Validation Failed: " + errMessage);
                }
            }
        });
        mValidator.validate(sb.toString());
    }

    /**
     * When skipSend is true, the share and contacts are stored without contacting the server; the
     * back-press prompt uses this.
     */
    private void shareMedication(boolean skipSend){
        try {
            if(mDialog != null){
                mDialog.setTitle("Saving Numbers");
            }

            // Updating an existing share changes only the LAST_SENT fields and sets ISSENT to "P".
            // It also deletes the stored contacts so the loop below rewrites the full list.
            if(SHARE_ID > 0) {
                mSharedMedications.LAST_SENT = DateUtils.getDateTimeStr();
                mSharedMedications.LAST_SENT_BY = PhoneNumberCleaner.format(Settings.getString(context, Db, "P_PHONE", ""));
                mSharedMedications.LAST_SENT_BY_NAME = Settings.getString(context, Db, "P_FULLNAME", "");
                mSharedMedications.ISSENT = "P";

                mSharedMedicationContacts.removeAll(SHARE_ID);
            } else {
                // A new share records the sender's phone and name from settings as both first and
                // last sender, and takes the send-only choice from the checkbox.
                mSharedMedications.MID = MID;
                mSharedMedications.GLOBAL_ID = 0;
                mSharedMedications.SENT_ON = DateUtils.getDateTimeStr();
                mSharedMedications.SENT_BY = PhoneNumberCleaner.format(Settings.getString(context, Db, "P_PHONE", ""));
                mSharedMedications.SENT_BY_NAME = Settings.getString(context, Db, "P_FULLNAME", "");
                mSharedMedications.LAST_SENT = mSharedMedications.SENT_ON;
                mSharedMedications.LAST_SENT_BY = mSharedMedications.SENT_BY;
                mSharedMedications.LAST_SENT_BY_NAME = mSharedMedications.SENT_BY_NAME;

                mSharedMedications.SEND_ONLY = cbShareOnly.isChecked();
                mSharedMedications.ISSENT = "P";
            }

            //save
            boolean result = mSharedMedications.set();
            if(result){
                SHARE_ID = mSharedMedications.ID;
            }

            //save contacts locally
            int count = 0;
            // Every row is saved with "T" or "F" for its selection, but count includes only
            // selected rows, for the success message. Example: three rows with two checked save
            // three contacts and give a count of 2.
            for(ContentValues values : alNumbers){
                Table_SharedMedicationContacts sharedMedicationContact = new Table_SharedMedicationContacts(Medication_Activity_ShareHelper.this, Db);
                count += ((values.getAsBoolean("SELECTED")) ? 1: 0);
                sharedMedicationContact.set(MID, SHARE_ID, values.getAsString("DISPLAY_NAME"),
                        PhoneNumberCleaner.format(values.getAsString("NUMBER")),
                        values.getAsString("FCM_TOKEN"),
                        values.getAsBoolean("SELECTED") ? "T" : "F"
                );
            }

            //send to server
            if(skipSend) return;

            sendMedication(count);
        } catch (Exception e){
            e.printStackTrace();
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            MsgHelper.ToastIt("Saving share failed: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes at once only when confirmAndClose reports nothing to save; otherwise the
        // prompt's buttons finish the activity.
        if (confirmAndClose()) {
            super.onBackPressed();
        }
    }

    /**
     *
     * @return true: nothing to save, close immediately
     */
    private boolean confirmAndClose() {
        try {
            //this will be true only if something has changed
            if (!isContentChanged) return true;

            new AlertDialog.Builder(context)
                    .setTitle(Lang.getString(context, R.string.action_confirm))
                    .setMessage(Lang.getString(context, R.string.msg_save_changes))
                    .setNegativeButton(Lang.getString(context, R.string.action_no_need), (dialogInterface, i) -> {
                        // Discarding clears the flag and calls finish directly rather than
                        // onBackPressed, so the prompt does not come back.
                        isContentChanged = false;
                        Medication_Activity_ShareHelper.this.finish();
                    })
                    .setPositiveButton(Lang.getString(context, R.string.action_save), (dialogInterface, i) -> {
                        // Saving from this prompt stores the share and contacts locally without
                        // validating or sending, then closes.
                        shareMedication(true);
                        Medication_Activity_ShareHelper.this.finish();
                    })
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
            // If the dialog cannot be built, the screen closes without saving.
            return true;
        }

        // Returning false keeps the activity open while the dialog waits for a choice.
        return false;
    }

    private void sendMedication(int count){
        try {
            // The progress dialog is closed before the send starts, so nothing shows progress
            // during it.
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }

            // The screen closes only from onSuccess; onError does nothing, so the screen stays
            // open with no message.
            new Medication_Share().processAllPending(context, Db, true, new Medication_Share.AfterUpdate() {
                @Override
                public void onSuccess(int dataKey) {
                    MsgHelper.ToastIt("Medication shared with "+count+" people...");
                    // RES_REFRESH tells the caller the share was sent.
                    setResult(RES_REFRESH);
                    Medication_Activity_ShareHelper.this.finish();
                }

                @Override
                public void onError(String type) {

                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shared by validation, saving and sending: each step retitles or dismisses this same dialog,
     * and the error paths check isShowing before dismissing it.
     */
    private ProgressDialog mDialog;
}
