/*
 * Shows a list of ContentValues attachments in a dialog-sized window and hands list display, item
 * clicks and pick results to AttachmentHelper. showAttachments starts it for a result, passing an
 * EDIT flag and the list under EXTRA_STREAM. In edit mode, Save sends the helper's current list
 * back under the same extra with RESULT_OK. Cancel, close, back and home all leave without setting
 * a result. The window can also show over the lock screen and turn the screen on.
 */
package main.java.com.selvavia._new_ui.attachment_helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Activity_Attachments extends ActivityEx
{
    Button btnSave, btnCancel;
    TextView tvTitle;
    /**
     * Read from the "EDIT" extra. It decides whether Save and Cancel are visible and whether the
     * helper allows edits.
     */
    boolean EditMode = false;

    ArrayList<ContentValues> alAttachments;

    AttachmentHelper<ContentValues> attachmentHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (PermissionManager.is27()) {
            setShowWhenLocked( true );
            setTurnScreenOn( true );
        }


        setContentView(R.layout.__activity_attachments);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes the window to 96% of screen width and 80% of height, truncated. For example,
        // 1080x1920 gives 1036x1536.
        getWindow().setLayout((int) (dm.widthPixels * 0.96), (int) (((double) dm.heightPixels) * 0.80));

        tvTitle = findViewById(R.id.tvTitle);
        btnCancel = findViewById(R.id.btnCancel);
        btnSave = findViewById(R.id.btnSave);

        EditMode = getIntent().getBooleanExtra("EDIT", false);

        btnCancel.setVisibility(EditMode ? View.VISIBLE : View.GONE);
        // Save copies Cancel's visibility, so both show only in edit mode.
        btnSave.setVisibility(btnCancel.getVisibility());

        initializeAdapter();
    }


    private void initializeAdapter() {
        try {

            // A missing or null extra falls back to an empty list, so the helper is never given
            // null.
            if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                alAttachments = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
            if (alAttachments == null) {
                alAttachments = new ArrayList<>();
            }

            // The helper is built once and reused if this runs again. It gets the root view so it
            // can find its own views in this layout.
            if (attachmentHelper == null) {
                attachmentHelper = new AttachmentHelper<>(context,tvTitle.getRootView());
            }

            attachmentHelper.setData(alAttachments);
            attachmentHelper.setEditMode(EditMode);

            attachmentHelper.refreshAttachments();
        } catch (Exception e) {
            Log.e("initializeAdapter",e.toString());
        }
    }


    public void onClick(View view) {
        try {

            // The helper sees each click first. A true return means it handled the click, so the
            // switches below are skipped.
            if (attachmentHelper.onClick(view))
                return;

            switch (view.getId()) {
                case R.id.imgBtnClose:

                    break;

                case R.id.btnCancel:

                    break;

                // Returns the helper's list, which may have been changed in edit mode, not the
                // list first received.
                case R.id.btnSave:
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_STREAM, attachmentHelper.getData());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }


            // Close and Cancel leave through onBackPressed with no result set, so the caller gets
            // RESULT_CANCELED.
            switch (view.getId()) {
                case R.id.btnCancel:
                case R.id.imgBtnClose:
                    onBackPressed();
                    break;
            }
        } catch (Exception e) {
            Log.e("onClick",e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button finishes without setting a result, the same as Cancel.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper checks whether this result answers one of its own requests. If so, the list
        // is redrawn; otherwise the result goes to the superclass.
        if (attachmentHelper.validateAttachResult(requestCode, resultCode, data)) {
            attachmentHelper.refreshAttachments();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    public static void showAttachments(Activity activity, boolean editable, ArrayList<ContentValues> attachments) {
        try {
            Intent intent = new Intent(activity,
                    Activity_Attachments.class);
            intent.putExtra("EDIT", editable);
            intent.putExtra(Intent.EXTRA_STREAM,attachments);
            // REQ_ATTACHMENTS is inherited through ActivityEx. If starting fails, the error is
            // only logged.
            activity.startActivityForResult(intent, REQ_ATTACHMENTS);

        } catch (Exception e) {
            Log.e("showAttachments",e.toString());
        }
    }
}
