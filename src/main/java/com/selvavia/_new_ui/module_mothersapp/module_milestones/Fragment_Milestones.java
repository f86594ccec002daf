/*
 * Shows one milestone, picked by the "ID" fragment argument, as a header (name, start date,
 * description) above a scrolling timeline of its items. onCreateView binds the views and builds
 * the data managers in initView, then refresh and refreshData load the milestone and rebuild the
 * timeline. Each timeline row is filled by the binder from alTimeLine together with lookups on the
 * shared managers for template points, reminders and log entries. Tapping a row or a toolbar
 * action opens another screen. Returning from a screen started for a result reloads everything,
 * and a milestone that cannot be opened closes the host activity.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Milestones_List;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_MemberEdit;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneItems;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneManager;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneReminders;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.Milestones;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestoneItemContents;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestoneItemTypes;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestonePoints;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog_Entry;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

@SuppressWarnings("ConstantConditions")
public class Fragment_Milestones extends FragmentEx
{
    /*Variable Declarations
    -------------------------------------------*/
    private int ID = 0;

    /**
     * Holds the open milestone record, its item list and its template points; the binder reads all
     * three, so refreshData must have opened the milestone before any row is bound.
     */
    private MilestoneManager mMilestoneManager;
    private MilestoneReminders mMilestoneReminders;
    private MyLogs myLogs;

    private TextView tvTitle;
    private TextView tvDOB;
    private TextView tvDescription;
    private FastScrollRecyclerView rvTimeLine;

    /**
     * The adapter and its backing list are created together on the first timeline refresh and
     * reused after that; the binder indexes alTimeLine by the adapter position.
     */
    private RecyclerListAdapter<MilestoneItems.Record> raTimeLine;
    private ArrayList<MilestoneItems.Record> alTimeLine;

    /**
     * Turns each timeline item into a row view and handles taps; moves, dismissals and long clicks
     * are declined by returning false.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder()
    {
        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int oldPosition, int newPosition)
        {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position)
        {
            return false;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position)
        {
            // Any exception while binding is only logged, so a recycled row can keep fields from
            // the item it showed before.
            try
            {
                View itemView = holder.mItemView;
                TextView tvItemID = itemView.findViewById(R.id.tvItemID);
                TextView tvName = itemView.findViewById(R.id.tvName);
                TextView tvType = itemView.findViewById(R.id.tvType);
                TextView tvTime = itemView.findViewById(R.id.tvTime);
                ImageView imgEdit = itemView.findViewById(R.id.imgEdit);
                ImageView imgReminder = itemView.findViewById(R.id.imgReminder);
                ImageView imgStatusIcon = itemView.findViewById(R.id.imgStatusIcon);
                TextView tvDescription = itemView.findViewById(R.id.tvDescription);
                TextView tvStatus = itemView.findViewById(R.id.tvStatus);
                HorizontalScrollView hvSubProjects = itemView.findViewById(R.id.hvSubProjects);
                LinearLayout llSubProjects = itemView.findViewById(R.id.llSubProjects);
                LinearLayout llItems = itemView.findViewById(R.id.llItems);

                // openItems refills the shared templateMilestonePoints.recordsList for this
                // milestone's MID and the item's IID; the row is expanded only if the call
                // succeeds and the list is non-empty. Every bind overwrites that list, so the loop
                // below must read it within this same call.
                boolean openMilestoneItemPoints = mMilestoneManager.templateMilestonePoints
                        .openItems(mMilestoneManager.milestones.record.MID, alTimeLine.get(position).IID) &&
                        mMilestoneManager.templateMilestonePoints.recordsList.size() > 0;

                // Shows a single local date when start and end match, otherwise "start - end"; for
                // example, equal dates S and S give just local(S).
                String dateString = alTimeLine.get(position).START_DATE.equals(alTimeLine.get(position).END_DATE) ?
                        DateUtils.getLocalDate(alTimeLine.get(position).START_DATE) :
                        DateUtils.getLocalDate(alTimeLine.get(position).START_DATE) + " - "
                                + DateUtils.getLocalDate(alTimeLine.get(position).END_DATE);

                String status = alTimeLine.get(position).ITEM_STATUS;
                imgStatusIcon.setImageResource(getStatusIcon(status));

                // For a completed item the completion date replaces the date or range worked out
                // above.
                if (status.equals("Completed"))
                    dateString = DateUtils.getLocalDate(alTimeLine.get(position).COMPLETED_DATE);

                tvItemID.setText(String.valueOf(alTimeLine.get(position).ID));

                tvName.setText(alTimeLine.get(position).ITEM_NAME);
                tvTime.setText(dateString);

                // "Active" has no label of its own and falls to the empty default, while
                // getStatusIcon still gives it a separate icon.
                switch (status)
                {
                    case "Completed":
                        tvStatus.setText("Done");
                        break;
                    case "Failed":
                        tvStatus.setText("Not done");
                        break;
                    case "Idle":
                        tvStatus.setText("Not yet");
                        break;
                    case "NoData":
                        tvStatus.setText("Not sure");
                        break;
                    default:
                        tvStatus.setText("");
                }

                // A null description becomes empty so that it can be appended to and compared
                // below.
                String description = alTimeLine.get(position).DESCRIPTION;
                description = description == null ? "" : description;
                // If a log entry of type "MLIT" exists for this item ID, its text is added in
                // italics, after a line break only when there is already a description. With no
                // description and a log text T the result is just T in italics.
                if (myLogs.openTransaction(alTimeLine.get(position).ID, "MLIT"))
                {
                    description += (description.equals("") ? "" : "<br>")
                            + "<" + "em" + ">" + myLogs.record.TRN_DESC + "<" + "/em" + ">";
                }

                // The text is parsed as HTML, so markup in the stored description is rendered too.
                tvDescription.setText(Html.fromHtml(description));
                tvDescription.setVisibility((description.equals("")) ? View.GONE : View.VISIBLE);

                // The icon is hidden first because row views are recycled; it is shown again only
                // when reminders exist for this item's MID and ID.
                imgReminder.setVisibility(View.GONE);
                if (mMilestoneReminders
                        .openAll(alTimeLine.get(position).MID, alTimeLine.get(position).ID) &&
                        mMilestoneReminders.recordsList.size() > 0)
                    imgReminder.setVisibility(View.VISIBLE);

                // Looks up the readable name of the item type through the database.
                String itemtypedesc = TemplateMilestoneItemTypes.
                        getTypeDesc(alTimeLine.get(position).ITEM_TYPE, context, Db);

                tvType.setText(itemtypedesc);
                tvType.setVisibility(View.VISIBLE);

                // The sub-project strip is always hidden and emptied, so a recycled row never
                // shows old children.
                hvSubProjects.setVisibility(View.GONE);
                llSubProjects.removeAllViews();

                // With template points, the description is shown in a normal typeface and each
                // point is added as a row with an arrow icon. Without them the description is bold
                // and the point list is hidden. The list is emptied first so that rebinding a
                // recycled row does not stack rows.
                if (openMilestoneItemPoints)
                {
                    tvDescription.setTypeface(null, Typeface.NORMAL);

                    llItems.setVisibility(View.VISIBLE);
                    llItems.removeAllViews();

                    for (int i = 0; i < mMilestoneManager.templateMilestonePoints.recordsList.size(); i++)
                    {
                        TemplateMilestonePoints.Record itemFieldRecord =
                                mMilestoneManager.templateMilestonePoints.recordsList.get(i);

                        TableRow llItem = (TableRow) LayoutInflater.from(context)
                                .inflate(R.layout.activity_maternity_timeline_item_items, null);

                        ImageView imgItemStatusIcon = llItem.findViewById(R.id.imgItemStatusIcon);
                        TextView tvItemName = llItem.findViewById(R.id.tvItemName);
                        TextView tvItemDesc = llItem.findViewById(R.id.tvItemDesc);
                        TextView tvItemStatus = llItem.findViewById(R.id.tvItemStatus);

                        imgItemStatusIcon.setImageResource(R.drawable.btn_icon_arrow_right);

                        tvItemName.setText(itemFieldRecord.ITEM_NAME);
                        tvItemDesc.setVisibility(View.GONE);
                        tvItemStatus.setVisibility(View.GONE);

                        llItems.addView(llItem);
                    }
                }
                else
                {
                    tvDescription.setTypeface(null, Typeface.BOLD);
                    llItems.setVisibility(View.GONE);
                }

                // The edit icon is set, then its listener is cleared and it is hidden, so the row
                // offers no edit action.
                imgEdit.setImageResource(android.R.drawable.ic_menu_edit);
                imgEdit.setOnClickListener(null);
                imgEdit.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                Log.e("onBindView", e.toString());
            }
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position)
        {
            return false;
        }

        // Opens the item detail screen with the item ID, the milestone MID and the "MLIT" type
        // that the log lookup above also uses; request code 100 leads to a reload in
        // onActivityResult.
        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position)
        {
            Intent intent = new Intent(context, Activity_MilestoneView.class);
            intent.putExtra("ID", alTimeLine.get(position).ID);
            intent.putExtra("MID", mMilestoneManager.milestones.record.MID);
            intent.putExtra("PTYPE", "MLIT");
            startActivityForResult(intent, 100);
        }
    };


    /*Fragment Overrides
    --------------------------------------------------------*/
    public static Fragment_Milestones newInstance()
    {
        return newInstance(null);
    }

    /**
     * Adds FRAGMENT_ID 570 and the title resource to the given bundle in place, or to a new one
     * when null. Callers must put "ID" into args, because initView falls back to 0.
     */
    public static Fragment_Milestones newInstance(Bundle args)
    {
        Fragment_Milestones fragment = new Fragment_Milestones();
        if (args == null) args = new Bundle();
        args.putInt("FRAGMENT_ID", 570);
        args.putInt("FRAGMENT_TITLE", R.string.label_milestones);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // initView must run before refresh, since refreshData uses the views and managers it
        // creates.
        mRootView = inflater.inflate(R.layout.fragment_milestones, container, false);
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh()
    {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle args)
    {
        super.refresh(args);
        refreshData();
    }

    /**
     * Reloads for every request and result code, including a cancelled return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        refreshData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Edit opens the member editor for the milestone's MEMBER_ID; home and cancel finish the host
     * activity; schedules opens the milestone list. Every case still reaches the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_edit:
            {
                Intent intent = new Intent(context, Activity_MemberEdit.class);
                intent.putExtra("VIEW", false);
                intent.putExtra("ID", mMilestoneManager.milestones.record.MEMBER_ID);
                startActivityForResult(intent, 1);
                break;
            }
            case android.R.id.home:
            case R.id.action_cancel:
                mListener.getMainActivity().finish();
                break;
            case R.id.action_schedules:
            {
                Intent intent = new Intent(context, Activity_Milestones_List.class);
                startActivity(intent);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /*Local Methods
    ------------------------------------------------------*/
    private void initView()
    {
        // Failures are only printed, so a manager can stay null; the catch in refreshData then
        // absorbs the resulting exception.
        try
        {
            tvTitle = mRootView.findViewById(R.id.tvTitle);
            tvDOB = mRootView.findViewById(R.id.tvDOB);
            tvDescription = mRootView.findViewById(R.id.tvDescription);
            rvTimeLine = mRootView.findViewById(R.id.rvTimeLine);

            ID = getArgumentInt("ID", 0);

            mMilestoneManager = new MilestoneManager(context, Db);
            mMilestoneReminders = new MilestoneReminders(context, Db);
            myLogs = new MyLogs(context, Db);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the search text in the argument bundle, then reloads.
     */
    private void refreshDataEmpty()
    {
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    /**
     * Loads the milestone by ID, fills the header and rebuilds the timeline; if open fails, the
     * host activity is finished.
     */
    private void refreshData()
    {
        try
        {
            if (mMilestoneManager.open(ID))
            {
                tvTitle.setText(mMilestoneManager.milestones.record.MILESTONE_NAME);
                tvDOB.setText(DateUtils.getLocalDate(mMilestoneManager.milestones.record.START_DATE));

                tvDescription.setText(mMilestoneManager.milestones.record.DESCRIPTION);
                // The "".equals form does not throw on null, so both an empty and a missing
                // description hide the view.
                tvDescription.setVisibility(("".equals(mMilestoneManager.milestones.record.DESCRIPTION) ||
                        mMilestoneManager.milestones.record.DESCRIPTION == null) ? View.GONE : View.VISIBLE);

                refreshTimeLine();

                // When openAll returns false, the item contents are downloaded with an empty
                // callback, so the screen is not redrawn once the download finishes.
                TemplateMilestoneItemContents templateMilestoneItemContents = new TemplateMilestoneItemContents(context,Db);
                if (!templateMilestoneItemContents.openAll())
                    templateMilestoneItemContents.downloadContentsData(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                        }
                    });
            }
            else
                mListener.getMainActivity().finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a status string to its icon; any status not listed, for example "NoData", gets the
     * no-data icon.
     */
    private int getStatusIcon(String status)
    {
        switch (status)
        {
            case "Completed":
                return R.drawable.ic_status_complete;
            case "Active":
                return R.drawable.ic_status_incomplete;
            case "Idle":
                return R.drawable.ic_status_coming;
            case "Failed":
                return R.drawable.ic_status_failed;
        }
        return R.drawable.ic_status_nodata;
    }

    /**
     * Rebuilds the timeline from the manager's item records through the adapter's merge into
     * alTimeLine.
     */
    private void refreshTimeLine()
    {
        try
        {
            if (raTimeLine == null)
            {
                alTimeLine = new ArrayList<>();
                raTimeLine = new RecyclerListAdapter<>(getActivity(), rvTimeLine, R.layout.mm_activity_maternity_timeline_item,
                        alTimeLine, null, mBinder);
            }

            // Clearing happens before the load, so a failed openItems leaves an empty timeline
            // rather than the previous items.
            alTimeLine.clear();

            if (mMilestoneManager.openItems(ID))
                raTimeLine.mergeLists(mMilestoneManager.milestoneItems.recordsList, alTimeLine);

            // Tells the adapter to rebind every row after the list has been replaced in place.
            raTimeLine.notifyDataSetChanged();
        }
        catch(Exception e)
        {
            Log.e("refreshTimeLine", e.toString());
        }
    }

    /**
     * New-transaction opens an empty log entry (ID and PID 0) tied to this milestone, with MID
     * passed as text and type "MLMN". View-transaction goes on to navigateToTransaction.
     * Exceptions here are dropped silently.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            switch (view.getId())
            {
                case R.id.btnNewTransaction:
                {
                    Intent intent = new Intent(context, Activity_MyLog_Entry.class);
                    intent.putExtra("ID", 0);
                    intent.putExtra("PID", 0);
                    intent.putExtra("MID", "" + ID);
                    intent.putExtra("PTYPE", "MLMN");
                    startActivityForResult(intent, 100);
                    break;
                }
                case R.id.btnViewTransaction:
                    navigateToTransaction(mMilestoneManager.milestones.record);
                    break;
            }
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    /**
     * The record is not used; the host activity is asked to start the fragment with tag 47 and no
     * arguments.
     */
    private void navigateToTransaction(Milestones.Record record)
    {
        mListener.getMainActivity().startFragmentByTag(47, null, 0);
    }
}
