package main.java.com.selvavia._new_ui.module_media;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;

import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.custom_classes.gdrive.GoogleDriveHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.filters.Filters_Media;
import main.java.com.selvavia._new_ui.initial_wizard.Activity_Start_Initial_Wizard;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Entry_Wizzard;

public class Activity_Media extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModeToContent();

        setContainerView(0, R.menu.__media);
        setHandles(true, true);

        Bundle argBundle = getIntent().getExtras();

        attachFragment(Fragment_Media.newInstance(argBundle), true, R.string.label_module_media, createFilter());
    }

    /**
     * Filters_Media finds its media-type buttons in the window, so they go into the filter panel
     * before the filter is made.
     */
    private Filters_Media createFilter() {
        try {
            ViewGroup filterNavigation = findViewById(R.id.filterNavigation);
            filterNavigation.addView(getLayoutInflater().inflate(R.layout.__filter_media, filterNavigation, false), 0);
            return new Filters_Media(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adding media: the first media goes through the set-up wizard's media step, later ones
     * through the bulk picker (Activity_Media_Entry_Wizzard). The result returns to the caller.
     */
    public static void openMediaEntry(ActivityEx activity) {
        try {
            MediaTracks mediaTracks = new MediaTracks(activity, ActivityEx.Db, MediaTracks._MEDIA_MODE_MEDIA);
            Intent intent;
            if (mediaTracks.getRecordCount() == 0) {
                intent = new Intent(activity, Activity_Start_Initial_Wizard.class);
                intent.putExtra(Activity_Start_Initial_Wizard._FORCED, true);
                intent.putExtra(Activity_Start_Initial_Wizard._ENTRY_POINT, Activity_Start_Initial_Wizard.ENTRY_POINT_MEDIA);
            } else {
                intent = new Intent(activity, Activity_Media_Entry_Wizzard.class);
            }
            activity.startActivityForResult(intent, REQ_EDIT_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the files (media id, path) to the media folder of Google Drive, one after the other,
     * with the account saved when "save to Google Drive" was turned on, and keeps each file's
     * Drive id in GDRIVE_ID. A failed upload stops the rest; they stay without GDRIVE_ID, so the
     * entry screen offers them again.
     */
    public static void saveToGoogleDrive(ArrayList<Pair<Integer, String>> uploads) {
        try {
            if (uploads == null || uploads.isEmpty()) return;
            GoogleDriveHelper driveHelper = new GoogleDriveHelper(ActivityEx.appContext, "media_data");
            driveHelper.loginWithAccount();
            uploadNext(driveHelper, new ArrayList<>(uploads), 0);
        } catch (Exception e) {
            Log.e("saveToGoogleDrive", e.toString());
        }
    }

    private static void uploadNext(final GoogleDriveHelper driveHelper, final ArrayList<Pair<Integer, String>> uploads, final int index) {
        try {
            if (index >= uploads.size()) return;
            final Pair<Integer, String> upload = uploads.get(index);
            File file = new File(upload.second);
            if (!file.exists()) {
                uploadNext(driveHelper, uploads, index + 1);
                return;
            }
            driveHelper.saveFile(file, () -> {
                try {
                    ContentValues values = new ContentValues();
                    values.put("GDRIVE_ID", driveHelper.mLastSavedFile);
                    ActivityEx.Db.update("media_documents", values, "ID=?", new String[]{String.valueOf(upload.first)});
                } catch (Exception e) {
                    Log.e("saveToGoogleDrive", e.toString());
                }
                uploadNext(driveHelper, uploads, index + 1);
            });
        } catch (Exception e) {
            Log.e("saveToGoogleDrive", e.toString());
        }
    }
}
