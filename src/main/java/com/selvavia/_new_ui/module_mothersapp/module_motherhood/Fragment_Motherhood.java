/*
 * Shows one list that merges motherhood projects and milestone records, each wrapped in a
 * MotherhoodItems tagged "P" or "M". onCreateView inflates the layout, initView wires the adapter
 * and click handlers, and refresh then loads the data. refreshData refills the shared alItems list
 * in place, and row binding, row clicks and delete buttons all look items up in it by position.
 * Tapping a row opens the fragment chosen by the item's tag with the record ID. Deleting, or
 * coming back from an add screen, reloads the whole list.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Projects_List;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_MemberEdit;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneManager;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.Milestones;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.Motherhood;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.Projects;

public class Fragment_Motherhood extends FragmentEx {

    /**
     * View modes are read from the _VIEW_MODE argument; the mode only controls whether rows show a
     * delete button, which appears in edit mode only.
     */
    public static final int _VIEW_MODE_PICK=0;
    public static final int _VIEW_MODE_VIEW=1;
    public static final int _VIEW_MODE_EDIT=2;
    public static final String _VIEW_MODE="VIEW_MODE";

    private Motherhood motherhood;
    private Milestones milestones;

    private int VIEW_MODE = _VIEW_MODE_EDIT;

    private ListView lvItems;
    private TextView tvNoRecords;

    private ArrayList<MotherhoodItems> alItems;
    private CustomAdapter<MotherhoodItems> caItems;

    public static Fragment_Motherhood newInstance() {
        return newInstance(null);
    }

    /**
     * The FRAGMENT_ID and FRAGMENT_TITLE keys are written into the caller's own bundle, so a
     * bundle passed in is changed; a null bundle is replaced by a new one.
     */
    public static Fragment_Motherhood newInstance(Bundle bd) {
        Fragment_Motherhood f = new Fragment_Motherhood();

        if (bd == null)
            bd = new Bundle();

        bd.putInt("FRAGMENT_ID", 520);
        bd.putInt("FRAGMENT_TITLE", R.string.label_motherhood);

        f.setArguments(bd);
        return f;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before refresh, because refreshData uses alItems, motherhood,
        // milestones and caItems, which only initView creates.
        mRootView = inflater.inflate(R.layout.fragment_motherhood, container, false);
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle extras) {
        super.refresh(extras);
        refreshData();
    }

    /**
     * Ignores the request and result codes, so the list reloads after any return, including a
     * cancelled add screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshData();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_schedules) {
            startActivity(new Intent(context, Activity_Projects_List.class));
        }else if (itemId == R.id.action_add) {
            addMaternity();
        }
        // Handles the two menu actions first and still hands every item to the superclass,
        // returning its answer.
        return super.onOptionsItemSelected(item);
    }

    private void initView()
    {
         try{
            tvNoRecords = mRootView.findViewById(R.id.tvNoRecords);
            lvItems = mRootView.findViewById(R.id.lvItems);

            alItems = new ArrayList<>();

            motherhood = new Motherhood(context, Db);
            milestones = new Milestones(context, Db);

            // A missing argument falls back to edit mode, the same default the field has.
            VIEW_MODE = getArgumentInt(_VIEW_MODE, _VIEW_MODE_EDIT);

            // The adapter keeps a reference to alItems, so refreshData must clear and refill that
            // same list rather than assign a new one.
            caItems = new CustomAdapter<>(context, R.layout.mm_fragment_motherhood_list_item, R.id.tvItemID, alItems,
                    new CustomAdapter.AdapterCallbacks() {
                        @Override
                        public void onItemView(final int position, View ItemView) {
                            try {
                                final TextView tvItem = ItemView.findViewById(R.id.tvItem);
                                final TextView tvItemID = ItemView.findViewById(R.id.tvItemID);
                                final TextView tvInfo = ItemView.findViewById(R.id.tvInfo);
                                final TextView tvDescription = ItemView.findViewById(R.id.tvDescription);

                                final ImageView imgDelete = ItemView.findViewById(R.id.imgDelete);
                                // Project rows show the baby-care project as a birthdate from
                                // START_DATE, and any other project as LMD and ED from START_DATE
                                // and END_DATE; milestone rows use the birthdate label with their
                                // START_DATE.
                                if (alItems.get(position).TYPE.equals("P")) {
                                    tvItem.setText(alItems.get(position).mProjectRecord.PROJECT_NAME);
                                    if(alItems.get(position).mProjectRecord.PID==Motherhood.PROJECT_BABYCARE.ID){
                                        tvInfo.setText(Html.fromHtml(Lang.getString(context, R.string.label_birthdate) + ": <big>" + DateUtils.getLocalDate(alItems.get(position).mProjectRecord.START_DATE) + "</big>, "));
                                    } else
                                        tvInfo.setText(Html.fromHtml("LMD:<big>" + DateUtils.getLocalDate(alItems.get(position).mProjectRecord.START_DATE) + "</big>, ED: <big>" + DateUtils.getLocalDate(alItems.get(position).mProjectRecord.END_DATE) + "</big>, "));

                                    tvDescription.setText(alItems.get(position).mProjectRecord.DESCRIPTION);

                                    tvItemID.setText(String.valueOf(alItems.get(position).mProjectRecord.ID));
                                }else{
                                    tvItem.setText(alItems.get(position).mMilestoneRecord.MILESTONE_NAME);
                                    tvInfo.setText(Html.fromHtml(Lang.getString(context, R.string.label_birthdate) + ": <big>" + DateUtils.getLocalDate(alItems.get(position).mMilestoneRecord.START_DATE) + "</big>, "));
                                    tvDescription.setText(alItems.get(position).mMilestoneRecord.DESCRIPTION);

                                    tvItemID.setText(String.valueOf(alItems.get(position).mMilestoneRecord.ID));
                                }

                                // Show the Delete button only in edit mode
                                imgDelete.setVisibility(View.GONE);
                                    switch (VIEW_MODE) {
                                        case _VIEW_MODE_PICK: break;
                                        case _VIEW_MODE_VIEW: break;
                                        case _VIEW_MODE_EDIT: imgDelete.setVisibility(View.VISIBLE); break;
                                    }

                                // The row position is stored as a string tag because one listener
                                // serves every row; onButtonsClickListener parses it back to find
                                // the item. It is set again on each bind, so recycled rows point
                                // to their current position.
                                imgDelete.setTag(position + "");
                                imgDelete.setOnClickListener(onButtonsClickListener);
                            } catch (Exception e) {
                                Log.e("onItemView", e.toString());
                            }
                        }
                    });
            lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Bundle b = new Bundle();
                    // The item's ID goes in the bundle, and its tag (560 for projects, 570 for
                    // milestones) picks the fragment to start.
                    b.putInt("ID", alItems.get(position).getID());
                    mListener.getMainActivity().startFragmentByTag(alItems.get(position).getTag(),
                            b,
                            0);
                }
            });

            lvItems.setAdapter(caItems);

        } catch (Exception e){ e.printStackTrace();}

    }

    /**
     * Clears the searchString entry in the argument bundle before reloading.
     */
    private void refreshDataEmpty() {
        final Bundle extras	= getArgBundle();
        extras.putString("searchString", "");
        refreshData();
    }

    private void refreshData()
    {
        try {

            // Projects are added before milestones. For example, 2 projects and 3 milestones give
            // "P" items at positions 0–1 and "M" items at 2–4. A failed open simply adds nothing
            // of that kind.
            alItems.clear();

            if (motherhood.openAll(true))
                for (Projects.Record record : motherhood.projects.recordsList)
                    alItems.add(new MotherhoodItems("P", record));
            if (milestones.openAll())
                for (Milestones.Record record : milestones.recordsList)
                    alItems.add(new MotherhoodItems("M", record));

            caItems.notifyDataSetChanged();

            // An empty list hides the ListView and shows the no-records text and the add-maternity
            // button; a non-empty list does the reverse.
            tvNoRecords.setVisibility(alItems.size() == 0 ? View.VISIBLE : View.GONE);
            lvItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);
            mRootView.findViewById(R.id.btnAddMaternity).setVisibility(alItems.size() > 0 ? View.GONE : View.VISIBLE);

        } catch (Exception e) { e.printStackTrace();}
    }

    private void confirmDelete(final int index, int import_source)
    {
        // Each delete path receives this callback, so the list reloads through it once the delete
        // has run.
        final Runnable callback = new Runnable() {
            @Override
            public void run() { refreshData(); }
        };

        // Tag 560 marks a project, which Motherhood deletes; any other tag is treated as a
        // milestone and goes to MilestoneManager.
        if (alItems.get(index).getTag() == 560) {
            motherhood.delete(alItems.get(index).getID(), true, callback);
        } else {
            new MilestoneManager(context, Db).delete(alItems.get(index).getID(), true, callback);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Handles the layout's add buttons; any exception from them is swallowed.
        try {
            switch (view.getId()) {
                case R.id.btnAddMaternity: addMaternity(); break;
                case R.id.btnAddKids: addKids(); break;
                default: break;


            }
        }catch (Exception e){}
    }

    private final View.OnClickListener onButtonsClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            final int itemPosition = Integer.parseInt(v.getTag().toString());
            switch (v.getId()) {
                case R.id.imgDelete: confirmDelete(itemPosition, 0); break;
            }


        }
    };

    /**
     * Both add screens use request code 1; onActivityResult reloads for either.
     */
    private void addMaternity() {
        startActivityForResult(new Intent(context, Activity_MotherhoodItem_Edit.class), 1);
    }

    private void addKids() {
        Intent intent = new Intent(context, Activity_MemberEdit.class);
        intent.putExtra("VIEW", false);
        startActivityForResult(intent, 1);

    }

    /**
     * Holds one record, with TYPE saying which field is set: "P" fills mProjectRecord and "M"
     * fills mMilestoneRecord, and the other stays null.
     */
    private class MotherhoodItems {
        String TYPE="";
        Projects.Record mProjectRecord;
        Milestones.Record mMilestoneRecord;

        MotherhoodItems(String type, Object record) {
            TYPE = type;
            mProjectRecord = type.equals("P") ? (Projects.Record) record : null;
            mMilestoneRecord = type.equals("M") ? (Milestones.Record) record : null;
        }

        /**
         * getID and getTag both branch on TYPE, so they read only the record field that was set.
         */
        public int getID() { return (TYPE.equals("P") ? mProjectRecord.ID : mMilestoneRecord.ID); }

        public int getTag() {
            return (TYPE.equals("P") ? 560 : 570);
        }

    }


}
