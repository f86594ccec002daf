/*
 * Shows one project, chosen by the "ID" argument: its name, its dates, its description and a
 * timeline of its schedule records. onCreateView binds the views and creates the data helpers in
 * initView, then refresh opens the project, fills the header and rebuilds the timeline. If the
 * project cannot be opened, the edit screen is launched with ID 0 instead. The binder reads
 * alTimeLine by position and queries the log, reminder and sub-project helpers for each row, so a
 * row shows the database as it is at bind time. Menu items, buttons and row clicks start child
 * activities for a result, and most results reload the screen through refreshData.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_projects;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Projects_Entry;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Projects_List;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_MemberEdit;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes.Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.Activity_MotherhoodItem_Edit;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.Motherhood;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectSchedule;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectScheduleReminders;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.Projects;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog_Entry;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

public class Fragment_Projects extends FragmentEx {

	private LinearLayout llMainHeading;
	private TextView llTitle;
	private TextView tvLMD, tvLMDLabel, tvED, tvEDLabel;
	private TextView tvDescription;

	private ProjectScheduleReminders scheduleReminders;
	private FastScrollRecyclerView rvTimeLine;
	private RecyclerListAdapter<ProjectSchedule.Record> raTimeLine;
	private ArrayList<ProjectSchedule.Record> alTimeLine;
	private Motherhood motherhood, motherhoodChild;
	private TableRow trED;
	private MyLogs myLogs;
	/**
	 * Project id read from the "ID" argument, or 0 when it is absent; it is used to open the
	 * project and its events, and it is sent as PID to child screens.
	 */
	private int ID = 0;

	public static Fragment_Projects newInstance() {
		return newInstance(null);
	}

	/**
	 * The caller's bundle is reused when one is given, so intent extras such as "ID" reach
	 * initView. The two fixed keys are written into it and replace any extras with the same names.
	 */
	public static Fragment_Projects newInstance(Bundle args) {
		Fragment_Projects fragment = new Fragment_Projects();

		if (args == null)
			args = new Bundle();
		args.putInt("FRAGMENT_ID", 560);
		args.putInt("FRAGMENT_TITLE", R.string.label_motherhood_item);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_projects, container, false);
		initView();
		refresh();

		return mRootView;
	}

	@Override
	public void refresh() {
		super.refresh();
		refreshDataEx();
	}

	@Override
	public void refresh(Bundle bundle) {
		super.refresh(bundle);
		refreshDataEx();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen can ask for the transaction view by returning GOTO_TRANSACTION with a
		// Projects.Record under "RECORD". Any other result, including a cancel with no data,
		// reloads the project.
		if (data != null && data.getBooleanExtra("GOTO_TRANSACTION", false))
			navigateToTransaction((Projects.Record) data.getSerializableExtra("RECORD"));
		else
			refreshData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.action_cancel:
			mListener.getMainActivity().finish();
			break;
		case R.id.action_schedules:
			startActivity(new Intent(context, Activity_Projects_List.class));
			break;
		case R.id.action_new_schedule: {
			Intent intent = new Intent(context, Activity_Projects_Entry.class);
			// The new schedule gets this project as its parent and does not start from a template.
			// Its result (request 100) reloads the screen through onActivityResult.
			intent.putExtra("PID", ID);
			intent.putExtra("FROM_TEMPLATE", false);
			startActivityForResult(intent, 100);
		}
			break;
		case R.id.action_edit:
			// For the babycare project the edit action opens the linked member (record.MID) rather
			// than the project item.
			if (motherhood.projects.record.PID == Motherhood.PROJECT_BABYCARE.ID) {
				Intent intent = new Intent(context, Activity_MemberEdit.class);
				intent.putExtra("VIEW", false);
				intent.putExtra("ID", motherhood.projects.record.MID);
				startActivityForResult(intent, 1);
			} else {
				Intent intent = new Intent(context, Activity_MotherhoodItem_Edit.class);
				intent.putExtra("ID", ID);
				startActivityForResult(intent, 1);
			}
			break;
		}
		// super still receives every item after it is handled here.
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		try {
			llMainHeading = mRootView.findViewById(R.id.llMainHeading);
			llTitle = mRootView.findViewById(R.id.llTitle);
			tvLMDLabel = mRootView.findViewById(R.id.tvLMDLabel);
			tvLMD = mRootView.findViewById(R.id.tvLMD);
			tvEDLabel = mRootView.findViewById(R.id.tvEDLabel);
			tvED = mRootView.findViewById(R.id.tvED);
			tvDescription = mRootView.findViewById(R.id.tvDescription);
			rvTimeLine = mRootView.findViewById(R.id.rvTimeLine);
			// A recreated view needs its own adapter, which refreshTimeLine then builds.
			raTimeLine = null;
			trED = mRootView.findViewById(R.id.trED);

			ID = getArgumentInt("ID", 0);

			// Two separate helpers are kept. motherhood holds the opened project and its schedule,
			// while motherhoodChild is reused by the binder to load sub-projects, so loading
			// children for a row never replaces the parent's project record.
			motherhood = new Motherhood(context, Db);
			motherhoodChild = new Motherhood(context, Db);
			scheduleReminders = new ProjectScheduleReminders(context, Db);
			myLogs = new MyLogs(context, Db);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshDataEmpty() {
		getArgBundle().putString("searchString", "");
		refreshDataEx();
	}

	/**
	 * Called by both refresh overloads. When the project does not open, the edit screen starts
	 * with ID 0 under request code 1, and its result comes back through onActivityResult to
	 * refreshData.
	 */
	private void refreshDataEx() {
		if (motherhood.open(ID))
			refreshData();
		else {
			Intent intent = new Intent(context, Activity_MotherhoodItem_Edit.class);
			intent.putExtra("ID", 0);
			startActivityForResult(intent, 1);
		}
	}

	private void refreshData() {
		try {
			// The project is reopened on every call so that changes made in child screens appear.
			// A project that no longer opens closes the hosting activity.
			if (motherhood.open(ID)) {
				llTitle.setText(motherhood.projects.record.PROJECT_NAME);
				// Babycare has only a start date, shown under the birth-date label, so the
				// end-date row is hidden and its label cleared. Other projects show both rows with
				// the lmd and ed labels.
				if (motherhood.projects.record.PID == Motherhood.PROJECT_BABYCARE.ID) {
					trED.setVisibility(View.GONE);
					tvLMDLabel.setText(R.string.label_birthdate);
					tvEDLabel.setText("");
				} else {
					trED.setVisibility(View.VISIBLE);
					tvLMDLabel.setText(R.string.label_lmd);
					tvEDLabel.setText(R.string.label_ed);
				}
				tvLMD.setText(DateUtils.getLocalDate(motherhood.projects.record.START_DATE));
				tvED.setText(DateUtils.getLocalDate(motherhood.projects.record.END_DATE));
				tvDescription.setText(motherhood.projects.record.DESCRIPTION);

				refreshTimeLine();
			} else
				mListener.getMainActivity().finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a schedule status to a drawable in two steps: the name becomes a code from 0 to 4, then
	 * the code becomes an icon. For example "Active" → 1 → ic_status_incomplete. Unknown names
	 * keep -1 and, like "NoData", get ic_status_nodata. A null status throws from the string
	 * switch.
	 */
	private int getStatusIcon(String status) {
		int icon = -1;
		switch (status) {
		case "Idle":
			icon = 0;
			break;
		case "Active":
			icon = 1;
			break;
		case "Failed":
			icon = 2;
			break;
		case "NoData":
			icon = 3;
			break;
		case "Completed":
			icon = 4;
			break;
		}

		switch (icon) {
		case 0:
			return R.drawable.ic_status_coming;
		case 1:
			return R.drawable.ic_status_incomplete;
		case 2:
			return R.drawable.ic_status_failed;
		case 3:
			return R.drawable.ic_status_nodata;
		case 4:
			return R.drawable.ic_status_complete;
		}

		return R.drawable.ic_status_nodata;
	}

	private void refreshTimeLine() {
		try {
			// The adapter keeps a reference to alTimeLine, so the list is created once per view and
			// then cleared and refilled, never replaced. If openEvents fails, the list stays empty.
			if (raTimeLine == null) {
				alTimeLine = new ArrayList<>();
				raTimeLine = new RecyclerListAdapter<>(getActivity(), rvTimeLine, R.layout.mm_activity_maternity_timeline_item, alTimeLine, null, mBinder);
			}
			alTimeLine.clear();
			if (motherhood.openEvents(ID))
				raTimeLine.mergeLists(motherhood.projectSchedule.recordsList, alTimeLine);
			// This runs even when openEvents fails, so an empty result still removes the rows
			// shown before.
			raTimeLine.notifyDataSetChanged();

			llMainHeading.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e("refreshTimeLine", e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			// Starts a new log entry (ID 0) of type "PRMN" for this project, with ID sent both as
			// the int PID and as the string MID.
			case R.id.btnNewTransaction: {
				Intent intent = new Intent(context, Activity_MyLog_Entry.class);
				intent.putExtra("ID", 0);
				intent.putExtra("PID", ID);
				intent.putExtra("MID", "" + ID);
				intent.putExtra("PTYPE", "PRMN");
				startActivityForResult(intent, 100);
			}
				break;
			case R.id.btnViewTransaction:
				navigateToTransaction(motherhood.projects.record);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void navigateToTransaction(Projects.Record record) {
		// The branch is chosen by the currently opened project, not by the argument. The
		// argument's MID is opened in a Members helper before the main activity switches to
		// fragment tag 47 with no arguments.
		if (motherhood.projects.record.PID == Motherhood.PROJECT_BABYCARE.ID) {
			Members members = new Members(context, Db);
			members.open(record.MID);
		}
		mListener.getMainActivity().startFragmentByTag(47, null, 0);
	}

	/**
	 * Click handler for the sub-project buttons built in onBindView. It opens a nested
	 * Activity_Projects for the sub-project, using the button text as its title.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		int mPosition;

		OnItemClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSubProject:
				Intent intent = new Intent(context, Activity_Projects.class);
				intent.putExtra("title", ((Button) v).getText().toString());
				// onBindView sets the tag with String.valueOf on the record ID, so parseInt gets
				// digits. Any other tag would throw NumberFormatException, and nothing here
				// catches it.
				intent.putExtra("ID", Integer.parseInt(v.getTag().toString()));
				startActivityForResult(intent, 1);
				break;
			}
		}
	}

	/**
	 * Binds the timeline rows and handles their clicks. It indexes alTimeLine directly, which is
	 * the same list the adapter was given in refreshTimeLine.
	 */
	private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

		@SuppressWarnings("unchecked")
		@Override
		public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, final int position) {
			try {
				View eventView = holder.mItemView;

				TextView tvItemId = eventView.findViewById(R.id.tvItemID);
				TextView tvName = eventView.findViewById(R.id.tvName);
				TextView tvTime = eventView.findViewById(R.id.tvTime);
				ImageView imgEdit = eventView.findViewById(R.id.imgEdit);
				ImageView imgReminder = eventView.findViewById(R.id.imgReminder);
				ImageView imgStatusIcon = eventView.findViewById(R.id.imgStatusIcon);

				TextView tvItemDescription = eventView.findViewById(R.id.tvDescription);
				TextView tvStatus = eventView.findViewById(R.id.tvStatus);
				HorizontalScrollView hvSubProjects = eventView.findViewById(R.id.hvSubProjects);
				LinearLayout llSubProjects = eventView.findViewById(R.id.llSubProjects);
				LinearLayout llItems = eventView.findViewById(R.id.llItems);

				boolean hasSubProject = motherhood.projects.hasSubProject(alTimeLine.get(position).PID, alTimeLine.get(position).ID);
				// When START_DATE equals END_DATE one localized date is shown; otherwise the row
				// shows "start - end".
				String time = alTimeLine.get(position).START_DATE.equals(alTimeLine.get(position).END_DATE) ? DateUtils.getLocalDate(alTimeLine.get(position).START_DATE) : DateUtils.getLocalDate(alTimeLine.get(position).START_DATE) + " - " + DateUtils.getLocalDate(alTimeLine.get(position).END_DATE);
				String status = alTimeLine.get(position).SCHEDULE_STATUS;
				imgStatusIcon.setImageResource(getStatusIcon(status));

				tvItemId.setText(String.valueOf(alTimeLine.get(position).ID));
				tvName.setText(alTimeLine.get(position).EVENT_NAME);
				tvTime.setText(time);
				// The status text is decided in order: blank for rows with sub-projects, otherwise
				// the raw status. "Completed" replaces that with "on" plus the completion date.
				// Last, the first row of a maternity or babycare project is blanked, so that rule
				// wins over both.
				tvStatus.setText(hasSubProject ? "" : status);
				if (status.equals("Completed"))
					tvStatus.setText("on " + DateUtils.getLocalDate(alTimeLine.get(position).COMPLETED_DATE));
				if (position == 0) {
					if (Motherhood.PROJECT_MATERNITY.ID == (motherhood.projects.record.PID) || Motherhood.PROJECT_BABYCARE.ID == (motherhood.projects.record.PID))
						tvStatus.setText("");
				}
				String description = alTimeLine.get(position).DESCRIPTION;
				if (description == null)
					description = "";
				String trnDesc = "";
				// The text of the "PRIT" log linked to this schedule record is appended, on a new
				// line only when a description already exists. For example "Checkup" plus "Done"
				// gives "Checkup\nDone", while an empty description gives "Done". When both are
				// empty the view is hidden.
				if (myLogs.openTransaction(alTimeLine.get(position).ID, "PRIT")) {
					trnDesc = myLogs.record.TRN_DESC;
					description += (description.equals("") ? "" : "\n") + trnDesc;
				}
				tvItemDescription.setText(description);
				tvItemDescription.setVisibility(description.equals("") ? View.GONE : View.VISIBLE);

				// Rows are recycled, so every visible state is set on each bind. The reminder icon
				// shows only when openAll succeeds and finds at least one reminder.
				imgReminder.setVisibility(View.GONE);
				if (scheduleReminders.openAll(alTimeLine.get(position).PID, alTimeLine.get(position).ID) && scheduleReminders.recordsList.size() > 0) {
					imgReminder.setVisibility(View.VISIBLE);
				}

				if (hasSubProject) {
					hvSubProjects.setVisibility(View.VISIBLE);

					motherhoodChild.projects.openSubProjects(alTimeLine.get(position).PID, alTimeLine.get(position).ID);

					// The container is cleared before buttons are added so that a recycled row
					// keeps no buttons from an earlier item.
					llSubProjects.removeAllViews();
					for (int i = 0; i < motherhoodChild.projects.recordsList.size(); i++) {
						Button child = (Button) LayoutInflater.from(context).inflate(R.layout.mm_activity_maternity_timeline_item_button, null);
						child.setText(motherhoodChild.projects.recordsList.get(i).PROJECT_NAME);
						child.setTag(String.valueOf(motherhoodChild.projects.recordsList.get(i).ID));

						child.setOnClickListener(new OnItemClickListener(position));

						llSubProjects.addView(child);
					}
				} else {
					hvSubProjects.setVisibility(View.GONE);
					llSubProjects.removeAllViews();
				}

				tvItemDescription.setTypeface(null, Typeface.BOLD);

				imgStatusIcon.setVisibility(View.VISIBLE);
				tvStatus.setVisibility(View.VISIBLE);

				llItems.setVisibility(View.GONE);

				imgEdit.setImageResource(android.R.drawable.ic_menu_edit);
				imgEdit.setOnClickListener(null);
				imgEdit.setVisibility(View.GONE);
			} catch (Exception ex) {
				// If binding fails partway, the row keeps whatever was already set, and the error
				// is only logged.
				Log.e("onBindView", ex.toString());
			}
		}

		@Override
		public void onClick(RecyclerListAdapter adapter, View v, int position) {
			// A row click starts a new "PRIT" log entry whose PID is the schedule record's ID.
			// That is the same ID and type that onBindView looks up with openTransaction.
			Intent intent = new Intent(context, Activity_MyLog_Entry.class);
			intent.putExtra("ID", 0);
			intent.putExtra("PID", alTimeLine.get(position).ID);
			intent.putExtra("PTYPE", "PRIT");
			startActivityForResult(intent, 100);
		}

		// Long press, drag and swipe are not acted on; each of these callbacks returns false.
		@Override
		public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
			return false;
		}

		@Override
		public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
			return false;
		}

		@Override
		public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
			return false;
		}
	};

}
