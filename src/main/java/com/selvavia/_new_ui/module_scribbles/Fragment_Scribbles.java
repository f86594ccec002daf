/*
 * Lists scribble records in a fast-scroll recycler list and rebuilds the list from a filtered
 * query on every refresh. onCreateView inflates the layout and runs initView, which wires the
 * views, the sort listener and the adapter once. It then runs refreshData, which builds a WHERE
 * clause from the ACTIVE argument or the activity's filter and refills alScribble through the
 * Scribbles object. Row taps open the scribble in another fragment and long presses show an action
 * menu. When the fragment is opened with FROM_SHARE, both gestures instead share the memo or hand
 * the scribble back to Activity_Share. alScribble is the adapter's backing list, so it is cleared
 * and refilled in place and never replaced.
 */
package main.java.com.selvavia._new_ui.module_scribbles;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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

import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.alarm_manager.NetworkChangeReceiver;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ExtraListeners;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.filters.Filters_Scribble;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.ShortcutHelper;
import main.java.com.selvavia._new_ui.widget.Widget_Scribble;

public class Fragment_Scribbles extends FragmentEx {

    /**
     * Looked up in initView only on the first pass, while raScribble is still null, and toggled by
     * refreshData so that exactly one of the two is visible once loading finishes.
     */
    public TextView                tvNoResult;
    public FastScrollRecyclerView  rvScribble;

    public Filters_Scribble mFilterObject;
    /**
     * Built over alScribble, so changing that list and then calling notifyDataSetChanged is enough
     * to redraw the rows.
     */
    public RecyclerListAdapter<ContentValues> raScribble;
    public ArrayList<ContentValues> alScribble;
    /**
     * Holds the query, the sort state and the loaded records. It is constructed with "S", the same
     * code that onBindView passes to setSpansToText for each row.
     */
    public Scribbles scribbles;

//  ------------------------------------------------------------------------------------------------------------------  Public Entry

    public static Fragment_Scribbles newInstance() { return newInstance(null); }
    /**
     * A bundle passed in by the caller is written to directly rather than copied, so its
     * FRAGMENT_ID and FRAGMENT_TITLE entries are overwritten with 20 and the scribbles label.
     */
    public static Fragment_Scribbles newInstance(Bundle bundled) {
        Bundle bundle = bundled;
        Fragment_Scribbles fragment = new Fragment_Scribbles();
        if (null == bundle) bundle = new Bundle();
        bundle.putInt   ("FRAGMENT_ID"   , 20);
        bundle.putInt   ("FRAGMENT_TITLE", R.string.label_module_scribbles);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, and the arguments set
     * in newInstance come back with it.
     */
    public Fragment_Scribbles () { }

//  --------------------------------------------------------------------------------------------------------------- Public Entry


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.__fragment_scribbles, container, false);
        // initView must run before refresh, because refreshData reads alScribble, scribbles,
        // raScribble and the views that initView assigns.
        initView();
        refresh();
        return mRootView;
    }

    /**
     * Both refresh variants let the base class handle the call first and then reload the list. The
     * Bundle variant is the one the sort listener calls.
     */
    @Override public void refresh() {  super.refresh(); refreshData(); }
    @Override public void refresh(Bundle bundle) {
        super.refresh(bundle);
        refreshData();
    }
    /**
     * Ignores the request and result codes, so returning from any activity this fragment receives
     * results for reloads the list, including the editor started with request code 11.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            int id = item.getItemId();
            // Starts Activity_Scribble_View with ID 0, an empty search string and request code 11.
            // The sheet action below sends the same bundle plus SHEET set to true.
            if (id == R.id.action_add) {
                Bundle bundle = new Bundle();
                bundle.putInt   ("ID", 0);
                bundle.putString("searchString", "");
                mListener.getMainActivity().startActivity(Activity_Scribble_View.class, 11, bundle);
                return true;
            }

            if (id == R.id.action_add_sheet) {
                Bundle bundle = new Bundle();
                bundle.putInt   ("ID", 0);
                bundle.putBoolean("SHEET", true);
                bundle.putString("searchString", "");
                mListener.getMainActivity().startActivity(Activity_Scribble_View.class, 11, bundle);
                return true;
            }
        } catch (Exception ex) { ex.printStackTrace();}
        // Other menu ids, and any exception thrown above, fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        try {

            new Table_SharedScribbles(context, Db);

            // Guards the one-time setup of views, the sort listener and the adapter for this
            // fragment instance.
            if (null == raScribble) {
                tvNoResult  = mRootView.findViewById(R.id.tvNoResult);
                rvScribble  = mRootView.findViewById(R.id.rvScribble);

                scribbles   = new Scribbles(context, Db, "S");
                alScribble  = new ArrayList<> ();

                // When the user picks a sort, the position is stored in LAST_SORT and applied with
                // its order. The list is then reloaded with a new bundle that carries the current
                // searchString. addItems fills the menu and preselects the stored position and
                // order.
                mListener.getMainActivity().mSortHelper.setListener((position, order) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("searchString", searchString);
                    scribbles.LAST_SORT = position;
                    scribbles.updateSort(position, order);
                    refresh (bundle);
                }).addItems (scribbles.sortOptionsS(),  scribbles.LAST_SORT, scribbles.getOrder());


                raScribble = new RecyclerListAdapter<>(context, rvScribble, R.layout.__lv_scribble, alScribble, null, new RecyclerListAdapter.Binder() {
                    @Override
                    public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                        try {
                            View        itemView;
                            TextView    tvId;
                            TextView    tvMemo;
                            TextView    tvCDateTime;
                            TextView    tvMDateTime;
                            TextView    tvADateTime;
                            ImageView   imgAttachments;
                            ImageView   imgReminder1;
                            ImageView   imgReminder2;
                            ImageView   imgMore;
                            TextView    tvShareInfo;

                            String Memo         = "";
                            String memoStart    = "";
                            String descPart         = "";

                            itemView        = holder.mItemView;
                            tvId            = itemView.findViewById (R.id.tvId);
                            tvMemo          = itemView.findViewById (R.id.tvMemo);
                            tvCDateTime     = itemView.findViewById (R.id.tvCDateTime);
                            tvMDateTime     = itemView.findViewById (R.id.tvMDateTime);
                            tvADateTime     = itemView.findViewById (R.id.tvADateTime);
                            imgAttachments  = itemView.findViewById (R.id.imgAttachments);
                            imgReminder1    = itemView.findViewById (R.id.imgReminder1);
                            imgReminder2    = itemView.findViewById (R.id.imgReminder2);
                            imgMore         = itemView.findViewById (R.id.imgMore);
                            tvShareInfo     = itemView.findViewById (R.id.tvShareInfo);

                            String title = alScribble.get(position).getAsString("TITLE");
                            // A null title becomes "". The else branch leaves an empty title as it
                            // is.
                            if (title == null) title = ""; else if (title.equals("")) title = "";
                            memoStart = "";
                            // The title is HTML-encoded before it is wrapped in a red font tag, so
                            // markup typed into a title shows as plain text.
                            if (!title.equals("")) memoStart = "<font color='#ff2244'>" + TextUtils.htmlEncode(title) + "</font>";


                            String desc = alScribble.get(position).getAsString("DESCRIPTION");
                            if (desc == null) desc = ""; else if (desc.equals("")) desc = "";
                            descPart = "";
                            if (!desc.equals("")) descPart = "<font color='#CCCCCC'>" + TextUtils.htmlEncode(desc) + "</font>";
                            // Builds the separator between the title and the memo. Title "Shop"
                            // with description "list" renders as "Shop(list): ". Title only
                            // renders as "Shop: ". With no title the description is dropped even
                            // when present, and the memo starts bare.
                            if (descPart.equals("")) {
                                if (!memoStart.equals("")) descPart = ": "; else descPart = "";
                            } else {
                                if (!memoStart.equals("")) descPart = "(" + descPart + "): "; else descPart = "";
                            }

                            Memo = alScribble.get(position).getAsString ("MEMO");
                            // The memo is cut to 1000 characters before encoding, so an HTML
                            // entity can never be split. A null MEMO throws here, and the catch at
                            // the end leaves the rest of the row unbound.
                            Memo = Memo.length() > 1000 ? Memo.substring(0, 1000) : Memo;
                            // Newlines become <br> because Html.fromHtml treats raw newlines as
                            // plain whitespace.
                            Memo = TextUtils.htmlEncode(Memo).replace("\n", "<br>");

                            memoStart = memoStart + descPart;

                            tvId.setText    (alScribble.get(position).getAsString("ID"));
                            tvMemo.setText  (Html.fromHtml(memoStart + Memo));
                            // The attachment icon shows only when the ATTACHS count is above zero.
                            imgAttachments.setVisibility    (alScribble.get(position).getAsInteger("ATTACHS") > 0 ? View.VISIBLE: View.GONE);

                            // With REMINDER "T", imgReminder1 shows while REMINDED is not "T" and
                            // imgReminder2 shows once it is. With REMINDER anything else, both
                            // stay hidden, so at most one icon is visible.
                            imgReminder1.setVisibility(
                                    (alScribble.get(position).getAsString("REMINDER").equals("T") && !alScribble.get(position).getAsString("REMINDED").equals("T")) ?
                                            View.VISIBLE: View.GONE);

                            imgReminder2.setVisibility(
                                    (alScribble.get(position).getAsString("REMINDER").equals("T") &&  alScribble.get(position).getAsString("REMINDED").equals("T")) ?
                                            View.VISIBLE: View.GONE);

                            tvCDateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(alScribble.get(position).getAsString("TIME"))));
                            // An empty LAST_TIME or LAST_VIEW explicitly clears the text, because
                            // a recycled row view would otherwise keep the previous item's date.
                            if (alScribble.get(position).getAsString("LAST_TIME").equals("")) {
                                tvMDateTime.setText("");
                            } else {
                                tvMDateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(alScribble.get(position).getAsString("LAST_TIME"))));
                            }
                            if (alScribble.get(position).getAsString("LAST_VIEW").equals("")) {
                                tvADateTime.setText("");
                            } else {
                                tvADateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(alScribble.get(position).getAsString("LAST_VIEW"))));
                            }

                            // A new listener is bound for each position. The 3 matches the
                            // collapsed line count set by setMaxLines(3) below.
                            imgMore.setOnClickListener(new ExtraListeners.OnMoreClick(
                                    position, itemView, 3, R.id.tvMemo, R.id.imgMore,
                                    raScribble));


                            // BMORE "T" marks an expanded row, shown with up to 100 lines and the
                            // arrow rotated 180 degrees. Any other value shows the collapsed
                            // three-line form.
                            if (alScribble.get(position).getAsString("BMORE").equals("T")) {
                                tvMemo.setMaxLines(100);
                                imgMore.setRotation(180);
                            } else {
                                tvMemo.setMaxLines(3);
                                imgMore.setRotation(0);
                            }


                            // Share info is looked up in the database on every bind, keyed by the
                            // scribble ID and the stored P_PHONE setting. An empty result hides
                            // the label.
                            String shareInfo = Table_SharedScribbles.getShareInfo(Db,
                                    alScribble.get(position).getAsInteger("ID"),
                                    Settings.getString(context, Db, "P_PHONE"));

                            if (TextUtils.isEmpty(shareInfo)) {
                                tvShareInfo.setVisibility(View.GONE);
                            } else {
                                tvShareInfo.setText(shareInfo);
                                tvShareInfo.setVisibility(View.VISIBLE);
                            }
                            // Spans are applied after setText so they decorate the text just set.
                            // The post runs after layout, when tvMemo's line count is known.
                            Activity_DrawView.setSpansToText(context, Db, alScribble.get(position).getAsInteger("ID"), "S", tvMemo);
                            tvMemo.post(new ExtraListeners.TextPost(itemView, 3, R.id.tvMemo, R.id.imgMore));
                        } catch (Exception e) { Log.e(".onItemView", e.toString()); }
                    }

                    @Override
                    public void onClick(RecyclerListAdapter adapter, View view, int position) {
                        try {
                            // In FROM_SHARE mode a tap shares the memo or returns the scribble.
                            // Otherwise it opens fragment tag 25 in view mode, with EDIT set to
                            // false, and carries the current search string.
                            if (getArgumentBoolean("FROM_SHARE", false)) {
                                shareOrCmd(position);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("ID", alScribble.get(position).getAsInteger("ID"));
                                bundle.putString("searchString", searchString);
                                bundle.putBoolean ("EDIT", false);
                                mListener.getMainActivity().startFragmentByTag(25, bundle, 10);
                            }
                        } catch (Exception e) { e.printStackTrace();}

                    }

                    @Override
                    public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
                        boolean found = false;
                        // In FROM_SHARE mode a long press behaves like a tap and shows no menu.
                        if (getArgumentBoolean("FROM_SHARE", false)) {
                            shareOrCmd (position);
                            return true;
                        }
                        // Up to 10 numbers are extracted from the memo. Whether any are found
                        // picks which option array the dialog shows. hasNumbers is a final copy so
                        // the inner listener can read it.
                        ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(alScribble.get(position).getAsString("MEMO"), 10);
                        if (numbers.size() > 0) found = true;
                        final boolean hasNumbers = found;

                        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(true);
                        builder.setItems((found ? scribbles.popupOptionsS1() : scribbles.popupOptionsS2()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes into whichever option array was shown. Only case 6
                                // changes meaning: with numbers it offers call or SMS, and without
                                // them it creates a shortcut. Case 7 always creates a shortcut.
                                switch (which) {
                                    case 0: {
                                        // Opens fragment tag 25 like a tap does, but with EDIT
                                        // true and without the search string.
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("ID",  alScribble.get(position).getAsInteger("ID"));
                                        bundle.putBoolean ("EDIT", true);
                                        mListener.getMainActivity().startFragmentByTag(25, bundle, 10);
                                    } break;

                                    case 1: {
                                        // Deletion runs with a callback that reloads the list and
                                        // forces the scribble widget to redraw.
                                        scribbles.deleteScribble(alScribble.get(position).getAsInteger("ID"), new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshData();
                                                Widget_Scribble.updateForced(getActivity());
                                            }
                                        });
                                    } break;

                                    case 2:
                                        ShareHelper.shareVia(getActivity(), alScribble.get(position).getAsString("MEMO"));
                                        break;

                                    case 3: {
                                        ShareHelper.shareSyncScribble(getActivity(), alScribble.get(position).getAsInteger("ID"));
                                    } break;

                                    case 4:
                                        // The same memo share as case 2, with an extra argument of
                                        // 1.
                                        ShareHelper.shareVia(getActivity(), alScribble.get(position).getAsString("MEMO"), 1);
                                        break;

                                    case 5:
                                        ShareHelper.copy(context, alScribble.get(position).getAsString("MEMO"), "JOHNNYSAPP_SCRIBBLE");
                                        break;

                                    case 6:
                                        if (hasNumbers) {
                                            ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(alScribble.get(position).getAsString("MEMO"), 10);
                                            if (numbers.size() > 0) {
                                                // A single number is offered directly for a call or
                                                // SMS. Several numbers open a chooser list first.
                                                if (numbers.size() == 1) {
                                                    CommunicationUtils.promptCallSMS(context, 0,
                                                            numbers.get(0).getAsString("name"),
                                                            numbers.get(0).getAsString("number"),
                                                            false,
                                                            false,
                                                            numbers,
                                                            false,
                                                            null);
                                                } else {
                                                    CommunicationUtils.showMoreNumbers(context, numbers, false, false, null);
                                                }
                                            }
                                        } else {
                                            ShortcutHelper.createScribbleShortCut(context, alScribble.get(position).getAsInteger("ID"), alScribble.get(position).getAsString("TITLE"));
                                        }
                                        break;

                                    case 7:
                                        ShortcutHelper.createScribbleShortCut(context, alScribble.get(position).getAsInteger("ID"), alScribble.get(position).getAsString("TITLE"));
                                        break;

                                }
                            } }).show();
                        return true;
                    }

                    @Override public boolean    onItemDismiss   (RecyclerListAdapter adapter, int position) {return false; }
                    @Override public boolean    onItemMove      (RecyclerListAdapter adapter, int fromPosition, int toPosition)  {return false; }
                });
                // Replaces the adapter's default divider with a transparent 6dp drawable, which
                // spaces the rows apart.
                raScribble.mDividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.__divider_transparent_6dp));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void refreshDataEmpty(){
        getArgBundle().putString("searchString", "");
        refreshData();
    }


    /**
     * Refreshed from the arguments on each refreshData call, and read by the sort listener and row
     * taps so that a new screen keeps the current search.
     */
    private String searchString = "";
    private void refreshData() {
        try {
            mFilterObject = (Filters_Scribble) mListener.getFilter();
            searchString = getArgumentString("searchString", "");
            // The "1=1" base lets every filter append its own " AND ..." clause without
            // special-casing the first condition.
            String whereClause = " WHERE 1=1 ";

            // ACTIVE keeps only scribbles whose last change date or last view date is today, where
            // a null date falls back to the creation TIME. The flag is cleared in both the
            // arguments and the activity intent, so later refreshes or a recreation from the
            // intent show the normal list.
            if (getArgumentBoolean ("ACTIVE", false)){
                String currentDate = DateUtils.getDateStr();
                whereClause = " WHERE 1=1 " +
                        " AND (DATE(IFNULL(S.LAST_TIME,S.TIME))='" + currentDate + "'" +
                        " OR  DATE(IFNULL(S.LAST_VIEW,S.TIME))='" + currentDate + "'" +
                        " ) ";
                getArgBundle().putBoolean("ACTIVE", false); mListener.getMainActivity().getIntent().putExtra("ACTIVE", false); //RESET FLAG

            } else if(mFilterObject != null) whereClause = " WHERE 1=1 " + mFilterObject.getFilter();
            // Both views are hidden and the list emptied before the query, so stale rows or a
            // stale no-result message are not shown while loading.
            alScribble.clear();
            tvNoResult.setVisibility(View.GONE);
            rvScribble.setVisibility(View.GONE);
            // The callback copies the records into alScribble, redraws, and shows either the list
            // or the no-result text. It then passes the total record count and the shown count to
            // the usage alert.
            scribbles.filter(searchString, whereClause).openSearchWithSuggestions(Activity_Base.publicSearchMode, () -> {
                alScribble.addAll(scribbles.recordList());
                raScribble.notifyDataSetChanged();
                tvNoResult.setVisibility(alScribble.size() > 0 ? View.GONE : View.VISIBLE);
                rvScribble.setVisibility(alScribble.size() > 0 ? View.VISIBLE : View.GONE);

                UsageNotifications.getInstance(context, Db).showUsageAlert(1, 1, mRootView, rvScribble, scribbles.getRecordCount(), alScribble.size());
            });
            // Runs after every reload, independent of the query callback.
            NetworkChangeReceiver.process (context);
        } catch (Exception e) { e.printStackTrace();}

    }





    /**
     * With CUSTOM_CMD, the scribble's ID and title are handed back to Activity_Share with code
     * 1000. Otherwise the memo text is shared through ShareHelper.
     */
    private void shareOrCmd(int position) {
        try {
            if (getArgumentBoolean("CUSTOM_CMD", false)) {

                Activity_Share.finishCmdSelection(getActivity(), 1000,
                        alScribble.get(position).getAsInteger("ID").intValue(),
                        alScribble.get(position).getAsString("TITLE"));
            } else {
                ShareHelper.shareVia(getActivity(), alScribble.get(position).getAsString("MEMO"));
            }
        } catch (Exception e) { e.printStackTrace(); }

    }
}
