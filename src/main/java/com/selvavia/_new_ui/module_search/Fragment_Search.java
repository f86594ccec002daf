/*
 * Shows a five-column grid of tiles, one for each searchable module, and fills each tile with how
 * many records match the search term stored in the fragment arguments. Two lists share indexes. A
 * background SearchThread writes counts and the first hit into alSearchProcess, and a 100 ms
 * main-thread timer copies them into alSearchResult, which the adapter draws. Each new search
 * raises a generation counter, so an older thread stops at its next check and skips its completion
 * callback. Tapping a tile that has hits opens either the single matching item or the module's
 * list, passing along the term and any active filter.
 */
package main.java.com.selvavia._new_ui.module_search;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anees4ever.iconbutton.IconButton;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.activities.Activity_Help;
import main.java.com.selvavia._new_ui.alarm_manager.Service_Indexing;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Assets;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Contacts;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_Help;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.filters.Filters_Common;
import main.java.com.selvavia._new_ui.filters.Filters_ToDos;
import main.java.com.selvavia._new_ui.module_assets.Activity_AssetEntry;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;
import main.java.com.selvavia._new_ui.module_documents.Activity_Document_Entry;
import main.java.com.selvavia._new_ui.module_media.Activity_Media_Entry;
import main.java.com.selvavia._new_ui.module_medication.Activity_MedicationView;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcard;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog_Entry;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.module_phone.CallLogSMSPermissions;
import main.java.com.selvavia._new_ui.module_phone.Phone_CallLogSearch;
import main.java.com.selvavia._new_ui.module_phone.Phone_SMSSearch;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingView;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_PLST;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_MenuItemsList;

public class Fragment_Search extends FragmentEx {
    /**
     * Tile state that the adapter draws. Only main-thread code writes it, by copying from
     * alSearchProcess in runnableRefreshItems. initView fills it from the same sequence as
     * alSearchProcess, so both lists have the same order and size.
     */
    ArrayList<SearchResult> alSearchResult;
    /**
     * Working copy that the background SearchThread writes. Index i holds the same module as index
     * i of alSearchResult. clearSearch, the binder and the copy loop all read the two lists by
     * shared index.
     */
    ArrayList<SearchResult> alSearchProcess;
    RecyclerListAdapter<SearchResult> raSearchResult;
    FastScrollRecyclerView rvSearchResult;
    TextView tvLabel;
    /**
     * Term of the current run, read from the "searchString" argument by refreshData. An empty term
     * is passed to every module search unchanged, and the label then shows the loading-all text.
     */
    String searchString = "";
    /**
     * Active filter obtained from the host listener, or null. Its mFilterData bundle is appended
     * as SQL text to several module searches. It is also edited in place before being passed to
     * the module that a tap opens.
     */
    Filters_Common mFilterObject = null;
    /**
     * Latest search task. abortPreviousThreads cancels it before a new one is built.
     */
    private SearchThread mSearchThread;
    /**
     * Created lazily by showSnackBar and reused afterwards, so only one bar exists and later
     * messages only replace its text.
     */
    private Snackbar snackbar;
    /**
     * Copied from Service_Indexing when a search starts. The snackbar in searchStoped therefore
     * reports the indexing state from the start of the run, not from its end.
     */
    private boolean indexingApps;
    private boolean indexingContacts;

    /**
     * Draws each tile from alSearchResult and sends taps to performModuleAction. Long press, swipe
     * dismiss and drag moves are all refused.
     */
    RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter rla, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                IconButton btnAction = holder.mItemView.findViewById(R.id.btnAction);
                TextView tvItemCount = holder.mItemView.findViewById(R.id.tvItemCount);
                ProgressBar pbProgress = holder.mItemView.findViewById(R.id.pbProgress);

                View dividerLeft = holder.mItemView.findViewById(R.id.dividerLeft);
                View dividerRight = holder.mItemView.findViewById(R.id.dividerRight);
                View dividerTop = holder.mItemView.findViewById(R.id.dividerTop);
                View dividerBottom = holder.mItemView.findViewById(R.id.dividerBottom);

                // getName returns a string resource id, so the resource overload of setText is
                // used here. getCountStr gives a text form such as "3 / 12".
                btnAction.setText(alSearchResult.get(position).getName());
                tvItemCount.setText(alSearchResult.get(position).getCountStr());

                // Alpha shows the tile's state. A finished tile with hits is fully opaque and
                // checked. A finished tile with no hits stays at 0.3 and unchecked. An unfinished
                // tile whose module is running gets 0.5 and a spinner. A tile that is waiting its
                // turn stays at 0.3 with no spinner.
                float iconAlpha = 0.3f;
                if (alSearchResult.get(position).mSearchComplete) {
                    iconAlpha = alSearchResult.get(position).mResultSize > 0 ? 1f : iconAlpha;
                    btnAction.setChecked(alSearchResult.get(position).mResultSize > 0);
                    pbProgress.setVisibility(View.GONE);
                } else {
                    btnAction.setChecked(false);
                    // The running flag is read from alSearchProcess, the live list. A rebind can
                    // therefore show the spinner before the timer has copied the flag across.
                    if (alSearchProcess.get(position).mSearching) {
                        iconAlpha = 0.5f;
                        pbProgress.setVisibility(View.VISIBLE);
                    } else {
                        pbProgress.setVisibility(View.GONE);
                    }
                }
                btnAction.setAlpha(iconAlpha);
                tvItemCount.setAlpha(iconAlpha);

                // The drawable comes from getIcon. An unknown module id falls back to the
                // broken-picture icon.
                btnAction.setIcon(getResources().getDrawable(alSearchResult.get(position).getIcon()));
                RecyclerView.LayoutParams rlp = (RecyclerView.LayoutParams) holder.mItemView.getLayoutParams();
                // The tile height is derived from its width through the cached helpers below. For
                // example, a measured width of 180 px gives a height of 210 px, because the height
                // is 7/6 of the width.
                rlp.height = calculateIconHeight(calculateIconWidth(holder.mItemView.getWidth()));
                holder.mItemView.setLayoutParams(rlp);

                // grid of 5 columns: only the first row and first column draw the outer top/left divider
                int row = position / 5;
                // For example, position 7 gives row 1 and column 2, so that tile draws only its
                // bottom and right lines. The tiles above it and to its left supply the other two
                // lines, so each shared edge is drawn once.
                int col = position % 5;

                dividerTop.setVisibility(row == 0 ? View.VISIBLE : View.INVISIBLE);
                dividerBottom.setVisibility(View.VISIBLE);
                dividerLeft.setVisibility(col == 0 ? View.VISIBLE : View.INVISIBLE);
                dividerRight.setVisibility(View.VISIBLE);

                // Both views call the same onClick, so tapping the count behaves like tapping the
                // button. The position captured is the one bound in this call.
                btnAction.setOnClickListener(view -> onClick(rla, holder.mItemView, position));
                tvItemCount.setOnClickListener(view -> onClick(rla, holder.mItemView, position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(RecyclerListAdapter raAdapter, View view, int iPosition) {
            // Every tap goes through performModuleAction, which ignores tiles that are unfinished
            // or have no hits.
            performModuleAction(iPosition);
        }

        // Long press, swipe dismiss and drag move all return false, so the grid offers none of
        // these gestures.
        @Override
        public boolean onLongClick(RecyclerListAdapter raAdapter, View view, int iPosition) {

            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter raAdapter, int iPosition) {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter raAdapter, int iFrom, int iTo) {
            return false;
        }
    };

    /**
     * Builds the fragment with no caller arguments, so the search term read by refreshData
     * defaults to empty.
     */
    public static Fragment_Search newInstance() {
        return newInstance(null);
    }

    /**
     * Adds the module id and the title resource to the given bundle itself, not to a copy, and
     * attaches that bundle as the arguments. Any "searchString" the caller placed in the bundle
     * becomes the term of the first search.
     */
    public static Fragment_Search newInstance(Bundle data) {
        Fragment_Search fragment = new Fragment_Search();
        if (data == null) data = new Bundle();
        data.putInt("FRAGMENT_ID", Modules.SEARCH);
        data.putInt("FRAGMENT_TITLE", R.string.label_module_search);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Inflates the layout, builds the tile lists and the adapter, then starts the first search
     * through refresh. initView has to run first because startASearch uses tvLabel, both lists and
     * the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_search, container, false);
        initView();
        refresh();
        return mRootView;
    }

    /**
     * Both refresh overloads let the base class update its state first, then restart the whole
     * search, which aborts any run still in progress.
     */
    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle data) {
        super.refresh(data);
        refreshData();
    }

    /**
     * After any screen launched from here returns, this picks up a term placed in
     * Activity_Main.LATEST_SEARCH_KEY in the meantime. Nothing happens when that key is empty or
     * equals the stored argument. Otherwise the argument is replaced before refreshData runs, so
     * the new search reads the new term.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (!TextUtils.isEmpty(Activity_Main.LATEST_SEARCH_KEY) && !TextUtils.equals(getArgumentString("searchString", ""), Activity_Main.LATEST_SEARCH_KEY)) {
                // Changes on the search box are switched off while its text is set here. The
                // finally block switches them back on, even when the refresh throws.
                mListener.getMainActivity().edSearchFor.setAllowChanges(false);
                try {
                    getArgBundle().putString("searchString", Activity_Main.LATEST_SEARCH_KEY);
                    mListener.getMainActivity().edSearchFor.setText(Activity_Main.LATEST_SEARCH_KEY);
                    refreshData();
                } finally {
                    mListener.getMainActivity().edSearchFor.setAllowChanges(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /** View */
    private void initView() {
        try {
            // Views and adapter are created only once. Later calls reuse the same list objects,
            // which the adapter holds, and only refill them.
            if (raSearchResult == null) {
                tvLabel = mRootView.findViewById(R.id.tvLabel);
                rvSearchResult = mRootView.findViewById(R.id.rvSearchResult);

                alSearchResult = new ArrayList<>();
                alSearchProcess = new ArrayList<>();
                // The adapter is bound to alSearchResult and not to alSearchProcess. Background
                // writes stay off screen until the timer copies them.
                raSearchResult = new RecyclerListAdapter<>(context, rvSearchResult, R.layout.__lv_search, alSearchResult, 5, null, mBinder);
            }
            // Both lists are emptied and refilled in a fixed order, and that order sets each
            // tile's grid position. With the optional pair below there are 26 tiles; without it
            // there are 24.
            alSearchProcess.clear();
            alSearchResult.clear();
            alSearchProcess.add(new SearchResult(Modules._MODULES));
            alSearchProcess.add(new SearchResult(Modules.SCRIBBLE));
            alSearchProcess.add(new SearchResult(Modules.DIARY));
            alSearchProcess.add(new SearchResult(Modules.MY_LOG));
            alSearchProcess.add(new SearchResult(Modules.ASSETS));
            alSearchProcess.add(new SearchResult(Modules.TODO_LIST_Q));
            alSearchProcess.add(new SearchResult(Modules.TODO_LIST));
            alSearchProcess.add(new SearchResult(Modules.TODO_LIST_PLAN));
            alSearchProcess.add(new SearchResult(Modules.TODO_LIST_PLST));
            alSearchProcess.add(new SearchResult(Modules.TODO_LIST_TIMR));
            alSearchProcess.add(new SearchResult(Modules.TODO_LIST_OLD));
            alSearchProcess.add(new SearchResult(Modules.MY_PLACES));
            alSearchProcess.add(new SearchResult(Modules.MEDIA_TRACKING));
            alSearchProcess.add(new SearchResult(Modules.DOCS_TRACKING));
            alSearchProcess.add(new SearchResult(Modules.MEMOCARD));
            alSearchProcess.add(new SearchResult(Modules.MEMOCARD_VOICE));
            alSearchProcess.add(new SearchResult(Modules.SHOPPING_LIST));
            alSearchProcess.add(new SearchResult(Modules.MEDICATION));
            alSearchProcess.add(new SearchResult(Modules.MEDICATION_HISTORY));
            alSearchProcess.add(new SearchResult(Modules.APPS));
            alSearchProcess.add(new SearchResult(Modules.CONTACT_GROUPS));
            alSearchProcess.add(new SearchResult(Modules.CONTACTS));
            alSearchProcess.add(new SearchResult(Modules.CONTACTS_WA));
            // Call log and message tiles exist only when CallLogSMSPermissions.ignoreSettings
            // returns true. searchCallLog and searchSMS make the same check again before scanning.
            if (CallLogSMSPermissions.ignoreSettings(context)) {
                alSearchProcess.add(new SearchResult(Modules.CALL_LOG));
                alSearchProcess.add(new SearchResult(Modules.SMS));
            }
            alSearchProcess.add(new SearchResult(Modules._HELP));
            // The shown list gets separate objects with the same module ids. It changes only
            // through the field copy in runnableRefreshItems.
            for (SearchResult resultObj : alSearchProcess) {
                alSearchResult.add(new SearchResult(resultObj.mModuleID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Refresh */
    private void refreshData() {
        try {
            // The static abort flags are raised before the filter and term are read. searchCallLog
            // and searchSMS lower them again just before their own scans.
            Phone_CallLogSearch.AbortSearch = true;
            Phone_SMSSearch.AbortSearch = true;
            // The filter is fetched from the host on every refresh, so a filter changed elsewhere
            // applies to the next search. The cast expects the host to return a Filters_Common or
            // null.
            mFilterObject = (Filters_Common) mListener.getFilter();
            searchString = getArgumentString("searchString", "");
            startASearch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSnackBar(String message) {
        try {
            // The bar is built once, with indefinite duration and an OK action that dismisses it.
            // Later calls skip this block.
            if (snackbar == null) {
                snackbar = Snackbar.make(mRootView.findViewById(R.id.clForSnackBar), message, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.action_ok, view -> snackbar.dismiss());
                View sbView = snackbar.getView();
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
                // Replacing the gravity moves the bar to the top. The cast requires the
                // clForSnackBar view to sit inside a CoordinatorLayout; otherwise the exception is
                // printed and no bar is shown.
                params.gravity = Gravity.TOP;
                sbView.setLayoutParams(params);
            }
            // The text is set on every call, so one bar can show changing messages.
            snackbar.setText(message);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideSnackBar() {
        try {
            // Before the first showSnackBar there is no bar, and this does nothing.
            if (snackbar != null) snackbar.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearSearch() {
        try {
            // Stopping the timer before the reset means no queued copy fires against the cleared
            // lists. startASearch restarts the timer once the new run is set up.
            stopRefreshTimer();
            // The loop runs over the size of the shown list and resets the same index in the
            // working list, which relies on both lists having equal length.
            for (int i = 0; i < alSearchResult.size(); i++) {
                alSearchResult.get(i).reset();
                alSearchProcess.get(i).reset();
            }
            // A full redraw is needed here because reset values are not passed through the change
            // check in runnableRefreshItems.
            raSearchResult.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on a tapped tile using its copied state. Most branches fill args and then fall through
     * to open a module fragment through the main activity. Branches that start an activity
     * themselves return early. When there is one hit, mSingleItemData supplies the ids of the
     * record to open.
     */
    private void performModuleAction(int position) {
        try {
            // A tile that is still searching, or that finished with zero hits, ignores the tap.
            if (!alSearchResult.get(position).mSearchComplete) return;
            if (alSearchResult.get(position).mResultSize == 0) return;

            int moduleID = alSearchResult.get(position).mModuleID;
            Bundle args = new Bundle();
            args.putString("searchString", searchString);

            // a single hit opens the item itself, otherwise the module list is shown
            if (alSearchResult.get(position).mResultSize == 1 && alSearchResult.get(position).mModuleID != Modules._MODULES) {
                switch (alSearchResult.get(position).mModuleID) {
                    case Modules._HELP:
                        // A single help hit opens that file directly instead of showing the
                        // chooser dialog.
                        openHelpFile(alSearchResult.get(position).mSingleItemData);
                        return;
                    case Modules.SCRIBBLE:
                        // A single scribble switches to the SCRIBBLE_VIEW fragment with the hit's
                        // ID instead of the list.
                        args.putInt("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                        moduleID = Modules.SCRIBBLE_VIEW;
                        break;
                    case Modules.DIARY:
                        // When Activity_DataSecurity reports the diary as locked, a single hit
                        // opens the diary list on tab 0 and not the entry itself.
                        if (Activity_DataSecurity.diaryUnlocked(context)) {
                            args.putInt("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                            moduleID = Modules.DIARY_VIEW;
                        } else {
                            args.putInt("TAB", 0);
                            moduleID = Modules.DIARY;
                        }
                        break;
                    case Modules.MY_LOG: {
                        // The log entry screen gets ID, PID and PTYPE from the first hit. Request
                        // code 1 means onActivityResult runs on return and reruns the search if
                        // the term changed meanwhile.
                        Intent intent = new Intent(context, Activity_MyLog_Entry.class);
                        intent.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                        intent.putExtra("PID", alSearchResult.get(position).mSingleItemData.getAsInteger("PID"));
                        intent.putExtra("PTYPE", alSearchResult.get(position).mSingleItemData.getAsString("PTYPE"));
                        startActivityForResult(intent, 1);
                        return;
                    }
                    case Modules.ASSETS: {
                        Intent intent = new Intent(context, Activity_AssetEntry.class);
                        intent.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                        startActivityForResult(intent, 1);
                        return;
                    }
                    case Modules.MEDIA_TRACKING: {
                        Intent intent_media = new Intent(context, Activity_Media_Entry.class);
                        intent_media.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                        startActivityForResult(intent_media, 1);
                        return;
                    }
                    case Modules.DOCS_TRACKING: {
                        Intent intent_docs = new Intent(context, Activity_Document_Entry.class);
                        intent_docs.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                        startActivityForResult(intent_docs, 1);
                        return;
                    }
                    case Modules.CONTACT_GROUPS: {
                        Intent intent = new Intent(context, Activity_GroupsMembers.class);
                        intent.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                        intent.putExtra("GRP_NAME", alSearchResult.get(position).mSingleItemData.getAsString("GRP_NAME"));
                        intent.putExtra("VIEW_MODE", 1);
                        startActivityForResult(intent, 1);
                        return;
                    }
                    case Modules.MY_PLACES:
                        // Places open the list fragment with LOCATE_ID set to the hit and the
                        // group set to "A" with the all label. With no active filter, a new filter
                        // bundle goes into args. With one, the shared filter is edited in place
                        // and replaces FILTER_OBJECT further down.
                        if (mFilterObject == null) {
                            Bundle filter = new Bundle();
                            filter.putString("ASSET_GROUP_ID", "A");
                            filter.putString("ASSET_GROUP_NAME", Lang.getString(context, R.string.label_all));
                            args.putBundle("FILTER_OBJECT", filter);
                        } else {
                            mFilterObject.mFilterData.putString("ASSET_GROUP_ID", "A");
                            mFilterObject.mFilterData.putString("ASSET_GROUP_NAME", Lang.getString(context, R.string.label_all));
                        }
                        args.putInt("LOCATE_ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                        args.putInt("TAB", 0);
                        break;
                    case Modules.MEMOCARD:
                    case Modules.MEMOCARD_VOICE: {
                        // MEMOcard screens are started as a search, with the term under both
                        // "query" and "searchString". TAB 1 selects voice memos and TAB 0 text
                        // memos.
                        Intent mIntent = new Intent(context, Activity_MEMOcard.class);
                        mIntent.setAction(Intent.ACTION_SEARCH);
                        mIntent.putExtra("query", searchString);
                        mIntent.putExtra("searchString", searchString);
                        mIntent.putExtra("TAB", alSearchResult.get(position).mModuleID == Modules.MEMOCARD_VOICE ? 1 : 0);
                        startActivityForResult(mIntent, 1);
                        return;
                    }
                    case Modules.MEDICATION:
                    case Modules.MEDICATION_HISTORY: {
                        Intent intent_medication = new Intent(context, Activity_MedicationView.class);
                        // Medication rows are read with the lowercase key "id", unlike the other
                        // modules, which use "ID".
                        intent_medication.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("id"));
                        startActivityForResult(intent_medication, 1);
                        return;
                    }
                    case Modules.SHOPPING_LIST: {
                        Intent intent_shopping = new Intent(context, Activity_ShoppingView.class);
                        intent_shopping.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                        startActivityForResult(intent_shopping, 1);
                        return;
                    }
                    // These modules have no item screen in this method. One hit still opens the
                    // module fragment with the term, the same as several hits.
                    case Modules.APPS:
                    case Modules.CONTACTS:
                    case Modules.CONTACTS_WA:
                    case Modules.CALL_LOG:
                    case Modules.SMS:
                        break;
                    case Modules.TODO_LIST:
                    case Modules.TODO_LIST_Q:
                    case Modules.TODO_LIST_PLAN:
                    case Modules.TODO_LIST_PLST:
                    case Modules.TODO_LIST_TIMR:
                    case Modules.TODO_LIST_OLD:
                        // The hit's task type picks the editor. "PLST" and "PLAN" use the
                        // priority-list entry screen; every other type uses the general one.
                        String sType = alSearchResult.get(position).mSingleItemData.getAsString("TASK_TYPE");
                        if (sType.equals("PLST") || sType.equals("PLAN")) {
                            Intent intent_todo = new Intent(context, Activity_ToDoEntry_PLST.class);
                            intent_todo.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                            startActivityForResult(intent_todo, 1);
                        } else {
                            Intent intent_todo = new Intent(context, Activity_ToDoEntry_GNRL.class);
                            intent_todo.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("ID"));
                            startActivityForResult(intent_todo, 1);
                        }
                        return;
                }
            } else {

                // Several hits, or any number of hits on the _MODULES tile, lead here. The tile's
                // module list opens on a chosen tab, sometimes under another module id.
                switch (alSearchResult.get(position).mModuleID) {
                    case Modules._MODULES:
                        // The first matching command id is passed with execute set. Because the
                        // host activity starts it with request code 999, the result is delivered
                        // to the activity rather than routed to this fragment.
                        Intent intent = new Intent(context, Activity_MenuItemsList.class);
                        intent.putExtra("ID", alSearchResult.get(position).mSingleItemData.getAsInteger("command_id"));
                        intent.putExtra("searchString", searchString);
                        intent.putExtra("execute", true);
                        intent.putExtra("searchMode", Activity_Base.publicSearchMode);
                        getActivity().startActivityForResult(intent, 999);
                        return;
                    case Modules._HELP:
                        // Help with several hits shows a chooser dialog of the matching files
                        // instead of a fragment.
                        showHelpFiles(searchString);
                        return;
                    case Modules.DIARY:
                        // Diary hits open the diary on tab 0. Log hits below open the same diary
                        // fragment on tab 1.
                        args.putInt("TAB", 0);
                        break;
                    case Modules.MY_LOG:
                        moduleID = Modules.DIARY;
                        args.putInt("TAB", 1);
                        break;
                    case Modules.TODO_LIST:
                        args.putInt("TAB", 0);
                        break;
                    case Modules.TODO_LIST_Q:
                        moduleID = Modules.TODO_LIST;
                        args.putInt("TAB", 0);
                        if (mFilterObject == null) {
                            Bundle filter = new Bundle();
                            filter.putString("TODO_STATUS_ID", "Q");
                            filter.putString("TODO_STATUS_NAME", Lang.getString(context, R.string.queue));
                            args.putBundle("FILTER_OBJECT", filter);
                        } else {
                            mFilterObject.mFilterData.putString("TODO_STATUS_ID", "Q");
                            mFilterObject.mFilterData.putString("TODO_STATUS_NAME", Lang.getString(context, R.string.queue));
                        }
                        break;
                    case Modules.TODO_LIST_PLAN:
                        moduleID = Modules.TODO_LIST;
                        args.putInt("TAB", 1);
                        if (mFilterObject != null) {
                            mFilterObject.mFilterData.putString("TODO_STATUS_ID", "P");
                            mFilterObject.mFilterData.putString("TODO_STATUS_NAME", Lang.getString(context, R.string.label_pending));
                        }
                        break;
                    case Modules.TODO_LIST_PLST:
                        moduleID = Modules.TODO_LIST;
                        args.putInt("TAB", 2);
                        if (mFilterObject != null) {
                            mFilterObject.mFilterData.putString("TODO_STATUS_ID", "P");
                            mFilterObject.mFilterData.putString("TODO_STATUS_NAME", Lang.getString(context, R.string.label_pending));
                        }
                        break;
                    case Modules.TODO_LIST_TIMR:
                        moduleID = Modules.TODO_LIST;
                        args.putInt("TAB", 3);
                        if (mFilterObject != null) {
                            mFilterObject.mFilterData.putString("TODO_STATUS_ID", "P");
                            mFilterObject.mFilterData.putString("TODO_STATUS_NAME", Lang.getString(context, R.string.label_pending));
                        }
                        break;
                    case Modules.TODO_LIST_OLD:
                        moduleID = Modules.TODO_LIST;
                        args.putInt("TAB", 0);
                        if (mFilterObject == null) {
                            Bundle filter = new Bundle();
                            filter.putString("TODO_STATUS_ID", "E");
                            filter.putString("TODO_STATUS_NAME", Lang.getString(context, R.string.label_expired));
                            args.putBundle("FILTER_OBJECT", filter);
                        } else {
                            mFilterObject.mFilterData.putString("TODO_STATUS_ID", "E");
                            mFilterObject.mFilterData.putString("TODO_STATUS_NAME", Lang.getString(context, R.string.label_expired));
                        }
                        break;
                    case Modules.MEMOCARD:
                    case Modules.MEMOCARD_VOICE: {
                        // This branch mirrors the single-hit MEMOcard launch and returns before
                        // the shared fragment launch below.
                        Intent mIntent = new Intent(context, Activity_MEMOcard.class);
                        mIntent.setAction(Intent.ACTION_SEARCH);
                        mIntent.putExtra("query", searchString);
                        mIntent.putExtra("searchString", searchString);
                        mIntent.putExtra("TAB", alSearchResult.get(position).mModuleID == Modules.MEMOCARD_VOICE ? 1 : 0);
                        if (mFilterObject != null) {
                            args.putBundle("FILTER_OBJECT", mFilterObject.mFilterData);
                        }
                        startActivityForResult(mIntent, 1);
                        return;
                    }
                    case Modules.MEDICATION:
                        args.putInt("TAB", 0);
                        break;
                    // Medication history opens the MEDICATION fragment on tab 1; current
                    // medication uses tab 0.
                    case Modules.MEDICATION_HISTORY:
                        moduleID = Modules.MEDICATION;
                        args.putInt("TAB", 1);
                        break;
                    case Modules.SHOPPING_LIST:
                        args.putInt("TAB", 0);
                        break;
                    // With several hits, places also reset the group to all, but no LOCATE_ID is
                    // given.
                    case Modules.MY_PLACES:
                        if (mFilterObject == null) {
                            Bundle filter = new Bundle();
                            filter.putString("ASSET_GROUP_ID", "A");
                            filter.putString("ASSET_GROUP_NAME", Lang.getString(context, R.string.label_all));
                            args.putBundle("FILTER_OBJECT", filter);
                        } else {
                            mFilterObject.mFilterData.putString("ASSET_GROUP_ID", "A");
                            mFilterObject.mFilterData.putString("ASSET_GROUP_NAME", Lang.getString(context, R.string.label_all));
                        }
                        args.putInt("TAB", 0);
                        break;
                    // Tiles not listed here, such as scribbles, assets, media, documents, apps,
                    // contact groups, contacts, call log and messages, open their own module with
                    // only the term and the flags added below.
                    default:
                        break;
                }
            }
            // searchResult is always set to true for the opened module. When a filter object
            // exists, its bundle overwrites any FILTER_OBJECT put in args above, so the edits made
            // to mFilterData are what the module receives.
            args.putBoolean("searchResult", true);
            if (mFilterObject != null)
                args.putBundle("FILTER_OBJECT", mFilterObject.mFilterData);
            // The module id chosen above, which may differ from the tile's own id, is passed with
            // request code 11 to the main activity's fragment switch.
            mListener.getMainActivity().startFragmentByTag(moduleID, args, 11);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openHelpFile(ContentValues mSingleItemData) {
        try {
            // Help pages are loaded from the English help folder in the app assets, joined with
            // the row's HELP_FILE value.
            Activity_Help.startHelp(getActivity(), "file:///android_asset/help/en/" + mSingleItemData.getAsString("HELP_FILE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showHelpFiles(String searchString) {
        try {
            // The help search runs again here, on the main thread, instead of reusing the tile's
            // stored first hit. The dialog therefore lists every current match.
            ArrayList<ContentValues> alHelp = Table_Help.openSearch(Db, searchString, Activity_Base.publicSearchMode);
            String[] arrStr = new String[alHelp.size()];
            // Display names and rows share indexes, so tapping index i opens alHelp.get(i).
            for (int i = 0; i < alHelp.size(); i++)
                arrStr[i] = Activity_Help.GetAssetFileName(alHelp.get(i).getAsString("HELP_FILE"));
            new AlertDialog.Builder(context)
                    .setTitle("Choose Help file")
                    .setItems(arrStr, (dialogInterface, i) -> openHelpFile(alHelp.get(i)))
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the fragment object, this handler posts to the looper of the thread that
     * constructs the fragment. The copy loop runs there, together with every write to
     * alSearchResult and every adapter call.
     */
    Handler handlerRefreshItems = new Handler();
    /**
     * Copies every field of each working entry into the matching shown entry, then reschedules
     * itself. This forms a 100 ms poll that lasts until stopRefreshTimer removes it. Only a change
     * in the running flag, the done flag or the total count notifies a row. The hit count and
     * first hit are copied regardless and appear at that row's next redraw.
     */
    Runnable runnableRefreshItems = () -> {
        try {
            for (int i = 0; i < alSearchProcess.size(); i++) {
                boolean bChanged = alSearchProcess.get(i).mSearching != alSearchResult.get(i).mSearching ||
                        alSearchProcess.get(i).mSearchComplete != alSearchResult.get(i).mSearchComplete ||
                        alSearchProcess.get(i).mTotalSize != alSearchResult.get(i).mTotalSize;
                alSearchResult.get(i).mSearching = alSearchProcess.get(i).mSearching;
                alSearchResult.get(i).mSearchComplete = alSearchProcess.get(i).mSearchComplete;
                alSearchResult.get(i).mTotalSize = alSearchProcess.get(i).mTotalSize;
                alSearchResult.get(i).mResultSize = alSearchProcess.get(i).mResultSize;
                // The first hit is copied into a new ContentValues, so the shown entry keeps its
                // own map while the worker replaces or resets the working one.
                alSearchResult.get(i).mSingleItemData = alSearchProcess.get(i).mSingleItemData == null ? null : new ContentValues(alSearchProcess.get(i).mSingleItemData);
                if (bChanged) raSearchResult.notifyItemChanged(i);
            }
            // Rescheduling at the end keeps the poll going. searchStoped and clearSearch end it by
            // removing the pending callback.
            startRefreshTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    private void startRefreshTimer() {
        try {
            // Removing any pending callback first keeps at most one copy queued, however often
            // this is called.
            stopRefreshTimer();
            handlerRefreshItems.postDelayed(runnableRefreshItems, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRefreshTimer() {
        try {
            handlerRefreshItems.removeCallbacks(runnableRefreshItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Search */
    private void startASearch() {
        // Order matters. Tiles are reset, the old task and phone scans are told to stop, and the
        // copy loop restarts. Only then is the generation counter raised and the new task built
        // with that id. Raising the counter makes the old task's aborted() return true, so the
        // rest of its module loop and its searchStoped call are skipped.
        clearSearch();
        indexingApps = Service_Indexing.APPS_INDEXING;
        indexingContacts = Service_Indexing.CONTACTS_INDEXING;
        // An empty term shows the loading-all text. Otherwise the searching label, a space and the
        // term are shown.
        tvLabel.setText(TextUtils.isEmpty(searchString) ? Lang.getString(context, R.string.label_loading_all_results) : Lang.getString(context, R.string.label_searching_for) + " " + searchString);
        hideSnackBar();
        abortPreviousThreads();
        startRefreshTimer();

        ++CURRENT_GLOBAL_SEARCH_ID;
        mSearchThread = new SearchThread(this, this::searchStoped, CURRENT_GLOBAL_SEARCH_ID);
        // This is SearchThread's own run method, not Thread.run. It hands the task to a fresh
        // single-thread executor, so each search gets its own worker and never queues behind an
        // older one.
        mSearchThread.run();
    }

    /**
     * Returns the term of the latest search, which refreshData read from the arguments.
     */
    public String getSearchString() {
        return searchString;
    }

    /**
     * Generation number of the latest search. It starts at 0, and the first search uses 1. Each
     * SearchThread keeps the value it was built with and treats any difference as an abort.
     */
    private int CURRENT_GLOBAL_SEARCH_ID = 0;

    private void abortPreviousThreads() {
        // The phone scan flags are raised here too, for the case where startASearch runs without
        // going through refreshData.
        Phone_CallLogSearch.AbortSearch = true;
        Phone_SMSSearch.AbortSearch = true;
        cancelAsync(mSearchThread);
    }

    /**
     * cancel(true) is sent only to a task that exists and is not already cancelled; before the
     * first search the task is null. A cancelled AsyncTask does not call onPostExecute. The timer
     * is stopped here as well, and startASearch restarts it right after.
     */
    private void cancelAsync(AsyncTask aThread) {
        try {
            if (aThread != null && !aThread.isCancelled())
                aThread.cancel(true);
            stopRefreshTimer();
        } catch (Exception e) {
            Log.e("cancelAsync", e.toString());
        }
    }

    /**
     * Runs on the main thread from onPostExecute once every module of the current generation has
     * been searched. It switches the label to the results text and runs one last copy so the final
     * counts and hits are shown. It then stops the timer that this copy rescheduled.
     */
    private void searchStoped() {
        // Unlike the searching label, the term is appended here without an added space.
        tvLabel.setText(TextUtils.isEmpty(searchString) ? Lang.getString(context, R.string.label_all_results) : Lang.getString(context, R.string.label_results_for) + searchString);
        runnableRefreshItems.run();
        stopRefreshTimer();
        // A full redraw shows hit counts and first hits that did not trigger a row notification in
        // the copy loop.
        raSearchResult.notifyDataSetChanged();
        // With exactly one tile, that tile is opened at once through performModuleAction, which
        // still requires a finished search with hits.
        if (alSearchResult.size() == 1) {
            // a locked diary is not opened automatically
            if (alSearchResult.get(0).mModuleID != Modules.DIARY || Activity_DataSecurity.diaryUnlocked(context)) {
                performModuleAction(0);
            }
        } else {
            if (alSearchResult.size() == 0) {
                tvLabel.setText(Lang.getString(context, R.string.label_no_results_for) + searchString);
            }
            // For example, when both flags are set the text is "Contacts and Apps are indexing…".
            // With only contacts it is "Contacts are indexing…". With only apps the text starts
            // with a space before "Apps".
            if (indexingContacts || indexingApps) {
                String sIndexing = (indexingContacts ? "Contacts" : "") + (indexingApps ? (indexingContacts ? " and" : "") + " Apps" : "");
                showSnackBar(sIndexing + " are indexing. Search again if result not found...");
            }
        }
    }

    /**
     * State of one tile: module id, progress flags, total records, matching records and the first
     * matching row. Instances sit in the two parallel lists, and the copy loop moves field values
     * from one to the other without sharing objects.
     */
    private static class SearchResult {
        boolean mSearching = false;
        boolean mSearchComplete = false;
        /**
         * mTotalSize counts the module's records before the term is applied, and mResultSize
         * counts those matching it. For contacts, call log, messages and help both are set to the
         * same number.
         */
        int mTotalSize = 0;
        int mResultSize = 0;
        /**
         * The first matching row, or null. performModuleAction reads its ids only when mResultSize
         * is 1.
         */
        ContentValues mSingleItemData = null;
        int mModuleID;

        /**
         * The module id is fixed at construction. Everything else starts in the reset state.
         */
        public SearchResult(int moduleID) {
            this.mModuleID = moduleID;
            reset();
        }

        /**
         * Clears progress, counts and first hit but keeps the module id. It returns this so calls
         * can be chained.
         */
        public SearchResult reset() {
            mSearching = false;
            mSearchComplete = false;
            mTotalSize = 0;
            mResultSize = 0;
            mSingleItemData = null;
            return this;
        }

        public int getName() {
            try {
                switch (mModuleID) {
                    case Modules._MODULES:
                        return R.string.label_modules;
                    case Modules.SCRIBBLE:
                        return R.string.label_module_scribbles;
                    case Modules.DIARY:
                        return R.string.label_module_diary;
                    case Modules.MY_LOG:
                        return R.string.label_my_events;
                    case Modules.ASSETS:
                        return R.string.label_module_assets;
                    case Modules.TODO_LIST:
                        return R.string.label_module_todo;
                    case Modules.TODO_LIST_Q:
                        return R.string.label_reminder_q;
                    case Modules.TODO_LIST_PLAN:
                        return R.string.label_planning;
                    case Modules.TODO_LIST_PLST:
                        return R.string.label_priority_list;
                    case Modules.TODO_LIST_TIMR:
                        return R.string.label_track_duration;
                    case Modules.TODO_LIST_OLD:
                        return R.string.label_module_todo_expired;
                    case Modules.MEDIA_TRACKING:
                        return R.string.label_module_media;
                    case Modules.DOCS_TRACKING:
                        return R.string.label_module_documents;
                    case Modules.APPS:
                        return R.string.label_module_apps;
                    case Modules.MEMOCARD:
                        return R.string.label_memocard;
                    case Modules.MEMOCARD_VOICE:
                        return R.string.label_memocard_voice;
                    case Modules.MEDICATION:
                        return R.string.label_module_medicine_schedule;
                    case Modules.MEDICATION_HISTORY:
                        return R.string.label_module_medicine_schedule_history;
                    case Modules.SHOPPING_LIST:
                        return R.string.label_module_shopping_list;
                    case Modules.MY_PLACES:
                        return R.string.label_my_places;
                    case Modules.CONTACT_GROUPS:
                        return R.string.label_contact_groups;
                    case Modules.CONTACTS:
                        return R.string.label_contacts;
                    case Modules.CONTACTS_WA:
                        return R.string.label_whatsapp_contacts;
                    case Modules.CALL_LOG:
                        return R.string.title_activity_calllogs;
                    case Modules.SMS:
                        return R.string.label_messages;
                    case Modules._HELP:
                        return R.string.label_help;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        public int getIcon() {
            try {
                switch (mModuleID) {
                    case Modules._MODULES:
                        return R.drawable.__modules_blue_144dp;
                    case Modules.SCRIBBLE:
                        return R.drawable.__module_scribbles_blue_144dp;
                    case Modules.DIARY:
                        return R.drawable.__module_diary_blue_144dp;
                    case Modules.MY_LOG:
                        return R.drawable.__module_mylog_blue_144dp;
                    case Modules.ASSETS:
                        return R.drawable.__module_assets_blue_144dp;
                    case Modules.TODO_LIST:
                    case Modules.TODO_LIST_Q:
                    case Modules.TODO_LIST_PLAN:
                    case Modules.TODO_LIST_PLST:
                    case Modules.TODO_LIST_TIMR:
                    case Modules.TODO_LIST_OLD:
                        return R.drawable.__module_todo_blue_144dp;
                    case Modules.MEDIA_TRACKING:
                        return R.drawable.__module_media_blue_144dp;
                    case Modules.DOCS_TRACKING:
                        return R.drawable.__module_docs_blue_144dp;
                    case Modules.APPS:
                        return R.drawable.__module_apps_blue_144dp;
                    case Modules.MEMOCARD:
                        return R.drawable.__module_memocard_blue_144dp;
                    case Modules.MEMOCARD_VOICE:
                        return R.drawable.__module_memocard_voice_blue_144dp;
                    case Modules.MEDICATION:
                    case Modules.MEDICATION_HISTORY:
                        return R.drawable.__module_medicine_blue_144dp;
                    case Modules.SHOPPING_LIST:
                        return R.drawable.__module_shopping_blue_144dp;
                    case Modules.MY_PLACES:
                        return R.drawable.__module_my_places_blue_144dp;
                    case Modules.CONTACT_GROUPS:
                        return R.drawable.__module_contact_group_blue_144dp;
                    case Modules.CONTACTS:
                        return R.drawable.__module_contacts_blue_144dp;
                    case Modules.CONTACTS_WA:
                        return R.drawable.__whatsapp_144dp;
                    case Modules.CALL_LOG:
                        return R.drawable.__call_log_blue_144dp;
                    case Modules.SMS:
                        return R.drawable.__messages_blue_144dp;
                    case Modules._HELP:
                        return R.drawable.__help_blue_144dp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return R.drawable.type_picture_broken;
        }

        public String getCountStr() {
            try {
                // Worked examples: total 12 with 3 hits gives "3 / 12"; total 5 with 5 hits gives
                // "5"; both zero gives "0". When the hits exceed a zero total, as when a callback
                // sets only the hit count, the pair form "2 / 0" is shown.
                return mTotalSize + mResultSize > 0 ? (mTotalSize == mResultSize ? mTotalSize + "" : mResultSize + " / " + mTotalSize) : "0";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "0";
        }
    }

    /**
     * Background task that searches each tile's module in list order and writes into the
     * fragment's alSearchProcess. It holds the fragment only weakly and compares its own
     * generation id with the fragment's counter to learn when a newer search has replaced it.
     */
    private static class SearchThread extends AsyncTask<Void, Void, Void> {
        /**
         * get() is called on every access, so each read reaches the current fragment fields,
         * including the live term, filter and lists.
         */
        private final WeakReference<Fragment_Search> mFragment;
        private final int CURRENT_LOCAL_SEARCH_ID;
        /**
         * Run on the main thread after a completed, still current search. startASearch passes
         * searchStoped.
         */
        private final Runnable mAfterComplete;

        public SearchThread(Fragment_Search fragment, Runnable afterComplete, int searchID) {
            mFragment = new WeakReference<>(fragment);
            mAfterComplete = afterComplete;
            CURRENT_LOCAL_SEARCH_ID = searchID;
        }

        /**
         * A new single-thread executor is created for each task. Calling shutdown right after
         * submitting still lets the queued task run, and the worker thread ends once the task
         * finishes.
         */
        public void run() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor, new Void[0]);
            executor.shutdown();
        }

        /**
         * Modules are searched one after another on the worker thread. aborted() is checked before
         * and after each module call, so a newer search stops this one between modules. A module
         * whose query is already running is left to return.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (int i = 0; i < mFragment.get().alSearchProcess.size(); i++) {
                    if (aborted()) return null;
                    // Marking the entry as running before the call lets the copy loop show its
                    // spinner while the module works.
                    mFragment.get().alSearchProcess.get(i).mSearching = true;
                    mFragment.get().alSearchProcess.get(i).mSearchComplete = false;
                    // Tiles that share a search method are told apart inside that method by their
                    // module id.
                    switch (mFragment.get().alSearchProcess.get(i).mModuleID) {
                        case Modules._MODULES:
                            searchModules(i);
                            break;
                        case Modules.SCRIBBLE:
                            searchScribblesDiary(i);
                            break;
                        case Modules.DIARY:
                            searchScribblesDiary(i);
                            break;
                        case Modules.MY_LOG:
                            searchMyLogs(i);
                            break;
                        case Modules.ASSETS:
                            searchAssets(i);
                            break;
                        case Modules.TODO_LIST:
                        case Modules.TODO_LIST_Q:
                        case Modules.TODO_LIST_PLAN:
                        case Modules.TODO_LIST_PLST:
                        case Modules.TODO_LIST_TIMR:
                        case Modules.TODO_LIST_OLD:
                            searchToDos(i);
                            break;
                        case Modules.MY_PLACES:
                            searchPlaces(i);
                            break;
                        case Modules.APPS:
                        case Modules.MEDIA_TRACKING:
                            searchMediaDocApps(i);
                            break;
                        case Modules.DOCS_TRACKING:
                            searchMediaDocApps(i);
                            break;
                        case Modules.MEMOCARD:
                            searchMemocard(i);
                            break;
                        case Modules.MEMOCARD_VOICE:
                            searchMemocard(i);
                            break;
                        case Modules.MEDICATION:
                            searchMedicineSchedule(i);
                            break;
                        case Modules.MEDICATION_HISTORY:
                            searchMedicineSchedule(i);
                            break;
                        case Modules.SHOPPING_LIST:
                            searchShoppingList(i);
                            break;
                        case Modules.CONTACT_GROUPS:
                            searchContactGroups(i);
                            break;
                        case Modules.CONTACTS:
                        case Modules.CONTACTS_WA:
                            searchMyContactsWAContacts(i);
                            break;
                        case Modules.CALL_LOG:
                            searchCallLog(i);
                            break;
                        case Modules.SMS:
                            searchSMS(i);
                            break;
                        case Modules._HELP:
                            searchHelp(i);
                            break;
                    }
                    // Unless a newer search has started, the tile is marked finished once the
                    // module call returns, whether or not the module's own code already did so.
                    // Each search method catches its own exceptions, so one failing module does
                    // not stop the rest.
                    if (aborted()) return null;
                    mFragment.get().alSearchProcess.get(i).mSearching = false;
                    mFragment.get().alSearchProcess.get(i).mSearchComplete = true;
                    if (aborted()) return null;
                }
                if (aborted()) return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread. A task from an older generation returns without calling back,
         * so only the latest search updates the label and the snackbar.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                if (aborted()) return;
                if (mAfterComplete != null) {
                    mAfterComplete.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * True once the fragment's counter has moved past the id this task was built with, meaning
         * a newer search has started.
         */
        private boolean aborted() {
            return CURRENT_LOCAL_SEARCH_ID != mFragment.get().CURRENT_GLOBAL_SEARCH_ID;
        }

        /**
         * Counts voice command entries with command_what=0 through a separate DBHelper. It
         * searches them only when that count is above zero; otherwise the tile ends with zero
         * hits. Unless ActivityEx.isAppMM returns true, the search adds a clause that leaves out
         * the listed command id. The helper is closed at the end of the try.
         */
        private void searchModules(int moduleIndex) {
            try {
                DBHelper iDBHelper = new DBHelper(mFragment.get().context);
                ArrayList<Table_VoiceCommands> alRecords = Table_VoiceCommands.getList(iDBHelper.getWritableDatabase(),
                        " AND command_what=0 ", ActivityEx.isAppMM(mFragment.get().getContext()), true);
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = alRecords == null ? 0 : alRecords.size();

                if (mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize > 0) {
                    alRecords = Table_VoiceCommands.openSearch(iDBHelper, " AND command_what=0 " +
                                    (ActivityEx.isAppMM(mFragment.get().context) ? "" : " AND m.command_id NOT IN (50000) ")
                            , mFragment.get().searchString, Activity_Base.publicSearchMode);
                    mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = alRecords == null ? 0 : alRecords.size();
                    // The first record's data carries "command_id", which performModuleAction
                    // passes to the command list.
                    mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0 ? alRecords.get(0).getData() : null;
                } else {
                    mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = 0;
                    mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = null;
                }
                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                iDBHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * One method serves two tiles: the type letter "S" for SCRIBBLE and "D" for DIARY selects
         * the records. The total comes from an unfiltered open. The hit count, first hit and done
         * flags are set in the callback of openSearchWithSuggestions. Both tiles apply the filter
         * built for Modules.SCRIBBLE.
         */
        private void searchScribblesDiary(int moduleIndex) {
            try {
                Scribbles iScribbles = new Scribbles(mFragment.get().context, mFragment.get().Db, mFragment.get().alSearchProcess.get(moduleIndex).mModuleID == Modules.SCRIBBLE ? "S" : "D");
                iScribbles.openAllEx("");
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iScribbles.recordList().size();
                String sFilter = "";
                // The active filter's conditions are placed after WHERE 1=1 so they can be joined
                // on. With no filter, an empty string is passed.
                if (mFragment.get().mFilterObject != null) sFilter = " WHERE 1=1 " + mFragment.get().mFilterObject.getFilter(Modules.SCRIBBLE);
                iScribbles.filter(mFragment.get().searchString, sFilter).openSearchWithSuggestions(Activity_Base.publicSearchMode, () -> {
                    mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = iScribbles.recordList().size();
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                    if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                        mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = iScribbles.recordList().get(0);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Unlike the callback-based modules, logs are opened and searched directly, and the tile
         * is marked finished in the same call. The total comes from openAll, and the search
         * applies the MY_LOG filter.
         */
        private void searchMyLogs(int moduleIndex) {
            try {
                MyLogs iMyLogs = new MyLogs(mFragment.get().context, mFragment.get().Db);
                iMyLogs.openAll();
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iMyLogs.recordsList.size();

                iMyLogs.openSearch(mFragment.get().mFilterObject == null ? "" : " WHERE 1=1 " + mFragment.get().mFilterObject.getFilter(Modules.MY_LOG)
                        , mFragment.get().searchString, Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = iMyLogs.recordsList.size();
                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                    // performModuleAction later reads ID, PID and PTYPE from this row when it is
                    // the only hit.
                    mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = iMyLogs.recordsList.get(0).getContentValues();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same pattern as scribbles: an unfiltered open gives the total, then a callback search
         * with the ASSETS filter gives the hit count and first hit.
         */
        private void searchAssets(int moduleIndex) {
            try {
                Assets iAssets = new Assets(mFragment.get().context, mFragment.get().Db);
                iAssets.openAllEx("");
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iAssets.recordList().size();
                String sFilter = "";
                if (mFragment.get().mFilterObject != null) sFilter = " WHERE 1=1 " + mFragment.get().mFilterObject.getFilter(Modules.ASSETS);
                iAssets.filter(mFragment.get().searchString, sFilter).openSearchWithSuggestions(Activity_Base.publicSearchMode, () -> {
                    mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = iAssets.recordList().size();
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                    if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                        mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = iAssets.recordList().get(0);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void searchToDos(int moduleIndex) {
            try {
                ToDo iToDo = new ToDo(mFragment.get().context, mFragment.get().Db);
                String sFilter = " WHERE 1=1 ";
                switch (mFragment.get().alSearchProcess.get(moduleIndex).mModuleID) {
                    case Modules.TODO_LIST:
                        sFilter = " WHERE 1=1  AND T.TASK_TYPE NOT IN('PLAN','PLST','TIMR') " + Filters_ToDos.getStatusFilter("P");
                        break;
                    case Modules.TODO_LIST_Q:
                        sFilter = " WHERE 1=1  " + Filters_ToDos.getStatusFilter("Q");
                        break;
                    case Modules.TODO_LIST_PLAN:
                        sFilter = " WHERE 1=1  AND T.TASK_TYPE='PLAN' " + Filters_ToDos.getStatusFilter("P");
                        break;
                    case Modules.TODO_LIST_PLST:
                        sFilter = " WHERE 1=1  AND T.TASK_TYPE='PLST' " + Filters_ToDos.getStatusFilter("P");
                        break;
                    case Modules.TODO_LIST_TIMR:
                        sFilter = " WHERE 1=1  AND T.TASK_TYPE='TIMR' " + Filters_ToDos.getStatusFilter("P");
                        break;
                    case Modules.TODO_LIST_OLD:
                        sFilter = " WHERE 1=1  " + Filters_ToDos.getStatusFilter("E");
                        break;
                }
                // The total is counted under the tile's own condition, before the term and the
                // user filter. A tile showing "3 / 12" therefore means 3 of the 12 tasks of that
                // kind.
                iToDo.openAllEx(sFilter);
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iToDo.recordList().size();
                sFilter += mFragment.get().mFilterObject == null ? "" : " " + mFragment.get().mFilterObject.getFilter(Modules.TODO_LIST);
                iToDo.filter(mFragment.get().searchString, sFilter).openSearchWithSuggestions(Activity_Base.publicSearchMode, () -> {
                    mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = iToDo.recordList().size();
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                    if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                        mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = iToDo.recordList().get(0);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Two searches run, one with an empty term for the total and one with the term for the
         * hits. The active filter is not applied to places.
         */
        private void searchPlaces(int moduleIndex) {
            try {
                List<Table_MyPlaces> aPlaces = Table_MyPlaces.getSearch(mFragment.get().Db, "", Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = aPlaces == null ? 0 : aPlaces.size();
                aPlaces = Table_MyPlaces.getSearch(mFragment.get().Db, mFragment.get().searchString, Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = aPlaces == null ? 0 : aPlaces.size();

                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                    mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = aPlaces.get(0).getData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void searchMediaDocApps(int moduleIndex) {
            try {
                // "M" media, "D" documents, "A" apps
                String sType = "M";
                // DOCS_TRACKING and APPS override the media default. All three tiles apply the
                // MEDIA_TRACKING filter.
                switch (mFragment.get().alSearchProcess.get(moduleIndex).mModuleID) {
                    case Modules.DOCS_TRACKING:
                        sType = "D";
                        break;
                    case Modules.APPS:
                        sType = "A";
                        break;
                }
                MediaTracks iMediaTracks = new MediaTracks(mFragment.get().context, mFragment.get().Db, sType);
                iMediaTracks.openAllEx("");
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iMediaTracks.recordList().size();
                String sFilter = "";
                if (mFragment.get().mFilterObject != null) sFilter = " WHERE 1=1 " + mFragment.get().mFilterObject.getFilter(Modules.MEDIA_TRACKING);
                // Hit count, first hit and done flags come from the callback, as in the other
                // openSearchWithSuggestions modules.
                iMediaTracks.filter(mFragment.get().searchString, sFilter).openSearchWithSuggestions(Activity_Base.publicSearchMode, () -> {
                    mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = iMediaTracks.recordList().size();
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                    if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                        mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = iMediaTracks.recordList().get(0);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The MEMOCARD tile loads text memos and MEMOCARD_VOICE loads voice memos. Matching is
         * done in memory by filterMemoCards on the loaded list, and a null result counts as zero
         * hits.
         */
        private void searchMemocard(int moduleIndex) {
            try {
                MEMOcard iMemocard = new MEMOcard(mFragment.get().context, mFragment.get().Db);
                if (mFragment.get().alSearchProcess.get(moduleIndex).mModuleID == Modules.MEMOCARD) {
                    iMemocard.openMemoList();
                } else {
                    iMemocard.openVoiceMemoList();
                }
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iMemocard.recordsList.size();
                ArrayList<MEMOcard.Record> alMemocard = MEMOcard.filterMemoCards(iMemocard.recordsList, mFragment.get().searchString, Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = alMemocard == null ? 0 : alMemocard.size();
                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                    mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = alMemocard.get(0).get();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Two getAll calls, the first with an empty term for the total and the second with the
         * term for the hits. The active filter is not applied.
         */
        private void searchShoppingList(int moduleIndex) {
            try {
                ArrayList<Table_ShoppingList> alShoppingList = Table_ShoppingList.getAll(mFragment.get().Db, true, "", Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = alShoppingList == null ? 0 : alShoppingList.size();
                alShoppingList = Table_ShoppingList.getAll(mFragment.get().Db, true, mFragment.get().searchString, Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = alShoppingList == null ? 0 : alShoppingList.size();
                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                    mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = alShoppingList.get(0).getData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses its own DBHandler for both the current and the history tile, chosen by bHistory.
         * The handler is closed in a separate try, so it is closed even when the search throws.
         */
        private void searchMedicineSchedule(int moduleIndex) {
            DBHandler iDBH = new DBHandler(mFragment.get().context);
            try {
                boolean bHistory = mFragment.get().alSearchProcess.get(moduleIndex).mModuleID == Modules.MEDICATION_HISTORY;
                ArrayList<Table_MedicinePrescription> alMedicine = Table_MedicinePrescription.getList(iDBH, bHistory);
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = alMedicine == null ? 0 : alMedicine.size();
                alMedicine = Table_MedicinePrescription.searchAll(iDBH, bHistory, mFragment.get().searchString, Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = alMedicine == null ? 0 : alMedicine.size();
                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                    mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = alMedicine.get(0).getData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                iDBH.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The second openSearch replaces recordsList, so the total has to be read before it runs.
         * Both calls pass an empty string and 0 alongside the term.
         */
        private void searchContactGroups(int moduleIndex) {
            try {
                ContactGroups iContactGroups = new ContactGroups(mFragment.get().context, mFragment.get().Db);

                iContactGroups.openSearch("", 0, "", Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iContactGroups.recordsList.size();

                iContactGroups.openSearch("", 0, mFragment.get().searchString, Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = iContactGroups.recordsList.size();
                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                    mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = iContactGroups.recordsList.get(0).get();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only one query runs, for the term, so the total and the hit count are the same number
         * and the tile shows a single value. The CONTACTS_WA tile narrows contacts by a package
         * name, while the CONTACTS tile passes an empty string.
         */
        private void searchMyContactsWAContacts(int moduleIndex) {
            try {
                final Contacts iContacts = new Contacts(mFragment.get().context, mFragment.get().Db, "C", mFragment.get().alSearchProcess.get(moduleIndex).mModuleID == Modules.CONTACTS_WA ? "com.whatsapp" : "", true);
                iContacts.filter(mFragment.get().searchString).openSearchWithSuggestions(Activity_Base.publicSearchMode, () -> {
                    mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iContacts.recordList().size();
                    mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = iContacts.recordList().size();
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                    mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                    if (mFragment.get().alSearchProcess.get(moduleIndex).mResultSize > 0) {
                        mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = iContacts.recordList().get(0);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void searchCallLog(int moduleIndex) {
            try {
                // Lowering the static flag that refreshData and abortPreviousThreads raised lets
                // this scan proceed. Without the permission check passing, the tile records zero.
                Phone_CallLogSearch.AbortSearch = false;
                int iSize = 0;
                if (CallLogSMSPermissions.ignoreSettings(mFragment.get().context)) {
                    iSize = Phone_CallLogSearch.searchAllCallLogs(mFragment.get().context, mFragment.get().searchString, Activity_Base.publicSearchMode);
                }
                // Only a count is returned, so no first hit is stored. One match therefore opens
                // the call log module rather than a single entry.
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iSize;
                mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = iSize;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void searchSMS(int moduleIndex) {
            try {
                // Same flow as the call log: the flag is lowered, the permission is checked, and
                // the count is stored as both total and hits with no first hit.
                Phone_SMSSearch.AbortSearch = false;
                int iSize = 0;
                if (CallLogSMSPermissions.ignoreSettings(mFragment.get().context)) {
                    iSize = Phone_SMSSearch.searchAllMessages(mFragment.get().context, mFragment.get().searchString, Activity_Base.publicSearchMode);
                }
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = iSize;
                mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = iSize;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void searchHelp(int moduleIndex) {
            try {
                // Total and hits are the same count. The first row is kept so a single hit can
                // open its file directly.
                ArrayList<ContentValues> alRecords = Table_Help.openSearch(mFragment.get().Db, mFragment.get().searchString, Activity_Base.publicSearchMode);
                mFragment.get().alSearchProcess.get(moduleIndex).mTotalSize = alRecords.size();
                mFragment.get().alSearchProcess.get(moduleIndex).mResultSize = alRecords.size();
                mFragment.get().alSearchProcess.get(moduleIndex).mSearching = false;
                mFragment.get().alSearchProcess.get(moduleIndex).mSearchComplete = true;
                mFragment.get().alSearchProcess.get(moduleIndex).mSingleItemData = alRecords.size() > 0 ? alRecords.get(0) : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cached tile width and height in pixels. The flags mark whether each cached value is final;
     * while a flag is false, the value is recomputed on the next call.
     */
    private int iIconWidth = 0;
    private int iIconHeight = 0;
    private boolean bCalculatedWidth = false;
    private boolean bCalculatedHeight = false;
    /**
     * Returns the tile width. Once a measured width above 100 px arrives, it is cached for good.
     * Before that, while rows are not yet laid out and report 0 or a small width, a screen-based
     * estimate is returned without caching, so a later measurement can replace it.
     */
    public int calculateIconWidth(int width) {
        try {
            if (bCalculatedWidth) return iIconWidth;
            if (width > 100) {
                iIconWidth = width;
                bCalculatedWidth = true;
                // When the real width is first cached, every row is redrawn 200 ms later, so rows
                // bound with the estimate take on the measured size.
                rvSearchResult.postDelayed(() -> {
                    try {
                        raSearchResult.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 200);
                return width;
            }
            DisplayMetrics mDisplayStats = context.getResources().getDisplayMetrics();
            // Dividing widthPixels by density gives dp, and applyDimension with DIP multiplies by
            // density again, so the value is the screen width in pixels. For example, 1080 px
            // gives (1080 − 25) / 5 = 211 px per tile.
            float fDpWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDisplayStats.widthPixels / mDisplayStats.density, context.getResources().getDisplayMetrics());
            iIconWidth = (int) ((fDpWidth-25) / 5);
            bCalculatedWidth = false;
        } catch (Exception e) {
            e.printStackTrace();
            // If the estimate fails, 130 px is used and left uncached, so the next call tries
            // again.
            iIconWidth = 130;
            bCalculatedWidth = false;
        }
        return iIconWidth;
    }

    /**
     * Returns the tile height as 7/6 of the given width, for example 211 → 246 and 180 → 210.
     * Unlike the width, the height is cached on its first successful call, whichever width that
     * call received.
     */
    public int calculateIconHeight(int width) {
        try {
            if (bCalculatedHeight) return iIconHeight;
            iIconHeight = (int) (width * 1.1666666666666667);
            bCalculatedHeight = true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the height falls back to 137 px and stays uncached, so the next call
            // computes it again.
            iIconHeight = 137;
            bCalculatedHeight = false;
        }
        return iIconHeight;
    }
}
