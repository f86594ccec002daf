/*
 * Loads the voice command named by the int extra "ID" and fills three fields with its name, its
 * description and its keywords joined by ", ". On save it writes the command back, deletes its
 * keywords and inserts each distinct non-blank one again. onCreate sets mDB, mCommandId and
 * mCommand, and save() reuses all three. If no command is found, onCreate finishes with RES_CANCEL
 * and the fields are never filled.
 */
package main.java.com.selvavia._new_ui.voice_commands.editor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.johnnysapp.R;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommandsKeywords;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Edits the name, description and keywords of the voice command whose command_id is in "ID" (the
 * voice command list opens it with "WHAT" 1). Keywords are typed comma-separated. Save returns
 * RESULT_OK, after which the list reloads; cancel returns 10.
 */
public class Activity_ItemsEdit extends ActivityEx {
    EditText edCommandName, edCommandDesc, edCommandKeywords;
    DBHelper mDB;
    Table_VoiceCommands mCommand;
    int mCommandId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_voice_items_edit);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        edCommandName = findViewById(R.id.edCommandName);
        edCommandDesc = findViewById(R.id.edCommandDesc);
        edCommandKeywords = findViewById(R.id.edCommandKeywords);

        mDB = new DBHelper(this);
        // A missing extra gives 0, which is looked up like any other id; only a null result ends
        // the screen.
        mCommandId = getIntent().getIntExtra("ID", 0);
        mCommand = Table_VoiceCommands.get(mDB, mCommandId);
        if (mCommand == null) {
            setResult(RES_CANCEL, getIntent());
            finish();
            return;
        }
        edCommandName.setText(mCommand.getField(Table_VoiceCommands.FIELD_COMMAND_NAME));
        edCommandDesc.setText(mCommand.getField(Table_VoiceCommands.FIELD_COMMAND_DESC));

        // The keywords are joined with ", " so save() can split them on "," and trim the space.
        // For example, rows "lights" and "lamp" show as "lights, lamp".
        StringBuilder sb = new StringBuilder();
        ArrayList<Table_VoiceCommandsKeywords> keywords = Table_VoiceCommandsKeywords.getList(mDB, mCommandId);
        // A null list leaves the keyword field empty.
        if (keywords != null) {
            for (Table_VoiceCommandsKeywords keyword : keywords) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(keyword.getField(Table_VoiceCommandsKeywords.FIELD_KEYWORDS));
            }
        }
        edCommandKeywords.setText(sb.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                save();
                return true;
            // The up arrow ends the screen the same way cancel does, with RES_CANCEL rather than
            // RESULT_OK.
            case android.R.id.home:
            case R.id.action_cancel:
                setResult(RES_CANCEL, getIntent());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A command needs a name. The keywords replace the stored ones; blank entries and repeats
     * are dropped.
     */
    void save() {
        String name = edCommandName.getText().toString().trim();
        // Because of the trim, a name of only spaces counts as empty; nothing is written and the
        // screen stays open.
        if (name.isEmpty()) {
            MsgHelper.ToastIt(getString(R.string.msg_voice_command_name_required));
            return;
        }
        try {
            mCommand.setField(Table_VoiceCommands.FIELD_COMMAND_NAME, name);
            mCommand.setField(Table_VoiceCommands.FIELD_COMMAND_DESC, edCommandDesc.getText().toString().trim());
            // The command row is written before the keywords are replaced. If a later step throws,
            // the new name and description are already stored.
            mCommand.save(mDB);

            // Deleting every keyword of the command and inserting the typed ones replaces the old
            // set instead of adding to it.
            Table_VoiceCommandsKeywords.deleteAll(mDB, mCommandId);
            ArrayList<String> saved = new ArrayList<>();
            // Example: "lamp, , Lamp ,lamp" splits into "lamp", " ", " Lamp ", "lamp". Trimming
            // and skipping blanks and repeats stores "lamp" and "Lamp", because contains()
            // compares case-sensitively.
            for (String keyword : edCommandKeywords.getText().toString().split(",")) {
                keyword = keyword.trim();
                if (TextUtils.isEmpty(keyword) || saved.contains(keyword)) continue;
                Table_VoiceCommandsKeywords.save(mDB, mCommandId, keyword);
                saved.add(keyword);
            }
            // RESULT_OK is set only after every keyword is written.
            setResult(RESULT_OK, getIntent());
            finish();
        } catch (Exception e) {
            // On an exception no result is set and the activity stays open.
            Log.e("ItemsEdit.save", e.toString());
        }
    }
}
