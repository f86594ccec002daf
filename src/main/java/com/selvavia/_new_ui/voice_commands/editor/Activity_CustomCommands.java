/*
 * Keeps one list, alCustomCommands, that the adapter reads and that refreshList refills from the
 * DBHelper whenever this screen is built or the editor returns. Each row is built at bind time
 * from the command plus two more database reads: its keywords and its contents count. Row clicks
 * and the add button go through openEditor, which starts the editor for a result. That result,
 * whatever its code, leads back to refreshList. Deletion goes through
 * Table_CustomVoiceCommands.delete, whose callback also calls refreshList.
 */
package main.java.com.selvavia._new_ui.voice_commands.editor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommandKeywords;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommandModules;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommands;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * Lists the custom voice commands. A row opens Activity_CustomCommandsEditor with its "ID", the add
 * button opens it for a new command, and the row's button deletes the command with its keywords
 * and contents.
 */
public class Activity_CustomCommands extends ActivityEx implements View.OnClickListener {
    /**
     * Matched in onActivityResult; the reload runs for any result code, so a cancelled editor also
     * refreshes the list.
     */
    private static final int REQ_EDIT_COMMAND = 1;

    FastScrollRecyclerView rvCustomCommands;
    TextView tvCustomCommandsEmpty;
    RecyclerListAdapter<Table_CustomVoiceCommands> raCustomCommands;
    /**
     * Final and handed to the adapter: refreshList clears and refills this same instance instead
     * of replacing it, so the adapter keeps seeing the current data.
     */
    final ArrayList<Table_CustomVoiceCommands> alCustomCommands = new ArrayList<>();
    DBHelper mDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_voice_custom_commands);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDB = new DBHelper(this);
        rvCustomCommands = findViewById(R.id.rvCustomCommands);
        tvCustomCommandsEmpty = findViewById(R.id.tvCustomCommandsEmpty);
        findViewById(R.id.btnAddCustomCommand).setOnClickListener(this);

        // The adapter must exist before refreshList runs, since refreshList calls
        // notifyDataSetChanged on it.
        raCustomCommands = new RecyclerListAdapter<>(this, rvCustomCommands, R.layout.__lv_voice_options, alCustomCommands, null, mBinder);
        refreshList();
    }

    private void refreshList() {
        try {
            alCustomCommands.clear();
            ArrayList<Table_CustomVoiceCommands> list = Table_CustomVoiceCommands.getAll(mDB);
            // A null result leaves the list empty, which shows the empty-state text below.
            if (list != null) alCustomCommands.addAll(list);
            raCustomCommands.notifyDataSetChanged();
            tvCustomCommandsEmpty.setVisibility(alCustomCommands.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e("CustomCommands.refreshList", e.toString());
        }
    }

    private void openEditor(int id) {
        Intent intent = new Intent(this, Activity_CustomCommandsEditor.class);
        intent.putExtra("ID", id);
        startActivityForResult(intent, REQ_EDIT_COMMAND);
    }

    @Override
    public void onClick(View v) {
        // 0 is the ID passed to the editor for a new command.
        if (v.getId() == R.id.btnAddCustomCommand) openEditor(0);
    }

    /**
     * "View", "Copy" or "Share" with the share way, from cmd_action V/C/S and share_action.
     */
    private String describeAction(Table_CustomVoiceCommands command) {
        // Any value other than "C" or "S" falls to the default and gives the View label.
        switch (command.getField(Table_CustomVoiceCommands.FIELD_CMD_ACTION)) {
            case "C":
                return getString(R.string.label_custom_command_copy);
            case "S":
                String shareTo = command.getField(Table_CustomVoiceCommands.FIELD_SHARE_TO);
                // The share label gets ": " and the share_to value appended; an empty share_to
                // adds nothing.
                return getString(R.string.label_custom_command_share) + (TextUtils.isEmpty(shareTo) ? "" : ": " + shareTo);
            default:
                return getString(R.string.label_custom_command_view);
        }
    }

    /**
     * Joins the command's keyword texts with ", ", e.g. keywords "open" and "notes" give "open,
     * notes". A null or empty keyword list gives "", which hides the keyword line in onBindView.
     */
    private String keywordsOf(int id) {
        StringBuilder sb = new StringBuilder();
        ArrayList<Table_CustomVoiceCommandKeywords> keywords = Table_CustomVoiceCommandKeywords.getList(mDB, id);
        if (keywords != null) {
            for (Table_CustomVoiceCommandKeywords keyword : keywords) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(keyword.getField(Table_CustomVoiceCommandKeywords.FIELD_KEYWORD));
            }
        }
        return sb.toString();
    }

    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                final Table_CustomVoiceCommands command = alCustomCommands.get(position);
                final int id = command.getFieldInt(Table_CustomVoiceCommands.FIELD_ID);
                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvMemo = holder.mItemView.findViewById(R.id.tvMemo);
                TextView tvKeywords = holder.mItemView.findViewById(R.id.tvKeywords);
                ImageButton btnOpen = holder.mItemView.findViewById(R.id.btnOpen);
                ImageButton btnMore = holder.mItemView.findViewById(R.id.btnMore);
                ImageButton btnOptions = holder.mItemView.findViewById(R.id.btnOptions);

                // Rows are numbered from 1, e.g. position 0 with the name "Notes" shows "1)
                // Notes".
                tvName.setText((position + 1) + ") " + command.getField(Table_CustomVoiceCommands.FIELD_CMD_NAME));
                // Contents and keywords are read from the database on each bind, not cached, so
                // every scroll into view queries again.
                ArrayList<Table_CustomVoiceCommandModules> contents = Table_CustomVoiceCommandModules.getList(mDB, id);
                // The count in brackets is the number of content rows, e.g. a "C" command with 3
                // contents shows the copy label followed by " (3)"; a null list counts as 0.
                tvMemo.setText(describeAction(command) + " (" + (contents == null ? 0 : contents.size()) + ")");
                String keywords = keywordsOf(id);
                tvKeywords.setText(getString(R.string.label_custom_command_keywords) + " " + keywords);
                tvKeywords.setVisibility(keywords.isEmpty() ? View.GONE : View.VISIBLE);

                // Of the layout's three buttons only btnOptions is used here, turned into a delete
                // icon.
                btnOpen.setVisibility(View.GONE);
                btnMore.setVisibility(View.GONE);
                btnOptions.setVisibility(View.VISIBLE);
                btnOptions.setImageResource(android.R.drawable.ic_menu_delete);
                // The id captured at bind time decides which command is deleted; the callback then
                // reloads the whole list.
                btnOptions.setOnClickListener(v -> Table_CustomVoiceCommands.delete(mDB, id, true, () -> refreshList()));
            } catch (Exception e) {
                Log.e("CustomCommands.onBindView", e.toString());
            }
        }

        @Override
        public void onClick(RecyclerListAdapter<?> adapter, View view, int position) {
            // The ID is read from the list at the clicked position, so the list must match what
            // the adapter shows.
            openEditor(alCustomCommands.get(position).getFieldInt(Table_CustomVoiceCommands.FIELD_ID));
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter<?> adapter, View view, int position) {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter<?> adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_EDIT_COMMAND) refreshList();
    }
}
