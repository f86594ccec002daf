/*
 * Form that edits a help-guidance record in one of two modes, chosen by the MORE_DATA_ENTRY extra.
 * In regular mode it loads the record by its ID extra, requires a module, saves through
 * DatabaseHandler_Helps and returns RES_REFRESH. In nested mode it edits the Bundle passed as
 * MORE_DATA, hides the order and minimum-record fields and makes the module optional. It then
 * returns the edited bundle with RESULT_OK instead of saving. The More Text button opens this same
 * activity in nested mode with request code 2, and onActivityResult puts the returned bundle under
 * MORE_DATA in the current record's data.
 */
package main.java.com.selvavia._new_ui._help_guidance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_GuidanceEntry extends ActivityEx {

    EditText edTitle, edDescription, edModuleID, edModule, edOrder, edMinRecords;
    Table_Guidances mGuidance;
    DatabaseHandler_Helps handler_helps;
    Button btnMoreText;
    TextView tvMoreDataEntry;
    /**
     * Read from the intent in onCreate, and it decides both the validation and the save path in
     * saveItem.
     */
    boolean MORE_DATA_ENTRY = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_guidance_entry);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        edTitle = findViewById(R.id.edTitle);
        edDescription = findViewById(R.id.edDescription);
        edModuleID = findViewById(R.id.edModuleID);
        edModule = findViewById(R.id.edModule);
        edOrder = findViewById(R.id.edOrder);
        edMinRecords = findViewById(R.id.edMinRecords);
        btnMoreText = findViewById(R.id.btnMoreText);
        tvMoreDataEntry = findViewById(R.id.tvMoreDataEntry);

        // Create Database & Class Objects
        handler_helps = new DatabaseHandler_Helps(context);
        mGuidance = new Table_Guidances();

        MORE_DATA_ENTRY = getIntent().getBooleanExtra("MORE_DATA_ENTRY", false);

        // A missing or zero ID leaves mGuidance as a new empty record.
        int ID = getIntent().getIntExtra("ID", 0);
        // If record exists, then retrieve the record
        if (ID > 0)
            mGuidance.open(handler_helps, ID);

        // If in MORE_DATA Entry Mode
        if (MORE_DATA_ENTRY) {
            edOrder.setVisibility(View.GONE);
            edMinRecords.setVisibility(View.GONE);

            // setData runs after any open, so in nested mode the passed bundle sets the fields
            // shown below.
            mGuidance.setData(getIntent().getBundleExtra("MORE_DATA"));
        }

        tvMoreDataEntry.setVisibility(MORE_DATA_ENTRY ? View.VISIBLE : View.GONE);

        GuideModuleIDs guideModules = GuideModuleIDs.init();
        GuideModuleIDs.Module mModule = guideModules.getModule(mGuidance.getFieldGuideModuleId());

        // Show some presets to the user
        edTitle.setText(mGuidance.getFieldTitle());
        edDescription.setText(mGuidance.getFieldDescription());
        // The module id is kept in the tag as a string, and it is "0" when no module matches. The
        // picker later stores an int tag, and saveItem reads either one through toString.
        edModuleID.setTag("" + (mModule == null ? "0" : mModule.ID));
        edModuleID.setText((mModule == null ? "" : mModule.NAME));
        edModule.setText(mGuidance.getFieldGuideModule());
        edOrder.setText("" + mGuidance.getFieldShowOrder());
        edMinRecords.setText("" + mGuidance.getFieldMinRecords());

        // A green background shows that nested MORE_DATA text already exists.
        btnMoreText.setBackgroundResource(mGuidance.getData().containsKey("MORE_DATA") ? R.drawable.list_item_bg_green : R.drawable.list_item_bg_white);
        btnMoreText.setOnClickListener(view -> {
            Intent i = new Intent(context, Activity_GuidanceEntry.class);
            if (mGuidance.getData().containsKey("MORE_DATA"))
                i.putExtra("MORE_DATA", mGuidance.getData().getBundle("MORE_DATA"));
            else
                i.putExtra("MORE_DATA", (new Table_Guidances()).getData());
            i.putExtra("MORE_DATA_ENTRY", true);
            startActivityForResult(i, 2);
        });

        edModuleID.setOnClickListener(view -> {
            final GuideModuleIDs allModules = GuideModuleIDs.init();
            final int[] ids = allModules.getModuleIDs();
            final String[] names = allModules.getModuleNames();

            (new AlertDialog.Builder(context)).setItems(names, (DialogInterface dialog, int which) -> {
                // The chosen name fills both the module picker and the module name, and the name
                // can still be edited afterwards.
                edModuleID.setText(names[which]);
                edModuleID.setTag(ids[which]);
                edModule.setText(names[which]);
            }).show();
        });

    }


    @Override
    protected void onDestroy() {
        hideFocus(edTitle);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                break;

            case R.id.action_save:
                saveItem();
                break;
        }

        return false;
    }

    private void saveItem() {
        try {
            // A blank tag becomes "0" so the parseInt calls below do not fail on it.
            if (edModuleID.getTag() == null || edModuleID.getTag().toString().isEmpty())
                edModuleID.setTag("0");

            if (edTitle.getText().toString().trim().isEmpty()) {
                MsgHelper.ToastIt("Title is empty");
                edTitle.requestFocus();
                return;
            }
            if (edDescription.getText().toString().trim().isEmpty()) {
                MsgHelper.ToastIt("Description is empty");
                edDescription.requestFocus();
                return;
            }

            // When in Regular Entry, then Module is mandatory
            if (!MORE_DATA_ENTRY) {
                // In regular mode the module id must be above 0. callOnClick opens the module
                // picker so the user can choose one.
                if (Integer.parseInt(edModuleID.getTag().toString().trim()) <= 0) {
                    MsgHelper.ToastIt("Module is not Selected is empty");
                    edModuleID.callOnClick();
                    return;
                }

                if (edModule.getText().toString().trim().isEmpty()) {
                    MsgHelper.ToastIt("Module Name is empty");
                    edModule.requestFocus();
                    return;
                }
            }

            // Blank order and minimum records default to 0. Non-numeric text throws
            // NumberFormatException, which is logged and shown below, and the screen stays open.
            if (edOrder.getText().toString().trim().isEmpty())
                edOrder.setText("0");

            if (edMinRecords.getText().toString().trim().isEmpty())
                edMinRecords.setText("0");


            mGuidance.setFieldTitle(edTitle.getText().toString().trim());
            mGuidance.setFieldDescription(edDescription.getText().toString().trim());
            // In nested mode this can be 0, because the module check above is skipped.
            mGuidance.setFieldGuideModuleId(Integer.parseInt(edModuleID.getTag().toString().trim()));
            mGuidance.setFieldGuideModule(edModule.getText().toString().trim());
            mGuidance.setFieldShowOrder(Integer.parseInt(edOrder.getText().toString()));
            mGuidance.setFieldMinRecords(Integer.parseInt(edMinRecords.getText().toString()));
            mGuidance.setFieldLastAction("");

            if (MORE_DATA_ENTRY) {
                // The launching intent is reused to carry the edited bundle back as the result.
                getIntent().putExtra("MORE_DATA", mGuidance.getData());
                setResult(RESULT_OK, getIntent());
            } else {
                mGuidance.save(handler_helps);
                setResult(RES_REFRESH);
            }
            finish();
        } catch (Exception e) {
            Log.e("SaveItem", e.getMessage(), e);
            MsgHelper.ToastIt("Unable to save, please check the entered values");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the More Text launch. A cancelled nested screen leaves the stored
        // data and the button colour unchanged.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            mGuidance.getData().putBundle("MORE_DATA", data.getBundleExtra("MORE_DATA"));

            btnMoreText.setBackgroundResource(R.drawable.list_item_bg_green);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
