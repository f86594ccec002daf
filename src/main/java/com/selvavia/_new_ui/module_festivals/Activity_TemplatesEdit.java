/*
 * Edits or creates one message template row in the event_templates table. onCreate does one of two
 * things. When an ID extra above zero is given it loads that row, closing at once if the row's sid
 * is positive. Otherwise it pre-fills festival and greeting from filter extras. It then wires
 * change tracking through the text watcher and the two selection callbacks. The shared
 * isContentChanged flag decides whether back, home, cancel and close exit directly or go through a
 * save prompt. saveData validates, writes the row and finishes with RESULT_OK; a failed check
 * leaves the screen open.
 */
package main.java.com.selvavia._new_ui.module_festivals;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.database.Table_EventTemplates;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_TemplatesEdit extends ActivityEx {

    /**
     * Zero, the default when no ID extra is passed, means a new row; a value above zero selects
     * the row to load and later update.
     */
    int RECORD_ID = 0;

    TextInputLayout edtMessageSubject;

    EditText edName, edFestival, edGreeting, edMessageSubject, edMessageText;

    RadioButton cbSMS, cbWA, cbEmail;

    /**
     * Set by any text edit or selection and cleared at the end of onCreate and after a save;
     * onBackPressed reads it to choose between the prompt and a plain exit.
     */
    boolean isContentChanged = false;

    /**
     * Only afterTextChanged acts, marking the form edited for each field the watcher is attached
     * to below.
     */
    private final TextWatcher watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable editable) {
            isContentChanged = true;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_templates_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        edName = findViewById(R.id.edName);
        edFestival = findViewById(R.id.edFestival);
        edGreeting = findViewById(R.id.edGreeting);
        edtMessageSubject = findViewById(R.id.edtMessageSubject);
        edMessageSubject = findViewById(R.id.edMessageSubject);
        edMessageText = findViewById(R.id.edMessageText);

        cbSMS = findViewById(R.id.cbSMS);
        cbWA = findViewById(R.id.cbWA);
        cbEmail = findViewById(R.id.cbEmail);

        RECORD_ID = getIntent().getIntExtra("ID",0);

        if (RECORD_ID>0){

            ContentValues cv = Table_EventTemplates.get(Db, RECORD_ID);

            if (cv != null){
                // Only rows with sid zero or below are edited here; a positive sid closes the
                // screen before any field is filled. saveData writes SID 0, so a row it updates
                // still passes this check.
                if (cv.getAsInteger("sid") > 0){
                    finish();
                    return;
                }else{
                    edName.setText(cv.getAsString("name"));
                    // The festival and greeting ids are kept in the view tags and the display
                    // names in the text; saveData reads back only the tags.
                    edFestival.setTag(cv.getAsInteger("festival"));
                    edFestival.setText(cv.getAsString("event_title"));
                    edGreeting.setTag(cv.getAsInteger("greeting"));
                    edGreeting.setText(cv.getAsString("greeting_name"));
                    edMessageSubject.setText(cv.getAsString("message_subject"));
                    edMessageText.setText(cv.getAsString("message_text"));

                    // The single template_typ letter picks a button: S, W and M check cbSMS, cbWA
                    // and cbEmail; any other value leaves all three unchecked.
                    cbSMS.setChecked("S".equals(cv.getAsString("template_typ")));
                    cbWA.setChecked("W".equals(cv.getAsString("template_typ")));
                    cbEmail.setChecked("M".equals(cv.getAsString("template_typ")));
                }
            }
        }else{

            if (getIntent().hasExtra("FILTER_F")){
                // Here the tag is a String from the extra, while loading stores an Integer; both
                // give the same text through getTag().toString() in saveData.
                edFestival.setTag(getIntent().getStringExtra("FILTER_F"));
                edFestival.setText(getIntent().getStringExtra("FILTER_NAME_F"));
            }

            if (getIntent().hasExtra("FILTER_G")){
                edGreeting.setTag(getIntent().getStringExtra("FILTER_G"));
                edGreeting.setText(getIntent().getStringExtra("FILTER_NAME_G"));
            }
        }

        // The subject field is shown only when the email type is checked; onClick repeats this
        // whenever a type button is tapped.
        edtMessageSubject.setVisibility(cbEmail.isChecked() ? View.VISIBLE : View.GONE);

        // The callback passed to each selector marks the form edited, because the text watcher is
        // not attached to these two fields.
        edFestival.setOnClickListener(v -> Activity_Templates.SelectFestival(this,edFestival, () -> isContentChanged = true));
        edGreeting.setOnClickListener(v -> Activity_Templates.SelectGreeting(this,edGreeting, () -> isContentChanged = true));

        // Watchers are attached after the fields are filled, so loading a row does not count as an
        // edit.
        edName.addTextChangedListener(watcher);
        edMessageSubject.addTextChangedListener(watcher);
        edMessageText.addTextChangedListener(watcher);

        cbSMS.setOnClickListener(this::onClick);
        cbWA.setOnClickListener(this::onClick);
        cbEmail.setOnClickListener(this::onClick);

        // Starts the form unedited, so a back press with no changes exits without a prompt.
        isContentChanged = false;

    }

    /**
     * Shared by the three type buttons; it only recomputes subject visibility, so leaving email
     * hides the subject but keeps its text, which saveData still writes.
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {

                case R.id.cbEmail:
                case R.id.cbSMS:
                case R.id.cbWA:
                    edtMessageSubject.setVisibility(cbEmail.isChecked() ? View.VISIBLE : View.GONE);
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ja_category_edit, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isContentChanged)
            confirmCancel();
        else
            super.onBackPressed();
    }

    public void confirmCancel(){
        if (isContentChanged) {
            // Yes runs saveData, which finishes only if validation passes, otherwise its toast
            // shows and the form stays open; No finishes with RESULT_CANCELED without writing.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.action_confirm)
                    .setMessage(R.string.msg_save_changes)
                    .setPositiveButton(R.string.action_yes_need, (dialog, which) -> {
                        saveData();
                        dialog.cancel();
                    })
                    .setNegativeButton(R.string.action_no_need, (dialog, which) -> {
                        setResult(RESULT_CANCELED);
                        finish();
                        dialog.cancel();
                    })
                    .setCancelable(true)
                    .show();
        }else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
            // Home, cancel and close all go through onBackPressed so unsaved edits get the same
            // prompt.
            case R.id.action_cancel:
            case R.id.action_close:
                onBackPressed();
                break;
            case R.id.action_save:
                saveData();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveData() {
        try {

            // Name and message text must be non-blank after trimming; the first failing check
            // toasts and returns without writing.
            if (edName.getText().toString().trim().equals("")){
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_enter_name));
                return;
            }

            if (edMessageText.getText().toString().trim().equals("")){
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_empty_message));
                return;
            }

            ContentValues cv = new ContentValues();

            cv.put("SID", 0);

            cv.put("NAME", edName.getText().toString());
            cv.put("MESSAGE_SUBJECT", edMessageSubject.getText().toString());
            cv.put("MESSAGE_TEXT", edMessageText.getText().toString());
            // Festival and greeting come from the view tags; if a tag was never set, toString
            // throws and the catch below ends the save with the form still open.
            cv.put("FESTIVAL", edFestival.getTag().toString());
            cv.put("GREETING", edGreeting.getTag().toString());

            // Checked in the order cbWA, cbEmail, cbSMS, so the first checked one decides; with
            // none checked TEMPLATE_TYP is left out of the values.
            if (cbWA.isChecked()){
                cv.put("TEMPLATE_TYP", "W");
            }else if (cbEmail.isChecked()){
                cv.put("TEMPLATE_TYP", "M");
            }else if (cbSMS.isChecked()){
                cv.put("TEMPLATE_TYP", "S");
            }

            cv.put("VERSION_NO", 0);


            // An existing row is updated in place by ID, with SID and VERSION_NO both set to 0.
            if (RECORD_ID>0) {
                Db.update("event_templates", cv, "ID=" + RECORD_ID, null);
            }else {
                // new local record: SID is set to the negated insert row id, matched against id
                int negatedId = (int) (Db.insert("event_templates", "ID", cv) * -1);
                Db.execSQL("UPDATE event_templates SET SID='" + negatedId + "' WHERE id='" + (negatedId) + "' ");
            }

            // Cleared before finishing so the back handling cannot prompt again.
            isContentChanged = false;
            setResult(RESULT_OK);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
