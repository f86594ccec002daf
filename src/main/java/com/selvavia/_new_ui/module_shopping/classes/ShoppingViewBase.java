/*
 * Shows the app's shopping lists in a drag-sortable recycler inside a Fragment_ShoppingList and
 * handles the actions on each row. The constructor takes the database and context from the
 * fragment, initView builds the views and adapter, and refreshView loads rows into alShoppingList,
 * which the adapter reads on every bind. Row buttons, the popup menu, the save-as dialog and drag
 * moves all index alShoppingList by position, and they write changes back to the database.
 * Opening, editing and shopping a list start other activities for a result with request code 1. A
 * VIEW_TYPE of "H" flips the flag passed when loading lists and their items.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.mixiaoxiao.fastscroll.helper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ExtraListeners;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingEntry;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingView;
import main.java.com.selvavia._new_ui.module_shopping.Fragment_ShoppingList;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.ShortcutHelper;

public class ShoppingViewBase {

    /**
     * Database handle taken from the fragment; it is used for every query here except the
     * empty-table check and the phone setting, which use ActivityEx.Db.
     */
    public final SQLiteDatabase Db;
    /**
     * A value of "H" inverts the flag given to Table_ShoppingList.getAll and
     * Table_ShoppingListItems.getAllItems.
     */
    public final String VIEW_TYPE;
    public final Fragment_ShoppingList mFragment;
    public final Context context;
    public FastScrollRecyclerView rvShoppingList;
    public TextView tvNoResult;
    public Table_ShoppingList mShoppingList;
    public Table_SharedShoppingList mTable_SharedShoppingList;
    /**
     * Backing list shared with raShoppingList: refreshView clears it and merges into it, and the
     * binder and click handlers read rows from it by adapter position.
     */
    public ArrayList<Table_ShoppingList> alShoppingList;
    public RecyclerListAdapter<Table_ShoppingList> raShoppingList;

    /**
     * Stores only references; the views and adapter stay null until initView runs, so initView
     * must come before refreshView or any bind.
     */
    public ShoppingViewBase(Fragment_ShoppingList _mFragment, String view_type) {
        mFragment = _mFragment;
        VIEW_TYPE = view_type;
        Db = _mFragment.Db;
        context = _mFragment.context;
    }

    /**
     * Both mValidator and mBinder are field initializers, so they are already set before the
     * constructor body runs and are non-null when the adapter is built here. Any failure is only
     * logged, which leaves the remaining fields null.
     */
    public void initView() {
        try {
            rvShoppingList = mFragment.mRootView.findViewById(R.id.rvShoppingList);
            tvNoResult = mFragment.mRootView.findViewById(R.id.tvNoResult);

            mShoppingList = new Table_ShoppingList();
            mTable_SharedShoppingList = new Table_SharedShoppingList(context, Db);
            alShoppingList = new ArrayList<>();

            raShoppingList = new RecyclerListAdapter<>(context, rvShoppingList,
                    R.layout.__lv_shopping_list, alShoppingList, mValidator, mBinder);
            // Names the view inside each row that serves as the drag handle.
            raShoppingList.handlerID = R.id.handle;
        } catch (Exception e) {
            Log.e(".initView", e.toString());
        }
    }

    /**
     * Reloads all rows, switches between the list and the "no result" text, and then runs the
     * deferred locate and edit steps.
     */
    public void refreshView() {
        try {
            final boolean isHistory = VIEW_TYPE.equals("H");
            alShoppingList.clear();

            // Both views are hidden until the load completes, and then exactly one of them is
            // shown.
            tvNoResult.setVisibility(View.GONE);
            rvShoppingList.setVisibility(View.GONE);

            // Applies the fragment's search string and the shared search mode. When isHistory is
            // true the second argument is false.
            final ArrayList<Table_ShoppingList> loadedLists = Table_ShoppingList.getAll(
                    Db, !isHistory, mFragment.searchString, Activity_Base.publicSearchMode);

            if (loadedLists != null && loadedLists.size() > 0) {
                raShoppingList.mergeLists(loadedLists, alShoppingList);
            }

            tvNoResult.setVisibility(alShoppingList.size() > 0 ? View.GONE : View.VISIBLE);
            rvShoppingList.setVisibility(alShoppingList.size() > 0 ? View.VISIBLE : View.GONE);
            raShoppingList.notifyDataSetChanged();
            // Runs 100 ms later on the recycler's queue so that the adapter has bound the new rows
            // before they are scrolled to or opened.
            rvShoppingList.postDelayed(() -> {
                int locateId = mFragment.getArgumentInt("LOCATE_ID", 0);
                if (locateId > 0 && alShoppingList.size() > 0) {
                    // Scans every row and scrolls to each one whose ID equals LOCATE_ID. A
                    // LOCATE_ID of 0 or less skips the scan.
                    for (int i = 0; i < alShoppingList.size(); i++) {
                        if (alShoppingList.get(i).getID() == locateId) {
                            rvShoppingList.smoothScrollToPosition(i);
                        }
                    }
                }
                boolean editIfSingle = mFragment.getArgumentBoolean("EDIT_IF_SINGLE", false);
                if (editIfSingle && alShoppingList.size() == 1) {
                    editItem(0);
                }
                // Clears the flag so that later refreshes do not open the editor again.
                mFragment.getArgBundle().putBoolean("EDIT_IF_SINGLE", false);
            }, 100);

            /*Create a default shopping list if nothing is available*/
            if (Table_ShoppingList.getCount(ActivityEx.Db) == 0) {
                // Creates one starter list with order 1 and the current date-time, then calls
                // refreshView again so that the new row is loaded and shown.
                Table_ShoppingList shoppingList = new Table_ShoppingList();
                shoppingList.setFieldListName("My Shopping List");
                shoppingList.setFieldShoppingOrder(1);
                shoppingList.setFieldListDate(DateUtils.getDateTimeStr());
                shoppingList.save(context, ActivityEx.Db, false);
                refreshView();
            }
        } catch (Exception e) {
            Log.e(".showList", e.toString());
        }
    }

    public void show() {

    }

    /**
     * Binds each row and handles drag moves and taps. The view fields below are reused by every
     * bind and are overwritten each time, so they hold only the most recently bound row.
     */
    final private RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

        View itemView;
        Table_ShoppingList tableShoppingList;
        ImageView handle;
        TextView tvTitle, tvMemo, tvTime, tvShareInfo;
        ImageButton imgOptions, imgMore, imgShopNow;

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                itemView = holder.mItemView;
                tableShoppingList = alShoppingList.get(position);

                handle = itemView.findViewById(R.id.handle);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvMemo = itemView.findViewById(R.id.tvMemo);
                tvTime = itemView.findViewById(R.id.tvTime);
                imgOptions = itemView.findViewById(R.id.imgOptions);
                imgMore = itemView.findViewById(R.id.imgMore);
                imgShopNow = itemView.findViewById(R.id.imgShopNow);
                tvShareInfo = itemView.findViewById(R.id.tvShareInfo);

                // Dragging is pointless with a single list, so the handle appears only when there
                // are two or more rows.
                handle.setVisibility(alShoppingList.size() > 1 ? View.VISIBLE : View.GONE);
                tvTitle.setText(tableShoppingList.getFieldListName());

                String notes = tableShoppingList.getFieldListNotes();
                if (notes == null) notes = "";

                /*Load items from database only if it is not already done*/
                String items = tableShoppingList.getFieldExtra("MORE_ITEMS");
                // The items summary is cached in the row's "MORE_ITEMS" extra, so the database is
                // read only when that extra is null or empty. The share actions also read this
                // extra.
                if (items == null || items.isEmpty()) {
                    items = Table_ShoppingListItems.getAllItems(Db, tableShoppingList.getID(), !VIEW_TYPE.equals("H"));
                    tableShoppingList.setFieldExtra("MORE_ITEMS", items);
                }
                // Builds the memo text. For example, notes "Buy soon" with items "Milk, Eggs"
                // become "Buy soon\nItems: Milk, Eggs", while empty notes leave just "Milk, Eggs".
                if (items == null)
                    items = "";
                else
                    items = (notes.isEmpty() ? "" : "Items: ") + items;
                notes += (items.isEmpty() ? "" : (notes.isEmpty() ? "" : "\n") + items);

                tvMemo.setText(notes);

                // The shopping date is preferred; the list date is used when it is null or empty,
                // and a localized date is shown only when one exists.
                String date = tableShoppingList.getFieldShoppingDate();
                if (date == null || date.isEmpty()) date = tableShoppingList.getFieldListDate();
                if (date == null) date = "";
                if (date.isEmpty()) date = "";
                else date = DateUtils.getLocalDate(date);

                // The row at position 0 also gets a colored "default" label, placed on a new line
                // when a date is shown. That is why the text is parsed as HTML.
                if (position == 0) {
                    date += (date.isEmpty() ? "" : "<br/>") + "<font color='#ff2244'>default</font>";
                }

                tvTime.setText(Html.fromHtml(date));

                // One listener per bind holds the position the row had at bind time. The three
                // buttons share it and tell themselves apart by view ID.
                OnItemsClick onItemsClick = new OnItemsClick(position);
                imgOptions.setOnClickListener(onItemsClick);
                imgMore.setOnClickListener(onItemsClick);
                imgShopNow.setOnClickListener(onItemsClick);

                // A "MORE" extra of "T" means expanded: up to 100 memo lines and the arrow turned
                // 180 degrees. Any other value gives 3 lines and no rotation.
                if ("T".equals(tableShoppingList.getFieldExtra("MORE"))) {
                    tvMemo.setMaxLines(100);
                    imgMore.setRotation(180);
                } else {
                    tvMemo.setMaxLines(3);
                    imgMore.setRotation(0);
                }

                // Hides the memo's parent view when the composed memo is blank after trimming.
                if (tvMemo.getText().toString().trim().equals("")) {
                    ((View) (tvMemo.getParent())).setVisibility(View.GONE);
                } else {
                    ((View) (tvMemo.getParent())).setVisibility(View.VISIBLE);
                }

                // Posted to the memo's queue so that it runs after the text set above has been
                // applied, with a line count of 3 and the memo and more-button IDs.
                tvMemo.post(new ExtraListeners.TextPost(itemView, 3, R.id.tvMemo, R.id.imgMore));

                // The share label is looked up per list using the "P_PHONE" setting and is hidden
                // when the result is empty.
                String shareInfo = Table_SharedShoppingList.getShareInfo(Db, tableShoppingList.getID(),
                        Settings.getString(context, ActivityEx.Db, "P_PHONE"));
                if (TextUtils.isEmpty(shareInfo)) {
                    tvShareInfo.setVisibility(View.GONE);
                } else {
                    tvShareInfo.setText(shareInfo);
                    tvShareInfo.setVisibility(View.VISIBLE);
                }

            /*If this activity was launched from another activity to share*/
                if (mFragment.getArgumentBoolean("FROM_SHARE", false)) {
                    handle.setVisibility(View.GONE);
                    imgShopNow.setVisibility(View.GONE);
                    imgOptions.setVisibility(View.GONE);
                } else {
                    imgShopNow.setVisibility(View.VISIBLE);
                    imgOptions.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.d("onBindView", e.toString());
            }
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View itemView, int position) {
            // Returns true without doing anything, which reports the long click as consumed.
            return true;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            try {
                int orderSource = alShoppingList.get(fromPosition).getFieldShoppingOrder();
                int orderTarget = alShoppingList.get(toPosition).getFieldShoppingOrder();
                int idSource = alShoppingList.get(fromPosition).getID();
                int idTarget = alShoppingList.get(toPosition).getID();

                Table_ShoppingList list = new Table_ShoppingList();
                alShoppingList.get(fromPosition).setFieldShoppingOrder(orderTarget);
                alShoppingList.get(toPosition).setFieldShoppingOrder(orderSource);

                list.open(idSource, Db);
                list.setFieldShoppingOrder(orderTarget);
                list.save(context, Db, false);

                list.open(idTarget, Db);
                list.setFieldShoppingOrder(orderSource);
                list.save(context, Db, false);

                return true;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View itemView, int position) {
            try {
                if (mFragment.getArgumentBoolean("FROM_SHARE", false)) {
                    if (mFragment.getArgumentBoolean("CUSTOM_CMD", false)) {
                        Activity_Share.finishCmdSelection(mFragment.getActivity(), 9500,
                                alShoppingList.get(position).getID(), alShoppingList.get(position).getFieldListName());
                    } else {
                        ShareHelper.shareVia(mFragment.getActivity(), alShoppingList.get(position).getFieldListName() + ": " + alShoppingList.get(position).getFieldExtra("MORE_ITEMS"));
                    }
                } else {
                    Intent intent = new Intent(context, Activity_ShoppingView.class);
                    intent.putExtra("ID", alShoppingList.get(position).getID());
                    mFragment.getActivity().startActivityForResult(intent, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rows can never be swiped, and every row can be dragged.
     */
    private final SimpleItemTouchHelperCallback.Validator mValidator = new SimpleItemTouchHelperCallback.Validator() {
        @Override
        public boolean isSwipable(int position) {
            return false;
        }

        @Override
        public boolean isMovable(int position) {
            return true;
        }
    };


    /**
     * Handles the options, shop-now and more buttons of one row, using the position that row had
     * when it was bound.
     */
    private class OnItemsClick implements View.OnClickListener {
        final int mPosition;

        public OnItemsClick(final int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            try {
                switch (view.getId()) {
                    case R.id.imgOptions:
                        showItemOptions(mPosition, view);
                        break;
                    case R.id.imgShopNow:
                        try {
                            // Same as a row tap, except that the "SHOPPING" extra is set to true.
                            Intent intent = new Intent(context, Activity_ShoppingView.class);
                            intent.putExtra("ID", alShoppingList.get(mPosition).getID());
                            intent.putExtra("SHOPPING", true);
                            mFragment.getActivity().startActivityForResult(intent, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.imgMore:
                        // Toggles the expanded flag between "T" and "F" and rebinds every row so
                        // the memo line count and arrow are updated.
                        if ("T".equals(alShoppingList.get(mPosition).getFieldExtra("MORE"))) {
                            alShoppingList.get(mPosition).setFieldExtra("MORE", "F");
                        } else {
                            alShoppingList.get(mPosition).setFieldExtra("MORE", "T");
                        }
                        raShoppingList.notifyDataSetChanged();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the row's popup menu. Delete refreshes the fragment through a callback once it
     * finishes, and "send order" starts the same intent as the shop-now button.
     */
    private void showItemOptions(final int mPosition, View v) {
        try {

            PopupMenu popup = new PopupMenu(mFragment.context, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.ja_menu_shopping_list, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_create_shortcut:
                            ShortcutHelper.createShoppingShortCut(context, alShoppingList.get(mPosition).getID(), alShoppingList.get(mPosition).getFieldListName());
                            break;
                        case R.id.action_edit:
                            editItem(mPosition);
                            break;

                        case R.id.action_save_as:
                            saveAs(mPosition);
                            break;
                        case R.id.action_share:
                            ShareHelper.shareVia(mFragment.getActivity(), alShoppingList.get(mPosition).getFieldListName() + ": " + alShoppingList.get(mPosition).getFieldExtra("MORE_ITEMS"));
                            break;
                        case R.id.action_synched_sharing:
                            ShareHelper.shareSyncShoppingList(mFragment.getActivity(), alShoppingList.get(mPosition).getID());
                            break;
                        case R.id.action_delete:
                            Table_ShoppingList.delete(Db, context, alShoppingList.get(mPosition).getID(), true, false,
                                    () -> mFragment.refresh());
                            break;
                        case R.id.action_send_order:
                            try {
                                Intent intent = new Intent(context, Activity_ShoppingView.class);
                                intent.putExtra("ID", alShoppingList.get(mPosition).getID());
                                intent.putExtra("SHOPPING", true);
                                mFragment.getActivity().startActivityForResult(intent, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    // Returning false reports the click as unhandled to the popup menu, even after
                    // an action has run.
                    return false;
                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks for a name, then creates a new list that is placed last and copies the source list's
     * items into it.
     */
    private void saveAs(final int mPosition) {
        try {

            int suggestedId = 1;
            // The suggestion is built from the source name with a starting index of 1.
            final String suggestedName = Table_ShoppingList.getSaveAsName(Db, alShoppingList.get(mPosition).getFieldListName(), suggestedId);

            DialogInput.showString(context, suggestedName, Lang.getString(context, R.string.action_save_as), new DialogInput.AfterDialog() {
                @Override
                public void run(String out) {
                    // Items are read only when the dialog is confirmed, so they reflect the source
                    // list at that time.
                    final ArrayList<Table_ShoppingListItems> sourceItems = Table_ShoppingListItems.getAll(Db, alShoppingList.get(mPosition).getID());

                    Table_ShoppingList shoppingList = new Table_ShoppingList();
                    shoppingList.setFieldListName(out);
                    shoppingList.setFieldListDate(DateUtils.getDateTimeStr());
                    // Using the current highest order plus 1 puts the copy after every existing
                    // list.
                    shoppingList.setFieldShoppingOrder(Table_ShoppingList.getMaxOrder(Db) + 1);
                    shoppingList.save(context, Db, false);

                    // Each copied item gets ID 0 and a date of "", is set to status "P", and
                    // points to the ID the new list holds after its save above.
                    for (int i = 0; i < sourceItems.size(); i++) {
                        Table_ShoppingListItems item = sourceItems.get(i);
                        item.setID(0);
                        item.setFieldShoppingId(shoppingList.getID());
                        item.setFieldItemDate("");
                        item.setFieldItemStatus("P");
                        item.save(context, Db, false);
                    }
                    mFragment.refresh();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the entry activity for the list at this position. Both the deferred EDIT_IF_SINGLE
     * step and the menu's edit action use it.
     */
    private void editItem(int mPosition) {
        try {
            Intent intent = new Intent(context, Activity_ShoppingEntry.class);
            intent.putExtra("ID", alShoppingList.get(mPosition).getID());
            mFragment.getActivity().startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
