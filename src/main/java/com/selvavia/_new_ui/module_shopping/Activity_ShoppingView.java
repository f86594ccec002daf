/*
 * Shows one shopping list, chosen by the "ID" extra, and lets the user edit its items or tick them
 * off while shopping. refreshList reloads the list and its items from the database into two lists,
 * split by a flag of the items query. It rebuilds one accordion per non-empty list, and the
 * accordion render callback fills each body. In list mode each body gets a draggable RecyclerView
 * bound through BinderEx, with a popup menu per item (OnItemsClick). In shopping mode each body
 * gets plain inflated rows with checkboxes (drawAnItem, OnShoppingItemsClick). Every item change
 * saves the row, recounts pending and other items to keep the list status at "P" or "C", and
 * rechecks whether shared changes still wait to be sent.
 */
package main.java.com.selvavia._new_ui.module_shopping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a4e.accordion.Accordion;
import com.a4e.accordion.AccordionBuilder;
import com.a4e.accordion.AccordionRender;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.mixiaoxiao.fastscroll.helper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.alarm_manager.NetworkChangeReceiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ColorPicker;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingItems;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;
import main.java.com.selvavia._new_ui.module_shopping.classes.Store;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_OrderMessages;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_SentOrders;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_Stores;
import main.java.com.selvavia._new_ui.synced_sharing.AccountValidator;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_Activity_ShareSync;

public class Activity_ShoppingView extends ActivityEx {

    /**
     * View references are looked up in onCreate only when a non-zero ID was supplied, so every
     * method that touches them depends on onCreate having passed that check.
     */
    Button btnAllPurchased, btnStartShopping, btnAddItem1, btnAddItem2, btnRefresh1, btnRefresh2;
    LinearLayout llAccordionItems, llListViewControls;
    RelativeLayout rlShoppingControls;
    TextView tvShoppingMemo, tvNoRecords, tvSelectionInfo;
    AccordionBuilder<Integer> mAccordionBuilder;
    Accordion acPending, acPurchased;
    RecyclerListAdapter<Table_ShoppingListItems> raPending, raPurchased;

    /**
     * alPending and alPurchased are the live models for both display paths: adapters, drawn rows
     * and click handlers all index into them by position, so they are cleared and refilled in
     * place rather than replaced.
     */
    ArrayList<Table_ShoppingListItems> alPending, alPurchased;
    Table_ShoppingList mShoppingList;
    Table_ShoppingListItems mShoppingListItems;
    /**
     * Stored as each accordion's data and compared with == in the render callback. This works
     * because both values are small boxed Integers taken from the same cache.
     */
    private static final Integer ACCORDION_TYPE_PENDING = 1, ACCORDION_TYPE_PURCHASED = 2;

    /**
     * False shows the editable list with drag handles and option buttons. True shows checkbox rows
     * and the shopping summary. Toggled by btnStartShopping, the home/cancel menu and
     * onBackPressed.
     */
    boolean shoppingMode = false;
    Menu mainMenu = null;
    /**
     * pendingCount and purchasedCount are filled only by getCounts: items with status "P" count as
     * pending and any other status counts as purchased. They feed refreshSummary and
     * updateShoppingIf.
     */
    int ID = 0, pendingCount = 0, purchasedCount = 0;
    /**
     * When true and the unsent panel is visible, the first back press hands over to the
     * shared-list dialog instead of leaving. initUnsentCheck sets it to true whenever it shows
     * that panel.
     */
    boolean mShowShareWarningOnExit = true;

    /**
     * Refreshed on every initUnsentCheck call. It is null when the list has no share rows, and
     * BinderEx reads it to decide whether to show the edited star.
     */
    AccountValidator.SharedInfo mSharedInfo = null;

    /**
     * A launch with "global_ids" is resolved to a local list ID first. With no usable ID the
     * activity finishes at once. Otherwise views are bound, the list is loaded, and any
     * notification whose id came in the "NID" extra is dismissed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.__activity_shopping);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Only the first global id is used. When it matches a shared record, that record's
            // local SHOPPING_ID is written back into the intent as "ID", so the ordinary read
            // below picks it up.
            if (getIntent().hasExtra("global_ids")) {
                int[] mGlobalIDs = getIntent().getIntArrayExtra("global_ids");
                if (mGlobalIDs.length > 0) {
                    Table_SharedShoppingList mSharedShoppingList = new Table_SharedShoppingList(context, Db);
                    if (mSharedShoppingList.getByGID(mGlobalIDs[0])) {
                        getIntent().putExtra("ID", mSharedShoppingList.SHOPPING_ID);
                    }
                }
            }

            ID = getIntent().getIntExtra("ID", 0);
            shoppingMode = getIntent().getBooleanExtra("SHOPPING", false);

            if (ID == 0) finish();
            else {
                tvShoppingMemo = findViewById(R.id.tvShoppingMemo);

                tvNoRecords = findViewById(R.id.tvNoRecords);
                tvSelectionInfo = findViewById(R.id.tvSelectionInfo);

                llAccordionItems = findViewById(R.id.llAccordionItems);

                btnAllPurchased = findViewById(R.id.btnAllPurchased);
                btnStartShopping = findViewById(R.id.btnStartShopping);
                btnAddItem1 = findViewById(R.id.btnAddItem1);
                btnAddItem2 = findViewById(R.id.btnAddItem2);
                btnRefresh1 = findViewById(R.id.btnRefresh1);
                btnRefresh2 = findViewById(R.id.btnRefresh2);
                llListViewControls = findViewById(R.id.llListViewControls);
                rlShoppingControls = findViewById(R.id.rlShoppingControls);

                // Start in list-mode layout. refreshList switches the panels again if the intent
                // asked for shopping mode.
                llListViewControls.setVisibility(View.VISIBLE);
                rlShoppingControls.setVisibility(View.GONE);

                mShoppingList = new Table_ShoppingList();
                mShoppingListItems = new Table_ShoppingListItems();
                alPending = new ArrayList<>();
                alPurchased = new ArrayList<>();

                // refreshList runs initUnsentCheck, which may set mShowShareWarningOnExit. The
                // next line clears it, so a panel that is already showing on first open does not
                // trigger the exit warning until a later action shows the panel again.
                refreshList();

                mShowShareWarningOnExit = false;

                try {
                    // Kept in its own try so that a failing notification cancel cannot abort the
                    // rest of onCreate.
                    int notID = getIntent().getIntExtra("NID", 0);
                    if (notID > 0)
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notID);
                } catch (Exception e) { e.printStackTrace(); }

                Store.Writer.update_address(context, Db, 1, null);
            }
        } catch (Exception e) { Log.e("onCreate", e.toString()); }
    }


    /**
     * Reloads everything from the database and redraws. It reopens the list record, then refills
     * both item lists, then rebuilds the accordions, which triggers mRender for each one. After
     * that it switches the mode-specific controls and rechecks the share and sent-order panels. It
     * is safe to call repeatedly, because the builder is created once and cleared on later calls.
     */
    @SuppressWarnings("unchecked")
    private void refreshList() {
        try {
            // Cleared before reloading. The adapters and click handlers keep references to these
            // same list objects, so clearing them is what avoids duplicated rows.
            alPending.clear();  alPurchased.clear();

            mShoppingList.open(ID, Db);
            setTitle(mShoppingList.getFieldListName());
            tvShoppingMemo.setText(mShoppingList.getFieldListNotes());
            tvShoppingMemo.setVisibility(tvShoppingMemo.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

            // Both queries use the same list ID and differ only in the last flag. The first fills
            // the "Items to Purchase" accordion and the second the "Paused Items" one. A null
            // result leaves that list empty.
            ArrayList<Table_ShoppingListItems> alTemp = (ArrayList<Table_ShoppingListItems>) (Object)
                    Table_ShoppingListItems.getAll(Db, ID, true, true);
            if (alTemp != null) alPending.addAll(alTemp);

            alTemp = (ArrayList<Table_ShoppingListItems>) (Object)
                    Table_ShoppingListItems.getAll(Db, ID, true, false);
            if (alTemp != null) alPurchased.addAll(alTemp);


            // On later calls the cached accordions are nulled so that preparePendingItems and
            // preparePurchasedItems capture the newly built ones instead of drawing into stale
            // bodies.
            if (mAccordionBuilder == null) {
                mAccordionBuilder = new AccordionBuilder<>(this, llAccordionItems);
                mAccordionBuilder.setRender(mRender);
            }
            else {
                mAccordionBuilder.clear();
                acPending = acPurchased = null;
            }

            // An empty group gets no accordion at all, so acPending or acPurchased stays null. The
            // add-item handler relies on this to choose between a full refreshList and an in-place
            // redraw.
            if (alPending.size() > 0)
                mAccordionBuilder.addAccordion("Items to Purchase - " + alPending.size(), ACCORDION_TYPE_PENDING);
            if (alPurchased.size() > 0)
                mAccordionBuilder.addAccordion("Paused Items - " + alPurchased.size(), ACCORDION_TYPE_PURCHASED);

            // The first accordion is always expanded. Any later one is collapsed in shopping mode
            // and expanded otherwise. For example, with both groups present in shopping mode, the
            // pending group opens and the paused group is collapsed.
            int aCount = mAccordionBuilder.getAll().size();
            for (int i = 0; i < aCount; i++) {
                if (i == 0) mAccordionBuilder.get(i).expand();
                else {
                    if (shoppingMode) mAccordionBuilder.get(i).collapse();
                    else mAccordionBuilder.get(i).expand();
                }
            }

            // With only one accordion its header is hidden, so a single group shows as a plain
            // list. With none, the "no records" text appears instead.
            if (aCount > 0) {
                tvNoRecords.setVisibility(View.GONE);
                mAccordionBuilder.get(0).getHeader().setVisibility(aCount > 1 ? View.VISIBLE : View.GONE);
            } else tvNoRecords.setVisibility(View.VISIBLE);

            tvSelectionInfo.setText("");
            // mainMenu is null until onCreateOptionsMenu runs, so the edit action is toggled here
            // only when the menu already exists. onPrepareOptionsMenu covers the other case.
            if (shoppingMode) {
                if (mainMenu != null && mainMenu.findItem(R.id.action_edit) != null) mainMenu.findItem(R.id.action_edit).setVisible(false);
                llListViewControls.setVisibility(View.GONE);
                rlShoppingControls.setVisibility(View.VISIBLE);

                refreshSummary();
            } else {
                if (mainMenu != null && mainMenu.findItem(R.id.action_edit) != null) mainMenu.findItem(R.id.action_edit).setVisible(true);
                llListViewControls.setVisibility(View.VISIBLE);
                rlShoppingControls.setVisibility(View.GONE);

                refreshFooter();
            }

            // The adapters are null until a list-mode accordion has been rendered, which is why
            // each notify has its own try.
            try { raPending.notifyDataSetChanged(); } catch (Exception e) { e.printStackTrace(); }
            try { raPurchased.notifyDataSetChanged(); } catch (Exception e) { e.printStackTrace(); }
            // Runs after the counts and status updates above, so the unsent-changes panel reflects
            // any status change made by updateShoppingIf.
            initUnsentCheck();

            prepareSentInfo();
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Fills the sent-orders panel in list mode with one row per order stored for this list. Each
     * row shows the store name, the bold order reference, the store number and a badge with the
     * unread message count. The panel stays hidden in shopping mode and when there are no orders.
     */
    private void prepareSentInfo() {
        try {
            LinearLayout llSentOrderInfo = findViewById(R.id.llSentOrderInfo);
            if (shoppingMode) llSentOrderInfo.setVisibility(View.GONE);
            else {
                ArrayList<Table_SentOrders> alSentOrders = Table_SentOrders.getList(Db, ID);

                if (alSentOrders != null && alSentOrders.size() > 0) {
                    LinearLayout llSentStoreInfo = findViewById(R.id.llSentStoreInfo);
                    llSentStoreInfo.removeAllViews();

                    TextView tvName, tvNewMsgs;

                    // Rows are rebuilt from scratch each time, because llSentStoreInfo was emptied
                    // just above.
                    for (Table_SentOrders mSentOrder : alSentOrders) {
                        FrameLayout rowView = (FrameLayout) getLayoutInflater().inflate(R.layout.__activity_shopping_sent_order_info, null);

                        LinearLayout llItem = rowView.findViewById(R.id.llItem);
                        tvName = rowView.findViewById(R.id.tvName);
                        tvNewMsgs = rowView.findViewById(R.id.tvNewMsgs);

                        Table_Stores mStore = Table_Stores.get(Db, mSentOrder.getFieldInt("store_id"));

                        tvName.setText(Html.fromHtml(mStore.getField("store_name")
                                + "<br/>"
                                + "<strong>#" + mSentOrder.getField("order_ref") + "</strong>, "
                                + "<small>" + mStore.getField("store_number") + "</small>"));

                        // The badge shows only for a non-empty unread list. For example, three
                        // unread messages give the badge text "3".
                        ArrayList alUnread = Table_OrderMessages.getUnread(Db, mSentOrder.getFieldInt("id"));
                        if (alUnread != null && alUnread.size() > 0) {
                            tvNewMsgs.setText("" + alUnread.size());
                            tvNewMsgs.setVisibility(View.VISIBLE);
                        }
                        else tvNewMsgs.setVisibility(View.GONE);

                        // The order id is stored as a string tag on the row, and the click handler
                        // parses it back to pass as "ID" to the messages screen. The lambda
                        // therefore reads the id from the view rather than from the loop variable.
                        llItem.setTag("" + mSentOrder.getFieldInt("id"));
                        llItem.setOnClickListener(v -> {
                            try {
                                Intent intent = new Intent(Activity_ShoppingView.this, Activity_ShoppingMessages.class);
                                intent.putExtra("ID", Integer.parseInt(v.getTag().toString()));
                                startActivity(intent);
                            } catch (Exception e) { e.printStackTrace(); }
                        });

                        llSentStoreInfo.addView(rowView);
                    }

                    llSentOrderInfo.setVisibility(View.VISIBLE);
                } else llSentOrderInfo.setVisibility(View.GONE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Reloads the share info for this list and shows the unsent-changes panel only in list mode
     * and only when shareStatus is 2. The send button marks this list's share rows whose SENT is
     * 'D' as "P", stamps them with the current time, and starts background processing.
     */
    private void initUnsentCheck() {
        try {
            // When the sync check returns true the activity is asked to finish, but the rest of
            // this method still runs on this call.
            if (ShoppingList_Activity_ShareSync.validateSyncShoppingList(ID, context))
                finish();

            mSharedInfo = getShareInfo(context, Db, ID);

            LinearLayout llUnsentList = findViewById(R.id.llUnsentList);

            Button btnSendToServer = findViewById(R.id.btnSendToServer);
            Button btnSendToServerCancel = findViewById(R.id.btnSendToServerCancel);

            llUnsentList.setVisibility(View.GONE);
            // The panel is hidden first, so shopping mode and every non-matching share state leave
            // it hidden.
            if (shoppingMode) return;

            if (ID > 0
                    && mSharedInfo != null
                    && mSharedInfo.isShared
                    && mSharedInfo.shareStatus == 2) {
                llUnsentList.setVisibility(View.VISIBLE);
                mShowShareWarningOnExit = true;

                btnSendToServer.setOnClickListener(v -> {
                    try {
                        llUnsentList.setVisibility(View.GONE);

                        Table_SharedShoppingList mSharedShoppingList = new Table_SharedShoppingList(context, Db);
                        // Only share rows still in state 'D' are resent, and nothing is started
                        // when none remain.
                        ArrayList<Table_SharedShoppingList> alTemp = mSharedShoppingList.getAll(" AND SHOPPING_ID='" + ID + "' AND SENT='D' ");

                        if (alTemp != null && alTemp.size() > 0) {
                            for (Table_SharedShoppingList item : alTemp) {
                                item.ISSENT = "P";
                                item.LAST_SENT = DateUtils.getDateTimeStr();
                                item.set();
                            }

                            // The flag is reset before calling process, presumably so the receiver
                            // does not skip the run as already in progress.
                            NetworkChangeReceiver.PROCESSING_IN_PR_BG = false;
                            NetworkChangeReceiver.process(context);
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                });

                // Cancel only hides the panel. The rows stay in state 'D', so the panel comes back
                // on the next initUnsentCheck.
                btnSendToServerCancel.setOnClickListener(v -> llUnsentList.setVisibility(View.GONE));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * On each resume, once read_refer calls back, a device with SHOPPING_SPECIAL_APP enabled and
     * no stored stores is sent straight to the add-store flow.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            Store.Writer.read_refer(context, () -> {
                if (settings.getSettingBoolean("SHOPPING_SPECIAL_APP", false)) {
                    ArrayList<Table_Stores> alStores = Table_Stores.getList(Db);
                    if (alStores == null || alStores.size() == 0) Activity_ShoppingStores.addStore(context, null);
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Called by the accordion builder for each accordion it adds. The accordion's data value picks
     * the pending or purchased preparer, and any value other than ACCORDION_TYPE_PENDING is
     * treated as purchased.
     */
    private final AccordionRender mRender = (builder, accordion) -> {
        if (accordion.getData() == ACCORDION_TYPE_PENDING) preparePendingItems(accordion);
        else preparePurchasedItems(accordion);
    };

    /**
     * Only the first accordion seen after a rebuild is cached. drawAnItem and the add-item handler
     * later look up the body through this field. The mode then decides between checkbox rows and a
     * RecyclerView.
     */
    private void preparePendingItems(Accordion accordion) {
        if (acPending == null) acPending = accordion;

        if (shoppingMode) drawItems(acPending);
        else showShoppingItemsList(acPending);
    }

    private void preparePurchasedItems(Accordion accordion) {
        if (acPurchased == null) acPurchased = accordion;

        if (shoppingMode) drawItems(acPurchased);
        else showShoppingItemsList(acPurchased);
    }


    /**
     * Full width with content height. Combined with auto-measure on the layout manager, this lets
     * the list grow to all its rows inside the accordion body.
     */
    private FastScrollRecyclerView getRecyclerView() {
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );

        FastScrollRecyclerView recyclerView = new FastScrollRecyclerView(context);
        recyclerView.setLayoutParams(params);
        return recyclerView;
    }

    /**
     * Replaces the accordion body with a new RecyclerView and a new adapter over the matching live
     * list, so the adapter field always points at the view currently shown. Layout row 1 and 0 are
     * passed through unchanged to the adapter. Errors are swallowed, so a failure leaves the body
     * empty.
     */
    @SuppressWarnings("unchecked")
    private void showShoppingItemsList(Accordion accordion) {
        try {
            accordion.getBody().removeAllViews();

            int mType = (int) accordion.getData();
            final FastScrollRecyclerView mRecyclerView = getRecyclerView();
            accordion.getBody().addView(mRecyclerView);

            // BinderEx receives the adapter field as it is before this assignment. onBindView
            // works from the adapter handed to each call instead.
            if (mType == ACCORDION_TYPE_PENDING) {
                raPending = new RecyclerListAdapter<>(context,
                        mRecyclerView, R.layout.__activity_shopping_items, alPending,
                        1, 0,
                        mValidator,
                        new BinderEx(raPending, alPending)
                );

                // prepare recycler view
                raPending.mLinearLayoutManager.setAutoMeasureEnabled(true);
                // Sets the view inside each row that starts a drag. Combined with mValidator, rows
                // can be reordered but not swiped away.
                raPending.handlerID = R.id.handle;
                // -- prepare recycler view

                raPending.notifyDataSetChanged();
            } else {
                raPurchased = new RecyclerListAdapter<>(context,
                        mRecyclerView, R.layout.__activity_shopping_items, alPurchased,
                        1, 0,
                        mValidator,
                        new BinderEx(raPurchased, alPurchased)
                );

                // prepare recycler view
                raPurchased.mLinearLayoutManager.setAutoMeasureEnabled(true);
                raPurchased.handlerID = R.id.handle;
                // -- prepare recycler view

                raPurchased.notifyDataSetChanged();
            }

            // Recounts both lists after each render so the start-shopping button and the list
            // status are current.
            refreshFooter();
        } catch (Exception ignored) { }
    }


    /**
     * Every position may be dragged and none may be swiped, so onItemMove is reached and
     * onItemDismiss never is.
     */
    private final SimpleItemTouchHelperCallback.Validator mValidator = new SimpleItemTouchHelperCallback.Validator() {
        @Override
        public boolean isMovable(int position) {
            return true;
        }

        @Override
        public boolean isSwipable(int position) {
            return false;
        }
    };


    /**
     * Binds list-mode rows for one of the two live lists and persists drag reordering. Every row
     * gets its own OnItemsClick for the options button. Row clicks are forwarded to that button,
     * and long clicks are consumed.
     */
    @SuppressWarnings("unchecked")
    public class BinderEx implements RecyclerListAdapter.Binder {
        private final RecyclerListAdapter<Table_ShoppingListItems> mAdapter;
        private final ArrayList<Table_ShoppingListItems> alItemsList;

        public BinderEx(RecyclerListAdapter<Table_ShoppingListItems> adapter, ArrayList<Table_ShoppingListItems> items) {
            alItemsList = items;
            mAdapter = adapter;
        }

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                ImageView handle = holder.mItemView.findViewById(R.id.handle);
                TextView tvID = holder.mItemView.findViewById(R.id.tvID);
                TextView tvItem = holder.mItemView.findViewById(R.id.tvItem);
                TextView tvItemNo = holder.mItemView.findViewById(R.id.tvItemNo);
                TextView tvQty = holder.mItemView.findViewById(R.id.tvQty);
                AppCompatCheckBox cbPurchased = holder.mItemView.findViewById(R.id.cbPurchased);
                ImageButton imgOptions = holder.mItemView.findViewById(R.id.imgOptions);
                View vwSpacerColor = holder.mItemView.findViewById(R.id.vwSpacerColor);
                View vwSpacerBlank = holder.mItemView.findViewById(R.id.vwSpacerBlank);

                // A single item has nothing to reorder, so its handle is hidden.
                handle.setVisibility(alItemsList.size() > 1 ? View.VISIBLE : View.GONE);
                cbPurchased.setVisibility(View.VISIBLE);
                // In list mode the checkbox only displays state. Status changes go through the
                // options popup.
                cbPurchased.setEnabled(false);
                imgOptions.setVisibility(View.VISIBLE);
                // tvID carries the 0-based position and tvItemNo the 1-based label, so position 0
                // shows "1.".
                tvID.setText(String.valueOf(position));
                tvItemNo.setText((position + 1) + ".");
                tvItem.setText(" " + alItemsList.get(position).getExtraFieldItemName());
                tvQty.setText(
                    String.valueOf(
                            alItemsList.get(position).getFieldQty()
                    )
                );

                // BG COLOR
                boolean isDefaultColor = false;
                // A colour counts as "default" when it is 0, -1, the resolved white or bg_primary
                // colour, or equal to those resource ids. Default rows keep the theme's selectable
                // background so the touch ripple still shows, and other rows are filled with the
                // stored colour.
                int bgColor = alItemsList.get(position).getFieldItemColor();
                if (bgColor == 0 || bgColor == -1
                        || bgColor == context.getResources().getColor(R.color.white) || bgColor == R.color.white
                        || bgColor == context.getResources().getColor(R.color.bg_primary) || bgColor == R.color.bg_primary) {
                    isDefaultColor = true;
                }
                if (isDefaultColor) {
                    TypedValue outValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    holder.mItemView.setBackgroundResource(outValue.resourceId);
                } else holder.mItemView.setBackgroundColor(bgColor);
                // -- BG COLOR

                // TEXT COLOR
                int txtColor = bgColor;
                // Default rows use white text. Coloured rows get a contrasting colour from
                // ColorPicker so the name stays readable on the fill.
                if (isDefaultColor) txtColor = context.getResources().getColor(R.color.white);
                else txtColor = ColorPicker.getContrastColor(bgColor);

                tvItem.setTextColor(txtColor);
                tvQty.setTextColor(txtColor);
                // The options icon copies the handle's tint, so both icons always match.
                handle.setColorFilter(isDefaultColor ? context.getResources().getColor(android.R.color.holo_red_light) : txtColor, PorterDuff.Mode.SRC_IN);
                imgOptions.setColorFilter(handle.getColorFilter());
                // -- TEXT COLOR

                if (shoppingMode)
                    cbPurchased.setChecked(alItemsList.get(position).getFieldItemStatus().equals("P"));
                else
                    cbPurchased.setChecked(!alItemsList.get(position).getFieldItemStatus().equals("P"));

                // Recycled rows may still carry a strike-through from an earlier item, so the flag
                // is cleared before the status switch. "C" and "F" add it back, and "F" also turns
                // italic.
                tvItem.setPaintFlags(tvItem.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
                switch (alItemsList.get(position).getFieldItemStatus()) {
                    case "C":
                        tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        tvItem.setPaintFlags(tvItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        break;

                    case "F":
                        tvItem.setPaintFlags(tvItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                        break;

                    default:
                        tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        break;
                }
                // The quantity mirrors the name's final paint flags and typeface, so it is struck
                // through and styled exactly like the name.
                tvQty.setPaintFlags(tvItem.getPaintFlags());
                tvQty.setTypeface(tvItem.getTypeface());

                vwSpacerColor.setVisibility(View.VISIBLE);

                // The red star appears only for edited items of a shared list whose shareStatus is
                // above 0. updateShoppingShareInfo clears the edited flags at status 0 or 1 before
                // each new edit.
                if (alItemsList.get(position).getFieldItemEdited() == 1 && mSharedInfo != null && mSharedInfo.isShared && mSharedInfo.shareStatus > 0)
                    tvItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.__stars_red_12dp, 0, 0, 0);
                else tvItem.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                // Built on every bind with the current position and list, so the popup acts on the
                // item now shown in this row.
                imgOptions.setOnClickListener(new OnItemsClick(Activity_ShoppingView.this, adapter, alItemsList, position, mOnAction));
            } catch (Exception e) { Log.d("onBindView", e.toString());}
        }

        /**
         * Tapping anywhere on the row opens the same popup as the options button.
         */
        @Override
        public void onClick(RecyclerListAdapter adapter, View v, int position) {
            try {
                ImageButton imgOptions = v.findViewById(R.id.imgOptions);
                if (imgOptions != null) imgOptions.performClick();
            } catch (Exception e) { e.printStackTrace(); }
        }

        /**
         * Returning true consumes the long press, so no other long-click handling runs.
         */
        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
            return true;
        }

        /**
         * The adapter's own rows are only told to redraw these two positions. The status and
         * colour logic in onBindView does not depend on ITEM_ORDER.
         */
        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            try {
                // fromOrder and toOrder hold ITEM_ORDER values, not positions. Example: the item at
                // position 2 has order 5 and the one at position 3 has order 7; afterwards
                // position 2 holds order 7 and position 3 holds order 5. Only the order values are
                // swapped, in memory and in the database.
                int fromOrder = alItemsList.get(fromPosition).getFieldItemOrder();
                int toOrder = alItemsList.get(toPosition).getFieldItemOrder();

                int fromId = alItemsList.get(fromPosition).getID();
                int toId = alItemsList.get(toPosition).getID();

                Table_ShoppingListItems updItem = new Table_ShoppingListItems();

                alItemsList.get(fromPosition).setFieldItemOrder(toOrder);
                alItemsList.get(toPosition).setFieldItemOrder(fromOrder);

                updItem.open(fromId, Db);
                updItem.setFieldItemOrder(toOrder);
                updItem.save(context, Db, false);

                updItem.open(toId, Db);
                updItem.setFieldItemOrder(fromOrder);
                updItem.save(context, Db, false);

                adapter.notifyItemChanged(fromPosition);
                adapter.notifyItemChanged(toPosition);

                // Tells the caller that the list changed, so it can reload when this screen
                // returns.
                setResult(RES_REFRESH);
                return true;
            } catch (Exception ignored) { }
            return false;
        }

        /**
         * Never reached while mValidator disallows swiping. Returning false reports that nothing
         * was removed.
         */
        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }
    }

    /**
     * Shows a status, colour, edit and delete popup for one list item. It is static and takes any
     * Activity, so it relies only on its constructor arguments plus the shared database handle.
     * Each action saves the change, updates the in-memory item, notifies the adapter at mPosition
     * and runs the optional mOnAction callback.
     */
    public static class OnItemsClick implements View.OnClickListener {
        private final Activity context;
        private final RecyclerListAdapter<Table_ShoppingListItems> mAdapter;
        private final ArrayList<Table_ShoppingListItems> alItemsList;
        private final int mPosition;
        private final Runnable mOnAction;
        private boolean mShareConfirm = false;

        public OnItemsClick(Activity context, RecyclerListAdapter<Table_ShoppingListItems> adapter, ArrayList<Table_ShoppingListItems> list, int position, Runnable onAction) {
            this.context = context;
            mAdapter = adapter;
            alItemsList = list;
            mPosition = position;
            mOnAction = onAction;
        }

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.imgOptions:
                        showItemOptions(v);
                        break;
                }
            } catch (Exception e) { e.printStackTrace(); }
        }

        /**
         * Before showing the popup, it checks the menu entry that matches the current status ("C"
         * purchased, "P" pending, "F" cancelled). It also titles the colour action "set" or
         * "change" with the same default-colour test as onBindView.
         */
        @SuppressWarnings("StringEquality")
        public void showItemOptions(View v) {
            try {
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.getMenuInflater().inflate(R.menu.ja_menu_shopping_item_status, popupMenu.getMenu());

                switch (alItemsList.get(mPosition).getFieldItemStatus()) {
                    case "C": popupMenu.getMenu().findItem(R.id.action_purchased).setChecked(true); break;
                    case "P": popupMenu.getMenu().findItem(R.id.action_pending).setChecked(true); break;
                    case "F": popupMenu.getMenu().findItem(R.id.action_cancelled).setChecked(true); break;
                }

                int bgColor = alItemsList.get(mPosition).getFieldItemColor();
                boolean isDefaultColor = false;
                if (bgColor == 0 || bgColor == -1
                        || bgColor == context.getResources().getColor(R.color.white) || bgColor == R.color.white
                        || bgColor == context.getResources().getColor(R.color.bg_primary) || bgColor == R.color.bg_primary) {
                    isDefaultColor = true;
                }
                if (isDefaultColor)
                    popupMenu.getMenu().findItem(R.id.action_change_color).setTitle(R.string.set_a_color);
                else popupMenu.getMenu().findItem(R.id.action_change_color).setTitle(R.string.change_color);

                // status starts as "P". The pending entry, and any entry not handled below,
                // therefore falls through to the common path and sets the item to "P".
                popupMenu.setOnMenuItemClickListener(item -> {
                    String status = "P";
                    switch (item.getItemId()) {
                        // Edit, delete and colour return early and skip the status-update block
                        // below.
                        case R.id.action_edit:
                            Intent intent = new Intent(context, Activity_ShoppingEntry.class);
                            intent.putExtra("ID", alItemsList.get(mPosition).getFieldShoppingId());
                            context.startActivityForResult(intent, 1);
                            return true;

                        case R.id.action_delete:
                            confirmAndDelete();
                            return true;

                        // Nothing is saved until a colour is picked. The picker callback clears
                        // the share edited flags, stores the colour with ITEM_EDITED set to 1, and
                        // then runs mOnAction.
                        case R.id.action_change_color:
                            ColorPicker.pickColor(context, selectedColor -> {
                                alItemsList.get(mPosition).setFieldItemColor(selectedColor); mAdapter.notifyItemChanged(mPosition);

                                Activity_ShoppingView.updateShoppingShareInfo(context, Db, alItemsList.get(mPosition).getFieldShoppingId());
                                Table_ShoppingListItems updItem = new Table_ShoppingListItems();
                                updItem.open(alItemsList.get(mPosition).getID(), Db);
                                updItem.setFieldItemColor(selectedColor);
                                updItem.setFieldItemEdited(1);
                                updItem.save(context, Db, mShareConfirm);

                                if (mOnAction != null) mOnAction.run();
                            });
                            return true;

                        case R.id.action_cancelled:
                            status = "F";
                            break;

                        case R.id.action_purchased:
                            status = "C";
                            break;
                    }

                    // The in-memory item and a freshly opened copy of its row get the same status,
                    // timestamp and edited flag. The list and the database stay in step without
                    // reloading.
                    alItemsList.get(mPosition).setFieldItemStatus(status);
                    alItemsList.get(mPosition).setFieldItemDate(DateUtils.getDateTimeStr());
                    alItemsList.get(mPosition).setFieldItemEdited(1);

                    // Called before the item is saved, so at share status 0 or 1 the reset clears
                    // the list's older edited flags first and leaves this item's new flag set.
                    Activity_ShoppingView.updateShoppingShareInfo(context, Db, alItemsList.get(mPosition).getFieldShoppingId());
                    Table_ShoppingListItems updItem = new Table_ShoppingListItems();
                    updItem.open(alItemsList.get(mPosition).getID(), Db);
                    updItem.setFieldItemStatus(status);
                    updItem.setFieldItemDate(DateUtils.getDateTimeStr());
                    updItem.setFieldItemEdited(1);
                    updItem.save(context, Db, mShareConfirm);

                    mAdapter.notifyItemChanged(mPosition);
                    if (mOnAction != null) mOnAction.run();
                    return true;
                });

                popupMenu.show();
            } catch (Exception ignored) { }
        }


        /**
         * Asks first and deletes only on "yes". The database row is removed before the entry
         * leaves the list. The whole adapter is refreshed because every later position shifts down
         * by one.
         */
        private void confirmAndDelete() {

            try {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.msg_delete_confirm) + " " + alItemsList.get(mPosition).getExtraFieldItemName())
                        .setNegativeButton(R.string.action_no_need, null)
                        .setPositiveButton(R.string.action_yes_delete, (dialog, which) -> {
                            try {
                                alItemsList.get(mPosition).delete(context, Db, mShareConfirm);

                                alItemsList.remove(mPosition);
                                mAdapter.notifyDataSetChanged();

                                if (mOnAction != null) mOnAction.run();
                            } catch (Exception e) { e.printStackTrace(); }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Click handler for shopping-mode rows and their checkboxes. It captures the row's position
     * and group, turns the click into a new status, and passes it to updateItemStatus.
     */
    private class OnShoppingItemsClick implements View.OnClickListener {
        final int mPosition, mType;

        OnShoppingItemsClick(int position, int type) {
            mPosition = position;
            mType = type;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    // The checkbox has already toggled when this runs. In shopping mode "checked"
                    // means "P", so unchecking gives "C". In list mode it is the reverse, so
                    // checking gives "C". Re-ticking gives "P" in both modes.
                    case R.id.cbPurchased:
                        String status = "P";
                        if (shoppingMode)
                            status = !((AppCompatCheckBox) v).isChecked() ? "C" : "P";
                        else status = ((AppCompatCheckBox) v).isChecked() ? "C" : "P";

                        updateShoppingShareInfo(context, Db, ID);
                        updateItemStatus(mPosition, mType, status);
                        break;

                    default:
                        // A tap on the row toggles between "P" and "C". For example, a "P" item
                        // becomes "C", and a "C" or "F" item becomes "P".
                        String newStatus = "C";

                        if (mType == ACCORDION_TYPE_PENDING) {
                            if (alPending.get(mPosition).getFieldItemStatus().equals("P")) newStatus = "C";
                            else newStatus = "P";
                        } else {
                            if (alPurchased.get(mPosition).getFieldItemStatus().equals("P")) newStatus = "C";
                            else newStatus = "P";
                        }

                        updateShoppingShareInfo(context, Db, ID);
                        updateItemStatus(mPosition, mType, newStatus);
                        break;
                }
            } catch (Exception ignored) { }
        }
    }


    /**
     * Run after each popup action. It rechecks the unsent panel, marks the result for the caller,
     * and recounts so the list status follows the change.
     */
    private final Runnable mOnAction = () -> {
        try {
            initUnsentCheck();
            setResult(RES_REFRESH);
            refreshFooter();
        } catch (Exception e) { e.printStackTrace(); }
    };

    /**
     * Saves the new status, edited flag and timestamp for one item, then stamps and saves the
     * list's shopping date. The redraw and setResult sit outside the try, so the row repaints even
     * when saving throws.
     */
    @SuppressWarnings("StringEquality")
    private void updateItemStatus(int position, int type, String status) {
        try {
            if (type == ACCORDION_TYPE_PENDING) {
                alPending.get(position).setFieldItemStatus(status);
                alPending.get(position).setFieldItemEdited(1);

                alPending.get(position).setFieldItemDate(DateUtils.getDateTimeStr());
                alPending.get(position).save(this, Db, false);
            } else {
                alPurchased.get(position).setFieldItemStatus(status);
                alPurchased.get(position).setFieldItemDate(DateUtils.getDateTimeStr());
                alPurchased.get(position).setFieldItemEdited(1);

                alPurchased.get(position).save(this, Db, false);
            }

            mShoppingList.setFieldShoppingDate(DateUtils.getDateTimeStr());
            mShoppingList.save(this, Db, false);

            initUnsentCheck();
        } catch (Exception e) { e.printStackTrace(); }

        // Redraws the existing row in place. That redraw also calls refreshSummary, which recounts
        // the items and may change the list status.
        drawAnItem(position, type, true);
        setResult(RES_REFRESH);
    }


    /**
     * Draws every item of one group as a fresh row in order. Body child i therefore always matches
     * list position i, and drawAnItem's update path depends on that.
     */
    @SuppressWarnings("unchecked")
    private void drawItems(Accordion accordion) {
        try {
            accordion.getBody().removeAllViews();

            int mType = (int) accordion.getData();
            ArrayList<Table_ShoppingListItems> list = mType == ACCORDION_TYPE_PENDING ? alPending : alPurchased;

            for (int i = 0; i < list.size(); i++)
                drawAnItem(i, mType, false);
        } catch (Exception ignored) { }
    }


    /**
     * With update false it inflates and appends a new row and attaches a click handler. With
     * update true it repaints body child position and refreshes the summary. The accordion for
     * that type must already be cached, or the lookup fails and the whole call is skipped.
     */
    private void drawAnItem(int position, int type, boolean update) {
        try {
            LinearLayout body = (type == ACCORDION_TYPE_PENDING ? acPending : acPurchased).getBody();
            ArrayList<Table_ShoppingListItems> list = type == ACCORDION_TYPE_PENDING ? alPending : alPurchased;

            LayoutInflater inflater = LayoutInflater.from(context);

            View rowView;

            // Reuses the row at the same index, so the list and the body's children must stay
            // aligned. Items are added only at the end, which keeps them aligned.
            if (update) rowView = body.getChildAt(position);
            else {
                rowView = inflater.inflate(R.layout.__activity_shopping_items, null);
                body.addView(rowView);
            }

            ImageView handle = rowView.findViewById(R.id.handle);
            TextView tvID = rowView.findViewById(R.id.tvID);
            TextView tvItem = rowView.findViewById(R.id.tvItem);
            TextView tvQty = rowView.findViewById(R.id.tvQty);
            AppCompatCheckBox cbPurchased = rowView.findViewById(R.id.cbPurchased);
            ImageButton imgOptions = rowView.findViewById(R.id.imgOptions);
            View vwSpacerColor = rowView.findViewById(R.id.vwSpacerColor);
            View vwSpacerBlank = rowView.findViewById(R.id.vwSpacerBlank);

            // Shopping rows are neither reorderable nor editable, so the handle and options button
            // are hidden.
            handle.setVisibility(View.GONE);
            cbPurchased.setVisibility(View.VISIBLE);
            imgOptions.setVisibility(View.GONE);
            tvID.setText(String.valueOf(position));
            tvItem.setText(list.get(position).getExtraFieldItemName());
            tvQty.setText(String.valueOf(list.get(position).getFieldQty()));

            // Same convention as the click handler: in shopping mode the box is checked while the
            // item is still "P".
            if (shoppingMode) cbPurchased.setChecked(list.get(position).getFieldItemStatus().equals("P"));
            else cbPurchased.setChecked(!list.get(position).getFieldItemStatus().equals("P"));

            tvQty.setPaintFlags(tvItem.getPaintFlags());
            // The strike-through is cleared before the status switch, so a row going from "C" back
            // to "P" loses it on an update redraw.
            tvItem.setPaintFlags(tvItem.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            switch (list.get(position).getFieldItemStatus()) {
                case "C":
                    tvItem.setPaintFlags(tvItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    break;

                case "F":
                    tvItem.setPaintFlags(tvItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                    break;

                default:
                    tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    break;
            }
            tvQty.setPaintFlags(tvItem.getPaintFlags());
            tvQty.setTypeface(tvItem.getTypeface());

            vwSpacerColor.setVisibility(View.VISIBLE);

            // Listeners are attached only when a row is first drawn. Update redraws keep the
            // existing handler and its captured position.
            if (!update) {
                OnShoppingItemsClick onShoppingItemsClick = new OnShoppingItemsClick(position, type);
                cbPurchased.setOnClickListener(onShoppingItemsClick);
                rowView.setOnClickListener(onShoppingItemsClick);

            } else refreshSummary();
        } catch (Exception ignored) { }
    }

    /**
     * List-mode footer: recounts, lets updateShoppingIf move the list between "P" and "C", and
     * shows the start-shopping button only while the list is "P".
     */
    private void refreshFooter() {
        try {
            getCounts(alPending, true);
            getCounts(alPurchased, false);
            updateShoppingIf();

            // Reads the status after updateShoppingIf, so finishing the last item hides the button
            // at once.
            btnStartShopping.setVisibility(mShoppingList.getFieldShoppingStatus().equals("P") ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) { }
    }

    /**
     * Shopping-mode summary: builds the pending and paused counts text, updates the list status,
     * and shows the mark-all button only while the list is "P".
     */
    @SuppressWarnings("StringEquality")
    private void refreshSummary() {
        try {
            tvSelectionInfo.setText("");

            getCounts(alPending, true);
            getCounts(alPurchased, false);

            // Each part appears only when its count is non-zero. For example, 2 pending and 0
            // others gives only the pending sentence.
            if (pendingCount + purchasedCount > 0) {
                String summary = "";

                if (pendingCount > 0) summary += Lang.getString(context, R.string.label_xx_items_pending, pendingCount);
                if (purchasedCount > 0) summary += Lang.getString(context, R.string.label_xx_items_paused, purchasedCount);
                tvSelectionInfo.setText(summary);
            }

            updateShoppingIf();

            btnAllPurchased.setVisibility(mShoppingList.getFieldShoppingStatus().equals("P") ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) { }
    }

    /**
     * Confirmation step for the mark-all button. The update runs only when the user accepts.
     */
    private void updateAllPendingPurchasedIf() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_confirm)
                    .setMessage(Lang.getString(context, R.string.label_all_paused) + "?")
                    .setNegativeButton(R.string.action_no_need, null)
                    .setPositiveButton(R.string.action_yes_yes, (dialog, which) -> updateAllPendingPurchased())
                    .show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sets every "P" item in both groups to "C" one at a time, then calls refreshList once to
     * regroup and redraw everything.
     */
    @SuppressWarnings("StringEquality")
    private void updateAllPendingPurchased() {
        try {
            updateShoppingShareInfo(context, Db, ID);
            // The share flags are reset once up front. Each updateItemStatus call then saves its
            // item and repaints its row.
            for (int i = 0; i < alPending.size(); i++)
                if (alPending.get(i).getFieldItemStatus().equals("P"))
                    updateItemStatus(i, ACCORDION_TYPE_PENDING, "C");

            for (int i = 0; i < alPurchased.size(); i++)
                if (alPurchased.get(i).getFieldItemStatus().equals("P"))
                    updateItemStatus(i, ACCORDION_TYPE_PURCHASED, "C");

            refreshList();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Counts items by status: "P" adds to pendingCount and anything else to purchasedCount. Pass
     * reset true on the first call only. For example, pending [P, P, C] then purchased [C, F]
     * gives pendingCount 2 and purchasedCount 3.
     */
    @SuppressWarnings("StringEquality")
    private void getCounts(ArrayList<Table_ShoppingListItems> list, boolean reset) {
        try {
            if (reset) { pendingCount = purchasedCount = 0; }

            if (list == null) return;

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getFieldItemStatus().equals("P")) pendingCount++;
                else purchasedCount++;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Keeps the list status consistent with the counts and saves only on a change. An empty list
     * changes nothing and skips the share check.
     */
    private void updateShoppingIf() {
        try {
            if (pendingCount + purchasedCount > 0) {
                // For example, 0 pending and 3 others on a "P" list switch it to "C", and the
                // shopping date is filled only if it was empty. Any pending item on a list not
                // marked "P" switches it back.
                if (purchasedCount > 0 && pendingCount == 0
                        && !TextUtils.equals("C", mShoppingList.getFieldShoppingStatus())) { // Nothing left pending, so the list is complete
                    mShoppingList.setFieldShoppingStatus("C");

                    if (mShoppingList.getFieldShoppingDate().isEmpty())
                        mShoppingList.setFieldShoppingDate(DateUtils.getDateTimeStr());

                    mShoppingList.save(context, Db, false);
                } else if (pendingCount > 0
                    && !TextUtils.equals("P", mShoppingList.getFieldShoppingStatus())) { // If we got a pending purchase, there's more to go.
                    mShoppingList.setFieldShoppingStatus("P");
                    mShoppingList.save(context, Db, false);
                }

                // Any status change may have changed the share state, so the unsent panel is
                // rechecked.
                initUnsentCheck();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Single click handler for the screen's buttons, chosen by view id.
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnSend:
                    // Sending needs a stored phone number. Without one the login screen opens in
                    // forced mode with a warning. With one, the stores screen opens in pick mode
                    // for this list.
                    if (TextUtils.isEmpty(Settings.getString(context, Db, "P_PHONE", ""))) {
                        Intent intent = new Intent(context, Activity_Login.class);
                        intent.putExtra("FORCE", true);
                        intent.putExtra("SHOW_WARNING", true);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, Activity_ShoppingStores.class);
                        intent.putExtra("ID", ID);
                        intent.putExtra("PICK", true);
                        context.startActivity(intent);
                    }
                    break;

                case R.id.btnAddItem1:
                case R.id.btnAddItem2:
                    // The typed name is resolved to an item id through getOrSaveItem. The new row
                    // gets quantity 1, status "P", default colour, the edited flag and an order
                    // one above the current maximum, so it sorts last.
                    DialogInput.showAutoString(context, "", Lang.getString(context, R.string.action_add_item), Activity_ShoppingEntry.getAutocompleteAdapter(context), new DialogInput.AfterDialog() {
                        @Override
                        public void run(String result) {
                            try {
                                updateShoppingShareInfo(context, Db, ID);

                                Table_ShoppingListItems mItem = new Table_ShoppingListItems();
                                mItem.setFieldShoppingId(ID);
                                mItem.setFieldItemId(Table_ShoppingItems.getOrSaveItem(Db, result));
                                mItem.setFieldQty(1.0);
                                mItem.setFieldItemStatus("P");
                                mItem.setFieldItemColor(0);
                                mItem.setFieldItemEdited(1);
                                mItem.setFieldItemOrder(Table_ShoppingListItems.getMaxOrder(Db, mShoppingList.getID()) + 1);

                                mItem.save(context, Db, false);
                                // Reopened by its new ID after saving so the in-memory object
                                // matches the stored row, including the item name the rows
                                // display.
                                mItem.open(mItem.getID(), Db);

                                alPending.add(mItem);

                                // Without a pending accordion there is nothing to append to, so
                                // everything is rebuilt. Otherwise shopping mode appends one row
                                // and list mode refreshes the adapter.
                                if (acPending == null) refreshList();
                                else if (shoppingMode) drawAnItem(alPending.size() - 1, ACCORDION_TYPE_PENDING, false);
                                else raPending.notifyDataSetChanged();

                                initUnsentCheck();

                                setResult(RES_REFRESH);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                    break;

                // Switches to checkbox rows and the shopping controls by rebuilding the whole
                // view.
                case R.id.btnStartShopping:
                    shoppingMode = true;
                    refreshList();
                    break;

                case R.id.btnAllPurchased:
                    updateAllPendingPurchasedIf();
                    break;

                case R.id.btnRefresh1:
                case R.id.btnRefresh2:
                    refreshList();
                    break;
            }
        } catch (Exception e) { Log.e("onClick", e.toString()); }
    }

    /**
     * Keeps the menu so refreshList can hide or show the edit action later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.mm_menu_edit_close, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Covers menus created after refreshList ran in shopping mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (shoppingMode && menu.findItem(R.id.action_edit) != null) menu.findItem(R.id.action_edit).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home and cancel set shoppingMode to false first, so onBackPressed skips the shopping-mode
     * step and goes straight to the exit path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_cancel:
                shoppingMode = false;
                onBackPressed();
                break;

            case R.id.action_edit:
                Intent intent = new Intent(context, Activity_ShoppingEntry.class);
                intent.putExtra("ID", ID);
                startActivityForResult(intent, 1);
                break;
        }

        return false;
    }


    /**
     * The first back press leaves shopping mode when the screen was not opened in it. Otherwise, a
     * visible unsent panel with the warning flag set hands control to the shared-list prompt. Its
     * callback calls onBackPressed again, and because the flag is now false, that second call
     * finishes normally.
     */
    @Override
    public void onBackPressed() {
        if (shoppingMode && !getIntent().getBooleanExtra("SHOPPING", false)) {
            shoppingMode = false;
            refreshList();
        } else {
            try {
                LinearLayout llUnsentList = findViewById(R.id.llUnsentList);
                if (mShowShareWarningOnExit && llUnsentList.getVisibility() == View.VISIBLE) {
                    mShowShareWarningOnExit  = false;
                    Table_SharedShoppingList.updateShoppingIf(context, Db, ID, false, true, () -> onBackPressed());
                    return;
                }
            } catch (Exception e) { e.printStackTrace(); }

            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        hideFocus(getCurrentFocus());
        super.onDestroy();
    }

    /**
     * Returning from the edit or entry screen with OK or RES_REFRESH passes the refresh on to this
     * screen's caller and reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK || resultCode == RES_REFRESH) {
            setResult(RES_REFRESH);
            refreshList();
        }
    }


    /**
     * Returns null when the list has no share rows or the query fails. Otherwise it marks the list
     * shared and maps the first row's SENT state: "R" to 1, "D" to 2, anything else to 0.
     */
    public static AccountValidator.SharedInfo getShareInfo(Context context, SQLiteDatabase db, int shoppingID) {
        try {
            Table_SharedShoppingList mSharedShoppingList = new Table_SharedShoppingList(context, db);
            // Rows sort by SENT ascending, so the lowest state decides. For example, rows in "D"
            // and "R" yield "D", which gives shareStatus 2.
            ArrayList<Table_SharedShoppingList> alSharedList = mSharedShoppingList.getAll(" AND SHOPPING_ID='" + shoppingID + "' ", " SENT ASC");

            if (alSharedList != null && alSharedList.size() > 0) {
                AccountValidator.SharedInfo info = new AccountValidator.SharedInfo();
                info.isShared = true;

                switch (alSharedList.get(0).ISSENT) {
                    case "R": info.shareStatus = 1; break;
                    case "D": info.shareStatus = 2; break;
                    default: info.shareStatus = 0; break;
                }

                return info;
            }
        } catch (Exception e) { e.printStackTrace(); }

        return null;
    }

    /**
     * Does nothing for a list ID of zero or less, and nothing for lists without share rows.
     */
    public static void updateShoppingShareInfo(Context context, SQLiteDatabase db, int shoppingID) {
        if (shoppingID <= 0) return ;

        try {
            AccountValidator.SharedInfo sharedInfo = Activity_ShoppingView.getShareInfo(context, db, shoppingID);

            // At share status 0 or 1 every item's edited flag is cleared. The edit that follows
            // sets its own flag again, so only items changed after this point show the edited
            // star. At status 2 earlier flags are kept.
            if (sharedInfo != null && sharedInfo.shareStatus <= 1) {
                db.execSQL("UPDATE shopping_list_items SET ITEM_EDITED=0 WHERE SHOPPING_ID='" + shoppingID + "' ");
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
