/*
 * Loads one template milestone item into a shared edit form, lets the user change it, and writes
 * it back through templateItems. onCreate opens the record by ID or starts a blank one tied to
 * MID, then fills the fields. Coded values such as item type, parent item and time units sit in
 * each view's tag, while the view's text shows a readable name. Text watchers, check listeners and
 * the pickers in onClick set contentChanged, which makes leaving ask whether to save. The amount
 * and unit fields are read and written by the static helpers of Activity_Projects_Entry, which
 * this screen shares with the project event form.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.admin_modules;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestoneItemTypes;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestoneItems;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Edits one item of a template milestone ("MID"); "ID" 0 or absent adds one. An item has a type,
 * a name, the item it comes after and how long after, and its alert and reminder settings.
 * Saving closes with result 16.
 */
public class Activity_Milestones_Entry extends ActivityEx {
    /**
     * ID is the item being edited, 0 for a new one, and after a save the ID the save gave it; MID
     * is the milestone every item here belongs to.
     */
    private int ID, MID;
    /**
     * Set by any edit made after loading; while it is true, leaving goes through confirmClose
     * instead of closing.
     */
    private boolean contentChanged;
    /**
     * Holds the one record being edited from load to save; lookups of other items use their own
     * instances, so this record stays untouched.
     */
    private TemplateMilestoneItems templateItems;

    EditText edItemType, edEventName, edDescription, edParent, edAfter, edAfterType;
    EditText edAlertBefore, edAlertBeforeType, edIncompleteAfter, edIncompleteAfterType,
            edFailureAfter, edFailureAfterType, edDoctorAfter, edDoctorAfterType;
    CheckBox cbIncomplete, cbFailure, cbDoctor;

    /**
     * Attached only to the free-text and amount fields, because the picker fields set the flag in
     * their own callbacks.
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

    public Activity_Milestones_Entry() {
        ID = 0;
        contentChanged = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_activity_schedule_item_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ID = getIntent().getIntExtra("ID", 0);
        MID = getIntent().getIntExtra("MID", 0);

        templateItems = new TemplateMilestoneItems(context, Db);

        edItemType = findViewById(R.id.edItemType);
        edEventName = findViewById(R.id.edEventName);
        edDescription = findViewById(R.id.edDescription);
        edParent = findViewById(R.id.edParent);
        edAfter = findViewById(R.id.edAfter);
        edAfterType = findViewById(R.id.edAfterType);
        edAlertBefore = findViewById(R.id.edAlertBefore);
        edAlertBeforeType = findViewById(R.id.edAlertBeforeType);
        cbIncomplete = findViewById(R.id.cbIncomplete);
        edIncompleteAfter = findViewById(R.id.edIncompleteAfter);
        edIncompleteAfterType = findViewById(R.id.edIncompleteAfterType);
        cbFailure = findViewById(R.id.cbFailure);
        edFailureAfter = findViewById(R.id.edFailureAfter);
        edFailureAfterType = findViewById(R.id.edFailureAfterType);
        cbDoctor = findViewById(R.id.cbDoctor);
        edDoctorAfter = findViewById(R.id.edDoctorAfter);
        edDoctorAfterType = findViewById(R.id.edDoctorAfterType);
        // The date row of the shared layout is not used here, since an item is placed by its
        // parent and an offset instead.
        findViewById(R.id.llDates).setVisibility(View.GONE);

        TemplateMilestoneItems.Record r = templateItems.record;
        // Falls back to a blank record when ID is 0 or the open fails, so an ID that cannot be
        // opened gives an empty form for MID.
        if (!(ID > 0 && templateItems.open(ID))) {
            r.clear();
            r.MID = MID;
        }
        // The type code goes in the tag for saveItem; a blank code shows empty text and skips the
        // description lookup.
        edItemType.setTag(r.ITEM_TYPE);
        edItemType.setText(TextUtils.isEmpty(r.ITEM_TYPE) ? "" : TemplateMilestoneItemTypes.getTypeDesc(r.ITEM_TYPE, context, Db));
        edEventName.setText(r.ITEM_NAME);
        edDescription.setText(r.DESCRIPTION);
        // The parent ID is kept as an Integer tag, with 0 meaning no parent; saveItem parses it
        // back from the tag, not from the shown name.
        edParent.setTag(r.PARENT_ID);
        edParent.setText(r.PARENT_ID > 0 ? getItemName(r.PARENT_ID) : Lang.getString(context, R.string.label_schedule_item_none));
        Activity_Projects_Entry.setAmount(context, edAfter, edAfterType, r.ITEM_AFTER, r.ITEM_AFTER_TYPE);
        Activity_Projects_Entry.setAmount(context, edAlertBefore, edAlertBeforeType, r.ALERT_BEFORE, r.ALERT_BEFORE_TYPE);
        cbIncomplete.setChecked("T".equals(r.INCOMPLETE_REMINDER));
        Activity_Projects_Entry.setAmount(context, edIncompleteAfter, edIncompleteAfterType, r.INCOMPLETE_AFTER, r.INCOMPLETE_AFTER_TYPE);
        cbFailure.setChecked("T".equals(r.FAILURE_REMINDER));
        Activity_Projects_Entry.setAmount(context, edFailureAfter, edFailureAfterType, r.FAILURE_AFTER, r.FAILURE_AFTER_TYPE);
        cbDoctor.setChecked("T".equals(r.DOCTOR_REMINDER));
        Activity_Projects_Entry.setAmount(context, edDoctorAfter, edDoctorAfterType, r.DOCTOR_REMINDER_AFTER, r.DOCTOR_REMINDER_AFTER_TYPE);

        // One listener serves all the pickers; onClick tells them apart by view id and treats
        // every other field as a unit field.
        View.OnClickListener onClick = this::onClick;
        for (EditText typeField : new EditText[]{edAfterType, edAlertBeforeType, edIncompleteAfterType, edFailureAfterType, edDoctorAfterType})
            typeField.setOnClickListener(onClick);
        edItemType.setOnClickListener(onClick);
        edParent.setOnClickListener(onClick);

        // Added after the fields are filled, so loading them does not mark the form as changed.
        for (EditText field : new EditText[]{edEventName, edDescription, edAfter, edAlertBefore, edIncompleteAfter, edFailureAfter, edDoctorAfter})
            field.addTextChangedListener(mTextWatcher);
        for (CheckBox check : new CheckBox[]{cbIncomplete, cbFailure, cbDoctor})
            check.setOnCheckedChangeListener((buttonView, isChecked) -> contentChanged = true);
    }

    /**
     * Uses a fresh instance because opening through templateItems would replace the record being
     * edited; an item that cannot be opened shows an empty name.
     */
    private String getItemName(int itemID) {
        TemplateMilestoneItems item = new TemplateMilestoneItems(context, Db);
        return item.open(itemID) ? item.record.ITEM_NAME : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mm_menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home and cancel share the back path and its prompt; super's result is returned for every
        // item.
        if (id == android.R.id.home || id == R.id.action_cancel) onBackPressed();
        else if (id == R.id.action_save) saveItem();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With no changes, the form closes with the intent it was started with, which after a save
        // carries the ID extra.
        if (contentChanged) confirmClose();
        else {
            hideFocus(edEventName);
            setResult(RES_REFRESH, getIntent());
            finish();
        }
    }

    /**
     * Yes saves, and it closes only if the save succeeds; No clears the flag and re-enters
     * onBackPressed, which then closes without saving; Cancel keeps the form open.
     */
    private void confirmClose() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_confirm)
                    .setMessage(Lang.getString(context, R.string.label_confirm_save_changes))
                    .setPositiveButton(R.string.action_yes_need, (dialog, whichButton) -> saveItem())
                    .setNegativeButton(R.string.action_no_need, (dialog, whichButton) -> {
                        contentChanged = false;
                        onBackPressed();
                    })
                    .setNeutralButton(R.string.action_cancel, null).show();
        } catch (Exception e) {
            Log.e("confirmClose", e.toString());
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edItemType:
                // The picked type's description is shown, and its PCODE is kept in the tag for
                // saving.
                TemplateMilestoneItemTypes.showTypesList(context, record -> {
                    edItemType.setText(record.DESCRIPTION);
                    edItemType.setTag(record.PCODE);
                    contentChanged = true;
                });
                break;
            case R.id.edParent:
                showParentList();
                break;
            default:
                // Reached only by the five unit fields, since they are the only other views given
                // this listener.
                Activity_Projects_Entry.showUnitList(context, (EditText) v, () -> contentChanged = true);
                break;
        }
    }

    /**
     * The other items of the same milestone; "none" puts this one first.
     */
    private void showParentList() {
        // Reads the milestone's items into a separate instance, leaving templateItems.record as it
        // is.
        final TemplateMilestoneItems items = new TemplateMilestoneItems(context, Db);
        items.openEvents(MID);
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Integer> ids = new ArrayList<>();
        // Index 0 is the none choice with ID 0, so names and ids stay aligned by position.
        names.add(Lang.getString(context, R.string.label_schedule_item_none));
        ids.add(0);
        for (TemplateMilestoneItems.Record r : items.recordsList) {
            // Leaving the item itself out keeps it from being chosen as its own parent.
            if (r.ID == ID) continue;
            names.add(r.ITEM_NAME);
            ids.add(r.ID);
        }
        new AlertDialog.Builder(context)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    // The tapped position indexes both lists. With items 5 and 7 while editing 7,
                    // names are none and item 5's name and ids are 0 and 5, so tapping the second
                    // entry stores tag 5.
                    edParent.setTag(ids.get(which));
                    edParent.setText(names.get(which));
                    contentChanged = true;
                })
                .setNeutralButton(R.string.action_cancel, null).show();
    }

    /**
     * The form closes only when the save succeeds; a missing name keeps it open.
     */
    private void saveItem() {
        try {
            // Trimmed before the check, so a name made only of spaces counts as missing.
            String name = edEventName.getText().toString().trim();
            if (name.isEmpty()) {
                edEventName.setError(Lang.getString(context, R.string.msg_name_required));
                MsgHelper.ToastIt(R.string.msg_name_required);
                return;
            }
            TemplateMilestoneItems.Record r = templateItems.record;
            r.MID = MID;
            // The tag holds an Integer set on load or by the parent list; toString and parseInt
            // turn it back into the ID.
            r.PARENT_ID = Integer.parseInt(edParent.getTag().toString());
            // A null type tag is saved as an empty string.
            r.ITEM_TYPE = edItemType.getTag() == null ? "" : edItemType.getTag().toString();
            r.ITEM_NAME = name;
            r.DESCRIPTION = edDescription.getText().toString().trim();
            r.ITEM_AFTER = Activity_Projects_Entry.getAmount(edAfter);
            // Each unit tag was set by setAmount on load or by the unit list, so it reads as a
            // code such as D.
            r.ITEM_AFTER_TYPE = edAfterType.getTag().toString();
            r.ALERT_BEFORE = Activity_Projects_Entry.getAmount(edAlertBefore);
            r.ALERT_BEFORE_TYPE = edAlertBeforeType.getTag().toString();
            r.INCOMPLETE_REMINDER = cbIncomplete.isChecked() ? "T" : "F";
            r.INCOMPLETE_AFTER = Activity_Projects_Entry.getAmount(edIncompleteAfter);
            r.INCOMPLETE_AFTER_TYPE = edIncompleteAfterType.getTag().toString();
            r.FAILURE_REMINDER = cbFailure.isChecked() ? "T" : "F";
            r.FAILURE_AFTER = Activity_Projects_Entry.getAmount(edFailureAfter);
            r.FAILURE_AFTER_TYPE = edFailureAfterType.getTag().toString();
            r.DOCTOR_REMINDER = cbDoctor.isChecked() ? "T" : "F";
            r.DOCTOR_REMINDER_AFTER = Activity_Projects_Entry.getAmount(edDoctorAfter);
            r.DOCTOR_REMINDER_AFTER_TYPE = edDoctorAfterType.getTag().toString();
            // A save that reports success but leaves ID at 0 or below keeps the form open.
            // Otherwise the ID goes into the intent so the caller gets it with the result, and the
            // cleared flag lets onBackPressed close at once.
            if (templateItems.save(r) && r.ID > 0) {
                ID = r.ID;
                getIntent().putExtra("ID", ID);
                contentChanged = false;
                onBackPressed();
            }
        } catch (Exception e) {
            // Any exception while reading the fields or saving is logged and shown as a toast, and
            // the form stays open.
            Log.e("saveItem", e.toString());
            MsgHelper.ToastIt(e.toString());
        }
    }
}
