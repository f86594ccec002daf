/*
 * Shows memo-card records in a drag-reorderable list and lets the user select, copy, share, view,
 * edit or delete them. refreshList reloads records through a fresh MEMOcard into alMemoPad,
 * filtered by the "searchString" argument. The adapter displays that list and calls back into
 * mBinder for binding, taps, long presses and moves. Actions on a locked record, while the memo
 * pad is locked, are stored in the mLockCheckPending fields and a lock screen is requested.
 * onActivityResult replays the stored action after a successful unlock, then resets those fields.
 */
package main.java.com.selvavia._new_ui.module_memocard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anees4ever.iconbutton.IconButton;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.mixiaoxiao.fastscroll.helper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

public class Fragment_MemoCard extends FragmentEx {

    FrameLayout         llActions;
    IconButton          btnBBWA;
    MEMOcard mMEMOcard;
    /**
     * Adapter built over alMemoPad, so it only sees changes made to that same list object.
     */
    RecyclerListAdapter<MEMOcard.Record> raMemoPad;
    TextView            tvNoRecords;
    FastScrollRecyclerView rvMemoPad;
    /**
     * refreshList clears and refills this list instead of replacing it, so the adapter keeps the
     * same instance it was given.
     */
    ArrayList<MEMOcard.Record> alMemoPad;
    /**
     * Copied from the "searchString" argument on every refreshList; empty means no filter is
     * active.
     */
    String              searchString = "";

    /**
     * The caller's bundle is reused and changed in place when given. Its other keys, such as
     * searchString, CUSTOM_CMD, FROM_SHARE and VOICE, reach the fragment unchanged next to the
     * added id and title.
     */
    public static Fragment_MemoCard newInstance(Bundle bundle) {
        Fragment_MemoCard memo = new Fragment_MemoCard();
        if (bundle == null) bundle = new Bundle();
        bundle.putInt("FRAGMENT_ID", Modules.MEMOCARD);
        bundle.putInt("FRAGMENT_TITLE", R.string.label_memocard);
        memo.setArguments(bundle);
        return memo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; init then builds the list and loads the records.
        mRootView  = inflater.inflate(R.layout.__activity_memocard_fragment_memocard, null);
        init();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshList();
    }

    @Override
    public void refresh(Bundle b) {
        super.refresh(b);
        refreshList();
    }

    @Override
    public int getCount() {
        // Returns -1 while no search is active, otherwise the number of rows left after filtering,
        // e.g. 3 when three records match.
        if (TextUtils.isEmpty(searchString)) return -1;
        return alMemoPad.size();
    }

    /**
     * initView has to run first because refreshList fills alMemoPad and notifies raMemoPad, and
     * both are created there.
     */
    private void init() {
        initView();
        refreshList();
    }

    public void initView() {
        try {
            // refreshList creates its own MEMOcard again, so this one is replaced on every reload.
            mMEMOcard               = new MEMOcard(context, Db);
            llActions               = mRootView.findViewById(R.id.llActions);
            btnBBWA                 = mRootView.findViewById(R.id.btnBBWA);
            tvNoRecords             = mRootView.findViewById(R.id.tvNoRecords);
            rvMemoPad               = mRootView.findViewById(R.id.rvMemoPad);

            // The WhatsApp share button in the action bar appears only when StaticFxs.hasWhatsApp
            // reports true for this context.
            btnBBWA.setVisibility(StaticFxs.hasWhatsApp(context) ? View.VISIBLE : View.GONE);

            alMemoPad               = new ArrayList<>();
            // Rows are never swipable and always movable; onItemDismiss below also refuses
            // dismissal.
            raMemoPad               = new RecyclerListAdapter<>(context, rvMemoPad, R.layout.__activity_memocard_item, alMemoPad, new SimpleItemTouchHelperCallback.Validator() {
                @Override
                public boolean isSwipable(int position) {
                    return false;
                }

                @Override
                public boolean isMovable(int position) {
                    return true;
                }
            }, mBinder);

            // Points the adapter at the handle view id; onBindView hides that view on recent rows,
            // on single-item lists and in the share popup.
            raMemoPad.handlerID     = R.id.handle;

            refreshList();
        } catch (Exception ex) {
            // Errors are only logged, so later calls can run with views or the adapter left unset;
            // their own catch blocks absorb the failures.
            android.util.Log.e(".initView", ex.toString());
        }
    }

    /**
     * Field initializer runs at construction, so the binder already exists when initView passes it
     * to the adapter.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

        @Override
        public void onBindView(final RecyclerListAdapter adapter, final RecyclerListAdapter.ItemViewHolder holder, final int position) {
            try {
                // The listener reads the holder's current position at click time, and its clicks
                // act on the record at that position.
                View.OnClickListener click = v -> new OnMemoPadClick(adapter, holder.getAdapterPosition()).onClick(v);

                final TextView      tvName         = holder.mItemView.findViewById(R.id.tvName);
                final TextView      tvContent      = holder.mItemView.findViewById(R.id.tvContent);
                final ImageView     handle         = holder.mItemView.findViewById(R.id.handle);
                final ImageView     imgSelected    = holder.mItemView.findViewById(R.id.imgSelected);
                final ImageView     imgSelectedS   = holder.mItemView.findViewById(R.id.imgSelectedS);
                final LinearLayout  llHControls    = holder.mItemView.findViewById(R.id.llHControls);
                final ImageButton   imgShare       = holder.mItemView.findViewById(R.id.imgShare);
                final ImageButton   imgCopy        = holder.mItemView.findViewById(R.id.imgCopy);
                final LinearLayout  llVControls    = holder.mItemView.findViewById(R.id.llVControls);
                final ImageButton   imgShareS      = holder.mItemView.findViewById(R.id.imgShareS);
                final ImageButton   imgCopyS       = holder.mItemView.findViewById(R.id.imgCopyS);

                // Records come from the adapter's item list, so position must be valid for that
                // list at bind time.
                MEMOcard.Record     record          = (MEMOcard.Record) adapter.mItems.get(position);

                tvName.setText      (record.TITLE);
                // Line breaks become two spaces so multi-line content reads as one run of text in
                // the row.
                tvContent.setText   (record.CONTENT.replace("\n", "  "));

                // Both checkbox views show the same selection. The S variant and llVControls are
                // used for recent rows, and imgSelected and llHControls for the rest.
                imgSelected.setImageResource((record.SELECTED) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                imgSelectedS.setImageResource((record.SELECTED) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                // The drag handle is hidden for recent rows, and whenever the list holds at most
                // one item, since there is nothing to reorder.
                handle.setVisibility((record.RECENT || adapter.mItems.size() <= 1) ? View.GONE : View.VISIBLE);
                llHControls.setVisibility((record.RECENT) ? View.GONE : View.VISIBLE);
                llVControls.setVisibility((record.RECENT) ? View.VISIBLE : View.GONE);
                imgSelected.setVisibility((record.RECENT) ? View.GONE : View.VISIBLE);
                imgSelectedS.setVisibility((record.RECENT) ? View.VISIBLE : View.GONE);

                // In CUSTOM_CMD mode all four per-row share and copy buttons are hidden and get no
                // listener; refreshButtonStatus also hides the action bar in this mode.
                if (getArgumentBoolean("CUSTOM_CMD", false)) {
                    imgShare.setVisibility(View.GONE);
                    imgCopy.setVisibility(View.GONE);
                    imgShareS.setVisibility(View.GONE);
                    imgCopyS.setVisibility(View.GONE);
                } else {
                    imgShare.setVisibility(View.VISIBLE);
                    imgCopy.setVisibility(View.VISIBLE);
                    imgShareS.setVisibility(View.VISIBLE);
                    imgCopyS.setVisibility(View.VISIBLE);
                    imgShare.setOnClickListener(click);
                    imgCopy.setOnClickListener(click);
                    imgShareS.setOnClickListener(click);
                    imgCopyS.setOnClickListener(click);
                }

                // Recent rows get a 2 px margin on each side.
                // Other rows keep the margins the view had when first bound.
                RecyclerView.LayoutParams lpItemView = (RecyclerView.LayoutParams) holder.mItemView.getLayoutParams();
                // The tag keyed by R.id.tvName is set only once per item view. Later binds of a
                // recycled holder therefore restore the same base margins after it has shown a
                // recent row.
                if (holder.mItemView.getTag(R.id.tvName) == null) holder.mItemView.setTag(R.id.tvName, new int[] { lpItemView.getMarginStart(), lpItemView.getMarginEnd() });
                int[] baseMargins = (int[]) holder.mItemView.getTag(R.id.tvName);
                lpItemView.setMarginStart(record.RECENT ? 2 : baseMargins[0]);
                lpItemView.setMarginEnd(record.RECENT ? 2 : baseMargins[1]);
                holder.mItemView.setLayoutParams(lpItemView);

                // Read once per bind, so a row shows the lock state current when it was last
                // bound; onActivityResult reloads the list after an unlock.
                boolean isUnlocked = Activity_DataSecurity.memopadUnlocked(context);

                // For locked records
                if (record.LOCKED && !isUnlocked) {
                    // Masks the content with password dots until the memo pad is unlocked; other
                    // rows clear the transformation because views are recycled.
                    tvContent.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    tvContent.setTransformationMethod(null);
                }

                if (record.LOCKED) {
                    // Locked records get a lock icon before the title and content text in the same
                    // tint, green once unlocked and red while locked.
                    int nColor = getResources().getColor((isUnlocked) ? android.R.color.holo_green_dark : android.R.color.holo_red_dark);
                    Drawable dr = ContextCompat.getDrawable(context, R.drawable.__lock_blue_24dp);
                    dr.setColorFilter(nColor, PorterDuff.Mode.SRC_IN);
                    tvName.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
                    tvContent.setTextColor(nColor);
                } else {
                    // Unlocked records get blue text and the icon is cleared, which a recycled
                    // view that showed a locked record needs.
                    tvContent.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                    tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // For share popup
                if (getArgumentBoolean("FROM_SHARE", false)) {
                    // Overrides the handle visibility set earlier, so rows cannot be dragged in
                    // the share popup.
                    handle.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Log.e("onBindView", ex.toString());
            }
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position) {
            // A tap toggles selection, or asks for an unlock first if the record is locked.
            onItemClick(position);
        }

        @Override
        public boolean onLongClick(final RecyclerListAdapter adapter, View view, final int position) {
            // In the share popup a long press acts like a tap, and no dialog is shown.
            if (getArgumentBoolean("FROM_SHARE", false)) {
                this.onClick(adapter, view, position);
                return true;
            }

            // The item order matters: afterItemLongClick treats index 0 as view, 1 as modify and 2
            // as delete.
            final String[] actions = new String[] { Lang.getString(context, R.string.action_view), Lang.getString(context, R.string.action_modify), Lang.getString(context, R.string.action_delete) };
            // The clicked index is passed on as which; the cancel button closes the dialog without
            // a callback.
            DialogInterface.OnClickListener clickListener = (dialog, which) -> afterItemLongClick(position, which);
            new AlertDialog.Builder(context).setItems(actions, clickListener).setPositiveButton(R.string.action_cancel, null).show();

            return true;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            // Swaps the ORD values of the two records in memory and in the database. If the values
            // are equal, the target ORD is nudged one step in the move direction first. Example:
            // moving from position 2 to 3 with both ORD 5 gives the moved record 6 and the other
            // 5.
            int fromPositionOrd = alMemoPad.get(fromPosition).ORD;
            int toPositionOrd   = alMemoPad.get(toPosition).ORD;
            if (fromPositionOrd == toPositionOrd) toPositionOrd += (toPosition > fromPosition) ? 1 : -1;      // Move down if we are going from Up to Down, move up otherwise
            alMemoPad.get(fromPosition).ORD = toPositionOrd;
            alMemoPad.get(toPosition).ORD = fromPositionOrd;
            // Both rows are written through updateOrd so the new order survives the next reload,
            // which reads it back from MEMOcard.
            mMEMOcard.updateOrd(alMemoPad.get(fromPosition).ID, toPositionOrd);
            mMEMOcard.updateOrd(alMemoPad.get(toPosition).ID, fromPositionOrd);
            return true;
        }
    };

    private boolean initialCall = true;
    public  void refreshList() {
        try {
            // A fresh MEMOcard per reload; openMemoList fills its recordsList.
            mMEMOcard               = new MEMOcard(context, Db);

            searchString = getArgumentString("searchString", "");
            // Cleared before loading, so if openMemoList returns false the list stays empty and
            // the no-records text is shown.
            alMemoPad.clear();

            if (mMEMOcard.openMemoList()) {
                if ("".equals(searchString)) {
                    alMemoPad.addAll(mMEMOcard.recordsList);
                } else {
                    // Non-empty searches go through MEMOcard.filterMemoCards with the shared
                    // search mode from Activity_Base.
                    alMemoPad.addAll(MEMOcard.filterMemoCards(mMEMOcard.recordsList, searchString, Activity_Base.publicSearchMode));
                }
            }

            try {
                // Failures of the notify call are silently ignored so the visibility and button
                // updates below still run.
                raMemoPad.notifyDataSetChanged();
            } catch (Exception ex) {

            }

            // Shows the no-records text in place of the list when nothing is loaded or nothing
            // matches.
            if (alMemoPad.size() == 0) {
                tvNoRecords.setVisibility(View.VISIBLE);
                rvMemoPad.setVisibility(View.GONE);
            } else {
                tvNoRecords.setVisibility(View.GONE);
                rvMemoPad.setVisibility(View.VISIBLE);
            }

            // Selections may change on reload, so the action bar visibility is recomputed here.
            refreshButtonStatus();
            refreshKeys(false);
        } catch (Exception ex) {
            Log.e("refreshList", ex.toString());
        }
    }

    private void refreshDataEmpty() {
        // Clears the search argument in place, so this reload and later ones show every record.
        getArgBundle().putString("searchString", "");
        refreshList();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            // Titles are prefixed for every button except btnBBCopy. getSelected also records
            // usage for each included record before the switch runs.
            String selItems = getSelected((v.getId() != R.id.btnBBCopy));
            if (selItems == null || selItems.equals("")) return;        // Don't do anything if nothing selected

            switch (v.getId()) {
                case R.id.btnBBCopy:
                    // Copies with the label "MEMOPAD"; the other three buttons share the same text
                    // through different ShareHelper targets.
                    ShareHelper.copy(context, selItems, "MEMOPAD");
                    break;
                case R.id.btnBBShare:
                    ShareHelper.shareVia(getActivity(), selItems, ShareHelper.SHARE_VIA_APPS);
                    break;
                case R.id.btnBBSMS:
                    ShareHelper.shareVia(getActivity(), selItems, ShareHelper.SHARE_VIA_RECENT_CALLS);
                    break;
                case R.id.btnBBWA:
                    ShareHelper.shareVia(getActivity(), selItems, ShareHelper.SHARE_VIA_WA);
                    break;
            }
        } catch (Exception ex) {
            Log.e("onClick", ex.toString());
        }
    }

    @Override
    public void processCmd() {
        try {
            ArrayList   alCmd               = new ArrayList();
            ArrayList<String>  alLabels     = new ArrayList<>();
            for (int i=0; i < alMemoPad.size(); i++) {
                if (alMemoPad.get(i).SELECTED && alCmd.indexOf("" + alMemoPad.get(i).ID) < 0) {
                    alCmd.add(alMemoPad.get(i).ID);
                    alLabels.add(alMemoPad.get(i).TITLE);
                }
            }
            Activity_Share.finishCmdSelection(mListener.getMainActivity(), Activity_Share.MODULE_MEMOCARD, alCmd, alLabels);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one line per chosen record, "TITLE: CONTENT" or only CONTENT, each ending in a
     * newline. Example: selected A "x" and B "y" with titles give "A: x\nB: y\n". Returns "" when
     * nothing qualifies or an exception occurs.
     */
    private String getSelected(boolean titleNeeded) {
        try {
            boolean     memopadUnlocked         = Activity_DataSecurity.memopadUnlocked(context);
            StringBuilder  sb                   = new StringBuilder();
            ArrayList   alIDs                   = new ArrayList();
            for (int i=0; i < alMemoPad.size(); i++) {
                // Skips locked records while the memo pad is locked, unselected records, and IDs
                // already added; alIDs holds string IDs, so the string lookup matches.
                if ((alMemoPad.get(i).LOCKED && !memopadUnlocked) || !alMemoPad.get(i).SELECTED || alIDs.indexOf("" + alMemoPad.get(i).ID) >= 0) continue;
                alIDs.add("" + alMemoPad.get(i).ID);
                sb.append((titleNeeded) ? alMemoPad.get(i).TITLE + ": " : "");
                sb.append(alMemoPad.get(i).CONTENT);
                sb.append("\n");
                // Each record included in the text gets its usage updated through MEMOcard.
                mMEMOcard.updateUsage(alMemoPad.get(i).ID);
            }

            return sb.toString();
        } catch (Exception e) {
            Log.e("copySelected", e.toString());
        }
        return "";
    }

    /**
     * Codes for the action waiting on an unlock; 0 means none.
     */
    private static final int    LockCheckPendingAction_ItemClick        = 1;
    private static final int    LockCheckPendingAction_ItemLongClick    = 2;
    private static final int    LockCheckPendingAction_ItemBtnClick     = 3;
    private int                 mLockCheckPendingAction                 = 0;
    /**
     * Position in alMemoPad of the record that triggered the unlock, or -1 when nothing is
     * pending.
     */
    private int                 mLockCheckPendingPosition               = -1;
    /**
     * Extra input for the replay: the dialog item index for a long press, or the view id for a row
     * button; -1 for a plain tap.
     */
    private int                 mLockCheckPendingCondition              = -1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, including 1 used by the view and entry activities, only trigger a
        // reload.
        if (requestCode == ActivityEx.REQ_UNLOCK) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Activity_DataSecurity.memopadUnlocked(context);
                    // The list is reloaded first, so the stored position is applied to the
                    // reloaded list when the action is replayed.
                    refreshList();

                    // Resume the action that was waiting for the unlock
                    switch (mLockCheckPendingAction) {
                        case LockCheckPendingAction_ItemClick:
                            onItemClick(mLockCheckPendingPosition);
                            break;
                        case LockCheckPendingAction_ItemLongClick:
                            afterItemLongClick(mLockCheckPendingPosition, mLockCheckPendingCondition);
                            break;
                        case LockCheckPendingAction_ItemBtnClick:
                            // Replays with the stored view id through the same path a row button
                            // takes.
                            final OnMemoPadClick click = new OnMemoPadClick(raMemoPad, mLockCheckPendingPosition);
                            click.onClick(mLockCheckPendingCondition);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Pending state is reset for every unlock result, so a cancelled unlock drops the
            // waiting action.
            mLockCheckPendingAction     = 0;
            mLockCheckPendingPosition   = -1;
            mLockCheckPendingCondition  = -1;
        } else {
            refreshList();
        }
    }

    private void onItemClick(int position) {
        try {
            // Locked records ask for an unlock and are toggled later through onActivityResult;
            // others toggle at once.
            if (alMemoPad.get(position).LOCKED && !Activity_DataSecurity.memopadUnlocked(context)) {
                mLockCheckPendingAction     = LockCheckPendingAction_ItemClick;
                mLockCheckPendingPosition   = position;
                mLockCheckPendingCondition  = -1;
                // The "VOICE" argument is passed through to the unlock request.
                Activity_DataSecurity.unlockedMemopad(getActivity(), getArgumentBoolean("VOICE", false));
            } else {
                alMemoPad.get(position).SELECTED = !alMemoPad.get(position).SELECTED;
                // Rebinds only this row, then refreshes the action bar for the new selection
                // count.
                raMemoPad.notifyItemChanged(position);
                refreshButtonStatus();
            }
        } catch (Exception ex) {
            Log.e("onItemClick", ex.toString());
        }
    }

    private void afterItemLongClick(final int position, final int which) {
        try {
            final MEMOcard.Record record      = alMemoPad.get(position);
            // The chosen dialog index is kept as the condition so the same choice runs after an
            // unlock.
            if (record.LOCKED && !Activity_DataSecurity.memopadUnlocked(context)) {
                mLockCheckPendingAction     = LockCheckPendingAction_ItemLongClick;
                mLockCheckPendingPosition   = position;
                mLockCheckPendingCondition  = which;
                Activity_DataSecurity.unlockedMemopad(getActivity(), getArgumentBoolean("VOICE", false));
            } else {
                switch (which) {
                    case 0:
                        Intent viewIntent = new Intent(context, Activity_MEMOcardView.class);
                        viewIntent.putExtra("ID", record.ID);
                        // Request code 1 falls into the else branch of onActivityResult, so the
                        // list reloads on return.
                        startActivityForResult(viewIntent, 1);
                        break;


                    case 1:
                        Intent intent = new Intent(context, Activity_MEMOcardEntry.class);
                        intent.putExtra("ID", record.ID);
                        startActivityForResult(intent, 1);
                        break;
                    case 2:
                        // Deletes by ID and reloads the list through the Runnable given to
                        // MEMOcard.delete.
                        mMEMOcard.delete(record.ID, true, new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                            }
                        });
                        break;
                }
            }
        } catch (Exception ex) {
            Log.e("afterItemLongClick", ex.toString());
        }
    }

    //region Button Processing
    private void refreshKeys(boolean initialCall) { }

    /**
     * Handles the per-row share and copy buttons for the record at a position fixed when this
     * object is built; onBindView builds a new one on each click with the holder's current
     * position.
     */
    private class OnMemoPadClick implements View.OnClickListener {
        private final RecyclerListAdapter   mAdapter;
        private final int                   mPosition;

        OnMemoPadClick(RecyclerListAdapter adapter, final int position) {
            mAdapter      = adapter;
            mPosition     = position;
        }

        @Override
        public void onClick(View v) {
            try {
                onClick(v.getId());
            } catch (Exception ex) {
                Log.e("onClick", ex.toString());
            }
        }

        /**
         * Takes a view id, so onActivityResult can replay a stored button press without a view.
         */
        public void onClick(final int id) {
            try {
                MEMOcard.Record     record = (MEMOcard.Record) mAdapter.mItems.get(mPosition);
                if (record.LOCKED && !Activity_DataSecurity.memopadUnlocked(context)) {
                    mLockCheckPendingAction     = LockCheckPendingAction_ItemBtnClick;
                    mLockCheckPendingPosition   = mPosition;
                    mLockCheckPendingCondition  = id;
                    Activity_DataSecurity.unlockedMemopad(getActivity(), getArgumentBoolean("VOICE", false));
                } else {
                    switch (id) {
                        case R.id.imgShare:
                            // Both share buttons send "TITLE: CONTENT" through the default share
                            // target of ShareHelper.shareVia.
                            ShareHelper.shareVia(getActivity(), record.TITLE + ": " + record.CONTENT);

                            mMEMOcard.updateUsage(record.ID);
                            break;
                        case R.id.imgShareS:
                            ShareHelper.shareVia(getActivity(), record.TITLE + ": " + record.CONTENT);

                            mMEMOcard.updateUsage(record.ID);
                            break;
                        case R.id.imgCopy:
                        case R.id.imgCopyS:
                            // Copy puts only the content on the clipboard and passes the title as
                            // ShareHelper.copy's label argument.
                            ShareHelper.copy(context, record.CONTENT, record.TITLE);

                            mMEMOcard.updateUsage(record.ID);
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.e("onClick", ex.toString());
            }
        }
    }
    //endregion

    //region Supportive Functions
    private void refreshButtonStatus() {
        // Shows the action bar only when at least one record is selected and CUSTOM_CMD is off,
        // e.g. two selected rows make it visible and zero hide it.
        try {
            int     nCount      = 0;
            for (int i=0; i < alMemoPad.size(); i++) {
                nCount      += alMemoPad.get(i).SELECTED ? 1 : 0;
            }

            llActions.setVisibility((!getArgumentBoolean("CUSTOM_CMD", false) && nCount > 0) ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.e("refreshButtonStatus", ex.toString());
        }
    }
    //endregion
}
