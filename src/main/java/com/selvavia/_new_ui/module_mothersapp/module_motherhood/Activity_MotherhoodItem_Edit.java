/*
 * Screen for creating a new maternity record or editing the description of an existing one, chosen
 * by the ID intent extra. The Motherhood helper loads the record when ID is positive; otherwise
 * the screen stays in new mode. Saving either updates the description or starts a new maternity
 * from the chosen date and description. A contentChanged flag, raised by text edits or by picking
 * a different date, makes back, home and cancel ask whether to save before leaving, and every
 * successful save clears the flag and closes through onBackPressed.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.Motherhood;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_MotherhoodItem_Edit extends ActivityEx {
    /**
     * Row being edited; 0 means a new maternity, and it is also reset to 0 when loading fails.
     */
    private int ID;
    private boolean contentChanged;
    private Motherhood motherhood;
    EditText edLMD, edDescription;
    /**
     * Any change to the description marks the screen dirty; only edDescription is watched, while
     * date changes are tracked in the picker callback.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            contentChanged = true;
        }
    };

    public Activity_MotherhoodItem_Edit() {
        ID = 0;
        contentChanged = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_activity_maternity_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra defaults to 0, which selects new mode.
        ID = getIntent().getIntExtra("ID", 0);

        motherhood = new Motherhood(context, Db);

        edLMD = findViewById(R.id.edLMD);
        edDescription = findViewById(R.id.edDescription);

        // If open fails for a positive ID, the else branch resets ID to 0, so the screen and a
        // later save behave as a new entry.
        if (ID > 0 && motherhood.open(ID)) {
            // No trailing icon here, since onClick locks the date of an existing record.
            edLMD.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edLMD.setText(DateUtils.getLocalDate(motherhood.projects.record.START_DATE));
            edDescription.setText(motherhood.projects.record.DESCRIPTION);
        } else {
            ID = 0;
            edLMD.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
            // A new entry starts with the current date in local display format.
            edLMD.setText(DateUtils.getLocalDate());
            edDescription.setText("");
        }
        // Attached after the initial setText calls, so filling the fields does not count as a user
        // change.
        edDescription.addTextChangedListener(mTextWatcher);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mm_menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home and cancel both go through onBackPressed so unsaved changes trigger the confirm
        // dialog; save reaches onBackPressed only after it succeeds.
        if (id == android.R.id.home || id == R.id.action_cancel) onBackPressed();
        else if (id == R.id.action_save) saveMaternity();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (contentChanged) confirmClose();
        else {
            hideFocus(edDescription);
            // Callers receive RES_REFRESH on every close, whether or not anything was saved.
            setResult(RES_REFRESH);
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Yes saves, and a successful save closes the screen; No clears the flag and calls
     * onBackPressed again, which then closes without saving; the neutral button keeps the user
     * editing.
     */
    private void confirmClose() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_confirm)
                    .setMessage(Lang.getString(context, R.string.label_confirm_save_changes))
                    .setPositiveButton(R.string.action_yes_need, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            saveMaternity();
                        }

                    })
                    .setNegativeButton(R.string.action_no_need, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            contentChanged = false;
                            onBackPressed();
                        }

                    })
                    .setNeutralButton(R.string.action_cancel, null).show();
        } catch (Exception e) {
            Log.e("confirmClose", e.toString());
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edLMD:
                // the date of an existing maternity cannot be changed
                if (ID > 0 ) return;
                DateUtils.pickDate(null, edLMD.getText().toString(), context, new DateUtils.AfterPick() {
                    @Override
                    public void picked(String oldDate, String date) {
                        // Once set, the flag stays true even if a later pick returns to the
                        // original date, because each pick compares only its own old and new
                        // values.
                        contentChanged = contentChanged || !oldDate.equals(date);
                        edLMD.setText(date);
                    }
                });
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void saveMaternity() {
        try {
            // For an existing record only the description is written back; the date field is not
            // read.
            if (ID > 0) {
                motherhood.projects.record.DESCRIPTION = edDescription.getText().toString().trim();
                if (motherhood.save()) {
                    contentChanged = false;
                    onBackPressed();
                }
            } else {
                // The field shows a local-format date, so it is converted back before
                // startMaternity receives it.
                String lmd = DateUtils.localToDate(edLMD.getText().toString());
                // If startMaternity or save returns false, the flag stays set and the screen stays
                // open.
                if (motherhood.startMaternity(lmd, edDescription.getText().toString().trim())) {
                    contentChanged = false;
                    onBackPressed();
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and shown as a toast, leaving the screen open.
            Log.e("saveMaternity", e.toString());
            MsgHelper.ToastIt(e.toString());
        }
    }
}
