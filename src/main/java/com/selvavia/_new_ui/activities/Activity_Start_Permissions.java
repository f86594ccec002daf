/*
 * Runs a one-time permission walkthrough in three chained steps through the PermissionManager
 * instance: runtime permissions, then battery whitelisting, then screen overlay. A stored boolean
 * setting, PERMISSIONS_ASKED, is read through Settings over the database from ActivityEx.createDb,
 * and once it is set, later launches finish at once. The flag is also stored without any prompt
 * when all three checks already pass. Each step registers an AfterPermissions callback with set()
 * before calling request(). The manager sees the outcomes because this activity forwards
 * onRequestPermissionsResult and onActivityResult to it. A step that throws skips to the next
 * step, and the overlay step ends the activity.
 */
package main.java.com.selvavia._new_ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class Activity_Start_Permissions extends AppCompatActivity {
    /**
     * Opened in onCreate and used only to back the Settings instance.
     */
    SQLiteDatabase Db;
    Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Db = ActivityEx.createDb(this);
        settings = new Settings(this, Db);
        // Returning before setContentView means a launch after the flag is stored shows nothing at
        // all.
        if (settings.getSettingBoolean("PERMISSIONS_ASKED", false)) {
            finish();
            return;
        }
        // All three checks must pass to skip the screen. If any one fails, the layout is shown and
        // nothing is requested until onClick handles one of its buttons.
        if (PermissionManager.hasSelfPermission(this, PermissionManager.PERMISSIONS_ALL) && PermissionManager.getInstance(this).powerManagerEnabled() && PermissionManager.getInstance(this).overlayPermitted()) {
            settings.setSettingBoolean("PERMISSIONS_ASKED", true);
            finish();
            return;
        }
        setContentView(R.layout.__activity_permission_access);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so that the manager can finish the request() it started and call the
        // AfterPermissions callback stored by set().
        PermissionManager.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results also go to the manager. This override does nothing else with them.
        PermissionManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGivePermissions:
                // The flag is stored before anything is requested, so it stays set even if the
                // chain of prompts is never completed.
                settings.setSettingBoolean("PERMISSIONS_ASKED", true);
                // request(null) names no single permission, unlike the battery and overlay steps,
                // which each pass one constant.
                PermissionManager.getInstance(this).set(new PermissionManager.AfterPermissions() {
                    @Override
                    public void afterResult(int result) {
                        // A PERMISSION_STATUS_GRANTING result ends the chain here. Any other result moves on to the
                        // battery step.
                        if (result != PermissionManager.PERMISSION_STATUS_GRANTING) {
                            askBatteryPermission();
                        }
                    }
                }).request(null);
                return;
            case R.id.btnPermissionsLater:
                // Skipping runtime permissions still leads through the battery and overlay
                // prompts.
                askBatteryPermission();
                settings.setSettingBoolean("PERMISSIONS_ASKED", true);
                return;
            default:
                return;
        }
    }

    /**
     * Second step. Both dialog buttons lead on to the overlay step, except when the whitelist
     * request returns PERMISSION_STATUS_GRANTING.
     */
    public void askBatteryPermission() {
        try {
            final PermissionManager permissionManager = PermissionManager.getInstance(this);
            // When the app is already whitelisted, no dialog is shown and the chain moves straight
            // on.
            if (permissionManager.powerManagerEnabled()) {
                askOverlayPermission();
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.msg_permission_message_battery_title).setMessage(Lang.getString(getApplicationContext(), R.string.msg_permission_message_battery)).setNeutralButton(R.string.action_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        askOverlayPermission();
                    }
                }).setPositiveButton(R.string.msg_whitelist_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionManager.set(new PermissionManager.AfterPermissions() {
                            @Override
                            public void afterResult(int result) {
                                if (result != PermissionManager.PERMISSION_STATUS_GRANTING) {
                                    askOverlayPermission();
                                }
                            }
                        }).request(PermissionManager.PERMISSION_BATTERY);
                    }
                }).show();
            }
        } catch (Exception e) {
            // A failure while building or showing the dialog falls through to the overlay step
            // instead of stopping the chain.
            askOverlayPermission();
        }
    }

    public void askOverlayPermission() {
        try {
            final PermissionManager permissionManager = PermissionManager.getInstance(this);
            // This is the last step. On every path that reaches it, onClick has already stored the
            // flag, so finishing here needs no further write.
            if (permissionManager.overlayPermitted()) {
                finish();
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.msg_allow_overlay).setMessage(Lang.getString(getApplicationContext(), R.string.msg_permission_message_overlay)).setNeutralButton(R.string.action_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setSettingBoolean("PERMISSIONS_ASKED", true);
                        finish();
                    }
                }).setPositiveButton(R.string.msg_allow_overlay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionManager.set(new PermissionManager.AfterPermissions() {
                            @Override
                            public void afterResult(int result) {
                                // A PERMISSION_STATUS_GRANTING result leaves the activity open without setting the flag.
                                if (result != PermissionManager.PERMISSION_STATUS_GRANTING) {
                                    settings.setSettingBoolean("PERMISSIONS_ASKED", true);
                                    finish();
                                }
                            }
                        }).request(PermissionManager.PERMISSION_OVERLAY);
                    }
                }).show();
            }
        } catch (Exception e) {
            // A failure here ends the walkthrough.
            finish();
        }
    }
}
