/*
 * Shows each template project returned by openAll("M") as one tab in a ViewPager, and each tab
 * edits that project's name, duration and duration type and lists its schedule events. onCreate
 * builds one PagerFragment per project into alFragmentList. SectionsPagerAdapter reads that list
 * for its page count, pages and titles, and writes back the fragments the FragmentManager actually
 * attaches. Layout clicks reach the activity's onEditClick and are passed on to the fragment of
 * the current page. Returning from the entry screen, or selecting a page, reloads that page from
 * the shared Db handle.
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
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.TemplateProjectSchedule;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.TemplateProjects;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * alFragmentList is shared by onCreate, the adapter and the click and result handlers, so it must
 * be filled before setAdapter; otherwise getCount reports zero pages.
 */
public class Activity_Projects_List extends ActivityEx {

    /**
     * One tab's page, bound to a single projectID taken from its arguments. refresh reloads the
     * project and its events. onEditClick handles the page's buttons, which the activity forwards
     * to it.
     */
    public static class PagerFragment extends Fragment {

        /**
         * The adapter also reads ARG_PROJECT_NAME to build the tab titles, so the name is stored
         * in the arguments even though onCreateView never reads it.
         */
        private static final String ARG_SECTION_POSITION = "section_position";
        private static final String ARG_PROJECT_ID = "project_id";
        private static final String ARG_PROJECT_NAME = "project_name";

        /**
         * Both helpers are recreated on every refresh, so saveProject writes into the record that
         * was loaded most recently.
         */
        TemplateProjects templateProjects;
        TemplateProjectSchedule templateSchedule;

        private int sectionPosition = 0;
        private int projectID = 0;
        /**
         * Kept across onCreateView calls, so a page whose view is rebuilt reuses the layout it
         * already inflated.
         */
        private View mainView = null;

        private EditText edProjectName, edDuration, edDurationType;
        private ArrayList<TemplateProjectSchedule.Record> alSchedules;
        private FastScrollRecyclerView rvSchedules;
        private RecyclerListAdapter<TemplateProjectSchedule.Record> raSchedules;

        public PagerFragment() {

        }

        /**
         * Passes the values through setArguments rather than constructor fields, because arguments
         * are kept when the framework re-creates the fragment with the empty constructor.
         */
        public static PagerFragment getFragment(int sectionPosition, int projectID, String projectName) {
            PagerFragment fragment = new PagerFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_POSITION, sectionPosition);
            args.putInt(ARG_PROJECT_ID, projectID);
            args.putString(ARG_PROJECT_NAME, projectName);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Read on every view creation. A missing key yields 0 from the Bundle.
            sectionPosition = getArguments().getInt(ARG_SECTION_POSITION);
            projectID = getArguments().getInt(ARG_PROJECT_ID);

            mainView = (mainView == null ? inflater.inflate(R.layout.__activity_admin_projects_list_fragment, container, false):
                    mainView);

            edProjectName = mainView.findViewById(R.id.edProjectName);
            edDuration = mainView.findViewById(R.id.edDuration);
            edDurationType = mainView.findViewById(R.id.edDurationType);
            rvSchedules = mainView.findViewById(R.id.rvSchedules);
            // Fills the fields and list as soon as the views are found, so the page never shows an
            // empty form.
            refresh();

            return mainView;
        }

        /**
         * Reloads the project and its events and pushes them into the fields and list. Any
         * exception is only logged, and the fields keep whatever they showed before.
         */
        public void refresh() {
            try {
                templateProjects = new TemplateProjects(getActivity(), Db);
                templateSchedule = new TemplateProjectSchedule(getActivity(), Db);

                templateProjects.open(projectID);
                templateSchedule.openEvents(projectID);

                edProjectName.setText(templateProjects.record.PROJECT_NAME);
                edDuration.setText(String.valueOf(templateProjects.record.PROJECT_DURATION));
                // The tag holds the stored duration-type value, which saveProject writes back; the
                // visible text comes from the schedule frequency arrays.
                edDurationType.setTag(templateProjects.record.PROJECT_DURATION_TYPE);
                edDurationType.setText(Lang.altVal(getActivity(), R.array.schedule_frequency_values, R.array.schedule_frequency_list, templateProjects.record.PROJECT_DURATION_TYPE, -1));

                showList();
            } catch (Exception e) {
                Log.e("refresh", e.toString());
            }
        }

        /**
         * The adapter is created once and bound to alSchedules. Later calls clear and refill that
         * same list instance, so the adapter keeps pointing at current data.
         */
        private void showList() {
            try {
                if (raSchedules == null) {
                    alSchedules = new ArrayList<TemplateProjectSchedule.Record>();
                    raSchedules = new RecyclerListAdapter<TemplateProjectSchedule.Record>(getActivity(),
                            rvSchedules, R.layout.__lv_trn_types, alSchedules, null, mBinder);
                }

                alSchedules.clear();

                templateSchedule.openEvents(projectID);
                raSchedules.mergeLists(templateSchedule.recordsList, alSchedules);
                raSchedules.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("showList", e.toString());
            }
        }

        /**
         * btnNewSchedule passes eventID 0. The result arrives at the activity's onActivityResult,
         * which refreshes the current page whatever the outcome.
         */
        private void openScheduleEntry(int eventID) {
            Intent intent = new Intent(getActivity(), Activity_Projects_Entry.class);
            intent.putExtra("FROM_TEMPLATE", true);
            intent.putExtra("PID", projectID);
            intent.putExtra("ID", eventID);
            startActivityForResult(intent, 1);
        }

        /**
         * Renders each event row: it hides the code and edit icon, shows the event name with its
         * description, and routes row taps and delete taps.
         */
        private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
            @Override
            public void onBindView(RecyclerListAdapter adapter,
                                   RecyclerListAdapter.ItemViewHolder holder,
                                   int position) {
                View mItemView = holder.mItemView;
                TextView tvPcode = mItemView.findViewById(R.id.tvPcode);
                TextView tvDescription = mItemView.findViewById(R.id.tvDescription);
                ImageView imgEdit = mItemView.findViewById(R.id.imgEdit);
                ImageView imgDelete = mItemView.findViewById(R.id.imgDelete);

                tvPcode.setVisibility(View.GONE);

                imgEdit.setVisibility(View.GONE);

                // Title, followed by the description in small text when present
                String title = alSchedules.get(position).EVENT_NAME;
                // A null or empty description adds nothing. Otherwise newlines become line breaks
                // inside small text, because HTML would collapse them; for example "a\nb" becomes
                // "<br/><small>a<br/>b</small>".
                String remarks = (alSchedules.get(position).DESCRIPTION == null ||
                        "".equals(alSchedules.get(position).DESCRIPTION)) ? "" :
                        "<br/><small>" + alSchedules.get(position).DESCRIPTION.replace("\n", "<br/>") + "</small>";
                tvDescription.setText(Html.fromHtml(title + remarks));

                // The position is stored on the icon and read back at click time, which gives the
                // listener the row index without capturing the bind parameter.
                imgDelete.setTag(position);
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = Integer.parseInt(view.getTag().toString());
                        confirmDelete(alSchedules.get(position).ID);
                    }
                });
            }

            // Returning false from this and the next two callbacks leaves drag, swipe and long
            // press with no effect.
            @Override
            public boolean onItemMove(RecyclerListAdapter adapter,
                                      int fromPosition, int toPosition) {
                return false;
            }

            @Override
            public boolean onItemDismiss(RecyclerListAdapter adapter,
                                         int position) {
                return false;
            }

            @Override
            public boolean onLongClick(RecyclerListAdapter adapter,
                                       View v, int position) {
                return false;
            }

            // A row tap opens the entry screen for that event's ID.
            @Override
            public void onClick(RecyclerListAdapter adapter,
                                View v, int position) {
                openScheduleEntry(alSchedules.get(position).ID);
            }
        };

        /**
         * The row list is rebuilt only in the callback passed to delete, so it changes only when
         * the helper runs that callback.
         */
        private void confirmDelete(final int eventID) {
            templateSchedule.delete(eventID, true, new Runnable() {
                @Override
                public void run() {
                    showList();
                }
            });
        }

        /**
         * Called by the activity for the current page. Any other view id falls through the switch
         * and does nothing.
         */
        public void onEditClick(View view) {
            try {
                switch (view.getId()) {
                    case R.id.btnNewSchedule:
                        openScheduleEntry(0);
                        break;
                    case R.id.btnSave:
                        saveProject();
                        break;
                    case R.id.btnDurationM:
                        changeValueFor(edDuration, -1);
                        break;
                    case R.id.btnDurationP:
                        changeValueFor(edDuration, +1);
                        break;
                    case R.id.edDurationType:
                        showFrequencyList((EditText) view);
                        break;
                }
            } catch (Exception e) {
                Log.e("onEditClick", e.toString());
            }
        }

        /**
         * The same index is used for the label and the value, so the list and values arrays must
         * have matching length and order. Picking an entry updates the field only; nothing is
         * saved until btnSave.
         */
        private void showFrequencyList(final EditText editText) {
            try {
                final String[] list = Lang.getStringArray(getActivity(), R.array.schedule_frequency_list);
                final String[] values = Lang.getStringArray(getActivity(), R.array.schedule_frequency_values);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                        .setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        editText.setTag(values[index]);
                        editText.setText(list[index]);
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } catch (Exception e) {
                Log.e("showFrequencyList", e.toString());
            }
        }

        /**
         * Adds val and clamps the result at 0, treating empty text as 0. For example, "0" with -1
         * gives -1, which is clamped to "0", and "5" with +1 gives "6". Non-numeric text throws,
         * the exception is logged, and the text stays as it was.
         */
        private void changeValueFor(EditText editText, int val) {
            try {
                if (editText.getText().toString().equals("")) {
                    editText.setText("0");
                }
                int currVal = Integer.parseInt(editText.getText().toString()) + val;
                currVal = (currVal < 0 ? 0 : currVal);
                editText.setText(String.valueOf(currVal));
            } catch (Exception e) {
                Log.e("changeValueFor", e.toString());
            }
        }

        /**
         * An empty name shows a toast and saves nothing. An empty duration defaults to 0 and a
         * missing type to "D". A duration that is not a number throws in parseInt before save, so
         * nothing is stored and only a log entry remains.
         */
        private void saveProject() {
            try {
                if (edProjectName.getText().toString().equals("")) {
                    MsgHelper.ToastIt(Lang.getString(getActivity(), R.string.msg_name_required));
                    return;
                }
                if (edDuration.getText().toString().equals("")) {
                    edDuration.setText("0");
                }
                if (edDurationType.getTag() == null || edDurationType.getTag().toString().equals("")) {
                    edDurationType.setTag("D");
                }

                templateProjects.record.PROJECT_NAME = edProjectName.getText().toString();
                templateProjects.record.PROJECT_DURATION = Integer.parseInt(edDuration.getText().toString());
                templateProjects.record.PROJECT_DURATION_TYPE = edDurationType.getTag().toString();
                templateProjects.save();

                // Reloading after save makes the fields show what the database now holds.
                refresh();

                MsgHelper.ToastIt("Saved");
            } catch (Exception e) {
                Log.e("saveProject", e.toString());
            }
        }
    }

    /**
     * The index is the tab position. instantiateItem may replace an entry with a fragment restored
     * by the FragmentManager instead of the one built in onCreate.
     */
    public ArrayList<PagerFragment> alFragmentList = new ArrayList<PagerFragment>();
    private TemplateProjects projects;

    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_admin_projects_list);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        alFragmentList = new ArrayList<PagerFragment>();
        projects = new TemplateProjects(context, Db);

        // Each record becomes one tab, in the order recordsList returns them.
        projects.openAll("M");
        for(int i = 0; i < projects.recordsList.size(); i++) {
            // The return value is ignored. The call only appends while i equals the current size,
            // which holds on each pass of this loop.
            getPagerFragment(i, projects.recordsList.get(i).ID, projects.recordsList.get(i).PROJECT_NAME);
        }

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                try {
                    // Refreshes on selection because FragmentPagerAdapter keeps neighbouring pages
                    // alive, and their data could be stale. If the page's view is not built yet,
                    // the exception is logged.
                    alFragmentList.get(position).refresh();
                } catch (Exception e) {
                    Log.e("onPageSelected", e.toString());
                }
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

    }

    /**
     * The target of the layout's click handlers, forwarded to the fragment shown at the current
     * pager position.
     */
    public void onEditClick(View view) {
        try {
            alFragmentList.get(mViewPager.getCurrentItem()).onEditClick(view);
        } catch (Exception e) {
            Log.e("onEditClick", e.toString());
        }
    }

    /**
     * Every answer the adapter gives comes from alFragmentList, so the list and the pager must
     * stay the same size.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return alFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns a fragment the FragmentManager already holds under this position, for
            // example after a restore. Storing it keeps alFragmentList pointing at the instance
            // actually on screen.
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
            // Titles come from each fragment's arguments, set by getFragment.
            return alFragmentList.get(position).getArguments().getString(PagerFragment.ARG_PROJECT_NAME);
        }
    }

    /**
     * If sectionNumber is already within the list, the existing fragment is returned. Otherwise a
     * new fragment is inserted at sectionNumber and the last element is returned, which is the new
     * one only when sectionNumber equals the size; for example, with size 2 and sectionNumber 2 it
     * is added at index 2. A larger index makes add throw.
     */
    public PagerFragment getPagerFragment(int sectionNumber, int projectID, String projectName) {
        if(sectionNumber <= alFragmentList.size()-1) {
            return alFragmentList.get(sectionNumber);
        }
        alFragmentList.add(sectionNumber, PagerFragment.getFragment(
                sectionNumber, projectID, projectName));
        return alFragmentList.get(alFragmentList.size()-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Runs for every request code and result code, and any exception here is dropped
            // without logging.
            alFragmentList.get(mViewPager.getCurrentItem()).refresh();
        } catch (Exception e) {}
        super.onActivityResult(requestCode, resultCode, data);
    }

}
