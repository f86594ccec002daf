/*
 * Shows a dialog for adding or editing one contact group. The static show creates an instance
 * whose constructor inflates the form. It either loads an existing group into the fields or
 * prepares an empty record under the given parent. The instance show then builds and displays the
 * AlertDialog. Save writes through completeAction and keeps the dialog open when that returns
 * false. The AfterDialog callback runs with true after a save and with false after Cancel;
 * cancelling with back or an outside touch only hides the keyboard.
 */
package main.java.com.selvavia._new_ui.module_contact_groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.johnnysapp.R;

import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class DialogGroups implements View.OnClickListener {

    /**
     * Receives true after a successful save and false after the Cancel button. It is not called
     * when the dialog is cancelled any other way.
     */
    public interface AfterDialog {
        void run(boolean isCompletedAction);
    }
    private Context mContext;
    private AlertDialog mAlertDialog;
    private View mRootView;
    private EditText edGroupName, edGroupOrder;
    /**
     * A positive value means an existing group is being edited; any other value means a new group
     * is being added.
     */
    private int group_id;
    private ContactGroups contactGroups;
    private AfterDialog mAfterDialog;

    public static void show(Context context, int group_id, int pid, AfterDialog onClose) {
        DialogGroups d = new DialogGroups(context, group_id, pid, onClose);
        d.show(group_id > 0 ? R.string.label_edit_group : R.string.label_add_group);
    }

    private DialogGroups(Context context, int group_id, int pid, AfterDialog onClose) {
        mContext = context;
        this.group_id = group_id;
        mAfterDialog = onClose;
        mRootView = LayoutInflater.from(context).inflate(R.layout.__fragment_contact_groups_edit, null);
        edGroupName = mRootView.findViewById(R.id.edGroupName);
        edGroupOrder = mRootView.findViewById(R.id.edGroupOrder);

        contactGroups = new ContactGroups(context, ActivityEx.Db);
        // When open returns false for a positive id, the form falls back to an empty new record
        // under pid. The title chosen in show still reflects group_id > 0.
        if (group_id > 0 && contactGroups.open(group_id)) {
            edGroupName.setText(contactGroups.record.GRP_NAME);
            edGroupOrder.setText(String.valueOf(contactGroups.record.GRP_ORDER));
        } else {
            contactGroups.record.clear();
            contactGroups.record.PID = pid;
            edGroupName.setText("");
            edGroupOrder.setText(String.valueOf(contactGroups.lastOrder(pid)));
        }
    }

    public  void show(int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setView(mRootView);
        builder.setIcon(R.drawable.launcher_icon);

        builder.setCancelable(true);
        // The listener is null here and attached in onShow instead. A builder-supplied listener
        // would dismiss the dialog even when saving fails.
        builder.setPositiveButton(R.string.action_save, null);
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditFx.hideFocus(mContext, edGroupName);
                dialog.dismiss();
                if (mAfterDialog != null) mAfterDialog.run(false);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                EditFx.hideFocus(mContext, edGroupName);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                EditFx.hideFocus(mContext, edGroupName);
            }
        });

        mAlertDialog = builder.create();

        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (completeAction()) {
                            EditFx.hideFocus(mContext, edGroupName);
                            if (mAfterDialog != null) mAfterDialog.run(true);
                            // The callback runs before dismiss, so it runs while the dialog is
                            // still showing.
                            mAlertDialog.dismiss();
                        }
                    }
                });
            }
        });

        // Window flags for the dialog
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Together with the keyguard flag above, these let the dialog appear over a locked screen,
        // wake the display and hide the status bar.
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAlertDialog.show();

        //show focus after some time
        final Timer timer = new Timer();
        // Focus is requested now and again after 100 ms, so the keyboard appears once the dialog
        // window is up. The task cancels its own timer after one run and posts to the UI thread.
        // This cast requires mContext to be an Activity.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        edGroupName.requestFocus();
                        EditFx.showFocus(mContext, edGroupName);
                    }
                });
            }
        }, 100); // Wait for 100 ms

        // Initial focus
        edGroupName.requestFocus();
        EditFx.showFocus(mContext, edGroupName);

    }

    /**
     * An empty order counts as 0. Non-numeric text such as "abc" makes parseInt throw; the error
     * is logged and false is returned, so the dialog stays open. Otherwise the result of
     * contactGroups.save() decides whether the dialog closes.
     */
    private boolean completeAction() {
        try {
            String orderText = edGroupOrder.getText().toString();
            contactGroups.record.GRP_NAME = edGroupName.getText().toString();
            contactGroups.record.GRP_ORDER = Integer.parseInt(orderText.equals("") ? "0" : orderText);
            return contactGroups.save();
        } catch (Exception e) {
            Log.e("completeAction", e.toString());
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

}
