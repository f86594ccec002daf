/*
 * Uploads local medication prescriptions as JSON files and reports each server result through an
 * AfterUpdate listener. processAllPending loads the pending shared rows and handles them one at a
 * time. processOneBy copies the head row's MID and ID into fields, generateJSONFor writes the
 * whole prescription to a cache file, and upload posts it on an AsyncTask. The listener installed
 * by processAllPending stores the returned global id, drops the head row and starts the next, so
 * uploads never overlap. MID, SHARE_ID, mJSONFile and mError are shared between these steps, so
 * one instance handles one upload at a time.
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.alarm_manager.NetworkChangeReceiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_MedicineList;
import main.java.com.selvavia._new_ui.database.Table_MedicinePattern;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.database.Table_MedicinesHistory;
import main.java.com.selvavia._new_ui.database.Table_SharedMedicationContacts;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class Medication_Share {
    private static final String TAG = Medication_Share.class.getSimpleName();
    /**
     * Receives the result of each upload; processAllPending replaces any listener set earlier with
     * its own.
     */
    private AfterUpdate mAfterUpdate;

    public interface AfterUpdate {
        /**
         * Gets the server's global_id, or 0 when there was none, for example the "removed"
         * response or an empty queue.
         */
        void onSuccess(int GLOBAL_ID);

        void onError(String reason);
    }

    /**
     * An empty value after a run means success; ShareAsync clears it before each run and fills it
     * on any failure.
     */
    private String mError = "";
    private int MID = 0;
    /**
     * MID is the prescription id and SHARE_ID the shared-medications row id; generateJSONFor and
     * the "removed" branch read both.
     */
    private int SHARE_ID = 0;

    /**
     * Written by generateJSONFor and read by the background task, so generateJSONFor must succeed
     * before upload is called.
     */
    private File mJSONFile;
    private ProgressDialog mDialog;
    /**
     * A queue whose head, index 0, is always the item currently being uploaded.
     */
    private ArrayList<Table_SharedMedications> pendingMedications;

    public Medication_Share() {

    }

    /**
     * For a single item: set a listener, call generateJSONFor, then upload only if it returned
     * true.
     */
    public Medication_Share(int MID, int SHARE_ID) {
        this.MID = MID;
        this.SHARE_ID = SHARE_ID;
    }

    /**
     * With no pending rows it closes the dialog and calls onSuccess(0) at once; otherwise it
     * installs the queue-driving listener and starts the first item.
     */
    public void processAllPending(final Context context, final SQLiteDatabase Db, final boolean
            isProgress, final AfterUpdate onFinish) {
        try {
            if (isProgress) {
                mDialog = new ProgressDialog(context);
                mDialog.setTitle("Sending Medication List...");
                mDialog.setIndeterminate(true);
                mDialog.show();
            }

            final Table_SharedMedications mSharedMedications = new Table_SharedMedications(context, Db);
            pendingMedications = mSharedMedications.getAll(true);
            if (pendingMedications == null || pendingMedications.size() == 0) {
                if (isProgress && mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                if (onFinish != null) onFinish.onSuccess(0);
                return;
            }

            setListener(new AfterUpdate() {
                @Override
                public void onSuccess(int global_id) {
                    // SHARE_ID still names the item just uploaded; the row is rewritten with
                    // ISSENT "S" and the new id only when it loads and is either "P" or has no
                    // global id yet.
                    if (mSharedMedications.get(SHARE_ID) && (TextUtils.equals(mSharedMedications.ISSENT, "P") ||
                            mSharedMedications.GLOBAL_ID == 0)) {
                        mSharedMedications.ISSENT = "S";
                        mSharedMedications.GLOBAL_ID = global_id;
                        mSharedMedications.set();
                    }

                    // A size above one means items remain after the head. Example: three rows;
                    // after the first success 3 becomes 2, after the second 2 becomes 1, and the
                    // third success calls onFinish with that item's id.
                    if (pendingMedications != null && pendingMedications.size() > 1) {
                        pendingMedications.remove(0);
                        processOneBy(context, Db);
                    } else {
                        if (isProgress && mDialog != null && mDialog.isShowing())
                            mDialog.dismiss();
                        if (onFinish != null) onFinish.onSuccess(global_id);
                    }
                }

                @Override
                public void onError(String reason) {
                    // An error ends the queue: the remaining rows are not attempted, and the
                    // message is shown only when a progress dialog was visible.
                    if (isProgress && mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        MsgHelper.showMessage(context, reason);
                    }
                    if (onFinish != null) onFinish.onError(reason);
                }
            });

            processOneBy(context, Db);

        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions raised before the first upload starts are reported to the caller as an
            // error.
            if (onFinish != null) onFinish.onError(e.getMessage());
        }
    }

    private void processOneBy(Context context, SQLiteDatabase Db) {
        try {
            // Copies the head row into MID and SHARE_ID because generateJSONFor and the upload
            // read these fields, not parameters.
            MID = pendingMedications.get(0).MID;
            SHARE_ID = pendingMedications.get(0).ID;

            // Sets mJSONFile, which upload reads; a false result stops this item with an error.
            if (!generateJSONFor(context, Db)) {
                if (mAfterUpdate != null) mAfterUpdate.onError("Error: Could not prepare medication data");
                return;
            }
            upload();
        } catch (Exception e) {
            e.printStackTrace();
            if (mAfterUpdate != null) mAfterUpdate.onError(e.getMessage());
        }
    }

    /**
     * Returns true only when a prescription exists for MID and its JSON file was written; a
     * missing prescription or any exception gives false and leaves mJSONFile unchanged.
     */
    public boolean generateJSONFor(Context context, SQLiteDatabase Db) {
        try {
            Table_SharedMedications mSharedMedications = new Table_SharedMedications(context, Db);
            Table_SharedMedicationContacts mSharedMedicationContacts = new Table_SharedMedicationContacts(context, Db);
            Table_MedicinePrescription mPrescription = Table_MedicinePrescription.get(Db, MID);
            JSONObject json = new JSONObject();
            if (mPrescription != null) {
                mSharedMedications.get(SHARE_ID);

                // The sender fields come from the row's LAST_SENT values, so a forwarded item
                // reports its latest sender; booleans are encoded as "T" or "F".
                json.put("sent_by", PhoneNumberCleaner.format(mSharedMedications.LAST_SENT_BY));
                json.put("sent_by_name", mSharedMedications.LAST_SENT_BY_NAME);
                json.put("sent_on", mSharedMedications.LAST_SENT);
                json.put("send_only", mSharedMedications.SEND_ONLY ? "T" : "F");
                json.put("data_version", mSharedMedications.DATA_VERSION);
                json.put("global_id", mSharedMedications.GLOBAL_ID);
                json.put("id", MID);
                json.put("medicine_symptom", mPrescription.getField("medicine_symptom"));
                json.put("medicine_for", mPrescription.getField("medicine_for"));
                // These two keys are always sent as 0 and an empty string whatever the
                // prescription holds.
                json.put("medicine_for_id", 0);
                json.put("dr_name", mPrescription.getField("dr_name"));
                json.put("dr_number", mPrescription.getField("dr_number"));
                json.put("prescription", "");
                json.put("description", mPrescription.getField("description"));
                json.put("medication_completed", mPrescription.getField("medication_completed"));


                // Each pattern object nests its own schedules, medicines and history arrays, all
                // looked up by the pattern id, and every nested object repeats MID.
                JSONArray jaPatterns = new JSONArray();
                int PATTERN_ID;
                final ArrayList<Table_MedicinePattern> alPattern = Table_MedicinePattern.getList(Db, MID);
                if (alPattern != null) {
                    for (Table_MedicinePattern mPattern : alPattern) {
                        PATTERN_ID = mPattern.getFieldInt("id");

                        JSONObject jPattern = new JSONObject();

                        jPattern.put("MID", MID);
                        jPattern.put("id", PATTERN_ID);
                        jPattern.put("cycle_type", mPattern.getField("cycle_type"));
                        jPattern.put("cycle_count", mPattern.getField("cycle_count"));
                        jPattern.put("cycle_interval", mPattern.getField("cycle_interval"));
                        jPattern.put("medicate_when", mPattern.getField("medicate_when"));
                        jPattern.put("start_time", mPattern.getField("start_time"));
                        jPattern.put("end_time", mPattern.getField("end_time"));
                        jPattern.put("schedule_type", mPattern.getField("schedule_type"));
                        jPattern.put("schedule_count", mPattern.getField("schedule_count"));
                        jPattern.put("schedule_interval", mPattern.getField("schedule_interval"));
                        jPattern.put("schedule_days", mPattern.getField("schedule_days"));
                        jPattern.put("start_from", mPattern.getField("start_from"));

                        JSONArray jaSchedules = new JSONArray();
                        JSONArray jaMedicines = new JSONArray();
                        JSONArray jaHistory = new JSONArray();

                        final ArrayList<Table_MedicineSchedules> alSchedules = Table_MedicineSchedules
                                .getList(Db, PATTERN_ID);
                        if (alSchedules != null) {
                            for (Table_MedicineSchedules mSchedule : alSchedules) {
                                JSONObject jSchedules = new JSONObject();

                                jSchedules.put("MID", MID);
                                jSchedules.put("id", mSchedule.getFieldInt("id"));
                                jSchedules.put("medicine_no", mSchedule.getField("medicine_no"));
                                jSchedules.put("medicine_on", mSchedule.getField("medicine_on"));

                                Reminder r = new Reminder(context, Db);
                                // reminder_data is added only when a reminder opens for this
                                // schedule id with mode "C"; otherwise the key is absent from that
                                // schedule.
                                if (r.open(mSchedule.getFieldInt("id"), "C")) {
                                    JSONObject jRem = new JSONObject();
                                    jRem.put("reminded", r.reminded ? "T" : "F");
                                    jRem.put("remindOn", r.remindOn);
                                    jRem.put("snooze_total", r.snooze_total);
                                    jSchedules.put("reminder_data", jRem);
                                }

                                jaSchedules.put(jSchedules);
                            }
                        }

                        final ArrayList<Table_MedicineList> alMedicines = Table_MedicineList.getMedicinesFor(Db, "pattern_id", PATTERN_ID);
                        if (alMedicines != null) {
                            for (Table_MedicineList mMedicine : alMedicines) {
                                JSONObject jMedicine = new JSONObject();

                                jMedicine.put("id", mMedicine.getFieldInt("id"));
                                jMedicine.put("MID", MID);
                                jMedicine.put("medicine_name", mMedicine.getField("medicine_name"));
                                jMedicine.put("medicine_dosage", mMedicine.getField("medicine_dosage"));
                                jMedicine.put("medicine_stock", mMedicine.getField("medicine_stock"));
                                jMedicine.put("medicine_stock_needed", mMedicine.getField("medicine_stock_needed"));
                                jMedicine.put("primary_medicine", mMedicine.getField("primary_medicine"));
                                jMedicine.put("medication_completed", mMedicine.getField("medication_completed"));

                                jaMedicines.put(jMedicine);
                            }
                        }

                        final ArrayList<Table_MedicinesHistory> alHistory = Table_MedicinesHistory
                                .getList(Db, PATTERN_ID, 0);
                        if (alHistory != null) {
                            for (Table_MedicinesHistory mHistory : alHistory) {
                                JSONObject jHistory = new JSONObject();

                                jHistory.put("id", mHistory.getFieldInt("id"));
                                jHistory.put("MID", MID);
                                jHistory.put("medicine_id", mHistory.getField("medicine_id"));
                                jHistory.put("schedule_id", mHistory.getField("schedule_id"));
                                jHistory.put("medicine_no", mHistory.getField("medicine_no"));
                                jHistory.put("medicine_dosage", mHistory.getField("medicine_dosage"));
                                jHistory.put("medicine_on", mHistory.getField("medicine_on"));
                                jHistory.put("medicine_status", mHistory.getField("medicine_status"));
                                jHistory.put("medicine_status_on", mHistory.getField("medicine_status_on"));

                                jaHistory.put(jHistory);
                            }
                        }

                        jPattern.put("schedules", jaSchedules);
                        jPattern.put("medicines", jaMedicines);
                        jPattern.put("history", jaHistory);
                        jaPatterns.put(jPattern);
                    }
                }
                json.put("patterns", jaPatterns);

                JSONArray jaContacts = new JSONArray();
                final ArrayList<Table_SharedMedicationContacts> alContacts = mSharedMedicationContacts
                        .getAll(SHARE_ID);
                if (alContacts != null) {
                    for (Table_SharedMedicationContacts mContact : alContacts) {
                        // Only contacts whose SELECTED is exactly "F" are left out; any other
                        // value, null included, is sent.
                        if (TextUtils.equals("F", mContact.SELECTED)) continue;
                        JSONObject jContact = new JSONObject();
                        jContact.put("name", mContact.DISPLAY_NAME);
                        jContact.put("number", mContact.NUMBER);
                        jContact.put("fcm_token", mContact.FCM_TOKEN);
                        jaContacts.put(jContact);
                    }
                }
                json.put("contact_items", jaContacts);

                String data = json.toString();
                // The name joins MID and the current milliseconds with no separator, for example
                // MID 7 at 123456 ms gives "medi7123456.json", so each call normally writes a new
                // file.
                mJSONFile = new File(context.getExternalCacheDir(), "medi" + MID +
                        System.currentTimeMillis() + ".json");

                // Clears a leftover file with the same name before writing.
                if (mJSONFile.exists()) mJSONFile.delete();
                Log.write(mJSONFile, data);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns this so the listener can be set in a call chain.
     */
    public Medication_Share setListener(AfterUpdate afterUpdate) {
        this.mAfterUpdate = afterUpdate;
        return this;
    }

    /**
     * Each upload gets its own single-thread executor; shutdown lets the submitted task finish and
     * then lets the thread end.
     */
    public void upload() {
        ShareAsync bg = new ShareAsync(this);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        bg.executeOnExecutor(executor);
        executor.shutdown();
    }

    private static class ShareAsync extends AsyncTask<Void, Void, Integer> {
        /**
         * The strong field keeps the Medication_Share object alive until it has answered: its callers hold no reference to it.
         */
        final WeakReference<Medication_Share> reference;
        final Medication_Share share;

        ShareAsync(Medication_Share instance) {
            reference = new WeakReference<>(instance);
            share = instance;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the error first makes onPostExecute judge this run alone, not an earlier
            // failure.
            reference.get().mError = "";
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            JSONObject json;
            try {
                MultipartEntity entity = new MultipartEntity();
                // The server receives a multipart form with action, subAction and the JSON file.
                entity.addPart("action", new StringBody("medication"));
                entity.addPart("subAction", new StringBody("uploadjson"));
                entity.addPart("json_file", new FileBody(reference.get().mJSONFile));

                String data = Http.submitMultiData(entity, "");
                json = Http.getJSON(data);
                // An unparsable response is reported with the raw response text appended.
                if (json == null) {
                    reference.get().mError = "Error: " + data;
                    return 0;
                }

                // A missing status counts as "error" and lands in the invalid-response branch.
                String status = json.has("status") ? json.getString("status") : "error";
                if (TextUtils.equals(status, "success")) {
                    json = json.getJSONObject("data");
                    // On success the id comes from data.global_id and mError stays empty.
                    return json.getInt("global_id");
                } else if (TextUtils.equals(status, "removed")) {
                    try {
                        // For "removed", the local shared row and its contacts are deleted by
                        // SHARE_ID, for example ID=5 and SHARE_ID=5. mError stays empty, so the
                        // caller sees success with 0, and delete failures are only printed.
                        ActivityEx.Db.delete("medicines_shared", " ID=" +
                                String.valueOf(reference.get().SHARE_ID), null);
                        ActivityEx.Db.delete("medicines_shared_contacts", " " +
                                "SHARE_ID=" + String.valueOf(reference.get().SHARE_ID), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    reference.get().mError = "Error: Invalid Response";
                }
            } catch (Exception e) {
                // An exception here is logged and recorded in mError.
                // onPostExecute reports success or error from that value alone.
                Log.d("MobileValidator.bg", e.toString());
                reference.get().mError = "Error: " + e.toString();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer globalId) {
            // A null result becomes 0; any non-empty mError goes to onError instead of onSuccess.
            super.onPostExecute(globalId);
            try {
                if (reference.get().mAfterUpdate != null) {
                    if (TextUtils.isEmpty(reference.get().mError))
                        reference.get().mAfterUpdate.onSuccess(globalId == null ? 0 : globalId);
                    else reference.get().mAfterUpdate.onError(reference.get().mError);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the listener callback throws, NetworkChangeReceiver.process is called with
                // the application context.
                NetworkChangeReceiver.process(ActivityEx.appContext);
            }
        }

    }
}
