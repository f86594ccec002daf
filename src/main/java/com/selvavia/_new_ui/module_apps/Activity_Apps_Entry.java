/*
 * Shows, creates or edits the stored record of an installed app in the media_documents table, with
 * rows of MEDIA_TYPE 'A' and fields for name, description, keywords and attachments. onCreate
 * reads the intent extras and lets tryGetRecordID match a record by package name. refreshScreen
 * then sets the read-only or editable state and the menu, and refreshView loads values from
 * MediaTracks or from the extras; every load path ends in setValues. When several items arrive
 * under EXTRA_STREAM, only their shared keywords are shown, and saveMedia rewrites the keywords of
 * each item. Picker results come back through onActivityResult, and isContentChanged tracks
 * unsaved edits so that back or cancel can ask before finishing.
 */
package main.java.com.selvavia._new_ui.module_apps;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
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
import main.java.com.selvavia._new_ui.module_documents.Activity_Keyword_Selection;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class Activity_Apps_Entry extends ActivityEx{

    /**
     * Values for changeView: CHOOSE shows the svChoose picker panel and ENTRY shows the svEntry
     * form; any other value leaves both panels as they are.
     */
    public static final int VIEW_MODE_CHOOSE=1;
    public static final int VIEW_MODE_ENTRY=2;

    private ScrollView svEntry;
    private ScrollView svChoose;
    private LinearLayout llHeader;
    private LinearLayout llFileActions;
    private ImageView imgThumb;
    private TextView tvMediaPath;
    private TextInputLayout edtMediaName;
    private EditText edMediaName;
    private EditText edPhysicalLocation;
    private EditText edDescription;
    private TagEditText edKeywords;
    private Button btnAttachments;

    /**
     * Filled by calculateNumberOfColumns from the screen width: a column count, a cell size in
     * pixels and a thumbnail size of half a cell.
     */
    private int iNumOfColumns;
    private int iWidth;
    private int iHeight;
    private int iThumbSize;

    /**
     * Created with type "A". It loads a record by ID through openMedia, holds the attachment list
     * that is saved with the record, and performs saveOrUpdate and deleteMedia.
     */
    private MediaTracks mediaTracks;

    /**
     * A value of 0 or less means a new record. It comes from the "ID" extra, from the package
     * lookup, or from the media_id of a single EXTRA_STREAM item.
     */
    private int RECORD_ID=0;
    /**
     * True when the matched record has blank MEDIA_KEYS. refreshScreen and onCreateOptionsMenu
     * then keep the save/cancel mode so keywords can be filled in.
     */
    private boolean forceEditApps=false;
    /**
     * Set by the text watchers and by several result handlers, and reset at the end of
     * refreshScreen. onBackPressed asks for confirmation only while it is true.
     */
    public boolean isContentChanged=false;
    /**
     * Passed to attachmentHelper on each refresh. Open and share in onClick act only while it is
     * false.
     */
    private Boolean EditMode=false;

    AttachmentHelper<ContentValues> attachmentHelper;

    /**
     * Items received under EXTRA_STREAM, read through the keys media_id, path, name, description
     * and media_keys. A non-empty list sends saveMedia down its batch path.
     */
    ArrayList<ContentValues> selectionList;
    /**
     * Set only when a new file is picked under request 10101. It makes saveMedia write MEDIA_PATH
     * and TIME for an existing record as well.
     */
    private Boolean mMediaChanged =false;

    /**
     * Comma-separated, lowercase keywords shared by every selected item. saveMedia strips them
     * from each item before adding the typed ones, so a shared keyword removed from the field
     * disappears from all items.
     */
    String mCommonKeywords="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_apps_entry);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Sizes are computed from display metrics alone, before any view is looked up.
            calculateNumberOfColumns();

            // context and Db are inherited from ActivityEx.
            mediaTracks=new MediaTracks(context,Db,"A");

            // An ID of 0 (the default) means a new entry. EDIT true opens an existing record
            // directly in edit mode.
            RECORD_ID=getIntent().getIntExtra("ID",0);
            EditMode=getIntent().getBooleanExtra("EDIT",false);

            svChoose=findViewById(R.id.svChoose);
            svEntry=findViewById(R.id.svEntry);

            llHeader=findViewById(R.id.llHeader);
            llFileActions=findViewById(R.id.llFileActions);

            imgThumb=findViewById(R.id.imgThumb);
            tvMediaPath=findViewById(R.id.tvMediaPath);

            edtMediaName =findViewById(R.id.edtMediaName);
            edMediaName =findViewById(R.id.edMediaName);
            edPhysicalLocation =findViewById(R.id.edPhysicalLocation);
            edDescription =findViewById(R.id.edDescription);
            edKeywords =findViewById(R.id.edKeywords);

            btnAttachments=findViewById(R.id.btnAttachments);

            // Both panels start visible. The edit branch of refreshScreen and the multi-selection
            // branch of refreshView hide them again.
            llHeader.setVisibility(View.VISIBLE);
            llFileActions.setVisibility(View.VISIBLE);

            // Must exist before refreshView, which clears it on every call.
            selectionList=new ArrayList<ContentValues>();

            // Created before refreshScreen, because refreshScreen and refreshView both use the
            // helper.
            attachmentHelper=new AttachmentHelper<>(Activity_Apps_Entry.this,btnAttachments.getRootView(),btnAttachments);
            // May set RECORD_ID and forceEditApps, both of which refreshScreen reads, so it must
            // run first.
            tryGetRecordID();

            // New entries and EDIT requests open editable; anything else opens read-only. Example:
            // ID 5 with EDIT false gives read-only, unless forceEditApps or FORCE applies.
            refreshScreen(RECORD_ID <= 0 || EditMode);

            // Runs after refreshScreen, so the physical location field stays hidden in every mode.
            edPhysicalLocation.setVisibility(View.GONE);
        }catch(Exception e){
            // A failure is only logged, so the activity stays open with whatever setup had
            // finished.
            Log.e("onCreate",e.toString());
        }

    }

    // Looks up an existing app record by package name when no record ID was passed
    private void tryGetRecordID()
    {
        try{
            // An ID passed explicitly takes precedence over the package lookup.
            if(RECORD_ID!=0){return;}

            if(getIntent().hasExtra("package")==false){return;}

            String sPackage=getIntent().getStringExtra("package");
            String sAppName=getIntent().getStringExtra("appName");

            // Matches the package name against MEDIA_PATH, among app rows only, with the name
            // bound as a query argument.
            Cursor c=Db.rawQuery("SELECT ID,MEDIA_KEYS FROM media_documents WHERE MEDIA_PATH=? AND MEDIA_TYPE='A'", new String[]{sPackage});
            try{
                // Only an exact single match is adopted. Zero or several matches leave RECORD_ID
                // at 0, and the screen then treats the entry as new.
                if(c!=null && c.getCount()==1){
                    c.moveToFirst();
                    RECORD_ID=c.getInt(c.getColumnIndex("ID"));
                    forceEditApps=c.getString(c.getColumnIndex("MEDIA_KEYS")).trim().equals("");
                }
            }finally {
                // The cursor is closed in finally, even when reading a column throws.
                if(c!=null){c.close();c=null;}
            }

        }catch(Exception e){
            Log.e("tryGetRecordID",e.toString());
        }

    }

    /**
     * Applies read-only or editable state to the fields, rebuilds the menu if one exists, then
     * reloads the data and clears the change flag.
     */
    private void refreshScreen(boolean optEditMode)
    {

        // Stored first, because refreshAttachments reads EditMode.
        EditMode=optEditMode;

        int nMenuID = R.menu.ja_menu_save_cancel;
        // Read-only mode applies only when none of edit mode, forceEditApps or the FORCE extra
        // holds. An existing record that has keywords and no FORCE extra gets the
        // edit/delete/close menu.
        if(optEditMode==false && forceEditApps==false && getIntent().getBooleanExtra("FORCE",false)==false){
            nMenuID=R.menu.ja_menu_edit_delete_close;

            // Read-only fields cannot be focused by touch, and LinkMovementMethod below keeps
            // links in their text tappable.
            updateViewReadOnly(edMediaName);
            updateViewReadOnly(edPhysicalLocation);
            updateViewReadOnly(edDescription);
            updateViewReadOnly(edKeywords);

            // Removes the dropdown drawable. The touch listener that opens the keyword picker is
            // only attached in the edit branch.
            edKeywords.setCompoundDrawablesWithIntrinsicBounds(  0,0, 0, 0);

            edMediaName.setMovementMethod(LinkMovementMethod.getInstance());
            edPhysicalLocation.setMovementMethod(LinkMovementMethod.getInstance());
            edDescription.setMovementMethod(LinkMovementMethod.getInstance());
            edKeywords.setMovementMethod(LinkMovementMethod.getInstance());

            tvMediaPath.setVisibility(View.VISIBLE);
        }else{

            // The name stays read-only even in edit mode. Only setValues changes it.
            updateViewReadOnly(edMediaName);
            updateViewEditable(edPhysicalLocation, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            updateViewEditable(edDescription, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            updateViewEditable(edKeywords, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The right-hand drawable, index 2 of getCompoundDrawables, which the touch listener
            // measures.
            edKeywords.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);

            edMediaName.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            edDescription.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            edKeywords.setMovementMethod(LinkMovementMethod.getInstance());

            tvMediaPath.setVisibility(View.GONE);
            llFileActions.setVisibility(View.GONE);
            // Context menus for the text fields are registered only in edit mode.
            registerForContextMenu(edMediaName);
            registerForContextMenu(edDescription);
            registerForContextMenu(edPhysicalLocation);


            // Any text change marks the entry as changed. The watcher is attached before
            // refreshView calls setValues, so the reset at the end of this method is what stops
            // loaded values from counting as edits.
            TextWatcher textWatcher= new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    isContentChanged =true;
                }
            };

            edMediaName.addTextChangedListener(textWatcher);
            edDescription.addTextChangedListener(textWatcher);
            edKeywords.addTextChangedListener(textWatcher);

            // A tap on the right-hand drawable opens the keyword picker
            edKeywords.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        // The touch counts as a drawable tap when its X lies within the drawable's
                        // width from the field's right edge. Example: right edge 1000 and a
                        // 64-wide drawable accept X of 936 or more.
                        if(event.getRawX()>= (edKeywords.getRight()-edKeywords.getCompoundDrawables()[2].getBounds().width())) {
                            Intent intentSelKeywords=new Intent(context,Activity_Keyword_Selection.class);
                            intentSelKeywords.putExtra(Intent.EXTRA_TEXT,edKeywords.getText().toString().trim());
                            intentSelKeywords.putExtra("SHOW_RECENT",false);

                            // 13232 is the keyword-picker request, handled in onActivityResult.
                            startActivityForResult(intentSelKeywords,13232);
                            // Consumes the touch so the field does not handle it as well.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // mainMenu is still null during onCreate, where onCreateOptionsMenu builds the menu
        // itself. Later calls, such as from action_edit, swap the menu in place.
        if(mainMenu!=null) {
            mainMenu.clear();
            getMenuInflater().inflate(nMenuID, mainMenu);
        }

        // Chooses the form or the picker by record ID; refreshView may still switch to the form.
        changeView(RECORD_ID > 0 ? VIEW_MODE_ENTRY : VIEW_MODE_CHOOSE);


        refreshAttachments();
        refreshView();

        // Cleared last, so that values loaded by refreshView do not count as user edits.
        isContentChanged =false;
    }

    private void afterForceShow()
    {
        // Runs only when the FORCE extra is set.
        if(getIntent().getBooleanExtra("FORCE",false)){
            // Waits 100 ms on the Timer thread, then posts back to the UI thread, where views may
            // be touched. The timer cancels itself after its single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Opens the picker when keywords are empty or FORCE_KEYWORD is set;
                            // otherwise it only focuses the keyword field.
                            if(edKeywords.getText().toString().trim().equals("") || getIntent().getBooleanExtra("FORCE_KEYWORD",false)){
                                Intent intentSelKeywords=new Intent(context,Activity_Keyword_Selection.class);
                                intentSelKeywords.putExtra(Intent.EXTRA_TEXT,edKeywords.getText().toString().trim());
                                intentSelKeywords.putExtra("SHOW_RECENT",false);

                                startActivityForResult(intentSelKeywords,13232);
                            }else{
                                showFocus(edKeywords);
                            }
                        }
                    });
                }
            }, 100);
        }
    }
    private void refreshView()
    {

        // Both lists are reset first, so repeated calls do not stack items.
        selectionList.clear();
        attachmentHelper.clearData();

        if(RECORD_ID >0){
            // A record that cannot be opened closes the screen.
            if(mediaTracks.openMedia(RECORD_ID)==false){finish();return;}

            String sMediaPath=mediaTracks.record().getAsString("MEDIA_PATH");
            // Attachments are handed to the helper only when the record has a list.
            if(mediaTracks.attachments.alAttachments!=null){
                attachmentHelper.setData(mediaTracks.attachments.alAttachments);
            }

            setValues(
                    sMediaPath,
                    mediaTracks.record().getAsString("MEDIA_NAME"),
                    mediaTracks.record().getAsString("MEDIA_DESCRIPTION"),
                    mediaTracks.record().getAsString("MEDIA_KEYS"),
                    mediaTracks.record().getAsString("PHY_LOC")
            );
            // Records the time of this view for the record ID.
            updateLastView("media_documents","LAST_VIEW","ID" ,RECORD_ID);
            changeView(VIEW_MODE_ENTRY);
            afterForceShow();
        }else{

            String sMediaPath=getIntent().hasExtra(Intent.EXTRA_TEXT) ? getIntent().getStringExtra(Intent.EXTRA_TEXT): "";
            String sMediaName="";

            if(getIntent().hasExtra(Intent.EXTRA_TEXT))
            {
                sMediaPath = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                // The name is the last path segment, so "/sdcard/x/app.apk" gives "app.apk".
                sMediaName = new File(sMediaPath).getName();
                changeView(VIEW_MODE_ENTRY);
                afterForceShow();
            }else if(getIntent().hasExtra(Intent.EXTRA_STREAM))
            {
                 selectionList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                 if(selectionList!=null){
                    if (selectionList.size()>1) {
                        // Several items: only the shared keywords can be edited
                        llHeader.setVisibility(View.GONE);
                        llFileActions.setVisibility(View.GONE);
                        edPhysicalLocation.setVisibility(View.GONE);
                        btnAttachments.setVisibility(View.GONE);
                        edDescription.setVisibility(View.GONE);

                        mCommonKeywords=getCommonKeywords();

                        setValues("","","",mCommonKeywords,"");
                        changeView(VIEW_MODE_ENTRY);
                        afterForceShow();
                    } else {
                        // A single item adopts its media_id and path, then reloads. The recursive
                        // call clears selectionList, so saveMedia later treats the entry as one
                        // record. A media_id above 0 goes through the ID branch; 0 goes through
                        // the EXTRA_TEXT branch.
                        RECORD_ID = selectionList.get(0).getAsInteger("media_id");
                        getIntent().putExtra(Intent.EXTRA_TEXT, selectionList.get(0).getAsString("path"));
                        refreshView();
                    }
                     // Returns so the setValues call below does not overwrite what the branches
                     // already set. A null list falls through to that call with empty values.
                     return;
                 }
            }else if(getIntent().hasExtra("package"))
            {

                // For apps the path is the package name and the name comes from appName. This
                // branch does not call afterForceShow.
                sMediaPath=getIntent().getStringExtra("package");
                sMediaName=getIntent().getStringExtra("appName");
                changeView(VIEW_MODE_ENTRY);
            }
            // With a package name as path, setValues can load the app icon. Plain file paths fall
            // back to the default icon there.
            setValues(
                    sMediaPath,
                    sMediaName,
                    "",
                    "",
                    ""
            );
        }
    }

    // Returns the keywords present in every selected item, comma separated
    private String getCommonKeywords()
    {
        // One list per selected item, in selection order.
        ArrayList<ArrayList<String>> alKeywordList=new ArrayList<ArrayList<String>>();

        for(int index=0; index<selectionList.size(); index++){
            alKeywordList.add(new ArrayList<String>());

            // Splits on commas, trims, and skips blanks. Case is kept here and ignored when
            // comparing.
            String[] values=selectionList.get(index).getAsString("media_keys").split(",");
            for(int i=0; i<values.length; i++){
                if(values[i].trim().equals("")){continue;}
                alKeywordList.get(alKeywordList.size() -1).add(values[i].trim());
            }
            // An item without keywords gets "" as its only entry, so it shares no real word with
            // the others and the result is empty.
            if(alKeywordList.get(alKeywordList.size()-1).size()==0){
                alKeywordList.get(alKeywordList.size() -1).add("");
            }
        }

        ArrayList<String> alCommonList=new ArrayList<String>();

        for(int i=0;i<alKeywordList.size(); i++)
        {
            for(int j=0;j<alKeywordList.get(i).size(); j++){
                String sWord=alKeywordList.get(i).get(j).toLowerCase().trim();

                // Skips words already accepted.
                if(alCommonList.indexOf(sWord)>-1){continue;}

                boolean bFound=true;

                // A word is kept only if every other item has it, ignoring case; once bFound is
                // false it stays false. Example: "Work, Games" and "games,Tools" share only
                // "games".
                for(int is=0;is<alKeywordList.size(); is++){
                    if(i==is){continue;}
                    boolean bFoundInChild=false;
                    for(int js=0;js<alKeywordList.get(is).size(); js++){
                        String sWord2=alKeywordList.get(is).get(js).toLowerCase().trim();
                        if(sWord.equalsIgnoreCase(sWord2)){
                            bFoundInChild=true;
                        }
                    }

                    if(bFound==false || bFoundInChild==false){bFound=false;}else{bFound=true;}
                }

                if(bFound==true && alCommonList.indexOf(sWord)<0){
                    alCommonList.add(sWord);
                }
            }
        }

        String sCommonKeywords="";
        // Joined with commas and no spaces, in lowercase, so ["games","tools"] gives
        // "games,tools".
        for(int i=0; i<alCommonList.size(); i++){
            sCommonKeywords+=(sCommonKeywords.equals("")?"":",")+alCommonList.get(i);
        }

        return sCommonKeywords;
    }
    private  void refreshAttachments()
    {
        try{
            // The helper gets the current EditMode before it redraws. Any exception is logged and
            // the screen keeps going.
            attachmentHelper.setEditMode(EditMode);
            attachmentHelper.refreshAttachments();
        }catch (Exception e){Log.e("refreshAttachments",e.toString(),e);}
    }

    private void updateViewReadOnly(EditText target)
    {
        // Touch cannot focus the field, but it can still receive focus by other means.
        target.setFocusableInTouchMode(false);
        target.setFocusable(true);
    }

    private void updateViewEditable(EditText target, int inputType)
    {
        // Lets touch focus the field so it can be typed in.
        target.setFocusableInTouchMode(true);
        target.setFocusable(true);
    }

    public void changeView(int nViewMode)
    {
        switch(nViewMode){
            case VIEW_MODE_CHOOSE:
                svEntry.setVisibility(View.GONE);
                svChoose.setVisibility(View.VISIBLE);
                break;
            case VIEW_MODE_ENTRY:
                svChoose.setVisibility(View.GONE);
                svEntry.setVisibility(View.VISIBLE);
                break;
        }

    }

    public void setValues(String sPath, String sName,String sDesc,String sKeywords,String sPhyLoc)
    {
        try {
            // sPath is treated as a package name to load the app icon.
            ApplicationInfo app = getPackageManager().getApplicationInfo(sPath, PackageManager.GET_META_DATA);
            Drawable drawable = app.loadIcon(getPackageManager());
            imgThumb.setImageDrawable(drawable);
        } catch (Exception e) {
            // Any failure, such as an unknown package, a file path or an empty string, shows the
            // generic type_apk icon.
            imgThumb.setImageResource(R.drawable.type_apk);
            Log.e("setValues", e.toString());
        }


        tvMediaPath.setText(sPath);

        edMediaName.setText(sName);
        edDescription.setText(sDesc);
        // format(true) runs after every setText on the keyword field, here and in
        // onActivityResult.
        edKeywords.setText(sKeywords);edKeywords.format(true);
        edPhysicalLocation.setText(sPhyLoc);

        // Redraws attachments with the current EditMode after the fields change.
        refreshAttachments();
    }

    public void onChooseClick(final View view)
    {
        // The camera button needs the camera permission; all other buttons need storage.
        String[] permissions=PermissionManager.PERMISSION_STORAGE;
        if(view.getId()==R.id.btnChooseFromCamera){
            permissions=PermissionManager.PERMISSION_CAMERA;
        }
        final String[] perms=permissions;
        PermissionManager.getInstance(this).set(new PermissionManager.AfterPermissions() {
            @Override
            public void afterResult(int reqCode) {
                // The callback can run after a denial, so the permissions are checked again before
                // continuing.
                if(PermissionManager.hasSelfPermission(Activity_Apps_Entry.this, perms)==false){return;}

                onChooseClickEx(view);
            }
        }).request(permissions);
    }

    public void onChooseClickEx(View view)
    {

        // The browse screen returns a PICKED_ITEM extra under request 100. Button IDs not listed
        // below fall through to this intent with no extras.
        Intent intent=new Intent(this,Activity_Browse.class);

        switch(view.getId())
        {
            case R.id.btnChooseFolder:
                intent.putExtra("BROWSE_MODE", "BROWSE_MODE_DIR");
                intent.putExtra("FILE_TYPE","ALL");
                intent.putExtra("SCAN_MODE","ALL");
                break;
            case R.id.btnChooseAudio:
                intent.putExtra("BROWSE_MODE", "BROWSE_MODE_FILE");
                intent.putExtra("FILE_TYPE","AUDIOS");
                intent.putExtra("SCAN_MODE","ALL");
                break;
            case R.id.btnChooseAll:
                intent.putExtra("BROWSE_MODE", "BROWSE_MODE_FILE");
                intent.putExtra("FILE_TYPE","ALL");
                intent.putExtra("SCAN_MODE","ALL");
                break;
            case R.id.btnChooseImage:
                // Image and video use the system picker and come back as request 101 with a
                // content Uri.
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 101);
                return;
            case R.id.btnChooseVideo:
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                startActivityForResult(intent, 101);
                return;
            case R.id.btnChooseFromCamera:
                // The camera target Uri is kept on the helper so that request 260 can read its
                // path.
                attachmentHelper.cameraImgUri= Uri.fromFile(Activity_Browse.callCameraIntent(context, 260));
                return;
        }

        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The attachment helper handles its own results first; when it takes one, the other cases
        // are skipped.
        if(attachmentHelper.validateAttachResult(requestCode,resultCode,data)){
            refreshAttachments();
            isContentChanged =true;
            return ;
        }

        switch(requestCode){
            // REQ_ATTACHMENTS comes from ActivityEx. The returned list replaces the attachments
            // only in edit mode.
            case REQ_ATTACHMENTS:
                if(resultCode == RESULT_OK && EditMode){
                    ArrayList<ContentValues> alData=data.<ContentValues>getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    isContentChanged =true;
                    attachmentHelper.setData(alData);attachmentHelper.refreshAttachments();
                }
                break;
            case 100:
                if(resultCode == RESULT_OK){
                    String sPickedItem=data.getStringExtra("PICKED_ITEM");
                    // A picked file sets the path and the name; description, keywords and location
                    // are cleared.
                    setValues(sPickedItem, new File(sPickedItem).getName(), "", "", "");
                    changeView(VIEW_MODE_ENTRY);
                }
                break;
            case 101:
                if(resultCode==RESULT_OK){
                    // Converts the returned content Uri into a file path before taking its name.
                    String sMediaPath = Activity_Browse.uriToPathI(context,data.getData().toString());
                    String sMediaName = new File(sMediaPath).getName();

                    setValues(sMediaPath, sMediaName , "", "", "");
                    changeView(VIEW_MODE_ENTRY);
                }
                break;
            case 260:
                if(resultCode==RESULT_OK){
                    // Reads the path of the file the camera wrote to the Uri saved in
                    // onChooseClickEx.
                    String sMediaPath = attachmentHelper.cameraImgUri.getPath();
                    String sMediaName = new File(sMediaPath).getName();

                    setValues(sMediaPath,sMediaName,"","","");
                    changeView(VIEW_MODE_ENTRY);
                }
                break;
            // Swaps the media path but keeps the current description, keywords and location.
            // mMediaChanged makes saveMedia write the new path and TIME.
            case 10101:
                if(resultCode==RESULT_OK){
                    String sMediaPath = data.getStringExtra(Intent.EXTRA_TEXT);
                    String sMediaName = new File(sMediaPath).getName();
                    setValues(sMediaPath,
                        sMediaName,
                        edDescription.getText().toString(),
                        edKeywords.getText().toString(),
                        edPhysicalLocation.getText().toString());
                    changeView(VIEW_MODE_ENTRY);
                    isContentChanged=true;
                    mMediaChanged=true;
                }
                break;
            case 13232:
                if(resultCode==RESULT_OK) {

                    if(data!=null) {
                        // RECENT fills every field from the chosen recent entry while keeping the
                        // current path.
                        if (data.getBooleanExtra("RECENT", false) == true) {
                            ContentValues contentValues = (ContentValues) data.getParcelableExtra("RECENT_DATA");
                            setValues(tvMediaPath.getText().toString(),
                                    contentValues.getAsString("MEDIA_NAME"),
                                    contentValues.getAsString("MEDIA_DESCRIPTION"),
                                    contentValues.getAsString("MEDIA_KEYS"),
                                    contentValues.getAsString("PHY_LOC"));
                        }else{
                            // Otherwise the keyword field is replaced by the returned text; a
                            // missing EXTRA_TEXT clears it.
                            String sKeywords="";
                            if(data!=null && data.hasExtra(Intent.EXTRA_TEXT)) {
                                sKeywords=data.getStringExtra(Intent.EXTRA_TEXT);
                            }
                            edKeywords.setText(sKeywords);
                            edKeywords.format(true);
                        }

                        isContentChanged=true;

                        if(getIntent().getBooleanExtra("FORCE_KEYWORD",false)==true){
                        }
                    }
                }else{
                    // A cancelled picker under FORCE_KEYWORD closes the whole screen with
                    // RESULT_CANCELED; otherwise focus returns to the keywords.
                    if(getIntent().getBooleanExtra("FORCE_KEYWORD",false)==true){
                        setResult(RESULT_CANCELED);
                        finish();
                    }else{
                        showFocus(edKeywords);
                    }
                }
                break;
        }
        // super runs for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public  void  onClick(View v)
    {
        switch (v.getId()){
            case R.id.imgThumb:
                if(EditMode){
                    Activity_Browse.openAFile(context,tvMediaPath.getText().toString());
                }else{
                    Activity_Browse.openAFile(context,tvMediaPath.getText().toString());
                }
                break;
            case R.id.btnAttachments:
                Activity_Attachments.showAttachments(this,EditMode,attachmentHelper.getData());
                break;
            case R.id.btnOpenMedia:
                // Open and share act only in read-only mode.
                if(EditMode==false){
                    Activity_Browse.openAFile(context,tvMediaPath.getText().toString());
                }
                break;
            case R.id.btnShareMedia:
                if(EditMode==false){
                    Activity_Browse.shareAFile(context,tvMediaPath.getText().toString());
                }
                break;
        }

        // Every click is also passed to the attachment helper.
        if(attachmentHelper.onClick(v)){

        }

    }


    @Override
    public void onBackPressed() {

        // Unsaved changes prompt first. Without changes the screen returns RES_REFRESH with its
        // own intent.
        if(isContentChanged){
            confirmCancel();
        }else{
            hideFocus(edKeywords);
            setResult(RES_REFRESH, getIntent());
            finish();
        }
    }

    public void confirmCancel(){

        if(isContentChanged) {
            // Yes calls saveMedia, which finishes unless the name check fails. No finishes without
            // setting a result. Dismissing the dialog keeps the screen open.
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
        }else{
            hideFocus(edKeywords);
            finish();
        }
    }
    private Menu mainMenu;
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Kept so that refreshScreen can re-inflate the menu later.
        mainMenu=menu;

        int nMenuID = R.menu.ja_menu_save_cancel;
        // Uses RECORD_ID where refreshScreen uses edit mode, so a new entry always gets
        // save/cancel. Example: ID 5, keywords present, no FORCE and not editing gives
        // edit/delete/close.
        if(RECORD_ID > 0 && forceEditApps==false && getIntent().getBooleanExtra("FORCE",false)==false){
            if(!EditMode) {
                nMenuID = R.menu.ja_menu_edit_delete_close;
            }
        }

        getMenuInflater().inflate(nMenuID, menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // Home and cancel both go through onBackPressed, so the unsaved-changes prompt applies
            // to them.
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                break;
            case R.id.action_delete:
                // The delete callback clears the change flag, so back then finishes without a
                // prompt and returns RES_REFRESH.
                mediaTracks.deleteMedia(RECORD_ID, "A", new Runnable() {
                    @Override
                    public void run() {
                        isContentChanged=false;
                        onBackPressed();
                    }
                });
                break;
            case R.id.action_edit:
                // Switches to edit mode in place; refreshScreen swaps the menu through mainMenu.
                refreshScreen(true);
                break;
            case R.id.action_save:
                saveMedia();
                break;
            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(context, "");
                break;
        }
        return false;
    }
    public void saveMedia()
    {
        // Batch path for a multi-item selection: each item keeps its own keywords minus the shared
        // set, plus the typed ones. Example: shared "games", item "Games,Work", typed "games,new"
        // gives "work,games,new".
        if(selectionList!=null && selectionList.size()>0){

            List<String> alCommonArray=Arrays.asList(mCommonKeywords.split(","));

            for(int index=0; index<selectionList.size();index++){
                ArrayList<String> alKeywords= new ArrayList<String>();

                List<String> currentKeywords=Arrays.asList(selectionList.get(index).getAsString("media_keys").split(","));

                // Keep the item's own keywords that were not part of the shared set
                for(int i=0; i<currentKeywords.size(); i++){

                    String sKeyword=currentKeywords.get(i).toLowerCase().trim();
                    // Case is ignored because entries are lowercased before the lookup; duplicates
                    // within an item are dropped.
                    if(alCommonArray.indexOf(sKeyword)>-1){ continue;}
                    if(alKeywords.indexOf(sKeyword)<0) {
                        alKeywords.add(sKeyword);
                    }
                }

                // Typed keywords are trimmed and lowercased, with blanks and duplicates dropped.
                List<String> typedKeywords=Arrays.asList(edKeywords.getText().toString().split(","));
                for(int i=0; i<typedKeywords.size(); i++){
                    if(!typedKeywords.get(i).trim().equals("") && alKeywords.indexOf(typedKeywords.get(i).toLowerCase().trim())<0) {
                        alKeywords.add(typedKeywords.get(i).toLowerCase().trim());
                    }
                }

                String sKeywords="";

                for(int i=0; i<alKeywords.size(); i++) {
                    sKeywords += (sKeywords.equals("")?"":",")+alKeywords.get(i);
                }
                // A media_id of 0 means a new row. Only then are description, type, timestamps and
                // an empty PHY_LOC added, so existing rows keep those columns.
                int nRecordID=selectionList.get(index).getAsInteger("media_id");
                String sPath=selectionList.get(index).getAsString("path");
                File file=new File(sPath);

                ContentValues values = new ContentValues();

                values.put("MEDIA_NAME", selectionList.get(index).getAsString("name"));
                values.put("MEDIA_PATH",sPath);
                values.put("MEDIA_KEYS", sKeywords);
                values.put("MTYPE", "application");

                if(nRecordID ==0) {
                    values.put("MEDIA_DESCRIPTION", selectionList.get(index).getAsString("description"));
                    values.put("MEDIA_TYPE", "A");
                    values.put("LAST_TIME", DateUtils.getDateTimeStr());
                    // TIME is the file's modification time; File.lastModified gives 0 when the
                    // file does not exist.
                    values.put("TIME", DateUtils.getDateTimeStr(new java.util.Date(file.lastModified())));
                    values.put("PHY_LOC", "");
                }

                // Empties the attachment list held by mediaTracks, so a previously loaded record's
                // attachments are not in it when each item is saved.
                mediaTracks.attachments.alAttachments.clear();

                mediaTracks.saveOrUpdate(nRecordID, values);
            }

            hideFocus(edKeywords);
            // The batch path returns RESULT_OK, while the single-record path below returns
            // RES_REFRESH.
            setResult(RESULT_OK, getIntent());
            finish();

            return;
        }

        // A blank name falls back to the MEDIA_NAME extra.
        if(edMediaName.getText().toString().trim().equals("") && getIntent().hasExtra("MEDIA_NAME")){
            edMediaName.setText(getIntent().getStringExtra("MEDIA_NAME"));
        }
        // A name that is still blank is rejected with a toast and the screen stays open, unless
        // FORCE_KEYWORD is set; then a blank name is saved.
        if(edMediaName.getText().toString().trim().equals("") && getIntent().getBooleanExtra("FORCE_KEYWORD",false)==false ){
            MsgHelper.ToastIt(
                    Lang.getString(context, R.string.msg_enter_name)
            );return;
        }

        ContentValues values = new ContentValues();

        values.put("MEDIA_NAME", edMediaName.getText().toString().trim());
        values.put("MEDIA_DESCRIPTION", edDescription.getText().toString().trim());
        values.put("MEDIA_KEYS", edKeywords.getText().toString().trim());
        values.put("MEDIA_TYPE", "A");
        values.put("LAST_TIME", DateUtils.getDateTimeStr());
        // Path and TIME are written only for new entries or after a new file was picked, so an
        // existing record's path is otherwise left alone.
        if(RECORD_ID <=0 || mMediaChanged){
            values.put("TIME", DateUtils.getDateTimeStr(new java.util.Date(new File(tvMediaPath.getText().toString()).lastModified())));
            values.put("MEDIA_PATH",tvMediaPath.getText().toString().trim());
        }

        // MTYPE is derived from the path by MediaTracks.getType.
        values.put("MTYPE", MediaTracks.getType(tvMediaPath.getText().toString()));
        values.put("PHY_LOC", edPhysicalLocation.getText().toString());

        // The list held by mediaTracks is rebuilt from the helper's current data before saving.
        mediaTracks.attachments.alAttachments.clear();
        CustomAdapter.merge(attachmentHelper.getData(), mediaTracks.attachments.alAttachments);
        // RECORD_ID is 0 or less for a new entry.
        mediaTracks.saveOrUpdate(RECORD_ID,values);

        hideFocus(edKeywords);
        setResult(RES_REFRESH, getIntent());
        finish();
    }

    @Override
    protected void onDestroy() {
        // Calls hideFocus on the description field before teardown.
        hideFocus(edDescription);
        super.onDestroy();
    }

    public void calculateNumberOfColumns() {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Dividing the pixel width by density gives dp, and applyDimension converts that back to
        // pixels. Example: 1080 px at density 3.0 gives 360 dp, then 1080 px, so each of 3 columns
        // is 360 px and the thumbnail 180 px.
        float screenWidth = (displayMetrics.widthPixels / displayMetrics.density);
        float sw = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, context.getResources().getDisplayMetrics());
        iNumOfColumns =3;
        iWidth =(int) (sw / iNumOfColumns);
        iHeight =(int) (sw / (iNumOfColumns));
        iThumbSize=(int)(((double)iWidth )* 0.5d);
    }
}
