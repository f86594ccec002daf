/*
 * Lists diary pages and routes their taps and long-presses. onCreateView calls initView, which
 * builds the views, sort hook and adapter once, and then refresh loads the list through
 * refreshData. refreshData runs the Scribbles search and refills alDiary in a callback. A tap
 * opens the page through openPage, and a long-press opens the options list through showOptions and
 * afterLongClick. When the diary is locked, the row and action are parked in mLockPendingPosition
 * and mLockPendingOption, then replayed in onActivityResult once the unlock succeeds.
 */
package main.java.com.selvavia._new_ui.module_diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ExtraListeners;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.ShortcutHelper;
import main.java.com.selvavia._new_ui.widget.Widget_Scribble;

/**
 * Diary list: the scribbles of type "D", newest page first, filtered by the host's filter panel
 * (dates of type 40) and the search string. While the diary lock is on, page texts are masked and
 * opening a page asks for the unlock first.
 */
public class Fragment_Diary extends FragmentEx {

    public TextView tvNoResult;
    public FastScrollRecyclerView rvScribble;

    public RecyclerListAdapter<ContentValues> raDiary;
    /**
     * The adapter reads this same list, so refreshData clears and refills it in place rather than
     * replacing it.
     */
    public ArrayList<ContentValues> alDiary;
    /**
     * Runs the type "D" queries and holds the sort state used by the sort listener.
     */
    public Scribbles scribbles;

    /**
     * Holds the last search read from the arguments. It is passed on when a page opens and when
     * the sort changes.
     */
    private String searchString = "";

//  ------------------------------------------------------------------------------------------------------------------  Public Entry

    public static Fragment_Diary newInstance() { return newInstance(null); }

    public static Fragment_Diary newInstance(Bundle bundle) {
        Fragment_Diary fragment = new Fragment_Diary();
        // A null bundle is replaced, and FRAGMENT_ID and FRAGMENT_TITLE overwrite any values the
        // caller put under those keys.
        if (null == bundle) bundle = new Bundle();
        bundle.putInt   ("FRAGMENT_ID"   , Modules.DIARY);
        bundle.putInt   ("FRAGMENT_TITLE", R.string.label_module_diary);
        fragment.setArguments(bundle);
        return fragment;
    }

    public Fragment_Diary () { }

//  --------------------------------------------------------------------------------------------------------------- Public Entry

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_scribbles, container, false);
        // initView must run before refresh, because refreshData uses alDiary, the adapter and the
        // two views it creates.
        initView();
        refresh();
        return mRootView;
    }

    @Override public void refresh() {  super.refresh(); refreshData(); }
    @Override public void refresh(Bundle bundle) {
        super.refresh(bundle);
        refreshData();
    }

    /**
     * The unlock result replays the action it held up; any other result just reloads the list.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityEx.REQ_UNLOCK) {
            // The pending values are copied and cleared before anything else, so a later result
            // can't replay them.
            int position = mLockPendingPosition, option = mLockPendingOption;
            mLockPendingPosition = -1;
            mLockPendingOption = -1;
            // The list reloads on every unlock result, and rows rebind with masking chosen by the
            // new lock state.
            refreshData();
            // Only a successful unlock with a position still inside the list replays the action.
            // Option -1 reopens the page read-only, and any other option goes through
            // afterLongClick (0 edit, -2 options list).
            if (resultCode == Activity.RESULT_OK && position >= 0 && position < alDiary.size()) {
                if (option == -1) openPage(position, false); else afterLongClick(position, option);
            }
            return;
        }
        refreshData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // A new page goes through the diary view (45), which opens the editor on today's page.
            if (item.getItemId() == R.id.action_add) {
                // An ID of 0 with an empty search opens the view on today's page. The request code
                // 11 differs from 10, which openPage uses for existing pages.
                Bundle bundle = new Bundle();
                bundle.putInt   ("ID", 0);
                bundle.putString("searchString", "");
                mListener.getMainActivity().startFragmentByTag(Modules.DIARY_VIEW, bundle, 11);
                return true;
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        try {
            // The null check limits this setup to the first view creation of the fragment.
            if (null == raDiary) {
                tvNoResult  = mRootView.findViewById(R.id.tvNoResult);
                rvScribble  = mRootView.findViewById(R.id.rvScribble);

                scribbles   = new Scribbles(context, Db, "D");
                alDiary     = new ArrayList<> ();

                // A sort choice stores the index, applies the order and reloads the list, keeping
                // the current search string.
                mListener.getMainActivity().mSortHelper.setListener((sortIndex, order) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("searchString", searchString);
                    scribbles.LAST_SORT = sortIndex;
                    scribbles.updateSort(sortIndex, order);
                    refresh (bundle);
                }).addItems (scribbles.sortOptionsD(),  scribbles.LAST_SORT, scribbles.getOrder());

                raDiary = new RecyclerListAdapter<>(context, rvScribble, R.layout.__lv_scribble, alDiary, null, new RecyclerListAdapter.Binder() {
                    @Override
                    public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                        try {
                            View itemView = holder.mItemView;
                            TextView    tvId            = itemView.findViewById (R.id.tvId);
                            TextView    tvMemo          = itemView.findViewById (R.id.tvMemo);
                            TextView    tvCDateTime     = itemView.findViewById (R.id.tvCDateTime);
                            TextView    tvMDateTime     = itemView.findViewById (R.id.tvMDateTime);
                            TextView    tvADateTime     = itemView.findViewById (R.id.tvADateTime);
                            ImageView   imgAttachments  = itemView.findViewById (R.id.imgAttachments);
                            ImageView   imgReminder1    = itemView.findViewById (R.id.imgReminder1);
                            ImageView   imgReminder2    = itemView.findViewById (R.id.imgReminder2);
                            ImageView   imgMore         = itemView.findViewById (R.id.imgMore);
                            TextView    tvShareInfo     = itemView.findViewById (R.id.tvShareInfo);

                            ContentValues row = alDiary.get(position);

                            // The page date leads in red, then the title in grey.
                            Date date = DateUtils.getDate(row.getAsString("DIARY_DATE"));
                            // The title is escaped, so markup typed into a title shows as plain
                            // text inside the grey font.
                            String head = "<font color='#ff2244'>" + DateUtils.getLocalDate(date) + " " + DateUtils.getDayName(date) + "</font>";
                            String title = row.getAsString("TITLE");
                            if (title != null && !title.trim().equals("")) head += " <font color='#CCCCCC'>" + Html.escapeHtml(title) + "</font>";

                            String memo = row.getAsString("MEMO");
                            if (memo == null) memo = "";
                            // Only the first 1000 characters are bound. For example, a
                            // 1500-character memo shows characters 0 to 999.
                            memo = memo.length() > 1000 ? memo.substring(0, 1000) : memo;

                            // The lock state is read on every bind, so rows rebound after an
                            // unlock show their text.
                            boolean unlocked = Activity_DataSecurity.diaryUnlocked(context);

                            tvId.setText(row.getAsString("ID"));
                            tvCDateTime.setText(Html.fromHtml(head));
                            tvMemo.setText(memo);
                            // The text of a locked diary stays unreadable in the list.
                            tvMemo.setTransformationMethod(unlocked ? null : new PasswordTransformationMethod());

                            // An empty time leaves the field blank. A null column throws instead,
                            // and the catch below leaves the rest of the row unbound.
                            tvMDateTime.setText(row.getAsString("LAST_TIME").equals("") ? "" :
                                    DateUtils.timeFormat(DateUtils.getDateTime(row.getAsString("LAST_TIME"))));
                            tvADateTime.setText(row.getAsString("LAST_VIEW").equals("") ? "" :
                                    DateUtils.timeFormat(DateUtils.getDateTime(row.getAsString("LAST_VIEW"))));

                            imgAttachments.setVisibility(row.getAsInteger("ATTACHS") > 0 ? View.VISIBLE : View.GONE);
                            // At most one reminder icon shows: the first for a reminder set but
                            // not yet fired, the second once REMINDED is "T".
                            imgReminder1.setVisibility(row.getAsString("REMINDER").equals("T") && !row.getAsString("REMINDED").equals("T") ? View.VISIBLE : View.GONE);
                            imgReminder2.setVisibility(row.getAsString("REMINDER").equals("T") && row.getAsString("REMINDED").equals("T") ? View.VISIBLE : View.GONE);
                            tvShareInfo.setVisibility(View.GONE);

                            imgMore.setOnClickListener(new ExtraListeners.OnMoreClick(
                                    position, itemView, 3, R.id.tvMemo, R.id.imgMore, raDiary));
                            // A BMORE of "T" marks a row as expanded: up to 100 lines and the
                            // arrow turned over. Otherwise the row is cut to 3 lines, the same
                            // count given to OnMoreClick and TextPost.
                            if (row.getAsString("BMORE").equals("T")) {
                                tvMemo.setMaxLines(100);
                                imgMore.setRotation(180);
                            } else {
                                tvMemo.setMaxLines(3);
                                imgMore.setRotation(0);
                            }
                            tvMemo.post(new ExtraListeners.TextPost(itemView, 3, R.id.tvMemo, R.id.imgMore));
                        } catch (Exception e) { Log.e(".onItemView", e.toString()); }
                    }

                    @Override
                    public void onClick(RecyclerListAdapter adapter, View view, int position) {
                        openPage(position, false);
                    }

                    @Override
                    public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
                        // A locked long-press parks option -2, so after the unlock afterLongClick
                        // shows the options list.
                        if (!Activity_DataSecurity.diaryUnlocked(context)) {
                            mLockPendingPosition = position;
                            mLockPendingOption = -2;
                            Activity_DataSecurity.unlockedDiary(getActivity(), false);
                            return true;
                        }
                        showOptions(position);
                        return true;
                    }

                    // Swipe and drag are turned down for rows.
                    @Override public boolean    onItemDismiss   (RecyclerListAdapter adapter, int position) {return false; }
                    @Override public boolean    onItemMove      (RecyclerListAdapter adapter, int fromPosition, int toPosition)  {return false; }
                });
                raDiary.mDividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.__divider_transparent_6dp));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Opens a page in the diary view (45), read-only unless edit is set; the diary lock is asked
     * for first.
     */
    private void openPage(int position, boolean edit) {
        try {
            if (!Activity_DataSecurity.diaryUnlocked(context)) {
                mLockPendingPosition = position;
                // Edit parks option 0 and read-only parks -1. Both replay through openPage with
                // the matching edit flag.
                mLockPendingOption = edit ? 0 : -1;
                Activity_DataSecurity.unlockedDiary(getActivity(), false);
                return;
            }
            Bundle bundle = new Bundle();
            // The page is opened by its row ID, with request code 10.
            bundle.putInt("ID", alDiary.get(position).getAsInteger("ID"));
            bundle.putString("searchString", searchString);
            bundle.putBoolean("EDIT", edit);
            mListener.getMainActivity().startFragmentByTag(Modules.DIARY_VIEW, bundle, 10);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void showOptions(final int position) {
        ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(alDiary.get(position).getAsString("MEMO"), 10);
        // Chooses the options list: one offering call or SMS when the text holds numbers, or one
        // offering a shortcut when it doesn't.
        final boolean hasNumbers = numbers.size() > 0;
        // The two lists differ only at index 6 (numbers found: call or SMS; none: shortcut), the
        // same as the scribble list.
        new AlertDialog.Builder(context).setCancelable(true)
                .setItems(hasNumbers ? scribbles.popupOptionsD1() : scribbles.popupOptionsD2(),
                        (dialog, which) -> afterLongClick(position, (!hasNumbers && which == 6) ? 7 : which))
                .show();
    }

    /**
     * Options of the long-press list: 0 edit, 1 delete, 2 share, 3 synced sharing, 4 share to
     * recent contacts, 5 copy, 6 call or message a number found in the text, 7 shortcut.
     */
    private void afterLongClick(final int position, int option) {
        try {
            // Option -2 only comes from a long-press held up by the lock, and it shows the options
            // list that was skipped.
            if (option == -2) { showOptions(position); return; }
            // ID and MEMO are read before the switch, so a position outside the list throws into
            // the catch for every option.
            int id = alDiary.get(position).getAsInteger("ID");
            String memo = alDiary.get(position).getAsString("MEMO");
            switch (option) {
                case 0:
                    openPage(position, true);
                    break;
                case 1:
                    // After a delete, the list is reloaded and the scribble widget is forced to
                    // update.
                    scribbles.deleteScribble(id, () -> {
                        refreshData();
                        Widget_Scribble.updateForced(getActivity());
                    });
                    break;
                case 2:
                    ShareHelper.shareVia(getActivity(), memo);
                    break;
                case 3:
                    ShareHelper.shareSyncScribble(getActivity(), id);
                    break;
                case 4:
                    ShareHelper.shareVia(getActivity(), memo, ShareHelper.SHARE_VIA_RECENT_CALLS);
                    break;
                case 5:
                    ShareHelper.copy(context, memo, "JOHNNYSAPP_DIARY");
                    break;
                case 6:
                    ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(memo, 10);
                    // One number goes straight to the call or SMS prompt, several open a chooser,
                    // and none does nothing.
                    if (numbers.size() == 1) {
                        CommunicationUtils.promptCallSMS(context, 0, numbers.get(0).getAsString("name"),
                                numbers.get(0).getAsString("number"), false, false, numbers, false, null);
                    } else if (numbers.size() > 1) {
                        CommunicationUtils.showMoreNumbers(context, numbers, false, false, null);
                    }
                    break;
                case 7:
                    // The shortcut takes the page's TITLE as its label.
                    ShortcutHelper.createScribbleShortCut(context, id, alDiary.get(position).getAsString("TITLE"));
                    break;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * A position of -1 means nothing is parked, and onActivityResult then replays nothing. Option
     * -1 means open read-only, 0 means edit, and -2 means show the options list.
     */
    private int mLockPendingPosition = -1;
    private int mLockPendingOption = -1;

    private void refreshDataEmpty(){
        // Clears the stored search before reloading, because refreshData reads the search from the
        // arguments.
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    private void refreshData() {
        try {
            // The search is read again from the arguments on each reload.
            searchString = getArgumentString("searchString", "");
            String whereClause = " WHERE 1=1 ";
            // The filter text follows " WHERE 1=1 ", so the clause is still valid when no filter
            // is set.
            if (mListener.getFilter() != null) whereClause = " WHERE 1=1 " + mListener.getFilter().getFilter(Modules.DIARY);

            // The list is emptied and both views hidden until results arrive, so neither stale
            // rows nor the empty message show in the meantime.
            alDiary.clear();
            tvNoResult.setVisibility(View.GONE);
            rvScribble.setVisibility(View.GONE);
            scribbles.filter(searchString, whereClause).openSearchWithSuggestions(Activity_Base.publicSearchMode, () -> {
                // Results fill the shared list, and then exactly one of the list and the no-result
                // label is shown.
                alDiary.addAll(scribbles.recordList());
                raDiary.notifyDataSetChanged();
                tvNoResult.setVisibility(alDiary.size() > 0 ? View.GONE : View.VISIBLE);
                rvScribble.setVisibility(alDiary.size() > 0 ? View.VISIBLE : View.GONE);

                // The usage alert gets both the total record count and the number of rows shown.
                UsageNotifications.getInstance(context, Db).showUsageAlert(UsageNotifications.SRC_DIARY, UsageNotifications.SRC_DIARY_SECTION_EMPTY, mRootView, rvScribble, scribbles.getRecordCount(), alDiary.size());
            });
        } catch (Exception e) { e.printStackTrace();}
    }
}
