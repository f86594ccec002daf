/*
 * Shows and edits one stored media record, creates a new one from a picked file, camera shot or
 * app package, or tags several shared items at once with a common keyword set. onCreate reads the
 * intent extras and builds the helpers. refreshScreen then sets the read-only or editable state
 * and the menu, and refreshView fills the form through setValues from the database or from the
 * intent. Pickers started here return by request code to onActivityResult, which refills the form
 * and sets isContentChanged. saveMedia uses the selectionList field to choose between a bulk
 * keyword merge and a single-record save, queues Google Drive uploads when the switch is on, and
 * finishes with a result.
 */
package main.java.com.selvavia._new_ui.module_media;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.ImageHelper;
import main.java.com.selvavia._new_ui.attachment_helper.Activity_Attachments;
import main.java.com.selvavia._new_ui.attachment_helper.AttachmentHelper;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.gdrive.GoogleDriveHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.TagEditText;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.module_documents.Activity_Keyword_Selection;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

/**
 * Relies on inherited members it never declares: context, Db, settings, updateLastView, showFocus,
 * hideFocus, REQ_ATTACHMENTS and RES_REFRESH.
 */
public class Activity_Media_Entry extends ActivityEx {

    /**
     * Zero or less means a new, unsaved item; a positive value is the record id that refreshView
     * opens through MediaTracks. refreshView may also set it from a single shared item.
     */
    private int RECORD_ID = 0;
    /**
     * changeView accepts these two values; CHOOSE shows the picker buttons and ENTRY shows the
     * form.
     */
    public static final int VIEW_MODE_CHOOSE = 1;
    public static final int VIEW_MODE_ENTRY = 2;
    private MediaTracks mediaTracks;
    private Menu mainMenu;
    /**
     * True while the fields accept input. onCreate seeds it from the EDIT extra and refreshScreen
     * overwrites it.
     */
    private Boolean EditMode = false;
    /**
     * Set only when request 10101 returns a new file. It makes saveMedia rewrite MEDIA_PATH and
     * TIME on an existing record.
     */
    private Boolean mMediaChanged = false;
    /**
     * Filled by calculateNumberOfColumns; setValues reads iThumbSize as the bitmap size for image
     * and video thumbnails.
     */
    private int iNumOfColumns, iWidth, iHeight, iThumbSize;

    private ScrollView svChoose, svEntry;
    private LinearLayout llHeader, llFileActions;
    private TextView tvMediaPath;
    private ImageView imgThumb;

    private TextInputLayout edtMediaName;
    private EditText edMediaName, edPhysicalLocation, edDescription;
    private TagEditText edKeywords;
    private Button btnAttachments;
    AttachmentHelper<ContentValues> attachmentHelper;
    private SwitchCompat swSaveToGDrive;
    GoogleDriveHelper mGoogleDriveHelper;
    /**
     * Like the FORCE extra, true keeps the editable layout and the save/cancel menu even for an
     * existing record.
     */
    private boolean forceEditApps = false;
    /**
     * Marked by the text watchers, the Drive switch, and attachment, picker and keyword results,
     * and cleared at the end of refreshScreen. onBackPressed uses it to choose between the save
     * dialog and closing directly.
     */
    public boolean isContentChanged = false;
    /**
     * Holds the EXTRA_STREAM items. saveMedia treats a non-empty list as a bulk save. A single
     * shared item re-enters refreshView, whose clear() at its start empties this same list, so
     * that item is saved by the single-record path.
     */
    ArrayList<ContentValues> selectionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_media_entry);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Must run before refreshScreen, because refreshView calls setValues, which scales
            // thumbnails to iThumbSize.
            calculateNumberOfColumns();
            // Record access is scoped to media type "M", the same MEDIA_TYPE value that saveMedia
            // writes.
            mediaTracks = new MediaTracks(context, Db, "M");

            RECORD_ID = getIntent().getIntExtra("ID", 0);
            EditMode = getIntent().getBooleanExtra("EDIT", false);

            svChoose = findViewById(R.id.svChoose);
            svEntry = findViewById(R.id.svEntry);
            llHeader = findViewById(R.id.llHeader);
            llFileActions = findViewById(R.id.llFileActions);

            imgThumb = findViewById(R.id.imgThumb);
            tvMediaPath = findViewById(R.id.tvMediaPath);
            edtMediaName = findViewById(R.id.edtMediaName);
            edMediaName = findViewById(R.id.edMediaName);
            edPhysicalLocation = findViewById(R.id.edPhysicalLocation);
            edDescription = findViewById(R.id.edDescription);
            edKeywords = findViewById(R.id.edKeywords);
            btnAttachments = findViewById(R.id.btnAttachments);
            swSaveToGDrive = findViewById(R.id.swSaveToGDrive);

            llHeader.setVisibility(View.VISIBLE);
            llFileActions.setVisibility(View.VISIBLE);

            selectionList = new ArrayList<>();
            // Built before refreshScreen, because refreshView and refreshAttachments both use it
            // straight away.
            attachmentHelper = new AttachmentHelper<>(Activity_Media_Entry.this, btnAttachments.getRootView(), btnAttachments);

            // Read-only only when an existing record is opened without EDIT. For example, ID=5
            // with EDIT=false passes false, while ID=0 or EDIT=true passes true.
            refreshScreen(RECORD_ID > 0 && !EditMode ? false : true);
            // Hidden after refreshScreen, so the physical location field stays hidden in every
            // mode on this screen.
            edPhysicalLocation.setVisibility(View.GONE);

            mGoogleDriveHelper = new GoogleDriveHelper(Activity_Media_Entry.this, "media_data");
            // With the GDRIVE extra, the file comes from a Drive picker after sign-in. The switch
            // is hidden because the item already came from Drive.
            if (getIntent().getBooleanExtra("GDRIVE", false)) {
                swSaveToGDrive.setVisibility(View.GONE);
                mGoogleDriveHelper.requestSignIn(() ->
                        mGoogleDriveHelper.openFilePicker((pickedDir, file) -> {
                            // The picked file is moved into the image directory under a
                            // "<millis>_<name>" name, so repeated picks of the same file name do
                            // not collide.
                            File moveFile = new File(DirHelper.DIR_IMAGES, System.currentTimeMillis() + "_" + file.getName());
                            FileUtils.moveFile(file, moveFile, true);
                            // Storing the new path as EXTRA_TEXT makes the following refreshView
                            // treat it as a new item with that file.
                            getIntent().putExtra(Intent.EXTRA_TEXT, moveFile.getAbsolutePath());

                            refreshView();
                        }));
            }

            // Every tap counts as a change. Turning the switch on starts sign-in, and the switch
            // reverts to off when no backup account was saved in settings afterwards.
            swSaveToGDrive.setOnClickListener(v -> {
                try {
                    isContentChanged = true;
                    if (!swSaveToGDrive.isChecked())
                        return;

                    mGoogleDriveHelper.requestSignIn(()->{
                        if (TextUtils.isEmpty(settings.getSetting(Preference_BackupRestoreMain.PrefKey.Media.BACKUP_ACCOUNT, "")))
                        {
                            swSaveToGDrive.setChecked(false);
                            isContentChanged = true;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        } catch (Exception e) {
            // Any failure during setup is only logged, so the screen may stay partly initialised.
            Log.e("onCreate", e.toString());
        }
    }


    /**
     * Applies the read-only or editable state to the fields and menu, then reloads the data. The
     * read-only branch runs only when enableEdit is false and neither forceEditApps nor the FORCE
     * extra is set. Calling it again with true is how the Edit menu item switches an open record
     * to editing.
     */
    private void refreshScreen(boolean enableEdit) {
        EditMode = enableEdit;
        int menuId = R.menu.ja_menu_edit_delete_close;
        if (!EditMode && !forceEditApps && !getIntent().getBooleanExtra("FORCE", false)) {
            menuId = R.menu.ja_menu_edit_delete_close;
            updateViewReadOnly(edMediaName);
            updateViewReadOnly(edPhysicalLocation);
            updateViewReadOnly(edDescription);
            updateViewReadOnly(edKeywords);

            // Removes the dropdown arrow, so the keyword field shows no picker affordance in
            // read-only mode.
            edKeywords.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // LinkMovementMethod lets links inside the read-only texts be tapped.
            edMediaName.setMovementMethod(LinkMovementMethod.getInstance());
            edPhysicalLocation.setMovementMethod(LinkMovementMethod.getInstance());
            edDescription.setMovementMethod(LinkMovementMethod.getInstance());
            edKeywords.setMovementMethod(LinkMovementMethod.getInstance());

            swSaveToGDrive.setEnabled(false);

            tvMediaPath.setVisibility(View.VISIBLE);
        } else {
            menuId = R.menu.ja_menu_save_cancel;

            updateViewEditable(edMediaName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            updateViewEditable(edPhysicalLocation, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            updateViewEditable(edDescription, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            updateViewEditable(edKeywords, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            // The arrow sits in the end slot (index 2 of getCompoundDrawables), which the touch
            // listener below measures to detect taps on it.
            edKeywords.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);

            edMediaName.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            edDescription.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            edKeywords.setMovementMethod(LinkMovementMethod.getInstance());

            swSaveToGDrive.setEnabled(true);

            tvMediaPath.setVisibility(View.GONE);
            llFileActions.setVisibility(View.GONE);

            // Registers the text fields for the context menu.
            registerForContextMenu(edMediaName);
            registerForContextMenu(edDescription);
            registerForContextMenu(edPhysicalLocation);

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    isContentChanged = true;
                }
            };
            // The watchers only raise isContentChanged; the reset at the end of this method undoes
            // the raises caused by refreshView filling the fields.
            edMediaName.addTextChangedListener(textWatcher);
            edDescription.addTextChangedListener(textWatcher);
            edKeywords.addTextChangedListener(textWatcher);

            // A tap on the trailing drawable opens the keyword picker
            edKeywords.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // An ACTION_UP within the arrow's width from the field's right edge counts as
                    // a tap on the arrow. It sends the current keywords to the picker under
                    // request 13232, and returning true consumes the event so the caret does not
                    // move.
                    if (event.getRawX() >= (edKeywords.getRight() - edKeywords.getCompoundDrawables()[2].getBounds().width())) {
                        Intent intent = new Intent(context, Activity_Keyword_Selection.class);
                        intent.putExtra(Intent.EXTRA_TEXT, edKeywords.getText().toString().trim());
                        intent.putExtra("SHOW_RECENT", true);
                        startActivityForResult(intent, 13232);
                        return true;
                    }
                }
                return false;
            });
        }

        // mainMenu is null until onCreateOptionsMenu has run. The first call from onCreate
        // therefore leaves the menu choice to onCreateOptionsMenu, and later calls rebuild the
        // menu in place.
        if (mainMenu != null) {
            mainMenu.clear();
            getMenuInflater().inflate(menuId, mainMenu);
        }

        // A new item starts on the choose view; refreshView switches to the entry view when the
        // intent already names a file, package or selection.
        changeView(RECORD_ID > 0 ? VIEW_MODE_ENTRY : VIEW_MODE_CHOOSE);
        refreshAttachments();
        refreshView();

        // Cleared last, because setValues in refreshView has just triggered the text watchers.
        isContentChanged = false;
    }

    /**
     * Only acts with the FORCE extra. After a one-shot 100 ms timer it opens the keyword picker
     * when the keyword field is empty or FORCE_KEYWORD is set; otherwise it focuses the keyword
     * field. runOnUiThread is needed because TimerTask runs on the timer's own thread.
     */
    private void afterForceShow() {
        if (getIntent().getBooleanExtra("FORCE", false)) {
            final Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (edKeywords.getText().toString().trim().equals("") || getIntent().getBooleanExtra("FORCE_KEYWORD", false)) {
                                        Intent intent = new Intent(context, Activity_Keyword_Selection.class);
                                        intent.putExtra(Intent.EXTRA_TEXT, edKeywords.getText().toString().trim());
                                        intent.putExtra("SHOW_RECENT", true);
                                        startActivityForResult(intent, 13232);
                                    } else {
                                        showFocus(edKeywords);
                                    }
                                }
                            });
                        }
                    },
                    100
            );
        }
    }

    /**
     * Reloads the form from the first source that applies: the stored record when RECORD_ID > 0,
     * otherwise the intent's EXTRA_TEXT path, its EXTRA_STREAM selection, or its package extra.
     * The bNoDrive flag decides at the end whether the Drive switch is shown; the switch is shown
     * only when something is not yet on Drive.
     */
    private void refreshView() {
        // Cleared first, so a repeat call does not keep old selections or attachments.
        selectionList.clear();
        attachmentHelper.clearData();
        boolean bNoDrive = true;
        if (RECORD_ID > 0) {
            // If the record cannot be opened, the screen closes instead of showing an empty form.
            if (mediaTracks.openMedia(RECORD_ID)) {
                if (mediaTracks.attachments.alAttachments != null)
                    attachmentHelper.setData(mediaTracks.attachments.alAttachments);
                setValues(
                        mediaTracks.record().getAsString("MEDIA_PATH"),
                        mediaTracks.record().getAsString("MEDIA_NAME"),
                        mediaTracks.record().getAsString("MEDIA_DESCRIPTION"),
                        mediaTracks.record().getAsString("MEDIA_KEYS"),
                        mediaTracks.record().getAsString("PHY_LOC"));

                // An empty GDRIVE_ID means the file has not been uploaded, so the switch is shown.
                bNoDrive = TextUtils.isEmpty(mediaTracks.record().getAsString("GDRIVE_ID"));
                // Stamps the record's LAST_VIEW column.
                updateLastView("media_documents", "LAST_VIEW", "ID", RECORD_ID);

                changeView(VIEW_MODE_ENTRY);
                afterForceShow();
            } else finish();
        } else {
            String mediaFilePath = "", mediaName = "";
            if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                mediaFilePath = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                // The file name becomes the default media name; for example "/sdcard/x/clip.mp4"
                // gives "clip.mp4".
                mediaName = new File(mediaFilePath).getName();
                changeView(VIEW_MODE_ENTRY);
                afterForceShow();
            } else if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                selectionList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (selectionList != null) {
                    // With more than one item, only the keyword field is shown. Its initial text
                    // is the set of keywords every item already shares.
                    if (selectionList.size() > 1) {
                        llHeader.setVisibility(View.GONE);
                        llFileActions.setVisibility(View.GONE);
                        edPhysicalLocation.setVisibility(View.GONE);
                        btnAttachments.setVisibility(View.GONE);
                        edDescription.setVisibility(View.GONE);

                        mediaFilePath = "";
                        mediaName = "";

                        // Kept in a field so that saveMedia can later tell which shared keywords
                        // the user removed.
                        mCommonKeywords = getCommonKeywords();
                        setValues(mediaFilePath, mediaName, "", mCommonKeywords, "");
                        changeView(VIEW_MODE_ENTRY);
                        afterForceShow();
                        // The switch stays visible while any selected item is not yet on Google Drive
                        bNoDrive = false;
                        for (ContentValues values : selectionList)
                            if (TextUtils.isEmpty(values.getAsString("GDRIVE_ID"))) {
                                bNoDrive = true;
                                break;
                            }
                        swSaveToGDrive.setVisibility(!bNoDrive ? View.GONE : View.VISIBLE);
                        return;
                    }
                    // With exactly one item, the method re-runs as a normal single item. For
                    // example, media_id 7 opens record 7, while media_id 0 falls through to the
                    // EXTRA_TEXT path just stored.
                    RECORD_ID = selectionList.get(0).getAsInteger("media_id");
                    getIntent().putExtra(Intent.EXTRA_TEXT, selectionList.get(0).getAsString("path"));
                    refreshView();
                    return;
                }
            } else if (getIntent().hasExtra("package")) {
                // For an app entry the stored "path" is the package string and the name comes from
                // the appName extra.
                mediaFilePath = getIntent().getStringExtra("package");
                mediaName = getIntent().getStringExtra("appName");
                changeView(VIEW_MODE_ENTRY);
            }

            // Also reached when no extra is present: all fields are blank and the thumbnail shows
            // the unknown-type icon.
            setValues(mediaFilePath, mediaName, "", "", "");

        }
        swSaveToGDrive.setVisibility(!bNoDrive ? View.GONE : View.VISIBLE);
    }

    /**
     * Lowercase, comma-joined keywords that every selected item had when the screen opened, or ""
     * when they share none.
     */
    String mCommonKeywords = "";

    /**
     * Builds a trimmed keyword list per selected item and keeps each keyword, lowercased, only if
     * it appears case-insensitively in every other item's list. For example, "Beach, Sun" and
     * "sun,beach,trip" give "beach,sun"; "trip" is dropped because the first item lacks it.
     */
    private String getCommonKeywords() {
        ArrayList<ArrayList<String>> keywords = new ArrayList<>();

        for (int i = 0; i < selectionList.size(); i++) {
            keywords.add(new ArrayList<>());
            String[] keys = selectionList.get(i).getAsString("media_keys").split(",");
            for (int j = 0; j < keys.length; j++) {
                if (!keys[j].trim().equals(""))
                    keywords.get(keywords.size() - 1).add(keys[j].trim());
            }
            // An item with no keywords gets a single "" entry, so no non-empty keyword can be
            // found in every list and the result becomes "".
            if (keywords.get(keywords.size() - 1).size() == 0)
                keywords.get(keywords.size() - 1).add("");
        }

        ArrayList<String> commonKeywords = new ArrayList<>();
        for (int i = 0; i < keywords.size(); i++) {
            for (int j = 0; j < keywords.get(i).size(); j++) {
                String keyword = keywords.get(i).get(j).toLowerCase().trim();
                // Skips keywords already accepted, so duplicates inside or across items are added
                // only once.
                if (commonKeywords.indexOf(keyword) < 0) {
                    boolean isCommon = true;
                    for (int k = 0; k < keywords.size(); k++) {
                        if (i != k) {
                            boolean found = false;
                            for (int l = 0; l < keywords.get(k).size(); l++) {
                                if (keyword.equalsIgnoreCase(keywords.get(k).get(l).toLowerCase().trim())) {
                                    found = true;
                                }
                            }
                            isCommon = isCommon && found;
                        }
                    }

                    if (isCommon && commonKeywords.indexOf(keyword) < 0) {
                        commonKeywords.add(keyword);
                    }
                }
            }
        }

        // Joined with commas without spaces; saveMedia splits this string again on ","."
        String commonTags = "";
        for (int i = 0; i < commonKeywords.size(); i++) {
            commonTags += (commonTags.equals("") ? "" : ",") + commonKeywords.get(i);
        }

        return commonTags;
    }

    /**
     * Pushes the current EditMode to the helper before redrawing; failures are logged, not thrown.
     */
    private void refreshAttachments() {
        try {
            attachmentHelper.setEditMode(EditMode);
            attachmentHelper.refreshAttachments();
        } catch (Exception e) {
            Log.e("refreshAttachments", e.toString(), e);
        }
    }

    /**
     * Removes touch focus, so tapping does not open the keyboard, but keeps the field focusable by
     * other means.
     */
    private void updateViewReadOnly(EditText editText) {
        editText.setFocusableInTouchMode(false);
        editText.setFocusable(true);
    }

    /**
     * Restores touch focus so the field can be typed into.
     */
    private void updateViewEditable(EditText editText, int inputType) {
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
    }

    /**
     * Values other than the two view modes leave the visibility unchanged.
     */
    public void changeView(int iView) {
        switch (iView) {
            case VIEW_MODE_ENTRY:
                svChoose.setVisibility(View.GONE);
                svEntry.setVisibility(View.VISIBLE);
                break;

            case VIEW_MODE_CHOOSE:
                svEntry.setVisibility(View.GONE);
                svChoose.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Picks the thumbnail from the path. An empty or missing path gives the unknown icon and a
     * directory gives the folder icon. For existing files, images and videos load a bitmap of
     * iThumbSize, APKs use Activity_Browse's thumbnail, and other files get an icon chosen by
     * extension. It then overwrites every text field, so callers must pass the values they want
     * kept.
     */
    public void setValues(String mediaPath, String mediaName, String mediaDescription, String mediaKeywords, String physicalLocation) {

        if (mediaPath.equals("")) {
            imgThumb.setImageResource(R.drawable.type_unkown);
        } else {
            File mediaFile = new File(mediaPath);
            if (mediaFile.exists() && mediaFile.isFile()) {
                String fileType = Activity_Browse.getTypeFromName(mediaFile);
                String fileExt = Activity_Browse.getFileExt(mediaFile);
                if (fileType.equals("IMAGES") || fileType.equals("VIDEOS") || fileExt.equalsIgnoreCase("apk")) {
                    if (fileExt.equalsIgnoreCase("apk")) {
                        imgThumb.setImageBitmap(Activity_Browse.getThumbnailBitmap(context, mediaPath));
                    } else
                        ImageHelper.loadBitmap(mediaPath, imgThumb, iThumbSize, iThumbSize);
                } else
                    imgThumb.setImageResource(mediaFile.isDirectory() ?
                            R.drawable.type_folder :
                            Activity_Browse.getIconFromExt(Activity_Browse.getFileExt(mediaFile)));
            } else if (mediaFile.exists() && mediaFile.isDirectory()) {
                imgThumb.setImageResource(R.drawable.type_folder);
            } else {
                imgThumb.setImageResource(R.drawable.type_unkown);
            }
        }
        tvMediaPath.setText(mediaPath);
        edMediaName.setText(mediaName);
        edDescription.setText(mediaDescription);
        edKeywords.setText(mediaKeywords);
        // Re-runs the tag field's formatting after its text is replaced.
        edKeywords.format(true);
        edPhysicalLocation.setText(physicalLocation);

        refreshAttachments();
    }

    /**
     * The camera button needs the camera permission and every other choose button needs storage.
     * After the request, it continues only if the permissions are now held, so a denial does
     * nothing.
     */
    public void onChooseClick(final View btn) {

        final String[] perms = (btn.getId() != R.id.btnChooseFromCamera) ?
                PermissionManager.PERMISSION_STORAGE :
                PermissionManager.PERMISSION_CAMERA;

        PermissionManager.getInstance(Activity_Media_Entry.this).set(new PermissionManager.AfterPermissions() {
            @Override
            public void afterResult(int result) {
                if (PermissionManager.hasSelfPermission(Activity_Media_Entry.this, perms))
                    onChooseClickEx(btn);
            }
        }).request(perms);
    }

    /**
     * Browser-based picks return request 100 with a PICKED_ITEM path, and the system image or
     * video pickers return request 100 with a content Uri under 101. The camera writes to a file
     * whose Uri is kept on attachmentHelper for request 260. An unmatched button id opens the
     * browser with no extras under request 100.
     */
    public void onChooseClickEx(View btn) {
        Intent intent = new Intent(Activity_Media_Entry.this, Activity_Browse.class);
        switch (btn.getId()) {
            case R.id.btnChooseFolder:
                intent.putExtra("BROWSE_MODE", "BROWSE_MODE_DIR");
                intent.putExtra("FILE_TYPE", "ALL");
                intent.putExtra("SCAN_MODE", "ALL");
                break;
            case R.id.btnChooseAll:
                intent.putExtra("BROWSE_MODE", "BROWSE_MODE_FILE");
                intent.putExtra("FILE_TYPE", "ALL");
                intent.putExtra("SCAN_MODE", "ALL");
                break;
            case R.id.btnChooseAudio:
                intent.putExtra("BROWSE_MODE", "BROWSE_MODE_FILE");
                intent.putExtra("FILE_TYPE", "AUDIOS");
                intent.putExtra("SCAN_MODE", "ALL");
                break;
            case R.id.btnChooseVideo:
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                startActivityForResult(intent, 101);
                return;
            case R.id.btnChooseImage:
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 101);
                return;
            case R.id.btnChooseFromCamera:
                attachmentHelper.cameraImgUri = Uri.fromFile(Activity_Browse.callCameraIntent(context, 260));
                return;
        }

        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The Drive helper and the attachment helper get first claim on every result. Results they
        // consume return before the request-code switch and before super.
        if (mGoogleDriveHelper.handleResult(requestCode, resultCode, intent))
            return;

        if (attachmentHelper.validateAttachResult(requestCode, resultCode, intent)) {
            refreshAttachments();
            isContentChanged = true;
            return;
        }
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    String mediaPath = intent.getStringExtra("PICKED_ITEM");
                    // A new file resets name, description, keywords and location to the picked
                    // file's defaults.
                    setValues(mediaPath, new File(mediaPath).getName(), "", "", "");
                    changeView(VIEW_MODE_ENTRY);
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    // The picker returns a content Uri, which is converted to a file path so that
                    // setValues can check the file and build the thumbnail.
                    String path = Activity_Browse.uriToPathI(context, uri.toString());
                    setValues(path, new File(path).getName(), "", "", "");
                    changeView(VIEW_MODE_ENTRY);
                }
                break;
            case 260:
                if (resultCode == RESULT_OK) {
                    // Reads back the file path that was saved when the camera was launched.
                    String path = attachmentHelper.cameraImgUri.getPath();
                    setValues(path, new File(path).getName(), "", "", "");
                    changeView(VIEW_MODE_ENTRY);
                }
                break;

            case REQ_ATTACHMENTS:
                // Attachment changes are applied only in edit mode and mark the content as
                // changed.
                if (resultCode == RESULT_OK && EditMode) {
                    ArrayList<ContentValues> alAttachments = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    isContentChanged = true;
                    attachmentHelper.setData(alAttachments);
                    attachmentHelper.refreshAttachments();
                }
                break;

            // Replaces only the file. The current description, keywords and location are passed
            // back in so setValues keeps them, and mMediaChanged makes saveMedia store the new
            // path.
            case 10101:
                if (resultCode == RESULT_OK) {
                    String mediaPath = intent.getStringExtra(Intent.EXTRA_TEXT);
                    setValues(mediaPath, new File(mediaPath).getName(), edDescription.getText().toString(), edKeywords.getText().toString(), edPhysicalLocation.getText().toString());
                    changeView(VIEW_MODE_ENTRY);
                    isContentChanged = true;
                    mMediaChanged = true;
                }
                break;

            case 13232:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        // A "recent" pick copies name, description, keywords and location from an
                        // earlier record but keeps this item's path. A plain pick replaces only
                        // the keyword text.
                        if (intent.getBooleanExtra("RECENT", false)) {
                            ContentValues values = intent.getParcelableExtra("RECENT_DATA");
                            setValues(tvMediaPath.getText().toString(),
                                    values.getAsString("MEDIA_NAME"),
                                    values.getAsString("MEDIA_DESCRIPTION"),
                                    values.getAsString("MEDIA_KEYS"),
                                    values.getAsString("PHY_LOC"));
                        } else {
                            String text = "";
                            if (intent != null) {
                                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                                    text = intent.getStringExtra(Intent.EXTRA_TEXT);
                                }
                            }
                            edKeywords.setText(text);
                            edKeywords.format(true);
                        }

                        isContentChanged = true;

                        getIntent().getBooleanExtra("FORCE_KEYWORD", false);
                    }
                } else if (getIntent().getBooleanExtra("FORCE_KEYWORD", false)) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    showFocus(edKeywords);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Open and share act only in read-only mode, while the thumbnail opens the file in both modes.
     * attachmentHelper then gets a chance to handle the same click.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAttachments:
                Activity_Attachments.showAttachments(Activity_Media_Entry.this, EditMode, attachmentHelper.getData());
                break;
            case R.id.btnOpenMedia:
                if (!EditMode)
                    Activity_Browse.openAFile(context, tvMediaPath.getText().toString());
                break;
            case R.id.btnShareMedia:
                if (!EditMode)
                    Activity_Browse.shareAFile(context, tvMediaPath.getText().toString());
                break;
            case R.id.imgThumb:
                if (EditMode)
                    Activity_Browse.openAFile(context, tvMediaPath.getText().toString());
                else Activity_Browse.openAFile(context, tvMediaPath.getText().toString());
                break;
        }
        if (attachmentHelper.onClick(v))
            return;
    }

    @Override
    public void onBackPressed() {
        // Unsaved changes go through the confirm dialog. Otherwise the screen closes with result
        // RES_REFRESH and the original intent.
        if (isContentChanged)
            confirmCancel();
        else {
            hideFocus(edKeywords);
            setResult(RES_REFRESH, getIntent());
            finish();
        }
    }

    /**
     * "Yes" saves, which finishes the screen unless saveMedia rejects an empty name. "No" closes
     * without setting a result.
     */
    public void confirmCancel() {
        if (isContentChanged) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.action_confirm)
                    .setMessage(R.string.msg_save_changes)
                    .setPositiveButton(R.string.action_yes_need, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            saveMedia();
                        }
                    })
                    .setNegativeButton(R.string.action_no_need, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            hideFocus(edKeywords);
                            dialog.cancel();
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .show();
        } else {
            hideFocus(edKeywords);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so refreshScreen can swap the menu later.
        mainMenu = menu;
        int menuId = R.menu.ja_menu_edit_delete_close;
        // The edit/delete menu appears only for an existing record outside edit mode and without
        // FORCE or forceEditApps, matching refreshScreen's read-only branch.
        if (RECORD_ID > 0 && !forceEditApps && !getIntent().getBooleanExtra("FORCE", false) && !EditMode) {
            menuId = R.menu.ja_menu_edit_delete_close;
        } else {
            menuId = R.menu.ja_menu_save_cancel;
        }
        getMenuInflater().inflate(menuId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit:
                refreshScreen(true);
                break;
            case R.id.action_save:
                saveMedia();
                break;
            case R.id.action_delete:

                // After the delete, isContentChanged is cleared so onBackPressed skips the save
                // dialog and closes with RES_REFRESH.
                mediaTracks.deleteMedia(RECORD_ID, "M", new Runnable() {
                    @Override
                    public void run() {
                        isContentChanged = false;
                        onBackPressed();
                    }
                });
                break;
            case R.id.action_cancel:
                onBackPressed();
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(context, "");
                break;
        }
        return false;
    }

    /**
     * In bulk mode, each selected item gets its own merged keyword list; otherwise the form is
     * saved as one record. Both paths pass any queued uploads to Activity_Media.saveToGoogleDrive
     * and then finish with a result.
     */
    public void saveMedia() {
        ArrayList<Pair<Integer, String>> alUploads = new ArrayList<>();
        if (selectionList != null && selectionList.size() > 0) {
            // Example merge: common "beach,sun", item "beach,sun,trip" and box "beach,holiday"
            // give "trip,beach,holiday". Keywords the item had beyond the shared set survive,
            // shared ones survive only if still in the box, and every keyword is stored in
            // lowercase without duplicates.
            List commonKeywordList = Arrays.asList(mCommonKeywords.split(","));
            for (int i = 0; i < selectionList.size(); i++) {
                ArrayList<String> keywords = new ArrayList<>();
                List<String> itemKeywordList = Arrays.asList(selectionList.get(i).getAsString("media_keys").split(","));
                for (int j = 0; j < itemKeywordList.size(); j++) {
                    String keyword = itemKeywordList.get(j).toLowerCase().trim();
                    if (commonKeywordList.indexOf(keyword) < 0 && keywords.indexOf(keyword) < 0)
                        keywords.add(keyword);
                }

                List<String> boxKeywordList = Arrays.asList(edKeywords.getText().toString().split(","));
                for (int j = 0; j < boxKeywordList.size(); j++) {
                    if (!boxKeywordList.get(j).trim().equals("") && keywords.indexOf(boxKeywordList.get(j).toLowerCase().trim()) < 0) {
                        keywords.add(boxKeywordList.get(j).toLowerCase().trim());
                    }
                }

                String mergedKeywords = "";
                for (int k = 0; k < keywords.size(); k++) {
                    mergedKeywords += (mergedKeywords.equals("") ? "" : ",") + keywords.get(k);
                }

                int mediaid = selectionList.get(i).getAsInteger("media_id");
                String mediapath = selectionList.get(i).getAsString("path");
                File f = new File(mediapath);
                ContentValues mediaVal = new ContentValues();
                mediaVal.put("MEDIA_NAME", selectionList.get(i).getAsString("name"));
                mediaVal.put("MEDIA_PATH", mediapath);
                mediaVal.put("MEDIA_KEYS", mergedKeywords);
                mediaVal.put("MTYPE", MediaTracks.getType(f.getName()));
                // A media_id of 0 means the item has no record yet, so it also gets a description,
                // type "M", timestamps and empty location and Drive fields.
                if (mediaid == 0) {
                    mediaVal.put("MEDIA_DESCRIPTION", selectionList.get(i).getAsString("description"));
                    mediaVal.put("MEDIA_TYPE", "M");
                    mediaVal.put("LAST_TIME", DateUtils.getDateTimeStr());
                    mediaVal.put("TIME", DateUtils.getDateTimeStr());
                    mediaVal.put("PHY_LOC", "");
                    mediaVal.put("GDRIVE_ID", "");

                }

                // Emptied before every bulk save, so no item saves attachments left over from an
                // earlier record.
                mediaTracks.attachments.alAttachments.clear();
                mediaTracks.saveOrUpdate(mediaid, mediaVal);

                // Queues an upload when the switch is on and the item is new or has no Drive id.
                // The pair takes mediaTracks.ID as read after saveOrUpdate.
                if (swSaveToGDrive.isChecked() && (mediaid == 0 || TextUtils.isEmpty(selectionList.get(i).getAsString("GDRIVE_ID")))) {
                    alUploads.add(new Pair<>(mediaTracks.ID, mediapath));
                }
            }

            Activity_Media.saveToGoogleDrive(alUploads);

            hideFocus(edKeywords);
            // A bulk save returns RESULT_OK, while the single-record paths return RES_REFRESH.
            setResult(RESULT_OK, getIntent());
            finish();
            return;
        }

        // An empty name falls back to the MEDIA_NAME extra when the caller supplied one.
        if (edMediaName.getText().toString().trim().equals("") && getIntent().hasExtra("MEDIA_NAME")) {
            edMediaName.setText(getIntent().getStringExtra("MEDIA_NAME"));
        }

        // A non-blank name is required unless FORCE_KEYWORD is set, in which case the record saves
        // even with an empty name.
        if (!edMediaName.getText().toString().trim().equals("") || getIntent().getBooleanExtra("FORCE_KEYWORD", false)) {
            ContentValues mediaVal = new ContentValues();
            mediaVal.put("MEDIA_NAME", edMediaName.getText().toString().trim());
            mediaVal.put("MEDIA_DESCRIPTION", edDescription.getText().toString().trim());
            mediaVal.put("MEDIA_KEYS", edKeywords.getText().toString().trim());
            mediaVal.put("MEDIA_TYPE", "M");
            mediaVal.put("LAST_TIME", DateUtils.getDateTimeStr());
            // Path and creation TIME are written only for a new record or after request 10101
            // replaced the file. Ordinary edits therefore keep the stored path and original time.
            if (RECORD_ID <= 0 || mMediaChanged) {
                mediaVal.put("TIME", DateUtils.getDateTimeStr());
                mediaVal.put("MEDIA_PATH", tvMediaPath.getText().toString().trim());
            }
            String mediaType = MediaTracks.getType(tvMediaPath.getText().toString());
            mediaVal.put("MTYPE", mediaType);
            mediaVal.put("PHY_LOC", edPhysicalLocation.getText().toString());
            if (RECORD_ID <= 0)
                mediaVal.put("GDRIVE_ID", "");

            mediaTracks.attachments.alAttachments.clear();
            // The attachment list on mediaTracks is replaced with the helper's current list before
            // saving, so removed attachments are not kept.
            CustomAdapter.merge(attachmentHelper.getData(), mediaTracks.attachments.alAttachments);
            mediaTracks.saveOrUpdate(RECORD_ID, mediaVal);

            // Re-opens the record and queues its stored path only when its GDRIVE_ID is still
            // empty.
            if (swSaveToGDrive.isChecked() && mediaTracks.openMedia(RECORD_ID) && TextUtils.isEmpty(mediaTracks.record().getAsString("GDRIVE_ID"))) {
                alUploads.add(new Pair<>(mediaTracks.ID, mediaTracks.record().getAsString("MEDIA_PATH")));
            }

            Activity_Media.saveToGoogleDrive(alUploads);

            hideFocus(edKeywords);
            setResult(RES_REFRESH, getIntent());
            finish();
        } else {
            // With no name the screen stays open and nothing is written.
            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_enter_name));
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard for the description field before the activity is torn down.
        hideFocus(edDescription);
        super.onDestroy();
    }

    public void calculateNumberOfColumns() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Dividing widthPixels by density gives the width in dp, and applyDimension with DIP
        // converts it back, so w is about widthPixels. For example, 1080 px over 3 columns gives
        // iWidth 360 and iThumbSize 180.
        float w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (displayMetrics.widthPixels / displayMetrics.density), context.getResources().getDisplayMetrics());
        iNumOfColumns = 3;
        iWidth = (int) (w / iNumOfColumns);
        iHeight = (int) (w / iNumOfColumns);
        iThumbSize = (int) (iWidth * 0.5);

    }
}
