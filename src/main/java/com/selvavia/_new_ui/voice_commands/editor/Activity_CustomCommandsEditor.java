/*
 * Creates or edits one custom voice command, made of a name, an action, share settings, a list of
 * content items and a list of trigger keywords. onCreate binds the views and calls prepareView,
 * which builds both list adapters, loads the command, module and keyword rows when an ID extra
 * above 0 is given, and copies them into alContents and alKeywords. Every later edit works on
 * those in-memory lists and form fields and sets mIsContentChanged. saveChanges validates the
 * lists, rebuilds the module and keyword records from them and writes all three tables. Back, home
 * and cancel go through confirmAndClose, and refreshContents recalculates which actions are
 * allowed from the type of the first content item.
 */
package main.java.com.selvavia._new_ui.voice_commands.editor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvavia.musicplayer.PlayerNotificationService;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommandKeywords;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommandModules;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommands;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommandsKeywords;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoicePick;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

public class Activity_CustomCommandsEditor extends ActivityEx implements View.OnClickListener {

    /**
     * Row id of the command being edited. The default of 0 means a new command. saveChanges also
     * passes it to the keyword clash check so that this command's own stored keywords are not
     * counted as clashes.
     */
    private int ID = 0;
    /**
     * Opened in onCreate before prepareView reads any table, and closed in onDestroy.
     */
    private DBHelper mDB;
    /**
     * Loaded or freshly created in prepareView. saveChanges fills its fields from the form and
     * saves it before the module and keyword rows, which are keyed by its id field.
     */
    private Table_CustomVoiceCommands mCustomCommand;
    /**
     * Loaded rows only seed alContents in prepareView. saveChanges replaces this list with new
     * records built from alContents, so the in-memory list is what gets saved.
     */
    private ArrayList<Table_CustomVoiceCommandModules> mCustomModules;
    /**
     * Loaded rows only seed alKeywords. saveChanges rebuilds this list from alKeywords after each
     * keyword passes the clash check.
     */
    private ArrayList<Table_CustomVoiceCommandKeywords> mCustomKeywords;

    private EditText edName;
    private RadioGroup rgAction;
    private RadioButton rbActionView, rbActionCopy, rbActionShare;

    private RadioGroup rgShareAction;
    private RadioButton rbShareSMS, rbShareWA, rbShareEMail, rbShareAny;

    private LinearLayout llShareTo;
    private EditText edShareTo;
    /**
     * imgbtnClearName clears the share-to field and its group tag, not the name field. The
     * share-to text watcher shows it only while that field has text.
     */
    private ImageButton imgbtnClearName, imgbtnContact, imgbtnContactGrp;

    private TextView tvContentsEmpty;
    private FastScrollRecyclerView rvContents;
    private Button btnAddContent, btnPreviewContent;

    private TextView tvKeywordsEmpty;
    private FastScrollRecyclerView rvKeywords;
    private EditText edSpeechText;
    private Button btnAddKeyword, btnSpeakKeyword;

    /**
     * The content binder reads this list by position, so it must be changed in place and never
     * replaced once prepareContents has created the adapter. Each change is followed by
     * refreshContents, which notifies the adapter.
     */
    private ArrayList<Contents> alContents;
    private RecyclerListAdapter<Contents> raContents;
    /**
     * Same rule as alContents: the keyword binder reads this list directly, and refreshKeywords
     * notifies the adapter after each add or delete.
     */
    private ArrayList<String> alKeywords;
    private RecyclerListAdapter<String> raKeywords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.__activity_voice_custom_command_editor);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must exist before prepareView, which queries the tables through it.
        mDB = new DBHelper(this);
        Intent intent = getIntent();
        // A missing extra gives 0, which prepareView treats as a new command.
        ID = intent.getIntExtra("ID", 0);

        edName = findViewById(R.id.edName);
        rgAction = findViewById(R.id.rgAction);
        rbActionView = findViewById(R.id.rbActionView);
        rbActionCopy = findViewById(R.id.rbActionCopy);
        rbActionShare = findViewById(R.id.rbActionShare);
        rgShareAction = findViewById(R.id.rgShareAction);
        rbShareSMS = findViewById(R.id.rbShareSMS);
        rbShareWA = findViewById(R.id.rbShareWA);
        rbShareEMail = findViewById(R.id.rbShareEMail);
        rbShareAny = findViewById(R.id.rbShareAny);
        llShareTo = findViewById(R.id.llShareTo);
        edShareTo = findViewById(R.id.edShareTo);
        imgbtnClearName = findViewById(R.id.imgbtnClearName);
        imgbtnContact = findViewById(R.id.imgbtnContact);
        imgbtnContactGrp = findViewById(R.id.imgbtnContactGrp);
        tvContentsEmpty = findViewById(R.id.tvContentsEmpty);
        rvContents = findViewById(R.id.rvContents);
        btnAddContent = findViewById(R.id.btnAddContent);
        btnPreviewContent = findViewById(R.id.btnPreviewContent);
        tvKeywordsEmpty = findViewById(R.id.tvKeywordsEmpty);
        rvKeywords = findViewById(R.id.rvKeywords);
        edSpeechText = findViewById(R.id.edSpeechText);
        btnAddKeyword = findViewById(R.id.btnAddKeyword);
        btnSpeakKeyword = findViewById(R.id.btnSpeakKeyword);

        // Runs after every view is found, because it sets their text and checked states. Listeners
        // and watchers are attached only afterwards, so filling the form here does not mark it as
        // changed.
        prepareView();


        // The WhatsApp option is hidden when StaticFxs.hasWhatsApp returns false.
        rbShareWA.setVisibility(!StaticFxs.hasWhatsApp(context) ? View.GONE : View.VISIBLE);


        // Any typing in the name or the keyword box marks the form as changed, even text that was
        // never added as a keyword. saveChanges adds such pending keyword text itself.
        edName.addTextChangedListener(textWatcher);
        edSpeechText.addTextChangedListener(textWatcher);
        edShareTo.addTextChangedListener(textWatcherShareTo);

        rbActionView.setOnClickListener(this);
        rbActionCopy.setOnClickListener(this);
        rbActionShare.setOnClickListener(this);
        rbShareSMS.setOnClickListener(this);
        rbShareWA.setOnClickListener(this);
        rbShareEMail.setOnClickListener(this);
        rbShareAny.setOnClickListener(this);
        imgbtnClearName.setOnClickListener(this);
        imgbtnContact.setOnClickListener(this);
        imgbtnContactGrp.setOnClickListener(this);
        btnAddContent.setOnClickListener(this);
        btnPreviewContent.setOnClickListener(this);
        btnAddKeyword.setOnClickListener(this);
        btnSpeakKeyword.setOnClickListener(this);

    }

    /**
     * Builds both adapters first so that alContents and alKeywords exist before stored rows are
     * appended to them. It then fills the form from mCustomCommand and refreshes both lists.
     * Everything sits in one try block, so an exception part-way through leaves the later fields
     * at their layout defaults.
     */
    private void prepareView() {

        try {

            prepareContents();
            prepareKeywords();

            if (ID > 0) {

                mCustomCommand = Table_CustomVoiceCommands.get(mDB, ID);
                mCustomModules = Table_CustomVoiceCommandModules.getList(mDB, ID);
                mCustomKeywords = Table_CustomVoiceCommandKeywords.getList(mDB, ID);

                if (mCustomModules != null) {
                    for (Table_CustomVoiceCommandModules module : mCustomModules)
                        alContents.add(Contents.get(context, module.getFieldInt("module_id"), module.getFieldInt("module_data")));
                }

                if (mCustomKeywords != null) {
                    for (Table_CustomVoiceCommandKeywords keyword : mCustomKeywords)
                        alKeywords.add(keyword.getField("cmd_keyword"));
                }

            } else {

                mCustomCommand = new Table_CustomVoiceCommands();
                mCustomModules = new ArrayList<>();
                mCustomKeywords = new ArrayList<>();

            }


            edName.setText(mCustomCommand.getField("cmd_name"));

            // The stored action letters map V, C and S to View, Copy and Share. Any other value,
            // such as on a new command, leaves all three unchecked.
            rbActionView.setChecked("V".equals(mCustomCommand.getField("cmd_action")));
            rbActionCopy.setChecked("C".equals(mCustomCommand.getField("cmd_action")));
            rbActionShare.setChecked("S".equals(mCustomCommand.getField("cmd_action")));

            // The share-method group is shown only while Share is the checked action.
            // refreshContents applies the same rule again later.
            rgShareAction.setVisibility(rbActionShare.isChecked() ? View.VISIBLE : View.GONE);
            rbShareSMS.setChecked("S".equals(mCustomCommand.getField("share_action")));
            rbShareWA.setChecked("W".equals(mCustomCommand.getField("share_action")));
            rbShareEMail.setChecked("E".equals(mCustomCommand.getField("share_action")));
            // An empty share_action counts as Any. A new command therefore starts with Any
            // checked.
            rbShareAny.setChecked("A".equals(mCustomCommand.getField("share_action")) || TextUtils.isEmpty(mCustomCommand.getField("share_action")));


            // share_to holds either free recipient text or a group reference written by
            // saveChanges as "Group:<id>". Normalising null to "" lets startsWith run safely.
            String sShareTo = mCustomCommand.getField("share_to");
            if (TextUtils.isEmpty(sShareTo)) sShareTo = "";

            int gid = 0;

            // For example, "Group:12" gives gid 12 and empties the text. "Group:abc" fails to
            // parse, leaving gid at 0 and the text empty, so the field shows blank and editable.
            if (sShareTo.startsWith("Group:")) {
                String groupId = sShareTo.replace("Group:", "");
                try {
                    gid = Integer.parseInt(groupId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sShareTo = "";
            }

            // Tag "0" marks the field as free text. saveChanges parses this tag to decide whether
            // to store a group reference or the typed text.
            if (gid == 0) {
                edShareTo.setText(sShareTo);
                edShareTo.setTag("0");
                edShareTo.setEnabled(true);
            } else {

                ContactGroups cgroup = new ContactGroups(context, Db);
                // When the group opens, the field shows its name, carries the group id in the tag
                // and is locked. When it does not open, the field falls back to the editable
                // free-text state.
                if (cgroup.open(gid)) {
                    edShareTo.setText("Group: " + cgroup.record.GRP_NAME);
                    edShareTo.setTag("" + gid);
                    edShareTo.setEnabled(false);
                } else {
                    edShareTo.setText(sShareTo);
                    edShareTo.setTag("0");
                    edShareTo.setEnabled(true);
                }
            }

            // Must run after the radio buttons are set, because refreshContents reads their
            // checked states to decide what to enable.
            refreshContents();
            refreshKeywords();

            edSpeechText.setText("");
            edSpeechText.setTag("-1");


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the content adapter over alContents. Each row shows the module title and the lazily
     * looked-up data label, plus a delete button and, for file or audio content, a view button.
     */
    private void prepareContents() {

        try {

            alContents = new ArrayList<>();
            raContents = new RecyclerListAdapter<Contents>(context, rvContents, R.layout.__activity_voice_custom_command_content_item, alContents,
                    1, 1,
                    null,
                    new RecyclerListAdapter.Binder() {
                        @Override
                        public void onBindView(final RecyclerListAdapter ra, final RecyclerListAdapter.ItemViewHolder holder, final int position) {

                            try {

                                TextView tvContentFrom = holder.mItemView.findViewById(R.id.tvContentFrom);
                                TextView tvContentData = holder.mItemView.findViewById(R.id.tvContentData);
                                ImageButton btnView = holder.mItemView.findViewById(R.id.btnView);
                                ImageButton btnDelete = holder.mItemView.findViewById(R.id.btnDelete);

                                // dataStr caches its lookup in the Contents object, so only the
                                // first bind of a row calls Activity_Share.
                                tvContentFrom.setText(alContents.get(position).mModuleName);
                                tvContentData.setText(alContents.get(position).dataStr(context));

                                // Deletes by the position captured at bind time. refreshContents
                                // then notifies the adapter, so the remaining rows rebind with
                                // their new positions, and the allowed actions are recalculated
                                // because the first item may have changed.
                                btnDelete.setOnClickListener(v -> {
                                    alContents.remove(position);
                                    mIsContentChanged = true;
                                    refreshContents();
                                });

                                final Activity_Share.CustomModules module = Activity_Share.getModuleByID(context, alContents.get(position).mModuleID);

                                // The view button exists only for content types 2 and 3, which
                                // refreshContents' own comments mark as file and audio. Unknown
                                // modules and other types hide it.
                                if (module != null && (module.mContentType == 2 || module.mContentType == 3)) {
                                    btnView.setVisibility(View.VISIBLE);
                                    btnView.setOnClickListener(v -> {

                                        try {

                                            // The string returned for selector 3 is used as the
                                            // file path. For audio, the string for selector 1
                                            // becomes the song name.
                                            File zipFile = new File(Activity_Share.getModuleDataString(context, alContents.get(position).mModuleID, alContents.get(position).mDataID, 3));

                                            if (module.mContentType == 3) {
                                                ContentValues cv = new ContentValues();
                                                cv.put("name", Activity_Share.getModuleDataString(context, alContents.get(position).mModuleID, alContents.get(position).mDataID, 1));
                                                cv.put("description", "");
                                                cv.put("group_name", "");
                                                cv.put("thumbnail", "");
                                                cv.put("path", zipFile.getAbsolutePath());
                                                final ArrayList<ContentValues> alSongs = new ArrayList<>();
                                                alSongs.add(cv);
                                                // Audio is played as a one-song list starting at
                                                // index 0. The empty description, group and
                                                // thumbnail entries are supplied only to fill the
                                                // expected keys.
                                                PlayerNotificationService.startMusicPlayer(context, alSongs, 0);
                                            } else {
                                                // Non-audio files are handed to
                                                // Activity_Browse.openAFile instead of the player.
                                                Activity_Browse.openAFile(context, zipFile);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    });
                                } else {
                                    btnView.setVisibility(View.GONE);
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onClick(RecyclerListAdapter ra, View view, int position) {

                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter ra, View view, int position) {
                            return false;
                        }

                        @Override
                        public boolean onItemDismiss(final RecyclerListAdapter ra, final int position) {
                            return false;
                        }

                        @Override
                        public boolean onItemMove(RecyclerListAdapter ra, int fromPosition, int toPosition) {
                            return false;
                        }
                    });
            // Lets the list size itself to its items.
            raContents.mLinearLayoutManager.setAutoMeasureEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the keyword adapter over alKeywords. Rows show the keyword text with only a delete
     * button, because the edit button is hidden, so a keyword can only be removed and added again.
     */
    private void prepareKeywords() {

        try {

            alKeywords = new ArrayList<>();
            raKeywords = new RecyclerListAdapter<String>(context, rvKeywords, R.layout.__activity_voice_custom_command_keyword_item, alKeywords,
                    1, 1,
                    null,
                    new RecyclerListAdapter.Binder() {
                        @Override
                        public void onBindView(final RecyclerListAdapter ra, final RecyclerListAdapter.ItemViewHolder holder, final int position) {

                            try {

                                TextView tvKeyword = holder.mItemView.findViewById(R.id.tvKeyword);
                                ImageButton btnEdit = holder.mItemView.findViewById(R.id.btnEdit);
                                ImageButton btnDelete = holder.mItemView.findViewById(R.id.btnDelete);

                                tvKeyword.setText(alKeywords.get(position));
                                btnEdit.setVisibility(View.GONE);

                                btnDelete.setOnClickListener(v -> {
                                    // Removes by the bound position, marks the form changed and
                                    // rebinds through refreshKeywords.
                                    alKeywords.remove(position);
                                    mIsContentChanged = true;
                                    refreshKeywords();
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onClick(RecyclerListAdapter ra, View view, int position) {

                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter ra, View view, int position) {
                            return false;
                        }

                        @Override
                        public boolean onItemDismiss(final RecyclerListAdapter ra, final int position) {
                            return false;
                        }

                        @Override
                        public boolean onItemMove(RecyclerListAdapter ra, int fromPosition, int toPosition) {
                            return false;
                        }
                    });
            raKeywords.mLinearLayoutManager.setAutoMeasureEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Recalculates the action, share and button state from alContents and the current radio
     * choices. It runs after every radio click and every list change, so the rules here hold at
     * all times.
     */
    private void refreshContents() {

        try {

            tvContentsEmpty.setVisibility(alContents.size() == 0 ? View.VISIBLE : View.GONE);
            rvContents.setVisibility(alContents.size() > 0 ? View.VISIBLE : View.GONE);

            raContents.notifyDataSetChanged();

            // With no content, every action is enabled, only Add is shown and the share-to row is
            // hidden.
            if (alContents.size() == 0) {

                rbActionView.setEnabled(true);
                rbActionCopy.setEnabled(true);
                rbActionShare.setEnabled(true);
                rbShareSMS.setEnabled(true);

                btnAddContent.setVisibility(View.VISIBLE);
                btnPreviewContent.setVisibility(View.GONE);
                llShareTo.setVisibility(View.GONE);

            } else {

                rbActionView.setEnabled(true);
                rbActionCopy.setEnabled(true);
                rbActionShare.setEnabled(true);
                rbShareSMS.setEnabled(true);

                btnAddContent.setVisibility(View.VISIBLE);
                btnPreviewContent.setVisibility(View.VISIBLE);

                llShareTo.setVisibility(View.GONE);

                // Only the first item's module decides the rules, because every later item is
                // picked in the same ACTION_MODE, which onClick derives from that first item.
                final Activity_Share.CustomModules module = Activity_Share.getModuleByID(context, alContents.get(0).mModuleID);
                if (module != null) {

                    switch (module.mContentType) {
                        case 1://text
                            // For text, the recipient row appears only for Share with a specific
                            // method, never for Any.
                            llShareTo.setVisibility(rbActionShare.isChecked() && !rbShareAny.isChecked() ? View.VISIBLE : View.GONE);
                            break;
                        case 2://file
                        case 3://audio
                            // For files or audio, Copy is never allowed and View only with exactly
                            // one item. SMS is disabled, and a checked SMS is moved to E-mail. For
                            // example, two audio items with Share and SMS selected end up with
                            // E-mail checked, View disabled and the recipient row visible.
                            rbActionCopy.setEnabled(false);
                            rbActionView.setEnabled(alContents.size() == 1);
                            rbActionShare.setEnabled(true);
                            rbShareSMS.setEnabled(false);
                            if (rbShareSMS.isChecked()) rbShareEMail.setChecked(true);
                            // More files may be added only while sharing. Preview is hidden for
                            // file content.
                            btnAddContent.setVisibility(rbActionShare.isChecked() ? View.VISIBLE : View.GONE);
                            btnPreviewContent.setVisibility(View.GONE);
                            // WhatsApp and Any pick their recipient themselves, so the recipient
                            // row is hidden for them.
                            if (rbActionShare.isChecked())
                                llShareTo.setVisibility(!rbShareAny.isChecked() && !rbShareWA.isChecked() ? View.VISIBLE : View.GONE);
                            else
                                llShareTo.setVisibility(View.GONE);
                            break;
                        case 4:
                            // Type 4 content locks the action to View and hides the add, preview
                            // and recipient controls.
                            rbActionCopy.setEnabled(false);
                            rbActionView.setEnabled(false);
                            rbActionShare.setEnabled(false);
                            rbActionView.setChecked(true);
                            btnAddContent.setVisibility(View.GONE);
                            btnPreviewContent.setVisibility(View.GONE);
                            llShareTo.setVisibility(View.GONE);
                            break;
                    }

                }

            }


            // Re-evaluated after the switch, because type 4 may have just forced View and so
            // hidden the share methods.
            rgShareAction.setVisibility(rbActionShare.isChecked() ? View.VISIBLE : View.GONE);

            // E-mail needs typed addresses, so both picker buttons are hidden for it. The group
            // picker is also hidden for WhatsApp.
            imgbtnContact.setVisibility(rbShareEMail.isChecked() ? View.GONE : View.VISIBLE);
            imgbtnContactGrp.setVisibility(rbShareEMail.isChecked() || rbShareWA.isChecked() ? View.GONE : View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refreshKeywords() {

        try {

            // Swaps between the empty-state label and the list, then rebinds the rows.
            tvKeywordsEmpty.setVisibility(alKeywords.size() == 0 ? View.VISIBLE : View.GONE);
            rvKeywords.setVisibility(alKeywords.size() <= 0 ? View.GONE : View.VISIBLE);

            raKeywords.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the result of the content picker started with request code 10111. MODULE is one module
     * id, DATA is a list of data ids, and the optional DATA_STR list gives ready labels by the
     * same index. Each data id becomes one appended Contents, so DATA_STR must have at least as
     * many entries as DATA.
     */
    private void addContent(final Intent data) {

        try {

            final ArrayList<Integer> alResult = data.getIntegerArrayListExtra("DATA");
            final ArrayList<String> alResultStr = data.hasExtra("DATA_STR") ? data.getStringArrayListExtra("DATA_STR") : null;
            for (int i = 0, l = alResult.size(); i < l; i++) {
                final Contents content = Contents.get(Activity_CustomCommandsEditor.this, data.getIntExtra("MODULE", 0), alResult.get(i));
                // A supplied label is stored so that dataStr skips its lookup.
                if (alResultStr != null) content.mDataStr = alResultStr.get(i);
                alContents.add(content);
            }

            mIsContentChanged = true;
            refreshContents();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends the keyword without comparing it to the list, so the same text can appear twice. It
     * then clears the input box so saveChanges does not add it a second time.
     */
    private void addKeyword(String keyword) {

        try {

            alKeywords.add(keyword);
            edSpeechText.setText("");
            mIsContentChanged = true;
            refreshKeywords();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {

        try {
            // Closed before super.onDestroy. A failure is only logged, so destruction continues.
            mDB.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the save and cancel menu that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(final View v) {

        try {

            // The request codes used here, 160, 270, 10111 and 700, are matched again in
            // onActivityResult.
            switch (v.getId()) {

                // A different action changes which share methods, buttons and recipient row apply,
                // so the whole state is recalculated.
                case R.id.rbActionView:
                case R.id.rbActionCopy:
                case R.id.rbActionShare:
                    refreshContents();
                    mIsContentChanged = true;
                    break;
                // The share method decides the recipient row and picker buttons, and
                // refreshContents recalculates them.
                case R.id.rbShareSMS:
                case R.id.rbShareWA:
                case R.id.rbShareEMail:
                case R.id.rbShareAny:
                    refreshContents();
                    mIsContentChanged = true;
                    break;
                case R.id.imgbtnClearName:
                    // Clears both the text and the group lock, so a group choice can be replaced
                    // by typed text.
                    edShareTo.setText("");
                    edShareTo.setTag("0");
                    edShareTo.setEnabled(true);
                    imgbtnClearName.setVisibility(View.GONE);
                    mIsContentChanged = true;
                    break;
                case R.id.imgbtnContactGrp:
                    final Intent intentGroup = new Intent(Activity_CustomCommandsEditor.this, Activity_ContactGroups.class);
                    intentGroup.putExtra("VIEW_MODE", 0);
                    startActivityForResult(intentGroup, 160);
                    break;
                case R.id.imgbtnContact:
                    final Intent intent = new Intent(Activity_CustomCommandsEditor.this, Activity_CallLogSMSContactPick.class);
                    intent.putExtra("TYPE", 2);
                    startActivityForResult(intent, 270);
                    break;
                case R.id.btnAddContent:
                    final Intent intentAdd = new Intent(Activity_CustomCommandsEditor.this, Activity_Share.class);
                    intentAdd.putExtra("CUSTOM_CMD", true);
                    // The picker is opened in the content type of the existing first item, so
                    // every item stays the same kind. An empty list opened while Copy is checked
                    // asks for mode 1, which refreshContents treats as text.
                    if (alContents.size() > 0) {
                        final Activity_Share.CustomModules module = Activity_Share.getModuleByID(context, alContents.get(0).mModuleID);
                        if (module != null) intentAdd.putExtra("ACTION_MODE", module.mContentType);
                    } else if (rbActionCopy.isChecked()) {
                        intentAdd.putExtra("ACTION_MODE", 1);
                    }
                    startActivityForResult(intentAdd, 10111);
                    break;
                case R.id.btnPreviewContent:
                    // Runs the current, unsaved content list directly, so the result can be
                    // checked before saving.
                    Activity_Share.executeCustomCommand(Activity_CustomCommandsEditor.this, alContents);
                    break;
                case R.id.btnAddKeyword:
                    // Empty input is ignored. hideFocus runs before the text is read and cleared
                    // by addKeyword.
                    if (!edSpeechText.getText().toString().isEmpty()) {
                        hideFocus(edSpeechText);
                        addKeyword(edSpeechText.getText().toString());
                    }
                    break;
                case R.id.btnSpeakKeyword:
                    startActivityForResult(new Intent(Activity_CustomCommandsEditor.this, Activity_VoicePick.class), 700);
                    break;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Save writes the command and closes. Home and Cancel both go through onBackPressed, so
        // they pass the same unsaved-changes check.
        switch (item.getItemId()) {
            case R.id.action_save:
                saveChanges();
                return true;
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // Closes only when confirmAndClose allows it. Otherwise the dialog it shows decides
        // whether to save or discard.
        if (confirmAndClose())
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Activity_Share gets the first chance at every result. When it reports the result as
        // handled, the editor's own cases and the final hideFocus are skipped.
        if (Activity_Share.handleCustomCommand(Activity_CustomCommandsEditor.this, requestCode, resultCode))
            return;

        switch (requestCode) {
            case 700:
                // The recognised speech from Activity_VoicePick in EXTRA_TEXT is added as a
                // keyword.
                if (resultCode == RESULT_OK)
                    addKeyword(data.getStringExtra(Intent.EXTRA_TEXT));
                break;
            case 270:
                if (resultCode == RESULT_OK) {
                    // The contact picker returns either name and number extras or a contact URI.
                    // Both fill the field as "name - number", and for a URI the first phone number
                    // found is used.
                    if (data.hasExtra("number")) {
                        edShareTo.setText(data.getStringExtra("name") + " - " + data.getStringExtra("number"));
                    } else if (data.getData() != null) {
                        ContactData contactData = new ContactData(this);
                        contactData.getContactData(data.getData());
                        edShareTo.setText(contactData.DISPLAY_NAME + " - " + contactData.PhoneNumberList.get(0).getAsString("NUMBER"));
                    } else {
                        edShareTo.setText("");
                    }
                    // A picked contact replaces any group choice, so the tag goes back to "0" and
                    // the field is unlocked.
                    edShareTo.setTag("0");
                    edShareTo.setEnabled(true);
                    mIsContentChanged = true;
                }
                break;
            case 160:
                if (resultCode == RESULT_OK) {
                    // The display text is "Group: " plus the name, but saveChanges stores "Group:"
                    // plus the id taken from the tag, so the shown name is never saved.
                    edShareTo.setText("Group: " + data.getStringExtra("NAME"));
                    edShareTo.setTag("" + data.getIntExtra("ID", 0));
                    edShareTo.setEnabled(false);
                    mIsContentChanged = true;
                }
                break;
            case 10111:
                if (resultCode == RESULT_OK)
                    addContent(data);
                break;
        }

        // Runs after every result that Activity_Share did not handle.
        hideFocus(edShareTo);

    }

    /**
     * Set by text watchers, radio clicks and list edits. It is cleared after a save or when the
     * user discards changes. While it is false, saveChanges writes nothing and just closes.
     */
    private boolean mIsContentChanged = false;
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mIsContentChanged = true;
        }
    };
    /**
     * Besides marking a change, this shows the clear button only while the share-to field has
     * text.
     */
    private final TextWatcher textWatcherShareTo = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mIsContentChanged = true;
            imgbtnClearName.setVisibility(edShareTo.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Returns true when closing may go ahead immediately. With pending changes it shows a dialog
     * and returns false. "No need" clears the flag and finishes. Save calls saveChanges, which
     * closes only if validation and the keyword checks pass, and otherwise the editor stays open.
     * If building the dialog throws, it returns true so back still closes.
     */
    private boolean confirmAndClose() {
        try {
            if (!mIsContentChanged)
                return true;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                    .setTitle(Lang.getString(context, R.string.action_confirm))
                    .setMessage(Lang.getString(context, R.string.msg_save_changes))
                    .setNegativeButton(Lang.getString(context, R.string.action_no_need), (dialog, which) -> {
                        mIsContentChanged = false;
                        finish();
                    })
                    .setPositiveButton(Lang.getString(context, R.string.action_save), (dialog, which) -> saveChanges());
            dialogBuilder.show();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

    }

    /**
     * Validates the form, then saves the command row before its module and keyword rows. Every
     * failed check shows a toast and returns, so nothing is written and the activity stays open.
     * When nothing changed, it skips straight to closing with RESULT_OK.
     */
    private void saveChanges() {

        try {

            if (mIsContentChanged) {

                if (alContents.size() == 0) {
                    MsgHelper.ToastIt(R.string.no_contents);
                    return;
                }

                // Text still in the keyword box counts as a keyword. It is added before the
                // empty-list check, so typing one keyword without pressing Add is enough.
                if (!edSpeechText.getText().toString().isEmpty())
                    addKeyword(edSpeechText.getText().toString());

                if (alKeywords.size() == 0) {
                    MsgHelper.ToastIt(R.string.no_keywords);
                    return;
                }

                // An empty name defaults to the first keyword.
                if (edName.getText().toString().isEmpty()) edName.setText(alKeywords.get(0));

                mCustomCommand.setField("cmd_name", edName.getText().toString());

                // With no action checked, the id is -1 and the default branch stores V.
                switch (rgAction.getCheckedRadioButtonId()) {
                    case R.id.rbActionView:
                    default:
                        mCustomCommand.setField("cmd_action", "V");
                        break;
                    case R.id.rbActionCopy:
                        mCustomCommand.setField("cmd_action", "C");
                        break;
                    case R.id.rbActionShare:
                        mCustomCommand.setField("cmd_action", "S");
                        break;
                }

                // With no method checked, or while the share group is hidden, the stored method is
                // A.
                switch (rgShareAction.getCheckedRadioButtonId()) {
                    case R.id.rbShareSMS:
                        mCustomCommand.setField("share_action", "S");
                        break;
                    case R.id.rbShareWA:
                        mCustomCommand.setField("share_action", "W");
                        break;
                    case R.id.rbShareEMail:
                        mCustomCommand.setField("share_action", "E");
                        break;
                    case R.id.rbShareAny:
                    default:
                        mCustomCommand.setField("share_action", "A");
                        break;
                }

                // The tag holds a group id or "0", set wherever the field is filled. For example,
                // tag "12" stores "Group:12" and ignores the displayed text. A tag that does not
                // parse leaves gid at 0 and stores the typed text.
                int gid = 0;

                try {
                    gid = Integer.parseInt(edShareTo.getTag().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (gid > 0) {
                    mCustomCommand.setField("share_to", "Group:" + gid);
                } else {
                    mCustomCommand.setField("share_to", edShareTo.getText().toString());
                }


                // The module records are rebuilt from alContents in list order, with deleted items
                // simply absent.
                mCustomModules = new ArrayList<>();
                for (Contents content : alContents) {
                    mCustomModules.add(new Table_CustomVoiceCommandModules(content.mModuleID, content.mDataID));
                }

                mCustomKeywords = new ArrayList<>();
                for (String keyword : alKeywords) {

                    // Each keyword is checked first against other custom commands (this ID
                    // excluded), then against built-in voice commands. The first clash shows the
                    // returned text in a toast and returns, so neither the command nor its module or
                    // keyword rows are written and the editor stays open.
                    String usedByCommand = Table_CustomVoiceCommandKeywords.getByKeyword(mDB, keyword, ID);
                    if (TextUtils.isEmpty(usedByCommand)) {
                        usedByCommand = Table_VoiceCommandsKeywords.getByKeyword(mDB, keyword, 0);
                    }
                    if (TextUtils.isEmpty(usedByCommand)) {
                        mCustomKeywords.add(new Table_CustomVoiceCommandKeywords(keyword));
                    } else {
                        MsgHelper.ToastIt(Lang.getString(context, R.string.duplicate_keyword_x, usedByCommand));
                        return;
                    }

                }

                // The module and keyword rows use the command's id field read after this save, so
                // for a new command save must run first.
                mCustomCommand.save(mDB);
                Table_CustomVoiceCommandModules.saveAll(mDB, mCustomCommand.getFieldInt("id"), mCustomModules);
                Table_CustomVoiceCommandKeywords.saveAll(mDB, mCustomCommand.getFieldInt("id"), mCustomKeywords);

                mIsContentChanged = false;

            }

            // Reached both after a successful write and when there was nothing to save. Both cases
            // close with RESULT_OK.
            hideFocus(edName);
            setResult(RESULT_OK);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * One picked content item: the module it comes from, the data id inside that module, the
     * module title shown in the row, and a cached label that may also come straight from the
     * picker.
     */
    public static class Contents {

        public int mModuleID;
        public String mModuleName;
        public int mDataID;
        public String mDataStr;

        public Contents(final int moduleID, final String moduleName, final int dataID, final String dataStr) {
            mModuleID = moduleID;
            mModuleName = moduleName;
            mDataID = dataID;
            mDataStr = dataStr;
        }

        /**
         * Fetches the label on first use and caches it. Module 6000 asks for selector 3 and every
         * other module for selector 2. An empty result stays empty and is fetched again on the
         * next call.
         */
        public String dataStr(final Context context) {
            if (TextUtils.isEmpty(mDataStr))
                mDataStr = Activity_Share.getModuleDataString(context, mModuleID, mDataID, mModuleID == 6000 ? 3 : 2);
            return mDataStr;
        }

        /**
         * Builds a Contents with an empty label so that dataStr fetches it when first shown. When
         * Activity_Share knows no module with this id, the title falls back to Lang.getString
         * called with the module id.
         */
        public static Contents get(final Context context, final int moduleID, final int dataID) {

            final Activity_Share.CustomModules module = Activity_Share.getModuleByID(context, moduleID);
            return new Contents(moduleID, module == null ? Lang.getString(context, moduleID) : module.mModuleTitle, dataID, "");

        }

    }

}
