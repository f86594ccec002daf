package main.java.com.selvavia._new_ui.module_scribbles;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;

/**
 * Shows one scribble or sheet through Fragment_Scribble_View. An "ID" of 0 makes the fragment open
 * the editor for a new entry ("SHEET" picks the sheet editor). The fragment starts the editors from
 * this activity with request 12; the shell hands their results on to it.
 */
public class Activity_Scribble_View extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened from a reminder alert: shown over the lock screen like the other reminder forms.
        if (getIntent().getBooleanExtra("FROM_REMINDER", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            if (PermissionManager.is27()) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
        }

        // A shared scribble can arrive by global id. Only the first id is used, and its local
        // scribble id is written back as the "ID" extra so the fragment opens it.
        try {
            if (getIntent().hasExtra("global_ids")) {
                int[] gids = getIntent().getIntArrayExtra("global_ids");
                if (gids != null && gids.length > 0) {
                    Table_SharedScribbles shared = new Table_SharedScribbles(context, Db);
                    if (shared.getByGID(gids[0])) {
                        getIntent().putExtra("ID", shared.SCRIBBLE_ID);
                    }
                }
            }
            // The notification that opened this screen is removed.
            int notID = getIntent().getIntExtra("NID", 0);
            if (notID > 0)
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setModeToContent();
        setContainerView(0, R.menu.__scribble_view);
        setHandles(true, true);

        attachFragment(Fragment_Scribble_View.newInstance(getIntent().getExtras()), true, R.string.label_module_scribbles, null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (getIntent().getBooleanExtra("FROM_REMINDER", false)) {
            menu.removeItem(R.id.action_search);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
