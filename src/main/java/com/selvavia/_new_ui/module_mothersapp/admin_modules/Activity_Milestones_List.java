/*
 * Shows every template milestone as a tab of a ViewPager, each tab a PagerFragment that edits the
 * milestone's name, duration and duration type and lists its schedule items. onCreate loads all
 * milestones and appends one fragment per record to alFragmentList. It then hands that list to
 * SectionsPagerAdapter, which serves pages, count and tab titles from it. Page selection, the
 * shared onEditClick handler and the return from the entry screen all call the fragment at the
 * current pager index. So alFragmentList must stay in pager order and point at the live fragment
 * instances.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.admin_modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestoneItems;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.TemplateMilestones;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_Milestones_List extends ActivityEx {

    /**
     * Used only to enumerate milestones when building the pages; each fragment opens its own copy
     * of its record.
     */
    private TemplateMilestones milestones;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Pages in tab order; the adapter reads it for count, items and titles, and instantiateItem
     * swaps in the fragment the FragmentManager actually shows.
     */
    public ArrayList<PagerFragment> alFragmentList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_admin_milestones_list);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Reset before filling so the adapter sees exactly one fragment per loaded milestone.
        alFragmentList        = new ArrayList<>();

        // Set fragment pages from milestones
        milestones = new TemplateMilestones(context, Db);
        milestones.openAll();

        // Positions are passed as 0, 1, 2 in order, so getPagerFragment appends one fragment per
        // record; the record ID becomes the fragment's milestone key and the name its tab title.
        for (int i = 0; i < milestones.recordsList.size(); i++)
            getPagerFragment(
                    i,
                    milestones.recordsList.get(i).ID,
                    milestones.recordsList.get(i).MILESTONE_NAME);

        mViewPager = findViewById(R.id.container);
        // Set only after alFragmentList is filled, because getCount reads its size.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                // Reloads the newly shown page from the database so edits made on other tabs or
                // screens appear; any failure is only logged.
                try {
                    alFragmentList.get(position).refresh();
                } catch (Exception e) {
                    Log.e("onPageSelected", e.toString());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab labels come from SectionsPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
    }

    /* Common Editor */

    public void onEditClick(View view) {
        // Forwards a click to the fragment on the current page, which picks the action by view ID;
        // with no pages the lookup throws and the error is only logged.
        try {
            alFragmentList.get(mViewPager.getCurrentItem()).onEditClick(view);
        } catch (Exception e) {
            Log.e("onEditClick", e.toString());
        }
    }

    /* Pager Fragment */

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built fragment; FragmentPagerAdapter calls this only when its
            // FragmentManager holds no fragment for the position yet.
            return alFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After activity recreation the FragmentManager may hand back a restored fragment
            // rather than the one in the list; storing the returned instance keeps refresh and
            // onEditClick aimed at the fragment on screen.
            PagerFragment fragment = (PagerFragment) super.instantiateItem(container, position);
            alFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return alFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Read from the arguments set at creation, so a name saved later in the fragment does
            // not change the tab label.
            return alFragmentList.get(position).getArguments().getString("milestone_name");
        }
    }

    @SuppressWarnings("ALL")
    public static class PagerFragment extends Fragment {

        /* Variables */

        private static final String ARG_SECTION_POSITION = "section_position";
        /**
         * Key under which getFragment stores the milestone ID and onCreateView reads it back.
         */
        private static final String ARG_PROJECT_ID = "project_id";
        private static final String ARG_MILESTONE_NAME = "milestone_name";

        /**
         * Recreated on every refresh; saveProject writes into its record, so refresh must have run
         * first.
         */
        TemplateMilestones templateMilestones;

        private int sectionPosition = 0;
        private int milestoneID = 0;

        private EditText edProjectName;
        private EditText edDuration;
        private EditText edDurationType;

        private FastScrollRecyclerView rvSchedules;
        private RecyclerListAdapter<TemplateMilestoneItems.Record> raSchedules;
        /**
         * Backing list the adapter was built with; it is cleared and refilled in place, never
         * replaced.
         */
        private ArrayList<TemplateMilestoneItems.Record> alSchedules;

        /**
         * Kept across view recreation so onCreateView returns the same inflated tree instead of
         * inflating again.
         */
        private View mainView = null;

        TemplateMilestoneItems templateMilestoneItems;

        /**
         * Values go into the arguments Bundle, which a fragment keeps when it is recreated, unlike
         * plain fields.
         */
        public static PagerFragment getFragment(int sectionPosition, int milestoneID, String milestoneName) {
            PagerFragment pagerFragment = new PagerFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_POSITION, sectionPosition);
            args.putInt(ARG_PROJECT_ID, milestoneID);
            args.putString(ARG_MILESTONE_NAME, milestoneName);
            pagerFragment.setArguments(args);
            return pagerFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            sectionPosition = getArguments().getInt(ARG_SECTION_POSITION);
            milestoneID     = getArguments().getInt(ARG_PROJECT_ID);
            // Reusing the tree means the fields keep their old values until refresh overwrites
            // them below.
            mainView        = mainView != null ? mainView : inflater.inflate(R.layout.__activity_admin_milestones_list_fragment, container, false);

            edProjectName           = mainView.findViewById(R.id.edProjectName);
            edDuration              = mainView.findViewById(R.id.edDuration);
            edDurationType          = mainView.findViewById(R.id.edDurationType);
            rvSchedules             = mainView.findViewById(R.id.rvSchedules);

            // Fills the views as soon as they are found, so the page shows data on first display
            // and not only on later selection.
            refresh();
            return mainView;
        }

        public void refresh() {
            try {
                // New helper objects each time, so the milestone record and item list reflect the
                // current database state.
                templateMilestones      = new TemplateMilestones(getActivity(), ActivityEx.Db);
                templateMilestoneItems  = new TemplateMilestoneItems(getActivity(), ActivityEx.Db);

                templateMilestones.open(milestoneID);
                templateMilestoneItems.openEvents(milestoneID);

                edProjectName.setText(templateMilestones.record.MILESTONE_NAME);
                edDuration.setText(String.valueOf(templateMilestones.record.MILESTONE_DURATION));
                // The tag keeps the stored duration type code for saving, while the text shows
                // what Lang.altVal returns for that code from the schedule_frequency arrays.
                edDurationType.setTag(templateMilestones.record.MILESTONE_DURATION_TYPE);
                edDurationType.setText(Lang.altVal(getActivity(), R.array.schedule_frequency_values, R.array.schedule_frequency_list, templateMilestones.record.MILESTONE_DURATION_TYPE, -1));

                showList();
            } catch (Exception e) {
                Log.e("refresh", e.toString());
            }
        }

        private void showList() {
            try {
                // Created once per fragment and bound to alSchedules; later calls reuse it.
                if (raSchedules == null) {
                    alSchedules = new ArrayList<>();
                    raSchedules = new RecyclerListAdapter<>(getActivity(), rvSchedules, R.layout.__lv_trn_types, alSchedules,null, mBinder);
                }

                alSchedules.clear();

                // Loads the items again because showList is also called on its own after a delete.
                templateMilestoneItems.openEvents(milestoneID);

                raSchedules.mergeLists(templateMilestoneItems.recordsList, alSchedules);
                raSchedules.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("showList", e.toString());
            }
        }

        private void openScheduleEntry(int ID) {
            // An ID of 0, as btnNewSchedule passes, opens the entry screen for a new schedule
            // under this milestone; a row tap passes the item's ID. The activity's
            // onActivityResult then refreshes the current page.
            Intent intent = new Intent(getActivity(), Activity_Milestones_Entry.class);
            intent.putExtra("MID", milestoneID);
            intent.putExtra("ID", ID);
            startActivityForResult(intent, 1);
        }

        private void confirmDelete(int ID) {
            // The Runnable reloads the list once the delete step completes.
            templateMilestoneItems.delete(ID, true, new Runnable() {
                @Override
                public void run() {
                    showList();
                }
            });
        }

        public void onEditClick(View view) {
            try {
                // Each case matches a view ID in the fragment's layout; any other ID does nothing.
                switch (view.getId()) {
                    case R.id.edDurationType:
                        showFrequencyList((EditText) view);
                        break;
                    case R.id.btnDurationP:
                        changeValueFor(edDuration, 1);
                        break;
                    case R.id.btnDurationM:
                        changeValueFor(edDuration, -1);
                        break;
                    case R.id.btnSave:
                        saveProject();
                        break;
                    case R.id.btnNewSchedule:
                        openScheduleEntry(0);
                        break;
                }
            } catch (Exception e) {
                Log.e("onEditClick", e.toString());
            }
        }

        private void showFrequencyList(final EditText editText) {
            try {
                // Labels and stored codes are parallel arrays: the tapped index picks from both,
                // so they must keep the same order and length.
                final String[] list     = Lang.getStringArray(getActivity(), R.array.schedule_frequency_list);
                final String[] values   = Lang.getStringArray(getActivity(), R.array.schedule_frequency_values);

                new AlertDialog.Builder(getActivity())
                        .setItems(list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editText.setTag(values[which]);
                                editText.setText(list[which]);
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } catch (Exception e) {
                Log.e("showFrequencyList", e.toString());
            }
        }

        private void changeValueFor(EditText editText, int incrementBy) {
            try {
                // An empty field counts as 0. Example: "0" with -1 gives -1, clamped to 0; "5"
                // with +1 gives 6. Non-numeric text throws, is logged, and leaves the field
                // unchanged.
                if (editText.getText().toString().equals("")) editText.setText("0");
                int value = Integer.parseInt(editText.getText().toString()) + incrementBy;
                value     = value >= 0 ? value : 0;
                editText.setText(String.valueOf(value));
            } catch (Exception e) {
                Log.e("changeValueFor", e.toString());
            }
        }

        private void saveProject() {
            try {
                // A blank name stops the save with a toast; the other fields get defaults instead:
                // duration 0 and duration type "D".
                if (edProjectName.getText().toString().equals("")) {
                    MsgHelper.ToastIt(Lang.getString(getActivity(), R.string.msg_name_required));
                } else {
                    if (edDuration.getText().toString().equals("")) edDuration.setText("0");
                    if (edDurationType.getTag() == null || edDurationType.getTag().toString().equals("")) edDurationType.setTag("D");

                    // Writes into the record loaded by the last refresh, so the save targets that
                    // milestone; refresh then reloads it and its items.
                    templateMilestones.record.MILESTONE_NAME           = edProjectName.getText().toString();
                    templateMilestones.record.MILESTONE_DURATION       = Integer.parseInt(edDuration.getText().toString());
                    templateMilestones.record.MILESTONE_DURATION_TYPE  = edDurationType.getTag().toString();

                    templateMilestones.save();
                    refresh();

                    MsgHelper.ToastIt("Saved");
                }
            } catch (Exception e) {
                Log.e("saveProject", e.toString());
            }
        }

        /* Binder */

        private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

            @Override
            public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {

                View mItemView = holder.mItemView;

                TextView tvPcode    = mItemView.findViewById(R.id.tvPcode);
                TextView tvDesc     = mItemView.findViewById(R.id.tvDescription);
                ImageView imgEdit   = mItemView.findViewById(R.id.imgEdit);
                ImageView imgDelete = mItemView.findViewById(R.id.imgDelete);

                // The code label and edit icon are hidden; a row tap opens the entry screen
                // instead.
                tvPcode.setVisibility(View.GONE);
                imgEdit.setVisibility(View.GONE);

                String strDesc = alSchedules.get(position).ITEM_NAME;
                // Example: name "Scan" with description "a\nb" gives
                // "Scan<br/><small>a<br/>b</small>"; a null or empty description leaves just the
                // name.
                strDesc        += alSchedules.get(position).DESCRIPTION != null && !"".equals(alSchedules.get(position).DESCRIPTION) ? "<br/><small>" + alSchedules.get(position).DESCRIPTION.replace("\n", "<br/>") + "</small>" : "";

                tvDesc.setText(Html.fromHtml(strDesc));

                // Rewritten on every bind, so a recycled row's delete icon targets the item it
                // currently shows.
                imgDelete.setTag(position);
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        confirmDelete(alSchedules.get(position).ID);
                    }
                });
            }

            @Override
            public void onClick(RecyclerListAdapter adapter, View itemView, int position) {
                openScheduleEntry(alSchedules.get(position).ID);
            }

            @Override
            public boolean onLongClick(RecyclerListAdapter adapter, View itemView, int position) {
                // Long press, swipe-dismiss and move all return false and do nothing here.
                return false;
            }
            @Override
            public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                return false;
            }
            @Override
            public boolean onItemMove(RecyclerListAdapter adapter, int from, int to) {
                return false;
            }
        };
    }

    public PagerFragment getPagerFragment(int position, int milestoneID, String milestoneName) {
        // Returns the existing fragment when the position is filled, otherwise inserts a new one.
        // With two fragments, position 1 returns the second and position 2 appends a third.
        // onCreate always passes the next free position, so the last element is the one just
        // added.
        if (position <= alFragmentList.size() - 1)
            return alFragmentList.get(position);
        else {
            alFragmentList.add(position, PagerFragment.getFragment(position, milestoneID, milestoneName));
            return alFragmentList.get(alFragmentList.size() - 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Refreshes the visible page after any started screen returns, whatever the result
            // code; exceptions are ignored. The super call still passes the result on to the
            // fragments.
            alFragmentList.get(mViewPager.getCurrentItem()).refresh();
        } catch (Exception e) {}

        super.onActivityResult(requestCode, resultCode, data);
    }
}
