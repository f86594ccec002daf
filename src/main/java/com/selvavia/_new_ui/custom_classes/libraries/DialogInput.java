/*
 * Builds modal text-input dialogs from a layout that holds one input field and, optionally, a
 * title field. Each dialog is pre-filled, shows the keyboard and reports the text on OK. The
 * convenience methods each pick a layout and funnel into the full show(), which reports to an
 * AfterDialog, an AfterDialogMulti or both. Every field gets a custom context menu whose handler
 * works through the shared static mContextMenuEditText, so onContextItemSelected acts on whichever
 * field last opened its menu.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.johnnysapp.R;

import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class DialogInput
{
    public interface AfterDialog {
        void run(String input);
    }

    public interface AfterDialogMulti {
        void run(String text, String notes);
    }

    /** An AfterDialog whose callback is named onHit. */
    public static abstract class OnInputClick implements AfterDialog {
        public abstract void onHit(String result);

        @Override
        public void run(String input) {
            onHit(input);
        }
    }

    /**
     * The field whose context menu opened last. show() resets it, registerContext's menu listener
     * sets it, and onContextItemSelected does nothing while it is null. Being static, this one
     * value is shared by every dialog.
     */
    public static EditText mContextMenuEditText = null;

    public static void showInt(Context context, String text, String title, AfterDialog afterDialog){
        // titleResId 0 means no title field, so titleText is ignored and focus goes to the input.
        show(context, R.layout.ja_dialog_input_int, 0, R.id.input, "", text, title, null, afterDialog);
    }

    public static void showString(Context context, String text, String title, AfterDialog afterDialog){
        show(context, R.layout.ja_dialog_input_text, 0, R.id.input, "", text, title, null, afterDialog);
    }

    /**
     * The layout's input view must be an AutoCompleteTextView, because show() casts it whenever
     * suggestions are given.
     */
    public static void showAutoString(Context context, String text, String title, ArrayAdapter<String> suggestions, AfterDialog afterDialog){
        show(context, R.layout.ja_dialog_input_text, 0, R.id.input, "", text, title, suggestions, afterDialog);
    }

    public static void showStringMulti(Context context, String text, String title, AfterDialog afterDialog){
        show(context, R.layout.ja_dialog_input_text_multiline, 0, R.id.input, "", text, title, null, afterDialog);
    }

    /**
     * This is the only variant with a title field. It passes a null AfterDialog, so OK reports
     * through AfterDialogMulti alone.
     */
    public static void showStringMultiWithTitle(Context context, String titleText, String text, String title, AfterDialogMulti afterDialog){
        show(context, R.layout.ja_dialog_input_text_multiline_title, R.id.inputTitle, R.id.input, titleText, text, title, null, null, afterDialog);
    }

    public static void show(Context context, int layout_res_id, int titleResId, int inputResId, String titleText, String inputText,
                            String title, ArrayAdapter<String> suggestions,
                            AfterDialog afterDialog){

        show(context, layout_res_id, titleResId, inputResId, titleText, inputText, title, suggestions, afterDialog, null);
    }

    public static void show(Context context, int layout_res_id, int titleResId, int inputResId, String titleText, String inputText,
                            String title, ArrayAdapter<String> suggestions,
                            AfterDialog afterDialog,
                            AfterDialogMulti afterDialogMulti){
        mContextMenuEditText = null;

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The title is parsed as HTML, so tags in it are rendered rather than shown.
        alertDialogBuilder.setTitle(Html.fromHtml(title));

        final View promptsView   = LayoutInflater.from(context).inflate(layout_res_id, null);
        final EditText userTitle = titleResId!=0 ? (EditText) promptsView.findViewById(titleResId) : null;
        if(userTitle!=null) {
            userTitle.setText(titleText);
        }
        final EditText userInput = promptsView.findViewById(inputResId);
        userInput.setText(inputText);
        if(suggestions!=null) {
            final AutoCompleteTextView autoEdit = (AutoCompleteTextView) userInput;
            autoEdit.setAdapter(suggestions);
        }

        // The keyboard targets the title field when there is one, otherwise the input.
        final EditText focusToShow = userTitle==null ? userInput : userTitle;

        alertDialogBuilder.setView(promptsView);
        // The dialog is not cancelable, so a back press or a touch outside does nothing; it closes
        // only through its buttons.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setOnDismissListener(dialog ->  EditFx.hideFocus(context, focusToShow))
                          .setOnCancelListener(dialog ->  EditFx.hideFocus(context, focusToShow));

        alertDialogBuilder
                .setPositiveButton(R.string.action_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                EditFx.hideFocus(context, focusToShow);
                                dialog.dismiss();
                                if(afterDialog!=null)
                                    afterDialog.run(userInput.getText().toString());

                                // Both callbacks can fire on one press. The multi one needs a
                                // title field, since userTitle is null otherwise.
                                if(titleResId!=0 && afterDialogMulti!=null)
                                    afterDialogMulti.run(userTitle.getText().toString(), userInput.getText().toString());
                            }
                        });

        alertDialogBuilder.setNegativeButton(R.string.action_cancel, (dialog, id) -> {
                    EditFx.hideFocus(context, focusToShow);
                    // Cancel reports nothing to either callback; the cancel and dismiss listeners
                    // only hide the keyboard.
                    dialog.cancel();
        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // userTitle is null when there is no title field, and registerContext returns early in
        // that case.
        registerContext(context, alertDialog, userTitle);
        registerContext(context, alertDialog, userInput);

        alertDialog.show();

        // Focus and keyboard are requested now and again 100 ms later on the UI thread, once the
        // dialog is showing. The cast requires context to be an Activity. Cancelling the timer
        // inside the task ends its background thread after this single run.
        final Timer focusTimer = new Timer();
        focusTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                focusTimer.cancel();
                ((Activity)context).runOnUiThread(() -> {
                    focusToShow.requestFocus();
                    EditFx.showFocus(context, focusToShow);
                });
            }
        }, 100);

        focusToShow.requestFocus();
        EditFx.showFocus(context, focusToShow);

    }

    /**
     * Gives the field a menu that is rebuilt each time it opens: the app's edit-box menu, minus
     * paste when the clipboard holds no text, and minus the contact, recent-call and SMS insert
     * actions. Opening the menu records the field in mContextMenuEditText and routes every
     * remaining item to onContextItemSelected. A null field is skipped; on failure the stack trace
     * is printed and the field keeps its default menu.
     */
    public static void registerContext(Context context, AlertDialog alertDialog, EditText userInput){
        if(userInput==null) return;
        try
        {
            alertDialog.registerForContextMenu(userInput);
            userInput.setOnCreateContextMenuListener((menu, v, menuInfo) ->
            {
                menu.clear();
                MenuInflater inflater = new MenuInflater(context);
                inflater.inflate(R.menu.__editbox_context, menu);

                ClipboardManager clipboard = (ClipboardManager) (context.getSystemService(Context.CLIPBOARD_SERVICE));
                if (!clipboard.hasText()) {
                    menu.removeItem(R.id.action_paste);
                }

                menu.removeItem(R.id.action_insert_a_contact);
                menu.removeItem(R.id.action_insert_recent_calls);
                menu.removeItem(R.id.action_insert_recent_sms);


                mContextMenuEditText = userInput;


                // The count is taken after the removals, so only the items still shown get the
                // click listener.
                final int MENU_COUNT = menu.size();
                for (int i = 0; i < MENU_COUNT; i ++) {
                    menu.getItem(i).setOnMenuItemClickListener(item -> {
                        return onContextItemSelected(context, item);
                    });
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Acts on the field whose menu opened last and always returns true, so every item counts as
     * handled. Date-time and paste insert their text at once through the processed path below.
     * Date and time instead open a picker and insert from its callback, and any other item changes
     * nothing.
     */
    public static boolean onContextItemSelected(Context context, MenuItem item)
    {
        if(mContextMenuEditText == null){
            return true;
        }

        boolean processed = false;
        String pastedValue = "";

        switch (item.getItemId())
        {
            case R.id.action_insert_datetime:
                pastedValue = DateUtils.getLocalDateTime() + " ";
                processed   = true;
                break;

            case R.id.action_insert_date:
                DateUtils.pickDate(null, context, (previousDate, date) -> {
                    // getSelectionStart is -1 when the field has no cursor, and max turns that
                    // into 0, so the text goes in at the start.
                    final int start         = Math.max(mContextMenuEditText.getSelectionStart(), 0);
                    mContextMenuEditText.getText().insert(start, date + " ");
                });
                break;

            case R.id.action_insert_time:
                DateUtils.pickTime(null, context, (previousTime, time) -> {
                    final int start         = Math.max(mContextMenuEditText.getSelectionStart(), 0);
                    mContextMenuEditText.getText().insert(start, time + " ");
                });
                break;

            case R.id.action_paste:
                ClipboardManager clipboard = (ClipboardManager) (context.getSystemService(Context.CLIPBOARD_SERVICE));
                if (clipboard.hasText()) {
                    ClipData cd = clipboard.getPrimaryClip();
                    cd.getItemAt(0).getText();
                    pastedValue = clipboard.getText().toString() + " ";
                }
                // processed is set even when the clipboard has no text; the empty string inserted
                // then changes nothing.
                processed = true;

                break;
        }

        if(processed) {
            try {
                // Text goes in at the cursor: with the cursor at 3 in "abcdef", inserting "x "
                // gives "abcx def".
                final int start = Math.max(mContextMenuEditText.getSelectionStart(), 0);
                mContextMenuEditText.getText().insert(start, pastedValue);

                if(item.getItemId()!=R.id.action_paste && pastedValue.equals("no-name")){
                    //move cursor & select the pasted text
                    mContextMenuEditText.setSelection(start, start + pastedValue.length());
                }
            }
            catch (Exception e){
                Log.e("onContextItemSelected", e.toString());
            }
        }
        return true;

    }
}
