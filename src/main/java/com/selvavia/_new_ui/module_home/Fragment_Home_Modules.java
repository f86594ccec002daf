/*
 * Shows the home screen's module tiles in a three-column grid and fills in record counts for each
 * tile in the background. prepareModuleItems builds one Bundle per tile in alModules, and the
 * adapter's binder draws each tile from that Bundle. showCounts starts a CountProcessor, which
 * queries each module's data off the UI thread and posts each result back through updateCount,
 * which rewrites that tile's Bundle and redraws it. A tile's help button opens either a popup
 * offering the initial wizard and help, or help directly, based on the tile's "wizard" and "help"
 * flags.
 */
package main.java.com.selvavia._new_ui.module_home;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.anees4ever.iconbutton.IconButton;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.activities.Activity_Help;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Assets;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.initial_wizard.Activity_Start_Initial_Wizard;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;
import main.java.com.selvavia._new_ui.static_fx.Modules;

public class Fragment_Home_Modules extends FragmentEx {
    /**
     * Side length in pixels of every square tile; initModules replaces this default with a third
     * of the screen width before any tile is bound.
     */
    private int mGridSize = 360;

    FastScrollRecyclerView rvModules;
    RecyclerListAdapter<Bundle> raModules;
    /**
     * One Bundle per tile, in display order, with keys menu, tag, label, icon, help, wizard,
     * counted, total and filtered; the binder, updateCount and showOptionsOrHelp all index into it
     * by adapter position.
     */
    ArrayList<Bundle> alModules;

    public static Fragment_Home_Modules newInstance() {
        return newInstance(null);
    }

    /**
     * Always stores the fragment id and title resource in the arguments, creating an empty Bundle
     * first when args is null, so callers may pass extra arguments alongside them.
     */
    public static Fragment_Home_Modules newInstance(Bundle args) {
        Fragment_Home_Modules fragment = new Fragment_Home_Modules();
        if (args == null)
            args = new Bundle();
        args.putInt("FRAGMENT_ID", Modules.HOME_MODULES);
        args.putInt("FRAGMENT_TITLE", R.string.label_modules);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__activity_home_fragment_modules, null);

        // initModules must run before refresh, because refresh calls showCounts, whose results are
        // applied through raModules and alModules, both created here.
        initModules();
        refresh();

        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();

        showCounts();
    }

    /**
     * Counts are recomputed on every resume, so on first display they run twice: once from
     * onCreateView via refresh and again here.
     */
    @Override
    public void onResume() {
        super.onResume();

        showCounts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from any started activity, whatever the request or result code, triggers a
        // recount, since that activity may have added or removed records.
        showCounts();
    }

    private void initModules() {
        // Three tiles fill one row exactly; for example a 1080 px wide screen gives 360 px tiles.
        mGridSize = getResources().getDisplayMetrics().widthPixels / 3;

        rvModules = mRootView.findViewById(R.id.rvModules);

        alModules = new ArrayList<>();
        prepareModuleItems();

        // With no item animator, the many notifyItemChanged calls made as counts arrive redraw
        // tiles without change animations.
        rvModules.setItemAnimator(null);

        raModules = new RecyclerListAdapter<Bundle>(context, rvModules, R.layout.__activity_home_fragment_modules_item, alModules, 3, null, new RecyclerListAdapter.Binder() {
            @Override
            public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                try {
                    IconButton icon1 = holder.mItemView.findViewById(R.id.icon1);
                    ImageButton help1 = holder.mItemView.findViewById(R.id.help1);

                    icon1.setIcon(alModules.get(position).getInt("icon"));
                    // The label gets the count suffix from getSizeStr, for example "Assets (4)",
                    // or "Assets (2/5)" when the filtered and total counts differ.
                    icon1.setText(alModules.get(position).getString("label") + getSizeStr(alModules.get(position).getInt("filtered"), alModules.get(position).getInt("total"), true));

                    // The button shows when the tile has either help or a wizard, but the click
                    // listener is attached only when help is set.
                    help1.setVisibility((alModules.get(position).getBoolean("help") || alModules.get(position).getBoolean("wizard")) ? View.VISIBLE : View.GONE);
                    // The position is stored as a string tag so the shared mHelpClick listener can
                    // tell which tile was pressed.
                    help1.setTag(String.valueOf(position));
                    if (alModules.get(position).getBoolean("help"))
                        help1.setOnClickListener(mHelpClick);

                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.mItemView.getLayoutParams();
                    layoutParams.height = mGridSize;
                    layoutParams.width = mGridSize;
                    holder.mItemView.setLayoutParams(layoutParams);
                    holder.mItemView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("onBindView", e.toString());
                }
            }

            // One listener instance serves all tiles; it parses the position back from the view's
            // tag and hands it to showOptionsOrHelp.
            private final View.OnClickListener mHelpClick = view -> {
                try {
                    int position = Integer.parseInt(view.getTag().toString());
                    showOptionsOrHelp(view, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            @Override
            public void onClick(RecyclerListAdapter adapter, View view, int position) {
                try {
                    // Tapping a tile navigates by the tile's "menu" id through the listener
                    // supplied by the base fragment.
                    mListener.navigate(alModules.get(position).getInt("menu"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Long-press, drag and swipe are not handled; returning false from each leaves these
            // gestures unhandled by the binder.
            @Override
            public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
                return false;
            }

            @Override
            public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                return false;
            }

            @Override
            public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                return false;
            }
        });

        raModules.notifyDataSetChanged();
    }

    private void prepareModuleItems() {
        try {
            // The mothers variant adds a leading tile and a trailing family-members tile, and
            // switches the diary tile's label and icon.
            boolean isMothers = ActivityEx.isAppMM(context);

            if (isMothers)
                addAnItem(Modules.MOTHERS_WORLD, Modules.MOTHERS_WORLD, R.string.label_mothers_world, R.drawable.home_icon_mothers_world, true, false, false);

            addAnItem(Modules.SCRIBBLE, Modules.SCRIBBLE, R.string.label_module_scribbles, R.drawable.__module_scribbles_blue_144dp, true, false, true);
            addAnItem(Modules.TODO_LIST, Modules.TODO_LIST, R.string.label_module_todo, R.drawable.__module_todo_blue_144dp, true, true, true);
            addAnItem(Modules.DIARY, Modules.DIARY, isMothers ? R.string.label_module_diary : R.string.label_my_log, isMothers ? R.drawable.__module_diary_blue_144dp : R.drawable.__module_mylog_blue_144dp, true, false, true);
            addAnItem(Modules.ASSETS, Modules.ASSETS, R.string.label_module_assets, R.drawable.__module_assets_blue_144dp, true, true, true);
            addAnItem(Modules.MEDIA_TRACKING, Modules.MEDIA_TRACKING, R.string.label_module_media, R.drawable.__module_media_blue_144dp, true, true, true);
            addAnItem(Modules.DOCS_TRACKING, Modules.DOCS_TRACKING, R.string.label_module_documents, R.drawable.__module_docs_blue_144dp, true, false, true);

            // This tile's tag is KEEP_IN_TOUCH, so it shows a count only when some updateCount
            // call passes that same tag.
            addAnItem(Modules.KEEP_IN_TOUCH, Modules.KEEP_IN_TOUCH, R.string.keep_in_touch, R.drawable.__module_contact_group_blue_144dp, true, false, false);
            addAnItem(Modules.MY_PLACES, Modules.MY_PLACES, R.string.label_my_places, R.drawable.__module_my_places_blue_144dp, true, false, true);
            addAnItem(Modules.MEMOCARD, Modules.MEMOCARD, R.string.label_memocard, R.drawable.__module_memocard_blue_144dp, true, false, true);

            addAnItem(Modules.MEDICATION, Modules.MEDICATION, R.string.label_module_medicine_schedule, R.drawable.__module_medicine_blue_144dp, true, false, true);
            addAnItem(Modules.SHOPPING_LIST, Modules.SHOPPING_LIST, R.string.label_module_shopping_list, R.drawable.__module_shopping_blue_144dp, true, false, true);

            if (isMothers)
                addAnItem(Modules.MEMBERS, Modules.MEMBERS, R.string.label_family_members, R.drawable.__module_family_members_blue_144dp, false, false, false);

            // fill up the last grid row
            int remainder = alModules.size() % 3;

            if (remainder > 0) {
                addAnItem(Modules.APPS, Modules.APPS, R.string.label_module_apps, R.drawable.__module_apps_blue_144dp, true, false, true);

                if (remainder == 1)
                    addAnItem(Modules.SETTINGS, 0, R.string.label_settings, R.drawable.__settings_blue_144dp, true, false, false);
            }
        } catch (Exception e) {
            // A failure here leaves alModules holding only the tiles added before the exception.
            Log.e("prepareModuleItems", e.toString());
        }
    }

    /**
     * menuID is used for navigation and help, and itemTag is the key updateCount matches count
     * results against; counts start at 0, so a tile shows no suffix until its count arrives.
     */
    private void addAnItem(int menuID, int itemTag, int labelID, int iconID, boolean help, boolean wizard, boolean hasCount) {
        Bundle item = new Bundle();
        item.putInt("menu", menuID);
        item.putInt("tag", itemTag);
        item.putString("label", Lang.getString(context, labelID));
        item.putInt("icon", iconID);
        item.putBoolean("help", help);
        item.putBoolean("wizard", wizard);
        item.putBoolean("counted", hasCount);
        item.putInt("total", 0);
        item.putInt("filtered", 0);

        alModules.add(item);
    }

    /**
     * When both counts are 0 the module tile gets an empty suffix while other callers get "0".
     * Otherwise equal counts print once and unequal ones print as filtered/total; for a module,
     * for example, 7 and 7 give " (7)" and 3 and 7 give " (3/7)".
     */
    public String getSizeStr(int filtered, int total, boolean isForModule) {
        String size = "";
        if (filtered + total > 0) {
            size = (filtered == total) ? String.valueOf(total) : (String.valueOf(filtered) + "/" + String.valueOf(total));
            if (isForModule)
                size = " (" + size + ")";
        } else
            size = isForModule ? "" : "0";

        return size;
    }

    /**
     * Only the first tile whose tag matches is updated; a tag with no matching tile is silently
     * ignored. This must run on the UI thread, because it mutates adapter data and notifies the
     * adapter.
     */
    private void updateCount(int itemTag, int filtered, int total) {
        try {
            for (int i = 0; i < alModules.size(); i++) {
                if (itemTag == alModules.get(i).getInt("tag")) {
                    alModules.get(i).putInt("total", total);
                    alModules.get(i).putInt("filtered", filtered);

                    raModules.notifyItemChanged(i);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("updateCount", e.toString());
        }
    }

    /**
     * Static so it holds the fragment only through mOwner. onPreExecute builds the query objects
     * on the calling thread, doInBackground runs every query on the executor thread, and each
     * result is posted back to the UI thread one by one.
     */
    private static class CountProcessor extends AsyncTask<Void, Void, Void> {
        private final SQLiteDatabase Db;
        private final Fragment_Home_Modules mOwner;
        Scribbles   scribbles;
        /**
         * Every filter field is set to an empty string in onPreExecute, so in this code filtered
         * and total always come from a single query.
         */
        String      scribblesFilter;
        ToDo        toDo;
        String      todoFilter;
        Scribbles   diary;
        String      diaryFilter;
        Assets      assets;
        String      assetsFilter;
        MediaTracks mediaTracks;
        String      mediaFilter;
        MediaTracks docsTracks;
        String      docsFilter;
        ContactGroups  groups;
        MEMOcard       mMEMOcard;
        MediaTracks    appsTracks;

        private CountProcessor(Fragment_Home_Modules owner) {
            this.mOwner = owner;
            // The database handle is read from the owner once, when the task is created, and
            // shared by every query object built in onPreExecute.
            this.Db = this.mOwner.Db;
        }

        private void process() {
            ExecutorService      executor;
            // Each showCounts call creates its own single-thread executor, so two overlapping
            // calls can run their queries at the same time rather than queue behind each other.
            executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor);
            // shutdown only stops new submissions; the task already handed over still runs to
            // completion, after which the executor's thread ends.
            executor.shutdown();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // The type letter passed to these constructors selects which records an instance
                // reads: scribbles and diary share the Scribbles class, and media, documents and
                // apps share MediaTracks.
                scribbles = new Scribbles(mOwner.context, Db, "S");
                scribblesFilter = "";
                toDo = new ToDo(mOwner.context, Db);
                todoFilter = "";
                diary = new Scribbles(mOwner.context, Db, "D");
                diaryFilter = "";
                assets = new Assets(mOwner.context, Db);
                assetsFilter = "";
                mediaTracks = new MediaTracks(mOwner.context, Db, "M");
                mediaFilter = "";
                docsTracks = new MediaTracks(mOwner.context, Db, "D");
                docsFilter = "";

                groups = new ContactGroups(mOwner.context, Db);

                mMEMOcard = new MEMOcard(mOwner.context, Db);

                appsTracks = new MediaTracks(mOwner.context, Db, "A");
            } catch (Exception e) {
                // If construction fails, the fields left null make the matching blocks in
                // doInBackground throw; each block catches its own exception and skips that count.
                e.printStackTrace();
            }
        }

        /**
         * Each module is counted in its own try block, so a failing query leaves that tile's count
         * unchanged while the others still update.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                scribbles.openAllEx(scribblesFilter);
                int filtered = scribbles.recordList().size();
                int total = filtered;

                // A second, unfiltered query is needed for the total only when a filter is set;
                // with an empty filter the filtered count is already the total.
                if (TextUtils.isEmpty(scribblesFilter) == false) {
                    scribbles.openAllEx("");
                    total = scribbles.recordList().size();
                }
                updateCount(Modules.SCRIBBLE, filtered, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                toDo.openAllEx(todoFilter);
                int filtered = toDo.recordList().size();
                int total = filtered;

                if (TextUtils.isEmpty(todoFilter) == false) {
                    toDo.openAllEx("");
                    total = toDo.recordList().size();
                }
                updateCount(Modules.TODO_LIST, filtered, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                diary.openAllEx(diaryFilter);
                int filtered = diary.recordList().size();
                int total = filtered;

                if (TextUtils.isEmpty(diaryFilter) == false) {
                    diary.openAllEx("");
                    total = diary.recordList().size();
                }
                updateCount(Modules.DIARY, filtered, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                assets.openAllEx(assetsFilter);
                int filtered = assets.recordList().size();
                int total = filtered;

                if (TextUtils.isEmpty(assetsFilter) == false) {
                    assets.openAllEx("");
                    total = assets.recordList().size();
                }
                updateCount(Modules.ASSETS, filtered, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mediaTracks.openAllEx(mediaFilter);
                int filtered = mediaTracks.recordList().size();
                int total = filtered;

                if (TextUtils.isEmpty(mediaFilter) == false) {
                    mediaTracks.openAllEx("");
                    total = mediaTracks.recordList().size();
                }
                updateCount(Modules.MEDIA_TRACKING, filtered, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                docsTracks.openAllEx(docsFilter);
                int filtered = docsTracks.recordList().size();
                int total = filtered;

                if (TextUtils.isEmpty(docsFilter) == false) {
                    docsTracks.openAllEx("");
                    total = docsTracks.recordList().size();
                }
                updateCount(Modules.DOCS_TRACKING, filtered, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                groups.openAll();
                // Contact groups have no filter, so the same size is passed as both filtered and
                // total, and the tag used is CONTACT_GROUPS.
                updateCount(Modules.CONTACT_GROUPS, groups.recordsList.size(), groups.recordsList.size());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                List<Table_MyPlaces> models = Table_MyPlaces.getSearch(Db, "", Activity_Base.publicSearchMode);
                // A null result from the search is counted as 0 rather than skipping the update.
                int filtered = models == null ? 0 : models.size();
                int total = filtered;
                updateCount(Modules.MY_PLACES, filtered, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mMEMOcard.openList("");
                updateCount(Modules.MEMOCARD, mMEMOcard.recordsList.size(), mMEMOcard.recordsList.size());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                List models = Table_MedicinePrescription.getList(Db, false);
                int total = models == null ? 0 : models.size();
                updateCount(Modules.MEDICATION, total, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                List models = Table_ShoppingList.getAll(Db, true, "", Activity_Base.publicSearchMode);
                int total = models == null ? 0 : models.size();
                updateCount(Modules.SHOPPING_LIST, total, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The apps count is always computed, even when no APPS tile was added because the
                // tile count was already a multiple of three; updateCount then finds no matching
                // tag and does nothing.
                appsTracks.openAllEx("");
                int total = appsTracks.recordList().size();
                updateCount(Modules.APPS, total, total);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        private void updateCount(int itemTag, int filtered, int total) {
            try {
                // Marshals the result to the UI thread. If the fragment is detached and
                // getActivity returns null, the exception is caught and that count is dropped.
                mOwner.getActivity().runOnUiThread(() -> mOwner.updateCount(itemTag, filtered, total));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // Runs on the UI thread once doInBackground returns and redraws every tile as a
                // final refresh after the individual updates.
                mOwner.raModules.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showCounts() {
        // Each call builds a fresh task, since an AsyncTask instance can be executed only once.
        new CountProcessor(this).process();
    }

    private void showOptionsOrHelp(View view, final int position) {
        // Wizard tiles get a popup menu; help-only tiles open help directly; tiles with neither
        // flag do nothing.
        if (alModules.get(position).getBoolean("wizard")) {
            // The menu entries come from splitting one comma-joined string, so entry 0 is always
            // the wizard and entry 1, present only when help is set, is help; this relies on
            // neither translated label containing a comma.
            String itemsCSV = Lang.getString(context, R.string.label_initial_wizard) + (alModules.get(position).getBoolean("help") ? ("," + Lang.getString(context, R.string.label_help)) : "");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, itemsCSV.split(","));
            final ListPopupWindow mListPopupWindow = new ListPopupWindow(context);
            mListPopupWindow.setAdapter(adapter);
            mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int choice, long id) {
                    mListPopupWindow.dismiss();
                    if (choice == 0) {
                        // The wizard is opened with FORCED set and an ENTRY_POINT chosen per
                        // module: 1 for to-do, 2 for media and 3 for assets. Any other wizard tile
                        // starts nothing.
                        switch (alModules.get(position).getInt("menu")) {
                            case Modules.ASSETS:
                                Intent assetsWizardIntent = new Intent(context, Activity_Start_Initial_Wizard.class);
                                assetsWizardIntent.putExtra("FORCED", true);
                                assetsWizardIntent.putExtra("ENTRY_POINT", 3);
                                startActivity(assetsWizardIntent);

                                break;
                            case Modules.TODO_LIST:
                                Intent todoWizardIntent = new Intent(context, Activity_Start_Initial_Wizard.class);
                                todoWizardIntent.putExtra("FORCED", true);
                                todoWizardIntent.putExtra("ENTRY_POINT", 1);
                                startActivity(todoWizardIntent);

                                break;
                            case Modules.MEDIA_TRACKING:
                                Intent mediaWizardIntent = new Intent(context, Activity_Start_Initial_Wizard.class);
                                mediaWizardIntent.putExtra("FORCED", true);
                                mediaWizardIntent.putExtra("ENTRY_POINT", 2);
                                startActivity(mediaWizardIntent);

                                break;
                        }
                    } else {
                        // Choice 1 can only be help, because the menu holds at most two entries.
                        Activity_Help.startHelp(getActivity(), alModules.get(position).getInt("menu"));
                    }
                }
            });

            // get screen width
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            mListPopupWindow.setModal(true);
            // The popup is three quarters of the screen width, for example 810 px on a 1080 px
            // wide display, and is anchored below the pressed help button.
            mListPopupWindow.setWidth((int) (size.x * 0.75));
            mListPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mListPopupWindow.setAnchorView(view);
            mListPopupWindow.show();

        } else if (alModules.get(position).getBoolean("help")) {
            Activity_Help.startHelp(getActivity(), alModules.get(position).getInt("menu"));
        }
    }
}
