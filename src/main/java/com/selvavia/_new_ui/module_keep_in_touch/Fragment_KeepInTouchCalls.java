/*
 * Shows the contacts that are due for a call, listing Table_ContactProfile rows picked by a cutoff
 * date built from the filter's KEEP_IN_TOUCH_DAYS value (default 10). onCreateView wires the
 * views, loads the list at once, then syncs the call log and reloads when that sync calls back.
 * Each row shows name, number, memo, call frequency and last call, with buttons to call, SMS,
 * WhatsApp, reset or edit the memo. Toolbar buttons and a popup menu open other screens, and
 * results from screens started for result trigger a reload. refreshData clears and refills
 * alItemList in place, so the adapter keeps working on that same list object.
 */
package main.java.com.selvavia._new_ui.module_keep_in_touch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_ContactProfile;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_festivals.Activity_CalendarConfig;
import main.java.com.selvavia._new_ui.module_festivals.Activity_FestivalsGreetings;
import main.java.com.selvavia._new_ui.module_festivals.Activity_Templates;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

public class Fragment_KeepInTouchCalls extends FragmentEx {

    /**
     * Passes null, so the overload below builds a fresh argument bundle.
     */
    public static Fragment_KeepInTouchCalls newInstance() {
        return newInstance(null);
    }

    /**
     * A null bundle is replaced with a new one. FRAGMENT_ID and FRAGMENT_TITLE are written into
     * the caller's bundle and overwrite any values already stored under those keys.
     */
    public static Fragment_KeepInTouchCalls newInstance(Bundle fargs) {
        Fragment_KeepInTouchCalls f = new Fragment_KeepInTouchCalls();
        if (fargs == null) fargs = new Bundle();
        fargs.putInt("FRAGMENT_ID", 142);
        fargs.putInt("FRAGMENT_TITLE", R.string.keep_in_touch);
        f.setArguments(fargs);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_keep_in_touch_list, container, false);

        // initView must run before refresh, because refreshData uses alItemList, tvNoResult and
        // raItemList, which initView creates.
        initView();
        refresh();
        // The list is loaded twice: first from local data, then again after the call log sync
        // calls back. Exceptions from the second load are printed and not passed on.
        Activity_OpenContactProfile.syncCallLog(context, null, () -> {
            try {
                refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        return mRootView;
    }


    /**
     * Lets the base class run its refresh first, then reloads the list.
     */
    @Override public void refresh() {
        super.refresh();
        refreshData(); }

    /**
     * The bundle goes only to the base class. The list reload does not read it.
     */
    @Override public void refresh(Bundle bundle) {
        super.refresh(bundle);
        refreshData();
    }

    @Override public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Only result codes 16 and Activity.RESULT_OK reload the list. The request code is
        // ignored, so any screen started for result here can trigger the reload.
        if (resultCode == 16 || resultCode == Activity.RESULT_OK) {
            refreshData();
        }
    }


    /* initializers and overrides */

    private void initView() {
        // The whole setup runs in one try. Any exception stops the rest of the wiring and is only
        // printed.
        try {
            tvNoResult = mRootView.findViewById(R.id.tvNoResult);
            rvItemList = mRootView.findViewById(R.id.rvItemList);

            btnLogEvent = mRootView.findViewById(R.id.btnLogEvent);
            btnSendWishes = mRootView.findViewById(R.id.btnSendWishes);
            btnReminder = mRootView.findViewById(R.id.btnReminder);
            btnContactProfile = mRootView.findViewById(R.id.btnContactProfile);
            btnContactGroups = mRootView.findViewById(R.id.btnContactGroups);
            btnMoreIcon = mRootView.findViewById(R.id.btnMoreIcon);

            // The fragment itself is the listener, so these clicks go to onClick(View) below.
            btnLogEvent.setOnClickListener(this);
            btnSendWishes.setOnClickListener(this);
            btnReminder.setOnClickListener(this);
            btnContactProfile.setOnClickListener(this);
            btnContactGroups.setOnClickListener(this);
            btnMoreIcon.setOnClickListener(this);

            // The list is created only here. refreshData changes its contents but never replaces
            // it, and the adapter holds this same reference.
            alItemList = new ArrayList<Table_ContactProfile>();

            /* set the adapter */
            raItemList = new RecyclerListAdapter<Table_ContactProfile>(context, rvItemList,
                    R.layout.__lv_keep_in_touch_list, alItemList, null, new RecyclerListAdapter.Binder() {

                // Runs for each visible row and reads that row's fields by key from alItemList at
                // the bound position.
                public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder viewHolder, final int position) {
                    try {
                        ImageView imgIcon = viewHolder.mItemView.findViewById(R.id.imgIcon);

                        TextView tvName = viewHolder.mItemView.findViewById(R.id.tvName);
                        TextView tvNumber = viewHolder.mItemView.findViewById(R.id.tvNumber);
                        TextView tvContactMemo = viewHolder.mItemView.findViewById(R.id.tvContactMemo);

                        ImageButton btnCall = viewHolder.mItemView.findViewById(R.id.btnCall);
                        ImageButton btnSMS = viewHolder.mItemView.findViewById(R.id.btnSMS);
                        ImageButton btnWA = viewHolder.mItemView.findViewById(R.id.btnWA);
                        ImageButton btnReset = viewHolder.mItemView.findViewById(R.id.btnReset);
                        ImageButton btnContactMemoEdit = viewHolder.mItemView.findViewById(R.id.btnContactMemoEdit);
                        Button btnContactMemo = viewHolder.mItemView.findViewById(R.id.btnContactMemo);

                        TextView tvDetails = viewHolder.mItemView.findViewById(R.id.tvDetails);
                        TextView tvDetailsMoreTime = viewHolder.mItemView.findViewById(R.id.tvDetailsMoreTime);

                        tvName.setText(alItemList.get(position).getField("contact_name"));
                        tvNumber.setText(alItemList.get(position).getField("contact_number"));

                        tvContactMemo.setText(alItemList.get(position).getField("description"));
                        // Exactly one memo button shows: the plain button when the memo is empty,
                        // the edit button when it has text.
                        btnContactMemo.setVisibility(tvContactMemo.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
                        btnContactMemoEdit.setVisibility(tvContactMemo.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

                        // A frequency of 1 or less, including 0 or a missing value read as such,
                        // shows "Daily". A frequency of 7 shows "Every 7 days".
                        int freq = alItemList.get(position).getFieldInt("call_frequency");
                        String details = "";
                        if(freq >1) details += "Every "+freq+" days";
                        else details += "Daily" ;
                        String dTime = alItemList.get(position).getField("call_last_time");
                        // An empty or null last-call time adds a suffix and hides the second line.
                        // For example, frequency 3 with no history gives "Every 3 days, no call
                        // history".
                        if(TextUtils.isEmpty(dTime)){
                            details +=", no call history";
                            tvDetailsMoreTime.setVisibility(View.GONE);
                        }
                        else {
                            // The relative time and the local date-time are joined with ". " and
                            // put into the last_call_at_x string.
                            Date dt = DateUtils.getDateTime(dTime);
                            String dTimeLast = DateUtils.timeAgoFormat(dt, true);
                            dTimeLast += ". "+DateUtils.getLocalDateTime(dt);
                            tvDetailsMoreTime.setText(Lang.getString(context,
                                    R.string.last_call_at_x, dTimeLast));
                            tvDetailsMoreTime.setVisibility(View.VISIBLE);
                        }
                        tvDetails.setText(details);

                        // These lambdas capture the bind-time position and read alItemList again
                        // when clicked, so they act on whatever row is at that index then.
                        btnCall.setOnClickListener(v -> CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_CALL,
                                alItemList.get(position).getField("contact_number"), "", alItemList.get(position).getField("contact_name"), "", "", "", "",null));

                        btnSMS.setOnClickListener(v -> CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_SMS,
                                alItemList.get(position).getField("contact_number"), "", alItemList.get(position).getField("contact_name"), "", "", "", "",null));

                        // The WhatsApp button is hidden when StaticFxs.hasWhatsApp is false. Its
                        // listener is still attached.
                        btnWA.setVisibility(StaticFxs.hasWhatsApp(context) ? View.VISIBLE : View.GONE);
                        btnWA.setOnClickListener(v -> CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_WA,
                                alItemList.get(position).getField("contact_number"), "", alItemList.get(position).getField("contact_name"), "", "", "", "",null));

                        // Resets the profile by its id, then reloads the whole list when the reset
                        // calls back.
                        btnReset.setOnClickListener(v -> Table_ContactProfile.reset(Db, context,
                                alItemList.get(position).getFieldInt("id"), () -> refreshData()));

                        // One listener serves both memo buttons. The dialog opens with the current
                        // description. On a result, the captured row is updated and the stored
                        // record is loaded by id and saved. Then every list entry with that id is
                        // updated and redrawn at its own index.
                        View.OnClickListener clickListener = v -> {
                            final Table_ContactProfile row = alItemList.get(position);
                            final int rowId = row.getFieldInt("id");
                            DialogInput.showStringMulti(context, row.getField("description"), Lang.getString(context,
                                R.string.label_description), strResult -> {
                            row.setField("description", strResult);
                            Table_ContactProfile cpData = Table_ContactProfile.get(Db, rowId);
                            cpData.setField("description", strResult);
                            cpData.save(Db);
                            for (int i = 0; i < alItemList.size(); i++) {
                                if (alItemList.get(i).getFieldInt("id") == rowId) {
                                    alItemList.get(i).setField("description", strResult);
                                    raItemList.notifyItemChanged(i);
                                }
                            }
                            });
                        };
                        btnContactMemo.setOnClickListener(clickListener);
                        btnContactMemoEdit.setOnClickListener(clickListener);

                        // The letter tile is built from the name and number text already set on
                        // this row.
                        ImageUtils.setLetterTile(context, imgIcon, tvName.getText().toString(), tvNumber.getText().toString());

                    } catch (Exception ex) {
                        // A binding error is only logged, and the row stays partly bound.
                        Log.d("initToDo.onItemView", ex.toString());
                    }
                }

                // Tapping a row opens the profile editor with the row's id. Request code 12 leads
                // to a reload only when the result code is OK or 16.
                public void onClick(RecyclerListAdapter<?> adapter, final View view, final int position) {
                    try {
                        Intent profileIntent = new Intent(context, Activity_ContactProfileEdit.class);
                        profileIntent.putExtra("ID", alItemList.get(position).getFieldInt("id"));
                        startActivityForResult(profileIntent, 12);
                    } catch (Exception ex) {ex.printStackTrace();}
                }

                // Returning false leaves long click, drag-move and swipe-dismiss unhandled.
                @Override public boolean onLongClick(RecyclerListAdapter<?> adapter, final View view, final int position) {return false; }
                @Override public boolean onItemMove(RecyclerListAdapter<?> adapter, int fromPosition, int toPosition) { return false; }
                @Override public boolean onItemDismiss(RecyclerListAdapter<?> adapter, final int position) { return false; }
            });

            // Sets a transparent 2dp spacer between rows instead of a visible line.
            raItemList.mDividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.__divider_transparent_2dp));

        } catch (Exception ex) { ex.printStackTrace(); }
    }


    /**
     * Blanks searchString in the argument bundle, then reloads.
     */
    private void refreshDataEmpty() {
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    /* init and refresh data stuff */
    private void refreshData() {
        try {
            // The filter's KEEP_IN_TOUCH_DAYS value, 10 when absent, goes to DateUtils.getDateTime
            // with "D". Its string form is the cutoff that getByUsage uses to select rows.
            Date dt = DateUtils.getDateTime(mListener.getFilter().mFilterData.getInt("KEEP_IN_TOUCH_DAYS", 10), "D");
            // Clears and refills the adapter's own list instead of assigning a new one, so
            // notifyDataSetChanged sees the new rows.
            alItemList.clear();
            ArrayList<Table_ContactProfile> alTemp = Table_ContactProfile.getByUsage(Db, DateUtils.getDateStr(dt));
            // A null query result counts as an empty list.
            if (alTemp != null) alItemList.addAll(alTemp);
            // Exactly one of the empty-state label and the list is visible.
            tvNoResult.setVisibility(alItemList.size() > 0 ? View.GONE : View.VISIBLE);
            rvItemList.setVisibility(alItemList.size() == 0 ? View.GONE : View.VISIBLE);
            raItemList.notifyDataSetChanged();

            // The usage alert gets both the total profile count and the number of rows shown.
            UsageNotifications.getInstance(context, Db).showUsageAlert(UsageNotifications.SRC_KEEP_IN_TOUCH, UsageNotifications.SRC_KEEP_IN_TOUCH_SECTION_EMPTY, mRootView, rvItemList, Table_ContactProfile.getCount(Db), alItemList.size());

        } catch (Exception ex) { ex.printStackTrace(); }
    }



    /**
     * The first three buttons open the contact picker with pickLog false and TYPE 2, and differ
     * only by OPTION: log event 3, reminder 4, wishes 5. They are started without a result, so
     * returning from them does not reload the list.
     */
    @Override public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnLogEvent: {
                Intent iLogCall = new Intent(context, Activity_CallLogSMSContactPick.class);
                iLogCall.putExtra("pickLog", false);
                iLogCall.putExtra("TYPE", 2);
                iLogCall.putExtra("OPTION", 3);
                startActivity(iLogCall);
            }
            break;

            case R.id.btnSendWishes: {
                Intent iLogCall = new Intent(context, Activity_CallLogSMSContactPick.class);
                iLogCall.putExtra("pickLog", false);
                iLogCall.putExtra("TYPE", 2);
                iLogCall.putExtra("OPTION", 5);
                startActivity(iLogCall);
            } break;

            case R.id.btnReminder: {
                Intent iLogCall = new Intent(context, Activity_CallLogSMSContactPick.class);
                iLogCall.putExtra("pickLog", false);
                iLogCall.putExtra("TYPE", 2);
                iLogCall.putExtra("OPTION", 4);
                startActivity(iLogCall);
            } break;

            case R.id.btnContactProfile:
                // Both profile screens use request code 11, so an OK or 16 result reloads the
                // list.
                startActivityForResult(new Intent(context, Activity_OpenContactProfile.class), 11);
                break;

            case R.id.btnContactGroups:
                /* show list view of contact groups */
                startActivityForResult(new Intent(context, Activity_ContactGroups.class), 11);
                break;

            case R.id.btnMoreIcon:
                showPopup(v);
                break;

            // Any other view id is handled by the base class.
            default: super.onClick(v); break;
        }
    }



    /**
     * The menu is anchored to the tapped view, which is the more button.
     */
    private void showPopup(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.__keepintouch, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {

                // The call and SMS items reuse the picker with TYPE 2 and OPTION 1 or 2.
                case R.id.action_call: {
                    Intent iLogCall = new Intent(context, Activity_CallLogSMSContactPick.class);
                    iLogCall.putExtra("pickLog", false);
                    iLogCall.putExtra("TYPE", 2);
                    iLogCall.putExtra("OPTION", 1);
                    startActivity(iLogCall);
                }
                return true;

                case R.id.action_sms: {
                    Intent iLogCall = new Intent(context, Activity_CallLogSMSContactPick.class);
                    iLogCall.putExtra("pickLog", false);
                    iLogCall.putExtra("TYPE", 2);
                    iLogCall.putExtra("OPTION", 2);
                    startActivity(iLogCall);
                }
                return true;

                // Templates use request code 280 and both festival screens use 250. Any of them
                // reloads the list on an OK or 16 result.
                case R.id.action_templates:
                    /* show templates */
                    startActivityForResult(new Intent(context, Activity_Templates.class), 280);
                    return true;

                case R.id.action_fest_greets:
                    startActivityForResult(new Intent(context, Activity_FestivalsGreetings.class), 250);
                    return true;

                case R.id.action_fest_places:
                    startActivityForResult(new Intent(context, Activity_CalendarConfig.class), 250);
                    return true;

                default:


            }
            // Every item, including unknown ids that fall through the empty default, is reported
            // as handled.
            return true;
        });
        popup.show();
    }

    /**
     * Assigned in initView, and each one sends its clicks to onClick.
     */
    Button btnLogEvent, btnSendWishes, btnReminder, btnContactProfile, btnContactGroups, btnMoreIcon;

    public TextView tvNoResult;
    public FastScrollRecyclerView rvItemList;
    public RecyclerListAdapter<Table_ContactProfile> raItemList;
    /**
     * The backing list the adapter binds from. refreshData is its only bulk writer, and the memo
     * dialog edits single entries.
     */
    public ArrayList<Table_ContactProfile> alItemList;


}
