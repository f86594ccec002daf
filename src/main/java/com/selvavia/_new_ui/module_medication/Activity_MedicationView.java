/*
 * Shows one medication prescription record from the database as formatted text, a prescription
 * thumbnail, a call-doctor button and a list drawn by MedicineViewHelper. onCreate works out the
 * record ID from the intent, loads the share info for that ID and the stored P_PHONE setting, and
 * then calls prepareData. prepareData builds the whole screen and ends by calling initUnsentCheck.
 * The share info decides read-only mode: when its info is non-empty and received is true, the add
 * button and the edit menu item are hidden. prepareData runs again after every child activity
 * returns.
 */
package main.java.com.selvavia._new_ui.module_medication;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.Activity_ShowImage;
import main.java.com.selvavia._new_ui.alarm_manager.NetworkChangeReceiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.synced_sharing.Medication_Activity_ShareSync;

public class Activity_MedicationView extends ActivityEx {

    private TextView tvMedicineInfo;
    private ImageButton btnPrescription;
    private Button btnCallMember;
    private Button btnCallDoctor;
    private Button btnAddMedicine;

    private Table_MedicinePrescription mMedicinePrescription;
    private MedicineViewHelper mMedicineViewHelper;

    private DBHandler DB;
    /**
     * Record key read from the intent extra "ID"; 0 means the extra was absent, and prepareData
     * then finds no record and finishes.
     */
    private int ID = 0;
    /**
     * Read by prepareData and onPrepareOptionsMenu; a non-empty info together with received marks
     * a shared record received from elsewhere, shown read-only.
     */
    private Table_SharedMedications.ShareInfo mShareInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_medication_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            DB = new DBHandler(this);

            tvMedicineInfo = findViewById(R.id.tvMedicineInfo);
            btnCallMember = findViewById(R.id.btnCallMember);
            btnCallDoctor = findViewById(R.id.btnCallDoctor);
            btnPrescription = findViewById(R.id.btnPrescription);
            btnAddMedicine = findViewById(R.id.btnAddMedicine);

            // Only the first global id is looked up; on a match its MID is written back as the
            // "ID" extra so the read below picks it up, otherwise any existing "ID" extra stands.
            if (getIntent().hasExtra("global_ids")) {
                int []gids = getIntent().getIntArrayExtra("global_ids");
                if (gids.length > 0) {    
                    Table_SharedMedications sharedMedication = new Table_SharedMedications(context, Db);
                    if (sharedMedication.getByGID(gids[0])) {
                        getIntent().putExtra("ID", sharedMedication.MID);
                    }
                }
            }

            ID = getIntent().getIntExtra("ID", 0);
            // Share info is keyed by the resolved record ID and the stored P_PHONE setting.
            mShareInfo = Table_SharedMedications.getShareInfo(Db, ID, Settings.getString(context, Db, "P_PHONE"));
            prepareData();

            btnPrescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // prepareData sets the tag to "" when the record has no prescription image, so
                    // the tap does nothing.
                    if (btnPrescription.getTag().toString().isEmpty()) return;
                    String attachID = DirHelper.DIR_IMAGES + DirHelper.DIR_SEPARATOR + mMedicinePrescription.getField("prescription");

                    Intent intent = new Intent(context, Activity_ShowImage.class);
                    intent.putExtra("attach_data", attachID);
                    intent.putExtra("attach_readonly", true);
                    // Request code 700; onActivityResult treats it the same as any other return
                    // and reloads.
                    startActivityForResult(intent, 700);
                }
            });

            btnCallDoctor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String dr_number = mMedicinePrescription.getField("dr_number");
                    if (!TextUtils.isEmpty(dr_number)) {
                        // Calls only when a doctor number exists; prepareData also hides this
                        // button when the number is empty.
                        CommunicationUtils.promptCallSMS(context, 0, mMedicinePrescription.getField("dr_name"), dr_number, false, true, null, false, null);
                    }
                }
            });

            btnAddMedicine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delegates to the helper with -1 as the item argument; the button is visible
                    // only when the record is not read-only.
                    mMedicineViewHelper.openItem(-1, true, false);
                }
            });

        } catch (Exception e) {
            // A failure here is only logged; the activity stays open with whatever was set up
            // before the exception.
            Log.e("onCreate", e.toString());
        }
    }

    private void prepareData() {
        try {
            if(ID>0) {
                // Only a positive ID is loaded, so an ID of 0 or below leaves the record null and
                // the null check below finishes the activity.
                mMedicinePrescription = Table_MedicinePrescription.get(DB, ID);
            }
            // The helper is rebuilt on every call, before the null check; its fifth argument is
            // true for a received shared record, the same condition that hides the add button and
            // the edit item.
            mMedicineViewHelper = new MedicineViewHelper(this, DB, false, !TextUtils.isEmpty(mShareInfo.info) && mShareInfo.received, ID);
            if(mMedicinePrescription == null){
                finish();
                return;
            }

            // HTML is built piece by piece, adding each part only when its field is non-empty, in
            // this order: medicine_for (big and bold), symptoms, doctor line, description.
            String info = "";

            String medicine_for = mMedicinePrescription.getField("medicine_for");
            if (!TextUtils.isEmpty(medicine_for)) {
                info += "<big><strong>" + medicine_for + "</strong></big><br/>";
            }
            String doctorLine = "";
            String drname = mMedicinePrescription.getField("dr_name");
            String drnum = mMedicinePrescription.getField("dr_number");
            // The doctor line joins name and number. Name "X" with number "123" gives "X - 123";
            // no name with number "123" gives "Dr. 123"; name only gives "X"; both empty gives "",
            // and then no line is added.
            String drnum_prefix = "";
            if (TextUtils.isEmpty(drname)) {
                drname = "";
            }
            if (TextUtils.isEmpty(drnum)) {
                drnum = "";
            }
            else {
                if(TextUtils.isEmpty(drname))
                    drnum_prefix = "Dr. ";
                else
                    drnum_prefix = " - ";
            }
            doctorLine = drname + drnum_prefix + drnum;
            String symptoms = mMedicinePrescription.getField("medicine_symptom");
            if(!TextUtils.isEmpty(symptoms)) {
                // If medicine_for was empty, info begins with "<br/>", so the text starts with a
                // blank line.
                info += "<br/>" + Lang.getString(context, R.string.label_symptoms) + ": " + symptoms;
            }

            if(!TextUtils.isEmpty(doctorLine)) {
                info += "<br/>" + doctorLine;
            }

            String description = mMedicinePrescription.getField("description");
            if(!TextUtils.isEmpty(description)) {
                info += "<br/>" + description;
            }

            // Field values are put into the markup unescaped, so any HTML tags they hold are
            // rendered.
            tvMedicineInfo.setText(Html.fromHtml(info));

            // The tag "i" means an image exists; the click handler in onCreate reads it to decide
            // whether to open the viewer.
            btnPrescription.setTag(TextUtils.isEmpty(mMedicinePrescription.getField("prescription")) ? "" : "i");
            if (TextUtils.isEmpty(mMedicinePrescription.getField("prescription"))) {
                btnPrescription.setImageResource(R.drawable.__quick_scribble_blue_144dp);
            } else {
                btnPrescription.setImageBitmap(Activity_Browse.getThumbnailBitmap(context, DirHelper.DIR_IMAGES + DirHelper.DIR_SEPARATOR + mMedicinePrescription.getField("prescription")));
            }

            // drnum was set to "" above when empty, so the button shows only for a real number.
            btnCallDoctor.setVisibility(TextUtils.isEmpty(drnum) ? View.GONE : View.VISIBLE);
            // This is the negation of the read-only condition, so the add button shows unless the
            // record is a received share.
            btnAddMedicine.setVisibility((TextUtils.isEmpty(mShareInfo.info) || !mShareInfo.received) ? View.VISIBLE : View.GONE);
            // The list is redrawn only after the helper for this pass has been created.
            mMedicineViewHelper.refresh();
            initUnsentCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUnsentCheck() {
        try {
            // Validation runs on every prepareData call, before the unsent rows are queried.
            Medication_Activity_ShareSync.validateSyncMedications(ID, context);
            final LinearLayout llUnsentList = findViewById(R.id.llUnsentList);
            Button btnSendToServer = findViewById(R.id.btnSendToServer);
            Button btnSendToServerCancel = findViewById(R.id.btnSendToServerCancel);
            // The panel starts hidden and is shown only when unsent rows exist for this
            // medication.
            llUnsentList.setVisibility(View.GONE);

            if (ID > 0) {
                final Table_SharedMedications dbs = new Table_SharedMedications(context, Db);
                // Rows for this medication whose SENT is 'D'; the condition is built by joining
                // the int ID into the query text.
                final ArrayList<Table_SharedMedications> all = dbs.getAll(" AND MEDICATION_ID='" + ID + "'  AND SENT='D' ");
                if (all != null && all.size() > 0) {
                    llUnsentList.setVisibility(View.VISIBLE);
                    btnSendToServer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                llUnsentList.setVisibility(View.GONE);
                                for (Table_SharedMedications t : all) {
                                    // Each row is marked "P" with the current time and saved
                                    // before processing starts, so the rows are already stored
                                    // when NetworkChangeReceiver.process runs.
                                    t.ISSENT = "P";
                                    t.LAST_SENT = DateUtils.getDateTimeStr();
                                    t.set();
                                }
                                // The static flag is cleared before process is called.
                                NetworkChangeReceiver.PROCESSING_IN_MS_BG = false;
                                NetworkChangeReceiver.process(context);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }
                    });
                    btnSendToServerCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel only hides the panel; the rows stay 'D', so the panel comes
                            // back on the next prepareData.
                            llUnsentList.setVisibility(View.GONE);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mm_menu_edit_close, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Received shared records lose the edit item; an exception here, for example from
            // missing share info, is printed and the full menu stays.
            if (!TextUtils.isEmpty(mShareInfo.info) && mShareInfo.received) {
                menu.removeItem(R.id.action_edit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow and the cancel item both act as back.
        if (id == android.R.id.home || id == R.id.action_cancel) {
            onBackPressed();
        } else if (id == R.id.action_edit) {
            final Intent intent = new Intent(context, Activity_MedicationEntry.class);
            intent.putExtra("ID", ID);
            // Request code 1 opens the editor for the same ID; its return reloads the screen
            // through onActivityResult.
            startActivityForResult(intent, 1);
        }

        // Returns false for every item, including those handled above.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Focus is cleared through hideFocus before the base class tears down the activity.
        hideFocus(getCurrentFocus());
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from a child activity, whether the image viewer (700) or the editor (1),
        // sets result RES_REFRESH whatever the child's result code was, and then redraws everything from
        // the database.
        setResult(RES_REFRESH);
        prepareData();
    }
}
