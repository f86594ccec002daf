/*
 * Reads "searchString" and then takes one of two paths. With "execute" and an id, it hands that
 * command straight to VoiceOptions.handleCommand and finishes without showing a layout. Otherwise
 * it lists the matches from Table_VoiceCommands.openSearch, and mBinder binds them row by row.
 * alMenuItems is shared: refreshList refills it in place, while the adapter and binder read it by
 * position. Tapping a row or its open button goes through openItem, which passes the id and search
 * string on and finishes with RESULT_OK.
 */
package main.java.com.selvavia._new_ui.voice_commands.editor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.selvavia.speech.synthesis.CmdConstants;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.VoiceOptions;

/**
 * The app's modules and menu items (the voice command list) that match "searchString", searched
 * as "searchMode" says, the way the search screen counts them. A tapped item is opened through
 * VoiceOptions.handleCommand. With "execute" and a command_id in "ID", that item is opened at
 * once.
 */
public class Activity_MenuItemsList extends ActivityEx {
    FastScrollRecyclerView rvMenuItems;
    TextView tvMenuItemsEmpty;
    RecyclerListAdapter<Table_VoiceCommands> raMenuItems;
    final ArrayList<Table_VoiceCommands> alMenuItems = new ArrayList<>();
    DBHelper mDB;
    /**
     * Never null once onCreate has run; it is passed both to the search and to handleCommand.
     */
    String mSearchString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchString = getIntent().getStringExtra("searchString");
        if (mSearchString == null) mSearchString = "";

        int commandId = getIntent().getIntExtra("ID", 0);
        // This path returns before setContentView, so the views, mDB and the adapter stay null and
        // only openItem runs. It needs an id above 0, so "execute" without an id falls through to
        // the list.
        if (getIntent().getBooleanExtra("execute", false) && commandId > 0) {
            openItem(commandId);
            return;
        }

        setContentView(R.layout.__activity_menu_items_list);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rvMenuItems = findViewById(R.id.rvMenuItems);
        tvMenuItemsEmpty = findViewById(R.id.tvMenuItemsEmpty);

        mDB = new DBHelper(this);
        // The adapter keeps a reference to alMenuItems, so refreshList must clear and refill that
        // same final list rather than replace it.
        raMenuItems = new RecyclerListAdapter<>(this, rvMenuItems, R.layout.__lv_voice_options, alMenuItems, null, mBinder);
        // Without "searchMode" (the module list opened for several hits) the app-wide search mode applies.
        refreshList(getIntent().getIntExtra("searchMode", Activity_Base.publicSearchMode));
    }

    /**
     * The same commands the search screen counts: menu entries (command_what 0), without the
     * mothers-app module in the other app.
     */
    private void refreshList(int searchMode) {
        try {
            alMenuItems.clear();
            // The fragment is appended to openSearch's query and refers to the alias m. The
            // command_id exclusion is added only when isAppMM is false.
            ArrayList<Table_VoiceCommands> list = Table_VoiceCommands.openSearch(mDB, " AND command_what=0 " +
                    (ActivityEx.isAppMM(this) ? "" : " AND m.command_id NOT IN (50000) "), mSearchString, searchMode);
            // A null result leaves the list empty, so the empty label shows.
            if (list != null) alMenuItems.addAll(list);
            raMenuItems.notifyDataSetChanged();
            tvMenuItemsEmpty.setVisibility(alMenuItems.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // If the search throws, the list may already be cleared while the empty label keeps
            // its earlier visibility.
            Log.e("MenuItemsList.refreshList", e.toString());
        }
    }

    private void openItem(int commandId) {
        // The activity finishes after handleCommand whatever that call does, so this screen never
        // stays behind the opened item.
        VoiceOptions.handleCommand(this, commandId, mSearchString);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                Table_VoiceCommands item = alMenuItems.get(position);
                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvMemo = holder.mItemView.findViewById(R.id.tvMemo);
                TextView tvKeywords = holder.mItemView.findViewById(R.id.tvKeywords);
                ImageButton btnOpen = holder.mItemView.findViewById(R.id.btnOpen);
                ImageButton btnMore = holder.mItemView.findViewById(R.id.btnMore);
                ImageButton btnOptions = holder.mItemView.findViewById(R.id.btnOptions);

                int commandId = item.getFieldInt(Table_VoiceCommands.FIELD_COMMAND_ID);
                // Numbering is 1-based: position 0 shows as "1) name".
                tvName.setText((position + 1) + ") " + item.getField(Table_VoiceCommands.FIELD_COMMAND_NAME));
                // Newlines become spaces so the memo reads as one line.
                tvMemo.setText(item.getField(Table_VoiceCommands.FIELD_COMMAND_DESC).replace("\n", " "));
                // The keywords are read from the database on every bind, not cached with the item.
                String keywords = VoiceOptions.getKeywordsStr(mDB, commandId);
                // With no keywords the row hides the label completely instead of showing it alone.
                tvKeywords.setText(TextUtils.isEmpty(keywords) ? "" : getString(R.string.label_custom_command_keywords) + " " + keywords);
                tvKeywords.setVisibility(TextUtils.isEmpty(keywords) ? View.GONE : View.VISIBLE);

                // The open button appears only for ids CmdConstants.isOpenable accepts, but a tap
                // on the row itself opens any item through onClick.
                btnOpen.setVisibility(CmdConstants.isOpenable(commandId) ? View.VISIBLE : View.GONE);
                btnOpen.setOnClickListener(v -> openItem(commandId));
                btnMore.setVisibility(View.GONE);
                btnOptions.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.e("MenuItemsList.onBindView", e.toString());
            }
        }

        @Override
        public void onClick(RecyclerListAdapter<?> adapter, View view, int position) {
            // Row taps skip the isOpenable check that the open button has.
            openItem(alMenuItems.get(position).getFieldInt(Table_VoiceCommands.FIELD_COMMAND_ID));
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter<?> adapter, View view, int position) {
            // Long press, moving and dismissing are all declined, so rows cannot be dragged or
            // swiped.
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
            // Up finishes without setting a result.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
