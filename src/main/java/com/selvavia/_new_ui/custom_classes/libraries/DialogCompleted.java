/*
 * Shows a confirmation dialog for marking an item completed and reports the user's choices to an
 * AfterDialog. The static show() builds an instance, whose constructor inflates the layout and
 * wires every view, and then displays it under the given title. ptype "C" selects one message and
 * icon, plus a pre-checked select box that reveals the notes field. task_type "TIMR" adds a repeat
 * box that reveals date and time fields, prefilled with the current local date and time and
 * changed through pickers.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.AlertDialog;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class DialogCompleted {

    private Context mContext;

    private String ptype;
    private String task_type;
    private AfterDialog mAfterDialog;
    private AlertDialog mAlertDialog;

    private View mRootView;
    private TextView tvConfirmMessage;
    private CheckBox cbSelected;

    private LinearLayout llRepeatDates;
    private CheckBox cbRepeat;
    private EditText edDate, edTime;
    
    private TextInputLayout tlNotes;
    private EditText edNotes;


    public static void show(Context context,
                            String text,
                            String ptype,
                            String task_type,
                            String notes,
                            AfterDialog afterDialog){

        new DialogCompleted(context, ptype, task_type, notes, afterDialog)
                .show(text);
    }

    private DialogCompleted(Context context,
                            String ptype,
                            String task_type,
                            String notes,
                            AfterDialog afterDialog){

        mContext        = context;
        this.ptype      = ptype;
        this.task_type  = task_type;
        mAfterDialog    = afterDialog;

        mRootView       = LayoutInflater.from(mContext).inflate(R.layout.ja_dialog_completed, null);
        tvConfirmMessage= mRootView.findViewById(R.id.tvConfirmMessage);
        cbSelected      = mRootView.findViewById(R.id.cbSelected);

        cbRepeat        = mRootView.findViewById(R.id.cbRepeat);
        llRepeatDates   = mRootView.findViewById(R.id.llRepeatDates);
        edDate          = mRootView.findViewById(R.id.edDate);
        edTime          = mRootView.findViewById(R.id.edTime);

        tlNotes         = mRootView.findViewById(R.id.tlNotes);
        edNotes         = mRootView.findViewById(R.id.edNotes);

        // TextUtils.equals treats null as unequal, so any ptype other than "C", null included,
        // gets the second message. The same test picks the icon and the select box default below.
        tvConfirmMessage.setText(TextUtils.equals(this.ptype,"C") ?
                                 R.string.msg_sure_medi_completed :
                                 R.string.msg_sure_todo_completed);

        cbRepeat.setVisibility(TextUtils.equals(this.task_type,"TIMR") ? View.VISIBLE : View.GONE);
        cbRepeat.setChecked(false);
        // The box was just unchecked, so this always hides the date row at first; only the click
        // listener below can open it.
        llRepeatDates.setVisibility(cbRepeat.getVisibility() == View.VISIBLE && cbRepeat.isChecked() ? View.VISIBLE : View.GONE);
        // These are filled even when the repeat box is hidden, so completeAction always hands over
        // the current local date and time.
        edDate.setText(DateUtils.getLocalDate());
        edTime.setText(DateUtils.getLocalTime());

        // Listeners are attached only in the "TIMR" case; otherwise the hidden fields keep their
        // prefilled values.
        if(cbRepeat.getVisibility() == View.VISIBLE) {
            cbRepeat.setOnClickListener(v -> {
                llRepeatDates.setVisibility(cbRepeat.isChecked() ? View.VISIBLE : View.GONE);
            });

            edDate.setOnClickListener(v -> {
                // The picker opens on the field's current text and writes the chosen value back.
                DateUtils.pickDate(null, edDate.getText().toString(), mContext, (previousDate, date) -> {
                    edDate.setText(date);
                });
            });

            edTime.setOnClickListener(v -> {
                DateUtils.pickTime(null, edTime.getText().toString(), mContext, (previousTime, time) -> {
                    edTime.setText(time);
                });
            });
        }

        // The notes field follows the select box and is visible while it is checked, so for "C" it
        // starts shown.
        cbSelected.setChecked(TextUtils.equals(this.ptype,"C"));
        tlNotes.setVisibility(cbSelected.isChecked() ? View.VISIBLE : View.GONE);
        // Null or empty notes become an empty field, and the cursor is then put at the end of the
        // text.
        edNotes.setText( TextUtils.isEmpty(notes) ? "" : notes );
        edNotes.setSelection(edNotes.getText().length());

        cbSelected.setOnClickListener(v -> {
            tlNotes.setVisibility(cbSelected.isChecked() ? View.VISIBLE : View.GONE);
            if(cbSelected.isChecked()){
                edNotes.requestFocus();
            }
        });
    }

    public void show(String text){

        // A null or empty title falls back to the localized complete label.
        if(text==null) text = "";

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(text.equals("") ? Lang.getString(mContext, R.string.action_complete) : text);
        builder.setView(mRootView);
        builder.setIcon(TextUtils.equals(this.ptype,"C") ? R.drawable.__module_medicine_blue_72dp : R.drawable.__module_todo_blue_72dp);
        builder.setPositiveButton(R.string.action_confirm, (dialogInterface, i) -> {
            EditFx.hideFocus(mContext, edNotes);
            completeAction();
            dialogInterface.dismiss();
        });
        builder.setNegativeButton(R.string.action_cancel, (dialogInterface, i) -> {
            EditFx.hideFocus(mContext, edNotes);
            dialogInterface.dismiss();
            // Only the cancel button reports the negative result. A back press or a touch outside
            // ends in the cancel and dismiss listeners below, which just hide the keyboard.
            if (mAfterDialog != null) {
                mAfterDialog.run(false, false, false, false, null, null, null);
            }
        });
        builder.setOnCancelListener(dialog -> EditFx.hideFocus(mContext, edNotes));
        builder.setOnDismissListener(dialog -> EditFx.hideFocus(mContext, edNotes));

        mAlertDialog = builder.create();
        mAlertDialog = builder.create();
        // Hiding focus on show keeps the keyboard from opening with the dialog.
        mAlertDialog.setOnShowListener(dialog -> EditFx.hideFocus(mContext, edNotes));
        // These window flags let the dialog show over the lock screen, dismiss a keyguard that
        // needs no credential, turn the screen on and hide the status bar.
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAlertDialog.show();
    }


    /**
     * Reports confirmation true, the select box, whether the repeat option applied (task_type
     * "TIMR"), the repeat box, and the date, time and notes texts. If anything throws, the
     * callback included, it is logged and the callback is then called with the negative result. A
     * callback that throws after starting its work therefore receives both calls.
     */
    private void completeAction(){
        try {
            if(mAfterDialog!=null){
                mAfterDialog.run(true, cbSelected.isChecked(),
                                 TextUtils.equals(task_type,"TIMR"), cbRepeat.isChecked(), edDate.getText().toString(), edTime.getText().toString(), edNotes.getText().toString());
            }
        }
        catch (Exception e){
            Log.e("completeAction", e.toString());
            if(mAfterDialog!=null){
                mAfterDialog.run(false, false, false,false, null, null, null);
            }
        }
    }

    /**
     * confirmation is false, with every other flag false and every string null, after the cancel
     * button or a failed completion.
     */
    public interface AfterDialog {
        void run(boolean confirmation, boolean confirm_selected , boolean repeat_option_shown, boolean repeat_selected,
                 String date, String time, String notes);
    }

    /**
     * AfterDialog under the names the to-do list uses: result, completed, isAlternate (the repeat
     * option was shown), alerted (repeat chosen), the alert date and time, and the notes.
     */
    public static abstract class Callback implements AfterDialog {
        public abstract void onResponse(boolean result, boolean completed, boolean isAlternate, boolean alerted,
                                        String alertDate, String alertTime, String minutes);

        @Override
        public void run(boolean confirmation, boolean confirm_selected, boolean repeat_option_shown, boolean repeat_selected,
                        String date, String time, String notes) {
            onResponse(confirmation, confirm_selected, repeat_option_shown, repeat_selected, date, time, notes);
        }
    }

}
