/*
 * Shows one editable call entry row for the setup wizard, in repeated-calls mode (MODE 1) or
 * one-time reminder mode (any other value). Saving, contact picking and row removal are handed to
 * a shared Calls_OnItemClick. onAttach binds the host activity and database, onCreateView inflates
 * the layout, and init wires the buttons and adds the first row. Save and stay saves the row and
 * then replaces it with a fresh one. Save and continue saves and moves to the next wizard message,
 * or moves on without saving if the name is blank, while back returns to the previous message
 * screen.
 */
package main.java.com.selvavia._new_ui.initial_wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Fragment_Calls_Entry extends FragmentEx {

    private boolean attached = false;

    public Interface_Fragment mainFragment;
    public View view;
    public Context context;
    public SQLiteDatabase Db;
    /**
     * Set once any save completes and reset in init; it tells saveAndContinue whether a continue
     * follows earlier saves on this screen.
     */
    private boolean someRecordsSaved = false;
    /**
     * 1 selects repeated-calls defaults and navigation, and every other value is treated as
     * one-time reminders.
     */
    public int MODE;
    public LinearLayout llCallsList;
    /**
     * Shared by every row listener and by onActivityResult, which stores the picked contact on it.
     */
    private Calls_OnItemClick callsOnItemClick;

    @Override
    public void onAttach(Activity ctx) {
        super.onAttach(ctx);
        attached = true;
        context = ctx;
        // The cast below needs the host to implement Interface_Fragment, so a wrong host fails
        // here with ClassCastException rather than at the first navigation call.
        if (!(ctx instanceof Interface_Fragment)) {
            throw new ClassCastException("Activity must implement Activity Interface");
        }
        Db = ActivityEx.Db;
        mainFragment = (Interface_Fragment) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // If the attach callback has not run, the host fields are set up now so that init and the
        // click handlers do not see a null mainFragment.
        if (!attached) {
            onAttach(getActivity());
        }
        view = inflater.inflate(R.layout.__activity_start_init_calls_entry, null);
        super.view = view;

        init();
        return view;
    }

    private void init() {
        try {
            // Defaults to 1 (repeated calls) when the argument is absent.
            MODE = getArgumentInt("MODE", 1);

            someRecordsSaved = false;
            llCallsList = view.findViewById(R.id.llCallsList);
            OnClick ocl = new OnClick();

            callsOnItemClick = new Calls_OnItemClick(getActivity(), llCallsList);
            // After Calls_OnItemClick removes a row, a fresh one is put back so the list is not
            // left empty.
            callsOnItemClick.mRunAfterRemove = new Runnable() {
                @Override
                public void run() {
                    addItem();
                }
            };

            view.findViewById(R.id.btnSaveStay).setOnClickListener(ocl);
            view.findViewById(R.id.btnSaveContinue).setOnClickListener(ocl);
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            if (MODE == 1) tvTitle.setText(R.string.label_repeated_calls);
            else tvTitle.setText(R.string.label_reminder_for_calls);

            addItem();
        } catch (Exception ex) {
            // Any failure is only logged, which can leave the screen partly wired.
            Log.e("init", ex.toString());
        }
    }

    /**
     * Builds a new row from the item layout, binds its buttons and fields to one listener tied to
     * that row, fills the mode defaults, and replaces whatever row was shown, so the list holds at
     * most one row.
     */
    private void addItem() {
        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            LinearLayout llHeader = (LinearLayout) inflater.inflate(
                    R.layout.__activity_start_init_calls_item, null);

            ImageButton btnContact = llHeader.findViewById(R.id.btnContact);
            ImageButton btnDelete = llHeader.findViewById(R.id.btnDelete);

            EditText edRepeatTask = llHeader.findViewById(R.id.edRepeatTask);
            EditText edReminderDate = llHeader.findViewById(R.id.edReminderDate);
            EditText edReminderTime = llHeader.findViewById(R.id.edReminderTime);

            TextInputLayout tilNotes = llHeader.findViewById(R.id.tilNotes);
            TextInputLayout tilRepeatEvery = llHeader.findViewById(R.id.tilTaskInterval);
            TextInputLayout tilRepeatTask = llHeader.findViewById(R.id.tlRepeatTask);

            Calls_OnItemClick.Calls_OnItemClick_Listener ocl = new Calls_OnItemClick.Calls_OnItemClick_Listener(
                    llHeader, callsOnItemClick);

            btnContact.setOnClickListener(ocl);
            btnDelete.setOnClickListener(ocl);
            edRepeatTask.setOnClickListener(ocl);
            edReminderDate.setOnClickListener(ocl);
            edReminderTime.setOnClickListener(ocl);

            // Delete stays hidden, so the single row cannot be removed from its own controls.
            btnDelete.setVisibility(View.GONE);
            // Repeated mode uses a weekly repeat (tag W) starting at getNextDay(1), 11:00.
            // One-time mode hides the repeat field, stores tag N, and fills today's date with a
            // time from getDateTime(1, "H").
            if (MODE == 1) {
                tilNotes.setVisibility(View.GONE);
                tilRepeatEvery.setVisibility(View.GONE);
                edRepeatTask.setText(R.string.label_repeat_weekly);
                edRepeatTask.setTag("W");
                edReminderDate.setText(DateUtils.getLocalDate(DateUtils.getNextDay(1)));
                edReminderTime.setText(DateUtils.getLocalTime("11:00:00"));
            } else {
                tilRepeatTask.setVisibility(View.GONE);
                tilRepeatEvery.setVisibility(View.GONE);
                edRepeatTask.setText(R.string.label_repeat_never);
                edRepeatTask.setTag("N");
                edReminderDate.setText(DateUtils.getLocalDate());
                edReminderTime.setText(DateUtils.getLocalTime(DateUtils.getDateTime(1, "H")));
            }

            llCallsList.removeAllViews();
            llCallsList.addView(llHeader);
        } catch (Exception ex) {
            Log.e("addItem", ex.toString());
        }
    }

    public class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                switch (view.getId()) {
                    case R.id.btnSaveStay:
                    case R.id.btnSaveContinue:
                        // Continuing with an empty name skips to the next step without saving
                        if (view.getId() == R.id.btnSaveContinue) {
                            // The name field is looked up in the single row inside llCallsList; if
                            // the item layout lacks edName, this throws and is only logged below.
                            EditText edName = llCallsList.findViewById(R.id.edName);
                            if (edName.getText().toString().trim().isEmpty()) {
                                if (MODE == 1) mainFragment.proceed_Calls_OneTime_Msg(1);
                                else mainFragment.proceed_Media_OneTime_Msg(1);
                                break;
                            }
                        }
                        // The first argument is true only when continuing after an earlier save
                        // here. For example, save and stay followed by save and continue passes
                        // true, while a first save and continue passes false.
                        callsOnItemClick.saveAndContinue(someRecordsSaved && view.getId() == R.id.btnSaveContinue,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs after the save; view is the clicked button captured
                                        // from onClick, and it decides between a fresh row and the
                                        // next step.
                                        someRecordsSaved = true;
                                        if (view.getId() == R.id.btnSaveStay) {
                                            addItem();
                                        } else {
                                            if (MODE == 1)
                                                mainFragment.proceed_Calls_OneTime_Msg(1);
                                            else mainFragment.proceed_Media_OneTime_Msg(1);
                                        }
                                    }
                                });
                        break;
                }
            } catch (Exception ex) {
                Log.e("onClick", ex.toString());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK is handled. The returned Uri is loaded into a new
        // ContactData on the shared handler, and then the pending after-pick action runs if one is
        // set.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            callsOnItemClick.contactData = new ContactData(context);
            callsOnItemClick.contactData.getContactData(data.getData());
            if (callsOnItemClick.mRunAfterPick != null)
                callsOnItemClick.mRunAfterPick.run();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back passes 2 to reach the previous message: the repeated-calls message from repeated
        // mode, or the one-time message otherwise.
        if (MODE == 1) mainFragment.proceed_Calls_Repeated_Msg(2);
        else mainFragment.proceed_Calls_OneTime_Msg(2);
        return true;
    }

}
