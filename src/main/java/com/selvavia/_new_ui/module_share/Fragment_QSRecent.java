/*
 * Shows the stored recent quick-share entries from Table_QuickShareRecent in a fast-scroll list
 * where the user can select, pin, edit, delete, share or copy them. refreshList reloads every row
 * from the database into alShareList, updates the empty-state and list visibility, and then
 * recomputes the action bar. Tapping a row toggles its SELECTED flag. The bottom buttons in
 * onClick act on all selected entries joined by getSelected, while each row's icons act on that
 * single entry through OnQuickShareClick. Add, edit, delete and pin actions all end by calling
 * refreshList, so the screen is rebuilt from stored data after each change.
 */
package main.java.com.selvavia._new_ui.module_share;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anees4ever.iconbutton.IconButton;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_QuickShareRecent;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

public class Fragment_QSRecent extends FragmentEx {

    /**
     * refreshList clears and refills this same instance instead of assigning a new list, so the
     * reference handed to the adapter in initView stays the one being filled.
     */
    ArrayList<Table_QuickShareRecent> alShareList;

    FrameLayout llActions;
    RecyclerListAdapter<Table_QuickShareRecent> raShareList;
    /**
     * Read from the fragment arguments on each refresh; getCount returns -1 while it is empty.
     */
    String searchString = "";
    FastScrollRecyclerView rvShareList;
    IconButton btnBBWA;
    Button btnShareNow, btnShareAdd, btnShareMore;
    LinearLayout llNoRecords;
    CheckBox cbExcludeTitle;

    /**
     * Writes FRAGMENT_ID -1 and the title resource into the caller's bundle, or into a fresh one
     * when null is passed, and attaches it as the arguments.
     */
    public static Fragment_QSRecent newInstance(Bundle bundle) {
        Fragment_QSRecent fragment = new Fragment_QSRecent();

        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("FRAGMENT_ID", -1);
        bundle.putInt("FRAGMENT_TITLE", R.string.recentshares);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__activity_quick_share_recent, null);
        // init must run after mRootView is assigned, because initView looks up every view through
        // it.
        init();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshList();
    }

    @Override
    public void refresh(Bundle bundle) {
        super.refresh(bundle);
        refreshList();
    }

    private void init() {
        initView();
        refreshList();
    }

    public void initView() {
        try {
            llActions = mRootView.findViewById(R.id.llActions);
            btnBBWA = mRootView.findViewById(R.id.btnBBWA);
            btnShareNow = mRootView.findViewById(R.id.btnShareNow);
            btnShareAdd = mRootView.findViewById(R.id.btnShareAdd);
            btnShareMore = mRootView.findViewById(R.id.btnShareMore);
            llNoRecords = mRootView.findViewById(R.id.llNoRecords);
            rvShareList = mRootView.findViewById(R.id.rvShareList);
            cbExcludeTitle = mRootView.findViewById(R.id.cbExcludeTitle);

            // The WhatsApp bottom button appears only when StaticFxs.hasWhatsApp reports true for
            // this context.
            btnBBWA.setVisibility(StaticFxs.hasWhatsApp(context) ? View.VISIBLE : View.GONE);

            // The list must exist before refreshList runs, since refreshList starts by clearing
            // it; the adapter binds each row through mBinder.
            alShareList = new ArrayList<>();
            raShareList = new RecyclerListAdapter<>(context, rvShareList, R.layout.__activity_quickshare_item, alShareList, null, mBinder);

            refreshList();

            // Starts Activity_Share with request code 110; onActivityResult reloads the list for
            // any result, so the code is not checked on return.
            btnShareNow.setOnClickListener(v -> mListener.getMainActivity().startActivity(Activity_Share.class, 110));
            // refreshList is passed as the callback so a newly added entry appears once the add
            // flow finishes.
            btnShareAdd.setOnClickListener(v -> Activity_QuickShare.addRecentShare(mListener.getMainActivity(), this::refreshList));
            btnShareMore.setOnClickListener(v -> mListener.getMainActivity().startActivity(Activity_Share.class, 110));

        } catch (Exception e) {
            // A failure here leaves later fields unassigned; refreshList then fails inside its own
            // catch and only logs.
            android.util.Log.e(".initView", e.toString());
        }
    }

    /**
     * Clears the stored search argument first, so the refreshList call that follows reads an empty
     * searchString.
     */
    private void refreshDataEmpty() {
        getArgBundle().putString("searchString", "");
        refreshList();
    }

    public void refreshList() {
        try {
            // The search string is only stored for getCount; the query below loads every row and
            // does not filter by it.
            searchString = getArgumentString("searchString", "");

            alShareList.clear();
            ArrayList<Table_QuickShareRecent> tmpRecents;
            // A null or empty result leaves the list empty, which switches the screen to the
            // no-records view below.
            if((tmpRecents = Table_QuickShareRecent.getAll(context, Db)) != null && tmpRecents.size() > 0) {
                alShareList.addAll(tmpRecents);
            }
            // A notify failure is ignored so that the visibility and button updates still run.
            try{
                raShareList.notifyDataSetChanged();
            }catch (Exception e){
            }

            // Exactly one of the no-records view and the list is visible at a time, chosen by
            // whether any rows were loaded.
            llNoRecords.setVisibility(alShareList.size() == 0 ? View.VISIBLE : View.GONE);
            rvShareList.setVisibility(alShareList.size() == 0 ? View.GONE : View.VISIBLE);

            refreshButtonStatus();
            refreshKeys(false);
        } catch (Exception e) {
            Log.e("refreshList", e.toString());
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        try {
            // An empty result means nothing is selected, so the handler returns without sharing or
            // copying.
            String strShare = getSelected();

            if(TextUtils.isEmpty(strShare)){
                return;
            }

            // Ids other than these four fall through with no action here; super.onClick has
            // already run.
            switch (view.getId()) {
                case R.id.btnBBWA: ShareHelper.shareVia(getActivity(), strShare, ShareHelper.SHARE_VIA_WA); break;
                case R.id.btnBBSMS: ShareHelper.shareVia(getActivity(), strShare, ShareHelper.SHARE_VIA_RECENT_CALLS); break;
                case R.id.btnBBShare: ShareHelper.shareVia(getActivity(), strShare, ShareHelper.SHARE_VIA_APPS); break;
                case R.id.btnBBCopy: ShareHelper.copy(context, strShare, "MEMOPAD"); break;
            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
        }
    }

    /**
     * Joins every selected entry as "title: text" followed by a blank line, keeping the trailing
     * separator. For example, selected A/"hi" and B/"yo" give "A: hi\n\nB: yo\n\n", or
     * "hi\n\nyo\n\n" when the exclude-title box is checked.
     */
    private String getSelected(){
        try{
            StringBuilder sb = new StringBuilder();

            for (Table_QuickShareRecent shareRecent : alShareList) {
                if(shareRecent.SELECTED) {
                    if(!cbExcludeTitle.isChecked()){
                        sb.append(shareRecent.SHARE_TITLE).append(": ");
                    }
                    sb.append(shareRecent.SHARE_TEXT).append("\n\n");
                }
            }

            return sb.toString();
        }catch (Exception e){
            Log.e("copySelected", e.toString());
        }

        // Reached only after an exception; onClick treats the empty string as no selection.
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads for every request and result code without calling the superclass.
        refreshList();
    }

    /**
     * One listener is created per bound row. It captures the adapter and position at bind time,
     * and the row's four icons share it, told apart by view id.
     */
    private class OnQuickShareClick implements View.OnClickListener {
        private final RecyclerListAdapter<Table_QuickShareRecent> mAdapter;
        private final int mPosition;

        OnQuickShareClick(RecyclerListAdapter<Table_QuickShareRecent> adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            try {
                onClick(v.getId());
            } catch (Exception e) {
                Log.e("onClick", e.toString());
            }
        }

        public void onClick(int which) {
            try {
                // Built from the adapter's items and without the trailing blank line that
                // getSelected adds, so title "A" and text "hi" give "A: hi".
                String strShare = (cbExcludeTitle.isChecked() ? "" : mAdapter.mItems.get(mPosition).SHARE_TITLE + ": ")
                        + mAdapter.mItems.get(mPosition).SHARE_TEXT;

                switch (which) {
                    case R.id.imgShare: ShareHelper.shareVia(getActivity(), strShare); break;
                    case R.id.imgCopy: ShareHelper.copy(context, strShare, "JA_QUICK_SHARE"); break;
                    // Edit and delete read the entry from alShareList at the same position and
                    // pass refreshList as the callback, so the list reloads after the change is
                    // stored.
                    case R.id.imgEdit: Activity_QuickShare.showNewEntry(mListener.getMainActivity(), alShareList.get(mPosition).ID, alShareList.get(mPosition).SHARE_TITLE, alShareList.get(mPosition).SHARE_TEXT, () -> refreshList()); break;
                    case R.id.imgDelete: alShareList.get(mPosition).delete(context, () -> refreshList()); break;
                }
            } catch (Exception e) {
                Log.e("onClick", e.toString());
            }
        }
    }

    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                // A new listener is made on every bind because a recycled holder can now show a
                // different position.
                OnQuickShareClick onShareClick = new OnQuickShareClick(adapter, position);

                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvTime = holder.mItemView.findViewById(R.id.tvTime);
                TextView tvContent = holder.mItemView.findViewById(R.id.tvContent);

                ImageView imgPinned = holder.mItemView.findViewById(R.id.imgPinned);
                ImageView imgSelected = holder.mItemView.findViewById(R.id.imgSelected);
                ImageButton imgShare = holder.mItemView.findViewById(R.id.imgShare);
                ImageButton imgCopy = holder.mItemView.findViewById(R.id.imgCopy);
                ImageButton imgEdit = holder.mItemView.findViewById(R.id.imgEdit);
                ImageButton imgDelete = holder.mItemView.findViewById(R.id.imgDelete);

                String strTitle = alShareList.get(position).SHARE_TITLE;

                // Without a title, show the first 20 characters of the text instead
                if(TextUtils.isEmpty(strTitle)){
                    // Example: a 25-character text gives its first 20 characters, while a
                    // 12-character text is used whole.
                    strTitle = alShareList.get(position).SHARE_TEXT.length() > 20 ? alShareList.get(position).SHARE_TEXT.substring(0, 20) : alShareList.get(position).SHARE_TEXT;
                }

                tvName.setText(strTitle);
                // SHARED_ON is shown as relative elapsed time rather than a full date.
                tvTime.setText(DateUtils.timeAgoFormat(alShareList.get(position).SHARED_ON, false));
                // Newlines become spaces so the preview reads as one line.
                tvContent.setText(alShareList.get(position).SHARE_TEXT.replace("\n", " "));

                // Selection is drawn with the platform checkbox drawables, not with a real
                // CheckBox.
                imgSelected.setImageResource(alShareList.get(position).SELECTED ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);

                imgShare.setOnClickListener(onShareClick);
                imgCopy.setOnClickListener(onShareClick);
                imgEdit.setOnClickListener(onShareClick);
                imgDelete.setOnClickListener(onShareClick);

                // Any nonzero PINNED value counts as pinned and shows the pin icon.
                imgPinned.setVisibility(alShareList.get(position).PINNED == 0 ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                Log.e("onBindView", e.toString());
            }
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            // Returning false leaves drag reordering and swipe dismissal unhandled for this list.
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View v, int idx) {
            // A plain row tap only toggles that row's selection.
            onItemClick(idx);
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View itemView, int position) {
            // The menu has a single item whose label follows the current pin state, so the chosen
            // index is always 0.
            final String[] list = new String[]{
                    Lang.getString(context, alShareList.get(position).PINNED == 0 ? R.string.action_pin_item : R.string.action_unpin_item)
            };
            new AlertDialog.Builder(context)
                    .setItems(list, (dialog, which) -> afterItemLongClick(position, which))
                    .setPositiveButton(R.string.action_cancel, null)
                    .show();
            // Returning true marks the long press as handled.
            return true;
        }
    };

    private void onItemClick(int position) {
        try{
            // Only the changed row is redrawn, then the action bar is shown or hidden from the new
            // selection count.
            alShareList.get(position).SELECTED = !alShareList.get(position).SELECTED;
            raShareList.notifyItemChanged(position);

            refreshButtonStatus();
        }catch (Exception e){
            Log.e("onItemClick", e.toString());
        }
    }

    private void afterItemLongClick(int position, int which) {
        // Only index 0 is handled, which matches the single-item menu built in onLongClick.
        switch (which) {
            case 0:
                try {
                    // Passes PINNED == 0, so an unpinned entry becomes pinned and a pinned one
                    // becomes unpinned; the full reload then shows the new state.
                    Table_QuickShareRecent.updatePin(context, alShareList.get(position).ID, alShareList.get(position).PINNED == 0);

                    refreshList();
                } catch (Exception e) {
                    Log.e("afterItemLongClick", e.toString());
                }
        }
    }

    /**
     * Counts selected rows and shows the action bar when at least one is selected, for example
     * when two of five rows are selected.
     */
    private void refreshButtonStatus(){
        try{
            int countSelected = 0;
            for (int i = 0; i < alShareList.size(); i++) {
                countSelected += alShareList.get(i).SELECTED ? 1 : 0;
            }

            llActions.setVisibility(countSelected <= 0 ? View.GONE : View.VISIBLE);
        }catch (Exception e){
            Log.e("refreshButtonStatus", e.toString());
        }
    }

    @Override
    public int getCount() {
        // Returns -1 when there is no search string, otherwise the loaded row count; a search of
        // "abc" over 3 rows gives 3.
        return TextUtils.isEmpty(searchString) ? -1 : alShareList.size();
    }

    private void refreshKeys(boolean isInNewMode){

    }
}
