/*
 * Lets the user create, view and edit one document record, or retag several shared items at once;
 * records are read and written through a MediaTracks store of type "D". onCreate reads the
 * launching intent, and refreshScreen then switches the fields between read-only and editable and
 * calls refreshView to load data. refreshView fills the form from a stored record, a file path, a
 * shared list or a package extra. Results from pickers, the camera, the scanner, keyword selection
 * and attachments come back through onActivityResult and change the form. saveMedia writes the
 * form, or the merged keywords of a multi-selection, and closes the screen.
 */
package main.java.com.selvavia._new_ui.module_documents;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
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
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.TagEditText;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class Activity_Document_Entry extends ActivityEx {
    /**
     * Shows the panel of buttons for choosing a file (svChoose); used when no record is loaded
     * yet.
     */
    public static final int VIEW_MODE_CHOOSE = 1;
    /**
     * Shows the panel of entry fields (svEntry); used once a record or file is known.
     */
    public static final int VIEW_MODE_ENTRY = 2;
    /**
     * Id of the record being shown; 0 means a new record, and refreshView may set it from a single
     * shared item.
     */
    private int RECORD_ID = 0;
    /**
     * Keeps the fields editable when true; it is only assigned here, so only the EditMode flag and
     * the FORCE extra change the mode in the shown code.
     */
    private boolean forceEditApps = false;
    /**
     * Set by the text watcher and by most results; onBackPressed uses it to ask before discarding
     * changes.
     */
    public boolean isContentChanged = false;
    /**
     * Kept so refreshScreen can swap the menu later; it stays null until onCreateOptionsMenu runs.
     */
    private Menu mainMenu;
    private TextInputLayout edtMediaName;
    private EditText edMediaName;
    private EditText edDescription;
    private TagEditText edKeywords;
    private EditText edPhysicalLocation;
    private LinearLayout llHeader;
    private LinearLayout llFileActions;
    private ImageView imgThumb;
    private TextView tvMediaPath;
    private ScrollView svChoose;
    private ScrollView svEntry;
    private int iWidth;
    private int iHeight;
    private int iThumbSize;
    private int iNumOfColumns;
    private Button btnAttachments;
    /**
     * True while the fields are editable; refreshScreen and refreshAttachments pass it to the
     * attachment helper.
     */
    private Boolean EditMode = false;
    AttachmentHelper<ContentValues> attachmentHelper;
    private MediaTracks mediaTracks;
    /**
     * Items shared through EXTRA_STREAM; a size above 1 switches saveMedia to multi-item keyword
     * merging.
     */
    ArrayList<ContentValues> selectionList;
    /**
     * Set only after the scanner supplies a new file, so saveMedia rewrites MEDIA_PATH and TIME of
     * an existing record.
     */
    private Boolean mMediaChanged = false;
    /**
     * Keywords shared by all selected items as shown in the editor; saveMedia removes them from
     * each item before adding the edited ones.
     */
    String mCommonKeywords = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_media_entry);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Must run before setValues, which loads image thumbnails at iThumbSize.
            calculateNumberOfColumns();
            // Opens the store for records of type "D", the same code saveMedia and the delete
            // action use.
            mediaTracks = new MediaTracks(context, Db, "D");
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

            llHeader.setVisibility(View.VISIBLE);
            llFileActions.setVisibility(View.VISIBLE);
            selectionList = new ArrayList<>();

            attachmentHelper = new AttachmentHelper<>(Activity_Document_Entry.this, btnAttachments
                    .getRootView(), btnAttachments);

            // Read-only only when an existing record is opened without the EDIT extra; e.g. ID=5,
            // EDIT=false gives refreshScreen(false), while ID=0 always gives an editable form.
            refreshScreen((RECORD_ID > 0) && (!EditMode) ? false : true);
            edPhysicalLocation.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            Log.e("onCreate", ex.toString());
        }
    }

    /**
     * Sets EditMode and configures the fields for it, then picks the view panel and reloads
     * attachments and data.
     */
    private void refreshScreen(boolean isEdit) {
        EditMode = isEdit;
        int mainMenuResourceId = R.menu.ja_menu_edit_delete_close;
        // The FORCE extra or forceEditApps keep the form editable even when isEdit is false.
        if (!EditMode && !forceEditApps && !getIntent().getBooleanExtra("FORCE", false)) {
            updateViewReadOnly(edMediaName);
            updateViewReadOnly(edPhysicalLocation);
            updateViewReadOnly(edDescription);
            updateViewReadOnly(edKeywords);
            // Removes the dropdown arrow so the keyword field has no tap target in read-only mode.
            edKeywords.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // LinkMovementMethod lets links in the read-only text be followed.
            edMediaName.setMovementMethod(LinkMovementMethod.getInstance());
            edPhysicalLocation.setMovementMethod(LinkMovementMethod.getInstance());
            edDescription.setMovementMethod(LinkMovementMethod.getInstance());
            edKeywords.setMovementMethod(LinkMovementMethod.getInstance());
            tvMediaPath.setVisibility(View.VISIBLE);

        } else {
            mainMenuResourceId = R.menu.ja_menu_save_cancel;
            updateViewEditable(edMediaName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            updateViewEditable(edPhysicalLocation, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            updateViewEditable(edDescription, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            updateViewEditable(edKeywords, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edKeywords.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
            // Arrow-key movement lets the cursor move through the editable text.
            edMediaName.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            edDescription.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            edKeywords.setMovementMethod(LinkMovementMethod.getInstance());
            tvMediaPath.setVisibility(View.GONE);
            // Open and share buttons are hidden while editing; their handlers also check EditMode.
            llFileActions.setVisibility(View.GONE);

            // Registers the fields for context menus while editing.
            registerForContextMenu(edMediaName);
            registerForContextMenu(edDescription);
            registerForContextMenu(edPhysicalLocation);
            // One shared watcher marks any edit in the four fields as a change.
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

            edMediaName.addTextChangedListener(textWatcher);
            edPhysicalLocation.addTextChangedListener(textWatcher);
            edDescription.addTextChangedListener(textWatcher);
            edKeywords.addTextChangedListener(textWatcher);
            edKeywords.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // A tap on the right-hand drawable opens the keyword selection
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Index 2 of getCompoundDrawables is the right-hand drawable set in the
                        // edit branch; a release within its width from the right edge counts as a
                        // tap on it.
                        if (motionEvent.getRawX() >= (edKeywords.getRight() - edKeywords.getCompoundDrawables()[2].getBounds().width())) {
                            Intent intent = new Intent(context, Activity_Keyword_Selection.class);
                            intent.putExtra("android.intent.extra.TEXT", edKeywords.getText().toString().trim());
                            intent.putExtra("SHOW_RECENT", false);
                            // Request code 13232 is handled in onActivityResult, which replaces
                            // the keywords or copies a recent record.
                            startActivityForResult(intent, 13232);
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
        // On the first call from onCreate the menu is not built yet, so onCreateOptionsMenu
        // inflates it; later calls swap it here.
        if (mainMenu != null) {
            mainMenu.clear();
            getMenuInflater().inflate(mainMenuResourceId, mainMenu);
        }
        // A new record starts on the choose panel; refreshView may switch to the entry panel if
        // the intent supplies a file.
        changeView(RECORD_ID > 0 ? VIEW_MODE_ENTRY : VIEW_MODE_CHOOSE);
        refreshAttachments();
        refreshView();
        // Reset last, because setValues inside refreshView fires the text watcher and would
        // otherwise mark the form changed.
        isContentChanged = false;
    }

    /**
     * With the FORCE extra, opens keyword selection, or focuses the keyword field, shortly after
     * the form is filled.
     */
    private void afterForceShow() {
        if(getIntent().getBooleanExtra("FORCE", false)){
            // The 100 ms delay lets the form settle before the next screen or the keyboard
            // appears; the timer cancels itself after its one run.
            final Timer forceShowTimer = new Timer();
            forceShowTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    forceShowTimer.cancel();
                    // Timer tasks run on a background thread, so the view work is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Keyword selection opens if there are no keywords yet or if
                            // FORCE_KEYWORD demands it; otherwise only the keyboard focus is
                            // given.
                            if(edKeywords.getText().toString().trim().equals("") || getIntent().getBooleanExtra("FORCE_KEYWORD", false)) {
                                Intent intent = new Intent(context, Activity_Keyword_Selection.class);
                                intent.putExtra("android.intent.extra.TEXT", edKeywords.getText().toString().trim());
                                intent.putExtra("SHOW_RECENT", false);
                                startActivityForResult(intent, 13232);
                            }else{
                                showFocus(edKeywords);
                            }
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Loads the form data; it clears the selection list and attachment data first, so a repeated
     * call starts empty.
     */
    private void refreshView() {
        selectionList.clear();
        attachmentHelper.clearData();
        if (RECORD_ID > 0) {
            // If the record can no longer be opened, the screen closes.
            if (mediaTracks.openMedia(RECORD_ID)) {
                if (mediaTracks.attachments.alAttachments != null) {
                    // Attachments of the stored record go to the helper, which shows them and
                    // later returns them to saveMedia.
                    attachmentHelper.setData(mediaTracks.attachments.alAttachments);
                }
                setValues(mediaTracks.record().getAsString("MEDIA_PATH"),
                    mediaTracks.record().getAsString("MEDIA_NAME"),
                    mediaTracks.record().getAsString("MEDIA_DESCRIPTION"),
                    mediaTracks.record().getAsString("MEDIA_KEYS"),
                    mediaTracks.record().getAsString("PHY_LOC"));
                // Records the viewing time of this record in the media_documents table.
                updateLastView("media_documents", "LAST_VIEW", "ID", RECORD_ID);
                changeView(VIEW_MODE_ENTRY);
                afterForceShow();
            } else {
                finish();
            }
        } else {
            String strPhotoPath = "", strMediaName = "";
            // The source is chosen in order: a plain path in EXTRA_TEXT, then a shared list in
            // EXTRA_STREAM, then an app's package name.
            if(getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                strPhotoPath = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                // The file name becomes the default name, e.g. "/sdcard/Docs/report.pdf" gives
                // "report.pdf".
                strMediaName = new File(strPhotoPath).getName();
                changeView(VIEW_MODE_ENTRY);
                afterForceShow();
            }else if(getIntent().hasExtra(Intent.EXTRA_STREAM)){
                selectionList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(selectionList != null){
                    // With several items only the keyword field stays visible, showing the
                    // keywords the items have in common.
                    if(selectionList.size() > 1){
                        llHeader.setVisibility(View.GONE);
                        llFileActions.setVisibility(View.GONE);
                        edPhysicalLocation.setVisibility(View.GONE);
                        btnAttachments.setVisibility(View.GONE);
                        edDescription.setVisibility(View.GONE);

                        mCommonKeywords = getCommonKeywords();

                        setValues("", "", "", mCommonKeywords, "");
                        changeView(VIEW_MODE_ENTRY);
                        afterForceShow();
                    }else{
                        // A single item is loaded by its media_id and path, then refreshView runs
                        // again; its first line clears selectionList, so saveMedia takes the
                        // single-record path. With media_id 0 the second run takes the EXTRA_TEXT
                        // branch.
                        RECORD_ID = selectionList.get(0).getAsInteger("media_id");
                        getIntent().putExtra(Intent.EXTRA_TEXT, selectionList.get(0).getAsString("path"));
                        refreshView();
                    }
                    // Returns so the empty setValues below does not overwrite what was just shown.
                    return;
                }

            }else if(getIntent().hasExtra("package")) {
                strPhotoPath = getIntent().getStringExtra("package");
                strMediaName = getIntent().getStringExtra("appName");
                changeView(VIEW_MODE_ENTRY);
            }
            // Also reached when EXTRA_STREAM holds no list, giving an empty form.
            setValues(strPhotoPath, strMediaName, "", "", "");
        }
    }

    // Keywords that appear in every selected item, lower-cased and comma separated.
    private String getCommonKeywords(){
        // Builds one list of trimmed, non-empty keywords for each selected item; an item with no
        // keywords gets a single "" entry.
        ArrayList<ArrayList<String>> keysList = new ArrayList<>();
        for (int i = 0; i < selectionList.size(); i++) {
            keysList.add(new ArrayList<String>());
            String[] arr = selectionList.get(i).getAsString("media_keys").split(",");
            for(int a = 0; a < arr.length; a++){
                if(!arr[a].trim().equals("")) {
                    keysList.get(keysList.size() - 1).add(arr[a].trim());
                }
            }
            if(keysList.get(keysList.size() - 1).size() == 0){
                keysList.get(keysList.size() - 1).add("");
            }
        }

        ArrayList<String> commonKeys = new ArrayList<String>();
        for (int i = 0; i < keysList.size(); i++) {
            for(int a = 0; a < keysList.get(i).size(); a++){
                String key = keysList.get(i).get(a).toLowerCase().trim();

                // A key already accepted is skipped; otherwise it is accepted only if each other
                // item has a key equal to it ignoring case.
                if(commonKeys.indexOf(key) < 0){
                    boolean blnFound = true;
                    for(int c = 0; c < keysList.size(); c++){
                        if(i != c){
                            boolean blnCurrentFound = false;
                            for(int d = 0; d < keysList.get(c).size(); d++){
                                if(key.equalsIgnoreCase(keysList.get(c).get(d).toLowerCase().trim())){
                                    blnCurrentFound = true;
                                }
                            }
                            // Example: items "Tax,Work" and "work,Home" give only "work"; if one
                            // item has no keywords its list is just "", so no key of the others
                            // matches and the result is "".
                            blnFound = blnFound && blnCurrentFound;
                        }
                    }

                    if(blnFound && commonKeys.indexOf(key) < 0){
                        commonKeys.add(key);
                    }
                }
            }
        }

        String keywords = "";
        for (int i = 0; i < commonKeys.size(); i++) {
            keywords = keywords + (keywords.equals("") ? "" : ",") + commonKeys.get(i);
        }

        return keywords;
    }

    /**
     * Passes the current mode to the helper before it redraws, so the attachment view follows
     * EditMode.
     */
    private void refreshAttachments() {
        try {
            attachmentHelper.setEditMode(EditMode);
            attachmentHelper.refreshAttachments();
        } catch (Exception ex) {
            Log.e("refreshAttachments", ex.toString(), ex);
        }
    }

    /*!
     * @discussion Makes the EditText non-editable by touch.
     *
     * @param editText  Refers to EditText Widget used in the Activity.
     */
    private void updateViewReadOnly(EditText editText) {
        editText.setFocusableInTouchMode(false);

        editText.setFocusable(true);
    }

    /*!
     * @discussion Makes the EditText editable by touch.
     *
     * @param editText  Refers to EditText Widget used in the Activity.
     *
     * @param inputtype  Refers to the Type of input used.
     */
    private void updateViewEditable(EditText editText, int inputtype) {
        editText.setFocusableInTouchMode(true);

        editText.setFocusable(true);
    }

    // --------------------------------------------------------------------------------------------------
    // START: CLASS MEMBERS
    // --------------------------------------------------------------------------------------------------
    public void changeView(int viewMode) {
        switch (viewMode) {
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
     * Fills the thumbnail and all fields in one go; callers pass "" for any field they want empty,
     * and the path must not be null since equals is called on it.
     */
    public void setValues(String strMediaPath,
                          String strMediaName,
                          String strMediaDescription,
                          String strMediaKeys,
                          String strPhysicalLocation) {
        // An empty path shows the unknown-type icon; a missing path shows it too, and an existing
        // folder shows the folder icon.
        if (strMediaPath.equals("")) {
            imgThumb.setImageResource(R.drawable.type_unkown);
        } else {
            File oFile = new File(strMediaPath);
            if (!oFile.exists() || !oFile.isFile()) {
                if (oFile.exists() && oFile.isDirectory()) {
                    imgThumb.setImageResource(R.drawable.type_folder);
                } else {
                    imgThumb.setImageResource(R.drawable.type_unkown);
                }
            } else {
                String strType = Activity_Browse.getTypeFromName(oFile);
                String strExt = Activity_Browse.getFileExt(oFile);
                // Files that are not images, videos or apk files get an icon chosen from their
                // extension.
                if (!strType.equals("IMAGES") && !strType.equals("VIDEOS") && !strExt.equalsIgnoreCase("apk")) {
                    /*Other file types get an icon based on their extension*/
                    int id = R.drawable.type_folder;
                    if (!oFile.isDirectory()) {
                        String fileExt = Activity_Browse.getFileExt(oFile);
                        id = Activity_Browse.getIconFromExt(fileExt);
                    }
                    imgThumb.setImageResource(id);
                }
                else if(strExt.equalsIgnoreCase("apk")){
                    // An apk gets a thumbnail bitmap from Activity_Browse.
                    Bitmap bmImg = Activity_Browse.getThumbnailBitmap(context, strMediaPath);
                    imgThumb.setImageBitmap(bmImg);
                }else {
                    // Images and videos are loaded as a square of iThumbSize pixels.
                    ImageHelper.loadBitmap(strMediaPath, imgThumb, iThumbSize, iThumbSize);
                }


            }
        }
        tvMediaPath.setText(strMediaPath);
        edMediaName.setText(strMediaName);
        edDescription.setText(strMediaDescription);
        edKeywords.setText(strMediaKeys);
        // Formats the keyword text right after it is set, as the other keyword updates also do.
        edKeywords.format(true);
        edPhysicalLocation.setText(strPhysicalLocation);

        // Attachments are redrawn every time the form is filled.
        refreshAttachments();
    }

    /**
     * Asks for camera permission for the camera button and storage permission for the others, then
     * continues only if the permission was granted.
     */
    public void onChooseClick(final View btn) {
        final String[] perms;
        if (btn.getId() == R.id.btnChooseFromCamera) {
            perms = PermissionManager.PERMISSION_CAMERA;
        } else {
            perms = PermissionManager.PERMISSION_STORAGE;
        }
        PermissionManager.getInstance(Activity_Document_Entry.this).set(new PermissionManager.AfterPermissions() {
            @Override
            public void afterResult(int requestCode) {
                if (PermissionManager.hasSelfPermission(Activity_Document_Entry.this, perms)) {
                    onChooseClickEx(btn);
                }
            }
        }).request(perms);
    }

    /**
     * Launches the chooser for the pressed button; results come back as request code 100 from the
     * browser, 101 from the system picker and 260 from the camera.
     */
    public void onChooseClickEx(View chooseBtn) {
        Intent oIntent = new Intent(this, Activity_Browse.class);
        switch (chooseBtn.getId()) {
            case R.id.btnChooseAll:
                oIntent.putExtra("BROWSE_MODE", "BROWSE_MODE_FILE");
                oIntent.putExtra("FILE_TYPE", "ALL");
                oIntent.putExtra("SCAN_MODE", "ALL");
                break;
            case R.id.btnChooseAudio:
                oIntent.putExtra("BROWSE_MODE", "BROWSE_MODE_FILE");
                oIntent.putExtra("FILE_TYPE", "AUDIOS");
                oIntent.putExtra("SCAN_MODE", "ALL");
                break;
            case R.id.btnChooseImage:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 101);
                return;
            case R.id.btnChooseVideo:
                Intent intentVideo = new Intent(Intent.ACTION_PICK);
                intentVideo.setType("video/*");
                startActivityForResult(intentVideo, 101);
                return;
            case R.id.btnChooseFolder:
                oIntent.putExtra("BROWSE_MODE", "BROWSE_MODE_DIR");
                oIntent.putExtra("FILE_TYPE", "ALL");
                oIntent.putExtra("SCAN_MODE", "ALL");
                break;
            case R.id.btnChooseFromCamera:
                // Keeps the camera output location in the helper; the 260 result reads the path
                // back from it.
                attachmentHelper.cameraImgUri = Uri.fromFile(Activity_Browse.callCameraIntent(context, 260));
                return;
        }
        startActivityForResult(oIntent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results belonging to the attachment helper are handled first and mark the form changed.
        if (attachmentHelper.validateAttachResult(requestCode, resultCode, data)) {
            refreshAttachments();
            isContentChanged = true;
            return;
        }

        switch (requestCode) {
            case 13232:
                if(resultCode == RESULT_OK) {
                    if(data != null) {
                        // A recent entry replaces name, description, keywords and location, while
                        // the current media path is kept.
                        if (data.getBooleanExtra("RECENT", false)) {
                            ContentValues recentData = data.getParcelableExtra("RECENT_DATA");

                            setValues(tvMediaPath.getText().toString(),
                                    recentData.getAsString("MEDIA_NAME"),
                                    recentData.getAsString("MEDIA_DESCRIPTION"),
                                    recentData.getAsString("MEDIA_KEYS"),
                                    recentData.getAsString("PHY_LOC"));
                        } else {
                            String strKeywords = "";
                            if (data != null && data.hasExtra(Intent.EXTRA_TEXT)) {
                                strKeywords = data.getStringExtra(Intent.EXTRA_TEXT);
                            }
                            edKeywords.setText(strKeywords);
                            edKeywords.format(true);
                        }

                        isContentChanged = true;
                        getIntent().getBooleanExtra("FORCE_KEYWORD", false);
                    }
                }else{
                    // Cancelling a forced keyword choice closes the screen with RESULT_CANCELED;
                    // otherwise the keyword field gets focus.
                    if(getIntent().getBooleanExtra("FORCE_KEYWORD", false)){
                        setResult(RESULT_CANCELED);
                        finish();
                    }else {
                        showFocus(edKeywords);
                    }
                }
                break;
            // A file from the document scanner replaces the media and name but keeps the typed
            // description, keywords and location.
            case 10101:
                if(resultCode == RESULT_OK){
                    String strPhotoPath = data.getStringExtra(Intent.EXTRA_TEXT);
                    setValues(strPhotoPath,
                            new File(strPhotoPath).getName(),
                            edDescription.getText().toString(),
                            edKeywords.getText().toString(),
                            edPhysicalLocation.getText().toString());
                    changeView(VIEW_MODE_ENTRY);
                    isContentChanged = true;
                    // Makes saveMedia write the new path and TIME even for an existing record.
                    mMediaChanged = true;
                }
                break;
            case REQ_ATTACHMENTS:
                // Attachment lists are only accepted while editing.
                if (resultCode == RESULT_OK && EditMode) {
                    ArrayList<ContentValues> arrSaveFiles = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    isContentChanged = true;
                    attachmentHelper.setData(arrSaveFiles);
                    attachmentHelper.refreshAttachments();
                }
                break;
            case 100:
                if (resultCode == RESULT_OK) {
                    String strPhotoPath = data.getStringExtra("PICKED_ITEM");
                    setValues(strPhotoPath,
                            new File(strPhotoPath).getName(),
                            "",
                            "",
                            "");
                    changeView(VIEW_MODE_ENTRY);
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    // Converts the picked content URI into a file path before filling the form.
                    String strPhotoPath = Activity_Browse.uriToPathI(context, data.getData().toString());
                    setValues(strPhotoPath,
                            new File(strPhotoPath).getName(),
                            "",
                            "",
                            "");
                    changeView(VIEW_MODE_ENTRY);
                }
                break;
            case 260:
                if (resultCode == RESULT_OK) {
                    String strPhotoPath = attachmentHelper.cameraImgUri.getPath();
                    setValues(strPhotoPath,
                            new File(strPhotoPath).getName(),
                            "",
                            "",
                            "");
                    changeView(VIEW_MODE_ENTRY);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // While editing, a tap on the thumbnail offers to view the file or replace it with a
            // scan; otherwise it opens the file at once.
            case R.id.imgThumb:
                if (EditMode) {
                    final String[] items = new String[]{Lang.getString(context, R.string.action_view), Lang.getString(context, R.string.action_change)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case 0:
                                    Activity_Browse.openAFile(context, tvMediaPath.getText().toString());
                                    return;
                                case 1:
                                    Intent intent = new Intent(context, Activity_DocumentScan.class);
                                    intent.putExtra("BROWSE", true);
                                    // The scanner result arrives as request code 10101.
                                    startActivityForResult(intent, 10101);
                            }
                        }
                    });
                    builder.setNeutralButton(R.string.action_cancel, null);
                    builder.show();
                } else {
                    Activity_Browse.openAFile(context, tvMediaPath.getText().toString());
                }
                break;
            case R.id.btnAttachments:
                // Opens the attachments screen with the helper's current list; changes come back
                // through REQ_ATTACHMENTS.
                Activity_Attachments.showAttachments(this, EditMode, attachmentHelper.getData());
                break;
            case R.id.btnOpenMedia:
                if (!EditMode) {
                    Activity_Browse.openAFile(context, tvMediaPath.getText().toString());
                }
                break;
            case R.id.btnShareMedia:
                if (!EditMode) {
                    Activity_Browse.shareAFile(context, tvMediaPath.getText().toString());
                }
                break;
        }
        // Every click is also passed to the attachment helper.
        if (attachmentHelper.onClick(view)) {

        }
    }

    // --------------------------------------------------------------------------------------------------
    // END: CLASS MEMBERS
    // --------------------------------------------------------------------------------------------------

    // --------------------------------------------------------------------------------------------------
    // START: ACTIVITY ACTIONS
    // --------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Unsaved changes lead to a save prompt; otherwise the screen closes with RES_REFRESH and
        // the original intent.
        if (isContentChanged) {
            confirmCancel();
        } else {
            hideFocus(edKeywords);
            setResult(RES_REFRESH, getIntent());
            finish();
        }
    }

    /**
     * Yes saves, which may keep the screen open if the name is empty; No discards and closes.
     */
    public void confirmCancel() {
        if (isContentChanged) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.action_confirm)
                    .setMessage(R.string.msg_save_changes)
                    .setPositiveButton(R.string.action_yes_need, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            saveMedia();
                        }
                    })
                    .setNegativeButton(R.string.action_no_need, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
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
        mainMenu = menu;
        int mainMenuResourceId = R.menu.ja_menu_edit_delete_close;
        // The view menu appears only for an existing record that is not forced into edit mode; a
        // new record or FORCE always gets save and cancel.
        if (RECORD_ID > 0 && !forceEditApps && !getIntent().getBooleanExtra("FORCE", false)) {
            if (!EditMode)
                mainMenuResourceId = R.menu.ja_menu_edit_delete_close;
            else
                mainMenuResourceId = R.menu.ja_menu_save_cancel;
        } else {
            mainMenuResourceId = R.menu.ja_menu_save_cancel;
        }
        getMenuInflater().inflate(mainMenuResourceId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home || itemId == R.id.action_cancel) {
            onBackPressed();
        } else if (itemId == R.id.action_save) {
            saveMedia();
        } else if (itemId == R.id.action_delete) {
            // Deletes the record through the store; the callback clears the change flag so
            // onBackPressed closes without prompting.
            mediaTracks.deleteMedia(RECORD_ID, "D", new Runnable() {
                @Override
                public void run() {
                    isContentChanged = false;
                    Activity_Document_Entry.this.onBackPressed();
                }
            });
        } else if (itemId == R.id.action_edit) {
            // Switches the open record to edit mode, which also swaps the menu to save and cancel.
            refreshScreen(true);
        } else if (itemId == R.id.action_search) {
            Activity_QuickSearch.showSearchWindow(context, "");
        }
        return false;
    }

    /**
     * Saves either every shared item with merged keywords or the single form record, then closes
     * the screen.
     */
    public void saveMedia() {
        if(selectionList != null && selectionList.size() > 0){
            // The keywords that were shown as common; any the user removed from the editor are
            // dropped from every item.
            List<String> commonKeys = Arrays.asList(mCommonKeywords.split(","));
            for(int c = 0; c < selectionList.size(); c++) {
                List<String> arrList = new ArrayList<>();

                List<String> keysList = Arrays.asList(selectionList.get(c).getAsString("media_keys").split(","));
                for (int i = 0; i < keysList.size(); i++) {
                    String key = keysList.get(i).toLowerCase().trim();
                    // Keeps each item's own keywords that were not shown, lower-cased and without
                    // duplicates.
                    if(commonKeys.indexOf(key) < 0) {
                        if (arrList.indexOf(key) < 0) {
                            arrList.add(key);
                        }
                    }
                }

                // Adds the edited keywords to every item; e.g. common "work", item "Tax,Work" and
                // editor "work,urgent" give "tax,work,urgent".
                List<String> newKeysList = Arrays.asList(edKeywords.getText().toString().split(","));
                for(int i = 0; i < newKeysList.size(); i++){
                    String key = newKeysList.get(i).toLowerCase().trim();
                    if(!key.equals("") && arrList.indexOf(key) < 0){
                        arrList.add(newKeysList.get(i).toLowerCase().trim());
                    }
                }

                String strKeys = "";
                for (int i = 0; i <arrList.size(); i++) {
                    strKeys = strKeys + (strKeys.equals("") ? "" : ",") + arrList.get(i);
                }

                int id = selectionList.get(c).getAsInteger("media_id");
                String filePath = selectionList.get(c).getAsString("path");
                File actualFile = new File(filePath);

                ContentValues oValues = new ContentValues();
                oValues.put("MEDIA_NAME", selectionList.get(c).getAsString("name"));
                oValues.put("MEDIA_PATH", filePath);
                oValues.put("MEDIA_KEYS", strKeys);
                oValues.put("MTYPE", MediaTracks.getType(actualFile.getName()));
                // Description, type, times and location are only set for an item that has no
                // record yet (media_id 0).
                if(id == 0) {
                    oValues.put("MEDIA_DESCRIPTION", selectionList.get(c).getAsString("description"));
                    oValues.put("MEDIA_TYPE", "D");
                    oValues.put("LAST_TIME", DateUtils.getDateTimeStr());
                    oValues.put("TIME", DateUtils.getDateTimeStr());
                    oValues.put("PHY_LOC", "");
                }
                // Clears the store's attachment list so no attachments are saved with the shared
                // items.
                mediaTracks.attachments.alAttachments.clear();
                mediaTracks.saveOrUpdate(id, oValues);
            }
            hideFocus(edKeywords);
            setResult(RESULT_OK, getIntent());
            finish();
        }else{
            // An empty name takes the MEDIA_NAME extra when the intent has one.
            if (edMediaName.getText().toString().trim().equals("")) {
                if(getIntent().hasExtra("MEDIA_NAME")){
                    edMediaName.setText(getIntent().getStringExtra("MEDIA_NAME"));
                }
            }

            // A name is required unless the FORCE_KEYWORD extra is set.
            if (edMediaName.getText().toString().trim().equals("")) {
                if(!getIntent().getBooleanExtra("FORCE_KEYWORD", false)) {
                    MsgHelper.ToastIt(Lang.getString(context, R.string.msg_enter_name));
                    return;
                }
            }

            ContentValues oValues = new ContentValues();
            oValues.put("MEDIA_NAME",
                    edMediaName.getText().toString().trim());
            oValues.put("MEDIA_DESCRIPTION",
                    edDescription.getText().toString().trim());
            oValues.put("MEDIA_KEYS",
                    edKeywords.getText().toString().trim());
            oValues.put("MEDIA_TYPE", "D");
            oValues.put("LAST_TIME", DateUtils.getDateTimeStr());
            // Creation time and path are written only for a new record or after the media was
            // replaced.
            if (RECORD_ID <= 0 || mMediaChanged) {
                oValues.put("TIME", DateUtils.getDateTimeStr());
                oValues.put("MEDIA_PATH", tvMediaPath.getText().toString().trim());
            }
            oValues.put("MTYPE", MediaTracks.getType(tvMediaPath.getText().toString()));
            oValues.put("PHY_LOC", edPhysicalLocation.getText
                    ().toString());
            mediaTracks.attachments.alAttachments.clear();
            // Copies the helper's attachments into the store's list just before saving, so they
            // are written with the record.
            CustomAdapter.merge(attachmentHelper.getData(), mediaTracks.attachments.alAttachments);
            mediaTracks.saveOrUpdate(RECORD_ID, oValues);
            hideFocus(edKeywords);
            // RES_REFRESH with the original intent tells the caller to reload its data.
            setResult(RES_REFRESH, getIntent());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Calls hideFocus on the description field before the activity is torn down.
        hideFocus(edDescription);
        super.onDestroy();
    }
    // --------------------------------------------------------------------------------------------------
    // END: ACTIVITY ACTIONS
    // --------------------------------------------------------------------------------------------------

    // --------------------------------------------------------------------------------------------------
    // START: METHODS
    // --------------------------------------------------------------------------------------------------
    public void calculateNumberOfColumns() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Turns the pixel width into dp and applyDimension turns it back into pixels; e.g. 1080 px
        // at density 3 gives 360 dp, then 1080 px again.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float fScreenWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth,
                context.getResources().getDisplayMetrics());
        // With three columns, 1080 px gives iWidth and iHeight of 360 and a thumbnail size of 180.
        iNumOfColumns = 3;
        iWidth = (int) (fScreenWidth / iNumOfColumns);
        iHeight = (int) (fScreenWidth / iNumOfColumns);
        iThumbSize = (int)(iWidth * 0.5);
    }
    // --------------------------------------------------------------------------------------------------
    // END: METHODS
    // --------------------------------------------------------------------------------------------------
}
